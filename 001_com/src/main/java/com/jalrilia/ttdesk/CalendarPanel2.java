/*
 * Shows a month grid of day buttons with month and year navigation, and hands the chosen day back
 * to a DateHolder. The constructor copies the holder's date into m_selected and m_displayed, and
 * m_displayed drives everything on screen. The navigation buttons shift m_displayed by a month or
 * a year and call refreshGrid, which relabels, shows and hides the day buttons for that month.
 * Clicking a day or Today sets the day on m_displayed, hides the optional popup container and
 * passes the resulting date to the holder's setDate. Without a popup container, Cancel does
 * nothing and a day pick only notifies the holder.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Panel for choosing a date.
 * Displays a calendar grid and navigation buttons.
 */
final class CalendarPanel2 extends JPanel
{
    CalendarPanel2(DateHolder listener)
    {
        this(listener, null);
    }

    /**
     * popup may be null; when given, it is hidden on Cancel, on a day pick and on Today. The
     * listener fields used below are already set here, because Java runs field initializers before
     * the constructor body.
     */
    CalendarPanel2(DateHolder listener, Container popup)
    {
        m_listener = listener;
        m_popup = popup;
        setSize(WIDTH, HEIGHT);

        m_selected.setTime(m_listener.getDate());
        m_displayed.setTime(m_listener.getDate());
        // Zeroing the time of day means every date sent to the holder falls at midnight of the
        // picked day; m_selected keeps the holder's full time, but only its year, month and day
        // are ever compared.
        m_displayed.set(Calendar.HOUR_OF_DAY, 0);
        m_displayed.clear(Calendar.MINUTE);
        m_displayed.clear(Calendar.SECOND);
        m_displayed.clear(Calendar.MILLISECOND);

        TimeTrackerData collection = TimeTrackerData.getInstance();

        // Create buttons.
        m_prevMonthButton = collection.makeHorizontalButton(
            "Previous Month", "month_prev.gif", false);
        m_prevMonthButton.addActionListener(m_prevMonthListener);

        m_prevYearButton = collection.makeHorizontalButton(
            "Previous Year", "year_prev.gif", false);
        m_prevYearButton.addActionListener(m_prevYearListener);

        m_nextMonthButton = collection.makeHorizontalButton(
            "  Next Month", "month_next.gif", true);
        m_nextMonthButton.addActionListener(m_nextMonthListener);

        m_nextYearButton = collection.makeHorizontalButton(
            "  Next Year", "year_next.gif", true);
        m_nextYearButton.addActionListener(m_nextYearListener);

        m_monthLabel = new JLabel("January 31", SwingConstants.CENTER);
        // The placeholder label texts are replaced at once with the displayed month and year;
        // refreshGrid rewrites them after each navigation.
        m_monthLabel.setText(MONTH_NAMES[m_displayed.get(Calendar.MONTH)]);
        m_monthLabel.setForeground(Color.black);
        m_monthLabel.setFont(new Font("SansSerif", Font.PLAIN, 16));

        m_yearLabel = new JLabel(" 2001 ", SwingConstants.CENTER);
        m_yearLabel.setText("" + m_displayed.get(Calendar.YEAR));
        m_yearLabel.setForeground(Color.black);
        m_yearLabel.setFont(new Font("SansSerif", Font.PLAIN, 16));

        // Previous month and previous year stack on the left, next month and next year on the
        // right, with the month and year labels between them.
        JPanel monthButtonBox = new JPanel(new GridLayout(2, 0, 5, 5));
        monthButtonBox.add(m_prevMonthButton);
        monthButtonBox.add(m_prevYearButton);

        JPanel yearButtonBox = new JPanel(new GridLayout(2, 0, 5, 5));
        yearButtonBox.add(m_nextMonthButton);
        yearButtonBox.add(m_nextYearButton);

        JPanel labelBox = new JPanel(new GridLayout(2, 0, 5, 5));
        labelBox.setBorder(new EmptyBorder(0, 0, 5, 0));
        labelBox.add(m_monthLabel);
        labelBox.add(m_yearLabel);

        JPanel navBox = new JPanel(new BorderLayout());
        navBox.setBorder(new EmptyBorder(10, 10, 5, 10));
        navBox.add(monthButtonBox, BorderLayout.WEST);
        navBox.add(labelBox, BorderLayout.CENTER);
        navBox.add(yearButtonBox, BorderLayout.EAST);

        // Create date buttons.
        JPanel dateBox = new JPanel(new GridLayout(7, 7, 5, 4));
        Border etched = AppUtils.createEtchedBorder();
        Border padded = new EmptyBorder(0, 10, 0, 10);
        dateBox.setBorder(new CompoundBorder(padded,
            new CompoundBorder(etched, padded)));

        // Based on the locale, each month may start with a different day
        // of the week.  Thus, we should offset the labels based on the
        // first day of week configured for the current locale.
        int offset = (m_displayed.getFirstDayOfWeek() - 1);
        // The 7 by 7 grid holds 7 day-name labels plus DAY_CELLS (37) buttons. The header is
        // rotated by the locale's first weekday: with Monday (2) the offset is 1, so the labels
        // run Mon through Sat and wrap via % 7 to Sun.
        for (int i = 0; i < DAY_NAMES.length; i++)
            dateBox.add(new JLabel(DAY_NAMES[(i + offset) % 7], SwingConstants.CENTER));

        m_buttons = new JButton[DAY_CELLS];
        for (int i = 0; i < DAY_CELLS; i++)
        {
            // The index text is a placeholder; refreshGrid, called at the end of the constructor,
            // sets each button's text, visibility and action command, and m_dayListener parses
            // that command back into a day number.
            m_buttons[i] = new JButton(Integer.toString(i));
            m_buttons[i].addMouseListener(
                new TimeTrackerData.SquareButtonMouseListener(m_buttons[i]));
            m_buttons[i].addActionListener(m_dayListener);
            m_buttons[i].setMargin(new Insets(0, 0, 0, 0));
            dateBox.add(m_buttons[i]);
        }

        m_cancelButton = new JButton("Cancel");
        m_cancelButton.addActionListener(m_cancelListener);

        m_todayButton = new JButton("Today");
        m_todayButton.addActionListener(m_todayListener);

        JPanel buttonSubBox = new JPanel(new FlowLayout());
        buttonSubBox.add(m_cancelButton);
        buttonSubBox.add(m_todayButton);

        JPanel buttonBox = new JPanel(new BorderLayout());
        buttonBox.setBorder(new EmptyBorder(0, 10, 0, 10));
        buttonBox.add(buttonSubBox, BorderLayout.WEST);

        // Layout
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(10, 10, 10, 10));
        add(navBox, BorderLayout.NORTH);
        add(dateBox, BorderLayout.CENTER);
        add(buttonBox, BorderLayout.SOUTH);

        refreshGrid();
    }

    /**
     * Ignores the requested size and forces 380 by 340; the caller's Rectangle is itself
     * overwritten before it is passed on.
     */
    public void setBounds(Rectangle bounds)
    {
        bounds.width = WIDTH;
        bounds.height = HEIGHT;
        super.setBounds(bounds);
    }

    /**
     * Returns the displayed calendar's date at midnight, whose day is whatever was last picked or
     * carried over through navigation.
     */
    public Object getSelectedDate()
    {
        return m_displayed.getTime();
    }

    private void onDayCommand(String day)
    {
        int d = Integer.parseInt(day);
        selectDay(d);
    }

    /**
     * Setting DAY_OF_MONTH keeps the displayed year and month, so the holder receives that day in
     * the month currently on screen.
     */
    private void selectDay(int day)
    {
        if (m_popup != null)
            m_popup.setVisible(false);

        m_displayed.set(Calendar.DAY_OF_MONTH, day);
        m_listener.setDate(m_displayed.getTime());
    }

    private void advance(boolean year)
    {
        // Only one of the two add calls moves anything. A year step adds 0 months and 1 year; a
        // month step adds 1 month and rolls into the next year from December. Calendar.add also
        // clamps the day, so January 31 plus one month becomes the last day of February.
        m_displayed.add(Calendar.MONTH, year ? 0 : 1);
        m_displayed.add(Calendar.YEAR, year ? 1 : 0);
        refreshGrid();
    }

    /**
     * Mirror of advance with negative steps; one month back from January lands on December of the
     * previous year.
     */
    private void retreat(boolean year)
    {
        m_displayed.add(Calendar.MONTH, year ? 0 : -1);
        m_displayed.add(Calendar.YEAR, year ? -1 : 0);
        refreshGrid();
    }

    /**
     * Works out the first-day offset, the month length and whether today or the selected day fall
     * in m_displayed's month, then walks the buttons in three runs: blanks, days, blanks.
     */
    void refreshGrid()
    {
        Calendar month = (Calendar)m_displayed.clone();
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Blank cells before day 1 are counted from the locale's first weekday. Example: a month
        // starting on Wednesday (4) with Monday (2) first gives offset 2; a month starting on
        // Sunday (1) gives -1, which wraps to 6.
        int offset = month.get(Calendar.DAY_OF_WEEK) - m_displayed.getFirstDayOfWeek();
        if (offset < 0)
            offset += 7;

        Calendar next = (Calendar)month.clone();
        next.add(Calendar.MONTH, 1);
        // The first of next month minus one day is this month's last day. For example, March 1
        // 2024 steps back to February 29, so daysInMonth is 29.
        next.add(Calendar.DATE, -1);
        int daysInMonth = next.get(Calendar.DAY_OF_MONTH);

        // m_today is refilled on every grid rebuild, and the Today button reads its fields, so
        // Today uses the date as of the last refresh.
        m_today.setTime(new Date());
        m_today.clear(Calendar.HOUR);
        m_today.clear(Calendar.MINUTE);
        m_today.clear(Calendar.SECOND);
        m_today.clear(Calendar.MILLISECOND);

        // -1 matches no day, so no button gets today's color when today lies in another month;
        // selectedDate below works the same way.
        int todayDate = -1;
        if (m_today.get(Calendar.YEAR) == m_displayed.get(Calendar.YEAR)
            && m_today.get(Calendar.MONTH) == m_displayed.get(Calendar.MONTH))
        {
            todayDate = m_today.get(Calendar.DAY_OF_MONTH);
        }

        int selectedDate = -1;
        if (m_selected.get(Calendar.YEAR) == m_displayed.get(Calendar.YEAR)
            && m_selected.get(Calendar.MONTH) == m_displayed.get(Calendar.MONTH))
        {
            selectedDate = m_selected.get(Calendar.DAY_OF_MONTH);
        }

        // Hide buttons before the month starts,
        // and reset action commands in case the button was selected
        // even though it wasn't visible anymore.
        int i = 0;
        for (; i < offset; i++)
        {
            m_buttons[i].setVisible(false);
            m_buttons[i].setActionCommand("-1");
        }

        // Show the buttons that are contained within the month.
        int date = 1;
        // The largest case, offset 6 with 31 days, fills indices up to 36, the last of the
        // DAY_CELLS buttons.
        for (; i < offset + daysInMonth; i++)
        {
            String dateString = Integer.toString(date);
            m_buttons[i].setText(dateString);
            m_buttons[i].setVisible(true);
            m_buttons[i].setActionCommand(dateString);

            // Today's red takes precedence over the selected blue when both fall on the same day.
            if (date == todayDate)
                m_buttons[i].setForeground(SELECTED_COLOR);
            else if (date == selectedDate)
                m_buttons[i].setForeground(Color.blue);
            else
                m_buttons[i].setForeground(Color.black);

            date++;
        }

        // Hide buttons after the month ends,
        // and reset action commands.
        for (; i < DAY_CELLS; i++)
        {
            m_buttons[i].setVisible(false);
            m_buttons[i].setActionCommand("-1");
        }

        // MONTH is 0-based, which matches MONTH_NAMES indices 0 to 11.
        m_monthLabel.setText(MONTH_NAMES[m_displayed.get(Calendar.MONTH)]);
        m_yearLabel.setText("" + m_displayed.get(Calendar.YEAR));
    }

    private static final int WIDTH = 380;
    private static final int HEIGHT = 340;

    private Container m_popup;
    private DateHolder m_listener;
    /**
     * m_displayed is the month on screen and, at day level, the value sent to the holder.
     * m_selected is set only in the constructor and marks the holder's starting date in blue.
     * m_today is refilled by each refreshGrid.
     */
    private Calendar m_displayed = DateTimeUtil.getCalendar();
    private Calendar m_selected = DateTimeUtil.getCalendar();
    private Calendar m_today = DateTimeUtil.getCalendar();

    private static final String[] MONTH_NAMES = {
        "January", "February", "March", "April", "May", "June", "July",
        "August", "September", "October", "November", "December"
    };

    private static final String[] DAY_NAMES =
    {
        "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"
    };

    /**
     * Enough for a 31-day month that starts in the seventh column: 6 + 31 = 37.
     */
    private static final int DAY_CELLS = 37;
    private static final Color SELECTED_COLOR = Color.red;

    // Buttons and labels
    private ChangeableButton m_nextMonthButton;
	private ChangeableButton m_nextYearButton;
	private ChangeableButton m_prevMonthButton;
	private ChangeableButton m_prevYearButton;

    private JButton m_cancelButton;
    private JButton m_todayButton;
    private JLabel m_monthLabel;
    private JLabel m_yearLabel;
    private JButton[] m_buttons;

    //
    //  Tool button listeners
    //

    private ActionListener m_prevYearListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            retreat(true);
        }
    };

    private ActionListener m_prevMonthListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            retreat(false);
        }
    };

    private ActionListener m_nextYearListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            advance(true);
        }
    };

    private ActionListener m_nextMonthListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            advance(false);
        }
    };

    // Day button listener
    private ActionListener m_dayListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            // The action command is the day-number string set by refreshGrid, so parsing it yields
            // a day of the displayed month.
            onDayCommand(e.getActionCommand());
        }
    };

    // Control button listeners
    private ActionListener m_cancelListener = new ActionListener()
    {
        // Hides the popup without touching m_displayed or notifying the holder.
        public void actionPerformed(ActionEvent e)
        {
            if (m_popup != null)
                m_popup.setVisible(false);
        }
    };

    private ActionListener m_todayListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            // Year and month are set before selectDay fixes the day and reads the time, so the
            // holder gets today at midnight. The grid itself is not rebuilt here.
            m_displayed.set(Calendar.YEAR, m_today.get(Calendar.YEAR));
            m_displayed.set(Calendar.MONTH, m_today.get(Calendar.MONTH));
            selectDay(m_today.get(Calendar.DAY_OF_MONTH));
            return;
        }
    };
}

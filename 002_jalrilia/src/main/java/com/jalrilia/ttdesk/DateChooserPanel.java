/*
 * Shows one month as a grid of day buttons under month and year labels with previous and next
 * buttons, and hands a chosen day to a DateHolder. The calendarTime field is the shared state: the
 * navigation listeners shift it and call redisplay, which lays out the buttons for its month, and
 * a day click sets its day of month and passes its time to the holder. The optional container is
 * hidden on a choice or on Cancel. The holder's date at construction is drawn in blue when its
 * month is shown, and today in red.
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
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
    Used to display a month calendar, with forward and back buttons for month and year,
    and Cancel and Today buttons.  Choosing a day sets the date on the DateHolder.
*/
final class DateChooserPanel extends JPanel
{
    private static final int INITIAL_WIDTH = 380;
    private static final int INITIAL_HEIGHT = 340;
    
    private static final String [] MONTH_NAMES = { "January", "February", "March", "April",
        "May", "June", "July", "August", "September", "October", "November", "December" };
    
    private static final String [] DAY_NAMES = { "Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };
    
    /**
     * 37 cells cover the worst case: a leading offset of up to 6 blank cells plus a 31-day month,
     * 6 + 31 = 37.
     */
    private static final int CALENDAR_SIZE = 37;
    
    private static final Color TODAY_COLOR = Color.red;
    
    private Container parentContainer;  // hidden once a day is chosen or Cancel is pressed
    private DateHolder dateHolder;
    private ChangeableButton bNextMonth, bNextYear, bPrevMonth, bPrevYear;
    private JButton bCancel, bToday;
    private JLabel lMonth, lYear;
    private JButton bDays [];
    /**
     * calendarTime holds the month on screen and the day last chosen; todaysDate is refreshed on
     * each redisplay and read by the Today button.
     */
    private Calendar calendarTime = TimeMgmt.getCalendarInstance();
    private Calendar originalButtonDate = TimeMgmt.getCalendarInstance();
    private Calendar todaysDate = TimeMgmt.getCalendarInstance();

    /**
     * With no container, Cancel does nothing and choosing a day leaves the panel on screen.
     */
    DateChooserPanel(DateHolder dateHolder_p) { this(dateHolder_p, null); }
    
    DateChooserPanel(DateHolder dateHolder_p, Container parentContainer_p) {
        dateHolder = dateHolder_p;
        parentContainer = parentContainer_p;
        setSize(INITIAL_WIDTH, INITIAL_HEIGHT);
        // Copied once, so the blue mark keeps showing the holder's date as it was when the chooser
        // opened, even after navigation or a new choice.
        originalButtonDate.setTime(dateHolder.getDate());
        calendarTime.setTime(dateHolder.getDate());
        calendarTime.clear(calendarTime.HOUR);
        calendarTime.clear(calendarTime.MINUTE);
        calendarTime.clear(calendarTime.SECOND);
        calendarTime.clear(calendarTime.MILLISECOND);

        TimeTrackerData ttData = TimeTrackerData.getInstance();
        bPrevMonth = ttData.makeHorizontalButton("Previous Month", "month_prev.gif", false);
        bPrevMonth.addActionListener(prevMonthListener);
        bPrevYear = ttData.makeHorizontalButton("Previous Year", "year_prev.gif", false);
        bPrevYear.addActionListener(prevYearListener);
        bNextMonth = ttData.makeHorizontalButton("  Next Month", "month_next.gif", true);
        bNextMonth.addActionListener(nextMonthListener);
        bNextYear = ttData.makeHorizontalButton("  Next Year", "year_next.gif", true);
        bNextYear.addActionListener(nextYearListener);
        
        lMonth = new JLabel("January 31", JLabel.CENTER);
        // The placeholder text is replaced at once, and redisplay rewrites both labels after every
        // move.
        lMonth.setText(MONTH_NAMES[calendarTime.get(calendarTime.MONTH)]);
        lMonth.setForeground(Color.black);
        lMonth.setFont(new Font("SansSerif", Font.PLAIN, 16));
        lYear = new JLabel(" 2001 ", JLabel.CENTER);
        lYear.setText(""+calendarTime.get(calendarTime.YEAR));
        lYear.setForeground(Color.black);
        lYear.setFont(new Font("SansSerif", Font.PLAIN, 16));
        
        JPanel prevPanel = new JPanel(new GridLayout(2, 0, 5, 5));
        prevPanel.add(bPrevMonth);
        prevPanel.add(bPrevYear);
        
        JPanel nextPanel = new JPanel(new GridLayout(2, 0, 5, 5));
        nextPanel.add(bNextMonth);
        nextPanel.add(bNextYear);
        
        JPanel monthPanel = new JPanel(new GridLayout(2, 0, 5, 5));
        monthPanel.setBorder(new EmptyBorder(0, 0, 5, 0));
        monthPanel.add(lMonth);
        monthPanel.add(lYear);
        
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.setBorder(new EmptyBorder(10, 10, 5, 10));
        topPanel.add(prevPanel, BorderLayout.WEST);
        topPanel.add(monthPanel, BorderLayout.CENTER);
        topPanel.add(nextPanel, BorderLayout.EAST);
        
        // Seven rows of seven: one row of day names, then the 37 day buttons, leaving 5 of the 49
        // cells empty.
        JPanel calPanel = new JPanel(new GridLayout(7, 7, 5, 4));
        calPanel.setBorder(new CompoundBorder(new EmptyBorder(0, 10, 0, 10), new CompoundBorder(Utils.newUntitledBorder(), new EmptyBorder(0, 10, 0, 10))));
        // getFirstDayOfWeek is 1-based with Sunday as 1, so this offset rotates DAY_NAMES. With a
        // Monday-first calendar the offset is 1, idx 0 gives "Mon" and idx 6 gives (6+1)%7 = 0,
        // "Sun".
        int ZERO_INDEXED_FIRST_DAY_OF_WEEK = calendarTime.getFirstDayOfWeek()-1;
        for (int idx=0; idx < DAY_NAMES.length; ++idx) {
            calPanel.add(new JLabel(DAY_NAMES[(idx+ZERO_INDEXED_FIRST_DAY_OF_WEEK)%7], JLabel.CENTER));
        }
        bDays = new JButton[CALENDAR_SIZE];
        for (int ii=0; ii < CALENDAR_SIZE; ++ii) {
            // The index text is only a placeholder; redisplay sets each button's text and action
            // command to its day number, or hides it.
            bDays[ii] = new JButton(Integer.toString(ii));
            bDays[ii].addMouseListener(new TimeTrackerData.SquareButtonMouseListener(bDays[ii]));
            bDays[ii].addActionListener(dateHolderListener);
            bDays[ii].setMargin(new Insets(0, 0, 0, 0));
            calPanel.add(bDays[ii]);
        }
        
        bCancel = new JButton("Cancel");
        bCancel.addActionListener(cancelListener);
        bToday = new JButton("Today");
        bToday.addActionListener(todayListener);
        JPanel innerButtonPanel = new JPanel(new FlowLayout());
        innerButtonPanel.add(bCancel);
        innerButtonPanel.add(bToday);
        JPanel buttonPanel = new JPanel(new BorderLayout());
        buttonPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
        buttonPanel.add(innerButtonPanel, BorderLayout.WEST);
        
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(10, 10, 10, 10));
        add(topPanel, BorderLayout.NORTH);
        add(calPanel, BorderLayout.CENTER);
        add(buttonPanel, BorderLayout.SOUTH);
        redisplay();
    }
    
    private ActionListener prevYearListener = new ActionListener() { public void actionPerformed(ActionEvent e) { backward(true); } };
    private ActionListener prevMonthListener = new ActionListener() { public void actionPerformed(ActionEvent e) { backward(false); } };
    private ActionListener nextYearListener = new ActionListener() { public void actionPerformed(ActionEvent e) { forward(true); } };
    private ActionListener nextMonthListener = new ActionListener() { public void actionPerformed(ActionEvent e) { forward(false); } };

    /**
     * The action command is the day number string that redisplay gave the button.
     */
    private ActionListener dateHolderListener = new ActionListener() { public void actionPerformed(ActionEvent e) { dateButtonClicked(e.getActionCommand()); } };
    private ActionListener cancelListener = new ActionListener() { public void actionPerformed(ActionEvent e) {
        if (parentContainer != null) {
            parentContainer.setVisible(false);
        }
    } };

    // Jumps to today's month and picks today's date.
    private ActionListener todayListener = new ActionListener() { public void actionPerformed(ActionEvent e) {
        // Year and month are set before the day, so today's day number lands in today's month;
        // redisplay then redraws the grid for that month.
        calendarTime.set(calendarTime.YEAR, todaysDate.get(todaysDate.YEAR));
        calendarTime.set(calendarTime.MONTH, todaysDate.get(todaysDate.MONTH));
        dateButtonClicked(todaysDate.get(todaysDate.DAY_OF_MONTH));
        redisplay();
    } };

    /**
     * The size is forced to 380 by 340 whatever is asked, while the position is kept; the
     * Rectangle passed in is changed in place.
     */
    public void setBounds(Rectangle rect) {
        rect.width = INITIAL_WIDTH;
        rect.height = INITIAL_HEIGHT;
        super.setBounds(rect);
    }
    
    public Object getSelectedItem() {
        // Returns the shown month with the day last chosen, or with the holder's day if none has
        // been chosen yet.
        return calendarTime.getTime();
    }
    
    /**
     * Hidden buttons carry "-1", but only visible buttons, whose commands are day numbers, can be
     * clicked.
     */
    private void dateButtonClicked(String dayNum) { dateButtonClicked(Integer.parseInt(dayNum)); }
        
    private void dateButtonClicked(int dayNum) {
        if (parentContainer != null) {
            // The container is hidden before the holder is updated, so any work the holder's
            // setDate starts runs with the chooser already closed.
            parentContainer.setVisible(false);
        }
        calendarTime.set(calendarTime.DAY_OF_MONTH, dayNum);
        dateHolder.setDate(calendarTime.getTime());
    }
    
    private void forward(boolean moveAYear) {
        // moveAYear picks which field moves by one; the other is added by zero. Calendar.add keeps
        // the day in range, so January 31 plus one month gives February 28 or 29.
        calendarTime.add(calendarTime.MONTH, moveAYear ? 0 : 1);
        calendarTime.add(calendarTime.YEAR, moveAYear ? 1 : 0);
        redisplay();
    }
    private void backward(boolean moveAYear) {
        calendarTime.add(calendarTime.MONTH, moveAYear ? 0 : -1);
        calendarTime.add(calendarTime.YEAR, moveAYear ? -1 : 0);
        redisplay();
    }
    
    /**
     * Works out the offset of the month's first day and the month's length, then fills the button
     * row: hidden cells, numbered days, hidden cells.
     */
    void redisplay() {
        Calendar monthFirstDay = (Calendar) calendarTime.clone();
        monthFirstDay.set(calendarTime.DAY_OF_MONTH, 1);
        // Offset of day 1 from the first column. With a Monday-first calendar (2) and a month
        // starting on Sunday (1), 1 - 2 = -1 becomes 6, so six blank cells come first.
        int dayOfWeek = monthFirstDay.get(calendarTime.DAY_OF_WEEK) - calendarTime.getFirstDayOfWeek();
        if (dayOfWeek < 0) dayOfWeek += 7;
        
        Calendar monthLastDay = (Calendar) monthFirstDay.clone();
        // First of next month minus one day gives the last day of this one; for February 2024,
        // March 1 minus one day is February 29, so daysInMonth is 29.
        monthLastDay.add(calendarTime.MONTH, 1);
        monthLastDay.add(calendarTime.DAY_OF_MONTH, -1);
        int daysInMonth = monthLastDay.get(calendarTime.DAY_OF_MONTH);

        int idx=0;
        int dayCount;
        
        // Refreshed on every call, so a panel left open past midnight marks the new day at its
        // next redraw.
        todaysDate.setTime(new Date());
        todaysDate.clear(todaysDate.HOUR);
        todaysDate.clear(todaysDate.MINUTE);
        todaysDate.clear(todaysDate.SECOND);
        todaysDate.clear(todaysDate.MILLISECOND);
        // Stays -1, matching no day, when today is not in the shown month; the same holds for the
        // original date below.
        int todaysDayNum = -1;
        if ((todaysDate.get(todaysDate.YEAR) == calendarTime.get(calendarTime.YEAR)) &&
        (todaysDate.get(todaysDate.MONTH) == calendarTime.get(calendarTime.MONTH))) {
            todaysDayNum = todaysDate.get(todaysDate.DAY_OF_MONTH);
        }

        int originalButtonDayNum = -1;
        if ((originalButtonDate.get(originalButtonDate.YEAR) == calendarTime.get(calendarTime.YEAR)) &&
        (originalButtonDate.get(originalButtonDate.MONTH) == calendarTime.get(calendarTime.MONTH))) {
            originalButtonDayNum = originalButtonDate.get(originalButtonDate.DAY_OF_MONTH);
        }
        
        // Leading cells before day 1 are hidden and given the command "-1".
        for (; idx < dayOfWeek; ++idx) {
            bDays[idx].setVisible(false);
            bDays[idx].setActionCommand("-1");
        }
        dayCount = 1;
        for (; idx < dayOfWeek+daysInMonth; ++idx) {
            String dayCountStr = Integer.toString(dayCount);
            bDays[idx].setText(dayCountStr);
            bDays[idx].setVisible(true);
            bDays[idx].setActionCommand(dayCountStr);
            // When today is also the original date, red wins over blue.
            if (dayCount == todaysDayNum) {
                bDays[idx].setForeground(TODAY_COLOR);
            } else if (dayCount == originalButtonDayNum) {
                bDays[idx].setForeground(Color.blue);
            } else {
                bDays[idx].setForeground(Color.black);
            }
            ++dayCount;
        }
        // Cells after the last day are hidden, up to the 37th.
        for (; idx < CALENDAR_SIZE; ++idx) {
            bDays[idx].setVisible(false);
            bDays[idx].setActionCommand("-1");
        }
        lMonth.setText(MONTH_NAMES[calendarTime.get(calendarTime.MONTH)]);
        lYear.setText(""+calendarTime.get(calendarTime.YEAR));
    }
} // end of DateChooserPanel

/*
 * Shows one month of time entries as a 6-by-7 grid of two-column tables, one per day, with a
 * header that steps the month or year and a tabbed side panel of per-week and whole-month project
 * totals. The arrow actions shift the shared calendar field, which the constructor sets to
 * midnight on the 1st and which stays on day 1 afterwards, then call refresh2. refresh2 rebuilds
 * every day cell, the week start and end dates, and all totals models from the project collection.
 * Data, font and tab change events all arrive in stateChanged. save opens a page setup dialog and
 * reset prints the content panel.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import com.app.print.PrintPreview;
import com.app.print.ScaledComponentPanel;

final class CalendarPanel extends JPanel implements ChangeListener,
        PreferenceSection, ClientProjectSelector.SelectorCallback {

    private static final String[] MONTH_NAMES = new String[]{"January",
            "February", "March", "April", "May", "June", "July", "August",
            "September", "October", "November", "December"};

    private static final String[] DAY_NAMES = new String[]{"Sunday", "Monday", "Tuesday",
            "Wednesday", "Thursday", "Friday", "Saturday"};

    /**
     * Six rows of seven days hold any month: the latest possible 1st is column 6, and 6 + 31 = 37
     * cells, well under 42.
     */
    private static final int CELL_COUNT = 6 * 7;

    private static final String TOTAL_PREFIX = "Total ";

    private MainFrame frame;

    private ProjectCollection dataModel;

    private TimeTrackerProperties properties;

    private ProjectListPanel settings;

    private TimerThread tracker;

    /**
     * Package-visible panel holding header, grid and totals; reset wraps this whole panel for
     * printing.
     */
    JPanel content;

    private ToolbarButton nextMonthButton;

    private ToolbarButton nextYearButton;

    private ToolbarButton prevMonthButton;

    private ToolbarButton prevYearButton;

    private JLabel[] dayNameLabels = new JLabel[7];

    private JLabel monthLabel;

    private JLabel yearLabel;

    /**
     * Indexed row-major, so cell i sits in grid row i / 7 and column i % 7; dayModels uses the
     * same index.
     */
    private JTable[] dayTables;

    private JTable[] weekTables;

    private JTable monthTable;

    /**
     * Model of today's cell while the current month is shown, else null; refresh2 resets it only
     * when no refresh is pending.
     */
    private DayTableModel selectedDay = null;

    /**
     * Grid row (week) that holds today, which refreshTotals uses to choose the week totals model
     * to reload.
     */
    private int selectedIndex = -1;

    private DayTableModel[] dayModels;

    private TotalsTableModel[] weekModels;

    private TotalsTableModel monthModel;

    private JTabbedPane tabs;

    /**
     * Set by onWeeklyTabChanged; stateChanged rebuilds on data or font changes only while this is
     * true.
     */
    private boolean weeklyVisible = false;

    /**
     * True while the Weekly tab (index 0) is selected; it decides whether grey cells from the
     * neighbouring months are shown.
     */
    private boolean inMonthView = true;

    /**
     * Start and end of each grid row's week; a row stays null when this month does not reach it,
     * and refresh2 then skips its totals.
     */
    private Date[] weekStarts = new Date[6];

    private Date[] weekEnds = new Date[6];

    /**
     * Shared by the arrow actions and refresh2; cloned wherever a derived date is needed so this
     * one keeps pointing at the shown month.
     */
    private Calendar calendar = DateTimeUtil.getCalendar();

    private PrintPreview reportDialogHelper = null;

    private PageSetupDialog reportDialog = null;

    /**
     * Each arrow action moves the shared calendar, then redraws; because the day is always 1,
     * month steps never overflow into a later month.
     */
    private ActionListener prevYearAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            calendar.add(calendar.YEAR, -1);
            refresh2();
        }
    };

    private ActionListener prevMonthAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            calendar.add(calendar.MONTH, -1);
            refresh2();
        }
    };

    private ActionListener nextYearAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            calendar.add(calendar.YEAR, 1);
            refresh2();
        }
    };

    private ActionListener nextMonthAction = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            calendar.add(calendar.MONTH, 1);
            refresh2();
        }
    };

    CalendarPanel(MainFrame frame, ProjectCollection dataModel,
                  ProjectListPanel settings) {
        this.frame = frame;
        this.dataModel = dataModel;
        this.settings = settings;
        this.properties = this.dataModel.getProperties();
        // Data, font and timer events all reach stateChanged, which sorts them by source type.
        this.dataModel.addChangeListener(this);
        properties.addFontListener(this);

        tracker = TimerThread.getInstance();
        tracker.addChangeListener((ChangeListener) this);

        // Start at midnight on the first day of the current month.
        calendar.setTime(new Date());
        calendar.set(calendar.HOUR_OF_DAY, 0);
        calendar.clear(calendar.MINUTE);
        calendar.clear(calendar.SECOND);
        calendar.clear(calendar.MILLISECOND);
        calendar.set(calendar.DAY_OF_MONTH, 1);

        // Create previous month/year arrow buttons.
        prevMonthButton = this.dataModel.createToolbarButton("Previous Month",
                "month_prev.gif", false);
        prevMonthButton.addActionListener(prevMonthAction);
        prevYearButton = this.dataModel.createToolbarButton("Previous Year",
                "year_prev.gif", false);
        prevYearButton.addActionListener(prevYearAction);

        // Create next month/year arrow buttons.
        nextMonthButton = this.dataModel.createToolbarButton("  Next Month",
                "month_next.gif", true);
        nextMonthButton.addActionListener(nextMonthAction);
        nextYearButton = this.dataModel
                .createToolbarButton("  Next Year", "year_next.gif", true);
        nextYearButton.addActionListener(nextYearAction);

        // Create month/year label.
        monthLabel = new JLabel("January 31", JLabel.CENTER);
        monthLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        // Placeholder text above only sizes the label; refresh2 sets it again on every redraw.
        monthLabel.setText(MONTH_NAMES[calendar.get(calendar.MONTH)]);
        monthLabel.setForeground(Color.black);
        monthLabel.setFont(new Font("SansSerif", Font.PLAIN, 16));

        yearLabel = new JLabel(" 2001 ", JLabel.CENTER);
        yearLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        yearLabel.setText("" + calendar.get(calendar.YEAR));
        yearLabel.setForeground(Color.black);
        yearLabel.setFont(new Font("SansSerif", Font.PLAIN, 16));

        JPanel prevButtons = new JPanel(new GridLayout(2, 0, 1, 1));
        prevButtons.setBorder(new EmptyBorder(6, 0, 0, 0));
        prevButtons.add(prevMonthButton);
        prevButtons.add(prevYearButton);

        JPanel nextButtons = new JPanel(new GridLayout(2, 0, 1, 1));
        nextButtons.setBorder(new EmptyBorder(6, 0, 0, 0));
        nextButtons.add(nextMonthButton);
        nextButtons.add(nextYearButton);

        Box label = new Box(BoxLayout.Y_AXIS);
        label.setBorder(new EmptyBorder(0, 0, 0, 0));
        label.add(monthLabel);
        label.add(Box.createVerticalStrut(5));
        label.add(yearLabel);

        GridBagHelper headerGrid = new GridBagHelper();
        JPanel headerPanel = new JPanel(headerGrid);

        // Give the header a fixed size.
        Dimension dim = new Dimension(400, 60);
        headerPanel.setMaximumSize(dim);
        headerPanel.setMinimumSize(dim);
        headerPanel.setPreferredSize(dim);
        headerPanel.setBorder(new EmptyBorder(5, 0, 5, 0));

        // Lay out header buttons.
        headerGrid.addNoFill(headerPanel, prevButtons, 0, 0);
        headerGrid.addHorizontalWeighted(headerPanel, new JPanel(), 1, 0);
        headerGrid.addNoFill(headerPanel, label, 2, 0);
        headerGrid.addHorizontalWeighted(headerPanel, new JPanel(), 3, 0);
        headerGrid.addNoFill(headerPanel, nextButtons, 4, 0);

        // Center the header horizontally.
        Box rowBox = new Box(BoxLayout.X_AXIS);
        rowBox.add(Box.createGlue());
        rowBox.add(headerPanel);
        rowBox.add(Box.createGlue());

        GridBagHelper grid2 = new GridBagHelper();
        JPanel borderPanel = new JPanel(grid2);
        // The 80/20 weights match the bottom panel's split, so the centred header sits over the
        // day grid, not over the totals column.
        grid2.addWeighted(borderPanel, rowBox, 0, 0, .80, 1);
        grid2.addWeighted(borderPanel, new JPanel(), 1, 0, .20, 1);

        JPanel calendarHeader = new JPanel(new GridLayout(1, 7, 5, 5));
        calendarHeader.setBorder(new EmptyBorder(10, 5, 10, 5));
        // getFirstDayOfWeek returns 1 for Sunday through 7 for Saturday, so first is an offset
        // into DAY_NAMES; with Monday first it is 1 and labels run Monday to Sunday, wrapping via
        // % 7, matching the column offset refresh2 computes.
        int first = calendar.getFirstDayOfWeek() - 1;
        for (int i = 0; i < DAY_NAMES.length; ++i) {
            dayNameLabels[i] = new JLabel(DAY_NAMES[(i + first) % 7], JLabel.CENTER);
            calendarHeader.add(dayNameLabels[i]);
        }

        JPanel calendarDays = new JPanel(new GridLayout(6, 7, 5, 5));
        calendarDays.setBorder(new EmptyBorder(0, 5, 0, 5));
        dayTables = new JTable[CELL_COUNT];
        dayModels = new DayTableModel[CELL_COUNT];
        // Cells are added in index order, so GridLayout fills them row by row to match the
        // row-major indexing used by refresh2.
        for (int i = 0; i < CELL_COUNT; ++i) {
            dayModels[i] = new DayTableModel();
            dayTables[i] = new JTable(dayModels[i]);
            configureTable(dayTables[i], dayModels[i], true);
            calendarDays.add(new JScrollPane(dayTables[i]));
        }

        JPanel calendarPanel = new JPanel(new BorderLayout());
        calendarPanel.setBorder(new CompoundBorder(new EmptyBorder(10, 10, 0,
                10), AppUtils.createEtchedBorder()));
        calendarPanel.add(calendarHeader, BorderLayout.NORTH);
        calendarPanel.add(calendarDays, BorderLayout.CENTER);

        // Create weekly and monthly totals panels.
        JPanel header = new JPanel(new GridLayout(1, 1, 5, 5));
        header.setBorder(new EmptyBorder(0, 25, 0, 25));
        header.add(new JLabel("Totals", JLabel.CENTER));

        weekTables = new JTable[6];
        weekModels = new TotalsTableModel[CELL_COUNT];
        JPanel weekly = new JPanel(new GridLayout(6, 1, 0, 5));
        // One totals table per grid row, so week i's totals line up beside row i of the day grid.
        for (int i = 0; i < 6; ++i) {
            weekModels[i] = new TotalsTableModel();
            weekTables[i] = new JTable(weekModels[i]);
            configureTable(weekTables[i], weekModels[i], false);
            weekly.add(new JScrollPane(weekTables[i]));
            // A table's parent inside a JScrollPane is its viewport; painting it white fills the
            // area below the last row.
            weekTables[i].getParent().setBackground(Color.white);
        }

        JPanel monthly = new JPanel(new GridLayout(1, 1, 0, 5));
        monthModel = new TotalsTableModel();
        monthTable = new JTable(monthModel);
        configureTable(monthTable, monthModel, false);
        monthly.add(new JScrollPane(monthTable));
        monthTable.getParent().setBackground(Color.white);

        tabs = new JTabbedPane();
        tabs.addTab("Weekly", weekly);
        tabs.addTab("Monthly", monthly);
        // Tab switches come back to stateChanged, which routes this pane to onTabChanged.
        tabs.addChangeListener(this);

        JPanel totals = new JPanel(new BorderLayout());
        totals.add(header, BorderLayout.NORTH);
        totals.add(tabs, BorderLayout.CENTER);

        grid2 = new GridBagHelper();
        JPanel bottomPanel = new JPanel(grid2);
        grid2.addWeighted(bottomPanel, calendarPanel, 0, 0, .80, 1);
        grid2.addWeighted(bottomPanel, totals, 1, 0, .20, 1);

        content = new JPanel(new BorderLayout());
        content.setBorder(new EmptyBorder(0, 10, 10, 10));
        content.add(borderPanel, BorderLayout.NORTH);
        content.add(bottomPanel, BorderLayout.CENTER);

        setLayout(new BorderLayout());

        add(content, BorderLayout.CENTER);
    }

    /**
     * Hides the header, sets the font and sets the renderer for String, the class every column
     * reports; column 0 (label) gets three times the preferred width of column 1 (duration), 75
     * against 25.
     */
    private void configureTable(JTable table, DayTableModel tableModel,
                                boolean dailyTotals) {
        table.setTableHeader(null);
        table.setFont(InerTrak.helveticaFont);
        table.setDefaultRenderer(String.class, new EntryCellRenderer(table, tableModel));
        table.setIntercellSpacing(new Dimension(0, 0));
        table.getColumnModel().getColumn(0).setPreferredWidth(75);
        table.getColumnModel().getColumn(1).setPreferredWidth(25);
    }

    /**
     * Scans every task of every project and appends one row per TimerInstance whose local date
     * falls on the given day, in project order, then one "Total " row over those instances, only
     * if at least one matched. Two entries of 1800 and 600 seconds give three rows, the total
     * showing 2400 seconds formatted. The total row holds the list and sums it when drawn, so it
     * follows running timers.
     */
    private void addEntries(Date day, ArrayList entries, Color bg) {
        ProjectList projects = dataModel.getProjectData();

        int numProjects = projects.size();
        ArrayList totals = new ArrayList();
        for (int projectIndex = 0; projectIndex < numProjects; ++projectIndex) {
            Project project = projects.getProject(projectIndex);
            for (Enumeration i = project.taskEnumeration(); i
                    .hasMoreElements();) {
                TimerInstance today = (TimerInstance) i.nextElement();
                if (DateTimeUtil.isSameDay(day, today.getLocalDate())) {
                    totals.add(today);
                    entries.add(new CellEntry(project, today, bg));
                }
            }
        }
        if (totals.size() > 0) {
            entries.add(new CellEntry(TOTAL_PREFIX, totals, Color.black, bg));
        }
    }

    /**
     * hasChangedEntry also redraws today's cell; the week row holding today and the month totals
     * are reloaded only when one of today's durations moved.
     */
    void refreshTotals() {
        if (selectedDay != null && selectedDay.hasChangedEntry()) {
            weekModels[selectedIndex].reload();
            monthModel.reload();
        }
    }

    /**
     * Rebuilds today's cell: the first row keeps its existing title in red, followed by the
     * entries dated on the current date, on white.
     */
    private void updateSelectedDay() {
        if (null != selectedDay) {
            ArrayList list = new ArrayList();
            list.add(new CellEntry(selectedDay.firstTitle(), Color.red,
                    Color.white));
            addEntries(new Date(), list, Color.white);
            selectedDay.setEntries((CellEntry[]) list.toArray(new CellEntry[0]));
        }
    }

    void refresh2() {
        // While a refresh is pending, today's selection is not recomputed, so selectedDay and
        // selectedIndex keep their earlier values.
        boolean autoRefresh = dataModel.isRefreshPending();
        monthLabel.setText(MONTH_NAMES[calendar.get(calendar.MONTH)]);
        yearLabel.setText("" + calendar.get(calendar.YEAR));

        // Get information about the month to be displayed.
        Calendar cal = (Calendar) calendar.clone();
        cal.set(calendar.DAY_OF_MONTH, 1);
        // Column of the 1st in the grid: a Tuesday 1st (3) with Sunday-first weeks (1) gives
        // column 2.
        int firstDayOfWeek = cal.get(calendar.DAY_OF_WEEK)
                - calendar.getFirstDayOfWeek();
        // The first of the month may fall before the week's first day.
        if (firstDayOfWeek < 0) {
            firstDayOfWeek += 7;
        }

        // Adding a month and stepping back one day lands on the last day: February 1 of a leap
        // year goes to March 1, then February 29, so dayCount is 29.
        Calendar cal2 = (Calendar) cal.clone();
        cal2.add(calendar.MONTH, 1);
        cal2.add(calendar.DAY_OF_MONTH, -1);
        cal2.set(calendar.HOUR_OF_DAY, 23);
        cal2.set(calendar.MINUTE, 59);
        cal2.set(calendar.SECOND, 59);
        cal2.set(calendar.MILLISECOND, 999);
        int dayCount = cal2.get(calendar.DAY_OF_MONTH);

        Calendar nextMonth = (Calendar) cal.clone();
        nextMonth.add(calendar.MONTH, 1);

        // One day before the 1st is the previous month's last day, so prevDayCount is that month's
        // length, for example 31 when February is shown.
        Calendar prevMonth = (Calendar) cal.clone();
        prevMonth.add(calendar.DAY_OF_MONTH, -1);

        int prevDayCount = prevMonth.get(calendar.DAY_OF_MONTH);

        Calendar today = (Calendar) calendar.clone();
        today.setTime(new Date());
        int dayOfMonth = -1;
        if (!autoRefresh) {
            selectedDay = null;
            if (today.get(calendar.YEAR) == calendar.get(calendar.YEAR)
                    && today.get(calendar.MONTH) == calendar.get(calendar.MONTH)) {
                dayOfMonth = today.get(calendar.DAY_OF_MONTH);
                // Today's cell is the 1st's column plus day - 1: with the 1st in column 2, the
                // 15th is cell 16, row 2, column 2.
                selectedDay = dayModels[(dayOfMonth + firstDayOfWeek) - 1];
            }
        }

        // Clearing every row first lets rows this month does not reach keep null dates, so the
        // totals loop below skips them.
        for (int i = 0; i < 6; ++i) {
            weekModels[i].setEntries(null);
            weekStarts[i] = null;
            weekEnds[i] = null;
        }

        // Update days in month.
        int row = 0;
        int column;
        boolean firstOfWeek = true;
        Calendar copy = (Calendar) prevMonth.clone();
        // Leading grey cells show the previous month's last days: with prevDayCount 31 and the 1st
        // in column 2, columns 0 and 1 show 30 and 31. When any exist, the first of them starts
        // week 0.
        for (column = 0; column < firstDayOfWeek; ++column) {
            dayTables[column].getParent().getParent().setVisible(inMonthView);
            dayTables[column].getParent().setBackground(BaseTableCellRenderer.GRAY_CELL);
            int previousDay = prevDayCount - (firstDayOfWeek - 1 - column);
            copy.set(calendar.DAY_OF_MONTH, previousDay);
            ArrayList arr = new ArrayList();
            arr.add(new CellEntry(Integer.toString(previousDay),
                    Color.darkGray, BaseTableCellRenderer.GRAY_CELL));
            addEntries(copy.getTime(), arr, BaseTableCellRenderer.GRAY_CELL);
            dayModels[column].setEntries((CellEntry[]) arr
                    .toArray(new CellEntry[0]));
            dayModels[column].fireTableDataChanged();
            if (firstOfWeek) {
                weekStarts[row] = copy.getTime();
                firstOfWeek = false;
            }
        }
        int day = 1;
        Calendar dayCal = (Calendar) calendar.clone();
        // Cells firstDayOfWeek through firstDayOfWeek + dayCount - 1 hold this month's days. A
        // cell opening a row records the week start. A cell in the last column, where (column + 1)
        // % 7 == 0, records the week end and advances row.
        for (; column < (firstDayOfWeek + dayCount); ++column) {
            dayTables[column].getParent().getParent().setVisible(true);
            dayTables[column].getParent().setBackground(Color.white);
            // Checked before row can advance below, so today in a row's last column still maps to
            // that row.
            if (!autoRefresh && day == dayOfMonth) {
                selectedIndex = row;
            }
            dayCal.set(calendar.DAY_OF_MONTH, day);
            if (firstOfWeek) {
                weekStarts[row] = dayCal.getTime();
                firstOfWeek = false;
            } else if (((column + 1) % 7) == 0) {
                weekEnds[row] = dayCal.getTime();
                firstOfWeek = true;
                ++row;
            }
            ArrayList list = new ArrayList();
            Color fg = Color.black;
            if (day == dayOfMonth) {
                fg = Color.red;
            }
            list.add(new CellEntry(Integer.toString(day), fg, Color.white));
            addEntries(dayCal.getTime(), list, Color.white);
            dayModels[column].setEntries((CellEntry[]) list.toArray(new CellEntry[0]));
            dayModels[column].fireTableDataChanged();
            ++day;
        }
        // Trailing grey cells fill the rest of the last row with the next month's first days. If
        // the month ends at column 30, columns 31 to 34 show days 1 to 4. At column 35, column % 7
        // == 0, so the loop stops with day 5, and week 4 ends on day 4 of the next month.
        Calendar nextCal = (Calendar) nextMonth.clone();
        day = 1;
        while (column < CELL_COUNT) {
            dayTables[column].getParent().getParent().setVisible(inMonthView);
            dayTables[column].getParent().setBackground(BaseTableCellRenderer.GRAY_CELL);
            nextCal.set(calendar.DAY_OF_MONTH, day);
            ArrayList arr = new ArrayList();
            arr
                    .add(new CellEntry(Integer.toString(day), Color.darkGray,
                            BaseTableCellRenderer.GRAY_CELL));
            addEntries(nextCal.getTime(), arr, BaseTableCellRenderer.GRAY_CELL);
            dayModels[column].setEntries((CellEntry[]) arr
                    .toArray(new CellEntry[0]));
            dayModels[column].fireTableDataChanged();
            if (column % 7 == 0) {
                // A new row starts here; it and the rest stay hidden.
                break;
            }
            ++column;
            ++day;
        }
        nextCal.set(calendar.DAY_OF_MONTH, day - 1);
        weekEnds[row] = nextCal.getTime();
        // Hides the cell where the loop stopped and every later cell, so rows that hold no day of
        // this month stay out of view.
        for (; column < CELL_COUNT; ++column) {
            dayTables[column].getParent().getParent().setVisible(false);
        }

        for (int i = 0; i < 6; ++i) {
            if (weekStarts[i] != null) {
                // The week end is moved to 23:59:59.999 of its last day, because secondsIn counts
                // times up to and including `to`.
                Calendar weekEnd = (Calendar) calendar.clone();
                weekEnd.setTime(weekEnds[i]);
                weekEnd.set(weekEnd.HOUR_OF_DAY, 23);
                weekEnd.set(weekEnd.MINUTE, 59);
                weekEnd.set(weekEnd.SECOND, 59);
                weekEnd.set(weekEnd.MILLISECOND, 999);
                weekEnds[i] = weekEnd.getTime();

                // Week totals include the grey days from neighbouring months in that row.
                weekModels[i].load(dataModel, weekStarts[i], weekEnds[i]);
            }
        }
        // The sixth row is empty when the month fits in five rows; firing the change clears its
        // totals table on screen.
        if (weekStarts[5] == null) {
            weekModels[5].setEntries(null);
            weekModels[5].fireTableDataChanged();
        }
        // The month total runs from 00:00 on the 1st to the last millisecond of the last day, so
        // grey neighbour days are not counted.
        monthModel.load(dataModel, cal.getTime(), cal2.getTime());
    }


    /**
     * Does nothing; the grid is rebuilt only through refresh2.
     */
    public void refresh() {
    }

    /**
     * The formatter and dialog are built on the first call and reused; reset shares the same
     * formatter.
     */
    public void save() {
        if (reportDialogHelper == null) {
            reportDialogHelper = AppUtils.createFormatter();
        }
        if (reportDialog == null) {
            reportDialog = new PageSetupDialog(frame, reportDialogHelper, properties);
        }
        reportDialog.setVisible(true);
    }

    /**
     * Prints the content panel through a scaled wrapper; the four arrow buttons are hidden only
     * around the print2 call and shown again afterwards.
     */
    public void reset() {
        if (reportDialogHelper == null) {
            reportDialogHelper = AppUtils.createFormatter();
        }
        ScaledComponentPanel wrapper = AppUtils
                .wrapComponent(content);

        // Hide the navigation buttons while printing.
        nextMonthButton.setVisible(false);
        prevMonthButton.setVisible(false);
        nextYearButton.setVisible(false);
        prevYearButton.setVisible(false);
        reportDialogHelper.setPageable(wrapper);
        reportDialogHelper.print2();
        nextMonthButton.setVisible(true);
        prevMonthButton.setVisible(true);
        nextYearButton.setVisible(true);
        prevYearButton.setVisible(true);
    }

    /**
     * Takes each row's colours from the model's CellEntry, not from the cell value, and aligns the
     * label column left and the duration column right.
     */
    static class EntryCellRenderer extends BaseTableCellRenderer {

        private DayTableModel model;

        EntryCellRenderer(JTable table, DayTableModel model) {
            super(table);
            this.model = model;
        }

        public Component getTableCellRendererComponent(JTable table,
                                                       Object value, boolean isSelected, boolean hasFocus, int row,
                                                       int column) {
            JLabel label = createLabel();
            if (column == 0) {
                label.setHorizontalAlignment(JLabel.LEFT);
            } else {
                label.setHorizontalAlignment(JLabel.RIGHT);
            }
            label.setForeground(model.entries[row].getForeground());
            label.setBackground(model.entries[row].getBackground());
            if (value != null && value instanceof String) {
                label.setText((String) value);
                // row > 0 keeps a lone title row unboxed; otherwise the last row, which is the
                // "Total " row when entries exist, gets a line border.
                if (row > 0 && row == model.getRowCount() - 1) {
                    label.setBorder(new SimpleLineBorder());
                }
            }
            return label;
        }
    }

    /**
     * Index 0 is the Weekly tab; any other tab turns off month view, which hides the grey
     * neighbour-month cells on the redraw.
     */
    private void onTabChanged(JTabbedPane tabs) {
        if (tabs.getSelectedIndex() == 0) {
            inMonthView = true;
        } else {
            inMonthView = false;
        }
        refresh2();
    }

    /**
     * For a tab pane other than this panel's own tabs, records whether this panel is the selected
     * tab and rebuilds the grid when it becomes selected.
     */
    private void onWeeklyTabChanged(JTabbedPane weekly) {
        if (weekly.getSelectedComponent().equals(this)) {
            weeklyVisible = true;
            refresh2();
        } else {
            weeklyVisible = false;
        }
    }

    /**
     * Font and data changes rebuild the grid only while weeklyVisible is set. Tab panes are told
     * apart by identity with tabs. Timer ticks take no action here.
     */
    public void stateChanged(ChangeEvent e) {
        Object source = e.getSource();
        if (source instanceof TimeTrackerProperties.FontChangeSource) {
            if (weeklyVisible) {
                refresh2();
            }
        } else if (source instanceof ProjectCollection) {
            if (weeklyVisible) {
                if (!dataModel.isRefreshing()) {
                }
                refresh2();
            }
        } else if (source instanceof JTabbedPane) {
            if (source.equals(tabs)) {
                onTabChanged((JTabbedPane) source);
            } else {
                onWeeklyTabChanged((JTabbedPane) source);
            }
        } else if (source instanceof TimerThread.TimerChange) {
        }
    }

    /**
     * Lists one row per project with time in the range, then a "Total " row; load stores the range
     * and collection so reload can recompute later, as refreshTotals does.
     */
    private static class TotalsTableModel extends DayTableModel {

        private ProjectCollection dataModel;

        private Date from;

        private Date to;

        void load(ProjectCollection dataModel, Date from, Date to) {
            this.dataModel = dataModel;
            this.from = from;
            this.to = to;
            reload();
        }

        /**
         * Must follow load, since dataModel, from and to are set only there. Projects with 3600
         * and 0 seconds give one project row plus a total of 3600. When every project has zero,
         * the table is empty.
         */
        void reload() {
            ArrayList totals = new ArrayList();
            ProjectList projects = dataModel.getProjectData();
            int num = projects.size();
            int totalSeconds = 0;
            int projectSeconds = 0;
            boolean hasComplete = false;
            for (int i = 0; i < num; ++i) {
                Project project = projects.getProject(i);
                projectSeconds = secondsIn(project);
                totalSeconds += projectSeconds;
                if (projectSeconds > 0) {
                    hasComplete = true;
                    totals.add(new CellEntry(project,
                            DateTimeUtil.formatDurationFull(
                                    projectSeconds, true, false, false), Color.white));
                }
            }
            if (hasComplete) {
                totals.add(new CellEntry(TOTAL_PREFIX, DateTimeUtil
                        .formatDurationFull(totalSeconds, true, false, false),
                        Color.black, Color.white));
            }
            setEntries((CellEntry[]) totals.toArray(new CellEntry[0]));
            fireTableDataChanged();
        }

        /**
         * Counts an instance when its local date lies in [from, to], both ends inclusive, and sums
         * rounded durations; refresh2 moves week ends to 23:59:59.999 to match.
         */
        private int secondsIn(Project project) {
            long fromTime = from.getTime();
            long toTime = to.getTime();
            int seconds = 0;
            for (Enumeration i = project.taskEnumeration(); i
                    .hasMoreElements();) {
                TimerInstance event = (TimerInstance) i.nextElement();
                if (event.getLocalDate().getTime() >= fromTime
                        && event.getLocalDate().getTime() <= toTime) {
                    seconds += event.getRoundedDuration();
                }
            }
            return seconds;
        }
    }

    /**
     * Two columns per row, label and detail, with one row per CellEntry; EntryCellRenderer reads
     * entries directly for the colours.
     */
    static class DayTableModel extends AbstractTableModel {

        private CellEntry[] entries;

        private static final int COLUMN_COUNT = 2;

        /**
         * Stops at the first changed entry and redraws the table; entries after it keep their old
         * totals and report on a later call.
         */
        public boolean hasChangedEntry() {
            if (entries != null) {
                for (int i = 0; i < entries.length; ++i) {
                    if (entries[i].hasChanged()) {
                        fireTableDataChanged();
                        return true;
                    }
                }
            }
            return false;
        }

        public void setEntries(CellEntry[] entries) {
            this.entries = entries;
        }

        /**
         * Needs at least one entry; every cell refresh2 builds starts with its day-number row.
         */
        public String firstTitle() {
            return entries[0].getLabel();
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }

        public int getRowCount() {
            return (entries == null) ? 0 : entries.length;
        }

        public Class getColumnClass(int c) {
            return String.class;
        }

        public int getColumnCount() {
            return COLUMN_COUNT;
        }

        public String getColumnName(int c) {
            return " ";
        }

        public void setValueAt(Object value, int row, int col) {
        }

        /**
         * Column 0 is the project name or title; column 1 is the duration or fixed text.
         */
        public Object getValueAt(int row, int column) {
            if (entries == null) {
                return "?";
            }
            switch (column) {
                case 0:
                    return entries[row].getLabel();
                case 1:
                    return entries[row].getDetail();
            }
            return " ???";
        }
    }

    /**
     * One row of a day or totals table. Five constructors make a timer instance row, a total over
     * a list of instances, a project with preset text, a title only, and a title with preset text.
     * When a project is set, its name is the label and its colour is the foreground.
     */
    static class CellEntry {
        private Project project = null;

        private String title = null;

        private ArrayList entryList = null;

        private TimerInstance entry = null;

        /**
         * Last rounded duration seen by hasChanged; -1 means none seen yet.
         */
        private int lastSeconds = -1;

        private String label = " ";

        private Color foreground;

        private Color background;

        CellEntry(Project project, TimerInstance entry, Color background) {
            this.project = project;
            this.entry = entry;
            this.background = background;
        }

        CellEntry(String title, ArrayList entryList, Color foreground,
                  Color background) {
            this.title = title;
            this.entryList = entryList;
            this.foreground = foreground;
            this.background = background;
        }

        CellEntry(Project project, String label, Color bg) {
            this.project = project;
            this.label = label;
            background = bg;
        }

        CellEntry(String title, Color fg, Color bg) {
            this.title = title;
            foreground = fg;
            background = bg;
        }

        CellEntry(String title, String label, Color foreground, Color bg) {
            this.title = title;
            this.label = label;
            this.foreground = foreground;
            background = bg;
        }

        String getLabel() {
            if (project != null) {
                return project.getName();
            } else {
                return title;
            }
        }

        /**
         * Durations are formatted on each call, so running timers update whenever the table
         * repaints; title-only rows fall back to label, which defaults to one space.
         */
        String getDetail() {
            if (entryList != null) {
                return DateTimeUtil.formatDurationFull(
                        sumSeconds(entryList), true, false, false);
            } else if (entry != null) {
                return DateTimeUtil.formatDurationFull(
                        entry.getRoundedDuration(), true, false, false);
            }
            return label;
        }

        Color getForeground() {
            if (project != null) {
                return project.getColor();
            } else {
                return foreground;
            }
        }

        /**
         * The running colour is used only for an instance row whose entry is on the day and whose
         * project is running; every other row keeps its own background.
         */
        Color getBackground() {
            if (entry != null && project != null && entry.isOnDay() && project.isRunning()) {
                return ProjectListPanel.runningRowColor;
            }
            return background;
        }

        /**
         * lastSeconds starts at -1, so the first call reports a change for any value other than
         * -1. Each later change is reported once.
         */
        boolean hasChanged() {
            // Only single-instance rows track changes; total rows built from a list never report
            // one.
            if (entry != null) {
                int seconds = entry.getRoundedDuration();
                if (seconds != lastSeconds) {
                    lastSeconds = seconds;
                    return true;
                }
            }
            return false;
        }

        /**
         * Sums rounded durations of the listed instances; an empty list gives 0.
         */
        private int sumSeconds(ArrayList list) {
            int sum = 0, size = list.size();
            TimerInstance tev;
            for (int i = 0; i < size; ++i) {
                tev = (TimerInstance) list.get(i);
                sum += tev.getRoundedDuration();
            }
            return sum;
        }
    }
}

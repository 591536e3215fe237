/*
 * Shows one month as a grid of day tables, each listing the task instances that started that day
 * with their rounded durations and a day total, beside tabbed weekly and monthly per-project
 * totals. calendarTime always holds midnight on the first of the shown month, and redisplay()
 * rebuilds every day model, the six week ranges and all totals models from it. The navigation
 * buttons shift calendarTime by a month or a year and call redisplay(). Data and font events
 * redisplay only while this panel is the selected tab. refreshTodaysTable() repaints just today's
 * cell and recomputes its week and month totals when a rounded duration changes.
 */
package com.jalrilia.ttdesk;

import com.app.print.ScaledComponentPanel;
import com.app.print.PrintPreview;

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
import javax.swing.table.TableColumn;

/**
 * Registers itself as the change listener for data, font properties, the timer and both tab panes;
 * the combo-box callback does nothing.
 */
final class CalendarPanel extends JPanel implements ChangeListener,PrintablePanel,ClientProjectCombo.ComboBoxListener {

	/**
	 * Indexed by Calendar.MONTH, which counts January as 0.
	 */
	private static final String[] MONTH_NAMES = new String[] {
		"January", "February", "March", "April",
		"May", "June", "July", "August",
		"September", "October", "November", "December" };

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, so Sunday is 0; the constructor rotates it to the
	 * locale's first day of week.
	 */
	private static final String[] DAY_NAMES = new String[] {
		"Sunday", "Monday", "Tuesday", "Wednesday",
		"Thursday", "Friday", "Saturday" };

	/**
	 * Six rows of seven days suffice because the first day sits at most 6 cells in and no month
	 * exceeds 31 days (6 + 31 = 37).
	 */
	private static final int CALENDAR_SIZE = 42;	// cells in calendar

	private static final String TOTALS_WORD = "Total ";

	private MainFrame parentFrame;
	private TimeTrackerData ttData;
	private TimeTrackerProperties ttProps;
	private ProjectListPanel projectListPanel;
	private TimerThread timerThread;

	/**
	 * The component printMe() hands to the printer, so a printout includes the navigation row and
	 * the totals.
	 */
	JPanel mainPanel;

	private ChangeableButton bNextMonth,bNextYear;
	private ChangeableButton bPrevMonth,bPrevYear;

	private JLabel[] lDayNames = new JLabel[7];
	private JLabel lMonth,lYear;

	private JTable[] taDates;
	private JTable[] taWeeklyTotals;
	private JTable taMonthlyTotals;

	/**
	 * Model of today's cell while the shown month contains today, else null; todaysWeekNum is the
	 * grid row (0..5) holding that cell and picks the weekly totals model in refreshTodaysTable().
	 */
	private OneDateTableModel todaysTableModel = null;
	private int todaysWeekNum = -1;

	private OneDateTableModel[] tmDates;
	private TotalsTableModel[] tmWeeklyTotals;
	private TotalsTableModel tmMonthlyTotals;

	private JTabbedPane weekMonthTabbedPane;

	/**
	 * Set by handleTabChange(); data and font events trigger a redisplay only while this is true.
	 */
	private boolean isActivePane = false;
	/**
	 * True while the Weekly tab is selected; it decides whether cells padded in from neighbouring
	 * months are visible.
	 */
	private boolean doWeeklyTotals = true;

	/**
	 * One entry per grid row, filled by redisplay(); a null start marks a row with no week, and
	 * end dates are widened to 23:59:59.999 before they become a totals range.
	 */
	private Date[] weekStartDates = new Date[6];
	private Date[] weekEndDates = new Date[6];

	/**
	 * Kept at 00:00:00.000 on day 1 of the shown month, so adding months or years never clamps the
	 * day.
	 */
	private Calendar calendarTime = TimeMgmt.getCalendarInstance();

	/**
	 * Created lazily by whichever of doPageSetup() or printMe() runs first, and then shared by
	 * both.
	 */
	private PrintPreview printer = null;					// only create when needed

	private PageSetupDialog pageSetupDialog = null;			// only create when needed


	/**
	 * One table row. The constructor used decides which fields are non-null, and that in turn
	 * decides the getters' results: instance row (project and instance), day total (name and
	 * instance list), project total (project and formatted time), date row (name only), or overall
	 * total (name and formatted time).
	 */
	static class OneDateInfo {

		private ProjectInfo projInfo = null;
		private String rowName = null;
		private ArrayList instanceList = null;
		private InstElement instElement = null;
		private int prevRoundedDuration = -1;

		private String timeValue = " ";
		private Color foreground;
		private Color background;

		OneDateInfo(ProjectInfo info,InstElement instance,Color bgColor) {
			projInfo = info;
			instElement = instance;
			background = bgColor;
		}

		OneDateInfo(String name,ArrayList list,Color fgColor,Color bgColor) {
			rowName = name;
			instanceList = list;
			foreground = fgColor;
			background = bgColor;
		}

		OneDateInfo(ProjectInfo info,String time,Color bgColor) {
			projInfo = info;
			timeValue = time;
			background = bgColor;
		}

		OneDateInfo(String name,Color fgColor,Color bgColor) {
			rowName = name;
			foreground = fgColor;
			background = bgColor;
		}

		OneDateInfo(String name,String time,Color fgColor,Color bgColor) {
			rowName = name;
			timeValue = time;
			foreground = fgColor;
			background = bgColor;
		}

		/**
		 * Project rows show the project's name; all other rows show rowName, such as the day
		 * number or the totals word.
		 */
		String getProjectName() {
			if (projInfo != null)
				return projInfo.getProjectName();
			return rowName;
		}

		/**
		 * A totals row sums rounded durations. A single-instance row shows the instance's own
		 * getRoundedDuration().
		 */
		String getTimeValue() {
			// The list total is summed again on every call, so a day's total row follows live
			// durations even though it never reports a change itself.
			if (instanceList != null)
				return TimeMgmt.secondsToTimeStr(getTotalForInstanceList(instanceList),true,false,false);
			if (instElement != null)
				return TimeMgmt.secondsToTimeStr(instElement.getRoundedDuration(),true,false,false);
			return timeValue;
		}

		/**
		 * Project rows take the project's text color; other rows use the color passed to the
		 * constructor.
		 */
		Color getForeground() {
			if (projInfo != null)
				return projInfo.getTextColor();
			return foreground;
		}

		/**
		 * Only an instance row is highlighted, and only while its instance is today's and its
		 * project is being timed; every other row keeps its stored background, gray for
		 * other-month cells.
		 */
		Color getBackground() {
			if (instElement != null		// if we represent an instance duration for the timer project
					&&
					projInfo != null &&
					instElement.isToday() &&
					projInfo.isBeingTimed()
					)
				return ProjectListPanel.TIMER_COLOR;
			return background;
		}

		/**
		 * prevRoundedDuration starts at -1, so the first call on an instance row reports a change
		 * for any other duration; rows without an instance always report none.
		 */
		boolean hasDisplayChanged() {
			if (instElement != null) {
				int newRoundedDuration = instElement.getRoundedDuration();
				if (newRoundedDuration != prevRoundedDuration) {
					prevRoundedDuration = newRoundedDuration;
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns 0 for an empty list, though getDataForDate() only builds a total row when the
		 * list is non-empty.
		 */
		private int getTotalForInstanceList(ArrayList list) {
			int total = 0;
			for (int idx = 0; idx < list.size(); ++idx) {
				InstElement inst = (InstElement) list.get(idx);
				total += inst.getRoundedDuration();
			}
			return total;
		}

	}

	/**
	 * Read-only two-column model: column 0 is the row name and column 1 the time; rows come from
	 * setDataInfo(), and in day cells row 0 is the date row.
	 */
	static class OneDateTableModel extends AbstractTableModel {

		private static final int NUM_COLUMNS = 2;

		private OneDateInfo[] dateInfo;

		/**
		 * Stops at the first changed row and fires one full refresh; rows after it keep their
		 * remembered duration until a later call, which may fire again. A true result tells the
		 * caller to recompute totals.
		 */
		public boolean redisplayIfChanged() {
			if (dateInfo != null)
				for (int idx = 0; idx < dateInfo.length; ++idx) {		// check for needed redisplay
					if (dateInfo[idx].hasDisplayChanged()) {
						fireTableDataChanged();
						return true;
					}
				}
			return false;
		}

		/**
		 * Fires no event; callers fire fireTableDataChanged() after setting, as redisplay() and
		 * recompute() do.
		 */
		public void setDataInfo(OneDateInfo[] infos) {
			dateInfo = infos;
		}

		/**
		 * Relies on row 0 being the date row that redisplay() puts first in every day cell; there
		 * must be at least one row.
		 */
		public String getDayNum() {
			return dateInfo[0].getProjectName();
		}

		public boolean isCellEditable(int rowIndex,int columnIndex) {
			return false;
		}

		public int getRowCount() {
			return dateInfo == null ? 0 : dateInfo.length;
		}

		public Class getColumnClass(int columnIndex) {
			return String.class;
		}

		public int getColumnCount() {
			return NUM_COLUMNS;
		}

		public String getColumnName(int column) {
			return " ";
		}

		public void setValueAt(Object value,int row,int col) {
			// NO OP
		}

		/**
		 * "?" appears only without data, when getRowCount() already reports zero rows.
		 */
		public Object getValueAt(int row,int column) {
			if (dateInfo == null)
				return "?";
			switch (column) {
				case 0:
					return dateInfo[row].getProjectName();
				case 1:
					return dateInfo[row].getTimeValue();
			}
			return " ???";
		}

	}

	/**
	 * Per-project totals over an inclusive date range. It reuses OneDateTableModel so the same
	 * renderer can read its rows. Times are formatted when recompute() runs, so they go stale
	 * until redisplay() or refreshTodaysTable() recomputes them.
	 */
	private static class TotalsTableModel extends OneDateTableModel {

		private TimeTrackerData ttData;
		private Date startDate,endDate;

		/**
		 * Must run before any recompute(), which reads ttData and both dates.
		 */
		void setUp(TimeTrackerData data,Date start,Date end) {
			ttData = data;
			startDate = start;
			endDate = end;
			recompute();
		}

		/**
		 * Example: projects A with 3600 s, B with 0 and C with 1800 s give rows A, C and a total
		 * of 5400 s, each formatted; B is left out. If no project has time, the table gets zero
		 * rows and no total row.
		 */
		void recompute() {
			ArrayList tableData = new ArrayList();
			ProjectData projData = ttData.getProjectData();
			int numProjects = projData.getNumProjects();
			int overallTotalTime = 0;
			boolean gotOne = false;
			for (int idx = 0; idx < numProjects; ++idx) {
				ProjectInfo projInfo = (ProjectInfo) projData.getProjectAt(idx);
				int projTotalTime = getTotalTimeForThisProject(projInfo);
				overallTotalTime += projTotalTime;
				if (projTotalTime > 0) {
					gotOne = true;
					tableData.add(new OneDateInfo(projInfo,
							TimeMgmt.secondsToTimeStr(projTotalTime,true,false,false),
							Color.white
					));
				}
			}
			if (gotOne)
				tableData.add(new OneDateInfo(TOTALS_WORD,
						TimeMgmt.secondsToTimeStr(overallTotalTime,true,false,false),
						Color.black,
						Color.white
				));
			setDataInfo((OneDateInfo[]) tableData.toArray(new OneDateInfo[0]));
			fireTableDataChanged();
		}

		/**
		 * Instances are matched by start time only, so an instance running past the range end
		 * counts wholly in the range where it started.
		 */
		private int getTotalTimeForThisProject(ProjectInfo projInfo) {
			long loTime = startDate.getTime();
			long hiTime = endDate.getTime();
			int totalTime = 0;
			Enumeration instances = projInfo.getInstances();
			while (instances.hasMoreElements()) {
				InstElement instance = (InstElement) instances.nextElement();
				// The range includes both the start and the end. With an end of 23:59:59.999,
				// an instance starting in that last millisecond is counted.
				if (instance.getStartTime().getTime() >= loTime &&
						instance.getStartTime().getTime() <= hiTime)
					totalTime += instance.getRoundedDuration();
			}
			return totalTime;
		}

	}

	/**
	 * Takes colors from the row's OneDateInfo in the bound model rather than from the cell value.
	 */
	static class CalendarCellRenderer extends ColorStringCellRenderer {

		private OneDateTableModel tableModel;

		CalendarCellRenderer(JTable table,OneDateTableModel model) {
			super(table);
			tableModel = model;
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value,
				boolean isSelected,
				boolean hasFocus,
				int row,
				int column
				) {
			JLabel lCell = makeCellLabel();
			if (column == 0)
				lCell.setHorizontalAlignment(JLabel.LEFT);
			else
				lCell.setHorizontalAlignment(JLabel.RIGHT);
			lCell.setForeground(tableModel.dateInfo[row].getForeground());
			lCell.setBackground(tableModel.dateInfo[row].getBackground());
			if (value != null && (value instanceof String)) {
				lCell.setText((String) value);
				// Borders the last row, which is always a total row: row 0 of a day cell is the
				// date, so a cell holding only its date stays unbordered. A non-empty totals table
				// has at least one project row plus its total.
				if (row > 0 && row == tableModel.getRowCount() - 1) {
					lCell.setBorder(new SimpleLineBorder());
				}
			}
			return lCell;
		}

	}

	/**
	 * Builds the layout only and never calls redisplay(), so the day and totals tables stay empty
	 * until the first redisplay.
	 */
	CalendarPanel(MainFrame frame,TimeTrackerData data,ProjectListPanel listPanel) {

		parentFrame = frame;
		ttData = data;
		projectListPanel = listPanel;
		ttProps = ttData.getProperties();

		// we will listen to these "subjects" as well...
		ttData.addChangeListener(this);
		// The panel follows font changes from the properties, and tick events from the shared
		// timer thread.
		ttProps.addFontChangeListener(this);

		timerThread = TimerThread.getInstance();
		timerThread.addChangeListener(this);

		// Example: 15 March 14:20 becomes 1 March 00:00:00.000.
		calendarTime.setTime(new Date());
		calendarTime.set(Calendar.HOUR_OF_DAY,0);
		calendarTime.clear(Calendar.MINUTE);
		calendarTime.clear(Calendar.SECOND);
		calendarTime.clear(Calendar.MILLISECOND);
		calendarTime.set(Calendar.DAY_OF_MONTH,1);

		//-- Navigation panel................................

		bPrevMonth = ttData.makeHorizontalButton("Previous Month","month_prev.gif",false);
		// The listener fields are already set here, because field initializers run before the
		// constructor body even though they are declared below it.
		bPrevMonth.addActionListener(prevMonthListener);
		bPrevYear = ttData.makeHorizontalButton("Previous Year","year_prev.gif",false);
		bPrevYear.addActionListener(prevYearListener);

		bNextMonth = ttData.makeHorizontalButton("  Next Month","month_next.gif",true);
		bNextMonth.addActionListener(nextMonthListener);
		bNextYear = ttData.makeHorizontalButton("  Next Year","year_next.gif",true);
		bNextYear.addActionListener(nextYearListener);

		lMonth = new JLabel("January 31",JLabel.CENTER);
		lMonth.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		lMonth.setText((String) MONTH_NAMES[calendarTime.get(Calendar.MONTH)]);
		lMonth.setForeground(Color.black);
		lMonth.setFont(new Font("SansSerif",Font.PLAIN,16));

		lYear = new JLabel(" 2001 ",JLabel.CENTER);
		lYear.setAlignmentX(JLabel.CENTER_ALIGNMENT);
		lYear.setText("" + calendarTime.get(Calendar.YEAR));
		lYear.setForeground(Color.black);
		lYear.setFont(new Font("SansSerif",Font.PLAIN,16));

		JPanel prevPanel = new JPanel(new GridLayout(2,0,1,1));
		prevPanel.setBorder(new EmptyBorder(6,0,0,0));
		prevPanel.add(bPrevMonth);
		prevPanel.add(bPrevYear);

		JPanel nextPanel = new JPanel(new GridLayout(2,0,1,1));
		nextPanel.setBorder(new EmptyBorder(6,0,0,0));
		nextPanel.add(bNextMonth);
		nextPanel.add(bNextYear);

		Box monthPanel = new Box(BoxLayout.Y_AXIS);
		monthPanel.setBorder(new EmptyBorder(0,0,0,0));
		monthPanel.add(lMonth);
		monthPanel.add(Box.createVerticalStrut(5));
		monthPanel.add(lYear);

		GridBagLayout2 gridbag = new GridBagLayout2();
		JPanel navigationPanel = new JPanel(gridbag);

		Dimension dim = new Dimension(400,60);
		navigationPanel.setMaximumSize(dim);
		navigationPanel.setMinimumSize(dim);
		navigationPanel.setPreferredSize(dim);
		navigationPanel.setBorder(new EmptyBorder(5,0,5,0));

		gridbag.centered(navigationPanel,prevPanel,0,0);
		gridbag.centered_gr_h(navigationPanel,new JPanel(),1,0);
		gridbag.centered(navigationPanel,monthPanel,2,0);
		gridbag.centered_gr_h(navigationPanel,new JPanel(),3,0);
		gridbag.centered(navigationPanel,nextPanel,4,0);

		Box outerNavPanel = new Box(BoxLayout.X_AXIS);
		outerNavPanel.add(Box.createGlue());
		outerNavPanel.add(navigationPanel);
		outerNavPanel.add(Box.createGlue());

		GridBagLayout2 gridbag3 = new GridBagLayout2();
		JPanel topPanel = new JPanel(gridbag3);
		// Same 0.8/0.2 split as the bottom panel, which keeps the navigation row over the calendar
		// column rather than over the totals.
		gridbag3.centered_gr(topPanel,outerNavPanel,0,0,0.8,1.0);
		gridbag3.centered_gr(topPanel,new JPanel(),1,0,0.2,1.0);

		//-- Calendar panel ...................................................

		JPanel daysPanel = new JPanel(new GridLayout(1,7,5,5));
		daysPanel.setBorder(new EmptyBorder(10,5,10,5));

		// Example: with Monday (2) as the first day of week the offset is 1, so headers start at
		// Monday and end with Sunday; redisplay() uses the same first day when placing day 1.
		int ZERO_INDEXED_FIRST_DAY_OF_WEEK = calendarTime.getFirstDayOfWeek() - 1;

		for (int idx = 0; idx < DAY_NAMES.length; ++idx) {
			lDayNames[idx] = new JLabel(DAY_NAMES[(idx + ZERO_INDEXED_FIRST_DAY_OF_WEEK) % 7],JLabel.CENTER);
			daysPanel.add(lDayNames[idx]);
		}

		JPanel datesPanel = new JPanel(new GridLayout(6,7,5,5));
		datesPanel.setBorder(new EmptyBorder(0,5,0,5)); // tlbr

		// Each day is a table inside a scroll pane; redisplay() reaches the scroll pane through
		// getParent().getParent() (viewport, then scroll pane) to show or hide a cell.
		taDates = new JTable[CALENDAR_SIZE];
		tmDates = new OneDateTableModel[CALENDAR_SIZE];

		for (int i = 0; i < CALENDAR_SIZE; ++i) {
			tmDates[i] = new OneDateTableModel();
			taDates[i] = new JTable(tmDates[i]);
			setUpTable(taDates[i],tmDates[i],true);
			datesPanel.add(new JScrollPane(taDates[i]));
		}

		JPanel calendarPanel = new JPanel(new BorderLayout());
		calendarPanel.setBorder(
				new CompoundBorder(
				new EmptyBorder(10,10,0,10),
				Utils.newUntitledBorder()
				)
		);
		calendarPanel.add(daysPanel,BorderLayout.NORTH);
		calendarPanel.add(datesPanel,BorderLayout.CENTER);

		//-- Totals panels .......................................................

		JPanel totalsLabelPanel = new JPanel(new GridLayout(1,1,5,5));
		totalsLabelPanel.setBorder(new EmptyBorder(0,25,0,25)); // tlbr
		totalsLabelPanel.add(new JLabel("Totals",JLabel.CENTER));

		taWeeklyTotals = new JTable[6];
		tmWeeklyTotals = new TotalsTableModel[CALENDAR_SIZE];

		JPanel weeklyTotalsPanel = new JPanel(new GridLayout(6,1,0,5));

		for (int i = 0; i < 6; ++i) {
			tmWeeklyTotals[i] = new TotalsTableModel();
			taWeeklyTotals[i] = new JTable(tmWeeklyTotals[i]);
			setUpTable(taWeeklyTotals[i],tmWeeklyTotals[i],false);
			weeklyTotalsPanel.add(new JScrollPane(taWeeklyTotals[i]));
			// Whitens the viewport so the space below a short totals list matches the rows.
			taWeeklyTotals[i].getParent().setBackground(Color.white);
		}

		JPanel monthlyTotalsPanel = new JPanel(new GridLayout(1,1,0,5));

		tmMonthlyTotals = new TotalsTableModel();
		taMonthlyTotals = new JTable(tmMonthlyTotals);
		setUpTable(taMonthlyTotals,tmMonthlyTotals,false);
		monthlyTotalsPanel.add(new JScrollPane(taMonthlyTotals));
		taMonthlyTotals.getParent().setBackground(Color.white);

		weekMonthTabbedPane = new JTabbedPane();
		weekMonthTabbedPane.addTab("Weekly",weeklyTotalsPanel);
		weekMonthTabbedPane.addTab("Monthly",monthlyTotalsPanel);
		// The totals tab pane reports here as well; stateChanged() tells it apart from the main
		// window's tab pane by identity.
		weekMonthTabbedPane.addChangeListener(this);

		JPanel totalsOuterPanel = new JPanel(new BorderLayout());
		totalsOuterPanel.add(totalsLabelPanel,BorderLayout.NORTH);
		totalsOuterPanel.add(weekMonthTabbedPane,BorderLayout.CENTER);

		//-- Bottom panel: calendar beside the totals

		GridBagLayout2 gridbag2 = new GridBagLayout2();
		JPanel bottomPanel = new JPanel(gridbag2);
		gridbag2.centered_gr(bottomPanel,calendarPanel,0,0,0.8,1.0);
		gridbag2.centered_gr(bottomPanel,totalsOuterPanel,1,0,0.2,1.0);

		//-- Add to main panel, then to this panel...........................

		mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(0,10,10,10));
		mainPanel.add(topPanel,BorderLayout.NORTH);
		mainPanel.add(bottomPanel,BorderLayout.CENTER);

		setLayout(new BorderLayout());
		add(mainPanel,BorderLayout.CENTER);

	}

	/**
	 * The header is removed for every table; the renderer is bound to the model so it can read row
	 * colors, and the 75/25 preferred widths give the name column about three quarters of the
	 * width.
	 */
	private void setUpTable(JTable table,OneDateTableModel tableModel,boolean showHeader) {

		table.setTableHeader(null);
		table.setFont(InerTrak.TABLE_FONT);
		table.setDefaultRenderer(String.class,new CalendarCellRenderer(table,tableModel));
		table.setIntercellSpacing(new Dimension(0,0));

		// adjust column widths....................

		TableColumn column;
		column = table.getColumnModel().getColumn(0);
		column.setPreferredWidth(75);
		column = table.getColumnModel().getColumn(1);
		column.setPreferredWidth(25);

	}

	/**
	 * Appends and never clears, so the caller puts the date row first. Rows follow project order,
	 * then instance order, and the total row holds the matched list so its sum stays live. The
	 * background is passed through, keeping padding cells gray.
	 */
	private void getDataForDate(Date date,ArrayList tableData,Color background) {
		ProjectData projData = ttData.getProjectData();
		int numProjects = projData.getNumProjects();
		ArrayList instanceList = new ArrayList();
		for (int idx = 0; idx < numProjects; ++idx) {
			ProjectInfo projInfo = (ProjectInfo) projData.getProjectAt(idx);
			Enumeration instances = projInfo.getInstances();
			while (instances.hasMoreElements()) {
				InstElement instance = (InstElement) instances.nextElement();
				if (TimeMgmt.areSameDay(date,instance.getStartTime())) {
					instanceList.add(instance);
					tableData.add(new OneDateInfo(projInfo,instance,background));
				}
			}
		}
		if (instanceList.size() > 0) {
			tableData.add(new OneDateInfo(TOTALS_WORD,instanceList,Color.black,background));
		}
	}

	/**
	 *	Looks to see if anything has changed in a task instance which would
	 *	affect display (like a rounded instance duration).
	 */
	void refreshTodaysTable() {
		// Weekly and monthly totals hold fixed strings, so they are recomputed whenever today's
		// cell changed; todaysWeekNum was set by the same redisplay() that chose todaysTableModel.
		if (todaysTableModel != null && todaysTableModel.redisplayIfChanged()) {
			tmWeeklyTotals[todaysWeekNum].recompute();
			tmMonthlyTotals.recompute();
		}
	}

	private void rebuildTodaysTable() {
		if (todaysTableModel != null) {
			ArrayList tableData = new ArrayList();
			tableData.add(new OneDateInfo(todaysTableModel.getDayNum(),Color.red,Color.white));
			getDataForDate(new Date(),tableData,Color.white);
			todaysTableModel.setDataInfo((OneDateInfo[]) tableData.toArray(new OneDateInfo[0]));
		}
	}

	void redisplay() {

		// While ttData reports a day change, todaysTableModel and todaysWeekNum keep their earlier
		// values and no date is drawn in red.
		boolean isDayChange = ttData.isDayChange();

		// set labels, etc
		lMonth.setText((String) MONTH_NAMES[calendarTime.get(Calendar.MONTH)]);
		lYear.setText("" + calendarTime.get(Calendar.YEAR));

		// get first day of this month
		Calendar firstDayOfThisMonth = (Calendar) calendarTime.clone();
		firstDayOfThisMonth.set(Calendar.DAY_OF_MONTH,1);
		// Example: with Sunday (1) first and the month starting Wednesday (4), (4 - 1 + 7) % 7 = 3
		// leading cells; with Monday (2) first and a Sunday (1) start, (1 - 2 + 7) % 7 = 6. The +7
		// keeps the operand non-negative.
		int dayOfWeekOfFirstDayOfThisMonth =
			(firstDayOfThisMonth.get(Calendar.DAY_OF_WEEK) -			// one-based
			calendarTime.getFirstDayOfWeek() + 7) % 7;				// one-based; wrap into 0..6

		// get last day of this month
		Calendar lastDayOfThisMonth = (Calendar) firstDayOfThisMonth.clone();
		// Example: for February 2024, 1 March minus one day is 29 February, so daysInThisMonth is
		// 29; the 23:59:59.999 end lets the monthly totals range at the end cover the whole last
		// day.
		lastDayOfThisMonth.add(Calendar.MONTH,1);
		lastDayOfThisMonth.add(Calendar.DAY_OF_MONTH,-1);
		lastDayOfThisMonth.set(Calendar.HOUR_OF_DAY,23);
		lastDayOfThisMonth.set(Calendar.MINUTE,59);
		lastDayOfThisMonth.set(Calendar.SECOND,59);
		lastDayOfThisMonth.set(Calendar.MILLISECOND,999);
		int daysInThisMonth = lastDayOfThisMonth.get(Calendar.DAY_OF_MONTH);

		// get first day of next month
		Calendar firstDayOfNextMonth = (Calendar) firstDayOfThisMonth.clone();
		firstDayOfNextMonth.add(Calendar.MONTH,1);

		// get last day of previous month
		Calendar lastDayOfPrevMonth = (Calendar) firstDayOfThisMonth.clone();
		// Midnight on the previous month's last day; the leading padding cells set their day
		// numbers on a clone of it.
		lastDayOfPrevMonth.add(Calendar.DAY_OF_MONTH,-1);
		int numberOfDaysInPrevMonth = lastDayOfPrevMonth.get(Calendar.DAY_OF_MONTH);

		// get today's date
		Calendar todaysDate = (Calendar) calendarTime.clone();
		todaysDate.setTime(new Date());
		int todaysDayNum = -1;
		if (!isDayChange) {
			todaysTableModel = null;
			if (
					todaysDate.get(Calendar.YEAR) == calendarTime.get(Calendar.YEAR) &&
					todaysDate.get(Calendar.MONTH) == calendarTime.get(Calendar.MONTH)
			) {
				todaysDayNum = todaysDate.get(Calendar.DAY_OF_MONTH);
				// Example: with 3 leading cells and today the 10th, today's model is cell 10 + 3 -
				// 1 = 12.
				todaysTableModel = tmDates[todaysDayNum + dayOfWeekOfFirstDayOfThisMonth - 1];
			}
		}

		// clear week totals

		for (int idx = 0; idx < 6; ++idx) {
			// Clears all six rows so rows unused this time carry no dates or rows from the
			// previous month.
			tmWeeklyTotals[idx].setDataInfo(null);
			weekStartDates[idx] = null;
			weekEndDates[idx] = null;
		}

		// fill in these dates

		int dateWalker;
		boolean weekStarted = true;
		int weekNum = 0;
		Calendar currentDay;

		// pad beginning of this month with prev mo trailing days

		currentDay = (Calendar) lastDayOfPrevMonth.clone();
		// Padding cells are shown only in Weekly mode, since the monthly range covers only days of
		// the shown month.
		for (dateWalker = 0; dateWalker < dayOfWeekOfFirstDayOfThisMonth; ++dateWalker) {
			taDates[dateWalker].getParent().getParent().setVisible(doWeeklyTotals);
			taDates[dateWalker].getParent().setBackground(ColorStringCellRenderer.MY_MEDIUM_GRAY);
			// Example: previous month of 30 days and 3 leading cells gives cells 0, 1, 2 the days
			// 28, 29, 30.
			int dayNum = numberOfDaysInPrevMonth - (dayOfWeekOfFirstDayOfThisMonth - 1 - dateWalker);
			currentDay.set(Calendar.DAY_OF_MONTH,dayNum);
			ArrayList tableData = new ArrayList();
			tableData.add(new OneDateInfo(
					Integer.toString(dayNum),
					Color.darkGray,
					ColorStringCellRenderer.MY_MEDIUM_GRAY
					));
			getDataForDate(currentDay.getTime(),tableData,ColorStringCellRenderer.MY_MEDIUM_GRAY);
			tmDates[dateWalker].setDataInfo((OneDateInfo[]) tableData.toArray(new OneDateInfo[0]));
			tmDates[dateWalker].fireTableDataChanged();
			// The first leading cell opens week 0; with no leading cells, day 1 opens it in the
			// loop below.
			if (weekStarted) {
				weekStartDates[weekNum] = currentDay.getTime();
				weekStarted = false;
			}
		}

		// fill in this month's days

		int dayNum = 1;
		currentDay = (Calendar) calendarTime.clone();
		for (; dateWalker < dayOfWeekOfFirstDayOfThisMonth + daysInThisMonth; ++dateWalker) {
			taDates[dateWalker].getParent().getParent().setVisible(true);
			taDates[dateWalker].getParent().setBackground(Color.white);
			if (!isDayChange && dayNum == todaysDayNum) {
				// Recorded before the week-end step below can advance weekNum, so it names the row
				// that holds today.
				todaysWeekNum = weekNum;
			}
			currentDay.set(Calendar.DAY_OF_MONTH,dayNum);
			// A cell in column 0 opens a week and one in column 6 closes it and moves to the next
			// row. Example: 3 leading cells put day 4 at cell 6, closing week 0, and day 5 at cell
			// 7, opening week 1.
			if (weekStarted) {
				weekStartDates[weekNum] = currentDay.getTime();		// save day
				weekStarted = false;
			} else if ((dateWalker + 1) % 7 == 0) {				// last day in this week
				weekEndDates[weekNum] = currentDay.getTime();	// save day
				weekStarted = true;
				++weekNum;
			}
			ArrayList tableData = new ArrayList();
			Color dateColor = Color.black;
			if (dayNum == todaysDayNum) {
				dateColor = Color.red;
			}
			tableData.add(new OneDateInfo(
					Integer.toString(dayNum),
					dateColor,
					Color.white
					));
			getDataForDate(currentDay.getTime(),tableData,Color.white);
			tmDates[dateWalker].setDataInfo((OneDateInfo[]) tableData.toArray(new OneDateInfo[0]));
			tmDates[dateWalker].fireTableDataChanged();
			++dayNum;
		}

		// pad ending of this month up to the end of its last week

		currentDay = (Calendar) firstDayOfNextMonth.clone();
		dayNum = 1;
		// Fills cells up to and including the next one in column 0, then breaks without advancing,
		// so the hiding loop below also hides that cell. Example: 3 leading cells and 31 days end
		// at cell 33; cell 34 gets day 1, cell 35 gets day 2, and the loop breaks with dayNum 2.
		while (dateWalker < CALENDAR_SIZE) {
			taDates[dateWalker].getParent().getParent().setVisible(doWeeklyTotals);
			taDates[dateWalker].getParent().setBackground(ColorStringCellRenderer.MY_MEDIUM_GRAY);
			currentDay.set(Calendar.DAY_OF_MONTH,dayNum);
			ArrayList tableData = new ArrayList();
			tableData.add(new OneDateInfo(Integer.toString(dayNum),Color.darkGray,ColorStringCellRenderer.MY_MEDIUM_GRAY));
			getDataForDate(currentDay.getTime(),tableData,ColorStringCellRenderer.MY_MEDIUM_GRAY);
			tmDates[dateWalker].setDataInfo((OneDateInfo[]) tableData.toArray(new OneDateInfo[0]));
			tmDates[dateWalker].fireTableDataChanged();
			if (dateWalker % 7 == 0) {		// first day in a week
				break;
			}
			++dateWalker;
			++dayNum;
		}
		// dayNum was not advanced at the break, so dayNum - 1 is the last visible padding day (1
		// in the example above). When the month ends on column 6, weekNum has already moved past
		// the last started week, and the totals loop skips the end stored here.
		currentDay.set(Calendar.DAY_OF_MONTH,dayNum - 1);
		weekEndDates[weekNum] = currentDay.getTime();		// save day

		// hide the remaining cells

		for (; dateWalker < CALENDAR_SIZE; ++dateWalker) {
			// Hides every row after the month's last week.
			taDates[dateWalker].getParent().getParent().setVisible(false);
		}

		// fill in week totals for each week

		for (int idx = 0; idx < 6; ++idx) {
			// Week starts are already midnight, taken from calendarTime clones; only the ends are
			// widened so each week's range includes its whole last day.
			if (weekStartDates[idx] != null) {
				Calendar weekEndTime = (Calendar) calendarTime.clone();
				weekEndTime.setTime(weekEndDates[idx]);
				weekEndTime.set(Calendar.HOUR_OF_DAY,23);
				weekEndTime.set(Calendar.MINUTE,59);
				weekEndTime.set(Calendar.SECOND,59);
				weekEndTime.set(Calendar.MILLISECOND,999);
				weekEndDates[idx] = weekEndTime.getTime();
				tmWeeklyTotals[idx].setUp(ttData,weekStartDates[idx],weekEndDates[idx]);
			}
		}

		// Row 5 gets a start date only when the month spans six grid rows; otherwise it is emptied
		// and refreshed here.
		if (weekStartDates[5] == null) {	// never set...
			tmWeeklyTotals[5].setDataInfo(null);
			tmWeeklyTotals[5].fireTableDataChanged();
		}

		// fill in last table (monthly totals) here

		tmMonthlyTotals.setUp(ttData,firstDayOfThisMonth.getTime(),lastDayOfThisMonth.getTime());

	}

	/**
	 * calendarTime stays on day 1, so a year step from 29 February lands on 1 March rather than
	 * clamping a late day.
	 */
	private ActionListener prevYearListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			calendarTime.add(Calendar.YEAR,-1);
			redisplay();
		}
	};

	/**
	 * Month steps likewise stay on day 1, for example from 1 January to 1 December of the year
	 * before.
	 */
	private ActionListener prevMonthListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			calendarTime.add(Calendar.MONTH,-1);
			redisplay();
		}
	};

	private ActionListener nextYearListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			calendarTime.add(Calendar.YEAR,1);
			redisplay();
		}
	};

	private ActionListener nextMonthListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			calendarTime.add(Calendar.MONTH,1);
			redisplay();
		}
	};

	public void handleComboBoxChange() {
		// don't do anything...
	}

	/**
	 * Creates the shared printer and a single page-setup dialog on first use; later calls show the
	 * same dialog again.
	 */
	public void doPageSetup() {
		if (printer == null) {
			printer = Utils.getPrinter();
		}
		if (pageSetupDialog == null) {
			pageSetupDialog = new PageSetupDialog(parentFrame,printer,ttProps);
		}
		pageSetupDialog.setVisible(true);
	}

	/**
	 * The navigation buttons are hidden around the print2() call so they are left out of the
	 * printout, then shown again.
	 */
	public void printMe() {
		if (printer == null) {
			printer = Utils.getPrinter();
		}
		ScaledComponentPanel panelPrinter = Utils.getPanelPrinter(mainPanel);
		bNextMonth.setVisible(false);
		bPrevMonth.setVisible(false);
		bNextYear.setVisible(false);
		bPrevYear.setVisible(false);
		printer.setPageable(panelPrinter);
		printer.print2();
		bNextMonth.setVisible(true);
		bPrevMonth.setVisible(true);
		bNextYear.setVisible(true);
		bPrevYear.setVisible(true);
	}

	/**
	 * Index 0 is the Weekly tab; a redisplay is needed because padding-cell visibility depends on
	 * doWeeklyTotals.
	 */
	private void handleTotalsTabChange(JTabbedPane tabbedPane) {
		if (tabbedPane.getSelectedIndex() == 0)
			doWeeklyTotals = true;
		else
			doWeeklyTotals = false;
		redisplay();
	}

	/**
	 * For the main window's tab pane: becoming the selected tab triggers a redisplay, which picks
	 * up data and font changes ignored while inactive.
	 */
	private void handleTabChange(JTabbedPane tabbedPane) {
		if (tabbedPane.getSelectedComponent().equals(this)) {
			isActivePane = true;
			redisplay();
		} else {
			isActivePane = false;
		}
	}

	/**
	 * Dispatches on the event source's type; font and data events redraw only while this pane is
	 * active, and tab events are always handled.
	 */
	public void stateChanged(ChangeEvent evt) {

		Object obj = evt.getSource();

		if (obj instanceof TimeTrackerProperties.FontChangeEvent) {
			//
			// font size has probably changed
			//
			if (isActivePane) {
				redisplay();
			}
		} else if (obj instanceof TimeTrackerData) {
			if (isActivePane) {
				if (!ttData.isDisplayOnlyChange()) {
				}
				redisplay();
			}
		} else if (obj instanceof JTabbedPane) {
			//
			// tab just changed
			//
			if (obj.equals(weekMonthTabbedPane))
				handleTotalsTabChange((JTabbedPane) obj);
			else
				handleTabChange((JTabbedPane) obj);
		} else if (obj instanceof TimerThread.TimerChangeEvent) {
		}
	}

}

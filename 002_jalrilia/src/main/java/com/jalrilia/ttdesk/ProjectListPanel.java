package com.jalrilia.ttdesk;

import com.app.print.PrintPreview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/** Panel containing 'Projects' tab */
final class ProjectListPanel extends JPanel
					implements ListSelectionListener,
										ChangeListener,
										PrintablePanel {
	
	static final String SORT_TOOL_TIP=null;
				
	static final Color TIMER_COLOR = new Color(196,255,196);
	
	private MainFrame mainFrame;
	private ChangeableButton bNewProject;
	private ChangeableButton bDeleteProject;
	private ChangeableButton bStartTimer;
	private ChangeableButton bStopTimer;
	private ChangeableButton bStopAllTimers;
	private InerTrakTable taProjList;
	private DetailsPanel detailsPanel;
	
	private TimeTrackerData ttData;
	private TimeTrackerProperties ttProps;
	private boolean doingNewSort = false; // true if the project table
					// is in the process of being sorted
					// this is used to prevent errant selection-changed events
	private boolean isActivePane = true; // true if this panel is the 'active' one
					// i.e. the 'Projects' tab is selected
	private int curSelectedRow = -1;
	
	private TimerThread timerThread;
	
	private PrintPreview printer;
	private PageSetupDialog pageSetupDialog;
	
	private ActionListener newProjectListener = new ActionListener() { // on add button
		public void actionPerformed(ActionEvent e) {
			try {
				newProject();
			}
			catch (Throwable th) {
				InerTrak.logMajorError(th,"PLP.nPL",ProjectListPanel.this);
			}
		}
	};
	private ActionListener deleteProjectListener = new ActionListener() { // on delete button
		public void actionPerformed(ActionEvent e) {
			try {
				deleteProject();
			}
			catch (Throwable th) {
				InerTrak.logMajorError(th,"PLP.dPL",ProjectListPanel.this);
			}
		}
	};
	private ActionListener startTimerListener = new ActionListener() { // on start timer button
		public void actionPerformed(ActionEvent e) {
			try {
				maybeStartTimer();
			}
			catch (Throwable th) {
				InerTrak.logMajorError(th,"PLP.sTL",ProjectListPanel.this);
			}
		}
	};
	private ActionListener stopTimerListener = new ActionListener() { // on stop timer button
		public void actionPerformed(ActionEvent e) {
			try {
				stopTimer();
			}
			catch (Throwable th) {
				InerTrak.logMajorError(th,"PLP.spTL",ProjectListPanel.this);
			}
		}
	};
	private ActionListener stopAllTimersListener = new ActionListener() { // on stop all timers button
		public void actionPerformed(ActionEvent e) {
			try {
				stopAllTimers(true);
			}
			catch (Throwable th) {
				InerTrak.logMajorError(th,"PLP.sATL",ProjectListPanel.this);
			}
		}
	};
	private MouseListener tableHeaderMouseListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			taProjList.setCursor(InerTrak.WAIT_CURSOR);
			try {
				if (ttProps != null && e.getClickCount() == 1) {
					TableColumnModel columnModel = taProjList.getColumnModel();
					int viewColumn = columnModel.getColumnIndexAtX(e.getX());
					int modelColumn = taProjList.convertColumnIndexToModel(viewColumn);
					if (modelColumn > -1) {
						boolean ascending = true;
						// Clicking the current sort column flips the direction; clicking any other
						// column always starts ascending.
						if (ttProps.mainSortColumn == modelColumn) {
							// User clicked in the header for the column we are already sorting on,
							// so switch ascending/descending
							ascending = !ttProps.mainSortAscending;
						}
						// Get the row selected, so we can find it again after the sort
						ProjectInfo projInfo = ttData.getProjectInfo(curSelectedRow);
						// Do the sort, and reset the table's selection
						doingNewSort = true;
						ttData.sortByColumn(modelColumn, ascending);
						doingNewSort = false;
						// Find row again, and update display
						curSelectedRow = ttData.findRowForProject(projInfo);
						// A negative row means the captured project was not found after sorting
						// (e.g. nothing was selected, so curSelectedRow was -1), so the selection
						// is cleared rather than left on a shifted row.
						if (curSelectedRow < 0) {
							clearSelection();
						}
						else {
							ttData.fireTableRowsUpdated(curSelectedRow, curSelectedRow);
							detailsPanel.setProject(curSelectedRow,false);
						}
						// Ensure the sort-indicator in the column header gets updated
						taProjList.getTableHeader().repaint();
					}
				}
			}
			catch (Throwable th) {
				InerTrak.logMajorError(th,"PLP.tHML",ProjectListPanel.this);
			}
			finally {
				taProjList.setCursor(InerTrak.DEFAULT_CURSOR);
			}
		}
	};
	
	/** Our derivation of JTable to put tool-tips in the column headers */
	private class ProjectsTable extends InerTrakTable {
		ProjectsTable(TableModel dm) { super(dm); }
		protected JTableHeader createDefaultTableHeader() {
			return new JTableHeader(columnModel) {
				public String getToolTipText(MouseEvent e) {
					java.awt.Point p = e.getPoint();
					int viewColumn = columnModel.getColumnIndexAtX(p.x);
					if (viewColumn < 0)
						return null;
					int modelColumn = columnModel.getColumn(viewColumn).getModelIndex();
					switch(modelColumn) {
						case 0: { // done
							return "Indicates that the " + ttProps.projMoniker + " has been completed";
						}
						case 1: { // project
							return "Double-click on a " + ttProps.projMoniker + " name to edit it";
						}
						case 2: { // client
							return "Double-click on a " + ttProps.clntMoniker + " name to change it";
						}
						case 3: { // rate
							return "Double-click on a rate to edit it";
						}
						case 4:
						case 5:
						case 6:
						case 7: {
							return SORT_TOOL_TIP;
						}
					}
					return null;
				}
			};
		}
	};
	
	/** Column header renderer showing the sort indicator */
	private class MyHeaderRenderer extends SortIndicatingHeaderCellRenderer {
		MyHeaderRenderer() { super(); }
		public Component getTableCellRendererComponent(JTable table,
											Object value, boolean isSelected,
											boolean hasFocus, int row, int column) {
			int modelCol = table.convertColumnIndexToModel(column);
			setCellAttributes(table,value,
						modelCol == ttProps.mainSortColumn, // Are we sorting on this column?
						ttProps.mainSortAscending, // If so, do we sort in ascending order?
						modelCol==1 || modelCol==2 ||
							modelCol==3 || modelCol==0);
			
			return this;
		}
	}
	
	/** Cell renderer for Project List table */
	private class StringCellRenderer extends ColorStringCellRenderer {
		StringCellRenderer(JTable table) {
			super(table);
		}
		public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			JLabel lCell = makeCellLabel();
			// Non-String values get a blank label.
			if ((value != null) && (value instanceof String)) {
				int modelCol = table.convertColumnIndexToModel(column);
				setCellAlignment(lCell,
						modelCol==1 || modelCol==2 ||
							modelCol==8);
				ProjectInfo projInfo = ttData.getProjectInfo(row);
				Color textColor = projInfo.getTextColor();
				
				// Columns 0 to 3, the ones the header tooltips describe as editable by
				// double-click, get different colouring; the header renderer uses the same set.
				setCellColors(lCell,textColor,isSelected || (row==curSelectedRow),
						modelCol==1 || modelCol==2 ||
							modelCol==3 || modelCol==0,
						row); // check for even/odd rows
				lCell.setText((String)value);
				// Highlight today's time for a project being timed
				if (projInfo.isBeingTimed() && modelCol == 4) {
					lCell.setBackground(TIMER_COLOR);
					lCell.setForeground(Color.black);
				}
			}
			return lCell;
		}
	}
	
	ProjectListPanel(MainFrame parentFrame_p,TimeTrackerData ttData_p) {
		super(); // set double buffering to true (see javax.swing.Jcomponent)
		mainFrame = parentFrame_p;
		ttData = ttData_p;
		ttProps = ttData.getProperties();
		// Font, owner-column and Done-column events from the properties all arrive in
		// stateChanged() and are dispatched by source type.
		ttProps.addFontChangeListener(this);
		ttProps.addShowOwnerColListener(this);
		ttProps.addHideDoneColumnListener(this);
		initComponents();
		timerThread = new TimerThread(ttData,this);
		timerThread.addChangeListener(this);
	}
	
	void setCalendarPanel(CalendarPanel calendarPanel) {
		timerThread.setCalendarPanel(calendarPanel);
	}
	
	private void initComponents() {
		JPanel outerButtonPanel = null;
		
		bNewProject = ttData.makeButton("New " + ttProps.projMoniker, "new_project.gif",
															"Add a new " + ttProps.projMoniker);
		bNewProject.addActionListener(newProjectListener);

		bDeleteProject = ttData.makeButton("Delete " + ttProps.projMoniker, "delete_paper.gif",
															"Delete the highlighted " + ttProps.projMoniker);
		bDeleteProject.addActionListener(deleteProjectListener);
		bDeleteProject.setEnabled(false);
		
		JPanel projPanel = new JPanel(new GridLayout(0,2,5,0));
		projPanel.add(bNewProject);
		projPanel.add(bDeleteProject);
		
		bStartTimer = ttData.makeButton("Start Timer", "timer_start.gif",
															"Start timer on the highlighted " + ttProps.projMoniker);
		bStartTimer.addActionListener(startTimerListener);
		bStartTimer.setEnabled(false);

		bStopTimer = ttData.makeButton("Stop Timer", "timer_stop.gif",
															"Stop timer on the highlighted " + ttProps.projMoniker);
		bStopTimer.addActionListener(stopTimerListener);
		bStopTimer.setEnabled(false);
		bStopAllTimers = ttData.makeButton("Stop All Timers","timer_stop_all.gif",null);
		bStopAllTimers.addActionListener(stopAllTimersListener);
		bStopAllTimers.setToolTipText("Stop All Timers");
		bStopAllTimers.setEnabled(false);
		
		JPanel timerPanel = new JPanel(new GridLayout(0,3,5,0));
		timerPanel.add(bStartTimer);
		timerPanel.add(bStopTimer);
		timerPanel.add(bStopAllTimers);

		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(projPanel);
		buttonPanel.add(new JLabel(" "));
		buttonPanel.add(timerPanel);
		
		outerButtonPanel = new JPanel(new BorderLayout());
		outerButtonPanel.add(buttonPanel,BorderLayout.WEST);
		
		// taProjList is the table listing the projects
		taProjList = new ProjectsTable(ttData);
		taProjList.setDefaultRenderer(String.class,new StringCellRenderer(taProjList));
		taProjList.getTableHeader().addMouseListener(tableHeaderMouseListener);
		taProjList.getTableHeader().setDefaultRenderer(new MyHeaderRenderer());
		ListSelectionModel tableSelectionModel = taProjList.getSelectionModel();
		tableSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableSelectionModel.addListSelectionListener(this); // to listen for row selection events
		// The data model gets the table's column model, so both share the same column order.
		ttData.setColumnModel(taProjList.getColumnModel());
		
		JScrollPane spMain = new JScrollPane(taProjList);
		spMain.getViewport().setBackground(Color.white);
		
 		detailsPanel = new DetailsPanel(mainFrame,this,ttData);
		detailsPanel.initComponents();
		
		setLayout(new BorderLayout());
		add(outerButtonPanel,BorderLayout.NORTH);
		add(spMain,BorderLayout.CENTER);
		add(detailsPanel,BorderLayout.EAST);
		
		setColumnWidths();
		setColumnOrder();
	}

	private void setColumnWidths() {
		// Get widths from properties
		if (setColsFromProps())
			return;
		// If any info was missing, make sure
		// all widths get set
		if (ttProps.hideDoneColumn) {
			setZeroColumnWidth(0);
		}
		else {
			setColumnWidth(0,40);
		}
		setColumnWidth(1,111);
		setColumnWidth(2,115);
		setColumnWidth(3,50);
		setColumnWidth(4,70);
		setColumnWidth(5,45);
		setColumnWidth(6,65);
		setColumnWidth(7,65);
		if (ttProps.isOwnerColumnShown()) {
			setColumnWidth(8,40);
		}			
	}
	
	/**
	 * Zero preferred, min and max widths together keep the column collapsed so the user cannot
	 * drag it open.
	 */
	private boolean setZeroColumnWidth(int col) {
		if (col >= 0 && col < taProjList.getColumnCount()) {
			TableColumn column = taProjList.getColumnModel().getColumn(col);
			if (column == null)
				return false;
			column.setPreferredWidth(0);
			column.setMinWidth(0);
			column.setMaxWidth(0);
			return true;
		}
		return false;
	}

	private boolean setColumnWidth(int col,int width) {
		// Widths of zero or less and column indexes outside the table are rejected with false.
		if (col >= 0 && width > 0 && col < taProjList.getColumnCount()) {
			TableColumn column = taProjList.getColumnModel().getColumn(col);
			if (column == null)
				return false;
			column.setPreferredWidth(width);
			if(width == 0) {
				column.setMinWidth(0);
				column.setMaxWidth(0);
			}
			return true;
		}
		return false;
	}
		
	
	/** Returns false if something is wrong with them */
	private boolean setColsFromProps() {
		// Any width that is missing or not positive fails setColumnWidth(), and the caller then
		// applies the default for every column, not just the bad one.
		try {
			if (setColumnWidth(1,ttProps.mainProjColWidth) == false)
				return false;
			if (setColumnWidth(2,ttProps.mainClntColWidth) == false)
				return false;
			if (setColumnWidth(3,ttProps.mainRateColWidth) == false)
				return false;
			if (ttProps.hideDoneColumn) {
				// User wants 'done' column to be hidden
				setZeroColumnWidth(0);
			}
			else {
				// A stored Done width below 10 (including 0 written while the column was hidden)
				// is replaced with 40 and written back into the properties.
				if (ttProps.mainDoneColWidth < 10)
					ttProps.mainDoneColWidth = 40;
				if (setColumnWidth(0,ttProps.mainDoneColWidth) == false)
					return false;
			}
			if (setColumnWidth(4,ttProps.mainTdayColWidth) == false)
				return false;
			if (setColumnWidth(5,ttProps.mainTotlColWidth) == false)
				return false;
			if (setColumnWidth(6,ttProps.mainUnblColWidth) == false)
				return false;
			if (setColumnWidth(7,ttProps.mainExpnColWidth) == false)
				return false;
			if (ttProps.isOwnerColumnShown()) {
				if (setColumnWidth(8,ttProps.mainOwnrColWidth) == false)
					return false;
			}
			return true;
		}
		catch(Exception exp) {
			MainFrame.debugOut("Exception in setColsFromProps: " + exp);
			return false;
		}
	}
	
	/** put column order of table into a string for writing to registry */
	private String makeColumnOrderString() {
		String columnOrder = "";
		try {
			// Position i of the string holds the model index of the column shown at view position
			// i. For example, if Today's column is dragged in front of Rate, the result is
			// "0,1,2,4,3,5,6,7". An exception returns whatever has been built so far.
			for (int col=0; col<ttData.getColumnCount(); ++col) {
				if (col > 0)
					columnOrder += ",";
				// We must use convertColumnIndexToModel because table may be
				// made from a cloned column model, so index is not valid
				columnOrder += Integer.toString(taProjList.convertColumnIndexToModel(col));
			}
		}
		catch (Exception exp) { }
		return columnOrder;
	}

	/** Save column widths so they can be written to the
	 *  registry when the program ends.
	 */
	void saveMyColumnInfo() {
		ttProps.mainColOrder = makeColumnOrderString();
		detailsPanel.saveMyColumnInfo();
		TableColumnModel myColumnModel = taProjList.getColumnModel();
		if (myColumnModel == null)
			return;
		// Columns are looked up by model index through convertColumnIndexToView, so each width is
		// saved under the right property even after the user has reordered the columns.
		TableColumn column = 
			myColumnModel.getColumn(taProjList.convertColumnIndexToView(1));
		if (column != null)
			ttProps.mainProjColWidth = column.getWidth();
		column = 
			myColumnModel.getColumn(taProjList.convertColumnIndexToView(2));
		if (column != null)
			ttProps.mainClntColWidth = column.getWidth();
		column = 
			myColumnModel.getColumn(taProjList.convertColumnIndexToView(3));
		if (column != null)
			ttProps.mainRateColWidth = column.getWidth();
		column = 
			myColumnModel.getColumn(taProjList.convertColumnIndexToView(0));
		if (column != null)
			ttProps.mainDoneColWidth = column.getWidth();
		column = 
			myColumnModel.getColumn(taProjList.convertColumnIndexToView(4));
		if (column != null)
			ttProps.mainTdayColWidth = column.getWidth();
		column = 
			myColumnModel.getColumn(taProjList.convertColumnIndexToView(5));
		if (column != null)
			ttProps.mainTotlColWidth = column.getWidth();
		column = 
			myColumnModel.getColumn(taProjList.convertColumnIndexToView(6));
		if (column != null)
			ttProps.mainUnblColWidth = column.getWidth();
		column = 
			myColumnModel.getColumn(taProjList.convertColumnIndexToView(7));
		if (column != null)
			ttProps.mainExpnColWidth = column.getWidth();
		if (ttProps.isOwnerColumnShown()) {
			column = 
				myColumnModel.getColumn(taProjList.convertColumnIndexToView(8));
			if (column != null)
				ttProps.mainOwnrColWidth = column.getWidth();
		}			
	}
	
	private void setColumnOrder() {
		try {
			StringTokenizer st = new StringTokenizer(ttProps.mainColOrder,",");
			int idx = 0;
			// Columns are placed left to right, so moving the saved column into slot idx never
			// disturbs slots already filled. An empty order string makes no moves; a non-numeric
			// token stops the loop with the earlier moves kept.
			while (st.hasMoreTokens()) {
				int col = Integer.parseInt(st.nextToken());
				if (col != taProjList.convertColumnIndexToModel(idx)) {
					// Column is not in its saved position, so move it there
					taProjList.moveColumn(taProjList.convertColumnIndexToView(col),idx);
				}
				++idx;
			}
		}
		catch (Exception exp) {
			MainFrame.debugOut("Exception caught in ProjectListPanel.setColumnOrder: " + exp);
		}
	}
	
	/** Clear selection from table */
	void clearSelection() {
		taProjList.clearSelection();
		curSelectedRow = -1;
		detailsPanel.clearTable();
		// Disable 'Delete' button
		bDeleteProject.setEnabled(false);
		bStartTimer.setEnabled(false);		
	}
	
	/** Get reference to ProjectInfo for current row in table.
	 *  It returns null if no row is selected.
	 */
	ProjectInfo getCurProjectInfo() {
		return ttData.getProjectInfo(curSelectedRow);
	}
	
	/** Set current selection */
	void setSelection(int newSelectedRow) {
		int prevSelectedRow = curSelectedRow;
		curSelectedRow = newSelectedRow;
		// Now update the previous selection to make it non-bold
		if (prevSelectedRow > -1) {
			// Repainting the old row lets the renderer drop its highlight, because the renderer
			// compares each row with curSelectedRow.
			ttData.fireTableRowsUpdated(prevSelectedRow, prevSelectedRow);
		}
	
		boolean isTimerOnRow = false;
		if (ttData != null) {
			ProjectInfo projInfo = ttData.getProjectInfo(curSelectedRow);
			if (projInfo != null) {
				isTimerOnRow = projInfo.isBeingTimed();
				// Add this project to the tray popup menu
				mainFrame.addToTrayPopup(projInfo);
			}
		}
		// Disable Delete button if there is a timer on this row
		bDeleteProject.setEnabled(!isTimerOnRow);
		// When toggling timers, starting a timer stops the others,
		// so only the row with the timer needs the start button disabled
		if (ttProps.allowToggleTimers) // all others enabled except on row with timer
			bStartTimer.setEnabled(! isTimerOnRow);
		// If multiple timers not allowed,
		// then start timer only if there isn't already one running
		else // also disable on any row if there is already a timer running
			bStartTimer.setEnabled(! isTimerOnRow && (ttProps.allowMultipleTimers || timerThread.numRunning() == 0));
		showDetails(curSelectedRow,false);
	}
	
	/** Update the display of todays' time for projInfo */
	void updateTodayTimeForProject(ProjectInfo projInfo, boolean updateTitleBar) {
		if (projInfo != null) {
			MainFrame.debugOut("ProjectListPanel: firing update");
			// Only the today's-time cell is refreshed, not the whole row.
			ttData.fireTableCellUpdated(projInfo.getMyTableRow(), 4); // today's time column
			if (curSelectedRow == projInfo.getMyTableRow()) {
				MainFrame.debugOut("ProjectListPanel: calling refreshTimeForTodaysInst");
				detailsPanel.refreshTimeForTodaysInst();
				MainFrame.debugOut("ProjectListPanel: after refreshTimeForTodaysInst");
			}
			if (updateTitleBar) {
				// Set the window title to the project name and today's time
				MainFrame.debugOut("ProjectListPanel: setting title");
				// The time string is trimmed so any padding used for the table cell does not show
				// in the title.
				mainFrame.setFrameTitle(projInfo.getProjectName() + " : " +
							projInfo.getTodaysTimeStr().trim());
				MainFrame.debugOut("ProjectListPanel: after setting title");				
			}
		}
	}
			
	/** Show the details for project at row
	 */
	private void showDetails(int row,boolean forceUpdate) {
				
		if (ttData != null) {
			ProjectInfo projInfo = ttData.getProjectInfo(row);
			// Rows with no project, including -1, leave the details panel unchanged.
			if (projInfo == null) // no project at this row!
				return;

			detailsPanel.setProject(row,forceUpdate);
			
		}
	}
	
	/** Process new project button push */
	private void newProject() {
		NewProjectDialog projDialog = new NewProjectDialog(mainFrame,ttData);
		String newProjName = projDialog.showMe();
		// A null or empty name means the dialog was cancelled, so no project is added.
		if (newProjName != null && newProjName.length() > 0) {
			ProjectInfo newProjInfo = ttData.addNewProject(newProjName,
							projDialog.getClientID(),projDialog.getRate(),
							projDialog.isFlatRate());
			int newRow = ttData.findRowForProject(newProjInfo);
			setSelection(newRow);
			// This selection change comes back through valueChanged() and calls setSelection()
			// again with the same row, which only repeats the same updates.
			taProjList.setRowSelectionInterval(newRow,newRow); // force row to be highlighted
			taProjList.scrollRectToVisible(taProjList.getCellRect(newRow,0,true));
		}
	}
	
	private boolean confirmDelete() {
		// Called only after deleteProject() has checked that a row is selected, so the project
		// lookup here has a row to use.
		String msg = "Are you sure you want to delete the\n" +
									ttProps.projMoniker + " \"" +
									ttData.getProjectInfo(curSelectedRow).
											getProjectName() + "\"?  ";
		return MainFrame.showConfirmDialog(msg,"Confirm Delete");
	}
	
	boolean okToExit() {
		if (timerThread.numRunning() == 0)
			return true;
		String msg = "There is a timer running. It ";
		// The wording switches to plural when more than one timer is running.
		if (timerThread.numRunning() > 1)
			msg = "There are timers running. They ";
		msg += "will be stopped if you exit.\n"
							 + "Are you sure you want to exit?";
		int retVal = JOptionPane.showConfirmDialog(this,
								msg,
								"Confirm Exit",
								JOptionPane.YES_NO_OPTION,
								JOptionPane.QUESTION_MESSAGE);
		return retVal == JOptionPane.YES_OPTION;
	}	
	
	private void deleteProject() {
		if (curSelectedRow < 0) {
			MainFrame.showUserWarning("You must first select a " +
								ttProps.projMoniker + ".","Select " + ttProps.projMoniker);
			return;
		}
		// Don't allow deletion if the project is marked as done
		ProjectInfo projInfo = ttData.getProjectInfo(curSelectedRow);
		// A project marked done is never deleted; the user must uncheck Done first.
		if (projInfo.isDone()) {
			MainFrame.showUserWarning("The " + ttProps.projMoniker +
									" \"" + projInfo.getProjectName() + "\"\n" +
									"has been marked as completed.\n" +
									"You cannot delete it unless you first\n" +
									"uncheck the \"Done\" checkbox.",
										ttProps.projMoniker + " is completed");
			return;
		}
		if (confirmDelete()) {
			// Rows below the deleted one shift up, so the selection is cleared rather than kept on
			// an index that now holds another project.
			ttData.deleteProjectAtIndex(curSelectedRow);
			clearSelection();
		}
	}
	
	/** Start a timer on the selected row */
	private void maybeStartTimer() {
		if (curSelectedRow < 0) {
			MainFrame.showUserWarning("You must first select a " +
								ttProps.projMoniker + ".", "Select " + ttProps.projMoniker);
			return;
		}
		if (startTimerOnProject(ttData.getProjectInfo(curSelectedRow))) {
			showDetails(curSelectedRow,true); // force update
		}
	}
	
	/** Start a timer given the project info.
	 *  @return true if a timer was started, else false.
	 */
	boolean startTimerOnProject(ProjectInfo projInfo) {
		return startTimerOnProject(projInfo,true);
	}
	
	/** Start a timer given the project info.
	 *  @return true if a timer was started, else false.
	 */
	boolean startTimerOnProject(ProjectInfo projInfo,boolean showWarnings) {
		if (projInfo == null)
			return false;
		// These checks run in order: null, already timed, done, then billed. Only the done and
		// billed checks can show a warning.
		InstElement todaysInst = projInfo.getTodaysInstance();
		// Return false if there is already a timer running on this one
		if (projInfo.isBeingTimed())
			return false;
		// Don't allow timer if DONE is checked
		if (projInfo.isDone()) {
			if (showWarnings) {
				MainFrame.showUserWarning("The " + ttProps.projMoniker +
										" \"" + projInfo.getProjectName() + "\"\n" +
										"has been marked as completed.\n" +
										"You must uncheck the \"Done\" checkbox before\n" +
										"you can start the timer.",
										ttProps.projMoniker + " is completed");
			}
			return false;
		}
		// Don't allow timer if billed flag is set
		if (todaysInst != null && todaysInst.isBilled()) {
			if (showWarnings) {
				MainFrame.showUserWarning("Today's date for " + ttProps.projMoniker +
										" \"" + projInfo.getProjectName() + "\" has been marked as billed.\n" +
										(ttProps.allowNonbillable ?
										 "You must set it to \"unbilled\" or \"nonbillable\" before\n" :
										 "You must uncheck the \"Billed\" checkbox before\n") +
										"you can start the timer.",
										ttProps.projMoniker + " date is billed");
			}
			return false;
		}

		// If toggling timers, make sure all others are stopped.
		if (ttProps.allowToggleTimers)
			timerThread.stopAllTimers();
			
		// Process timer
		if (timerThread.add(projInfo)) {
			return true;
		}

		return false;
	}
	
	/** Stop timer for current row */
	private void stopTimer() {
		if (timerThread.numRunning() == 0)
			return;
		// With exactly one timer running, Stop ends it whatever row is selected; a selection is
		// only needed to choose among several timers.
		if (timerThread.numRunning() == 1) {
			ProjectInfo projInfo = timerThread.stopFirstTimer();
			// Refresh the current row if it's the one being stopped
			if (curSelectedRow == projInfo.getMyTableRow())
				showDetails(curSelectedRow,true);
			return;
		}
		// We get here only if multiple timers are running
		if (curSelectedRow < 0) {
			MainFrame.showUserWarning("You must first select the " +
								ttProps.projMoniker + " to be stopped\n" + 
								"by clicking on its row.",
												"Select " + ttProps.projMoniker);
			return;
		}
		ProjectInfo projInfo = ttData.getProjectInfo(curSelectedRow);
		if (timerThread.stop(projInfo)) {
			// Current row had a timer running on it, so refresh it
			showDetails(curSelectedRow,true);
		}
		else { // current row doesn't have a timer, so tell user
			MainFrame.showUserWarning("The selected " + ttProps.projMoniker + " does not have a timer running.",
								"No Timer");
		}
	}

	/** Stop all timers; update the display if updateDisplay is true */
	void stopAllTimers(boolean updateDisplay) {
		if (timerThread == null) {
			MainFrame.debugOut("PLP.stopAllTimers called when timerThread is null!");
			return;
		}
		boolean refreshDetailsOnCurRow = false;
		if (updateDisplay) {
			// Whether the selected row was being timed must be read before stopAllTimers();
			// afterwards isBeingTimed() would no longer say it had a timer to refresh.
			ProjectInfo projInfo = ttData.getProjectInfo(curSelectedRow);
			if (projInfo != null)
				refreshDetailsOnCurRow = projInfo.isBeingTimed();
		}
		timerThread.stopAllTimers();
		if (updateDisplay && refreshDetailsOnCurRow) {
			// Current row had a timer running on it, so refresh it
			showDetails(curSelectedRow,true);
		}
	}
			
	/** Called from main form's PageSetup menu item.
	 *  
	 */
	public void doPageSetup() {
		if (printer == null) {
			printer = Utils.getPrinter();
		}
		if (pageSetupDialog == null) {
			pageSetupDialog = new PageSetupDialog(mainFrame,printer,ttProps);
		}
		pageSetupDialog.setVisible(true);
	}

	/** Print main project table */
	public void printMe() {
		if (printer == null) {
			printer = Utils.getPrinter();
		}
		taProjList.printMe(printer);
	}
	
	/** This implements ListSelectionListener method. It is called
	 *  *after* a selection event has been processed by the table.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (e.getSource() instanceof ListSelectionModel) {
			ListSelectionModel selectionModel = (ListSelectionModel)e.getSource();
			if (selectionModel.getValueIsAdjusting() == false && doingNewSort == false) {
				// selectionIndex will be -1 if no row is selected
				int selectionIndex = selectionModel.getMinSelectionIndex();
				if (selectionIndex > -1) {
					setSelection(selectionIndex);
				}
			}
		}
	}

	/** Runs when font has been changed */
	private void handleFontChange() {
		ttData.makeClientCellEditor();
		ttData.makeProjectAndRateCellEditors();
		detailsPanel.setFontAgain();
	}
	
	/** This is used when a timer is started, stopped, or a new tab is
	 *  selected.  It also handles calling showDetails() for the current row
	 *  because if there is a timer running on the row, this needs to be 
	 *  performed specially.
	 */
	private void setButtonStateForTimers() {
		ProjectInfo projInfo = ttData.getProjectInfo(curSelectedRow);
		if (projInfo != null) {
			if (projInfo.isBeingTimed()) {
				showDetails(curSelectedRow,true);
				// Timer on this row, disable Delete button and Start button
				bDeleteProject.setEnabled(false);
				bStartTimer.setEnabled(false);
			}
			else {
				// No timer on this row, enable Delete button
				bDeleteProject.setEnabled(true);
				// Start button is enabled unless multiple timers are not allowed and
				// there is one running (as in setSelection()).
				bStartTimer.setEnabled(ttProps.allowToggleTimers || (ttProps.allowMultipleTimers || timerThread.numRunning() == 0));
			}
		}
		bStopTimer.setEnabled(timerThread.numRunning() > 0);
		// Stop All is enabled only with two or more timers running; with one, Stop Timer is
		// enough.
		bStopAllTimers.setEnabled(timerThread.numRunning() > 1);
	}
	
	/** Runs when a new tab is selected */
	private void handleTabChange(JTabbedPane tabbedPane) {
		if (tabbedPane.getSelectedComponent().equals(this)) {
			// User clicked 'Projects' tab
			isActivePane = true;
			setButtonStateForTimers();
		}
		else {
			if (isActivePane) {
				// Previously was active pane. Set isActivePane false.
				isActivePane = false;
			}
		}
	}
	
	/** This method will be called if the user has switched the display
	 *  of the Done column.
	 */
	private void handleDoneColumnChange() {
		TableColumnModel myColumnModel = taProjList.getColumnModel();
		if (myColumnModel == null)
			return;
		TableColumn doneColumn = 
				myColumnModel.getColumn(taProjList.convertColumnIndexToView(0));
		TableColumn projColumn = 
				myColumnModel.getColumn(taProjList.convertColumnIndexToView(1));
		if (ttProps.hideDoneColumn) {
			// Give the Done column's width to the project column
			ttProps.mainProjColWidth = projColumn.getWidth() + doneColumn.getWidth();
			// A Done width of 0 stored here is replaced by 40 by setColsFromProps() the next time
			// the column is shown from properties.
			ttProps.mainDoneColWidth = 0;
			// Collapse the Done column
			doneColumn.setPreferredWidth(0);
			doneColumn.setMinWidth(0);
			doneColumn.setMaxWidth(0);
			projColumn.setPreferredWidth(ttProps.mainProjColWidth);
		}
		else {
			// Restore the Done column with the default width,
			// taking its width from the project column
			ttProps.mainDoneColWidth = 50;
			ttProps.mainProjColWidth = projColumn.getWidth() - ttProps.mainDoneColWidth;
			doneColumn.setMinWidth(20);
			doneColumn.setMaxWidth(200);
			doneColumn.setPreferredWidth(ttProps.mainDoneColWidth);
			projColumn.setPreferredWidth(ttProps.mainProjColWidth);
		}
		taProjList.doLayout(); // determine if scrollbar needs to be added to table
		
	}				
	
	/** This method will be called if the user has switched the display
	 *  of the Owner column.
	 */
	private void handleOwnerColumnChange() {
		ttData.showOwnerColChanged();
	}				
	
	/** Implements ChangeListener interface, listens for font, column,
	 *  tab and timer changes
	 */
	public void stateChanged(ChangeEvent evt) {
		Object obj = evt.getSource();
		if (obj instanceof TimeTrackerProperties.FontChangeEvent) {
			handleFontChange();
		}
		else if (obj instanceof javax.swing.JTabbedPane) {
			handleTabChange((javax.swing.JTabbedPane)obj);
		}
		else if (obj instanceof TimerThread.TimerChangeEvent) {
			setButtonStateForTimers();
		}
		else if (obj instanceof TimeTrackerProperties.ShowOwnerColChangeEvent) {
			handleOwnerColumnChange();
		}
		else if (obj instanceof TimeTrackerProperties.HideDoneColumnChangeEvent) {
			handleDoneColumnChange();
		}
	}
		
}

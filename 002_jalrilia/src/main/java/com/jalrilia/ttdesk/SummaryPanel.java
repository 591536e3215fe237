/*
 * Shows a sortable table of summary totals from the time tracker data, with grand, billed,
 * unbilled and nonbillable totals above it, filtered by all dates or a date range, by client and
 * project, and optionally by owner. Every filter change ends in makeAndShow, which copies the
 * current selections into the shared TimeTrackerProperties bean, asks SummaryTableModel to
 * rebuild, and copies the model's total strings into the labels. stateChanged receives font, data,
 * tab, date-button and owner-column events and sends each to its handler; data changes rebuild at
 * once only while this panel is the selected tab. Filter settings, column widths and column order
 * are read from the bean at construction and written back to it on tab switch or save. Printing
 * combines the totals panel and the table into one flow through a lazily created PrintPreview.
 */
package com.jalrilia.ttdesk;

import com.app.print.ComponentGroup;
import com.app.print.ScaledComponentPanel;
import com.app.print.PrintPreview;
import com.app.print.TablePrinter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

//*****************************************************************
// SummaryPanel, panel to show summary totals of time tracker data
//*****************************************************************
final class SummaryPanel extends JPanel 
                         implements ChangeListener, 
                                    ListSelectionListener, 
                                    PrintablePanel,
                                    ClientProjectCombo.ComboBoxListener {
	
	/**
	 * Owner window passed to the date buttons and to the page setup dialog.
	 */
	private JFrame parentFrame;
	private JPanel upperPanel;
	private JPanel totalsPanel;
	private TimeTrackerData ttData;
	/**
	 * Shared settings bean; this panel reads and writes its summary* fields, so the filter and
	 * sort state outlive the panel.
	 */
	TimeTrackerProperties ttProps;
	InerTrakTable taSummary;
	SummaryTableModel summaryTableModel;
	private JRadioButton rbExportAll;
	private JRadioButton rbExportDateRange;
	private DateButton bLoDate;
	private DateButton bHiDate;
	private JPanel ownerPanel;
	private JComboBox cmOwnerList;
	private ClientProjectCombo clientProjectCombo;
	private JLabel lTotalTime;
	private JLabel lTotalTimeMoney;
	private JLabel lTotalExpenseMoney;
	private JLabel lTotalMoney;
	private JLabel lBilledTime;
	private JLabel lBilledTimeMoney;
	private JLabel lBilledExpenseMoney;
	private JLabel lBilledMoney;
	private JLabel lUnbilledTime;
	private JLabel lUnbilledTimeMoney;
	private JLabel lUnbilledExpenseMoney;
	private JLabel lUnbilledMoney;
	private JLabel lNonbillableTime;
	/**
	 * Model row index of the highlighted row, or -1 for none; it is saved and looked up again
	 * around every sort and rebuild so the highlight stays on the same data row.
	 */
	int curSelectedRow = -1;
	/**
	 * Set when data changes while another tab is showing, and cleared by refresh.
	 */
	private boolean dataHasChanged = true;
	/**
	 * True only while this panel is the selected tab; it decides whether a data change refreshes
	 * at once and whether saveIfShowing writes settings.
	 */
	private boolean isActivePane = false;
	/**
	 * True only for the duration of print2; the finally block in printMe resets it even when
	 * printing throws.
	 */
	private boolean printingInProgress = false;
	/**
	 * Printer and page setup dialog are created on first use by doPageSetup or printMe; a null
	 * dialog means the default headers are used.
	 */
	private PrintPreview printer = null;
	private PageSetupDialog pageSetupDialog = null;

	
	//******************************************************
	//  ActionListener for export all
	//******************************************************
	private ActionListener exportAllListener = new ActionListener() {
		// The choice is stored in the bean before makeAndShow runs, because makeAndShow picks the
		// all-dates or date-range branch from ttProps.summaryShowAllDates.
		public void actionPerformed(ActionEvent e) {
			try {
				ttProps.summaryShowAllDates = true;
				bLoDate.setEnabled(false);
				bHiDate.setEnabled(false);
				makeAndShow();
			}
			catch(Throwable th) {
				InerTrak.logMajorError(th, "SP.eAL", SummaryPanel.this);
			}
		}
	};

	//******************************************************
	//  ActionListener for export range
	//******************************************************
	private ActionListener exportRangeListener = new ActionListener() {
		// Mirror of the all-dates listener: the date buttons become active and the rebuild uses
		// their range.
		public void actionPerformed(ActionEvent e) {
			try {
				ttProps.summaryShowAllDates = false;
				bLoDate.setEnabled(true);
				bHiDate.setEnabled(true);
				makeAndShow();
			}
			catch(Throwable th) {
				InerTrak.logMajorError(th, "SP.eRL", SummaryPanel.this);
			}
		}
	};

	//******************************************************
	//  ItemListener for the comboboxes
	//******************************************************
	private ItemListener comboBoxChangeListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			try {
				// One combo change fires a DESELECTED and then a SELECTED event; reacting only to
				// SELECTED rebuilds once per change.
				if(e.getStateChange() == ItemEvent.SELECTED) {
					makeAndShow();
				}
			}
			catch(Throwable th) {
				InerTrak.logMajorError(th, "SP.cBCL", SummaryPanel.this);
			}
		}
	};

	//******************************************************
	//  Listener for header mouse click
	//******************************************************
	private MouseListener tableHeaderMouseListener = new MouseAdapter() {
		// Sorts on a single header click. The x position is mapped to a view column and then to a
		// model column, so sorting stays right after the user drags columns around. Clicking the
		// column already recorded in the bean as the sort column flips the direction; any other
		// column starts ascending. Example: sorted on column 2 ascending, clicking column 2 sorts
		// descending, then clicking column 5 sorts ascending.
		public void mouseClicked(MouseEvent e) {
			// The wait cursor is set before the try block so the finally block always restores the
			// default cursor, even if sorting throws.
			taSummary.setCursor(InerTrak.WAIT_CURSOR);
			try {
				if(e.getClickCount() == 1) {
					TableColumnModel columnModel = taSummary.getColumnModel();
					int viewColumn = columnModel.getColumnIndexAtX(e.getX());
					int column = taSummary.convertColumnIndexToModel(viewColumn);
					// getColumnIndexAtX gives -1 for a click to the right of the last column, and
					// that click is ignored.
					if(column > -1) {
						boolean ascending = true;
						if(ttProps.summarySortColumn == column) {
							ascending = !ttProps.summarySortAscending;
						}
						taSummary.clearSelection();
						// The selected row is saved before the model reorders its rows and found
						// again afterwards, so curSelectedRow follows the same record to its new
						// position.
						summaryTableModel.saveRow(curSelectedRow);
						summaryTableModel.sortByColumn(column, ascending);
						curSelectedRow = summaryTableModel.getIndexOfSavedRow();
						// Repainting the header redraws the sort indicator for the new column and
						// direction.
						taSummary.getTableHeader().repaint();
					}
				}
			}
			catch(Throwable exp) {
				InerTrak.logMajorError(exp, "SP.tHML", SummaryPanel.this);
			}
			finally {
			    taSummary.setCursor(InerTrak.DEFAULT_CURSOR);
			}
		}
	};

	//******************************************************
	//  table header cell renderer class, with direction indicator
	//******************************************************
	private class MyHeaderRenderer extends SortIndicatingHeaderCellRenderer {

		MyHeaderRenderer() {
		} // end MyHeaderRenderer constructor

		
		//******************************************************
		//  get the table header cell component, need to wrap it
		//******************************************************
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column) {
			// The view column is converted to a model index so the indicator stays on the sorted
			// column after columns are reordered; the column and direction come from the bean.
			int modelCol = table.convertColumnIndexToModel(column);
			setCellAttributes(table, value, (modelCol == ttProps.summarySortColumn), 
					ttProps.summarySortAscending, false);
			// One renderer instance is configured and returned for every header cell.
			return (this);
		}
	} // end MyHeaderRenderer class	
	
	//******************************************************
	//  table cell renderer class
	//******************************************************
	private class StringCellRenderer extends ColorStringCellRenderer {
		
		StringCellRenderer(JTable table) {
			super(table);
		} // end StringCellRenderer constructor

				
		//******************************************************
		//  get the table cell renderer component, need to wrap it
		//******************************************************
		public Component getTableCellRendererComponent(JTable table,
		  Object value, boolean isSelected, boolean hasFocus,
		  int row, int column) {
			
			// A new label is made on each call; a null or non-String value returns that label
			// blank.
			JLabel lCell = makeCellLabel();
			if((value != null) && (value instanceof String)) {
				int modelCol = table.convertColumnIndexToModel(column);
				// Alignment is set with true for model columns 0, 1 and 12, the columns whose
				// widths are stored as project, client and owner widths, and with false for all
				// other columns.
				setCellAlignment(lCell, ( ( modelCol == 0 ) || 
						                   ( modelCol == 1 ) || 
						                   ( modelCol == 12 ) ) );
				// The view row goes straight to the model, because sorting reorders the model's
				// own rows.
				Color textColor = summaryTableModel.getTextColorAt(row);
				// A row is drawn as selected when Swing selects it or when it is curSelectedRow,
				// so the saved row stays highlighted after the header listener clears the
				// selection.
				setCellColors(lCell, textColor, isSelected || (row == curSelectedRow), true, row);
				lCell.setText((String)value);
			}
			return(lCell);
		} // end SummaryPanel.StringCellRenderer.getCellRendererComponent
	} // end SummaryPanel.StringCellRenderer class


	//******************************************************
	// SummaryPanel constructor
	//******************************************************
	SummaryPanel(JFrame parentFrame_p, TimeTrackerData ttData_p) {

		parentFrame = parentFrame_p;
		ttData = ttData_p;
		// The panel registers for data, font and owner-column events before its components exist;
		// stateChanged sorts these events by source type.
		ttData.addChangeListener(this);
		ttProps = ttData.getProperties();
		ttProps.addFontChangeListener(this);
		ttProps.addShowOwnerColListener(this);
		
		// Must run before the state restore below, because it creates the radio buttons and the
		// date buttons.
		initComponents();
		
		// load dialog states from bean
		if(ttProps.summaryShowAllDates) {
			// setSelected does not fire ActionEvents, so restoring the radio state does not
			// trigger makeAndShow during construction.
			rbExportAll.setSelected(true);
			rbExportDateRange.setSelected(false);
			bLoDate.setEnabled(false);
			bHiDate.setEnabled(false);
		}
		else {
			rbExportAll.setSelected(false);
			rbExportDateRange.setSelected(true);
			bLoDate.setEnabled(true);
			bHiDate.setEnabled(true);
		}
		
		// Dates are kept in the bean as ymd strings; a null string leaves the button's own date
		// unchanged.
		if(ttProps.summaryFromDate != null) {
			bLoDate.setDate(TimeMgmt.ymdStringToDate(ttProps.summaryFromDate), false);
		}
		if(ttProps.summaryToDate != null) {
			bHiDate.setDate(TimeMgmt.ymdStringToDate(ttProps.summaryToDate), false);
		}
	} // end SummaryPanel constructor

	
	//******************************************************
	// initialize GUI components
	//******************************************************
	private void initComponents() {

		// The button group makes All Dates and Date Range mutually exclusive.
		ButtonGroup bgExport = new ButtonGroup();
		rbExportAll = new JRadioButton("All Dates");
		rbExportAll.addActionListener(exportAllListener);
		rbExportDateRange = new JRadioButton("Date Range:");
	    rbExportDateRange.addActionListener(exportRangeListener);
		bgExport.add(rbExportAll);
		bgExport.add(rbExportDateRange);
		
		// Both date buttons report to this panel's stateChanged, which rebuilds the summary for
		// any DateButton source.
		bLoDate = new DateButton((ChangeListener) this, parentFrame, "Select Start Date");
		bHiDate = new DateButton((ChangeListener) this, parentFrame, "Select End Date");
		JPanel innerDatesPanel = new JPanel(new FlowLayout());
		innerDatesPanel.add(bLoDate);
		innerDatesPanel.add(new JLabel(" thru "));
		innerDatesPanel.add(bHiDate);
		JPanel outerDatesPanel = new JPanel(new BorderLayout());
		outerDatesPanel.add(innerDatesPanel, BorderLayout.WEST);
		JPanel dateRangePanel = new JPanel(new BorderLayout());
		dateRangePanel.add(rbExportDateRange, BorderLayout.WEST);
		dateRangePanel.add(outerDatesPanel, BorderLayout.CENTER);
		JPanel datePanel = new JPanel(new BorderLayout());
		datePanel.setBorder(Utils.newUntitledBorder(1,1,1,1));
		datePanel.add(rbExportAll, BorderLayout.NORTH);
		datePanel.add(dateRangePanel, BorderLayout.CENTER);
		
		// This panel is passed as the combo's ComboBoxListener, so client or project changes come
		// back through handleComboBoxChange.
		clientProjectCombo = new ClientProjectCombo(ttData, this, false);
		GridBagLayout2 gridbag = new GridBagLayout2();
		JPanel comboPanel = new JPanel(gridbag);
		gridbag.startTable(comboPanel, 2);
		gridbag.eastNext(new JLabel(ttProps.clntMoniker + ": "));
		gridbag.centeredNext(clientProjectCombo.getClientComboBox());
		gridbag.eastNext(new JLabel(ttProps.projMoniker + ": "));
		gridbag.centeredNext(clientProjectCombo.getProjectComboBox());
		comboPanel.setBorder(Utils.newUntitledBorder(1,1,1,1));
		
		// Items are filled in by makeComboBoxes; index 0 is the all-owners entry.
		cmOwnerList = new JComboBox();
		cmOwnerList.addItemListener(comboBoxChangeListener);
		ownerPanel = new JPanel(new BorderLayout());
		ownerPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
		ownerPanel.add(new JLabel("Owner: "), BorderLayout.WEST);
		ownerPanel.add(cmOwnerList, BorderLayout.CENTER);
		// Hidden while the owner column is off; handleOwnerColChange toggles it later.
		if(!ttProps.isOwnerColumnShown())
			ownerPanel.setVisible(false);
		
		JPanel top1Panel = new JPanel(new FlowLayout());
		top1Panel.add(datePanel);
		JPanel innerTopPanel = new JPanel(new FlowLayout());
		innerTopPanel.add(top1Panel);
		innerTopPanel.add(comboPanel);
		innerTopPanel.add(ownerPanel);
		JPanel topPanel = new JPanel(new BorderLayout());
 		topPanel.add(innerTopPanel, BorderLayout.WEST);

		// These values are placeholders; makeAndShow replaces every label text with the model's
		// totals.
		lTotalTime = new JLabel("000000000000", JLabel.LEFT);
		lTotalTimeMoney = new JLabel("0000000000000", JLabel.LEFT);
		lTotalExpenseMoney = new JLabel("0000000000000", JLabel.LEFT);
		lTotalMoney = new JLabel("0000000000000", JLabel.LEFT);
		lBilledTime = new JLabel("0000000000000", JLabel.LEFT);
		lBilledTimeMoney = new JLabel("0000000000000", JLabel.LEFT);
		lBilledExpenseMoney = new JLabel("0000000000000", JLabel.LEFT);
		lBilledMoney = new JLabel("0000000000000", JLabel.LEFT);
		lUnbilledTime = new JLabel("0000000000000", JLabel.LEFT);
		lUnbilledTimeMoney = new JLabel("0000000000000", JLabel.LEFT);
		lUnbilledExpenseMoney = new JLabel("0000000000000", JLabel.LEFT);
		lUnbilledMoney = new JLabel("0000000000000", JLabel.LEFT);
		lNonbillableTime = new JLabel("0000000000000", JLabel.LEFT);
		totalsPanel = new JPanel(new FlowLayout());
		totalsPanel.setBorder(new EmptyBorder(5, 0, 5, 0));
		// The labels must exist first because buildTotalsPanel places them; refresh calls it again
		// so a change to allowNonbillable takes effect.
		buildTotalsPanel();
		JPanel totalsPanel2 = new JPanel(new BorderLayout());
		totalsPanel2.add(totalsPanel, BorderLayout.WEST);
		
		upperPanel = new JPanel(new BorderLayout());
		upperPanel.add(topPanel, BorderLayout.NORTH);
		upperPanel.add(totalsPanel2, BorderLayout.SOUTH);
		
		
		summaryTableModel = new SummaryTableModel(ttData);
		taSummary = new InerTrakTable(summaryTableModel);
		// Applies to every column whose class the model reports as String.
		taSummary.setDefaultRenderer(String.class, new StringCellRenderer(taSummary));
		taSummary.getTableHeader().addMouseListener(tableHeaderMouseListener);
		taSummary.getTableHeader().setToolTipText(ProjectListPanel.SORT_TOOL_TIP);
		taSummary.getTableHeader().setDefaultRenderer(new MyHeaderRenderer());
		ListSelectionModel tableSelectionModel = taSummary.getSelectionModel();
		// Single selection keeps one anchor row, which valueChanged stores as curSelectedRow.
		tableSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableSelectionModel.addListSelectionListener(this);
		
		JScrollPane spSummary = new JScrollPane(taSummary);
		spSummary.getViewport().setBackground(java.awt.Color.white);
		
		// put main panel together
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(5, 5, 5, 5));
		add(upperPanel, BorderLayout.NORTH);
		add(spSummary, BorderLayout.CENTER);
		
		// set column widths and order from properties
		setColumnWidths();
		setColumnOrder();
	}	// end SummaryPanel.initComponents

	
	//******************************************************
	// put together the totals panel
	//******************************************************
	private void buildTotalsPanel() {
		
		// GridLayout(4,0) fixes four rows and derives the column count, so the eight components of
		// each panel form four label and value pairs.
		JPanel totalPanel = new JPanel(new GridLayout(4,0));
		JPanel billedPanel = new JPanel(new GridLayout(4,0));
		JPanel unbilledPanel = new JPanel(new GridLayout(4,0));
		JPanel nonbillablePanel = new JPanel(new GridLayout(4,0));
		
		totalPanel.setBorder(Utils.newUntitledBorder(1,1,1,1));
		billedPanel.setBorder(Utils.newUntitledBorder(1,1,1,1));
		unbilledPanel.setBorder(Utils.newUntitledBorder(1,1,1,1));
		nonbillablePanel.setBorder(Utils.newUntitledBorder(1,1,1,1));
		
		totalPanel.add(new JLabel("Total Time: ", JLabel.LEFT));
		totalPanel.add(lTotalTime);
		totalPanel.add(new JLabel("Total Time x Rate: ", JLabel.LEFT));
		totalPanel.add(lTotalTimeMoney);
		totalPanel.add(new JLabel("Total Expenses: ", JLabel.LEFT));
		totalPanel.add(lTotalExpenseMoney);
		totalPanel.add(new JLabel("Total Money: ", JLabel.LEFT));
		totalPanel.add(lTotalMoney);
		
		billedPanel.add(new JLabel("Billed Time: ", JLabel.LEFT));
		billedPanel.add(lBilledTime);
		billedPanel.add(new JLabel("Billed Time x Rate: ", JLabel.LEFT));
		billedPanel.add(lBilledTimeMoney);
		billedPanel.add(new JLabel("Billed Expenses: ", JLabel.LEFT));
		billedPanel.add(lBilledExpenseMoney);
		billedPanel.add(new JLabel("Billed Money: ", JLabel.LEFT));
		billedPanel.add(lBilledMoney);
		
		unbilledPanel.add(new JLabel("Unbilled Time: ", JLabel.LEFT));
		unbilledPanel.add(lUnbilledTime);
		unbilledPanel.add(new JLabel("Unbilled Time x Rate: ", JLabel.LEFT));
		unbilledPanel.add(lUnbilledTimeMoney);
		unbilledPanel.add(new JLabel("Unbilled Expenses: ", JLabel.LEFT));
		unbilledPanel.add(lUnbilledExpenseMoney);
		unbilledPanel.add(new JLabel("Unbilled Money: ", JLabel.LEFT));
		unbilledPanel.add(lUnbilledMoney);
		
		// The nonbillable panel gets one pair plus six blank labels below, eight cells in all, so
		// its rows line up with the other three panels.
		if(ttProps.allowNonbillable){
			nonbillablePanel.add(new JLabel("Nonbillable Time: ", JLabel.LEFT));
			nonbillablePanel.add(lNonbillableTime);
		}
		
		// removeAll keeps repeated refresh calls from stacking duplicate panels; the same value
		// labels are reused and move into the new subpanels.
		totalsPanel.removeAll();
		totalsPanel.add(totalPanel);
		totalsPanel.add(billedPanel);
		totalsPanel.add(unbilledPanel);
		if(ttProps.allowNonbillable) {
			nonbillablePanel.add(new JLabel("", JLabel.LEFT));
			nonbillablePanel.add(new JLabel(""));
			nonbillablePanel.add(new JLabel("", JLabel.LEFT));
			nonbillablePanel.add(new JLabel(""));
			nonbillablePanel.add(new JLabel("", JLabel.LEFT));
			nonbillablePanel.add(new JLabel(""));
			totalsPanel.add(nonbillablePanel);
		}
		
	}	// end SummaryPanel.buildTotalsPanel
	
	
	//******************************************************
	// set column widths from properties
	//******************************************************
	private void setColumnWidths() {

		// Stored widths are tried first. If any one is rejected, the defaults below are applied to
		// every column, overwriting widths that were already set. Only the default path sizes
		// columns 9 to 11.
		if(setColsFromProps())
			return;
		// if cols not previously set, just set them
		setColumnWidth(0, 120);
		setColumnWidth(1, 110);
		setColumnWidth(2, 80);
		setColumnWidth(3, 80);
		setColumnWidth(4, 100);
		setColumnWidth(5, 55);
		setColumnWidth(6, 65);
		setColumnWidth(7, 70);
		setColumnWidth(8, 100);
		setColumnWidth(9, 65);
		setColumnWidth(10, 70);
		setColumnWidth(11, 100);
		if(ttProps.isOwnerColumnShown())
			setColumnWidth(12, 40);
	}	// end SummaryPanel.setColumnWidths

	
	/**
	 * Returns false for a negative column, a width of zero or less, or a column past the table's
	 * column count, so an unset width of 0 stored in the bean counts as a failure. The column
	 * index is a view index.
	 */
	private boolean setColumnWidth(int col, int width) {

		if((col < 0) || (width <= 0) || (col >= taSummary.getColumnCount()))
			return false;
		TableColumn column = taSummary.getColumnModel().getColumn(col);
		if(column == null)
			return false;
		column.setPreferredWidth(width);
		return true;
	} // end SummaryPanel.setColumnWidth

	
	//******************************************************
	// get column widths from properties
	//******************************************************
	private boolean setColsFromProps() {

		// Each stored width must be accepted, or false is returned at the first rejection; the
		// owner width is checked only while that column is shown, and any exception also returns
		// false.
		try {
			if(!setColumnWidth(0, ttProps.summaryProjColWidth))
				return false;
			if(!setColumnWidth(1, ttProps.summaryClntColWidth))
				return false;
			if(!setColumnWidth(2, ttProps.summaryTotlColWidth))
				return false;
			if(!setColumnWidth(3, ttProps.summaryBildColWidth))
				return false;
			if(!setColumnWidth(4, ttProps.summaryUnblColWidth))
				return false;
			if(!setColumnWidth(5, ttProps.summaryRateColWidth))
				return false;
			if(!setColumnWidth(6, ttProps.summaryMTotlColWidth))
				return false;
			if(!setColumnWidth(7, ttProps.summaryMBildColWidth))
				return false;
			if(!setColumnWidth(8, ttProps.summaryMUnblColWidth))
				return false;
			if(ttProps.isOwnerColumnShown())
				if(!setColumnWidth(12, ttProps.summaryOwnrColWidth))
					return false;
			return true;
		}
		catch(Exception exp) {
			return false;
		}
	}	// end SummaryPanel.setColsFromProps

	
	//*****************************************************************
	// set column order from properties string
	//*****************************************************************
	private void setColumnOrder() {

		try {
			// summaryColOrder lists model indexes in view order. Example "1,0,2": at position 0
			// the view holds model 0, not 1, so model 1 is moved to view 0; at position 1 model 0
			// is already in place. StringTokenizer skips empty entries, and an index at or past
			// the column count is skipped but still uses up a position.
			StringTokenizer st = new StringTokenizer(ttProps.summaryColOrder, ",");
			int col;
			int idx = 0;
			while(st.hasMoreTokens()) {
				col = Integer.parseInt(st.nextToken());
				if(col < taSummary.getColumnCount()) {
					if(col != taSummary.convertColumnIndexToModel(idx)) {
						taSummary.moveColumn(taSummary.convertColumnIndexToView(col), idx);
					}
				}
				idx ++;
			}
		}
		catch(Exception exp) {
			// A null or non-numeric order string ends up here; moves already made are kept.
			MainFrame.debugOut("Exception caught in SummaryPanel.setColumnOrder: " + exp);
		}
	}	// end SummaryPanel.setColumnOrder

	
	//*****************************************************************
	// refresh account summary if data has changed
	//*****************************************************************
	private void refresh() {

		// Clears the pending flag, then rebuilds the combos, redraws the date labels and rebuilds
		// the totals panel; the final makeAndShow fills the new totals labels.
		dataHasChanged = false;
		makeComboBoxes();
		bLoDate.reShowLabel();
		bHiDate.reShowLabel();
		buildTotalsPanel();

		makeAndShow();
	}	// end SummaryPanel.refresh

	
    //******************************************************************
    //  This is a ComboBoxListener interface method.
    //******************************************************************
	public void handleComboBoxChange() {

		makeAndShow();
	}

	
	//*****************************************************************
	// rebuild the summary table and the totals labels
	//*****************************************************************
	private void makeAndShow() {

		// Returns early while the client/project combo is doing a block change, so item events
		// fired in the middle of a batch update do not rebuild the summary.
		if(clientProjectCombo.isDoingBlockChange())
			return;
		
		// The selections are written to the bean first; makeComboBoxes later restores selections
		// from these names.
		ttProps.summaryCmClientName = clientProjectCombo.getSelectedClientName();
		ttProps.summaryCmProjectName = clientProjectCombo.getSelectedProjectName();
		// Index 0 is the all-owners entry, so only an index above 0 becomes an owner filter;
		// anything else stores null, which means no owner filter.
		if(ttProps.isOwnerColumnShown() && (cmOwnerList != null) && (cmOwnerList.getSelectedIndex() > 0)) {
			ttProps.summaryCmOwnerName = (String)cmOwnerList.getSelectedItem();
		}
		else {
			ttProps.summaryCmOwnerName = null;
		}
		// The current row is saved before makeSummary replaces the rows and looked up again
		// afterwards.
		summaryTableModel.saveRow(curSelectedRow);
		// The all-dates branch uses the overload without dates; the range branch passes the two
		// button dates.
		if(ttProps.summaryShowAllDates) {
			summaryTableModel.makeSummary(clientProjectCombo.getSelectedClientId(), 
          	  		clientProjectCombo.getSelectedProjectSet(), ttProps.summaryCmOwnerName);
		}
		else {
			summaryTableModel.makeSummary(bLoDate.getDate(), bHiDate.getDate(), 
	        		clientProjectCombo.getSelectedClientId(), 
	        		clientProjectCombo.getSelectedProjectSet(), ttProps.summaryCmOwnerName);
		}
		
		curSelectedRow = summaryTableModel.getIndexOfSavedRow();
		
		// Every label, the nonbillable one included, is refreshed even when its panel is not
		// shown.
		lTotalTime.setText(summaryTableModel.getTotalTime());
		lTotalTimeMoney.setText(summaryTableModel.getTotalTimeMoney());
		lTotalExpenseMoney.setText(summaryTableModel.getTotalExpenseMoney());
		lTotalMoney.setText(summaryTableModel.getTotalMoney());
		lBilledTime.setText(summaryTableModel.getBilledTime());
		lBilledTimeMoney.setText(summaryTableModel.getBilledTimeMoney());
		lBilledExpenseMoney.setText(summaryTableModel.getBilledExpenseMoney());
		lBilledMoney.setText(summaryTableModel.getBilledMoney());
		lUnbilledTime.setText(summaryTableModel.getUnbilledTime());
		lUnbilledTimeMoney.setText(summaryTableModel.getUnbilledTimeMoney());
		lUnbilledExpenseMoney.setText(summaryTableModel.getUnbilledExpenseMoney());
		lUnbilledMoney.setText(summaryTableModel.getUnbilledMoney());
		lNonbillableTime.setText(summaryTableModel.getNonbillableTime());

	} // end SummaryPanel.makeAndShow
    
	
	//******************************************************
	// build the client and project combo boxes and make the table
	//******************************************************
	private void makeComboBoxes() {

        // Width of the all-owners entry in characters, from the panel's pixel width: an 800-pixel
        // panel gives 20. Before layout the width is 0.
        int maxNameWidth = getWidth() / 40;
		
		// The client and project lists are rebuilt with the names saved in the bean reselected.
		clientProjectCombo.makeClientComboBox(ttProps.summaryCmClientName);
		clientProjectCombo.makeProjectComboBox(ttProps.summaryCmProjectName);
		
		if(ttProps.isOwnerColumnShown()) {
			// The saved name is copied first because removing and adding items fires item events;
			// makeAndShow then sees index 0 selected and sets summaryCmOwnerName to null.
			String savedOwnerName = ttProps.summaryCmOwnerName;
			cmOwnerList.removeAllItems();
			cmOwnerList.addItem(Utils.blankPad("all owners", maxNameWidth));
			String[] ownerNames = ttData.getOwnerData().getOwnerNameList();
            for(int idx = 0; idx < ownerNames.length; idx++) {
                cmOwnerList.addItem(ownerNames[idx]);
            }
            // For this non-editable combo, a saved name that is no longer in the list leaves the
            // all-owners entry selected.
            if(savedOwnerName != null)
                cmOwnerList.setSelectedItem(savedOwnerName);
		}
		
		// Rebuilds the table and totals for the restored selections.
		makeAndShow();
	}	// end SummaryPanel.makeComboBoxes
	
	
	//******************************************************************
	// translate the viewed column order to a format to write out
	// the columns have been grouped for viewing. translate back
	// before writing them out
	//******************************************************************
	private String makeColumnOrderString() {
		
		// One slot for each model column, filled with the model index shown at that view position.
		// When the view has fewer columns than the model, the extra slots stay empty, as in
		// "…,11," when the owner column is hidden; setColumnOrder skips those empty entries.
		String columnOrder = "";
		for(int col = 0; col < summaryTableModel.getColumnCount(); col ++) {
			if(col > 0)
				columnOrder = columnOrder + ",";
			if(col < taSummary.getColumnCount())
				columnOrder = columnOrder + taSummary.convertColumnIndexToModel(col);
		}
		return columnOrder;
	}	// end SummaryPanel.makeColumnOrderString
	
	
	//*****************************************************************
	// assign values to bean
	//*****************************************************************
	void saveMyColumnInfo() {
	
		ttProps.summaryColOrder = makeColumnOrderString(); // need to write out unviewed column order
		
		TableColumnModel myColumnModel = taSummary.getColumnModel();
		if(myColumnModel == null)
			return;
		
    // Each model column is mapped to its current view position so its width is saved under the
    // right bean field whatever the column order.
    TableColumn column = myColumnModel.getColumn(taSummary.convertColumnIndexToView(0));
    if(column != null)
      ttProps.summaryProjColWidth = column.getPreferredWidth();
    column = myColumnModel.getColumn(taSummary.convertColumnIndexToView(1));
    if(column != null)
      ttProps.summaryClntColWidth = column.getPreferredWidth();
    column = myColumnModel.getColumn(taSummary.convertColumnIndexToView(2));
    if(column != null)
      ttProps.summaryTotlColWidth = column.getPreferredWidth();
    column = myColumnModel.getColumn(taSummary.convertColumnIndexToView(3));
    if(column != null)
      ttProps.summaryBildColWidth = column.getPreferredWidth();
    column = myColumnModel.getColumn(taSummary.convertColumnIndexToView(4));
    if(column != null)
      ttProps.summaryUnblColWidth = column.getPreferredWidth();
    column = myColumnModel.getColumn(taSummary.convertColumnIndexToView(5));
    if(column != null)
      ttProps.summaryRateColWidth = column.getPreferredWidth();
    column = myColumnModel.getColumn(taSummary.convertColumnIndexToView(6));
    if(column != null)
      ttProps.summaryMTotlColWidth = column.getPreferredWidth();
    column = myColumnModel.getColumn(taSummary.convertColumnIndexToView(7));
    if(column != null)
      ttProps.summaryMBildColWidth = column.getPreferredWidth();
    column = myColumnModel.getColumn(taSummary.convertColumnIndexToView(8));
    if(column != null)
      ttProps.summaryMUnblColWidth = column.getPreferredWidth();
    // The owner width is saved only while that column is in the view.
    if(ttProps.isOwnerColumnShown()) {
      column = myColumnModel.getColumn(taSummary.convertColumnIndexToView(12));
      if(column != null)
          ttProps.summaryOwnrColWidth = column.getPreferredWidth();
    }
  }	// end SummaryPanel.saveMyColumnInfo

  
  //******************************************************************
  //  copy the dialog state to the bean
  //******************************************************************
  private void saveDialogSettings() {

    // get values out of dialog and write to bean
    ttProps.summaryShowAllDates = rbExportAll.isSelected();
    // Dates are stored as ymd strings, the form the constructor reads back.
    ttProps.summaryFromDate = TimeMgmt.dateToYmdString(bLoDate.getDate());
    ttProps.summaryToDate = TimeMgmt.dateToYmdString(bHiDate.getDate());
    ttProps.summaryCmClientName = clientProjectCombo.getSelectedClientName();
    ttProps.summaryCmProjectName = clientProjectCombo.getSelectedProjectName();
    // The selected owner item is stored as it stands, so the padded all-owners text is saved as
    // text here instead of as null.
    if(ttProps.isOwnerColumnShown()) {
        ttProps.summaryCmOwnerName = (String) cmOwnerList.getSelectedItem();
    }
  }	// end SummaryPanel.saveDialogSettings
  
  
	//******************************************************************
	// if we're the showing pane, save our stuff
	//******************************************************************
	void saveIfShowing() {
		
		// Settings are written only for the visible pane; handleTabChange already saved them when
		// this pane was left.
		if(isActivePane)
			saveDialogSettings();
	}	// end SummaryPanel.saveIfShowing

  
  //******************************************************************
  //  build the text for a print header or footer from its setting
  //******************************************************************  
  private String getHeader(int whichHeader) {
    
    // Converts the page setup dialog's setting for header slot whichHeader into text. Date range
    // gives "All Dates" or "from through to"; client and project take the combo's setting text;
    // current date and page number give marker strings passed on to the printer; -1 or CUSTOM
    // takes the custom text. An unknown setting or a null result becomes a single space.
    int setting = pageSetupDialog.getHeaderSetting(whichHeader);
    String returnStr = " ";
    if (setting == pageSetupDialog.DATE_RANGE) {
      if (ttProps.summaryShowAllDates) {
        returnStr = "All Dates";
      } 
      else {
        returnStr =
          TimeMgmt.dateToMediumString(bLoDate.getDate(), false) +
          " through " +
          TimeMgmt.dateToMediumString(bHiDate.getDate(), false) ;
      }
    }
    else if (setting == pageSetupDialog.CLIENT) {
      returnStr = clientProjectCombo.getClientSetting();
    }
    else if (setting == pageSetupDialog.PROJECT) {
      returnStr = clientProjectCombo.getProjectSetting();
    }
    else if (setting == pageSetupDialog.CUR_DATE) {
      returnStr = "|||" + TimeMgmt.getDateFormatString() + "|||";
    }
    else if (setting == pageSetupDialog.PAGE_NUMBER) {
      returnStr = "Page ###";
    }
    else if ((setting == -1) || (setting == pageSetupDialog.CUSTOM)) {
      returnStr = pageSetupDialog.getCustomHeader(whichHeader);
    }
    if (returnStr == null) {
      returnStr = " ";
    }
    return(returnStr);
  } // end SummaryPanel.getHeader
 
  
  //******************************************************************
  //  set up the default print headers
  //******************************************************************
  private void setDefaultHeaders() {
    
    // Used before any page setup: client, project, date range and page number go to four of the
    // printer's header slots, and the others are left as they are.
    printer.setTriObjects(
      clientProjectCombo.getClientSetting() );
    printer.setQuadObjects(
      clientProjectCombo.getProjectSetting() );
    printer.setQuintObjects(ttProps.summaryShowAllDates ? "All Dates" :
      TimeMgmt.dateToMediumString(bLoDate.getDate(), false) +
      " through " +
      TimeMgmt.dateToMediumString(bHiDate.getDate(), false) );
    printer.setPairObjects("Page ###");
  } // end SummaryPanel.setDefaultHeaders  
  
  
  //******************************************************************
  //  This is a PrintablePanel interface method.
  //******************************************************************
  public void doPageSetup() {
    
    // The printer is created once and reused. The defaults are applied before the dialog is first
    // built around the printer, and that dialog is reused on later calls.
    if (printer == null) {
      printer = Utils.getPrinter();
    }
    if (pageSetupDialog == null) {
      setDefaultHeaders();
      pageSetupDialog = new PageSetupDialog(parentFrame, printer, ttProps, true);
    }
    pageSetupDialog.setVisible(true);
  } // end SummaryPanel.doPageSetup 

  
  //******************************************************************
  //  This is a PrintablePanel interface method.
  //******************************************************************
  public void printMe() {
    
    if (printer == null) {
      printer = Utils.getPrinter();
    }
    // With no setup dialog the default headers apply; otherwise all six header slots, numbered 1
    // to 6, are taken from the dialog's settings.
    if (pageSetupDialog == null) {
      setDefaultHeaders(); 
    } 
    else{
      printer.setTriObjects(getHeader(1));
      printer.setQuadObjects(getHeader(2));
      printer.setQuintObjects(getHeader(3));
      printer.setBothObjects(getHeader(4));
      printer.setPairObjects(getHeader(5));
      printer.setOtherObjects(getHeader(6));
    }

    // The totals panel prints first and the table follows it in one flow of pages.
    ScaledComponentPanel panelPrinter = Utils.getPanelPrinter(totalsPanel);
    TablePrinter tablePrinter = Utils.getTablePrinter(taSummary);
    
    ComponentGroup flowPrinter = new ComponentGroup();
    flowPrinter.setItem(panelPrinter);
    flowPrinter.addItem(tablePrinter);
    
    printer.setPageable(flowPrinter);

    printingInProgress = true;
    try {
      printer.print2();
    }
    finally {
      printingInProgress = false;
    }
  } // end SummaryPanel.printMe  
  

	//******************************************************
	// save off currently selected row, they may have modified it
	//******************************************************
	public void valueChanged(ListSelectionEvent e) {

		// Only the final event of a selection gesture is handled; the anchor index becomes the new
		// current row.
		if(e.getSource() instanceof ListSelectionModel) {
			ListSelectionModel selectionModel = (ListSelectionModel)e.getSource();
			if(!selectionModel.getValueIsAdjusting()) {
				int prevSelectedRow = curSelectedRow;
				curSelectedRow = selectionModel.getAnchorSelectionIndex();
				
				// A negative anchor, meaning no row, is stored and nothing is repainted.
				if(curSelectedRow < 0)
				    return;
				
				// The old row is redrawn because the renderer highlights curSelectedRow even after
				// Swing has deselected it.
				if( (prevSelectedRow > -1) && (summaryTableModel != null) )
					summaryTableModel.fireTableRowsUpdated(prevSelectedRow, prevSelectedRow);
			}
		}
	} // end SummaryPanel.valueChanged
	

	//*****************************************************************
  // font change
  //*****************************************************************
	private void handleFontChange() {
		// The combo fonts are reset, then makeComboBoxes rebuilds the lists and the summary.
		clientProjectCombo.resetFont();
		makeComboBoxes();
	}
	
  // data has changed
	private void handleDataChange() {
		// A visible pane rebuilds at once; a hidden one only records that its data has changed.
		if(isActivePane)
			refresh();
		else
			dataHasChanged = true;
	}
	
	// tab change
	private void handleTabChange(JTabbedPane tabbedPane) {
		// Becoming the selected tab always triggers a refresh; leaving it saves the dialog
		// settings before clearing isActivePane.
		if(this.equals(tabbedPane.getSelectedComponent())) {
			isActivePane = true;
			refresh();
		}
		else {
			saveDialogSettings();
			isActivePane = false;
		}
	}
	
	// owner column change
	private void handleOwnerColChange() {
		// Shows or hides the owner filter to match the setting and tells the model; stateChanged
		// then runs handleDataChange to rebuild.
		ownerPanel.setVisible(ttProps.isOwnerColumnShown());
		summaryTableModel.showOwnerColChanged();
	}
	

	//*****************************************************************
	// dispatch font, data, tab, date and owner column changes
	//*****************************************************************
	public void stateChanged(ChangeEvent evt) {
		// Each source type is handled by exactly one branch; events from any other source are
		// ignored.
		Object obj = evt.getSource();
		if(obj instanceof TimeTrackerProperties.FontChangeEvent) {
			handleFontChange();
		} 
		else if (obj instanceof TimeTrackerData) {
			handleDataChange();
		} 
		else if (obj instanceof JTabbedPane) {
			handleTabChange((JTabbedPane)obj);
		} 
		else if(obj instanceof DateButton) { 
			makeAndShow();
		}
		else if(obj instanceof TimeTrackerProperties.ShowOwnerColChangeEvent) {
			handleOwnerColChange();
			handleDataChange();
		}
	} //end SummaryPanel.stateChanged
	

} // end SummaryPanel class

package com.jalrilia.ttdesk;

import java.awt.Color;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/**
 * The data displayed in a JTable (InerTrakTable) showing individual instances by date, or 
 * alternatively grouped by sums (totals for each group)
 */
class DateListTableModel extends AbstractTableModel {

  /**
   * Model column indexes. OWNR_COL is the last one, so hiding the owner only drops the count from
   * 8 to 7 and no other column is renumbered.
   */
  final static int DATE_COL          = 0;
  final static int PROJ_COL          = 1;
  final static int CLNT_COL          = 2;
  final static int TIME_COL          = 3;
  final static int RATE_COL          = 4;
  final static int MONY_COL          = 5;
  final static int BILL_COL          = 6;
  final static int OWNR_COL          = 7;
  final static int NUM_COLUMNS_WITHOUT_OWNER = 7;
  final static int NUM_COLUMNS_WITH_OWNER    = 8;

  /**
   * Rule: the first sortedIndexes.length entries are data rows. Any entries after those are total
   * rows appended by insertTotals.
   */
  private Vector  displayRows   = new Vector();  // entry for each display row
  /**
   * Positions into displayRows in sorted order, for data rows only. The length always equals the
   * number of data rows.
   */
  private int[]   sortedIndexes; // display rows that are not "totals" rows only
  /**
   * What the JTable sees: either sortedIndexes itself or a copy with total-row positions placed
   * between runs. Null until the first sort.
   */
  private int[]   displayIndexes; // display rows that includes "totals" rows, if appropriate
  private int     sortColumn    = DATE_COL; // initially, sort by date
  private boolean sortAscending = true;
  private TableColumnModel myColumnModel;

  private TimeTrackerData       ttData;
  private TimeTrackerProperties ttProps    = null; 
  private ProjectData           projData;
  private DisplayRow            savedDisplayRow = null;

  /** Combination of billable item and its project */
  static class DisplayRow {
    /**
     * A row takes one of three shapes: a total row (both refs null), a flat-rate row (dateInfo
     * null), or an item row (both set).
     */
    final boolean isTotal;
    final boolean isFlatRateRow;
    final ProjectInfo  projInfo;
    final BillableItem dateInfo;

    /**
     * The time fields stay -1 on non-total rows; only total rows read them.
     */
    int totalTime;
    int billedTime;
    int unbilledTime;
    int nonbillableTime;
    int moneyTotal;
    int moneyBilled;
    int moneyUnbilled;

    DisplayRow (ProjectInfo projInfo_p) {
      isTotal       = false;
      isFlatRateRow = true;
      projInfo = projInfo_p;
      dateInfo = null;
      totalTime     = -1;
      billedTime    = -1;
      unbilledTime  = -1;
      nonbillableTime = -1;
      moneyTotal    = 0;
      moneyBilled   = 0;
      moneyUnbilled = 0;
    }
    DisplayRow (ProjectInfo projInfo_p, BillableItem item_p) {
      isTotal       = false;
      isFlatRateRow = false;
      projInfo = projInfo_p;
      dateInfo = item_p;
      totalTime     = -1;
      billedTime    = -1;
      unbilledTime  = -1;
      nonbillableTime = -1;
      moneyTotal    = 0;
      moneyBilled   = 0;
      moneyUnbilled = 0;
    }
    DisplayRow (int totalTime_p, int billedTime_p, int unbilledTime_p,
                int nonbillableTime_p) {
      // this is a total row - record time totals only; money totals are filled in later
      isTotal       = true;
      isFlatRateRow = false;
      projInfo      = null;
      dateInfo      = null;
      totalTime     = totalTime_p;
      billedTime    = billedTime_p;
      unbilledTime  = unbilledTime_p;
      nonbillableTime = nonbillableTime_p;
      moneyTotal    = 0;
      moneyBilled   = 0;
      moneyUnbilled = 0;
    }
    boolean isBilled() { 
      if (isFlatRateRow) {
        return projInfo.isFlatRateBilled(); }
      else return dateInfo.isBilled(); }
    boolean isUnbilled() { 
      if (isFlatRateRow) { // unbilled if not billed
        return !projInfo.isFlatRateBilled(); }
      else return dateInfo.isUnbilled(); }
    boolean isNonbillable() {
      if (isFlatRateRow) return false;
      else return dateInfo.isNonbillable(); }
    /**
     * Flat-rate rows report 1 when billed and 2 otherwise. BILL_COL sorting and grouping compare
     * these numbers.
     */
    int getBillState() { 
      if (isFlatRateRow) {
        if (projInfo.isFlatRateBilled()) return 1;
        else return 2; }
      else return dateInfo.getBillState(); }
    String getBillStateTerm() { 
      if (isFlatRateRow) {
        if (projInfo.isFlatRateBilled()) return "billed";
        else return "unbilled"; }
      else return dateInfo.getBillStateTerm(); }
    Date getDate() { 
      if (isFlatRateRow) {
        return projInfo.getBeginDate(); }
      else return dateInfo.getDate(); }
    String getDateAsString() { 
      if (isFlatRateRow) {
        return TimeMgmt.dateToMediumString(projInfo.getBeginDate());
      } else {
        return dateInfo.getStringDateShort(); } }
    /**
     * Flat-rate rows carry no time, so they add 0 to time totals but still count towards money
     * totals.
     */
    int getDuration() { 
      if (isFlatRateRow) return 0;
      else return dateInfo.getDuration(); }
    int getRoundedDuration() { 
      if (isFlatRateRow) return 0;
      else return dateInfo.getRoundedDuration(); }
    /**
     * Not for flat-rate rows, whose dateInfo is null. getValueAt checks isFlatRateRow before
     * calling this.
     */
    String getTimeDisplayString() {
      // either time entry or name of expense
      return dateInfo.getTitleString(); }
    int getMoney() { 
      // A flat-rate project keeps its fixed price in the hourly-rate field, so this row stands for
      // the whole price.
      if (isFlatRateRow) {
        // return flat-rate fixed price
        return projInfo.getHourlyRate(); 
      } else return dateInfo.getMoney(); }
  }

  DateListTableModel (TimeTrackerData ttData_p) {
    ttData = ttData_p;
    ttProps = ttData.getProperties();
  }

  /**
   * Rebuilds every row from a fresh clone, then re-sorts with the saved sort settings. Every
   * DisplayRow is new, so a saved row no longer matches.
   */
  synchronized void init (JTable myTable) {
    // clone projectdata so we don't change data in other parts of app
    projData = ttData.getProjectDataClone();
    // in case didn't open correctly
    if (projData == null) return;
    // init DisplayRows
    displayRows = new Vector();
    // add instances from all projects
    for (int i=0; i < projData.getNumProjects(); i++) {
      ProjectInfo projInfo = projData.getProjectAt(i);
      // handle special DateModel rows first for flat-rate projects
      if (projInfo.isFlatRate()) {
        // Hiding flat rates skips the whole project: its flat-rate row and also its time entries
        // and expenses.
        if (!ttProps.dateViewShowFlatRates) continue;
        else {
          // add display row that is the info for this flat rate project
          displayRows.addElement (new DisplayRow (projInfo));
        }
      }
      // add display rows for all time instances
      for (Enumeration instances = projInfo.getInstances();
           instances.hasMoreElements(); ) {
        InstElement instance = (InstElement)instances.nextElement();
        displayRows.addElement (new DisplayRow (projInfo, instance));
      }
      // add display rows for all expense items
      for (int j=0; j < projInfo.getNumExpenseItems(); j++) {
        ExpenseItem item = projInfo.getExpenseItem(j);
        displayRows.addElement (new DisplayRow (projInfo, item));
      }
    }
    // Starts in identity order; the values are displayRows positions.
    sortedIndexes = new int[displayRows.size()];
    for (int i=0; i < sortedIndexes.length; i++) sortedIndexes[i] = i;
    // sort by the column and direction saved in ttProps
    sortByColumn (ttProps.detailsSortColumn, ttProps.detailsSortAscending);
  }
  
  /** Save the selected row for searching against when sort order changes */
  void saveRow (int rowToSave) {
    savedDisplayRow = getDisplayRow (rowToSave);
  }

  /** Get the row index of the saved row */
  int getIndexOfSavedRow () {
    // DisplayRow does not override equals, so this is an identity match. After init, or for a
    // total row rebuilt by insertTotals, the result is -1.
    if (savedDisplayRow == null) return -1;
    for (int i=0; i < displayIndexes.length; i++) {
      if (savedDisplayRow.equals(getDisplayRow(i))) {
        return i;
      }
    }
    return -1;
  }
  
  /** Get actual DisplayRow object for index as displayed (accounts for sort) */
  private DisplayRow getIndexedRow (int idx) {
    // Works on data rows only and ignores total rows.
    if (idx < 0 || idx >= sortedIndexes.length) return null;
    else return (DisplayRow)displayRows.elementAt(sortedIndexes[idx]);
  }
  
  boolean isDisplayRowATotalRow(int row) {
    DisplayRow dispRow = getDisplayRow (row);
    if (dispRow == null) return false;
    else return dispRow.isTotal;
  }

  /** Get actual DisplayRow object for index as displayed (accounts for sort and breakdowns) */
  private DisplayRow getDisplayRow (int idx) {
    // A null displayIndexes (before any sort) or a bad index entry is logged and treated as no
    // row.
    try {
      if (idx < 0 || idx >= displayIndexes.length) return null;
      else return (DisplayRow)displayRows.elementAt(displayIndexes[idx]);
    } catch (Throwable th) {
      InerTrak.logMajorError(th, "DLTM.gDR", this);
      return null;
    }
  }
  
  /** Determine appropriate foreground (text) color for the indexed row */
  Color getTextColorAt(int row) {
    DisplayRow dispRow = getDisplayRow (row);
    if (dispRow == null) return null;
    else {
      // Total rows have no project, so they return null instead of a project colour.
      if (dispRow.projInfo == null) return null;
      else return dispRow.projInfo.getTextColor(); }
  }

  int getSortBy() { return sortColumn; }
  boolean isAscending() { return sortAscending; }

  /** Toggle Include Totals property and set table to include or not as appropriate */
  synchronized void toggleIncludeTotals() {
    if (ttProps == null) return;
    ttProps.detailsIncludeTotals = !(ttProps.detailsIncludeTotals);
    // Turning totals off leaves old total rows at the end of displayRows. They are unreachable,
    // and insertTotals removes them next time.
    if (ttProps.detailsIncludeTotals) insertTotals();
    else displayIndexes = sortedIndexes;
    super.fireTableDataChanged();
  }

  /** Display breakdown of totals into billed, unbilled, nonbillable parts as appropriate */
  void toggleShowBreakdowns() {
    if (ttProps == null) return;
    ttProps.dateViewShowTotalBreakdowns = !(ttProps.dateViewShowTotalBreakdowns);
    // Breakdown values are always computed, so only the formatting in getTotalValueAt changes and
    // nothing is recomputed.
    super.fireTableDataChanged();
  }  
  
  /** Show or hide the rows for flat-rate projects */
  void toggleFlatRates(InerTrakTable taDateList) {
    if (ttProps == null) return;
    ttProps.dateViewShowFlatRates = !(ttProps.dateViewShowFlatRates);
    init(taDateList);
    super.fireTableDataChanged();
  }

  /** Sort data by this column and ascending/descending */
  synchronized void sortByColumn (int column, boolean ascending) {
    if (ttProps == null) return;
    // With no data, displayIndexes takes the same empty or null array. No change event is fired
    // and the sort choice is not stored.
    if (sortedIndexes == null || sortedIndexes.length < 1) {
      displayIndexes = sortedIndexes;      
      return;
    }
    MainFrame.setWaitCursor ();
    try {
      sortAscending = ascending; sortColumn = column;
      // Stored in ttProps so that the next init restores the same order.
      ttProps.detailsSortColumn = sortColumn;
      ttProps.detailsSortAscending = sortAscending;
      quickSort (0, sortedIndexes.length - 1);
      // Totals must be rebuilt after sorting, because the runs depend on the new order and the
      // sort column.
      if (ttProps.detailsIncludeTotals) insertTotals();
      else displayIndexes = sortedIndexes;      
      // get JTable to refresh
      super.fireTableDataChanged();
    } finally {
      // Restores the cursor even if a comparison throws.
      MainFrame.setDefaultCursor();
    }
  }
  
  /** 
   Add a "total" row to the end of displayRows for each run of rows where the selected sort-by
   column compares equal, and set displayIndexes to the visible order of rows including
   those total rows.
  */
  private synchronized void insertTotals () {
    if (sortedIndexes == null || sortedIndexes.length == 0) return;
    // clear out old total rows from displayRows first
    while (sortedIndexes.length < displayRows.size())
      displayRows.removeElementAt(sortedIndexes.length);
    // add at end of list, then record corresponding index values
    // Each set of rows has a "total" row at the end
    int [] newDisplayIndexes = new int[sortedIndexes.length * 2];
    // A size of 2n covers the worst case, where every row is its own run and gets its own total
    // row. E.g. dates A, A, B give [0, 1, T, 2, T], 5 of 6 slots.
    int ddx = 0;
    int totalTime    = 0;
    int billedTime   = 0;
    int unbilledTime = 0;
    int nonbillableTime = 0;
    for (int idx=0; idx < sortedIndexes.length; idx++) {
      // Row 0 never reports a change because it has no previous row, so no total row is placed
      // before the first data row.
      if (sortKeyChanged (idx)) {
        newDisplayIndexes[ddx++] = displayRows.size();
        // add "total" row at end of displayRows for billed, unbilled and combined totals
        // to keep track of set of table rows to display:
        displayRows.addElement (new DisplayRow (totalTime, billedTime, unbilledTime, nonbillableTime));
        // start new run of totals
        totalTime = 0;   billedTime = 0;  unbilledTime = 0; nonbillableTime = 0;
      }
      newDisplayIndexes[ddx++] = sortedIndexes[idx];
      DisplayRow dispRow  = getIndexedRow (idx);
      // Totals use rounded durations, while TIME_COL sorting compares raw durations.
      totalTime += dispRow.getRoundedDuration();
      // Each row adds to at most one breakdown. A row in none of these states adds only to
      // totalTime.
      if (dispRow.isBilled())
        billedTime   += dispRow.getRoundedDuration();
      else if (dispRow.isUnbilled())
        unbilledTime += dispRow.getRoundedDuration();
      else if (dispRow.isNonbillable())
        nonbillableTime += dispRow.getRoundedDuration();
    }
    // The list always ends with a total row. computeTimeAndMoneyTotals relies on this to store the
    // last run.
    newDisplayIndexes[ddx++] = displayRows.size();
    // add last "total" row
    displayRows.addElement (new DisplayRow (totalTime, billedTime, unbilledTime, nonbillableTime));
    // Trimmed to the used length, since the row count comes from displayIndexes.length.
    displayIndexes = new int[ddx];
    for (int idx=0; idx < ddx; idx++) displayIndexes[idx] = newDisplayIndexes[idx];
    // do money sums
    computeTimeAndMoneyTotals(false, false);
  }

  /**
   Compute money totals and - if doTimeTotals is true - time totals also, for each run of
   rows ending with a total row (a row with isTotal = true). Does nothing unless totals
   are included in the display.
   */
  void computeTimeAndMoneyTotals(boolean doTimeTotals, boolean fireTableChange) {
    int moneyTotal   = 0;
    int moneyBilled  = 0;
    int moneyUnbilled= 0;
    int totalTime    = 0;
    int billedTime   = 0;
    int unbilledTime = 0;
    int nonbillableTime = 0;
    // Needs ttProps. With totals off there are no total rows to fill, so nothing happens and no
    // event is fired.
    if (displayIndexes == null || !ttProps.detailsIncludeTotals) return;
    else {
      for (int idx=0; idx < displayIndexes.length; idx++) {
        DisplayRow dispRow = getDisplayRow (idx);
        // Each run must close with a total row; sums after the last total row would be discarded.
        if (dispRow.isTotal) {
          dispRow.moneyTotal   = moneyTotal;
          dispRow.moneyBilled  = moneyBilled;
          dispRow.moneyUnbilled= moneyUnbilled;
          // start new run of totals
          moneyTotal = 0;  moneyBilled = 0; moneyUnbilled = 0;
          // With doTimeTotals false, the time fields keep the values insertTotals set.
          if (doTimeTotals) {
            dispRow.totalTime     = totalTime;
            dispRow.billedTime    = billedTime;
            dispRow.unbilledTime  = unbilledTime;
            dispRow.nonbillableTime = nonbillableTime;
            // start new run of totals
            totalTime = 0;   billedTime = 0;  unbilledTime = 0; nonbillableTime = 0;
          }
        } else {
          // Nonbillable money counts only in moneyTotal, so the total can exceed billed plus
          // unbilled.
          int money = dispRow.getMoney();
          moneyTotal += money;
          if (dispRow.isBilled())
            moneyBilled   += money;
          else if (dispRow.isUnbilled())
            moneyUnbilled += money;
          if (doTimeTotals) {
            int duration = dispRow.getRoundedDuration();
            totalTime += duration;
            if (dispRow.isBilled())
              billedTime   += duration;
            else if (dispRow.isUnbilled())
              unbilledTime += duration;
            else if (dispRow.isNonbillable())
              nonbillableTime += duration;
          }
        }
      }
    }
    if (fireTableChange) super.fireTableDataChanged();
  }

  //--- quicksort material for ordering the table on record, or column sort -------------
  
  /** @return true if compared columns (sort keys, roughly) are different */
  boolean sortKeyChanged (int row) {
    DisplayRow dispRow = getIndexedRow (row);
    DisplayRow prevRow = getIndexedRow (row - 1);
    // The first row, or an out-of-range row, never starts a new run.
    if (dispRow == null || prevRow == null)
      return false;
    // not awfully object oriented, this list of compares:
    if (sortColumn == OWNR_COL) {
      String currRowOwner = dispRow.projInfo.getOwnerName();
      String prevRowOwner = prevRow.projInfo.getOwnerName();
      if (currRowOwner.equals (prevRowOwner)) return false;
      else return true;
    } else if (sortColumn == DATE_COL) {
      // Dates are compared as strings, so entries at different times on the same day form one run.
      String currRowDate = dispRow.getDateAsString();
      String prevRowDate = prevRow.getDateAsString();
      if (currRowDate.equals (prevRowDate)) return false;
      else return true;
    } else if (sortColumn == PROJ_COL) {
      // The same project name under a different client starts a new run.
      String currRowProjName = dispRow.projInfo.getProjectName();
      String prevRowProjName = prevRow.projInfo.getProjectName();
      String currRowClntName = dispRow.projInfo.getClientName();
      String prevRowClntName = prevRow.projInfo.getClientName();
      if (currRowProjName.equals(prevRowProjName) &&
          currRowClntName.equals(prevRowClntName))
        return false;
      else
        return true;
    } else if (sortColumn == CLNT_COL) {
      String currRowClntName = dispRow.projInfo.getClientName();
      String prevRowClntName = prevRow.projInfo.getClientName();
      if (currRowClntName.equals(prevRowClntName)) return false;
      else return true;
    } else if (sortColumn == RATE_COL) {
      int currRowRate = dispRow.projInfo.getHourlyRate();
      int prevRowRate = prevRow.projInfo.getHourlyRate();
      if (currRowRate == prevRowRate) return false;
      else return true;
    } else if (sortColumn == MONY_COL) {
      int currRowMoney = dispRow.getMoney();
      int prevRowMoney = prevRow.getMoney();
      if (currRowMoney == prevRowMoney) return false;
      else return true;
    } else if (sortColumn == BILL_COL) {
      if (dispRow.getBillState() == prevRow.getBillState()) return false;
      else return true;
    } else
      return false;
  }

  /** Compare two date rows by the sortColumn parameter */
  private boolean comparesLess(int sortByColumn, int one, int two) {
    // Rows are presented by index into the row array:
    // 0 = date, next by name of project, then name of client
    // 1 = project, next by client, then date
    DisplayRow rowOne    = (DisplayRow) displayRows.elementAt(one);
    // one and two are displayRows positions, not table rows. The direction comes from the
    // sortAscending field, not from a parameter.
    DisplayRow rowTwo    = (DisplayRow) displayRows.elementAt(two);
    ProjectInfo projOne  = rowOne.projInfo;
    ProjectInfo projTwo  = rowTwo.projInfo;
    Date dateOne       = rowOne.getDate();
    Date dateTwo       = rowTwo.getDate();
    int compareVal;
    switch (sortByColumn) {
      case DATE_COL: // group records by date first, then by project, then by client
        compareVal = Utils.dateCompare(dateOne, dateTwo, sortAscending, true);
        if (compareVal == 0) // by project, then client
          compareVal = Utils.compareByProjThenClient(projOne, projTwo, sortAscending);
        return compareVal < 0;
      case PROJ_COL:  // group by projects first then by client, then by date
        compareVal = Utils.compareByProjThenClientThenDates(projOne, projTwo, 
                                                            dateOne, dateTwo, sortAscending);
        return compareVal < 0;
      case CLNT_COL:  // group by clients first then by project
        compareVal = Utils.compareByClientThenProj(projOne, projTwo, sortAscending);
        if (compareVal == 0)  // by date
          compareVal = Utils.dateCompare(dateOne, dateTwo, sortAscending, true);
        return compareVal < 0;
      case TIME_COL:  // group by time
        // Compares raw durations. Equal durations return false both ways.
        if (sortAscending)
          return(rowOne.getDuration() < rowTwo.getDuration());
        else // descending
          return(rowOne.getDuration() > rowTwo.getDuration());
      case RATE_COL:
        // Ties fall back to ordering by PROJ_COL (1), that is project, then client, then date.
        if (projOne.getHourlyRate() == projTwo.getHourlyRate())
          return comparesLess(1, one, two); // order by project if rate is the same
        if (sortAscending)
          return (projOne.getHourlyRate() < projTwo.getHourlyRate());
        else // descending
          return (projOne.getHourlyRate() > projTwo.getHourlyRate());
      case MONY_COL:
        // Same fallback to PROJ_COL ordering on equal amounts.
        if (rowOne.getMoney() == rowTwo.getMoney())
          return comparesLess(1, one, two); // order by project if amount is the same
        if (sortAscending)
          return rowOne.getMoney() < rowTwo.getMoney();
        else // descending
          return rowOne.getMoney() > rowTwo.getMoney();
      case BILL_COL:
        // Same fallback to PROJ_COL ordering on equal bill states.
        if (rowOne.getBillState() == rowTwo.getBillState())
          return comparesLess(1, one, two); // order by project if bill state is the same
        if (sortAscending)
          return rowOne.getBillState() < rowTwo.getBillState();
        else // descending
          return rowOne.getBillState() > rowTwo.getBillState();
        case OWNR_COL:
          // group by owner name first, next by project, client and date
          compareVal = Utils.stringCompare(projOne.getOwnerName(), projTwo.getOwnerName(), sortAscending);
          if (compareVal == 0)  // by project, client, date
            compareVal = Utils.compareByProjThenClientThenDates (projOne, projTwo, 
                                                                 dateOne, dateTwo, sortAscending);
          return compareVal < 0;
      // Any other column makes every pair compare as not less.
      default:
        // this is a programming error
        return false;
    }
  }

  private void quickSortSwap(int idx, int odx) {
    int temp = sortedIndexes[idx];
    sortedIndexes[idx] = sortedIndexes[odx];
    sortedIndexes[odx] = temp;
  }

  /**
   * Sorts sortedIndexes in place with a single-pass partition around a pivot. The sort is not
   * stable, and the recursion can go n levels deep.
   */
  private void quickSort(int lower, int upper) {
    int pivot;
    int m;
    if (lower < upper) {
      // The middle element is moved to the front as the pivot, so input that is already sorted
      // still splits evenly.
      quickSortSwap(lower, (upper + lower) / 2);
      pivot = sortedIndexes[lower];
      m = lower;
      for (int idx = lower + 1; idx <= upper;  idx++)
        if (comparesLess(sortColumn, sortedIndexes[idx], pivot)) {
          m++;
          quickSortSwap(m, idx);
        }
      // The pivot goes to slot m. Everything before it compared less, and everything after it did
      // not.
      quickSortSwap(lower, m);
      quickSort(lower, m - 1);
      quickSort(m + 1, upper);
    }
  }

  //--- end quicksort ----------------------------------------

  /** Bother!  Owner column means other table model columns line up differently, so we 
      need to regenerate the columns identifiers based on actual displayed order */
  void showOwnerColChanged() {
    // A structure change gives the table new columns. The ids are set again afterwards so that
    // getTotalValueAt can map model columns to view columns.
    super.fireTableStructureChanged();
    setColumnIds ();
  }

  /** Set the table column's identifiers so that we don't need to know the mapping between table model
      columns and actual displayed columns to work out correct and intuitive processing for totals etc */
  private void setColumnIds () {
    int numColumns = myColumnModel.getColumnCount();
    for (int col=0; col < numColumns; col++) {
      // The identifier is the model index, so getColumnIndex(identifier) still finds the column
      // after the user moves it. This assumes the columns are in model order at this moment.
      myColumnModel.getColumn(col).setIdentifier (new Integer(col));
    }
  }
  
  void setColumnModel (TableColumnModel columnModel) {
    myColumnModel = columnModel;
    setColumnIds ();
  }

  // AbstractTableModel overrides
  
  /** None of the table cells are editable */
  @Override
  public boolean isCellEditable(int rowIndex, int columnIndex) { return false; }

  @Override
  public int getRowCount() {
    if (displayIndexes == null) return 0;
    return displayIndexes.length;
  }

  /** All of our table cells are text */
  @Override
  public Class getColumnClass(int columnIndex) { return String.class; }

  @Override
  public int getColumnCount() { 
    if (ttProps.isOwnerColumnShown()) return NUM_COLUMNS_WITH_OWNER;
    else return NUM_COLUMNS_WITHOUT_OWNER;
  }
  
	/** @return "??" if column not recognized. */
	@Override
	public String getColumnName(int column) {
    switch(column) {
      case DATE_COL: return "Date";
      case PROJ_COL: return ttProps.projMoniker;
      case CLNT_COL: return ttProps.clntMoniker;
      case TIME_COL: return "Time / Description";
      case RATE_COL: return "Rate";
      case MONY_COL: return ttProps.currencySymbol;
      case BILL_COL: return "Billed";
      case OWNR_COL: return "Owner";
    }
    return "??";
	}
  
  private Object getTotalValueAt(int row, int modelColumnIndex) {
    DisplayRow dispRow = getDisplayRow(row);
    // let these cases be explicit:
    if (dispRow == null) return "";
    else if (modelColumnIndex == TIME_COL) { // time totals
      // Shown as "total | billed | unbilled", plus "| nonbillable" when allowNonbillable is set.
      String retStr = TimeMgmt.secondsToTimeStr(dispRow.totalTime, true, false);
      if (ttProps.dateViewShowTotalBreakdowns) {
        retStr += " | " + 
                  TimeMgmt.secondsToTimeStr(dispRow.billedTime, true, false) + " | " +
                  TimeMgmt.secondsToTimeStr(dispRow.unbilledTime, true, false);
        if (ttProps.allowNonbillable)
          retStr += " | " + 
                    TimeMgmt.secondsToTimeStr(dispRow.nonbillableTime, true, false);
      }
      return retStr;
    } else if (modelColumnIndex == MONY_COL) {
      // The second argument is true only when breakdowns are hidden, i.e. when the total is shown
      // alone.
      String retStr = TimeMgmt.moneyNumToStr(dispRow.moneyTotal, !ttProps.dateViewShowTotalBreakdowns);      
      if (ttProps.dateViewShowTotalBreakdowns)
        retStr += " | " +
                  TimeMgmt.moneyNumToStr(dispRow.moneyBilled, false) + " | " +
                  TimeMgmt.moneyNumToStr(dispRow.moneyUnbilled, false);
      return retStr;
    } else {
      // "Total:" or "Totals:" in the displayed column just left of the Time or Money column
      int viewColumnIndex = myColumnModel.getColumnIndex(new Integer(modelColumnIndex));
      // The label goes in whichever view column sits just left of Time or Money, wherever the user
      // has moved them.
      if (viewColumnIndex == myColumnModel.getColumnIndex(new Integer(TIME_COL)) - 1 ||
          viewColumnIndex == myColumnModel.getColumnIndex(new Integer(MONY_COL)) - 1) {
            if (ttProps.dateViewShowTotalBreakdowns) return " Totals:";
            else return " Total:";
      } else
        return "";
    }
  }

	@Override
	public Object getValueAt(int row, int column) {
    DisplayRow dispRow = getDisplayRow (row);
    if (dispRow == null) return "";
    if (dispRow.isTotal) return getTotalValueAt(row, column);
    ProjectInfo projInfo = dispRow.projInfo;
    BillableItem dateInfo = dispRow.dateInfo;
    switch (column) {
      case DATE_COL: 
        if (dispRow.isFlatRateRow)
          return TimeMgmt.dateToDayDateString(projInfo.getBeginDate());
        else
          return dateInfo.getStringDateWithDay();
      case PROJ_COL: return projInfo.getProjectName();
      case CLNT_COL: return projInfo.getClientName(); 
      case TIME_COL:
         if (dispRow.isFlatRateRow)
            return ttProps.flatRateName;
         else
            return dispRow.getTimeDisplayString();
      case RATE_COL:
        if (dispRow.isFlatRateRow) return projInfo.getHourlyRateStr(false); 
        // Time entries on a flat-rate project and expense items have no rate of their own, so they
        // show naString.
        if (projInfo.isFlatRate() || dateInfo instanceof ExpenseItem) // flat rate and expense has no rate
          return ttProps.naString;
        else // hourly rate - need a string in case is N/C or something odd  
          return projInfo.getHourlyRateStr(false); 
      case MONY_COL:    
        // A flat-rate row shows the fixed price held in the hourly-rate field.
        if (dispRow.isFlatRateRow)
          return projInfo.getHourlyRateStr(false);
        else
          return dateInfo.getMoneyString (true);
      case BILL_COL: return dispRow.getBillStateTerm(); // "billed" "non-billable" etc for us
      case OWNR_COL: return projInfo.getOwnerName();
    }
    return " ???";
	}
}

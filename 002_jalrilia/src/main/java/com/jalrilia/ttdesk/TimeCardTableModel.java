package com.jalrilia.ttdesk;

import java.awt.Color;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

final class TimeCardTableModel extends AbstractTableModel {
  
  
  /** One row of the time card table: an instance row, a flat rate
   *  row, or a total/subtotal row.
   */
  private static class DisplayRow {
    /** Instance row constructor. */
    DisplayRow(ProjectInfo projInfo_p, InstElement instInfo_p) {
      this.isTotal = false;
      this.isSubtotal = false;
      this.isFlatRateRow = false;
      this.projInfo = projInfo_p;
      this.instInfo = instInfo_p;
      this.total = -1;
      this.moneyTotal = 0;
    }

    /** Flat rate row constructor. */
    DisplayRow(ProjectInfo projInfo_p) {
      this.isTotal = false;
      this.isSubtotal = false;
      this.isFlatRateRow = true;
      this.projInfo = projInfo_p;
      this.instInfo = null;
      this.total = -1;
      this.moneyTotal = projInfo_p.getHourlyRate();
    }

    /** Total row constructor. */
    DisplayRow(int total_p, boolean isSubtotal_p) {
      this.isTotal = true;
      this.isSubtotal = isSubtotal_p;
      this.isFlatRateRow = false;
      this.projInfo = null;
      this.instInfo = null;
      this.total = total_p;
      this.moneyTotal = 0;
    }

    /** Flags this instance as being billed. */
    void setBilled() {
      // Must not be called on a total row, where both references are null; markInstancesAsBilled
      // skips those.
      if (this.isFlatRateRow)
        this.projInfo.setIsFlatRateBilled(true);
      else
        this.instInfo.setBilled(true);
    }
    
    /** Returns the date of this object. */
    Date getDate() {
      // A flat-rate row is dated by its project's begin date, which init checks against the date
      // range.
      if (this.isFlatRateRow)
        return this.projInfo.getBeginDate();
      return this.instInfo.getStartTime();
    }
    
    /** Returns the date of this object as a short string. */
    String getDateAsString() {
      if (this.isFlatRateRow)
        return TimeMgmt.dateToMediumString(this.projInfo.getBeginDate());
      return this.instInfo.getStringDateShort();
    }
    
    /** Returns the duration of this object. */
    int getDuration() {
      // Flat-rate rows add no time to totals.
      if (this.isFlatRateRow)
        return 0;
      return this.instInfo.getDuration();
    }
    
    /** Returns the rounded duration of this object. */
    int getRoundedDuration() {
      if (this.isFlatRateRow)
        return 0;
        
      return this.instInfo.getRoundedDuration();
    }
    
    /** Returns the amount of money represented by this row
     *  object.  Not valid for total and subtotal rows.
     */
    int getMoney() {
      // For a flat-rate project the hourly rate holds the flat amount, which is what this row adds
      // to money totals.
      if (this.isFlatRateRow)
        return this.projInfo.getHourlyRate();
      return this.instInfo.getMoney();
    }
    
    /** The same entry: init builds new rows on the same project and instance objects. */
    public boolean equals(Object other) {
      return (other instanceof DisplayRow) && !this.isTotal
        && (this.projInfo == ((DisplayRow) other).projInfo)
        && (this.instInfo == ((DisplayRow) other).instInfo);
    }
    
    public int hashCode() {
      return System.identityHashCode(this.projInfo) ^ System.identityHashCode(this.instInfo);
    }
    
    /** True if this is a total row. */
    final boolean isTotal;
    /** True if this is a subtotal row. */
    final boolean isSubtotal;
    /** True if this is a flat rate row. */
    final boolean isFlatRateRow;
    /** The total, if this is a total row. */
    int total;
    /** The money total, if this is a total row. */
    int moneyTotal;

    /** The ProjectInfo reference. */
    final ProjectInfo projInfo;

    /** The InstInfo reference. */
    final InstElement instInfo;

  } /* end private class DisplayRow */
  
  
  /** Column number of the DATE column. */
  final static int DATE_COL = 0;
  
  /** Column number of the PROJECT column. */
  final static int PROJ_COL = 1;
  
  /** Column number of the CLIENT column. */
  final static int CLNT_COL = 2;
  
  /** Column number of the TIME column. */
  final static int TIME_COL = 3;
  
  /** Column number of the NOTE column. */
  final static int NOTE_COL = 4;
  
  /** Column number of the RATE column. */
  final static int RATE_COL = 5;
  
  /** Column number of the MONEY column. */
  final static int MONY_COL = 6;
  
  /** Column number of the OWNER column. */
  final static int OWNR_COL = 7;
  
  /** Number of columns with money. */
  final static int NUM_COLUMNS_WITH_MONEY = 7;
  
  /** Number of columns without money. */
  final static int NUM_COLUMNS_WITHOUT_MONEY = 5;
  
  
  /** Number of columns. */
  private int numberOfColumns;
  
  
  /** Vector of DisplayRows. */
  Vector displayRows = new Vector();

  /** Array that holds indexes into the displayRows vector.
   *  This array is sorted.
   */
  private int[] sortedIndexes = null;
  
  /** Array that holds the order of the rows to be displayed. */
  private int[] displayIndexes = new int[0];
  
  /** Last column we sorted by. */
  private int sortColumn = DATE_COL;
  
  /** The direction of the sort. */
  private boolean sortAscending = true;
  
  
  /** Assigned in setColumnModel(). */
  private TableColumnModel myColumnModel = null;
  
  
  /** The TimeTrackerData object associated with this table. */
  private TimeTrackerData ttData;

  /** The associated TimeTrackerProperties object. */
  private TimeTrackerProperties ttProps = null;
  
  /** The list of projects.  This variable is assigned during
   *  the init function, so the table displays a stable copy
   *  of the project list.
   */
  private ProjectData projData = null;
  

  /** Stores the selected row (if any), so we can reselect
   *  that value when we get a table change event.
   */
  private DisplayRow savedDisplayRow = null;  
  
  
  /** The sole constructor. */
  TimeCardTableModel(TimeTrackerData ttData_p) {
    ttData = ttData_p;
    ttProps = ttData.getProperties();
    setNumberOfColumns(false);
  }
  
  
  /** Initalizes the table model with a stable copy of the
   *  project list to be displayed in the table.
   *  The parameters specify what data to display; a clientId
   *  of -2 selects all clients.
   */
  void init(JTable myTable, Date loDate, Date hiDate,
            int clientId, ProjectInfoSet projInfoSet,
            String ownerName) {
    // A null clone returns before displayRows and sortedIndexes are touched, so the rows from the
    // previous init stay shown.
    this.projData = this.ttData.getProjectDataClone();
    if (this.projData == null)
      return;
    
    long sLoDate = loDate.getTime();
    // Stretches hiDate to the last millisecond of its day. 24*3600000 = 86,400,000 ms, so a hiDate
    // at midnight gives a bound 86,399,999 ms later. The product fits in an int before the cast.
    long sHiDate = hiDate.getTime() + (long)(24*3600000) - 1;
    
    this.displayRows = new Vector();
    int idx;
    for (idx = 0; idx < this.projData.getNumProjects(); idx++) {
      ProjectInfo projInfo = this.projData.getProjectAt(idx);

      // A clientId of -2 selects all clients, and a null projInfoSet or ownerName applies no
      // filter on that field. Flat-rate projects are skipped entirely unless the properties
      // include them.
      if ( (projInfo.isFlatRate()
            && (!this.ttProps.timeCardIncludeFlatRates))
          || ((clientId != -2)
              && (clientId != projInfo.getClientId()))
          || ((projInfoSet != null) && (!projInfoSet.contains(projInfo)))
          || ((ownerName != null) && (!ownerName.equals(projInfo.getOwnerName()))) )
        continue;
    
      // An unbilled flat-rate charge dated in the range precedes its project's instances in the
      // unsorted order.
      if (projInfo.isFlatRate() && !projInfo.isFlatRateBilled()
          && (projInfo.getBeginDate().getTime() >= sLoDate)
          && (projInfo.getBeginDate().getTime() < sHiDate))
        this.displayRows.addElement(new DisplayRow(projInfo));
    
      Enumeration instances = projInfo.getInstances();
      while (instances.hasMoreElements()) {
        InstElement instInfo = (InstElement)(instances.nextElement());
        // Unbilled instances always qualify, and nonbillable ones only when the properties say so.
        // The start time must lie in [sLoDate, sHiDate).
        if ( (instInfo.isUnbilled()
              || (this.ttProps.timeCardIncludeNonbillable
                  && instInfo.isNonbillable()))
            && (instInfo.getStartTime().getTime() >= sLoDate)
            && (instInfo.getStartTime().getTime() < sHiDate) )  {

          this.displayRows.addElement(
              new DisplayRow(projInfo, instInfo));
        }
      }
    }

    // sortedIndexes starts as the identity over the real rows. Its length marks where real rows
    // end in displayRows; insertTotals appends total rows past that point and trims back to it.
    this.sortedIndexes = new int[this.displayRows.size()];
    for (idx = 0; idx < this.sortedIndexes.length; idx++)
      this.sortedIndexes[idx] = idx;
    // Reuses the sort saved in the properties; this also inserts totals and fires the data-changed
    // event.
    this.sortByColumn(this.ttProps.timeCardSortColumn,
                      this.ttProps.timeCardSortAscending);
  } //init()
  
  
  /** Saves the selected row so the model can set the correct
   *  selection after getting a table changed event.  The method
   *  getIndexOfSavedRow() is called to determine the actual
   *  index of the row.  Call this method before the model
   *  gets any table changes, and call getIndexOfSavedRow() after
   *  getting the table changed event.
   */
  void saveRow(int rowToSave) {
    // Keeps the DisplayRow object itself. The later lookup matches by its project and instance, so
    // an instance or flat-rate row is found again after a resort or after init rebuilds
    // displayRows. A total row is rebuilt by insertTotals and then yields -1.
    this.savedDisplayRow = this.getDisplayRow(rowToSave);
  }
  
  
  /** Determines and returns the index of the row that matches the
   *  value passed when {@link #saveRow} was called.  This method
   *  must be called <b>after</b> the model receives the table
   *  changed event.
   */
  int getIndexOfSavedRow() {
    if (this.savedDisplayRow == null)
      return -1;
    
    int idx;
    for (idx = 0; idx < this.displayIndexes.length; idx++) {
      if (this.savedDisplayRow.equals(this.getDisplayRow(idx)))
        return idx;
    }
    return -1;
  }
  
  
  /** Returns the DisplayRow object at the given position in
   *  the sorted order, or null if out of range.
   */
  private DisplayRow getIndexedRow(int idx) {
    // idx is a sort position over real rows only, so total rows are never returned here.
    if ((idx < 0) || (idx >= this.sortedIndexes.length))
      return null;

    return (DisplayRow)(this.displayRows.elementAt(this.sortedIndexes[idx]));
  }


  /** Returns true if the display row at the corresponding
   *  row is a totals row.
   */
  boolean isDisplayRowATotalRow(int row) {
    DisplayRow dispRow = this.getDisplayRow(row);
    return (dispRow != null) && dispRow.isTotal;
  }


  /** Returns the DisplayRow object that corresponds to
   *  the index of the row to display.
   */
  private DisplayRow getDisplayRow(int idx) {
    // idx is a view row, total rows included. Any failure is logged and treated like an
    // out-of-range row.
    try {
      if ((idx < 0) || (idx >= this.displayIndexes.length))
        return null;

      return (DisplayRow)(this.displayRows.elementAt(this.displayIndexes[idx]));
    }
    catch (Throwable th) {
      InerTrak.logMajorError(th, "TCTM.gDR", this);
    }
    return null;
  }
  
  
  /** Sweeps the data in this table model and marks each
   *  InstInfo object as billed.
   */
  void markInstancesAsBilled() {
    int idx;
    for (idx = 0; idx < this.displayIndexes.length; idx++) {
      DisplayRow dispRow = this.getDisplayRow(idx);
      // Total rows have nothing to mark. A flat-rate row marks its project's flat rate as billed.
      if ((dispRow != null) && (!dispRow.isTotal))
        dispRow.setBilled();
    }
  }
  
  
  /** Returns the text color to display if a cell was selected
   *  on the given row.  The row is the view row.
   */
  Color getTextColorAt(int row) {
    DisplayRow dispRow = this.getDisplayRow(row);
    if (dispRow == null)
      return null;
    // Only total rows lack a project.
    if (dispRow.projInfo == null)
      return null;   // totals rows will be black
    return dispRow.projInfo.getTextColor();
  }
  
  
  /** Returns the current sort column. */
  int getSortBy() {
    return this.sortColumn;
  }
  
  
  /** Returns the direction of the sort. */
  boolean isAscending()  {
    return this.sortAscending;
  }
  
  
  /** Toggles whether we show time card total/subtotals or not. 
   *  So we can tell the user whether we're showing or removing
   *  totals/subtotals, this method fires the table data changed
   *  event.
   */
  synchronized void toggleIncludeTotals() {
    // The sort order is kept; only the total rows are rebuilt for the new setting.
    if (this.ttProps == null)
      return;
    this.ttProps.timeCardIncludeSubtotals
        = !this.ttProps.timeCardIncludeSubtotals;
    
    MainFrame.setWaitCursor();
    try {
      this.insertTotals(this.ttProps.timeCardIncludeSubtotals);
      super.fireTableDataChanged();
    }
    finally {
      MainFrame.setDefaultCursor();
    }
  }
  
  
  /** Sorts this time card by any column. */
  void sortByColumn(int column, boolean ascending) {
    // With no real rows the table shows nothing, not even a Total row.
    if ( (this.ttProps == null)
        || (this.sortedIndexes == null)
        || (this.sortedIndexes.length < 1) ) {
      this.displayIndexes = new int[0];
      super.fireTableDataChanged();
      return;
    }
    
    MainFrame.setWaitCursor();
    try {
      // Stored in the properties so the next init sorts the same way. sortColumn and sortAscending
      // must be set before quickSort, since comparesLess and sortKeyChanged read them.
      this.ttProps.timeCardSortColumn = column;
      this.ttProps.timeCardSortAscending = ascending;
      this.sortColumn = column;
      this.sortAscending = ascending;
      this.quickSort(0, this.sortedIndexes.length - 1);
  
      // Subtotals split where the key changes between neighbouring sorted rows, so totals can only
      // be built after sorting.
      this.insertTotals(this.ttProps.timeCardIncludeSubtotals);
      super.fireTableDataChanged();
    }
    finally {
      MainFrame.setDefaultCursor();
    }
  } //sortByColumn(column, ascending)
  
  
  /** Inserts total rows into the displayIndexes array.
   *  We have three numbers we need to think about:
   *    * sortedIndexes.length gives us the number of rows we'll display
   *    * displayRows.size gives us the total number of rows in the
   *      displayRows array.
   *    * displayIndexes.length gives us the number of rows actually
   *      displayed by the table.
   */
  private synchronized void insertTotals(boolean includeSubtotals) {
    int ddx, idx;
    int total, subtotal;
    
    if ((this.sortedIndexes == null) || (this.sortedIndexes.length == 0)) return;
    
    /* Remove any total rows we previously appended to the
     * end of the displayRows list.  (Keep in mind the display
     * rows vector starts with an array of actual rows.)
     */
    while (this.sortedIndexes.length < this.displayRows.size())
      this.displayRows.removeElementAt(this.sortedIndexes.length);
    
    /* The number of rows we'll display is the worst case
     * if we have a total, subtotal and subtotal before
     * each row.  Well allocate that number even if we don't
     * need nearly that much.
     */
    int[] newDisplayIndexes = new int[(this.sortedIndexes.length * 2) + 1];
    
    // Subtotals can precede only rows 1 to n-1, because sortKeyChanged is false for row 0. The
    // most entries are therefore (n-1) subtotals + n rows + 1 final subtotal + 1 total = 2n+1. For
    // n = 3 that is 7.
    ddx = 0;
    total = subtotal = 0;
    for (idx = 0; idx < this.sortedIndexes.length; idx++) {
      // The subtotal and total values passed to these constructors are not the shown ones:
      // computeTimeAndMoneyTotals below overwrites every total row's time and money.
      if (includeSubtotals && this.sortKeyChanged(idx)) {
        // The new row's index is the vector size before addElement, which is the slot it is
        // appended to.
        newDisplayIndexes[ddx++] = this.displayRows.size();
        this.displayRows.addElement(new DisplayRow(subtotal, true));
        subtotal = 0;
      }
      newDisplayIndexes[ddx++] = this.sortedIndexes[idx];
      
      DisplayRow dispRow = this.getIndexedRow(idx);
      total += dispRow.getRoundedDuration();
    }
    if (includeSubtotals) {
      newDisplayIndexes[ddx++] = this.displayRows.size();
      this.displayRows.addElement(new DisplayRow(subtotal, true));
    }
    newDisplayIndexes[ddx++] = this.displayRows.size();
    this.displayRows.addElement(new DisplayRow(total, false));
    
    this.displayIndexes = new int[ddx];
    for (idx = 0; idx < ddx; idx++)
      this.displayIndexes[idx] = newDisplayIndexes[idx];

    // Must run after displayIndexes is replaced, since it walks the new view order to fill in the
    // total rows.
    this.computeTimeAndMoneyTotals(false);
  } //insertTotals()

  
  /** Sets the number of columns in this table.  We handle these
   *  options:
   *  <br>&nbsp;&nbsp; INCLUDE_MONEY
   */
  private void setNumberOfColumns(boolean fireChange) {
    // Seven columns show model columns 0 to 6; five show 0 to 4, leaving out Rate and Money.
    if (this.ttProps.timeCardIncludeMoney)
      this.numberOfColumns = NUM_COLUMNS_WITH_MONEY;
    else
      this.numberOfColumns = NUM_COLUMNS_WITHOUT_MONEY;

    if (fireChange) {
      // With JTable's default auto-created columns, this rebuilds the table columns in model order
      // and drops both the earlier move and the identifiers, so both are redone here.
      // myColumnModel must already be set; the constructor passes false because it is still null
      // then.
      super.fireTableStructureChanged();
      if (this.ttProps.timeCardIncludeMoney) {
        // Moves Note from view position 4 to 6, giving Date, Project, Client, Time, Rate, Money,
        // Note.
        this.myColumnModel.moveColumn(NOTE_COL, MONY_COL);
      }
      this.setColumnIds();
    }
  }
  
  
  /** Toggles whether we show the money columns or not, by
   *  changing the number of columns.
   */
  void toggleIncludeMoney() {
    if (this.ttProps == null)
      return;
    this.ttProps.timeCardIncludeMoney = !this.ttProps.timeCardIncludeMoney;
    this.setNumberOfColumns(true);
  }


  /** Works down the columns of the table, and computes the 
   *  totals and subtotals of all money fields and time fields.
   *  The current values must be setup prior to calling this
   *  method.  Pass "true" if we should fire the table change
   *  event.
   */
  void computeTimeAndMoneyTotals(boolean fireTableChange) {
    int idx;
    
    int money;
    int moneyTotal = 0;
    int moneySubtotal = 0;

    int time;
    int timeTotal = 0;
    int timeSubtotal = 0;

    if (this.displayIndexes == null)
      return;

    // Durations are in seconds. View rows 3600, 7200, subtotal, 1800, subtotal, total give
    // subtotals of 10800 and 1800 and a total of 12600. Subtotal sums reset after each subtotal
    // row; the running total resets only at the total row.
    for (idx = 0; idx < this.displayIndexes.length; idx++) {
      DisplayRow dispRow = this.getDisplayRow(idx);
      if (dispRow.isTotal) {
        if (dispRow.isSubtotal) {
          dispRow.moneyTotal = moneySubtotal;  moneySubtotal = 0;
          dispRow.total = timeSubtotal;        timeSubtotal = 0;
        }
        else {
          dispRow.moneyTotal = moneyTotal;  moneyTotal = 0;
          dispRow.total = timeTotal;        timeTotal = 0;
        }
      }
      else {
        money = dispRow.getMoney();
        time = dispRow.getRoundedDuration();
        moneyTotal += money;
        timeTotal += time;
        moneySubtotal += money;
        timeSubtotal += time;
      }
    }
    
    if (fireTableChange)
      super.fireTableDataChanged();
  } //computeTimeAndMoneyTotals()
  
  
  /** Returns true if the row passed makes a sort change. */
  boolean sortKeyChanged(int row) {

    // row is a sort position over real rows only. Row 0 has no predecessor and never starts a
    // group.
    DisplayRow dispRow = this.getIndexedRow(row);
    DisplayRow prevRow = this.getIndexedRow(row - 1);
    
    if ( (dispRow == null) || (prevRow == null) )
      return false;

    // Columns not listed below, such as Note, never start a new group, so they get no subtotals.
    if (this.sortColumn == OWNR_COL) {
      String currRowOwner = dispRow.projInfo.getOwnerName();
      String prevRowOwner = prevRow.projInfo.getOwnerName();

      if ((currRowOwner.equals(prevRowOwner)))
        return false;
    }
    else if (this.sortColumn == PROJ_COL) {
      String currRowProjName = dispRow.projInfo.getProjectName();
      String prevRowProjName = prevRow.projInfo.getProjectName();
      String currRowClntName = dispRow.projInfo.getClientName();
      String prevRowClntName = prevRow.projInfo.getClientName();

      // Both project and client names must match to stay in one group, in line with the
      // project-then-client sort.
      if ((currRowProjName.equals(prevRowProjName))
          && (currRowClntName.equals(prevRowClntName)))
        return false;
    }
    else if (this.sortColumn == CLNT_COL) {
      String currRowClntName = dispRow.projInfo.getClientName();
      String prevRowClntName = prevRow.projInfo.getClientName();
      
      if ((currRowClntName.equals(prevRowClntName)))
        return false;
    }
    else if (this.sortColumn == DATE_COL) {
      // Dates are compared as printed day strings, so rows from the same day group together
      // whatever their times.
      String currRowDate = dispRow.getDateAsString();
      String prevRowDate = prevRow.getDateAsString();
      
      if (currRowDate.equals(prevRowDate))
        return false;
    }
    else if (this.sortColumn == TIME_COL) {
      int currRowDur = dispRow.getDuration();
      int prevRowDur = prevRow.getDuration();
      
      if (currRowDur == prevRowDur)
        return false;
    }
    else if (this.sortColumn == RATE_COL) {
      int currRowRate = dispRow.projInfo.getHourlyRate();
      int prevRowRate = prevRow.projInfo.getHourlyRate();

      if (currRowRate == prevRowRate)
        return false;
    }
    else if (this.sortColumn == MONY_COL) {
      int currRowMoney = dispRow.getMoney();
      int prevRowMoney = prevRow.getMoney();

      if (currRowMoney == prevRowMoney)
        return false;
    }
    else
      return false;
    
    return true;
  } //sortKeyChanged()
  
  
  /** Returns true if row one sorts before row two, respecting
   *  the column number passed.
   */
  private boolean comparesLess(int sortByColumn, int one, int two) {
    // one and two are indexes into displayRows, not sort positions. sortAscending is passed to the
    // tie-breaks as well.
    DisplayRow rowOne = (DisplayRow)(this.displayRows.elementAt(one));
    DisplayRow rowTwo = (DisplayRow)(this.displayRows.elementAt(two));
    
    ProjectInfo projOne = rowOne.projInfo;
    ProjectInfo projTwo = rowTwo.projInfo;
    
    Date dateOne = rowOne.getDate();
    Date dateTwo = rowTwo.getDate();
    
    int compareVal;
    switch (sortByColumn) {
      
      case DATE_COL:
        compareVal = Utils.dateCompare(dateOne, dateTwo, this.sortAscending, true);
        if (compareVal == 0) {
          compareVal = Utils.compareByProjThenClient(projOne, projTwo, this.sortAscending);
        }
        return (compareVal < 0);
      
      case PROJ_COL:
        compareVal = Utils.compareByProjThenClientThenDates(
            projOne, projTwo, dateOne, dateTwo, this.sortAscending);

        return (compareVal < 0);
      
      case CLNT_COL:
        compareVal = Utils.compareByClientThenProj(projOne, projTwo, this.sortAscending);
        if (compareVal == 0) {
          compareVal = Utils.dateCompare(dateOne, dateTwo, this.sortAscending, true);
        }
        return (compareVal < 0);
      
      case OWNR_COL:
        compareVal = Utils.stringCompare(projOne.getOwnerName(), projTwo.getOwnerName(),
                                         this.sortAscending);
        if (compareVal == 0) {
          compareVal = Utils.compareByProjThenClientThenDates(
              projOne, projTwo, dateOne, dateTwo, this.sortAscending);
        }
        return (compareVal < 0);
      
      // Equal durations have no tie-break, so their order after sorting is not fixed.
      case TIME_COL:
        if (this.sortAscending)
          return (rowOne.getDuration() < rowTwo.getDuration());
        return (rowOne.getDuration() > rowTwo.getDuration());
      
      case RATE_COL:
        // Equal rates fall back to project order.
        if (projOne.getHourlyRate() == projTwo.getHourlyRate())
          return this.comparesLess(PROJ_COL, one, two);

        if (this.sortAscending)
          return (projOne.getHourlyRate() < projTwo.getHourlyRate());
        return (projOne.getHourlyRate() > projTwo.getHourlyRate());

      case MONY_COL:
        // Equal amounts fall back to project order.
        if (rowOne.getMoney() == rowTwo.getMoney())
          return this.comparesLess(PROJ_COL, one, two);

        if (this.sortAscending)
          return (rowOne.getMoney() < rowTwo.getMoney());
        return (rowOne.getMoney() > rowTwo.getMoney());
        
      // Note and unknown columns compare as equal.
      default:
        return false; // shouldn't get here ...
    } //switch(sortColumn)
  } //comparesLess


  /** Swaps two items in the sortedIndexes. */
  private void quickSortSwap(int idx, int odx) {
    int temp = this.sortedIndexes[idx];
    this.sortedIndexes[idx] = this.sortedIndexes[odx];
    this.sortedIndexes[odx] = temp;
  }


  /** Sorts the sortedIndexes. */
  private void quickSort(int lower, int upper) {
    int m;
    int idx;
    int pivot;

    if (lower >= upper) return;

    /* Select the pivot index as the middle element. */
    this.quickSortSwap(lower, (upper + lower) / 2);

    // pivot is a displayRows index, the value being compared, not a position.
    pivot = this.sortedIndexes[lower];
    m = lower;

    /* At this point, the interval from lower+1 to m is empty.
     * Exchange elements until the interval to the right of
     * index m is empty.
     */
    for (idx = lower + 1; idx <= upper; idx++)
      if (this.comparesLess(this.sortColumn, this.sortedIndexes[idx], pivot)) {
        // Positions lower+1 to m hold rows that sort before the pivot.
        m++;
        this.quickSortSwap(m, idx);
      }
  
    /* Move the pivot element between the two partial intervals. */
    this.quickSortSwap(lower, m);
  
    /* Process the two partial intervals. */
    this.quickSort(lower, m - 1);
    this.quickSort(m + 1, upper);
  } //quickSort


  /** Sets the column ids for all of the columns.  The values assigned
   *  are their default model columns.  If the table is rearranged later,
   *  the view index can be determined from the model index.
   */
  private void setColumnIds() {
    // Identifiers are Integer model indexes. getTotalValueAt finds a column's view position with
    // getColumnIndex(new Integer(model)), relying on Integer equality by value.
    int idx;
    int numColumns = this.myColumnModel.getColumnCount();
    for (idx = 0; idx < numColumns; idx++)
      this.myColumnModel.getColumn(idx).setIdentifier(
          new Integer(this.myColumnModel.getColumn(idx).getModelIndex()));
  }


  /** Sets the column model that corresponds with this table model. */
  void setColumnModel(TableColumnModel columnModel) {
    this.myColumnModel = columnModel;
    this.setColumnIds();
  }
  

  // ============================================================
  // ================= BEGIN MODEL FUNCTIONS ====================
  // ============================================================


  /** Returns false, as this is a read-only table model. */
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    return false;
  }
  

  /** Asks the table for the number of rows. */
  public int getRowCount() {
    if (this.displayIndexes == null)
      return 0;
    return this.displayIndexes.length;
  }
  

  /** Tells jtable that all the fields are strings. */
  public Class getColumnClass(int columnIndex) {
    return String.class;
  }
  
  
  /** Returns the number of columns. */
  public int getColumnCount() {
    return this.numberOfColumns;
  }
  

  public String getColumnName(int column) {
    switch (column) {
      case DATE_COL: return "Date";
      case PROJ_COL: return this.ttProps.projMoniker;
      case CLNT_COL: return this.ttProps.clntMoniker;
      case TIME_COL: return "Time";
      case NOTE_COL: return "Note";
      case RATE_COL: return "Rate";
      case MONY_COL: return this.ttProps.currencySymbol;
      case OWNR_COL: return "Owner";
      default: return "??";
    }
  }
  
  
  /** Called if the user tried to get the value of a total row.
   *  This function returns a value depending on the column
   *  index.
   */
  private Object getTotalValueAt(int row, int modelColumnIndex) {
    DisplayRow dispRow = this.getDisplayRow(row);
    if (dispRow == null)
      return "";

    // Time and Money are answered before the view lookup, so the label never lands in them.
    if (modelColumnIndex == TIME_COL)
      return TimeMgmt.secondsToTimeStr(dispRow.total, true, false);

    if (modelColumnIndex == MONY_COL)
      return TimeMgmt.moneyNumToStr(dispRow.moneyTotal, true);

    // The label goes in the view column just left of Time or of Money, wherever those columns sit
    // in the view. Without money, MONY_COL (6) is not <= 5, moneyColumnIndex stays -1, and only
    // the Time neighbour is labelled. With money in the default order Date, Project, Client, Time,
    // Rate, Money, Note, Client and Rate show the label.
    int viewColumnIndex = this.myColumnModel.getColumnIndex(
        new Integer(modelColumnIndex));
    int timeColumnIndex = this.myColumnModel.getColumnIndex(new Integer(TIME_COL));
    int moneyColumnIndex = -1;
    if (MONY_COL <= this.getColumnCount())
      moneyColumnIndex = this.myColumnModel.getColumnIndex(new Integer(MONY_COL));
    if ( (viewColumnIndex != (timeColumnIndex - 1))
        && (viewColumnIndex != (moneyColumnIndex - 1)) )
      return "";

    if (dispRow.isSubtotal)
      return " Subtotal:";
    else
      return " Total:";
  } //getTotalValueAt()
  
  
  /** Asks the table for the value of a field based on the row and column index. */
  public Object getValueAt(int row, int column) {
    
    DisplayRow dispRow = this.getDisplayRow(row);
    if (dispRow == null)
      return "";
    
    // JTable passes model column indexes, which the switch below relies on.
    if (dispRow.isTotal)
      return this.getTotalValueAt(row, column);
    
    ProjectInfo projInfo = dispRow.projInfo;
    InstElement instInfo = dispRow.instInfo;

    switch (column) {

      case DATE_COL:
        if (dispRow.isFlatRateRow)
          return TimeMgmt.dateToDayDateString(projInfo.getBeginDate());
        return instInfo.getStartDateWithDay();
      
      case PROJ_COL:
        return projInfo.getProjectName();
      
      case CLNT_COL:
        return projInfo.getClientName();
      
      case TIME_COL:
        // Flat-rate rows carry no time, so the flat rate name fills the cell.
        if (dispRow.isFlatRateRow)
          return this.ttProps.flatRateName;
        else
          return TimeMgmt.secondsToTimeStr(dispRow.getDuration(), true, false);
      
      case NOTE_COL:
        if (dispRow.isFlatRateRow)
          return projInfo.getNoteText(true);
        else
          return instInfo.getNoteText(true);
      
      case RATE_COL:
          // A flat-rate row shows its flat amount, held in the hourly rate. Instances of a
          // flat-rate project show naString.
          if (dispRow.isFlatRateRow)
            return projInfo.getHourlyRateStr(false);
          else if (projInfo.isFlatRate())
            return this.ttProps.naString;
          else
            return projInfo.getHourlyRateStr(false);
          
      case MONY_COL:
        if (dispRow.isFlatRateRow)
          return projInfo.getHourlyRateStr(false);
        else
          return instInfo.getMoneyString(true);
        
      case OWNR_COL:
        return projInfo.getOwnerName();

      default:
        return " ???";
    }
  } //getValueAt

  
} /* end class TimeCardTableModel */

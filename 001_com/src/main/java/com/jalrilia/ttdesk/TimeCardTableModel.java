package com.jalrilia.ttdesk;

import java.awt.Color;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

/** Custom table model for the content of the time card */
final class TimeCardTableModel extends AbstractTableModel {
    /**
     * Model column indexes. 0 to 4 always exist; 5 and 6 exist only while money columns are shown.
     * The _ALT names share the values of COL_OWNER and COL_RATE.
     */
    static final int COL_DATE = 0;
    static final int COL_PROJECT = 1;
    static final int COL_CLIENT = 2;
    static final int COL_TIME = 3;
    static final int COL_NOTE = 4;
    static final int COL_RATE = 5;
    static final int COL_CURRENCY = 6;
    static final int COL_OWNER = 7;
    static final int COL_OWNER_ALT = 7;
    static final int COL_RATE_ALT = 5;
    
    private int columnCount;
    /**
     * Data rows occupy indexes 0 to sortedOrder.length - 1. Subtotal and summary rows are appended
     * after them by rebuildRows and trimmed off again on the next rebuild.
     */
    Vector rows = new Vector();
    /**
     * Permutation of data row indexes in sort order; null until the first reload.
     */
    private int[] sortedOrder = null;
    /**
     * Indexes into rows in display order, including subtotal and summary rows; table row numbers
     * index this array.
     */
    private int[] visibleOrder = new int[0]; // rows visible in table

    private int sortColumn = COL_DATE;
    private boolean sortAscending = true;

    private TableColumnModel columnModel = null;
    private ProjectCollection tracker;
    private TimeTrackerProperties properties = null;
    private ProjectList projectList = null;
    
    /**
     * Kept across reloads and matched with equals in findSelectedRow.
     */
    private TimeCardRow selectedRow = null; // saved selected row when reloading

    TimeCardTableModel(ProjectCollection tracker) {
        this.tracker = tracker;
        this.properties = tracker.getProperties();
        // false because the column model is not set yet, and updateColumns(true) needs it.
        updateColumns(false);
    }

    /** 
      * Load all billable and non-billable project data to the table model.
      * @param table a reference to the parent JTable which uses this model
      * @param startDate starting date for data to display
      * @param endDate ending date for data to display
      */
    void reload(JTable table, Date startDate, Date endDate,
        int typeId, ProjectFilter milestones, String clientName) {

        projectList = tracker.cloneProjectData();
        // With no project data, the previous rows and order stay in place.
        if (projectList == null)
            return;

        long msStart = startDate.getTime();
        // 86,399,999 ms is one day less one millisecond, so with endDate at midnight the range
        // runs to the end of that day. The test below excludes msEnd itself.
        long msEnd = endDate.getTime() + 86399999L;

        rows = new Vector();

        for (int j = 0; j < projectList.size(); ++j) {
            Project proj = projectList.getProject(j);

            // Flat-rate projects are included only when enabled. A typeId of -2 means any type,
            // and a null milestone filter or client name matches all. The client is compared with
            // the project description.
            if ((proj.isFlatRate() == false || properties.timeCardIncludeFlatRates)
                && (typeId == -2 || typeId == proj.getTypeId())
                && (milestones == null || milestones.containsTask(proj))
                && (clientName == null || clientName.equals(proj.getDescription())))
            {
                // Create row for flat rate task
                if (proj.isFlatRate()) {
                    rows.addElement(new TimeCardRow(proj));
                }

                // Look through all timer instances in the project and add rows
                // for those that occur within the specified time range

                Enumeration tasks = proj.taskEnumeration();

                // A flat-rate project gets its own row plus a row for each matching timer entry.
                while (tasks.hasMoreElements()) {
                    TimerInstance task = (TimerInstance) tasks.nextElement();

                    // Non-billable entries appear only when the property allows them.
                    if ((task.isBillable() || (properties.timeCardIncludeNonbillable
                        && task.isNonBillable()))
                        && task.getLocalDate().getTime() >= msStart
                        && task.getLocalDate().getTime() < msEnd)
                    {
                        rows.addElement(new TimeCardRow(proj, task));
                    }
                }
            }
        }

        // Add and sort an index for each row in the table
        sortedOrder = new int[rows.size()];
        // Start from the identity order; sortBy permutes sortedOrder, never rows.
        for (int j = 0; j < sortedOrder.length; ++j) {
            sortedOrder[j] = j;
        }

        // Uses the saved sort settings so a reload keeps the last sort chosen.
        sortBy(properties.timeCardSortColumn,
                properties.timeCardSortAscending);
    }

    /** 
      * Save selected row, to be retreived after model is reloaded.
      * @param rowIndex the row index in the table
      */
    void selectRow(int rowIndex) {
        // Stores the row object, not its index, so the selection can be found again after sorting
        // or subtotals move it.
        selectedRow = visibleRow(rowIndex);
    }

    /** 
      * Find the row matching the selected row.  If none has been selected,
      * return -1.
      */
    int findSelectedRow() {
        // Returns -1 when nothing was saved or the saved row is no longer visible.
        if (selectedRow == null)
            return -1;

        for (int j = 0; j < visibleOrder.length; ++j) {
            if (selectedRow.equals(visibleRow(j))) {
                return j;
            }
        }
        return -1;
    }

    /** 
      * Return the row associated with the specified sort index.
      * @param sortIndex index of row in the sorted order
      * @return pointer to a row in the list
      */
    private TimeCardRow sortedRow(int sortIndex) {
        // Out-of-range indexes give null; isGroupBoundary relies on this for index -1.
        if (sortIndex < 0 || sortIndex >= sortedOrder.length)
            return null;
        
        return (TimeCardRow) rows.elementAt(sortedOrder[sortIndex]);
    }

    /** 
      * Return true if a row contains a summary entry.
      * @param rowIndex index of row
      * @return true if row is a summary entry
      */
    boolean isSummaryRow(int rowIndex) {
        TimeCardRow row = visibleRow(rowIndex);
        return row != null && row.summary;
    }

    /** 
      * Return a row as it exists in the table.  The rows vector may
      * contain summary rows that are not visible.  This function
      * translates the raw row into the visible row as it would occur
      * in the table.
      * @param rowIndex index of row in table
      * @return pointer to row at that location in table
      */
    private TimeCardRow visibleRow(int rowIndex) {
        try {
            // Out-of-range indexes give null; any other failure is reported and also gives null.
            if (rowIndex < 0 || rowIndex >= visibleOrder.length)
                return null;
    
            return (TimeCardRow) rows.elementAt(visibleOrder[rowIndex]);
        }
        catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "TCTM.gDR", this);
            return null;
        }
    }

    /** Mark all rows in the card as saved */
    void markRowsSaved() {
        for (int j = 0; j < visibleOrder.length; ++j) {
            TimeCardRow row = visibleRow(j);
            // Summary rows have no project or entry to mark.
            if (row != null && row.summary == false) {
                row.markDone();
            }
        }
    }

    /** Return a color associated with a particular row */
    Color rowColor(int row) {
        TimeCardRow timeRow = visibleRow(row);

        if (timeRow == null) {
            return null;
        }

        // Summary rows have no project and get no color.
        if (timeRow.project == null) {
            return null;
        }

        return timeRow.project.getColor();
    }

    int getSortColumn() { return sortColumn; }
    boolean isSortAscending() { return sortAscending; }

    synchronized void toggleSubtotals() {
        // Flips the persisted setting and rebuilds the rows in the existing sort order, without
        // resorting.
        if (properties == null)
            return;

        // Turn subtotals on or off
        properties.timeCardIncludeSubtotals = !properties.timeCardIncludeSubtotals;

        // Rebuild rows
        MainFrame.beginBusy();
        try {
            rebuildRows(properties.timeCardIncludeSubtotals);

            // Signal that data has changed
            super.fireTableDataChanged();
        }
        finally {
            // The busy state ends even if rebuilding throws.
            MainFrame.endBusy();
        }
    }
                
    /** 
      * Sort rows by the indicated column.
      * @param column column to sort by
      * @param ascending sort ascending if true
      */
    void sortBy(int column, boolean ascending) {
        // Guard against sorting rows that are not yet initialized
        if (properties == null || sortedOrder == null
            || sortedOrder.length < 1)
        {
            // With no data rows the table shows nothing, not even a summary row.
            visibleOrder = new int[0];
            super.fireTableDataChanged();
            return;
        }

        MainFrame.beginBusy();
        try {
            // Save the sort parameters
            properties.timeCardSortColumn = column;
            properties.timeCardSortAscending = ascending;
            this.sortColumn = column;
            this.sortAscending = ascending;

            // Sort the indexes, then rebuild the rows with the sorted contents 
            quickSort(0, sortedOrder.length - 1);
            rebuildRows(properties.timeCardIncludeSubtotals);

            // Signal that data has changed
            super.fireTableDataChanged();
        }
        finally {
            MainFrame.endBusy();
        }
    }

    /** Construct table with the current sort order and subtotal mode. */
    private synchronized void rebuildRows(boolean useSubtotals) {
        // We'll get to subtotals and summary row simply by adding new
        // rows to the table model, but the rows will be ordered incorrectly
        // unless we keep an index of rows that must be accessed in ascending
        // order.

        if (sortedOrder == null || sortedOrder.length == 0) {
            // Nothing to rebuild; visibleOrder is left as it was.
            return;
        }

        // At the end of this procedure, this array will contain the indexes
        // to rows to be accessed in sorted, resummarized order
        int[] rebuiltOrder;

        // Add new rows to the end of the table model to hold subtotals and
        // summary rows.  If we previously added subtotals, the table model
        // may still contain old rows that are no longer needed.  Delete
        // those rows.

        while (sortedOrder.length < rows.size()) {
            // Drops the subtotal and summary rows from the previous rebuild so only data rows
            // remain.
            rows.removeElementAt(sortedOrder.length);
        }

        // An expanded row list for subtotals and summary data will require as
        // many rows as, in the worst case, the base sorted and ordered rows.
        rebuiltOrder = new int[sortedOrder.length * 2 + 1];

        // The worst case is a subtotal before every data row but the first, plus a final subtotal
        // and the summary: (n-1) + n + 2 = 2n + 1. For 3 rows that is 7 slots.
        int visibleRowCount = 0;
        int grandTotal = 0;
        int subTotal = 0;

        for (int j = 0; j < sortedOrder.length; ++j) {
            // Add subtotal rows at the end of a group
            if (useSubtotals && isGroupBoundary(j)) {
                // A boundary at j closes the previous group, so each subtotal follows its own
                // rows; index 0 is never a boundary.
                rebuiltOrder[visibleRowCount++] = rows.size();
                // The totals passed here are placeholders; recomputeTotals fills in the real sums
                // below.
                rows.addElement(new TimeCardRow(subTotal, true));
                subTotal = 0;
            }

            rebuiltOrder[visibleRowCount++] = sortedOrder[j];
            grandTotal += sortedRow(j).getBilledHours();
        }

        // Add final subtotal row (if we have a subtotal)
        if (useSubtotals) {
            rebuiltOrder[visibleRowCount++] = rows.size();
            rows.addElement(new TimeCardRow(subTotal, true));
        }

        // Add summary row
        rebuiltOrder[visibleRowCount++] = rows.size();
        // The summary row is always last in visibleOrder.
        rows.addElement(new TimeCardRow(grandTotal, false));

        visibleOrder = new int[visibleRowCount];

        for (int j = 0; j < visibleRowCount; ++j) {
            visibleOrder[j] = rebuiltOrder[j];
        }

        // Fill in the table rows that track subtotals and summary totals
        // by summarizing the rows that fall into those categories.
        recomputeTotals(false);
    }

    /** Update columns when money fields are added or removed */
    private void updateColumns(boolean updateJTable) {
        // Seven columns with money (adds rate and currency), five without.
        if (properties.timeCardIncludeMoney)
            columnCount = 7;
        else
            columnCount = 5;

        if (updateJTable) {
            // columnModel must have been set through setColumnModel before this runs. With
            // JTable's default auto-created columns, a structure change rebuilds them in model
            // order, so the note column is moved again each time.
            super.fireTableStructureChanged();

            // If we're including money columns in the model,
            // move the note column to the last position
            if (properties.timeCardIncludeMoney) {
                // Moves view position 4 (note) to position 6, the last of seven.
                columnModel.moveColumn(COL_NOTE, COL_CURRENCY);
            }

            // Refresh column identifiers so they match their index
            // in the new column ordering
            refreshColumnIdentifiers();
        }
    }

    /** Show or hide columns that contain money information */
    void toggleMoney() {
        if (properties == null)
            return;

        // Toggle money states
        properties.timeCardIncludeMoney = !properties.timeCardIncludeMoney;

        // Change columns
        updateColumns(true);
    }

    /** Recompute running totals.  Call when data changes. */
    void recomputeTotals(boolean fireDataChanged) {
        // The names are crossed. subTotal and runningTotal sum getAmount into rowAmount, shown in
        // the currency column. subMoney and runningMoney sum billed hours into subtotalIndex,
        // shown in the Time column.
        int runningTotal = 0;
        int subTotal = 0;
        int subMoney = 0;
        int runningMoney = 0;

        // No data rows
        if (visibleOrder == null)
            return;

        // A subtotal row takes the sums since the previous subtotal; the summary row takes the
        // sums of all data rows.
        for (int j = 0; j < visibleOrder.length; ++j) {
            TimeCardRow row = visibleRow(j);

            // If this row is a summary row, save the total in the row
            if (row.summary) {
                if (row.subtotal) { // subtotal
                    // Write out money subtotals, then hours subtotals
                    row.rowAmount = subTotal;
                    subTotal = 0;
                    row.subtotalIndex = subMoney;
                    subMoney = 0;
                }
                else { // grand total
                    row.rowAmount = runningTotal;
                    runningTotal = 0;
                    row.subtotalIndex = runningMoney;
                    runningMoney = 0;
                }
            }
            else {
                int amount = row.getAmount();
                int timeTotal = row.getBilledHours();

                runningTotal += amount;
                runningMoney += timeTotal;
                subTotal += amount;
                subMoney += timeTotal;
            }
        }

        if (fireDataChanged) {
            super.fireTableDataChanged();
        }
    }

    /** 
      * Determine if a particular row index starts a new sort group. 
      * @param rowIndex an index into the sorted rows
      * @return true if the row differs from the previous row in the sort column
      */
    boolean isGroupBoundary(int rowIndex) {
        // Index 0 and out-of-range indexes have no neighbour and never start a group.
        TimeCardRow row = sortedRow(rowIndex);
        TimeCardRow prevRow = sortedRow(rowIndex - 1);

        if (row == null || prevRow == null)
            return false;

        // Group keys must match the primary sort key in compareRows. Otherwise equal keys are not
        // adjacent and get split into several subtotals.
        if (sortColumn == COL_OWNER) {
            if (row.project.getDescription()
                .equals(prevRow.project.getDescription()))
            {
                return false;
            }
            else {
                return true;
            }
        }

        if (sortColumn == COL_PROJECT) {
            String projectName = row.project.getName();
            String prevName = prevRow.project.getName();
            String kindName = row.project.getTypeLabel();
            String prevKindName = prevRow.project.getTypeLabel();

            if (projectName.equals(prevName) && kindName.equals(prevKindName)) {
                return false;
            }
            else {
                return true;
            }
        }

        if (sortColumn == COL_CLIENT) {
            if (row.project.getTypeLabel()
                .equals(prevRow.project.getTypeLabel()))
            {
                return false;
            }
            else {
                return true;
            }
        }

        // The date column groups by the row date, compared as in compareRows.
        if (sortColumn == COL_DATE) {
            if (CompareUtil.compareDates(row.getDate(), prevRow.getDate(), true, true) == 0)
            {
                return false;
            }
            else {
                return true;
            }
        }

        if (sortColumn == COL_TIME) {
            if (row.getHours() == prevRow.getHours()) {
                return false;
            }
            else {
                return true;
            }
        }

        if (sortColumn == COL_RATE) {
            if (row.project.getProgress() == prevRow.project.getProgress()) {
                return false;
            }
            else {
                return true;
            }
        }

        if (sortColumn == COL_CURRENCY) {
            if (row.getAmount() == prevRow.getAmount()) {
                return false;
            }
            else {
                return true;
            }
        }

        // Any other column never starts a group, so only the final subtotal appears.
        return false;
    }

    /** Row-level time card timer task */
    private static class TimeCardRow {
        /**
         * Summary rows have a null project and timeEntry; flat-rate rows have a null timeEntry.
         */
        final boolean summary; // true: a summary row, for subtotals
        final boolean subtotal; // true: subtotal; false: total row
        final boolean flatRate; // true: show flat rate
        int subtotalIndex; // time total for subtotal and total rows
        int rowAmount; // total of money columns for subtotals
        final Project project;
        final TimerInstance timeEntry;
        
        /** Construct time card row for simple project/timer instance pair */
        TimeCardRow(Project proj, TimerInstance entry) {
            this.summary = false;
            this.subtotal = false;
            this.flatRate = false;
            this.project = proj;
            this.timeEntry = entry;
            this.subtotalIndex = -1;
            this.rowAmount = 0;
        }

        /** Construct time card row for flat rate project */
        TimeCardRow(Project proj) {
            this.summary = false;
            this.subtotal = false;
            this.flatRate = true;
            this.project = proj;
            this.timeEntry = null;
            this.subtotalIndex = -1;
            this.rowAmount = proj.getProgress();
        }

        /** Construct time card row for summary or subtotal */
        TimeCardRow(int subtotalIndex, boolean subtotal) {
            this.summary = true;
            this.subtotal = subtotal;
            this.flatRate = false;
            this.project = null;
            this.timeEntry = null;
            this.subtotalIndex = subtotalIndex;
            this.rowAmount = 0;
        }

        /** Mark correct internal object to indicate data has been filed. */
        void markDone() {
            // Flat-rate rows are marked on the project and timer rows on the entry; summary rows
            // must not reach here.
            if (flatRate) {
                project.setCompleted(true);
            }
            else {
                timeEntry.setCompleted(true);
            }
        }

        /** Return a date for a row in any kind of situation. */
        Date getDate() {
            if (flatRate)
                return project.getStartDate();
            else
                return timeEntry.getLocalDate();
        }

        /** Return a description for a row in any kind of situation. */
        String getDescription() {
            if (flatRate)
                return DateTimeUtil.formatCurrentDate(project.getStartDate());
            else
                return timeEntry.getName();
        }

        /** Return billable hours for a row in any kind of situation. */
        int getBilledHours() {
            // Flat-rate rows report zero hours, so they add nothing to time totals.
            if (flatRate)
                return 0;
            else
                return timeEntry.getRoundedDuration();
        }

        /** Return money for a row in any kind of situation. */
        int getAmount() {
            if (flatRate) {
                return project.getProgress();
            }
            else {
                return timeEntry.getType();
            }
        }

        /** Return simple hours for a row in any kind of situation */
        int getHours() {
            if (flatRate)
                return 0;
            else
                return timeEntry.getDuration();
        }

        /** The same entry: reload builds new rows on the same project and entry objects. */
        public boolean equals(Object other) {
            return (other instanceof TimeCardRow) && !summary
                && project == ((TimeCardRow) other).project
                && timeEntry == ((TimeCardRow) other).timeEntry;
        }

        public int hashCode() {
            return System.identityHashCode(project) ^ System.identityHashCode(timeEntry);
        }
    }

    /**
      * Compare two rows in the list by a comparator.
      * @param comparator sort column deciding the comparison
      * @param row1 first row to be compared
      * @param row2 second row to be compared
      * @return true if row 1 < row 2
      */
    private boolean compareRows(int comparator, int row1, int row2) {
        // Called only with data row indexes; a summary row would fail in getDate.
        TimeCardRow rowOne = (TimeCardRow) rows.elementAt(row1);
        TimeCardRow rowTwo = (TimeCardRow) rows.elementAt(row2);

        Project taskOne = rowOne.project;
        Project taskTwo = rowTwo.project;
        Date dateOne = rowOne.getDate();
        Date dateTwo = rowTwo.getDate();
        int result;

        // Returns true when row1 belongs before row2 in the current direction. Ties fall through
        // to project and date where a case has a tiebreak.
        switch (comparator) {
            case COL_DATE:
                result = CompareUtil.compareDates(dateOne, dateTwo, sortAscending, true);
                if (result == 0)
                    result = CompareUtil.compareTasks(taskOne, taskTwo, sortAscending);
                return result < 0;
            case COL_PROJECT:
                return CompareUtil.compareTasksFull(taskOne, taskTwo, dateOne, dateTwo, sortAscending)
                        < 0;
            case COL_CLIENT:
                result = CompareUtil.compareByKindAndName(taskOne, taskTwo, sortAscending);
                if (result == 0)
                    result = CompareUtil.compareDates(dateOne, dateTwo, sortAscending, true);
                return result < 0;
            // No tiebreak here: rows with equal hours keep whatever order partitioning leaves them
            // in.
            case COL_TIME:
                if (sortAscending)
                    return rowOne.getHours() < rowTwo.getHours();
                else
                    return rowOne.getHours() > rowTwo.getHours();
            case COL_RATE:
                // Sort by progress. If progress is the same, sort by
                // project and date.
                if (taskOne.getProgress() == taskTwo.getProgress()) {
                    // Equal progress delegates to the project comparison, which also honours
                    // sortAscending.
                    return compareRows(COL_PROJECT, row1, row2);
                }
                else if (sortAscending) {
                    return taskOne.getProgress() < taskTwo.getProgress();
                }
                else {
                    return taskOne.getProgress() > taskTwo.getProgress();
                }
            case COL_CURRENCY:
                // Sort by amount. If those are the same, sort by
                // project and date.
                if (rowOne.getAmount() == rowTwo.getAmount())
                    return compareRows(COL_PROJECT, row1, row2);
                else if (sortAscending)
                    return rowOne.getAmount() < rowTwo.getAmount();
                else
                    return rowOne.getAmount() > rowTwo.getAmount();
            case COL_OWNER:
                // Sort by owner, then by project and date.
                result = CompareUtil.compareStrings(taskOne.getDescription(), taskTwo.getDescription(), sortAscending);
                if (result == 0) {
                    result = CompareUtil.compareTasksFull(taskOne, taskTwo, dateOne, dateTwo, sortAscending);
                }
                return result < 0;

            // Columns without a case never compare as less, so the sort gives no ordering by them.
            default:
                return false;
        }
    }

    /**
      * Swap two rows in the index array.
      * @param indexOne position of first row in index
      * @param indexTwo position of second row in index
      */
    private void swapRows(int indexOne, int indexTwo) {
        int swapTasks = sortedOrder[indexOne];
        sortedOrder[indexOne] = sortedOrder[indexTwo];
        sortedOrder[indexTwo] = swapTasks; 
    }

    /**
      * Sort the rows in the row index array.
      * @param minimum lowest row to be sorted
      * @param maximum highest row to be sorted
      */
    private void quickSort(int minimum, int maximum) {
        if (minimum < maximum) {
            // The middle element is swapped to minimum and used as the pivot; for 0..4 it comes
            // from position 2. Entries that compare less are gathered after it, then the pivot is
            // placed between the two parts.
            int pivot = minimum;
            swapRows(minimum, (maximum + minimum)/2);
            int compareTask = sortedOrder[minimum];
            int index;
    
            for (index = minimum + 1; index <= maximum; ++index) {
                if (compareRows(sortColumn, sortedOrder[index], compareTask)) {
                    swapRows(++pivot, index);
                }
            }
            swapRows(minimum, pivot);
            quickSort(minimum, pivot - 1);
            quickSort(pivot + 1, maximum);
        }
    }
    
    /** Reindex columns using their position in the table */
    private void refreshColumnIdentifiers() {
        // Each identifier becomes the column's current view position; after the note move, the
        // note column gets 6.
        int columnCount = columnModel.getColumnCount();
    
        for (int n = 0; n < columnCount; ++n) {
            columnModel.getColumn(n).setIdentifier(new Integer(n));
        }
    }

    /** 
      * Set the column model.  This must be done after the class is constructed.
      */
    void setColumnModel(TableColumnModel model) {
        // Must be called before toggleMoney, which uses columnModel through updateColumns.
        this.columnModel = model;

        // Refresh column identifiers so they will mean something in
        // the context of the time card table.
        refreshColumnIdentifiers();
    }

    /**
      * Determine if a cell can be edited.
      * @param row row to check for editing
      * @param column column to check for editing
      * @return always false because cells cannot be edited
      */
    public boolean isCellEditable(int row, int column) { 
        return false; 
    }
    
    /**
      * Return the number of rows in the table.
      * @return number of rows
      */
    public int getRowCount() {
        if (visibleOrder == null)
            return 0;

        return visibleOrder.length;
    }
    
    /**
      * Return the class of object in the column.
      * @param column column number
      * @return Class
      */
    static Class stringClass;
    public Class getColumnClass(int column) { 
        // Every column reports String; the class is looked up once and cached.
        return (stringClass == null)
            ? (stringClass = classForName("java.lang.String"))
            : stringClass;
    }

    /**
      * Return the number of columns.
      * @return number of columns
      */
    public int getColumnCount() {
        return columnCount;
    }

    /**
      * Return the name of the column.
      * @param column column number
      * @return name of column
      */
    public String getColumnName(int column) {
        switch (column) {
            case COL_DATE:
                return "Date";
            case COL_PROJECT:
                return properties.projMoniker;
            case COL_CLIENT:
                return properties.clntMoniker;
            case COL_TIME:
                return "Time";
            case COL_NOTE:
                return "Note";
            case COL_OWNER:
                return "Owner";
            case COL_RATE:
                return "Rate";
            case COL_CURRENCY:
                return properties.currencySymbol;
            default:
                return "??";
        }
    }
    
    /**
      * Return the subtotal value associated with the indicated row
      * and column.  This is the value that should be displayed in the
      * row if the row type is subtotal or summary.  The subtotal labels
      * appear in the column left of the time and money columns.
      * @param row the index of the row being requested
      * @param column the index of the column being requested
      * @return an object containing the value at that position
      */
    private Object subtotalValue(int row, int column) {
        TimeCardRow tRow = visibleRow(row);
        if (tRow == null)
            return "";

        if (column == COL_TIME) {
            return DateTimeUtil.formatDuration(tRow.subtotalIndex, true, false);
        }
        else
        if (column == COL_CURRENCY) { // currency
            return DateTimeUtil.formatMoney(tRow.rowAmount, true);
        }

        // Labels go only in the column just left of Time, and just left of the currency column
        // when money is shown.
        int visiblePos = columnModel.getColumnIndex(new Integer(column));
        int borderRetainer = columnModel.getColumnIndex(new Integer(COL_TIME));
        int moneyRetainer = -1;

        // With five columns, 6 <= 5 fails and moneyRetainer stays -1, so only the label left of
        // Time appears.
        if (COL_CURRENCY <= getColumnCount())
            moneyRetainer = columnModel.getColumnIndex(new Integer(COL_CURRENCY));

        // Do not show subtotals in other columns
        if (visiblePos != borderRetainer - 1 && visiblePos != moneyRetainer - 1) {
            return "";
        }

        if (tRow.subtotal)
            return " Subtotal:";
        else
            return " Total:";
    }

    /**
      * Return the value associated with the indicated row and column.
      * The column indexes into the table model and the actual column in the
      * table will be different.
      * @param row the index of the row being requested
      * @param column the index of the column being requested
      * @return an object containing the value at that position
      */
    public Object getValueAt(int row, int column) {
        TimeCardRow tRow = visibleRow(row);
        if (tRow == null)
            return "";

        // Summary rows have no project or entry and are rendered from their totals.
        if (tRow.summary) {
            return subtotalValue(row, column);
        }

        // We'll get here on any row that's not subtotal or summary
        Project proj = tRow.project;
        TimerInstance timeEntry = tRow.timeEntry;

        switch (column) {
            case COL_PROJECT:
                return proj.getName();
            case COL_OWNER:
                return proj.getDescription();
            case COL_CLIENT:
                return proj.getTypeLabel();
            case COL_DATE:
                if (tRow.flatRate)
                    return DateTimeUtil.formatDateWithDay(proj.getStartDate());
                else
                    return timeEntry.getTimeString();
            case COL_RATE:
                if (tRow.flatRate) {
                    return proj.getProgressText(false);
                }
                else
                if (proj.isFlatRate()) {
                    return properties.naString;
                }
                else
                    return proj.getProgressText(false);
            case COL_TIME:
                if (tRow.flatRate) // flat rate tasks show the flat rate name
                    return properties.flatRateName;
                else
                    return DateTimeUtil.formatDuration(tRow.getHours(), true, false);
            case COL_NOTE:
                if (tRow.flatRate) // flat rate tasks include project note
                    return proj.getNoteText(true);
                else
                    return timeEntry.getNotesText(true);
            case COL_CURRENCY:
                if (tRow.flatRate)
                    return proj.getProgressText(false);
                else
                    return timeEntry.format(true);

            default:
                return " ???";
        }
    }

    /**
      * Look up a class by name, converting a ClassNotFoundException to a
      * NoClassDefFoundError.
      */
    static Class classForName(String name) { 
        try { 
            return Class.forName(name); 
        } 
        catch (ClassNotFoundException e) { 
            // Rethrown as an Error so callers need no checked handler.
            throw new NoClassDefFoundError(e.getMessage()); 
        } 
    } 
}

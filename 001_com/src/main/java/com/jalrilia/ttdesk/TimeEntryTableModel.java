/*
 * Builds a read-only Swing table model listing every timer instance and expense of every project,
 * plus one row per flat-rate project when that setting is on, each wrapped in a RowEntry kept in
 * rows. Sorting never moves rows: displayOrder is a permutation of data-row indices reordered by
 * quickSort through compareRows, and visibleOrder, which the table reads, is either displayOrder
 * itself or a longer list with a total row inserted after each group of equal sort keys. Total
 * rows are appended to rows behind the data rows, so any index at or past displayOrder.length
 * names a total. Sort column, direction and display toggles are read from and written back to the
 * shared settings. rebuildRows must run before rows appear, and setColumnModel before total rows
 * are drawn.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

// this table model contains ALL expenses and timer instances for the
// entire list of projects, intended to display the contents of each one
// in a date-based list.  This class takes care of preparing the contents
// and the rows are then simply presented in a JTable in the normal way.

class TimeEntryTableModel extends AbstractTableModel {

    /**
     * These are model column indices; they are also the values stored in sortColumn and the
     * TableColumn identifiers set by assignColumnIds.
     */
    static final int COL_DATE = 0;
    static final int COL_PROJECT = 1;
    static final int COL_CLIENT = 2;
    static final int COL_TIME = 3;
    static final int COL_RATE = 4;
    static final int COL_CURRENCY = 5;
    static final int COL_BILLED = 6;
    static final int COL_OWNER = 7;

    static final int COL_OWNER_COUNT = COL_OWNER;
    /**
     * Counts the owner column too, 6 + 2 = 8; getColumnCount drops the owner column, which has the
     * last index, when it is hidden, leaving 7.
     */
    static final int COL_COUNT = COL_BILLED + 2;

    /**
     * Holds data rows first and, after insertTotals, the total rows appended behind them.
     */
    private Vector rows = new Vector();
    private int[] displayOrder; // sorted row indices, without total rows
    private int[] visibleOrder; // use to display sorted and totaled
    private int sortColumn = COL_DATE;
    private boolean sortAscending = true;
    private TableColumnModel columnModel;
    private ProjectCollection properties;
    private TimeTrackerProperties settings = null;
    private ProjectList data;
    /**
     * Stored as the row object rather than an index so the same row can be looked up again after
     * re-sorting or toggling totals.
     */
    private RowEntry selectedRow = null;

    TimeEntryTableModel(ProjectCollection properties) {
        this.properties = properties;
        settings = this.properties.getProperties();
    }

    /**
     * Takes a fresh copy of the project data and keeps the current rows if none comes back. Rows
     * are added per project: its flat-rate row first when shown, then its timer instances, then
     * its expenses. It ends by resetting displayOrder to identity and re-applying the saved sort,
     * which also rebuilds visibleOrder and notifies the table.
     */
    synchronized void rebuildRows(JTable mainTable) {

        data = properties.cloneProjectData();
        if (data == null) { return; }

        rows = new Vector();
        for (int i = 0; i < data.size(); i++) {

             Project proj = data.getProject(i);

             // When flat-rate rows are hidden, the continue skips the project's timer and expense
             // rows as well, not just its flat-rate row.
             if (proj.isFlatRate()) {
                 if (settings.dateViewShowFlatRates) {
                     rows.addElement(new RowEntry(proj));
                 } else {
                     continue;
                 }
             }

             Enumeration tasks = proj.taskEnumeration();
             while (tasks.hasMoreElements()) {
                 TimerInstance inst = (TimerInstance) tasks.nextElement();
                 rows.addElement(new RowEntry(proj, inst));
             }

             for (int j = 0; j < proj.getEntryCount(); j++) {
                 ExpenseEntry expense = proj.getEntryById(j);
                 rows.addElement(new RowEntry(proj, expense));
             }
        }

        // the sorting of the displayed items is indirect:
        // displayOrder contains the row index of the "i"th displayed item.

        displayOrder = new int[rows.size()];
        // Identity order before sorting; for example three rows give {0, 1, 2}.
        for (int j = 0; j < displayOrder.length; j++) {
            displayOrder[j] = j;
        }

        sortBy(settings.detailsSortColumn, settings.detailsSortAscending);
    }

    /**
     * which is a visible row index, so the stored entry may be a total row; an index out of range
     * stores null.
     */
    void setSelectedRow(int which) { selectedRow = getEntry(which); }

    /**
     * Searches visible positions for the stored entry. RowEntry keeps Object's equals, so only the
     * identical object matches, and after rebuildRows creates new entries the result is -1.
     */
    int findSelectedRow() {
        if (selectedRow == null) return -1;
        for (int i = 0; i < visibleOrder.length; i++) {
            if (selectedRow.equals(getEntry(i))) return i;
        }
        return -1;
    }

    /**
     * Takes a position in displayOrder, which has no total rows, unlike getEntry, which takes a
     * position in visibleOrder.
     */
    private RowEntry rowAt(int which) {
        if (which < 0 || which >= displayOrder.length) return null;
        return (RowEntry) rows.elementAt(displayOrder[which]);
    }

    boolean isTotalRow(int row) {
        RowEntry rowEntry = getEntry(row);
        return rowEntry != null && rowEntry.isTotal;
    }

    private RowEntry getEntry(int row) {
        try {
            if (row < 0 || row >= visibleOrder.length) return null;
            RowEntry entry = (RowEntry) (rows.elementAt(visibleOrder[row]));
            return entry;
        } catch (Throwable t) {
            // Any exception during lookup is reported with the model's state and turned into null,
            // which callers show as an empty row.
            InerTrak.reportErrorWithState(t, "DLTM.gDR", this);
            return null;
        }
    }

    Color getRowColor(int row) {
        RowEntry entry = getEntry(row);
        if (entry == null) return null;
        // Total rows have no project, so they get no row color.
        if (entry.project == null) return null;
        return entry.project.getColor();
    }

    int getSortColumn() { return sortColumn; }
    boolean isSortAscending() { return sortAscending; }

    /**
     * Flips the saved setting and rebuilds visibleOrder from the current sort without sorting
     * again.
     */
    synchronized void toggleTotals() {
         if (settings == null) return;
         settings.detailsIncludeTotals = !settings.detailsIncludeTotals;
         if (settings.detailsIncludeTotals) {
             insertTotals();
         } else {
             visibleOrder = displayOrder;
         }
         super.fireTableDataChanged();
    }

    /**
     * Only the text of total cells changes, so no reordering is needed before the refresh.
     */
    void toggleTotalBreakdowns() {
         if (settings == null) return;
         settings.dateViewShowTotalBreakdowns = !settings.dateViewShowTotalBreakdowns;
         super.fireTableDataChanged();
    }

    void toggleFlatRates(BaseTable table) {
        if (settings == null) return;
        settings.dateViewShowFlatRates = !settings.dateViewShowFlatRates;
        // Flat-rate rows are created only in rebuildRows, so the row list has to be rebuilt.
        rebuildRows((JTable) table);
        super.fireTableDataChanged(); 
    }
    
    synchronized void sortBy(int colIndex, boolean ascending) {

        if (settings == null) return;

        // With no rows there is nothing to sort or total. The stored sort settings are not changed
        // and only the data change is fired.
        if (displayOrder == null || displayOrder.length < 1) {
            visibleOrder = displayOrder;
            super.fireTableDataChanged();
            return;
        }

        // beginBusy is paired with endBusy in finally, so the busy state ends even if sorting
        // throws.
        MainFrame.beginBusy();
        try {
             // The column and direction are also written into settings, which rebuildRows later
             // re-applies.
             this.sortAscending = ascending;
             this.sortColumn = colIndex;
             settings.detailsSortColumn = sortColumn;
             settings.detailsSortAscending = sortAscending;
             // Only displayOrder is permuted; the rows vector keeps its order.
             quickSort(0, displayOrder.length-1);
             if (settings.detailsIncludeTotals) {
                 insertTotals();
             } else {
                 visibleOrder = displayOrder;
             }
             super.fireTableDataChanged();
        } finally {
            MainFrame.endBusy();
        }
    }

    // inserts a total row after each group of the sorted rows

    private synchronized void insertTotals() {

        // Runs on each sort or totals toggle; without data rows there are no groups to total.
        if (displayOrder == null || displayOrder.length == 0) return;
        
        // remove all previously inserted total row entries
        while (displayOrder.length < rows.size()) {
            // Drops total rows from an earlier call: with 5 data rows and 2 old totals, index 5 is
            // removed twice, leaving 5.
            rows.removeElementAt(displayOrder.length);
        }

        // make it big enough for double the number of rows to cover the
        // original items and total rows
        int[] newOrder = new int[displayOrder.length*2];
        // newOrder has room for 2n entries because each group adds one total and there are at most
        // n groups; three data rows in three groups give 3 + 3 = 6 entries.
        int count = 0;

        int subTime = 0;
        int subDone = 0;
        int subUndone = 0;
        int subNb = 0;
        // Position 0 is never a boundary because rowAt(-1) is null, so the first total lands just
        // before the first row of the second group.
        for (int i = 0; i < displayOrder.length; i++) {
            						// if group is changing, insert total row
            if (isGroupBoundary(i)) {
            						// insert total row for previous group
                newOrder[count++] = rows.size(); // index of next row added
                // Appended right after its index was recorded as rows.size(), so that index names
                // this entry; it carries the previous group's sums.
                rows.addElement(new RowEntry(subTime, subDone, subUndone, subNb));
                subTime = 0;
                subDone = 0;
                subUndone = 0;
                subNb = 0;
            }
            newOrder[count++] = displayOrder[i];
            RowEntry row = rowAt(i);
            // Group sums use getAmount, the rounded duration, split by billing status; flat-rate
            // rows add 0.
            subTime += row.getAmount();
            if (row.isBilled()) {
                subDone += row.getAmount();
            } else if (row.isUnbilled()) {
                subUndone += row.getAmount();
            } else if (row.isNonbillable()) {
                subNb += row.getAmount();
            }
       }
       						// insert total row for last group
       newOrder[count++] = rows.size(); // index of next row added
       // The last group gets a total too, so visibleOrder holds at least one total row.
       rows.addElement(new RowEntry(subTime, subDone, subUndone, subNb));
       
       // Copies only the filled part; the rest of newOrder was spare room.
       visibleOrder = new int[count];
       for (int i = 0; i < count; i++) {
           visibleOrder[i] = newOrder[i];
       }

       // Fills the subtotal fields of the new total rows; no event is fired here because the
       // callers fire it.
       computeTotals(false, false);	// to compute the subtotals
    }

    /**
     * Walks the visible rows in order, summing getRate of each data row into running totals that
     * are stored on the next total row and then reset. For example rows with getRate 2 billed and
     * 3 unbilled followed by a total give subtotalDuration 5, subtotalAmount 2 and subtotalRate 3.
     * Nonbillable rows add only to the first sum. With computeBreakdowns, the four total fields
     * set by insertTotals are recomputed from the same group's getAmount values.
     */
    void computeTotals(boolean computeBreakdowns, boolean doUpdate) {

        int totalTime = 0;
        int totalBilledTime = 0;
        int totalUnbilledTime = 0;
        int totalFee = 0;
        int totalBilledFee = 0;
        int totalUnbilledFee = 0;
        int totalNb = 0;

        // Nothing is computed while totals are off, since visibleOrder then has no total rows to
        // fill.
        if (visibleOrder == null || !settings.detailsIncludeTotals) return;

        for (int i = 0; i < visibleOrder.length; i++) {

            RowEntry entry = getEntry(i);
            if (entry.isTotal) {
                entry.subtotalDuration = totalTime;
                entry.subtotalAmount = totalBilledTime;
                entry.subtotalRate = totalUnbilledTime;
                totalTime = 0;
                totalBilledTime = 0;
                totalUnbilledTime = 0;
                if (computeBreakdowns) {
                    entry.totalBilled = totalFee;
                    entry.totalBilledSub = totalBilledFee;
                    entry.totalUnbilled = totalUnbilledFee;
                    entry.totalNonbillable = totalNb;
                    totalFee = 0;
                    totalBilledFee = 0;
                    totalUnbilledFee = 0;
                    totalNb = 0;
                }

            } else {

                int duration = entry.getRate();
                totalTime += duration;
                if (entry.isBilled()) {
                    totalBilledTime += duration;
                } else if (entry.isUnbilled()) {
                    totalUnbilledTime += duration;
                }
                if (computeBreakdowns) {
                    int fee = entry.getAmount();
                    totalFee += fee;
                    if (entry.isBilled()) {
                        totalBilledFee += fee;
                    } else if (entry.isUnbilled()) {
                        totalUnbilledFee += fee;
                    } else if (entry.isNonbillable()) {
                        totalNb += fee;
                    }
                }
            }
        }
        if (doUpdate) {
            this.fireTableDataChanged();
        }
    }

    /**
     * Decides whether the sorted row at position i starts a new group by comparing it with the row
     * at i - 1 on the key of the current sort column. Sorting by COL_TIME or any column not listed
     * never makes a boundary, so all rows form one group with one total.
     */
    boolean isGroupBoundary(int i) {

        RowEntry rowi = rowAt(i);
        RowEntry rowim1 = rowAt(i-1);

        if (rowi == null || rowim1 == null) { return false; }

        if (sortColumn == COL_OWNER) {
            // Owner groups follow the project description, the same value shown in the owner
            // column.
            if (rowi.project.getDescription().equals(rowim1.project.getDescription())) {
                return false;

            } else {
                return true;
            }

        } else if (sortColumn == COL_DATE) {
            // Date groups use getDateKey, which for flat-rate rows is the formatted project start
            // date.
            if (rowi.getDateKey().equals(rowim1.getDateKey())) {
                return false;

            } else {
                return true;
            }

        } else if (sortColumn == COL_PROJECT) {

            // Project groups need both name and type label to match.
            String name = rowi.project.getName();
            String lastName = rowim1.project.getName();
            String type = rowi.project.getTypeLabel();
            String lastType = rowim1.project.getTypeLabel();
            if (name.equals(lastName) && type.equals(lastType)) {
                return false;

            } else {
                return true;
            }
        } else if (sortColumn == COL_CLIENT) {
                if (rowi.project.getTypeLabel().equals
                     (rowim1.project.getTypeLabel())) {
                    return false;

                } else {
                    return true;
                }
        } else if (sortColumn == COL_RATE) {
            // Rate groups compare project progress, while currency groups compare the row's
            // getRate.
            if (rowi.project.getProgress() == rowim1.project.getProgress()) {
                return false;
            } else {
                return true;
            }

        } else if (sortColumn == COL_CURRENCY) {
            if (rowi.getRate() == rowim1.getRate()) {
                return false;
            } else {
                return true;
            }
        } else if (sortColumn == COL_BILLED) {
            if (rowi.getBillingStatus() == rowim1.getBillingStatus()) {
                return false;
            } else {
                return true;
            }
        }

        return false;
    }

    // returns true if row "a" should appear above row "b"

    private boolean compareRows(int col, int a, int b) {
        // a and b are indices into rows, not positions in displayOrder; equal rows return false,
        // which keeps ties to the right of the pivot in quickSort.
        RowEntry rowa = (RowEntry) rows.elementAt(a);
        RowEntry rowb = (RowEntry) rows.elementAt(b);
        Project pa = rowa.project;
        Project pb = rowb.project;
        Date da = rowa.getDate();
        Date db = rowb.getDate();

        switch (col) {

            case COL_DATE:

                // Rows on the same date fall back to comparing their projects, in the same
                // direction.
                int dateComp = AppUtils.compareDates(da, db, sortAscending, true);
                if (dateComp == 0) {
                   dateComp = AppUtils.compareTasks(pa, pb, sortAscending);
                }
                return dateComp < 0;

            case COL_PROJECT:
                return AppUtils.compareTasksFull(pa, pb, da, db, sortAscending) < 0;

            case COL_CLIENT:

                int clientComp = AppUtils.compareByKindAndName(pa, pb, sortAscending);
                if (clientComp == 0) {
                    clientComp = AppUtils.compareDates(da, db, sortAscending, true);
                }
                return clientComp < 0;

            case COL_CURRENCY:
                // Equal values under the currency, billed and rate columns fall back to the
                // project order, so ties are ordered by project.
                if (rowa.getRate() == rowb.getRate()) {
                    return compareRows(COL_PROJECT, a, b);
                }
                if (sortAscending) {
                    return rowa.getRate() < rowb.getRate();

                } else {
                    return rowa.getRate() > rowb.getRate();
                }
            case COL_BILLED:
                if (rowa.getBillingStatus() == rowb.getBillingStatus()) {
                    return compareRows(COL_PROJECT, a, b);
                }
                if (sortAscending) {
                    return rowa.getBillingStatus() < rowb.getBillingStatus();

                } else {
                    return rowa.getBillingStatus() > rowb.getBillingStatus();
                }

            // Time sort has no tie-break; equal durations, including every flat-rate row at 0,
            // keep whatever order the partition leaves.
            case COL_TIME:
                if (sortAscending) {
                    return rowa.getSortDuration() < rowb.getSortDuration();

                } else {
                    return rowa.getSortDuration() > rowb.getSortDuration();
                }

            case COL_RATE:
                if (pa.getProgress() == pb.getProgress()) {
                    return compareRows(COL_PROJECT, a, b);
                }
                if (sortAscending) {
                    return pa.getProgress() < pb.getProgress();

                } else {
                    return pa.getProgress() > pb.getProgress();
                }
            case COL_OWNER:

                int ownerComp = AppUtils.compareStrings(pa.getDescription(), pb.getDescription(), sortAscending);
                if (ownerComp == 0) {
                    ownerComp = AppUtils.compareTasksFull(pa, pb, da, db, sortAscending);
                }
                return ownerComp < 0;

            default:
                return false;
        }
    }

    /**
     * Swaps positions in displayOrder only.
     */
    private void swapRows(int a, int b) {
        int temp = displayOrder[a];
        displayOrder[a] = displayOrder[b];
        displayOrder[b] = temp;
    }

    /**
     * Quicksort over displayOrder positions left to right: the middle element is moved to left as
     * the pivot, each element that compareRows places before it is swapped into a growing prefix,
     * and the pivot is then moved to the end of that prefix. Elements equal to the pivot end up on
     * its right, and the relative order of ties is not kept.
     */
    private void quickSort(int left, int right) {
        int i, j, x;
        if (left < right) {
            swapRows(left, (right + left) / 2);
            x = displayOrder[left];
            i = left;
            for (j = left + 1; j <= right; j++) {
                if (compareRows(sortColumn, displayOrder[j], x)) {
                    i++;
                    swapRows(i, j);
                }
            }
            swapRows(left, i);
            quickSort(left, i - 1);
            quickSort(i + 1, right);
        }
    }

    void refreshColumns() {
        // A structure change may make the table recreate its columns, so identifiers are set again
        // afterwards because getTotalCellValue finds columns by them.
        super.fireTableStructureChanged();
        assignColumnIds();
    }

    /**
     * Each column's identifier becomes its position at the time of the call as an Integer, so
     * getColumnIndex with that Integer returns the column's current view position even after the
     * user moves columns.
     */
    private void assignColumnIds() {
        int count = columnModel.getColumnCount();
        for (int i = 0; i < count; i++) {
            columnModel.getColumn(i).setIdentifier(new Integer(i));
        }
    }

    void setColumnModel(TableColumnModel colMdl) {
        columnModel = colMdl;
        assignColumnIds();
    }

    // AbstractTableModel

    public boolean isCellEditable(int row, int col) {
        // Every cell refuses editing.
        return false;
    }

    public int getRowCount() {
        // Until rebuildRows has sorted, the table is empty.
        if (visibleOrder == null) return 0;
        return visibleOrder.length;
    }

    /**
     * Every column is reported as String; the class object is looked up once and cached in the
     * static field.
     */
    public Class getColumnClass(int col) { return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass; }
    static Class stringClass;

    public int getColumnCount() {
        // The owner column has the last index, so hiding it only needs a smaller count.
        if (settings.isShowOwnerColumn()) {
            return COL_COUNT;
        } else {
            return COL_COUNT-1;
        }
    }

    public String getColumnName(int col) {
        switch (col) {
            case COL_DATE: return "Date";
            case COL_PROJECT: 
                // Project, client and currency headers come from user settings.
                return settings.projMoniker;
            case COL_CLIENT: 
                return settings.clntMoniker;
            case COL_TIME: return "Time / Description";
            case COL_RATE: return "Rate";
            case COL_CURRENCY: return settings.currencySymbol;
            case COL_BILLED: return "Billed";
            case COL_OWNER: return "Owner";
            default: return "??";
        }
    }
    /**
     * Renders a total row: the time column joins the four total fields as durations with " | ",
     * the nonbillable one only when allowed, and the currency column joins the three subtotal
     * fields as amounts; without breakdowns each shows only its first value.
     */
    private Object getTotalCellValue(int row, int col) {


        RowEntry entry = getEntry(row);
        if (entry == null) { return ""; }

        if (col == COL_TIME) {

            String time = FormatUtils.formatDuration(entry.totalBilled, true, false);
            if  (settings.dateViewShowTotalBreakdowns) {
                time += " | " + FormatUtils.formatDuration(entry.totalBilledSub, true, false);
                time += " | " + FormatUtils.formatDuration(entry.totalUnbilled, true, false);
                if (settings.allowNonbillable) {
                    time += " | " + FormatUtils.formatDuration(entry.totalNonbillable, true, false);
                }
            }
            return time;

        } else if (col == COL_CURRENCY) {

            String amt = FormatUtils.formatAmount(entry.subtotalDuration, !settings.dateViewShowTotalBreakdowns);
            if  (settings.dateViewShowTotalBreakdowns) {
                amt += " | " + FormatUtils.formatAmount(entry.subtotalAmount, false);
                amt += " | " + FormatUtils.formatAmount(entry.subtotalRate, false);
            }
            return amt;
        }
    
        // The label goes into the column displayed just left of the time or currency column, found
        // through the column model so it follows column reordering; if the time column is shown at
        // position 3, position 2 shows the label.
        int convertedCol = columnModel.getColumnIndex(new Integer(col));
        if (convertedCol == (columnModel.getColumnIndex(new Integer(COL_TIME)) - 1) ||
                convertedCol == (columnModel.getColumnIndex(new Integer(COL_CURRENCY)) - 1)) {

            // the column just before the time or amount column
            // shows the totals label
    
            if (settings.dateViewShowTotalBreakdowns) {
                return " Totals:";
    
            } else {
                return " Total:";
            }
        }
    
        return "";
    }
    
    public Object getValueAt(int row, int col) {

        // Out-of-range or failed lookups render as empty cells.
        RowEntry entry = getEntry(row);
        if (entry == null) {
            return "";
        }

        if (entry.isTotal) {
            return getTotalCellValue(row, col);
        }

        Project proj = entry.project;
        BillableItem item = entry.entry;

        switch (col) {

             case COL_DATE:

                // flat rate items show the project's date
                  
                if (entry.isFlatRate) {
                     // Flat-rate rows have no item, so their date comes from the project start.
                     return FormatUtils.formatLongDate(proj.getStartDate());
                } else {
                    return item.getLongDate();
                }
             case COL_PROJECT: 
                return proj.getName();
             case COL_CLIENT: 
                return proj.getTypeLabel();
             case COL_TIME:
                if (entry.isFlatRate) {
                    return settings.flatRateName;
                } else {
                    return entry.getDescription();
                }
             case COL_RATE:
                // Flat-rate rows and ordinary entries of other projects show progress text;
                // expenses and entries belonging to flat-rate projects show the n/a text.
                if (entry.isFlatRate) {
                    return proj.getProgressText(false);
    
                } else if (proj.isFlatRate() || (item instanceof ExpenseEntry)) {
                    return settings.naString;
    
                } else {
                    return proj.getProgressText(false);
                }
             case COL_CURRENCY:
                if (entry.isFlatRate) {
                    return proj.getProgressText(false);
    
                } else {
                    // Regular entries format their own value for the currency column.
                    return item.format(true);
                }
             case COL_BILLED:
                 return entry.getBillingStatusName();
             case COL_OWNER:
                 return proj.getDescription();
    
             default:
                return " ???";
        }
    }

    /**
     * Three kinds share this class: a flat-rate project row with no entry, a data row for one
     * timer instance or expense, and a total row with neither project nor entry. The methods below
     * read project or entry directly, so they apply to the first two kinds.
     */
    static class RowEntry {
    
        final boolean isTotal;
        final boolean isFlatRate;
        final Project project;
        final BillableItem entry;
    
        /**
         * A total row's group sums; data rows keep -1 here.
         */
        int totalBilled;
        int totalBilledSub;
        int totalUnbilled;
        int totalNonbillable;
        /**
         * Filled by computeTotals for total rows; 0 for data rows.
         */
        int subtotalDuration;
        int subtotalAmount;
        int subtotalRate;
    
        RowEntry(Project proj) { // flat rate
            isTotal = false;
            isFlatRate = true;
            project = proj;
            entry = null;
            totalBilled = -1;
            totalBilledSub = -1;
            totalUnbilled = -1;
            totalNonbillable = -1;
            subtotalDuration = 0;
            subtotalAmount = 0;;
            subtotalRate = 0;
        }
    
        RowEntry(Project proj, BillableItem entr) { // not flat rate
            isTotal = false;
            isFlatRate = false;
            project = proj;
            entry = entr;
            totalBilled = -1;
            totalBilledSub = -1;
            totalUnbilled = -1;
            totalNonbillable = -1;
            subtotalDuration = 0;
            subtotalAmount = 0;;
            subtotalRate = 0;
        }

        RowEntry(int duration, int billed, int unbilled, int nb) {
            isTotal = true;
            isFlatRate = false;
            project = null;
            entry = null;
            totalBilled = duration;
            totalBilledSub = billed;
            totalUnbilled = unbilled;
            totalNonbillable = nb;
            subtotalDuration = 0;
            subtotalAmount = 0;;
            subtotalRate = 0;
        }
    
        boolean isBilled() { 
            if (isFlatRate) {
    
                return project.isCompleted();
    
            } else {
                return entry.isBilled();
            }
        }
    
        boolean isUnbilled() { 
            if (isFlatRate) {
    
                return !project.isCompleted();
    
            } else {
                return entry.isUnbilled();
            }
        }
    
        boolean isNonbillable() { 
            if (isFlatRate) {
    
                return false;
    
            } else {
                return entry.isNonBillable();
            }
        }

        /**
         * Flat-rate rows use code 1 when the project is completed and 2 otherwise, while entries
         * supply their own code; these numbers drive billed-column sorting and grouping.
         */
        int getBillingStatus() {
            if (isFlatRate) {
    
                if (project.isCompleted()) {
                    return 1;
    
                } else {
                    return 2;
                }
    
            } else {
                return entry.getBillingCode();
            }
        }

        String getBillingStatusName() {
            if (isFlatRate) {
    
                if (project.isCompleted()) {
                    return "billed";
    
                } else {
                    return "unbilled";
                }
    
            } else {
                return entry.getBillingLabel();
            }
        }

        Date getDate() {
             if (isFlatRate) {
    
                return project.getStartDate();
    
             } else {
                 return entry.getDate();
             }
        }

        String getDateKey() {
             if (isFlatRate) {
    
                return FormatUtils.formatDateKey(project.getStartDate());
    
             } else {
                 return entry.getTimeText();
             }
        }
    
        /**
         * Flat-rate rows count as 0 for time sorting, and through getAmount for the group sums in
         * insertTotals.
         */
        int getSortDuration() {
            if (isFlatRate) return 0;
            else return entry.getDuration();
        }
    
        int getAmount() {
            if (isFlatRate) return 0;
            else return entry.getRoundedDuration();
        }

        /**
         * Flat-rate rows report project progress, other rows the entry's type; computeTotals sums
         * this value.
         */
        int getRate() {
            if (isFlatRate) return project.getProgress();
            else return entry.getType();
        }
    
        /**
         * Reads the entry, so it suits data rows only; getValueAt calls it just for non-flat-rate
         * rows.
         */
        String getDescription() {
            return entry.getName();
        }
    }

    /**
     * Turns the checked lookup failure into an Error so getColumnClass needs no throws clause.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);

    } catch(ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
    }
  }
}

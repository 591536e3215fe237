/*
 * Keeps one project's expenses in two lists, active and soft-deleted, and shows the active ones in
 * sorted order without moving them. sortIndexes maps each sorted position to an index in
 * expenseList, and every position-based accessor goes through it. The stream constructor parses
 * consecutive Expense and ExpenseDel lines into ExpenseItem objects through addItem, and
 * writeToDataStream emits them back in the same field layout. Any add or removal on the active
 * list must be followed by sortByCurrent, which rebuilds the index map and re-sorts using the
 * column and direction held in the TimeTrackerProperties.
 */
package com.jalrilia.ttdesk;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Implements the list of expenses attached to a given project
 *
 */
public class ExpenseData {

    /**
     * Active expenses in insertion order; callers reach them by sorted position only through
     * sortIndexes.
     */
    private ArrayList expenseList = new ArrayList();
    /**
     * Soft-deleted expenses, held until removeDeletedExpenses so they can still be written out as
     * ExpenseDel lines.
     */
    private ArrayList deletedExpenseList = new ArrayList();
    
    /**
     * Iterator over nothing, returned by getDeletedExpenses when the deleted list is null; remove
     * does nothing.
     */
    static class EmptyIterator implements Iterator {
        public boolean hasNext() {
            return false;
        }

        public Object next() {
            return null;
        }

        public void remove() {
        }                       
    }
    
    private TimeTrackerProperties ttProps;
    private ProjectInfo myProjInfo;
    /**
     * Maps sorted position to expenseList index; it must have exactly expenseList.size() entries,
     * otherwise getItemAt reads a stale or out-of-range index.
     */
    private int[] sortIndexes = new int[0];
    
    /**
     * Reads expense lines until end of stream, a blank line, or a line whose first word is neither
     * Expense nor ExpenseDel; that word is pushed back so the caller's parser can read it. Fields
     * are read in the order ExpenseItem.writeToDataStream writes them, and the leading device id
     * is present only when fileVersion is 8 or more.
     */
    ExpenseData(TimeTrackerProperties props, StreamTokenizer st, int fileVersion)
    throws IOException, TimeTrackerData.InvalidDataFileException
    {
        ttProps = props;
        while (st.nextToken() != StreamTokenizer.TT_EOF && st.ttype != StreamTokenizer.TT_EOL) {
            boolean isDeleted = false;
            if (st.sval.equals("Expense")) {
                isDeleted = false;
            } else if (st.sval.equals("ExpenseDel")) {
                isDeleted = true;
            } else {
                st.pushBack();
                break;
            }
            int iPhoneId = 0;
            // Older files have no id field, so their items get id 0.
            if (fileVersion >= 8) {
                readNextToken(st);
                iPhoneId = PdbData.myParseInt(st.sval, st);              
            }
            readNextToken(st);
            // A date that cannot be parsed falls back to the current time instead of failing the
            // load.
            Date expenseDate = TimeMgmt.ymdStringToDate(st.sval);
            if (expenseDate == null) {
                expenseDate = new Date();
            }
            readNextToken(st);
            String expenseName = Utils.decodeFromFile(st.sval);
            readNextToken(st);
            int expenseAmount = PdbData.myParseInt(st.sval, st);
            readNextToken(st);
            // Boolean parsing yields true only for the text true in any letter case; anything else
            // reads as false.
            boolean isBillable = (new Boolean(st.sval)).booleanValue();
            readNextToken(st);
            boolean isBilled = (new Boolean(st.sval)).booleanValue();
            SyncChangeFlags syncChangeFlags = new SyncChangeFlags(0);
            readNextToken(st);
            int changedSinceUpload = PdbData.myParseInt(st.sval, st);
            syncChangeFlags.setValueFor(SyncChangeFlags.UPLOAD_TYPE, changedSinceUpload);
            readNextToken(st);
            int changedSinceIphoneSync = PdbData.myParseInt(st.sval, st);
            syncChangeFlags.setValueFor(SyncChangeFlags.IPHONE_TYPE, changedSinceIphoneSync);
            // The note is optional: after the eight fixed fields the line may end, or it may carry
            // one more token, which is the note.
            String noteText = null;
            st.nextToken();
            if (st.ttype != StreamTokenizer.TT_EOL) {
                noteText = st.sval;
                // sval can be null when the token is not a word or quoted string, and in that case
                // no note is kept.
                if (noteText != null) {
                    noteText = Utils.decodeFromFile(noteText);
                }
                st.nextToken();
            }
            // A token after the note means the line has more fields than expected, and it is
            // rejected rather than ignored.
            if ((st.ttype != StreamTokenizer.TT_EOL)
            && (st.ttype != StreamTokenizer.TT_EOF)) {
                throw new TimeTrackerData.InvalidDataFileException(
                    "Data file line (" + st.lineno() + ") is too long.");
            }
            
            ExpenseItem expenseItem = new ExpenseItem(iPhoneId, expenseDate, expenseName, expenseAmount,
                    isBillable, isBilled, noteText, syncChangeFlags);
            // Deleted lines are flagged before addItem is called so that they land in the deleted
            // list.
            if (isDeleted) {
                expenseItem.setIsDeleted();
            }
            addItem(expenseItem);       
        }
        // Rebuilds the index map with the current sort settings once loading is done.
        sortByCurrent();
    }

    /**
     * Leaves the project info null, so items added later get null until setProjectInfo is called.
     */
    ExpenseData(TimeTrackerProperties props)
    {
        ttProps = props;
    }

    /**
     * Takes the sort settings from the application-wide TimeTrackerData properties.
     */
    ExpenseData(ProjectInfo projInfo)
    {
        myProjInfo = projInfo;
        ttProps = TimeTrackerData.getInstance().getProperties();
    }

    /**
     * Adds an item; deleted items go to the deleted list and return 0,
     * others return their position in the sorted list.
     */
    int addItem(ExpenseItem item)
    {
        // Stamps the item with this list's project before filing it, deleted items included.
        item.setProjectInfo(myProjInfo);
        if (item.isDeleted) {
            deletedExpenseList.add(item);
            return 0;
        } else {
            expenseList.add(item);
            // Re-sorting first makes the returned value the item's position in the new order. For
            // example, adding amount 5 to amounts 10 and 20 sorted ascending by amount returns 0.
            sortByCurrent();   
            return this.findIndexOfThisItem(item); 
        }
    }

    /**
     * Moves a matching active item into the deleted list; a null item, or one not in the active
     * list, changes nothing.
     */
    void softDeleteItem(ExpenseItem item)
    {
        if (item != null) {
            for (int idx = 0; idx < expenseList.size(); idx++) {
                if (item.equals(getItemAt(idx))) {
                    item.setIsDeleted();
                    // sortIndexes[idx] turns the sorted position into the underlying list index,
                    // and the int overload of remove deletes at that index.
                    expenseList.remove(sortIndexes[idx]);
                    deletedExpenseList.add(item);  // kept so the deletion is written to the data file
                    // The removal shifts later list entries down, so the index map must be rebuilt
                    // before any further lookup.
                    sortByCurrent();
                    return;
                }
            }
        }
    }
    
    /**
     * Delete the expense entry immediately, without keeping it in the deleted list
     */
    boolean permDeleteItem(int iExpenseId) {
        // Only ids of 0 or more are searched, and they are matched against active items only.
        if (iExpenseId > -1) {
            for (int idx = 0; idx < expenseList.size(); idx++) {
                ExpenseItem item = getItemAt(idx);
                if (item.getiPhoneId() == iExpenseId) {
                    // Unlike softDeleteItem, nothing goes to the deleted list, so no ExpenseDel
                    // line is written for this item.
                    expenseList.remove(sortIndexes[idx]);
                    sortByCurrent();
                    return true;
                }
            }            
        }
        return false;
    }

    int getNumItems()
    {
        return expenseList.size();
    }

    ExpenseItem getItemAt(int idx)
    {
        if ((idx >= 0) && (idx < expenseList.size())) {
            return (ExpenseItem) expenseList.get(sortIndexes[idx]);
        }
        return null;
    }
    
    ExpenseItem getDeletedItemAt(int idx)
    {
        if ((idx >= 0) && (idx < deletedExpenseList.size())) {
            return (ExpenseItem) deletedExpenseList.get(idx);
        }
        return null;
    }
    
    /**
     * Linear search of the active items in sorted order; returns the first item with that device
     * id, or null.
     */
    ExpenseItem findExpenseItemForiPhoneId(int iExpenseId) {
        for (int idx = 0; idx < expenseList.size(); idx++) {
            ExpenseItem item = getItemAt(idx);
            if (item.getiPhoneId() == iExpenseId) {
                return item;
            }
        }
        return null;
    }
    
    Iterator getDeletedExpenses() {
        if (deletedExpenseList == null) {
            return new EmptyIterator();
        }
        return deletedExpenseList.iterator();
    }
    
    /**
     * Searches only the deleted list and returns null if the id is not there.
     */
    ExpenseItem getDeletedExpenseItem(int iExpenseId) {
        for (int idx = 0; idx < deletedExpenseList.size(); idx++) {
            ExpenseItem item = getDeletedItemAt(idx);
            if (item.getiPhoneId() == iExpenseId) {
                return item;
            }
        }
        return null;
    }
    
    /**
     * Returns the sorted position found through equals, or -1 for null or an item not in the
     * active list.
     */
    int findIndexOfThisItem(ExpenseItem itemToFind)
    {
        if (itemToFind != null) {
            for (int idx = 0; idx < expenseList.size(); idx++) {
                if (itemToFind.equals(getItemAt(idx))) {
                    return idx;
                }
            }
        }
        return -1;        
    }
    
    /**
     * Sums active items only; soft-deleted expenses are left out of all three totals.
     */
    int getTotal()
    {
        int total = 0;
        for (int idx = 0; idx < expenseList.size(); idx++) {
            ExpenseItem item = getItemAt(idx);
            total += item.getMoney();
        }
        return total;
    }
    
    int getBilledTotal()
    {
        int total = 0;
        for (int idx = 0; idx < expenseList.size(); idx++) {
            ExpenseItem item = getItemAt(idx);
            total += item.getBilledMoney();
        }
        return total;
    }
    
    /**
     * Each item counts through ExpenseItem.getUnbilledMoney, so that method decides which items
     * contribute.
     */
    int getUnbilledTotal()
    {
        int total = 0;
        for (int idx = 0; idx < expenseList.size(); idx++) {
            ExpenseItem item = getItemAt(idx);
            total += item.getUnbilledMoney();
        }
        return total;
    }
    
    /**
     * set project info to info passed as param
     */
    void setProjectInfo(ProjectInfo projInfo) {
        // Only active items are updated; items in the deleted list keep their earlier project
        // info.
        myProjInfo = projInfo;
        for (int idx = 0; idx < expenseList.size(); idx++) {
            ExpenseItem item = getItemAt(idx);
            item.setProjectInfo(myProjInfo);
        }
    }

    /**
     * Checks active items only and stops at the first changed one.
     */
    boolean hasChangedSinceSave()
    {
        for (int idx = 0; idx < expenseList.size(); idx++) {
            ExpenseItem item = getItemAt(idx);
            if (item.hasChangedSinceSave()) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Drops every soft-deleted record, so later saves no longer write ExpenseDel lines for them.
     */
    void removeDeletedExpenses() {
        deletedExpenseList = new ArrayList();
    }
    
    void resetSyncFlags(SyncType whatToReset)
    {
        // A null type does nothing; otherwise only active items are reset.
        if (whatToReset == null) {
            return;
        }
        for (int idx = 0; idx < expenseList.size(); idx++) {
            ExpenseItem item = getItemAt(idx);
            item.resetSyncFlags(whatToReset);
        }        
    }

    // *************  SORTING *****************
    
    int getSortBy()
    {
        // Sort settings live in the properties object, so every ExpenseData holding the same
        // properties sorts the same way.
        return ttProps.expensesSortColumn;
    }
    
    boolean isAscending()
    {
        return ttProps.expensesPanelSortAscending;
    }
  
    /** 
     * Rebuilds the sort indexes to match the list size, which can lead to an IndexOutOfBounds exception otherwise
     *
     */
    void resetSortIndexes()
    {
        // Identity map: position i shows list index i until a sort reorders it.
        sortIndexes = new int[expenseList.size()];
        for (int idx = 0; idx < sortIndexes.length; idx++) {
            sortIndexes[idx] = idx;
        }
    }
    
    /**
     * Rebuilds the map and then sorts with the stored settings; the catch rethrows unchanged, so
     * errors reach the caller.
     */
    void sortByCurrent()
    {
        try {
            resetSortIndexes();
            sortByColumn(ttProps.expensesSortColumn, ttProps.expensesPanelSortAscending);
        } catch (Throwable e) {
            throw e;
        }        
    }

    void sortByColumn(int column, boolean ascending)
    {
        // With fewer than two items, the identity map from resetSortIndexes is already in order.
        if ((expenseList == null) || (expenseList.size() < 2)) {
            return;
        }
        // Columns above 2 leave the current order and the stored settings untouched.
        if (column > 2) {
            return;
        }
        MainFrame.setWaitCursor();
        try {
            // Column and direction are stored before sorting because comparesLess reads them back
            // from the properties.
            ttProps.expensesSortColumn = column;
            ttProps.expensesPanelSortAscending = ascending;
            quickSort(0, expenseList.size() - 1);      
        } finally {
            // Restores the cursor even if the sort throws.
            MainFrame.setDefaultCursor();
        }
    }

    /**
     * Compares two expenseList indices, not sorted positions, and folds the direction into the
     * test, so quickSort always sorts as if ascending.
     */
    private boolean comparesLess(int one, int two)
    {
        int compareVal = 0;
        ExpenseItem itemOne = (ExpenseItem) expenseList.get(one);
        ExpenseItem itemTwo = (ExpenseItem) expenseList.get(two);

        // Any other stored column makes every comparison false.
        switch (ttProps.expensesSortColumn) {
        case 0:
            // date column
            if (ttProps.expensesPanelSortAscending) {
                return (itemOne.getDate().before(itemTwo.getDate()));
            }
            return (itemOne.getDate().after(itemTwo.getDate()));
        case 1:
            // name column
            return Utils.stringCompare(itemOne.getExpenseName(),
            itemTwo.getExpenseName(), ttProps.expensesPanelSortAscending) < 0;
        case 2:
            // amount column
            if (ttProps.expensesPanelSortAscending) {
                return (itemOne.getMoney() < itemTwo.getMoney());
            }
            return (itemOne.getMoney() > itemTwo.getMoney());
        default:
            return false;
        }
    }
    
    private void quickSortSwap(int idx, int odx)
    {
        int temp = sortIndexes[idx];
        sortIndexes[idx] = sortIndexes[odx];
        sortIndexes[odx] = temp;
    }

    /**
     * Sorts sortIndexes[lower..upper] in place, using a middle-element pivot and a single-pass
     * partition. Equal items go to the right of the pivot, so the order among ties is not kept.
     * For amounts 30, 10, 20 sorted ascending, the map 0,1,2 becomes 1,0,2 with the amount 10 as
     * pivot, and the right part then sorts to give 1,2,0, which shows 10, 20, 30.
     */
    private void quickSort(int lower, int upper)
    {
        if (lower < upper) {
            // Moving the middle entry to the front keeps already sorted input from producing the
            // deepest recursion.
            quickSortSwap(lower, (upper + lower)/2);
            int pivot = sortIndexes[lower];
            int m = lower;
            for (int idx = lower + 1; idx <= upper; idx++) {
                if (this.comparesLess(sortIndexes[idx], pivot)) {
                    m++;
                    quickSortSwap(m, idx);
                }
            }
            // Places the pivot between the smaller entries and the rest before recursing on each
            // side.
            quickSortSwap(lower, m);
            quickSort(lower, m-1);
            quickSort(m+1, upper);
        } 
    }

    
    /*************** Data File Reading/Writing **********/
    
    static void readNextToken(StreamTokenizer st)
    throws IOException, TimeTrackerData.InvalidDataFileException
    {
        // Only a premature end of line is rejected; the caller then reads st.sval as the field
        // value.
        int tokenType = st.nextToken();
        if (tokenType == StreamTokenizer.TT_EOL) {
            throw new TimeTrackerData.InvalidDataFileException(
                "Data file line (" + st.lineno() + ") is too short.");
        }
    }

    /**
     * Active items are written in sorted order, then deleted items in list order; each item writes
     * its own line with an Expense or ExpenseDel tag.
     */
    void writeToDataStream(PrintWriter writer, boolean resetChangedSinceSave, boolean resetChangedSinceSync)
    {
        for (int idx = 0; idx < expenseList.size(); idx++) {
            getItemAt(idx).writeToDataStream(writer, resetChangedSinceSave, resetChangedSinceSync);
        }
        for (int idx = 0; idx < deletedExpenseList.size(); idx++) {
            getDeletedItemAt(idx).writeToDataStream(writer, resetChangedSinceSave, resetChangedSinceSync);
        }
        
    }

}

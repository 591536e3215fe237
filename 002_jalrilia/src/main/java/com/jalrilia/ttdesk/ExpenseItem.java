/*
 * Holds one expense's date, whole-number amount, name and device id, on top of the billing, note,
 * sync and deletion state inherited from BillableItem. The name and amount setters record which
 * field changed through setIsChanged. writeToDataStream serialises the item as one comma-separated
 * line in the layout that ExpenseData's stream constructor parses.
 */
package com.jalrilia.ttdesk;

import java.io.PrintWriter;
import java.util.Date;

/**
 * Represents an expense entry on a given project.
 *
 */
public class ExpenseItem extends BillableItem {

    /**
     * Bits passed to setIsChanged to mark which field was edited.
     */
    static final int NAME_CHANGED_BIT    = 1;
    static final int AMOUNT_CHANGED_BIT  = 2;    
    static final int DATE_CHANGED_BIT    = 16;

    private int iPhoneId;  // the id of this item on the iPhone device itself
    private Date expenseDate;
    private String expenseName;
    private int expenseAmount;
    
    /**
     * Used when loading from the data file; a missing date becomes the current time.
     */
    ExpenseItem(int aiPhoneId, Date aDate, String aName, int aAmount, boolean aIsBillable, boolean aIsBilled,
            String aNoteText, SyncChangeFlags aSyncChangeFlags) {
        iPhoneId = aiPhoneId;
        expenseDate = (aDate == null) ? new Date() : aDate;
        expenseName = aName;
        expenseAmount = aAmount;
        isBillable = aIsBillable;
        isBilled = aIsBilled;
        noteText = aNoteText;
        syncChangeFlags = aSyncChangeFlags;
    }
    
    /**
     * Keeps the given date even when it is null; getDate and writeToDataStream substitute the
     * current time later.
     */
    ExpenseItem(ProjectInfo projInfo, int aiPhoneId, Date aDate, String aName, int aAmount, boolean aIsBillable, boolean aIsBilled,
            String aNoteText, SyncChangeFlags aSyncChangeFlags) {
        myProjInfo = projInfo;
        iPhoneId = aiPhoneId;
        expenseDate = aDate;
        expenseName = aName;
        expenseAmount = aAmount;
        isBillable = aIsBillable;
        isBilled = aIsBilled;
        noteText = aNoteText;
        syncChangeFlags = aSyncChangeFlags;
    }
    
    /**
     * Builds an expense created in this application: no device id yet, billable and not billed, no
     * note, and flagged as changed since the last save.
     */
    ExpenseItem(ProjectInfo projInfo, Date aDate, String aName, int amount) {
        myProjInfo = projInfo;
        iPhoneId = 0;
        expenseDate = aDate;
        expenseName = aName;
        expenseAmount = amount;
        isBillable = true;
        isBilled = false;
        noteText = null;
        isChangedSinceSave = true;
        syncChangeFlags = new SyncChangeFlags(65536);
    }
    
    String getTitleString() {
        return expenseName;
    }
    
    int getiPhoneId() {
        return iPhoneId;
    }
    
    /**
     * Unlike the name and amount setters, this does not call setIsChanged.
     */
    void setiPhoneId(int aiPhoneId) {
        iPhoneId = aiPhoneId;
    }
    
    /**
     * Fills a null date with the current time and keeps it, so later calls return the same date.
     */
    Date getDate() {
        if (expenseDate == null) {
            expenseDate = new Date();
        }
        return expenseDate;
    }

    String getExpenseName() {
        return expenseName;
    }

    void setExpenseName(String name) {
        expenseName = name;
        setIsChanged(NAME_CHANGED_BIT);
    }
    
    void setExpenseAmount(int amount) {
        expenseAmount = amount;
        setIsChanged(AMOUNT_CHANGED_BIT);
    }

    /**
     * Return the total money value for this expense
     */
    int getMoney() {
        return expenseAmount;
    }
    
    /**
     * A billable item counts in exactly one of billed or unbilled. For example, amount 1250 with
     * isBilled true gives billed 1250 and unbilled 0. A nonbillable item counts in neither.
     */
    int getBilledMoney() {
        if (isBillable && isBilled) {
            return expenseAmount;
        }
        return 0;
    }
    
    /**
     * The test is delegated to isUnbilled; an item that fails it counts as 0.
     */
    int getUnbilledMoney() {
        if (isUnbilled()) {
            return expenseAmount;
        }
        return 0;
    }

    /**
     * Return the total money value for this expense, as a localized String
     */
    String getMoneyString(boolean addMoneySign) {
        // Formatting of the integer amount is left to TimeMgmt.moneyNumToStr.
        return TimeMgmt.moneyNumToStr(expenseAmount, addMoneySign);
    }
    
    boolean isToday() {
        return TimeMgmt.isToday(expenseDate);
    }

    void writeToDataStream(PrintWriter writer, boolean resetChangedSinceSave, boolean resetChangedSinceSync)
    {
        // The tag tells the reader whether to route the line to the deleted list.
        String dfName = isDeleted ? "ExpenseDel" : "Expense";
        if (expenseDate == null) {
            expenseDate = new Date();
        }
        // The field order must match the reader in ExpenseData: tag, device id, date, encoded
        // name, amount, billable, billed, upload flag, device-sync flag. Booleans print as true or
        // false, which the reader parses back.
        writer.print(dfName + ","    
            + iPhoneId + ","
            + TimeMgmt.dateToYmdString(expenseDate) + "," 
            + Utils.encodeForFile(expenseName) + "," 
            + expenseAmount + ","
            + isBillable + "," 
            + isBilled + ","
            + syncChangeFlags.getValue(SyncChangeFlags.UPLOAD_TYPE) + ","
            + syncChangeFlags.getValue(SyncChangeFlags.IPHONE_TYPE));
        // Without a note the line ends after the ninth field, which the reader treats as no note.
        if (noteText == null) {
            writer.println();
        } else {
            writer.println("," + getEncodedNoteText());
        }
        if (resetChangedSinceSave) {
            isChangedSinceSave = false;
        }
        // Only the upload flag is cleared; the device-sync flag is kept.
        if (resetChangedSinceSync) {
            syncChangeFlags.reset(SyncChangeFlags.UPLOAD_TYPE);
        }
    }

}

package com.jalrilia.ttdesk;

import java.util.Date;

/**
 *
 * This is a superclass for classes that are subject to billing.
 *
 */

public abstract class BillableItem
{
	// to indicate change *type*:
	static final int BILLABLE_CHANGED_BIT = 4;
	static final int BILLED_CHANGED_BIT = 8;
	static final int NOTE_CHANGED_BIT = 32;
    static final int NEW_ITEM_BIT = 65536;	//special to indicate entire object is new
    
	public static final int NONBILLABLE = 0;
	public static final int BILLED = 1;
	public static final int UNBILLED = 2;
	public static final String NONBILLABLE_TERM = "nonbillable";
	public static final String BILLED_TERM = "billed";
	public static final String UNBILLED_TERM = "unbilled";
	public static final String [] BILL_TERMS = 
	{
			NONBILLABLE_TERM, 	//0
			BILLED_TERM, 	//1
			UNBILLED_TERM	// 2
	};
	ProjectInfo myProjInfo;
	String noteText = null;
	// billable is the first of 2 parts of the info encoded in state:
	boolean isBillable = true;
	// billed is either the 2nd part of BILLED vs. UNBILLED
	// or it means NOT BILLED vs. NONBILLABLE (when isBillable is false)
	// this is a *mess*...SHOULD use explicit bitfield
	// for billable and billed items, rather than this hack...
	boolean isBilled = false;
	// this says if this item is considered to be on the Iphone
	// (which is a container for data), or on the desktop only
	boolean isOnIphone = false;
	// set when this item has been deleted
	boolean isDeleted = false;
	// does this item have changes that need to be saved?	
	boolean isChangedSinceSave = false;	
    // what kind of changes since the last sync, as a set of *_CHANGED_BIT values;
	// starts with all change flags false...
	SyncChangeFlags syncChangeFlags = new SyncChangeFlags(0);

	abstract int getMoney();
	abstract Date getDate();
	abstract String getMoneyString(boolean showAdjusted);
	abstract String getTitleString();
	String getDateYmdDashes()
	{
		return TimeMgmt.dateToIphoneSqlDateString(getDate());
	}
	String getStringDateShort()
	{
		return TimeMgmt.dateToMediumString(getDate());
	}
	String getStringDateWithDay()
	{
		return TimeMgmt.dateToDayDateString(getDate());
	}
	int getDuration()
	{
		return	0; 
	}	
	int getRoundedDuration() 
	{ return 0; };
	
	boolean isOnIphone()
	{
		return isOnIphone;
	}
	void setOnIphone(boolean state)
	{
		isOnIphone = state;
	}
    void setIsDeleted()
    {
        isDeleted = true;
    }
	void setIsChanged(int bit)
	{
		isChangedSinceSave = true;
		syncChangeFlags.setBit(bit);
	}
	void resetSyncFlags(SyncType whatToReset)
	{
		if (whatToReset == null)
			return;
		syncChangeFlags.reset(whatToReset);
	}
	boolean hasChangedSinceSync(int bit, final SyncType syncType)
	{
		return syncChangeFlags.isBitSet(syncType,bit);
	}
	boolean hasChangedSinceSave()
	{
		return isChangedSinceSave;
	}
	void setProjectInfo(ProjectInfo projInfo)
	{
		myProjInfo = projInfo;
	}
	int getBillState() 
	{
		if (isBillable) {
			if (isBilled)
				return BILLED;
			else
				return UNBILLED;
		}
		return NONBILLABLE;
	}
	String getBillStateTerm()	{
		if (isBillable) {
			if (isBilled)
				return BILLED_TERM;
			else
				return UNBILLED_TERM;
		}
		return NONBILLABLE_TERM;
	}
	
	void setBillable(boolean newIsBillable)	{
		if (isBillable != newIsBillable) {
			isBillable = newIsBillable;
			setIsChanged(BILLABLE_CHANGED_BIT);
		}
		// also, if billed field was set, now made unbillable,
		// this must be reset and notified too...
		if (!newIsBillable && isBilled) {
			isBilled = false;
			setIsChanged(BILLED_CHANGED_BIT);
		}
	}
	boolean isBillable()	{
		return isBillable;
	}
	int getIsBillableInt()
	{
		return (isBillable ? 1 : 0);
	}
	boolean isNonbillable() {
		return !isBillable;
	}

	void toggleBilled()	{
		isBilled = !isBilled;
		setIsChanged(BILLED_CHANGED_BIT);
		// also, if set to billed, this selection must infer
		// this item is also billable...
		if (!isBillable) {
			isBillable = true;
			setIsChanged(BILLABLE_CHANGED_BIT);
		}
	}

	void setBilled(boolean newBilled)	{
		if (isBilled != newBilled) {
			isBilled = newBilled;
			setIsChanged(BILLED_CHANGED_BIT);
		}
		// also, if billed field was set, then item must be billable
		if (!isBillable) {
			isBillable = true;
			setIsChanged(BILLABLE_CHANGED_BIT);
		}

	}
	boolean isBilled()	{
		return isBilled;
	}
	int getIsBilledInt()
	{
		return (isBilled ? 1 : 0);
	}
	boolean isUnbilled() {
		return (getBillState() == UNBILLED);
	}
	String getEncodedNoteText() {
		return Utils.encodeForFile(noteText);
	}
	String getNoteText() {
		return noteText;
	}
	String getNoteText(boolean stripCrs) {
		String note = getNoteText();
		if (stripCrs) {
			if (note == null) {
				note = "";
			} else {
				note = note.replace('\n', ' ');
				note = note.replace('\r', ' ');
			}
		}
		return note;
	}
	void setNoteText(String newText)	{
		if (newText == null || newText.length() == 0) {
			// if item previously had a note that has become null, 
			// this is an event...
			if (noteText != null) 
				setIsChanged(NOTE_CHANGED_BIT);
			noteText = null;
			
		} else {
			if (noteText == null) {
				setIsChanged(NOTE_CHANGED_BIT);
				noteText = newText;
			} else {
				if (noteText.equals(newText))
					return;
				setIsChanged(NOTE_CHANGED_BIT);
				noteText = newText;			
			}
		}
	}
}

package com.jalrilia.ttdesk;

import java.util.Date;

/**
 * Tracks billing state and records each change as a flag bit in changeLog. The setters keep billed
 * from being true while billable is false.
 */
public abstract class BillableItem {
	
	public static final int BILLING_NONBILLABLE = 0; // accepted values for getBillingCode()
	public static final int BILLING_BILLED = 1;
	public static final int BILLING_UNBILLED = 2;
	
	public static final String LABEL_NONBILLABLE = "nonbillable"; // accepted values for getBillingLabel()
	public static final String LABEL_BILLED = "billed";
	public static final String LABEL_UNBILLED = "unbilled";
	
	/**
	 * Indexed by the BILLING_ codes, so LABELS[BILLING_BILLED] is "billed"; the order must match
	 * 0, 1, 2.
	 */
	public static final String[] LABELS = { LABEL_NONBILLABLE, LABEL_BILLED, LABEL_UNBILLED };
	
	static final int FLAG_BILLABLE_CHANGED = 0x04; // change flag bit values
	static final int FLAG_BILLED_CHANGED = 0x08;
	static final int FLAG_NOTES_CHANGED = 0x20;
	static final int FLAG_CUSTOM = 0x10000;
	
	Project owner;
	String notes = null;
	boolean billable = true, billed, modified;
	boolean locked = false;
	
	// change log members
	boolean changesLogged = false;
	ChangeFlags changeLog = new ChangeFlags(0);
	
	abstract int getType();
	abstract Date getDate();
	abstract String format(boolean details);
	abstract String getName();
	
	String getShortDate() {
		return DateTimeUtil.formatIsoDateTime(getDate());
	}
	String getTimeText() {
		return DateTimeUtil.formatCurrentDate(getDate());
	}
	String getLongDate() {
		return DateTimeUtil.formatDateWithDay(getDate());
	}
	int getDuration() {
		return 0;
	}
	int getRoundedDuration() { return 0; }
	
	boolean isModified() {
		return modified;
	}
	void setModified(boolean value) {
		modified = value;
	}
	void lock() {
		locked = true;
	}
	
	/**
	 * changesLogged is never cleared in this class once set.
	 */
	void markChanged(int flag) {
		changesLogged = true;
		changeLog.addFlag(flag);
	}
	/**
	 * A null range records nothing.
	 */
	void addChange(ViewOption rangeOption) {
		if (rangeOption == null)
			return;
		changeLog.record(rangeOption);
	}
	boolean hasChange(int flag, ViewOption rangeOption) {
		return changeLog.hasFlag(rangeOption, flag);
	}
	boolean hasChanges() {
		return changesLogged;
	}
	
	void setOwner(Project owner) {
		this.owner = owner;
	}
	
	/**
	  * @return one of BillableItem.BILLING_ constants */
	int getBillingCode() {
		if (billable)
			if (billed)
				return BILLING_BILLED;
			else
				return BILLING_UNBILLED;
		else
			return BILLING_NONBILLABLE;
	}
	/**
	  * @return one of BillableItem.LABEL_ values */
	String getBillingLabel() {
		if (billable)
			if (billed)
				return LABEL_BILLED;
			else
				return LABEL_UNBILLED;
		else
			return LABEL_NONBILLABLE;
	}
	/**
	 * setBillable(true) on a billed item also resets it to unbilled.
	 */
	void setBillable(boolean value) {
		if (billable != value) {
			billable = value;
			markChanged(FLAG_BILLABLE_CHANGED);
		}
		// the billed flag is cleared whatever the new value is
		if (billed) {
			billed = false;
			markChanged(FLAG_BILLED_CHANGED);
		}
	}
	boolean isBillable() {
		return billable;
	}
	/** @return 1 if Billable 0 if Non-Billable */
	int getBillableCode() {
		return billable ? 1 : 0;
	}
	boolean isNonBillable() {
		return ! billable;
	}
	/** Toggles the Billed setting, whatever the initial setting may have been */
	void toggleBilled() {
		billed = ! billed;
		markChanged(FLAG_BILLED_CHANGED);
		if (! billable) {
			billable = true; // cannot be not billable if billed
			markChanged(FLAG_BILLABLE_CHANGED);
		}
	}

	/**
	 * setBilled(false) on a nonbillable item still makes it billable.
	 */
	void setBilled(boolean value) {
		if (billed != value) {
			billed = value;
			markChanged(FLAG_BILLED_CHANGED);
		}
		if (! billable) {
			billable = true; // cannot be not billable if billed
			markChanged(FLAG_BILLABLE_CHANGED);
		}
	}
	boolean isBilled() {
		return billed;
	}
	/** @return 1 if Billed 0 if Unbilled */
	int getBilledCode() {
		return billed ? 1 : 0;
	}
	boolean isUnbilled() {
		return getBillingCode() == BILLING_UNBILLED;
	}

	String getEscapedNotes() {
		return AppUtils.encodeUrl(notes);
	}
	/** @return null if no notes are set, otherwise a non-empty string */
	String getNotes() {
		return notes;
	}
	/** @param noCrLf if true, Cr/Lf characters are replaced with spaces. */
	String getNotesText(boolean noCrLf) {
		String notes = getNotes();
		if (noCrLf) {
			if (notes == null)
				return "";
			return notes.replace('\n', ' ').replace('\r', ' ');
		}
		return notes;
	}
	/**
	 * An empty string is stored as null, so getNotes never returns "". A flag is logged only when
	 * the stored value actually changes.
	 */
	void setNotes(String notesText) {
		if (notesText == null || notesText.length() == 0) {
			if (this.notes != null)
				markChanged(FLAG_NOTES_CHANGED);
			this.notes = null;
			return;
		}
		if (this.notes == null) {
			markChanged(FLAG_NOTES_CHANGED);
			this.notes = notesText;
		}
		else if (! this.notes.equals(notesText)) {
			markChanged(FLAG_NOTES_CHANGED);
			this.notes = notesText;
		}
	}
}

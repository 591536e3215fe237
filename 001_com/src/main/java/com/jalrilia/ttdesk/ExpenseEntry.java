/*
 * Holds one expense with a date, description and amount in hundredths, and records edits in a
 * ChangeFlags log. The setters store the value and mark a flag; writeTo prints the entry as one
 * comma-separated line and can then reset its logged state and local flags.
 */
package com.jalrilia.ttdesk;

import java.io.PrintWriter;
import java.util.Date;

//
// An expense item in the billable items list for a project. It contains a date, description, and
// amount in hundredths.
//
public class ExpenseEntry extends BillableItem {

	// for recording changes locally
	final static int DESCRIPTION_FLAG = 0x01;
	final static int AMOUNT_FLAG = 0x02;
	final static int RESERVED_FLAG = 0x10;

	private int index;
	private Date date;
	private String description;
	private int amount;

	/**
	 * Falls back to the current date when the date is null; no owner is set here.
	 */
	ExpenseEntry(int index, Date date, String description, int amount, boolean billable, boolean billed, String notes,
			ChangeFlags changeFlags) {
		super();
		this.index = index;
		this.date = (date == null) ? new Date() : date;
		this.description = description;
		this.amount = amount;
		this.billable = billable;
		this.billed = billed;
		this.notes = notes;
		this.changeLog = changeFlags;
	}

	/**
	 * Keeps the date as passed, even null; getDate and writeTo later replace a null with the
	 * current date.
	 */
	ExpenseEntry(Project owner, int index, Date date, String description, int amount, boolean billable, boolean billed,
			String notes, ChangeFlags changeFlags) {
		super();
		this.owner = owner;

		this.index = index;
		this.date = date;
		this.description = description;
		this.amount = amount;
		this.billable = billable;
		this.billed = billed;
		this.notes = notes;

		this.changeLog = changeFlags;
	}

	/**
	 * Creates a fresh entry with index 0, billable and not billed, marked as logged, with a new
	 * ChangeFlags built from 0x10000.
	 */
	ExpenseEntry(Project owner, Date date, String description, int amount) {
		super();
		this.owner = owner;

		this.index = 0;
		this.date = date;
		this.description = description;
		this.amount = amount;
		this.billable = true;
		this.billed = false;
		this.notes = null;

		this.changesLogged = true;

		this.changeLog = new ChangeFlags(0x10000);
	}

	String getName() {
		return description;
	}

	//-- USER LOG INTERFACE --//

	int getIndex() {
		return index;
	}

	void setIndex(int index) {
		this.index = index;
	}

	/**
	 * Stores the replacement, so repeated calls return the same date.
	 */
	Date getDate() {
		// replace a null date with today's date
		if (date == null)
			date = new Date();
		return date;
	}

	String getLabel() {
		return description;
	}

	void setDescription(String description) {
		this.description = description;
		markChanged(DESCRIPTION_FLAG);
	}

	void setAmount(int amount) {
		this.amount = amount;
		markChanged(AMOUNT_FLAG);
	}

	int getType() {
		// Returns the amount in hundredths.
		return this.amount;
	}

	int getBillableAmount() {
		return (billable) ? this.amount : 0;
	}

	int getNonBillableAmount() {
		return (!billable) ? this.amount : 0;
	}

	String format(boolean currencied) {
		// For example, an amount of 1234 gives "12.34", prefixed with the currency symbol when
		// currencied is true.
		return DateTimeUtil.formatMoney(amount, currencied);
	}

	boolean isToday() {
		return DateTimeUtil.isToday(date);
	}

	//-- SERIALIZING INTERFACE --//

	void writeTo(PrintWriter output, boolean clearLogged, boolean clearLocal) {
		// a missing date is replaced with today's date
		if (date == null) {
			this.date = new Date();
		}

		// A locked entry is written under the "ExpenseDel" header, otherwise "Expense".
		String stringHeader = (locked) ? "ExpenseDel" : "Expense";

		output.print(stringHeader + "," + this.index + "," + DateTimeUtil.formatIsoDate(date) + ","
				+ AppUtils.encodeUrl(description) + "," + this.amount + "," + this.billable + "," + this.billed + ","
				+ this.changeLog.encode(ChangeFlags.LOCAL) + "," + this.changeLog.encode(ChangeFlags.REMOTE));

		// Notes are appended as a final field only when present, so lines without notes have one
		// field fewer.
		if (notes == null)
			output.println();
		else
			output.println("," + this.getEscapedNotes());

		// Clearing happens only after the line is printed, so the flags just written are the ones
		// encoded.
		if (clearLogged)
			changesLogged = false;
		if (clearLocal)
			changeLog.clear(ChangeFlags.LOCAL);
	}

}

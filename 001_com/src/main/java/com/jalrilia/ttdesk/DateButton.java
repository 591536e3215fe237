/*
 * A toolbar button that holds one date, truncated to the day, and shows it as its label text. A
 * click opens an entry dialog for this button. setDate stores a new date and sends a ChangeEvent
 * to the listener given at construction. setDateAndNotify(date, false) updates the date and label
 * without telling the listener.
 */
package com.jalrilia.ttdesk;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class DateButton extends ToolbarButton implements DateHolder {

	private Date dateValue;
	private ChangeListener changeListener;
	private JFrame frame;
	private String title;
	@SuppressWarnings("unused")
	private final ImageIcon icon = null;

	DateButton(ChangeListener changeListener, JFrame frame, String title) {
		super("", null, null, true);

		this.changeListener = changeListener;
		this.frame = frame;
		// The button starts on today's date, truncated to the day, so a new button always has a
		// valid date to show and return.
		dateValue = DateTimeUtil.truncateToDay(new Date());
		this.title = title;

		setText(DateTimeUtil.formatDateWithDay(dateValue));
		if (icon != null) {
			setIcon(icon);
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
		}
		setToolTipText(title);

		addMouseListener(new ProjectTableModel.ButtonPressBorderListener(this));

		addActionListener(clickListener);
	}

	public Date getDate() {
		return dateValue; /* not a copy */
	}

	public void setDate(Date value) {
		setDateAndNotify(value, true);
	}

	/**
	 * The date is truncated before it is stored, so getDate and the label always refer to the same
	 * day. Pass notify as false to restore a date without an event; SummaryPanel does this for
	 * saved dates during construction, so no refresh runs then.
	 */
	void setDateAndNotify(Date date, boolean notify) {
		dateValue = DateTimeUtil.truncateToDay(date);
		setText(DateTimeUtil.formatDateWithDay(dateValue));

		if (notify) {
			ChangeEvent changeEvent = new ChangeEvent(this);
			changeListener.stateChanged(changeEvent);
		}
	}

	/**
	 * Redraws the label from the stored date. It does not change the date and does not notify the
	 * listener.
	 */
	void refreshText() {
		setText(DateTimeUtil.formatDateWithDay(dateValue));
	}

	private ActionListener clickListener = new ActionListener() {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Anything thrown while opening the dialog is reported here, so it does not propagate
			// into the Swing event thread.
			try {
				openDateDialog();
			} catch (Throwable t) {
				InerTrak.reportErrorWithState(t, "DB.bL", DateButton.this);
			}
		}

	};

	private void openDateDialog() {
		new EntryDialog(frame, this, title);
	}

}

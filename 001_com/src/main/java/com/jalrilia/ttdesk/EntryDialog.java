/*
 * Builds the dialog at a fixed 380 by 340 size centered on the parent, places a CalendarPanel2 for
 * the date holder in it, fills the panel's grid, then shows the dialog; the window's own close
 * button is ignored.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Frame;

// A dialog with a calendar panel to select a date.
final class EntryDialog extends CenteredDialog {

	private static final int DIALOG_WIDTH = 380;
	private static final int DIALOG_HEIGHT = 340;

	private CalendarPanel2 panel;

	EntryDialog(Frame parent, DateHolder dateHolder, String title) {
		super(parent, title, true);

		centerOnWithSize(parent, DIALOG_WIDTH, DIALOG_HEIGHT);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		panel = new CalendarPanel2(dateHolder, this);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(panel, BorderLayout.CENTER);

		// The grid is filled before the dialog is shown, so it first appears with its days already
		// laid out.
		panel.refreshGrid();

		setVisible(true);
	}

};

/*
 * Action handler that forwards each action event to PrintPreviewDialog.invokeToggleTwoPage for the
 * dialog it was created with.
 */
package com.app.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SecondActionListener implements ActionListener {
	private final PrintPreviewDialog owner;

	SecondActionListener(PrintPreviewDialog owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event) {
		PrintPreviewDialog.invokeToggleTwoPage(owner);
	}
}

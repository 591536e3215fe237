/*
 * Action handler that forwards each action event to PrintPreviewDialog.invokeReloadPages for the
 * dialog it was created with.
 */
package com.app.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PrimaryActionListener implements ActionListener {
	private final PrintPreviewDialog owner;

	PrimaryActionListener(PrintPreviewDialog owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event) {
		PrintPreviewDialog.invokeReloadPages(owner);
	}
}

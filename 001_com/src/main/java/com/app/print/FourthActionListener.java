/*
 * Action handler that forwards each action event to PrintPreviewDialog.invokeClampZoom for the
 * dialog it was created with.
 */
package com.app.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FourthActionListener implements ActionListener {
	private final PrintPreviewDialog owner;

	FourthActionListener(PrintPreviewDialog owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event) {
		PrintPreviewDialog.invokeClampZoom(owner);
	}
}

/*
 * Action handler that forwards each action event to PrintPreviewDialog.invokeZoomIn for the dialog
 * it was created with.
 */
package com.app.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ThirdActionListener implements ActionListener {
	private final PrintPreviewDialog owner;

	ThirdActionListener(PrintPreviewDialog owner) {
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent event) {
		PrintPreviewDialog.invokeZoomIn(owner);
	}
}

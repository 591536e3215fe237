/*
 * Forwards each button press to the static PrintPreviewDialog.invokeCloseWindow, passing the
 * dialog fixed at construction; the ActionEvent's contents are never read.
 */
package com.app.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CloseButtonListener implements ActionListener {
    private final PrintPreviewDialog aPrintPreviewDialog;
    
    CloseButtonListener (PrintPreviewDialog aPrintPreviewDialog) {
        this.aPrintPreviewDialog = aPrintPreviewDialog;
    }
    
    public void actionPerformed(ActionEvent evt) {
        PrintPreviewDialog.invokeCloseWindow(this.aPrintPreviewDialog);

    }
}

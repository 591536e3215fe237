/*
 * Forwards each button press to the static PrintPreviewDialog.invokeLastPage, passing the dialog
 * fixed at construction; the ActionEvent's contents are never read.
 */
package com.app.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LastPageButtonListener implements ActionListener {
    private final PrintPreviewDialog aPrintPreviewDialog;
    
    LastPageButtonListener (PrintPreviewDialog aPrintPreviewDialog) {
        this.aPrintPreviewDialog = aPrintPreviewDialog;
    }
    
    public void actionPerformed(ActionEvent evt) {
        PrintPreviewDialog.invokeLastPage(this.aPrintPreviewDialog);

    }
}

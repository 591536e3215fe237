/*
 * Forwards each button press to the static PrintPreviewDialog.invokeFirstPage, passing the dialog
 * fixed at construction; the ActionEvent's contents are never read.
 */
package com.app.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class FirstPageButtonListener implements ActionListener {
    private final PrintPreviewDialog aPrintPreviewDialog;
    
    FirstPageButtonListener (PrintPreviewDialog aPrintPreviewDialog) {
        this.aPrintPreviewDialog = aPrintPreviewDialog;
    }
    
    public void actionPerformed(ActionEvent evt) {
        PrintPreviewDialog.invokeFirstPage(this.aPrintPreviewDialog);

    }
}

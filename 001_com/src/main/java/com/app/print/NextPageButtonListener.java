/*
 * Forwards each button press to the static PrintPreviewDialog.invokeNextPage, passing the dialog
 * fixed at construction; the ActionEvent's contents are never read.
 */
package com.app.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class NextPageButtonListener implements ActionListener {
    private final PrintPreviewDialog aPrintPreviewDialog;
    
    NextPageButtonListener (PrintPreviewDialog aPrintPreviewDialog) {
        this.aPrintPreviewDialog = aPrintPreviewDialog;
    }
    
    public void actionPerformed(ActionEvent evt) {
         PrintPreviewDialog.invokeNextPage(this.aPrintPreviewDialog);

    }
}

/*
 * Forwards each button press to the static PrintPreviewDialog.invokePreviousPage, passing the
 * dialog fixed at construction; the ActionEvent's contents are never read.
 */
package com.app.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class PreviousPageButtonListener implements ActionListener {
    private final PrintPreviewDialog aPrintPreviewDialog;
    
    PreviousPageButtonListener (PrintPreviewDialog aPrintPreviewDialog) {
        this.aPrintPreviewDialog = aPrintPreviewDialog;
    }
    
    public void actionPerformed(ActionEvent evt) {
        PrintPreviewDialog.invokePreviousPage(this.aPrintPreviewDialog);

    }
}

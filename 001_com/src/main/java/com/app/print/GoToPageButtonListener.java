/*
 * Forwards each button press to the static PrintPreviewDialog.invokeGoToTypedPage, passing the
 * dialog fixed at construction; the ActionEvent's contents are never read.
 */
package com.app.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class GoToPageButtonListener implements ActionListener {
    private final PrintPreviewDialog aPrintPreviewDialog;
    
    GoToPageButtonListener (PrintPreviewDialog aPrintPreviewDialog) {
        this.aPrintPreviewDialog = aPrintPreviewDialog;
    }
    
    public void actionPerformed(ActionEvent evt) {
       PrintPreviewDialog.invokeGoToTypedPage(this.aPrintPreviewDialog);

    }
}

/*
 * Sends each action event to PrintPreviewDialog.invokeCloseDialog for the dialog given at
 * construction; the event itself is not read.
 */
package com.app.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class TryActionListener implements ActionListener
{
    private final PrintPreviewDialog owner;
    TryActionListener(PrintPreviewDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt)
    {
        PrintPreviewDialog.invokeCloseDialog(owner);
    }
}

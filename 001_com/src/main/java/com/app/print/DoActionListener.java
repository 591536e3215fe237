/*
 * Sends each action event to PrintPreviewDialog.invokeZoomOut for the dialog given at
 * construction; the event's own details are not read.
 */
package com.app.print;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class DoActionListener implements ActionListener
{
    private final PrintPreviewDialog owner;
    DoActionListener(PrintPreviewDialog owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent evt)
    {
        PrintPreviewDialog.invokeZoomOut(owner);
    }
}

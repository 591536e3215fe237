/*
 * Hands a window's closing event to PrintPreviewDialog.invokeCloseWindow, passing the dialog
 * stored at construction.
 */
package com.app.print;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

// Forwards window closing events to the PrintPreviewDialog
class WindowCloseAdapter extends WindowAdapter {
    private final PrintPreviewDialog controller;

    WindowCloseAdapter(PrintPreviewDialog controller) {
        this.controller = controller;
    }

    /**
     * Only closing is handled; other window events keep WindowAdapter's empty behaviour.
     */
    public void windowClosing(WindowEvent e) {
        PrintPreviewDialog.invokeCloseWindow(controller);
    }
}

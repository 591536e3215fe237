/*
 * Routes the registration window's title-bar close to the dialog's OK handling, so closing
 * validates whatever was entered; any throwable is logged instead of propagating.
 */
package com.jalrilia.ttdesk;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/** Listener for window title controls */
class RegistrationDialogWindowListener extends WindowAdapter {
    private final RegistrationDialog dialog;

    RegistrationDialogWindowListener(RegistrationDialog dialog) {
        this.dialog = dialog;
    }

    public void windowClosing(WindowEvent e) {
        try {
            dialog.onOk();
        }
        catch (Throwable t) {
            InerTrak.logMajorError(t, "SS.cL", dialog);
        }
    }
}

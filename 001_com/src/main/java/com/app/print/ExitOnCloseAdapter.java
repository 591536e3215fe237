package com.app.print;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * A WindowListener that makes the application terminate when the window is
 * closed
 */
class ExitOnCloseAdapter extends WindowAdapter {

    public void windowClosing(WindowEvent e) {
        System.exit(0);
    }

}

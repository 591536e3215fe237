/*
 * Builds a dialog with the given title over the parent frame, sized to 380 by 340 and centered on
 * it, that holds a single DateChooserPanel filling its center and shows itself at the end of
 * construction.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.WindowConstants;

/**
    Dialog to hold a DateChooserPanel.
*/
final class DateChooserDialog extends SubDialog
{
    private static final int INITIAL_WIDTH = 380;
    private static final int INITIAL_HEIGHT = 340;
        
    private DateChooserPanel dateChooserPanel;

    DateChooserDialog(Frame parentFrame, DateHolder dateHolder_p, String title) {
        super(parentFrame, title, true);
        centerOnParent(parentFrame, INITIAL_WIDTH, INITIAL_HEIGHT);
        // The close box does nothing; the panel, given this dialog as its container, hides it when
        // a day, Today or Cancel is chosen.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        dateChooserPanel = new DateChooserPanel(dateHolder_p, this);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(dateChooserPanel, BorderLayout.CENTER);
        dateChooserPanel.redisplay();
        setVisible(true);
    }
        
} // end of DateChooserDialog

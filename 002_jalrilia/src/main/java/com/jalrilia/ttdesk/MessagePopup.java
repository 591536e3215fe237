/*
 * Shows an information dialog from its own thread so the caller is not held while the dialog is
 * up, and lets a later call take the dialog down again. showMe starts run on a new thread and
 * waits on syncer until run has marked the popup as showing. hideMe sets hideRequested, hides the
 * dialog and, if it is still showing, waits until run has finished. The same flag is checked when
 * the window opens, which covers a hide that arrives before the dialog appears. When built with a
 * listener, the popup offers one Cancel button, and a click on it is passed on to that listener.
 */
package com.jalrilia.ttdesk;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

final class MessagePopup implements
    Runnable
{

    private final Object syncer = new Object();
    private JOptionPane optionPane;
    private JDialog dialog;
    private ActionListener cancelListener = null;
    private boolean isShowing = false;
    private volatile boolean hideRequested = false;

    MessagePopup(
                 Frame parentFrame,
                 Object message,
                 String title)
    {
        // An empty options array gives the pane no buttons, so this popup is taken down through
        // hideMe or its window.
        Object[] options = new Object[0];
        optionPane = new JOptionPane(
            message,
            JOptionPane.INFORMATION_MESSAGE,
            JOptionPane.YES_NO_OPTION,
            null,
            options,
            null);
        dialog = optionPane.createDialog(parentFrame, title);
    }
    
    MessagePopup(
                 Frame parentFrame,
                 Object message,
                 String title,
                 ActionListener cl)
    {
        cancelListener = cl;
        // getValue later returns the clicked entry of this array, which is how run recognises a
        // Cancel click.
        Object[] options = {"Cancel"};
        optionPane = new JOptionPane(
            message,
            JOptionPane.INFORMATION_MESSAGE,
            JOptionPane.YES_NO_OPTION,
            null,
            options,
            null);
        dialog = optionPane.createDialog(parentFrame, title);
    }
    
    void showMe()
    {
        synchronized (syncer) {
            // The thread starts while this thread holds syncer, and run must take syncer before it
            // notifies, so the notify cannot come before wait has released the lock.
            new Thread(this).start();
            try {
                syncer.wait();
            }
            catch (InterruptedException e) {
            }
        }
    }
    
    void hideMe()
    {
        synchronized (syncer) {
            hideRequested = true;
            dialog.hide();
            // Waits only while run is between its two synchronized blocks; run's closing notifyAll
            // needs syncer, which this wait releases.
            if (isShowing) {
                try {
                    syncer.wait();
                }
                catch (InterruptedException e) {
                }
            }
        }
    }

    public void run()
    {
    	synchronized(syncer) {
    		syncer.notifyAll();
    		isShowing = true;
    	}
    	
        // If hideMe ran before the dialog became visible, its hide had no effect, so the dialog
        // hides itself as soon as it opens.
        dialog.addWindowListener(new WindowAdapter() {
            public void windowOpened(WindowEvent e) {
                if (hideRequested) {
                    dialog.hide();
                }
            }
        });
        dialog.show();
        
        // See if the user clicked "Cancel".
        if (optionPane.getValue() instanceof String) {
            String returnedValue = (String)(optionPane.getValue());
            if (returnedValue.equalsIgnoreCase("Cancel")) {
            	if (cancelListener != null) {
            		cancelListener.actionPerformed(new ActionEvent(optionPane, 0, "Cancel"));
            	}
            }
        }
        
        synchronized(syncer) {
        	isShowing = false;
        	syncer.notifyAll();
        }
    }

}

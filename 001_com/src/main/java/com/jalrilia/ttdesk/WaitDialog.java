package com.jalrilia.ttdesk;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Provides a dialog to be displayed while the application is busy and
 * the user is expected to wait.
 */
final class WaitDialog implements Runnable {

    private final Object lock = new Object();
    private JOptionPane optionPane;
    private JDialog dialog;
    private ActionListener cancelListener = null;
    private boolean running = false;
    private boolean dismissed = false;

    /**
     * Creates a dialog with an icon for the provided message and title.
     */
    WaitDialog(Frame owner, Object message, String title) {
        Object[] options = new Object[0]; // Contains no options, version without a cancel listener
        optionPane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options, null);
        dialog = optionPane.createDialog(owner, title);
        hideWhenShownIfDismissed();
    }

    /**
     * Creates a dialog with an icon a cancel button, and a listener which will be called if
     * the user clicks the cancel button.
     */
    WaitDialog(Frame owner, Object message, String title, ActionListener cancelListener) {
        this.cancelListener = cancelListener;
        Object[] options = {"Cancel"};
        optionPane = new JOptionPane(message, JOptionPane.INFORMATION_MESSAGE, JOptionPane.YES_NO_OPTION, null, options, null);
        dialog = optionPane.createDialog(owner, title);
        hideWhenShownIfDismissed();
    }

    /**
     * Hides the dialog as soon as it is shown if dismiss was already requested.
     */
    private void hideWhenShownIfDismissed() {
        dialog.addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent e) {
                synchronized (lock) {
                    if (dismissed) {
                        dialog.hide();
                    }
                }
            }
        });
    }

    /**
     * Displays this dialog.  The showing of the dialog is done on a separate thread.
     *
     * This method does not return until run acquires the lock
     * and notifies all, which occurs as soon as the run method has
     * started.
     */
    void showAndWait() {
        synchronized (lock) {
            dismissed = false;
            new Thread(this).start();
            try {
                lock.wait();
            } catch (InterruptedException ex) {
                // Ignore
            }
        }
    }

    /**
     * Tells this wait dialog to hide itself.
     * If the dialog is currently showing, this
     * method waits for showing to terminate.
     */
    void dismiss() {
        synchronized (lock) {
            dismissed = true;
            dialog.hide(); // kills the wait dialog's current display
            if (running) {
                try {
                    // Wait for done.
                    lock.wait();
                } catch (InterruptedException ex) {
                    // Ignore
                }
            }
        }
    }

    /**
     * The showing thread runs the show method of the JOptionPane's dialog.
     * If the cancel button is pressed, the cancelListener is called.
     * If this dialog was created without a cancelListener, no cancel
     * button is provided and no action occurs.
     *
     * When the dialog is hidden, it notifies all, since anything waiting
     * for the dialog to hide is waiting on the lock.
     */
    public void run() {
        synchronized (lock) {
            lock.notifyAll(); // start complete
            running = true;
        }
        dialog.show();
        if ((optionPane.getValue() instanceof String) && ((String) optionPane.getValue()).equalsIgnoreCase("Cancel")) {
            if (cancelListener != null) {
                cancelListener.actionPerformed(new ActionEvent(optionPane, 0, "Cancel"));
            }
        }
        synchronized (lock) {
            running = false;
            lock.notifyAll(); // done;
        }
    }
}

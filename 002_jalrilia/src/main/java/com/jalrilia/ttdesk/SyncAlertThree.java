/*
 * Shows a modal dialog asking the user to choose among a local, a remote and a combined value for
 * a field that changed on both sides, and returns a code for the choice. The constructor builds
 * the panel, and showMe wraps it in a JOptionPane dialog and blocks until the dialog closes. Each
 * value button's listener hides the dialog and stores its code in buttonPressed, which showMe then
 * returns. Construct first, then call showMe. The listeners read the dialog field, which only
 * showMe sets.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class 
SyncAlertThree {
    
    /**
     * Codes returned by showMe. STOP_SYNC is the value that remains when no value button was
     * pressed.
     */
    static final int USE_LOCAL = -1;
    static final int STOP_SYNC = 0;
    static final int USE_REMOTE = 1;
    static final int USE_COMBINED = 2;
    
    private final JFrame parentFrame;
    private final  JPanel mainPanel;
    private final  String windowTitle;
    /**
     * Set anew by each showMe call. The dialog below is created from it.
     */
    JOptionPane  optionPane;
    private JDialog dialog;
    private JButton bUseLocal;
    private JButton bUseRemote;
    private JButton bUseCombined;
    /**
     * Starts at STOP_SYNC. Only the three listeners change it.
     */
    private int buttonPressed;
    
    /**
     * One static border shared by every button of every instance: a bevel plus 10 px padding top
     * and bottom and 20 px left and right.
     */
    private static Border buttonBorder = new CompoundBorder(new BevelBorder(0),new EmptyBorder( 10, 20, 10, 20));
    
    private ActionListener useLocalListener =
        new ActionListener() {
            // Hiding the modal dialog lets the blocked show() call in showMe return. Any Throwable
            // is logged under a short tag instead of reaching the Swing event thread.
            public void actionPerformed(final ActionEvent e) {
                try {
                    dialog.hide();
                    buttonPressed = USE_LOCAL;
                }
                catch (final Throwable th) {
                    InerTrak.logMajorError(th, "SA.uLL");
                }
           }
        };
    
    private ActionListener useRemoteListener =
        new ActionListener() {
            // Same pattern as the local listener, but records USE_REMOTE.
            public void actionPerformed(final ActionEvent e) {
                try {
                    dialog.hide();
                    buttonPressed = USE_REMOTE;
                }
                catch (final Throwable th) {
                    InerTrak.logMajorError(th, "SA.uRL");
                }
           }
        };
    
    private ActionListener useCombinedListener =
        new ActionListener() {
            // Same pattern again, recording USE_COMBINED.
            public void actionPerformed(final ActionEvent e) {
                try {
                    dialog.hide();
                    buttonPressed = USE_COMBINED;
                }
                catch (final Throwable th) {
                    InerTrak.logMajorError(th, "SA.uCL");
                }
           }
        };
    
    SyncAlertThree(
            final TimeTrackerProperties ttProps, 
            final JFrame frame, 
            final String title, 
            final String fieldName, 
            final String itemName, 
            final String localValue, 
            final String remoteValue, 
            final String combinedValue) 
    {
        parentFrame = frame;
        windowTitle = title;
        buttonPressed = 0; //default value if user just closes the window
        // Three centred lines of text go in the top panel: field and item name, the reason, and
        // the request.
        JLabel topLabel1 = new JLabel("The " + fieldName + " for " + itemName);
        JLabel topLabel2 = new JLabel("has been changed both locally and on the iPhone.");
        JLabel topLabel3 = new JLabel("Please select the correct value.");
        GridBagLayout2 gridbag1 = new GridBagLayout2();
        JPanel topPanel = new JPanel(gridbag1);
        topPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        gridbag1.startTable(topPanel, 1);
        gridbag1.centeredNext(topLabel1);
        gridbag1.centeredNext(topLabel2);
        gridbag1.centeredNext(topLabel3);
        // Each button is labelled with the value itself, so the user picks the text rather than a
        // side.
        bUseLocal = new JButton(localValue);
        bUseLocal.setFont(InerTrak.HEADER_FONT12);
        bUseLocal.setBorder(buttonBorder);
        bUseLocal.addActionListener(useLocalListener);
        JPanel localPanel = new JPanel();
        localPanel.setBorder(Utils.newTitledBorder("Local Value", 10, 10, 10, 10, ttProps.getUserHeaderFont()));
        localPanel.add(bUseLocal);
        bUseRemote = new JButton(remoteValue);
        bUseRemote.setFont(InerTrak.HEADER_FONT12);
        bUseRemote.setBorder(buttonBorder);
        bUseRemote.addActionListener(useRemoteListener);
        JPanel remotePanel = new JPanel();
        remotePanel.setBorder(Utils.newTitledBorder("Remote Value", 10, 10, 10, 10, ttProps.getUserHeaderFont()));
        remotePanel.add(bUseRemote);
        bUseCombined = new JButton(combinedValue);
        bUseCombined.setFont(InerTrak.HEADER_FONT12);
        bUseCombined.setBorder(buttonBorder);
        bUseCombined.addActionListener(useCombinedListener);
        JPanel combinedPanel = new JPanel();
        combinedPanel.setBorder(Utils.newTitledBorder("Combined Value", 10, 10, 10, 10, ttProps.getUserHeaderFont()));
        combinedPanel.add(bUseCombined);
        // Zero rows with three columns lets the grid add rows as needed. The add order below puts
        // Combined in the middle column, between Local and Remote.
        JPanel middlePanel = new JPanel(new GridLayout(0, 3, 1, 1));
        middlePanel.setBorder(new EmptyBorder( 10, 10, 10, 10));
        middlePanel.add(localPanel);
        middlePanel.add(combinedPanel);
        middlePanel.add(remotePanel);
        mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(Utils.newUntitledBorder(10, 10, 10, 10));
        mainPanel.add(topPanel, BorderLayout.NORTH);
        mainPanel.add(middlePanel, BorderLayout.CENTER);
    }
    
    /**
     * The option pane's only own button is "Stop the Sync". JOptionPane's dialog closes when that
     * button is pressed, without touching buttonPressed, so the result stays 0 (STOP_SYNC).
     * Closing the window gives the same result. The dialog is disposed after show() returns.
     * Calling showMe again builds a new pane around the same mainPanel.
     */
    int showMe() {
        final String[] buttonLabels = {"Stop the Sync"};
        optionPane = new JOptionPane(mainPanel, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, buttonLabels);
        dialog = optionPane.createDialog(parentFrame, windowTitle);
        dialog.show();
        dialog.dispose();
        return buttonPressed;
    }
}

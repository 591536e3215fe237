package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

/**
 * Presents a dialog requesting a choice of the value
 * needed to resolve a synchronization conflict.
 */
public class ConflictDialog {

    private static final int MAX_VALUE_LENGTH = 30;
    static final int CHOICE_LOCAL = -1;
    static final int CHOICE_NONE = 0;
    static final int CHOICE_REMOTE = 1;
    private final JFrame owner;
    private final JPanel panel;
    private final String title;
    JOptionPane optionPane;
    private JDialog dialog;
    private JButton localButton;
    private JButton remoteButton;
    private JCheckBox applyAllBox;
    private int choice;
    private static Border buttonBorder;

    static {
        buttonBorder = new CompoundBorder(new BevelBorder(BevelBorder.RAISED), new EmptyBorder(10, 20, 10, 20));
    }
    private ActionListener localListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            try {
                dialog.hide();
                choice = CHOICE_LOCAL;
            } catch (Throwable th) {
                InerTrak.logMajorError(th, "SA.uLL");
            }
        }
    };
    private ActionListener remoteListener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            try {
                dialog.hide();
                choice = CHOICE_REMOTE;
            } catch (Throwable th) {
                InerTrak.logMajorError(th, "SA.uRL");
            }
        }
    };

    /**
     * This dialog offers the local and remote values of a field that
     * conflicts between two data records being synchronized.  The
     * field name is the name of the conflicted field, the secondary
     * name names the record being viewed, and the local and remote
     * values are the values taken from the two records.  The owner is
     * the frame the dialog belongs to and the title is displayed on
     * the top of the dialog's frame.
     */
    ConflictDialog(TimeTrackerProperties props, JFrame owner, String title, String fieldName, String secondaryName, String localVal, String remoteVal) {

        this.owner = owner;
        this.title = title;
        this.choice = CHOICE_NONE;

        JLabel prompt1 = new JLabel("The " + fieldName + " for " + secondaryName);
        JLabel prompt2 = new JLabel("has been changed both locally and on the iPhone.");
        JLabel prompt3 = new JLabel("Please select the correct value.");

        GridBagHelper helper = new GridBagHelper();
        JPanel topPanel = new JPanel(helper);
        topPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        helper.addSpanning(topPanel, 1 /* 1 column only */);
        helper.addFullRow(prompt1);
        helper.addFullRow(prompt2);
        helper.addFullRow(prompt3);

        this.localButton = new JButton(this.abbreviate(localVal));
        this.localButton.setFont(InerTrak.HEADER_FONT12);
        this.localButton.setBorder(buttonBorder);
        this.localButton.addActionListener(this.localListener);
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(AppUtils.createTitledPaddedBorderWithFont("Local Value", 10, 10, 10, 10, props.getUserHeaderFont()));
        buttonPanel.add(this.localButton);

        this.remoteButton = new JButton(this.abbreviate(remoteVal));
        this.remoteButton.setFont(InerTrak.HEADER_FONT12);
        this.remoteButton.setBorder(buttonBorder);
        this.remoteButton.addActionListener(this.remoteListener);
        JPanel buttonPanel2 = new JPanel();
        buttonPanel2.setBorder(AppUtils.createTitledPaddedBorderWithFont("Remote Value", 10, 10, 10, 10, props.getUserHeaderFont()));
        buttonPanel2.add(this.remoteButton);

        this.applyAllBox = new JCheckBox("Apply to all");
        JPanel applyAllPanel = new JPanel(new BorderLayout());
        applyAllPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
        applyAllPanel.add(this.applyAllBox, BorderLayout.WEST);

        JPanel valuePanel = new JPanel(new GridLayout(0, 2, 1, 1));
        valuePanel.setBorder(new EmptyBorder(10, 10, 10, 10));
        valuePanel.add(buttonPanel);
        valuePanel.add(buttonPanel2);

        this.panel = new JPanel(new BorderLayout());
        this.panel.setBorder(AppUtils.createPaddedEtchedBorder(10, 10, 10, 10));
        this.panel.add(topPanel, BorderLayout.NORTH);
        this.panel.add(valuePanel, BorderLayout.CENTER);
        this.panel.add(applyAllPanel, BorderLayout.SOUTH);
    }

    /**
     * Abbreviates the provided string to MAX_VALUE_LENGTH and adds '...'
     */
    String abbreviate(String fullValue) {
        if (fullValue == null || fullValue.length() == 0) {
            return "-empty-";
        } else if (fullValue.length() <= MAX_VALUE_LENGTH) {
            return fullValue;
        } else {
            return fullValue.substring(0, MAX_VALUE_LENGTH) + "...";
        }
    }

    boolean isApplyToAll() {
        return this.applyAllBox.isSelected();
    }

    /**
     * Displays this dialog as a modal dialog and waits for it to be
     * dismissed.  Returns CHOICE_LOCAL or CHOICE_REMOTE for the chosen
     * value, or CHOICE_NONE if it was dismissed without a choice.
     */
    int showAndGetChoice() {
        String[] buttonOptions = {"Stop the Sync"};
        this.optionPane = new JOptionPane(this.panel, JOptionPane.QUESTION_MESSAGE, JOptionPane.DEFAULT_OPTION, null, buttonOptions);
        this.dialog = optionPane.createDialog(owner, title);
        this.dialog.show();
        this.dialog.dispose();
        return this.choice;
    }
}

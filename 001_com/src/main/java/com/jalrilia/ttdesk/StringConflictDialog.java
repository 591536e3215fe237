/*
 * Asks the user to resolve a field that was changed both locally and remotely, by showing three
 * buttons laid out as local, combined, remote inside a modal JOptionPane dialog. The constructor
 * builds the panel once. choose() wraps that panel in an option pane whose only option is "Stop
 * the Sync" and blocks until the dialog closes. Each button's listener hides the dialog and
 * records its CHOICE_ constant in choice, which choose() then returns; closing the dialog any
 * other way leaves choice unchanged, which is CHOICE_NONE on a first call.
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

public class StringConflictDialog {
  static final int CHOICE_LOCAL = -1;
  static final int CHOICE_NONE = 0;
  static final int CHOICE_REMOTE = 1;
  /** Selected combined option. */
  static final int CHOICE_COMBINED = 2;

  private final JFrame frame;
  private final JPanel panel;
  private final String title;

  JOptionPane optionPane;
  private JDialog dialog;

  private JButton localButton;
  private JButton remoteButton;
  private JButton combinedButton;

  /**
   * Set only by the constructor and the three button listeners, and never reset inside choose(),
   * so a repeated call can return an earlier pick.
   */
  private int choice;

  /**
   * One static border shared by all three buttons: a raised bevel around 10 pixels of vertical and
   * 20 pixels of horizontal padding.
   */
  private static Border BUTTON_BORDER =
                        new CompoundBorder(
                        new BevelBorder(BevelBorder.RAISED),
                        new EmptyBorder(10, 20, 10, 20));

  /** Closes the dialog when the local value is picked. */
  private ActionListener localListener = new ActionListener() {
    // Hiding the modal dialog is what lets the show() call in choose() return with the stored
    // choice.
    public void actionPerformed(ActionEvent e) {
      try {
        dialog.hide();
        choice = CHOICE_LOCAL;
      } catch(Throwable t) {
        InerTrak.logMajorError(t, "SA.uLL");
      }
    }
  };
  private ActionListener remoteListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      try {
        dialog.hide();
        choice = CHOICE_REMOTE;
      } catch(Throwable t) {
        InerTrak.logMajorError(t, "SA.uRL");
      }
    }
  };
  private ActionListener combinedListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      try {
        dialog.hide();
        choice = CHOICE_COMBINED;
      } catch(Throwable t) {
        InerTrak.logMajorError(t, "SA.uCL");
      }
    }
  };

  /** @param root Root frame to place dialog on top of
   */
  StringConflictDialog(TimeTrackerProperties props, JFrame root,
                       String title, String fieldName, String key,
                       String localHelper, String remote, String combined) {
    frame = root;
    this.title = title;
    choice = CHOICE_NONE;

    JLabel line1 = new JLabel("The " + fieldName + " for " + key);
    JLabel line2 = new JLabel("has been changed both locally and on the iPhone.");
    JLabel line3 = new JLabel("Please select the correct value.");

    GridBagHelper grid = new GridBagHelper();
    JPanel mainPanel = new JPanel(grid);
    mainPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
    grid.startGrid(mainPanel, 1);

    grid.addFullRow(line1);
    grid.addFullRow(line2);
    grid.addFullRow(line3);

    localButton = new JButton(localHelper);
    localButton.setFont(InerTrak.HEADER_FONT12);
    localButton.setBorder(BUTTON_BORDER);
    localButton.addActionListener(localListener);
    JPanel localPanel = new JPanel();
    localPanel.setBorder(AppUtils.createTitledPaddedBorderWithFont(
                 "Local Value", 10, 10, 10, 10, props.getUserHeaderFont()));
    localPanel.add(localButton);

    remoteButton = new JButton(remote);
    remoteButton.setFont(InerTrak.HEADER_FONT12);
    remoteButton.setBorder(BUTTON_BORDER);
    remoteButton.addActionListener(remoteListener);
    JPanel remotePanel = new JPanel();
    remotePanel.setBorder(AppUtils.createTitledPaddedBorderWithFont(
                 "Remote Value", 10, 10, 10, 10, props.getUserHeaderFont()));
    remotePanel.add(remoteButton);

    combinedButton = new JButton(combined);
    combinedButton.setFont(InerTrak.HEADER_FONT12);
    combinedButton.setBorder(BUTTON_BORDER);
    combinedButton.addActionListener(combinedListener);
    JPanel combinedPanel = new JPanel();
    combinedPanel.setBorder(AppUtils.createTitledPaddedBorderWithFont(
                 "Combined Value", 10, 10, 10, 10, props.getUserHeaderFont()));
    combinedPanel.add(combinedButton);

    // Zero rows means the grid grows as needed; with three columns the panels sit side by side,
    // with the combined value in the middle.
    JPanel horizontalList = new JPanel(new GridLayout(0, 3, 1, 1));
    horizontalList.setBorder(new EmptyBorder(10, 10, 10, 10));
    horizontalList.add(localPanel);
    horizontalList.add(combinedPanel);
    horizontalList.add(remotePanel);

    panel = new JPanel(new BorderLayout());
    panel.setBorder(AppUtils.createPaddedEtchedBorder(10, 10, 10, 10));

    panel.add(mainPanel, "North");
    panel.add(horizontalList, "Center");
  }

  /**
   * Must run after the constructor has built the panel; dialog and optionPane are created fresh on
   * each call.
   */
  int choose() {
    String[] OPTIONS = {"Stop the Sync"};
    optionPane = new JOptionPane(panel, JOptionPane.QUESTION_MESSAGE,
                      JOptionPane.DEFAULT_OPTION, null, OPTIONS);
    dialog = optionPane.createDialog(frame, title);
    // Blocks until the dialog closes, because createDialog returns a modal dialog.
    dialog.show();
    return choice;
  }

}

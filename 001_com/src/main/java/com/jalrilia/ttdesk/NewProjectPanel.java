/*
 * Builds the form for a new project. A caller first calls showDialog, then reads the chosen
 * client, rate and flat-rate flag through the getters. The constructor stacks the client combo,
 * rate field, flat-rate checkbox and name field in a vertical box, labelled with the monikers from
 * the properties. Choosing a client fills the rate field with that client's hourly rate, and
 * toggling the checkbox relabels the rate. The client name last read through getSelectedId is kept
 * in a static field and preselected when any later dialog opens.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 *	Modal dialog window to select the client for the new Project.
 */

final class NewProjectPanel {
  private static final Dimension spacingLarge = new Dimension(0, 12);
  private static final Dimension spacingSmall = new Dimension(0, 3);
  /**
   * Shared by every instance. It is set only in getSelectedId and read in showDialog, so it stays
   * null until a client has been read once.
   */
  private static String lastSelected = null;


  private TimeTrackerProperties props;
  private JFrame frame;
  private JPanel panel;
  private ClientData model;

  private JLabel rateLabel;
  private JTextField rateField;
  JTextField nameField;
  private JComboBox clientCombo;
  private JCheckBox flatRateBox;


  NewProjectPanel(JFrame frame, TimeTrackerData projects) {
    this.frame = frame;
    props = projects.getProperties();
    model = projects.getClientData();

    JLabel titleLabel =
        new JLabel(
        "Select " + props.clntMoniker + " for New " + props.projMoniker + ":");
    titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

    // Entry 0 of this list counts as no client. The listener and getSelectedId subtract one from
    // the combo index to get the client's position in the model.
    clientCombo = new JComboBox(model.getClientNameListWithNone());
    clientCombo.setFont(props.getUserHeaderFont());
    clientCombo.addItemListener(clientListener);
    clientCombo.setAlignmentX(Component.LEFT_ALIGNMENT);
    clientCombo.setMaximumRowCount(30);

    rateLabel = new JLabel("Hourly Rate:");
    rateLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

    JLabel dollarLabel = new JLabel(props.currencySymbol,
        SwingConstants.LEFT);

    rateField = new JTextField(10);
    rateField.setFont(props.getUserTableFont());
    // The currency symbol sits left of the rate field; getRate strips the symbol again if the user
    // also types it.
    JPanel dollarPanel = new JPanel(new BorderLayout());
    dollarPanel.add(dollarLabel, BorderLayout.WEST);
    dollarPanel.add(rateField, BorderLayout.CENTER);

    JPanel centered = new JPanel(new BorderLayout());
    centered.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Placing the panel in the WEST slot of a BorderLayout keeps the rate field at its preferred
    // width instead of stretching it across the box.
    centered.add(dollarPanel, BorderLayout.WEST);

    flatRateBox = new JCheckBox("This Project is a Flat Rate Charge");
    flatRateBox.addItemListener(flatRateListener);
    JPanel centerFlat = new JPanel(new BorderLayout());
    centerFlat.setAlignmentX(Component.LEFT_ALIGNMENT);
    centerFlat.add(flatRateBox, BorderLayout.WEST);

    JLabel nameLabel = new JLabel(props.projMoniker + " Name:");
    nameLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
    nameField = new JTextField(30);
    nameField.setFont(props.getUserTableFont());
    JPanel centered2 = new JPanel();
    centered2.setLayout(new BoxLayout(centered2, BoxLayout.X_AXIS));
    centered2.setAlignmentX(Component.LEFT_ALIGNMENT);
    // The rigid area indents the name field 10 pixels from the left edge.
    centered2.add(Box.createRigidArea(new Dimension(10, 0)));
    centered2.add(nameField);

    panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
    panel.add(titleLabel);
    panel.add(Box.createRigidArea(NewProjectPanel.spacingSmall));
    panel.add(clientCombo);
    panel.add(Box.createRigidArea(NewProjectPanel.spacingLarge));
    panel.add(rateLabel);
    panel.add(Box.createRigidArea(NewProjectPanel.spacingSmall));
    panel.add(centered);
    panel.add(Box.createRigidArea(NewProjectPanel.spacingLarge));
    panel.add(centerFlat);
    panel.add(Box.createRigidArea(NewProjectPanel.spacingLarge));
    panel.add(nameLabel);
    panel.add(Box.createRigidArea(NewProjectPanel.spacingSmall));

    panel.add(centered2);
    panel.add(Box.createRigidArea(NewProjectPanel.spacingLarge));
  }

  String showDialog() {
    if (lastSelected != null) {
      // When this changes the selection it fires clientListener, which refills the rate field with
      // that client's rate.
      clientCombo.setSelectedItem(lastSelected);
    }
    JOptionPane pane = new JOptionPane(
        panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
    JDialog dialog = pane.createDialog(frame, "New " + props.projMoniker);
    // Focus is requested once the dialog is shown, because a request made while the field is not
    // yet showing has no effect.
    dialog.addComponentListener(new ComponentAdapter() {
      public void componentShown(ComponentEvent e) {
        nameField.requestFocusInWindow();
      }
    });
    // The dialog from createDialog is modal, so this blocks and the pane's value is read only
    // after the dialog closes.
    dialog.show();
    Object sel = pane.getValue();
    String result = null;
    // The value is an Integer only when a button was pressed, so closing the window leaves the
    // result null. YES_OPTION has the same value as OK_OPTION, so the test matches the OK button.
    if (sel instanceof Integer) {
      int choice = ((Integer) sel).intValue();
      if (choice == JOptionPane.YES_OPTION) {
        result = nameField.getText();
      }
    }
    return result;
  }

  /**
   * Call this after the dialog is accepted. The combo index is reduced by one, so the first
   * client, at combo index 1, maps to model index 0. The client's name is also saved for
   * preselection next time.
   */
  int getSelectedId() {
    int index = clientCombo.getSelectedIndex() - 1;
    int pid = model.getClientIdAt(index);
    lastSelected = model.getClientForId(pid).getClientName();
    return pid;
  }

  /**
   * Trims the text and strips a leading currency symbol before parsing. With symbol "$", the text
   * " $12.50 " is passed on as "12.50".
   */
  int getRate() {
    String s = rateField.getText().trim();
    if (s.startsWith(props.currencySymbol)) {
      s = s.substring(props.currencySymbol.length());
    }
    return DateTimeUtil.parseDecimalToHundredths(s);
  }

  boolean isFlatRate() {
    return flatRateBox.isSelected();
  }

  private ItemListener flatRateListener = new ItemListener() {
    public void itemStateChanged(ItemEvent e) {
      try {
        if (flatRateBox.isSelected()) {
          rateLabel.setText("Flat Rate");
        } else {
          rateLabel.setText("Hourly Rate");
        }
      }
      catch (Throwable t) {
        InerTrak.logMajorError(t, "NPD.fRCL", NewProjectPanel.this);
      }
    }
  };

  private ItemListener clientListener = new ItemListener() {
    public void itemStateChanged(ItemEvent e) {
      try {
        // The combo also fires DESELECTED for the old item; handling only SELECTED sets the field
        // once per change.
        if (e.getStateChange() == ItemEvent.SELECTED) {
          int rate = 0;
          int index = clientCombo.getSelectedIndex();
          // Index 0, the no-client entry, leaves the rate at 0; index 3 reads the client at model
          // position 2.
          if (index > 0) {
            ClientInfo client = model.getClientAt(index - 1);
            rate = client.getHourlyRate();
          }
          rateField.setText(DateTimeUtil.formatMoney(rate, false));
        }
      } catch (Throwable t) {
        InerTrak.logMajorError(t, "NPD.cLCL", NewProjectPanel.this);
      }
    }
  };

}

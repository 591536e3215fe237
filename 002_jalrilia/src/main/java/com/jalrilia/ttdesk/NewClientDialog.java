/*
 * Collects an hourly rate and a name for a new client, with labels built from the user's chosen
 * term for a client. The constructor builds the panel once, and showMe shows it in a modal
 * OK/Cancel dialog. It returns the entered name, or null when OK was not chosen. getRate reads the
 * rate field, which keeps its text after the dialog closes, so it can be read once showMe has
 * returned.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

final class NewClientDialog
{

  private TimeTrackerProperties ttProps;
  private ClientData     clientData;
  private JFrame         parentFrame;
  private JTextField     tfName;
  private JTextField     tfRate;
  private JPanel         mainPanel;

  NewClientDialog(JFrame parentFrame, TimeTrackerData ttData)
  {
    this.parentFrame = parentFrame;
    ttProps = ttData.getProperties();
    clientData = ttData.getClientData();

    Dimension bigVertSpace = new Dimension(0, 12);
    Dimension smallVertSpace = new Dimension(0, 3);

    // Set up the prompt for the rate -----------------------------------------

    JLabel lRate = new JLabel("New " + ttProps.clntMoniker + " Hourly Rate:");
    lRate.setAlignmentX(Component.LEFT_ALIGNMENT);

    // The currency symbol is shown to the left of the field; getRate strips the same symbol if the
    // user types it anyway.
    JLabel lSymbol = new JLabel(ttProps.currencySymbol, SwingConstants.LEFT);

    tfRate = new JTextField(10);
    tfRate.setFont(ttProps.getUserTableFont());

    JPanel rateFieldPanel = new JPanel(new BorderLayout());
    rateFieldPanel.add(lSymbol,   BorderLayout.WEST);
    rateFieldPanel.add(tfRate, BorderLayout.CENTER);

    JPanel ratePanel = new JPanel(new BorderLayout());
    ratePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Placing the field panel at WEST keeps the field at its preferred 10-column width instead of
    // stretching it across the dialog.
    ratePanel.add(rateFieldPanel, BorderLayout.WEST);

    // Set up the prompt for the name -----------------------------------------

    JLabel lName = new JLabel("New " + ttProps.clntMoniker + " Name:");
    lName.setAlignmentX(Component.LEFT_ALIGNMENT);

    tfName = new JTextField(30);
    tfName.setFont(ttProps.getUserTableFont());

    JPanel nameFieldPanel = new JPanel();
    nameFieldPanel.setLayout(new BoxLayout(nameFieldPanel, BoxLayout.X_AXIS));
    nameFieldPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
    // Indents the name field 10 pixels under its label.
    nameFieldPanel.add(Box.createRigidArea(new Dimension(10, 0)));
    nameFieldPanel.add(tfName);

    mainPanel = new JPanel();
    mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

    mainPanel.add(lRate);
    mainPanel.add(Box.createRigidArea(smallVertSpace));
    mainPanel.add(ratePanel);
    mainPanel.add(Box.createRigidArea(bigVertSpace));
    mainPanel.add(lName);
    mainPanel.add(Box.createRigidArea(smallVertSpace));
    mainPanel.add(nameFieldPanel);
    mainPanel.add(Box.createRigidArea(bigVertSpace));
  }

  String showMe()
  {
    JOptionPane optionPane = new JOptionPane(
      mainPanel,
      JOptionPane.PLAIN_MESSAGE,
      JOptionPane.OK_CANCEL_OPTION);

    JDialog dialog = optionPane.createDialog(parentFrame, "New " + ttProps.clntMoniker);

    // Focus goes to the name field when the dialog appears, even though the rate prompt is above
    // it.
    dialog.addComponentListener(new ComponentAdapter() {
        // This gets invoked each time the dialog is made visible.
        public void componentShown(ComponentEvent ce) {
          tfName.requestFocusInWindow();
        }
      });

    dialog.show();
    
    Object retval = optionPane.getValue();
    // Only the OK button yields the Integer OK_OPTION; any other outcome returns null.
    if (retval instanceof Integer && ((Integer)retval).intValue() == JOptionPane.OK_OPTION) {
      return tfName.getText();
    }
    else {
      return null;
    }
  }

  int getRate()
  {
    String rateStr = tfRate.getText().trim();

    // Example: with symbol "$", the input " $45.50 " trims to "$45.50" and "45.50" goes to
    // moneyStrToNum; a symbol typed anywhere but at the start is left in place.
    if (rateStr.startsWith(ttProps.currencySymbol)) {
      // The user included a currency symbol; clean that up first.
      rateStr = rateStr.substring(ttProps.currencySymbol.length());
    }

    return TimeMgmt.moneyStrToNum(rateStr);
  }
}

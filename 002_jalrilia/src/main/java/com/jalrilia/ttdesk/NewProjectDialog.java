/*
 * Builds and shows a modal form for creating a project, with a client choice, a rate, a flat-rate
 * checkbox and a name. The constructor lays out the panel. showMe displays it and returns the
 * typed name on OK, or null otherwise, and the caller then reads getClientID, getRate and
 * isFlatRate from the same instance. Picking a client copies that client's hourly rate into the
 * rate field, and toggling the checkbox relabels the rate as hourly or flat. getClientID records
 * the client name in a static field, so the next dialog opens with the same client selected.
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

final class NewProjectDialog {
    /**
     * Static because every instance uses the same 12-pixel and 3-pixel vertical gaps between
     * sections.
     */
    private static final Dimension bigVertSpace = 
                            new Dimension(0, 12);
    private static final Dimension smallVertSpace = 
                            new Dimension(0, 3);
    /**
     * Shared across instances; getClientID writes it and showMe uses it to preselect a client.
     */
    private static String previousClientName = null;
    private TimeTrackerProperties ttProps;
    private JFrame parentFrame;
    private JPanel mainPanel;
    private ClientData clientData;
    /**
     * Kept as a field because the checkbox listener rewrites its text.
     */
    private JLabel lRate;
    private JTextField tfRate;
    private JTextField tfName;
    private JComboBox cmClientList;
    private JCheckBox cbFlatRate;

    private ItemListener flatRateChangeListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            try {
                // Reads the checkbox's current state rather than the event, so both checking and
                // unchecking set the matching label.
                if (cbFlatRate.isSelected()) {
                    lRate.setText("Flat Rate");
                } else {
                    lRate.setText("Hourly Rate");
                }
            }
            catch (Throwable th) {
                InerTrak.logMajorError(th, "NPD.fRCL",
                        NewProjectDialog.this);
            }
        }
    };

    private ItemListener clientListChangeListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            try {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    // Stays 0 when position 0 is chosen, so the field then shows the formatted
                    // zero amount.
                    int hourlyRate = 0;

                    int selectedIndex = cmClientList.getSelectedIndex();

                    // Position 0 is the extra entry ahead of the clients; positions 1 and up map
                    // to clientData index position minus one, so position 2 reads client 1.
                    if (selectedIndex > 0) {
                        ClientInfo clntInfo = 
                            clientData.getClientAt(selectedIndex-1);
                        hourlyRate = clntInfo.getHourlyRate();
                    }
                        
                    // Overwrites whatever rate the user typed, so changing the client after
                    // editing the rate discards that edit.
                    tfRate.setText(TimeMgmt.moneyNumToStr(hourlyRate, false));
                }
            }
            catch (Throwable th) {
                // Failures are logged rather than thrown, so the dialog stays usable with the rate
                // field unchanged.
                InerTrak.logMajorError(th, "NPD.cLCL",
                        NewProjectDialog.this);
            }
        }
    };
    NewProjectDialog(JFrame frame, TimeTrackerData ttData) {
        parentFrame = frame;
        ttProps = ttData.getProperties();
        clientData = ttData.getClientData();

        // Build Select Client Section 
        JLabel lClient = new JLabel("Select " + ttProps.clntMoniker 
                                + " for New " + ttProps.projMoniker + ":");
        lClient.setAlignmentX(Component.LEFT_ALIGNMENT);
        cmClientList = new JComboBox(clientData.getClientNameListWithNone());
        cmClientList.setFont(ttProps.getUserHeaderFont());
        // Registered after the combo is filled, so no event fires for the initial selection and
        // the rate field stays empty until the client changes.
        cmClientList.addItemListener(clientListChangeListener);
        cmClientList.setAlignmentX(Component.LEFT_ALIGNMENT);
        cmClientList.setMaximumRowCount(30);

        // Build Rate Section
        lRate = new JLabel("Hourly Rate:");
        lRate.setAlignmentX(Component.LEFT_ALIGNMENT);
        JLabel lSymbol = new JLabel(ttProps.currencySymbol, SwingConstants.LEFT);
        tfRate = new JTextField(10);
        tfRate.setFont(ttProps.getUserTableFont());
        JPanel rateFieldPanel = new JPanel(new BorderLayout());
        rateFieldPanel.add(lSymbol, BorderLayout.WEST);
        rateFieldPanel.add(tfRate, BorderLayout.CENTER);
        JPanel ratePanel = new JPanel(new BorderLayout());
        ratePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // WEST placement keeps the rate field at its preferred width rather than letting it span
        // the panel.
        ratePanel.add(rateFieldPanel, BorderLayout.WEST);

        // Build Flat Rate Section
        cbFlatRate = new JCheckBox("This Project is a Flat Rate Charge");
        // The label starts as "Hourly Rate:", which matches the box's initial unchecked state.
        cbFlatRate.addItemListener(flatRateChangeListener);
        JPanel flatPanel = new JPanel(new BorderLayout());
        flatPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        flatPanel.add(cbFlatRate, BorderLayout.WEST);

        // Build Project Name Section
        JLabel lName = new JLabel(ttProps.projMoniker + " Name:");
        lName.setAlignmentX(Component.LEFT_ALIGNMENT);
        tfName = new JTextField(30);
        tfName.setFont(ttProps.getUserTableFont());
        JPanel nameFieldPanel = new JPanel();
        nameFieldPanel.setLayout(new BoxLayout(nameFieldPanel, BoxLayout.X_AXIS));
        nameFieldPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        nameFieldPanel.add(Box.createRigidArea(new Dimension(10,0)));
        nameFieldPanel.add(tfName);


        // Add compts to the main panel
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(lClient);
        mainPanel.add(Box.createRigidArea(smallVertSpace));
        mainPanel.add(cmClientList);
        mainPanel.add(Box.createRigidArea(bigVertSpace));
        mainPanel.add(lRate);
        mainPanel.add(Box.createRigidArea(smallVertSpace));
        mainPanel.add(ratePanel);
        mainPanel.add(Box.createRigidArea(bigVertSpace));
        mainPanel.add(flatPanel);
        mainPanel.add(Box.createRigidArea(bigVertSpace));
        mainPanel.add(lName);
        mainPanel.add(Box.createRigidArea(smallVertSpace));
        mainPanel.add(nameFieldPanel);
        mainPanel.add(Box.createRigidArea(bigVertSpace));
    }

    String showMe() {
        // If we previously put up this dialog and the user created a project
        // for a client, then initialize the client list to the last client
        // that the user added a new project to.
        if (previousClientName != null)
            cmClientList.setSelectedItem(previousClientName);

        JOptionPane optionPane = new JOptionPane(mainPanel, 
                        JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        // The dialog is modal, so show() below blocks until a button is pressed or the window is
        // closed.
        JDialog dialog = optionPane.createDialog(parentFrame, 
                        "New " + ttProps.projMoniker);

        // Put the focus on the name field once the dialog is shown
        dialog.addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent ce) {
                tfName.requestFocusInWindow();
            }
        });

        dialog.show();

        // Only OK yields an Integer equal to OK_OPTION; Cancel or closing the window gives null.
        // The name comes back untrimmed and may be empty.
        Object retval = optionPane.getValue();
        if ((retval instanceof Integer) &&
            (((Integer)retval).intValue() == JOptionPane.OK_OPTION))
            return tfName.getText();
        else
            return null;
    }

    // Return the clientID of the client selected from the client list,
    // and remember its name for the next time the dialog is shown.
    int getClientID() {
        // Position minus one skips the extra first combo entry, matching the offset used by the
        // client listener.
        int clientId = clientData.getClientIdAt(
                            cmClientList.getSelectedIndex()-1);
        previousClientName = clientData.getClientForId(clientId).getClientName();
        return clientId;
    }
    
    int getRate() {
        // Strips a typed leading currency symbol, so "$40" becomes "40" when the symbol is "$",
        // and then converts the rest.
        String rateStr = tfRate.getText().trim();
        if (rateStr.startsWith(ttProps.currencySymbol))
            rateStr = rateStr.substring(ttProps.currencySymbol.length());
        return TimeMgmt.moneyStrToNum(rateStr);
    }

    boolean isFlatRate() {
        return cbFlatRate.isSelected();
    }
}

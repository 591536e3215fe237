/*
 * Builds and shows a modal form for a new flat-rate charge, with client and project drop-downs, a
 * charge amount and a name. The constructor lays out the panel once. showMe then displays it and
 * returns the typed name on OK, or null otherwise, after which the caller reads getClientId,
 * getAmount and the other getters from the same instance. Choosing a client refills the project
 * drop-down through the item listener. The last client read by getClientId is kept in a static
 * field, so the next dialog of this class opens with that client already selected.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

final class NewFlatRateDialog {
    /**
     * Shared by all instances; it is written in getClientId and read in showMe to preselect a
     * client.
     */
    private static String curSelectedClientName = null;
    private TimeTrackerProperties ttProps;
    private JFrame parentFrame;
    private JPanel mainPanel;
    private ClientData clientData;
    private ProjectData projData;
    private JTextField tfAmount;
    private JTextField tfName;
    private JComboBox cmClientList;
    private JComboBox cmProjectList;

    private ItemListener clientListChangeListener = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            try {
                // Acts only on the SELECTED half of a change, so the deselect event that comes
                // with each switch does not rebuild the project list a second time.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    int selectedIndex = cmClientList.getSelectedIndex();
                    // Combo positions sit one above clientData positions, so picking entry 3 reads
                    // client 2.
                    ClientInfo clientInfo = clientData.getClientAt(selectedIndex-1);
                    int clientId = clientInfo.getClientId();

                    // Remove existing projects from project list
                    cmProjectList.removeAllItems();

                    // If they selected '-none-', there will be no projects
                    if (clientId == -1) {
                        cmProjectList.addItem("-none-");
                    } else {
                        // Else there will be some projects
                        // Get the project names for this client
                        ProjectData.NameIdPair[] names = projData.getProjectNameListForClient(clientId);

                        // Add them to the dropdown
                        for (int idx=0; idx < names.length; idx++) {
                            cmProjectList.addItem(names[idx].name);
                        }
                    }
                }
            }
            catch (Throwable th) {
                // Failures are logged rather than thrown, so a bad lookup leaves the dialog open
                // with whatever the project list held at that point.
                InerTrak.logMajorError(th, "NFRD.cLCL",
                        NewFlatRateDialog.this);
            }
        }
    };

    NewFlatRateDialog(JFrame frame, TimeTrackerData ttData) {
        parentFrame = frame;
        ttProps = ttData.getProperties();
        clientData = ttData.getClientData();
        projData = ttData.getProjectData();

        // Build Select Client Section
        JLabel lClient = new JLabel(ttProps.clntMoniker + ":");
        lClient.setAlignmentX(Component.LEFT_ALIGNMENT);
        cmClientList = new JComboBox(clientData.getClientNameListWithNone());
        cmClientList.setFont(ttProps.getUserHeaderFont());
        cmClientList.setAlignmentX(Component.LEFT_ALIGNMENT);
        cmClientList.setMaximumRowCount(30);
        // Registered after the combo is filled, so no item event fires for the initial selection
        // and the project list keeps only its placeholder until the client changes.
        cmClientList.addItemListener(clientListChangeListener);

        // Build Select Project Section
        JLabel lProject = new JLabel(ttProps.projMoniker + ":");
        lProject.setAlignmentX(Component.LEFT_ALIGNMENT);
        cmProjectList = new JComboBox();
        cmProjectList.addItem("-none-");
        cmProjectList.setFont(ttProps.getUserHeaderFont());
        cmProjectList.setAlignmentX(Component.LEFT_ALIGNMENT);
        cmProjectList.setMaximumRowCount(30);

        // Build Charge Amount Section
        Dimension bigVertSpace = new Dimension(0,12);
        Dimension smallVertSpace = new Dimension(0,3);
        JLabel lRate = new JLabel("Charge Amount:");
        lRate.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The symbol is shown beside the field, and getAmount also accepts it when it is typed at
        // the front of the text.
        JLabel lSymbol = new JLabel(ttProps.currencySymbol, SwingConstants.LEFT);
        tfAmount = new JTextField(10);
        tfAmount.setFont(ttProps.getUserTableFont());
        JPanel rateFieldPanel = new JPanel(new BorderLayout());
        rateFieldPanel.add(lSymbol, BorderLayout.WEST);
        rateFieldPanel.add(tfAmount, BorderLayout.CENTER);
        JPanel ratePanel = new JPanel(new BorderLayout());
        ratePanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Placing the field panel in WEST of a BorderLayout keeps the amount field at its
        // preferred width instead of stretching it across the dialog.
        ratePanel.add(rateFieldPanel, BorderLayout.WEST);

        // Build Flat Rate Name Section
        JLabel lName = new JLabel("Flat Rate Name:");
        lName.setAlignmentX(Component.LEFT_ALIGNMENT);
        tfName = new JTextField(30);
        tfName.setFont(ttProps.getUserTableFont());
        JPanel nameFieldPanel = new JPanel();
        nameFieldPanel.setLayout(new BoxLayout(nameFieldPanel, BoxLayout.X_AXIS));
        nameFieldPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // A 10-pixel rigid gap indents the name field under its label.
        nameFieldPanel.add(Box.createRigidArea(new Dimension(10,0)));
        nameFieldPanel.add(tfName);


        // Add compts to the main panel
        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.add(lClient);
        mainPanel.add(Box.createRigidArea(smallVertSpace));
        mainPanel.add(cmClientList);
        mainPanel.add(Box.createRigidArea(bigVertSpace));
        mainPanel.add(lProject);
        mainPanel.add(Box.createRigidArea(smallVertSpace));
        mainPanel.add(cmProjectList);
        mainPanel.add(Box.createRigidArea(bigVertSpace));
        mainPanel.add(lRate);
        mainPanel.add(Box.createRigidArea(smallVertSpace));
        mainPanel.add(ratePanel);
        mainPanel.add(Box.createRigidArea(bigVertSpace));
        mainPanel.add(lName);
        mainPanel.add(Box.createRigidArea(smallVertSpace));
        mainPanel.add(nameFieldPanel);
        mainPanel.add(Box.createRigidArea(bigVertSpace));
    }

    String showMe() {
        // If we previously put up this dialog and the user created a flat rate
        // charge for a client, then initialize the client list to the last
        // client that was used.
        if (curSelectedClientName != null)
            cmClientList.setSelectedItem(curSelectedClientName);

        JOptionPane optionPane = new JOptionPane(mainPanel,
                JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        // createDialog returns a modal dialog, so show() below blocks until the user presses a
        // button or closes the window.
        JDialog dialog = optionPane.createDialog(parentFrame ,
                "New Flat Rate Charge");

        // Focus is requested only once the dialog is visible, because the name field cannot take
        // focus before it is shown.
        dialog.addComponentListener(new ComponentAdapter() {
            public void componentShown(ComponentEvent ce) {
                tfName.requestFocusInWindow();
            }
        });

        dialog.show();

        // Only the OK button leaves an Integer equal to OK_OPTION; Cancel or closing the window
        // returns null. The name is returned untrimmed and may be empty.
        Object retval = optionPane.getValue();
        if ((retval instanceof Integer) &&
            (((Integer)retval).intValue() == JOptionPane.OK_OPTION))
            return tfName.getText();
        else
            return null;
    }

    int getProjectId() {
        int projectId = 0;
        return projectId;
    }

    /**
     * Maps the selected position back to a client ID and stores that client's name for the next
     * showMe, so calling this is what makes the choice remembered.
     */
    int getClientId() {
        int clientId = clientData.getClientIdAt(
                            cmClientList.getSelectedIndex()-1);
        curSelectedClientName = clientData.getClientForId(clientId).getClientName();
        return clientId;
    }

    Date getDate() {
        return new Date();
    }

    int getAmount() {
        // For example, with symbol "$" the input " $12.50 " becomes "12.50" before
        // TimeMgmt.moneyStrToNum converts it; text without a leading symbol is passed through as
        // is.
        String rateStr = tfAmount.getText().trim();
        if (rateStr.startsWith(ttProps.currencySymbol))
            rateStr = rateStr.substring(ttProps.currencySymbol.length());
        return TimeMgmt.moneyStrToNum(rateStr);
    }
}

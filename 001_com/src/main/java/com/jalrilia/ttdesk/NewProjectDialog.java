/*
 * Builds and shows a modal form for creating a project, stacking a client combo box, a rate field,
 * a flat-rate checkbox and a name field top to bottom. showDialog returns the typed name when OK
 * is chosen, otherwise null. Afterwards the caller can read getSelectedClientId, parseRate and
 * isFlatRate from the same fields. Picking a client copies that client's rate into the rate field.
 * The static lastClientText carries the chosen client from one dialog to the next.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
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

final class NewProjectDialog {
	private static final Dimension largeGap = new Dimension(0, 12);
	private static final Dimension smallGap = new Dimension(0, 3);
	/**
	 * Static, so it is shared by every dialog instance; getSelectedClientId writes it and
	 * showDialog reads it.
	 */
	private static String lastClientText = null;
	private TimeTrackerProperties properties;
	private JFrame owner;
	private JPanel panel;
	private ClientData projects;
	private JLabel rateLabel;
	private JTextField rateField;
	JTextField nameField;
	private JComboBox clientBox;
	private JCheckBox flatRateCheck;

	private ItemListener flatRateListener = new ItemListener() {
		public void itemStateChanged(ItemEvent event) {
			try {
				// Only the label text changes; the rate field is read the same way either way.
				if(flatRateCheck.isSelected()) {
					rateLabel.setText("Flat Rate");
				} else {
					rateLabel.setText("Hourly Rate");
				}
			} catch(Throwable e) { InerTrak.reportError(e, "NPD.fRCL", NewProjectDialog.this); }
		}
	};

	private ItemListener clientListener = new ItemListener() {
		public void itemStateChanged(ItemEvent event) {
			try {
				// A selection change also fires a DESELECTED event for the old item, so this check
				// makes the rate field update once per change.
				if(event.getStateChange() == ItemEvent.SELECTED) {
					int rawRate = 0;
					int clientIndex = clientBox.getSelectedIndex();
					// Combo index 0 is not a client, so client positions are shifted by one. For
					// example, combo index 3 loads the rate of client 2, and index 0 resets the
					// field to a formatted zero.
					if(clientIndex > 0) {
						rawRate = projects.getClient(clientIndex - 1).getRate();
					}
					rateField.setText(DateCodec.formatMoney(rawRate, false));
				}
			} catch(Throwable e) { InerTrak.reportError(e, "NPD.cLCL", NewProjectDialog.this); }
		}
	};

	NewProjectDialog(JFrame owner, ProjectList projectList) {
		this.owner = owner;
		this.properties = projectList.getProperties();
		this.projects = projectList.getClientData();

		JLabel label1 = new JLabel(
			"Select " +
			properties.clntMoniker + " for New " +
			properties.projMoniker + ":"
		);
		// BoxLayout lines up components by their alignmentX values, so every child of the panel is
		// set to 0.0f to keep them all flush left.
		label1.setAlignmentX(0.0f);

		clientBox = new JComboBox(projects.getClientNames());
		clientBox.setFont(properties.getDefaultFont());
		clientBox.addItemListener(clientListener);
		clientBox.setAlignmentX(0.0f);
		clientBox.setMaximumRowCount(30);

		rateLabel = new JLabel("Hourly Rate:");
		rateLabel.setAlignmentX(0.0f);

		JLabel unitLabel = new JLabel(properties.currencySymbol, JLabel.LEFT);
		rateField = new JTextField(10);
		rateField.setFont(properties.getTableFont());
		JPanel innerPanel = new JPanel(new BorderLayout());
		innerPanel.add(unitLabel, BorderLayout.WEST);
		innerPanel.add(rateField, BorderLayout.CENTER);
		JPanel rateBoxPanel = new JPanel(new BorderLayout());
		rateBoxPanel.setAlignmentX(0.0f);
		rateBoxPanel.add(innerPanel, BorderLayout.WEST);

		flatRateCheck = new JCheckBox("This Project is a Flat Rate Charge");
		flatRateCheck.addItemListener(flatRateListener);
		JPanel flatRateBoxPanel = new JPanel(new BorderLayout());
		flatRateBoxPanel.setAlignmentX(0.0f);
		flatRateBoxPanel.add(flatRateCheck, BorderLayout.WEST);

		JLabel nameLabel = new JLabel(properties.projMoniker + " Name:");
		nameLabel.setAlignmentX(0.0f);

		nameField = new JTextField(30);
		nameField.setFont(properties.getTableFont());

		JPanel nameBoxPanel = new JPanel();
		nameBoxPanel.setLayout(new BoxLayout(nameBoxPanel, BoxLayout.X_AXIS));
		nameBoxPanel.setAlignmentX(0.0f);
		nameBoxPanel.add(Box.createRigidArea(new Dimension(10, 0)));
		nameBoxPanel.add(nameField);

		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(label1);
		// smallGap (3 px) separates a label from its control, and largeGap (12 px) separates the
		// groups.
		panel.add(Box.createRigidArea(smallGap));
		panel.add(clientBox);
		panel.add(Box.createRigidArea(largeGap));
		panel.add(rateLabel);
		panel.add(Box.createRigidArea(smallGap));
		panel.add(rateBoxPanel);
		panel.add(Box.createRigidArea(largeGap));
		panel.add(flatRateBoxPanel);
		panel.add(Box.createRigidArea(largeGap));
		panel.add(nameLabel);
		panel.add(Box.createRigidArea(smallGap));
		panel.add(nameBoxPanel);
		panel.add(Box.createRigidArea(largeGap));
	}

	String showDialog() {
		String result = null;

		// Restoring the previous client fires clientListener when the selection changes, so the
		// rate field is refilled from that client before the dialog opens.
		if(lastClientText != null) clientBox.setSelectedItem(lastClientText);

		JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = pane.createDialog(owner, "New " + properties.projMoniker);

		// Once the dialog is shown, focus moves to the name field and its text is selected, so
		// typing replaces it.
		dialog.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				nameField.selectAll();
				nameField.requestFocus();
			}
		});

		dialog.show();

		Object selectedValue = pane.getValue();
		if(selectedValue instanceof Integer) {
			// Zero is JOptionPane.OK_OPTION; any other value leaves result null.
			if(((Integer) selectedValue).intValue() == 0) {
				result = nameField.getText();
			}
		}
		return(result);
	}

	/**
	 * Box index minus one gives the client position. This call also records lastClientText for the
	 * next dialog.
	 */
	int getSelectedClientId() {
		int selection = clientBox.getSelectedIndex();
		// The same minus-one offset as in clientListener maps the combo index to a client
		// position.
		int result = projects.getClientIdAt(selection - 1);
		// String.valueOf turns a null selection into the text "null" instead of throwing.
		lastClientText = String.valueOf(clientBox.getSelectedItem());
		return(result);
	}

	int parseRate() {
		String rateText = rateField.getText().trim();

		// Strip a leading currency symbol
		if(rateText.startsWith(properties.currencySymbol)) {
			// With a currency symbol of "$", an entry of "$12.50" becomes "12.50" before it is
			// parsed.
			rateText = rateText.substring(properties.currencySymbol.length());
		}

		return(DateCodec.parseMoney(rateText));
	}

	boolean isFlatRate() {
		return flatRateCheck.isSelected();
	}
}

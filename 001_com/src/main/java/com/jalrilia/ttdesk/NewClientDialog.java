/*
 * Asks for a new client's name and hourly rate in a modal OK/Cancel dialog. The constructor builds
 * the form once. showDialog shows it and returns the typed name, or null unless OK was pressed.
 * parseRate then reads the rate field, so call it after showDialog. Labels use the moniker and
 * currency symbol from the collection's properties.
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

final class NewClientDialog {
	private TimeTrackerProperties properties;
	private JFrame frame;
	private JPanel panel;
	private ClientRegistry clientData;
	private JTextField rateField;
	
	JTextField nameField;
	
	NewClientDialog(JFrame parentFrame, ProjectCollection data) {
		frame = parentFrame;
		properties = data.getProperties();
		clientData = data.getClientStore();
		JLabel label;
		Dimension vspace = new Dimension(0, 12);
		Dimension smallVspace = new Dimension(0, 3);
		
		label = new JLabel("New " + properties.clntMoniker + " Hourly Rate:");
		// Left alignment on every child stops the vertical BoxLayout from centring them against
		// one another.
		label.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel currencyLabel = new JLabel(properties.currencySymbol, JLabel.LEFT);
		rateField = new JTextField(10);
		rateField.setFont(properties.getTableFont());
		JPanel ratePanel = new JPanel(new BorderLayout());
		ratePanel.add(currencyLabel, BorderLayout.WEST);
		ratePanel.add(rateField, BorderLayout.CENTER);
		JPanel rateRowPanel = new JPanel(new BorderLayout());
		rateRowPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		// At WEST the rate panel keeps its preferred width instead of stretching across the
		// dialog.
		rateRowPanel.add(ratePanel, BorderLayout.WEST);
		
		JLabel nameLabel = new JLabel("New " + properties.clntMoniker + " Name:");
		nameLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		nameField = new JTextField(30);
		nameField.setFont(properties.getTableFont());
		JPanel row = new JPanel();
		row.setLayout(new BoxLayout(row, BoxLayout.X_AXIS));
		row.setAlignmentX(Component.LEFT_ALIGNMENT);
		// A 10-pixel rigid area indents the name field under its label.
		row.add(Box.createRigidArea(new Dimension(10, 0)));
		row.add(nameField);
		
		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(label);
		panel.add(Box.createRigidArea(smallVspace));
		panel.add(rateRowPanel);
		panel.add(Box.createRigidArea(vspace));
		panel.add(nameLabel);
		panel.add(Box.createRigidArea(smallVspace));
		panel.add(row);
		panel.add(Box.createRigidArea(vspace));
	}
	
	String showDialog() {
		JOptionPane optionPane = new JOptionPane(
			panel, JOptionPane.PLAIN_MESSAGE,
			JOptionPane.OK_CANCEL_OPTION
		);
		JDialog dialog = optionPane.createDialog(frame, "New " + properties.clntMoniker);
	
		dialog.addComponentListener(
			new ComponentAdapter() {
				public void componentShown(ComponentEvent e) {
					// Focus is requested once the dialog is visible, so typing starts in the name
					// field.
					nameField.requestFocusInWindow();
				}
			}
		);

		// The dialog from createDialog is modal, so this call blocks until it closes.
		dialog.show();
		Object option = optionPane.getValue();
		
		// OK yields Integer 0; Cancel or closing the window gives null here.
		if (option instanceof Integer && ((Integer)option).intValue() == 0)
			return nameField.getText(); // ok
		return null;
	}
	
	/** @return integer value in hundredths, 500 for $5.00 */
	int parseRate() {
		String rate = rateField.getText().trim();
		// A leading currency symbol is stripped, so "$5.00" and "5.00" both give 500.
		if (rate.startsWith(properties.currencySymbol))
			rate = rate.substring(properties.currencySymbol.length());
		return DateTimeUtil.parseDecimalToHundredths(rate);
	}
}

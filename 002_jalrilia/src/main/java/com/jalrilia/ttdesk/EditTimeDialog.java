package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * This is a dialog, used to edit the time for a given
 * instance element.
 * 
 */
final class EditTimeDialog {
	private final JFrame parentFrame;
	private final JPanel mainPanel;
	private JComboBox cmHours;
	private JComboBox cmMinuteTens       = null;
	private JComboBox cmMinuteOnes       = null;
	/**
	 * True while updateComboBoxes runs. Button presses arriving in that window are ignored.
	 */
	private boolean isInternallyUpdating = false;
	private final String dialogTitle;
	private final int timeFormat;
	private final int originalDuration;
	
	/**
	 * Lists of values for the combo boxes
	 */
	private final static String[] HOURS =
		 {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11",
		  "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24"};
	
	private final static String[] SIXTHS = {"0", "1", "2", "3", "4", "5"};
	private final static String[] TENTHS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
	/**
	 * Each combo's selected index is its numeric value, and getSettingFromComboBoxes reads
	 * indexes, not strings. Entries must stay in ascending order from zero.
	 */
	private final static String[] QUARTERS = {"00", "25", "50", "75"};
	
	private class incrementListener implements ActionListener {
		private final int secondsToAdd;
		
		incrementListener(int seconds) {
			this.secondsToAdd = seconds;
		}
		
		public void actionPerformed(ActionEvent evt) {
	    	try {
	    		if (!isInternallyUpdating) {
	    			updateComboBoxes(this.secondsToAdd);
	    		}
	    	} catch(Throwable th) {
				InerTrak.logMajorError(th, "ETD.aHL", EditTimeDialog.this);
	    	}
		}
	}
	
	/**
	 * Create the dialog box, but do not show it yet.
	 * @param frame parent frame of the main window
	 * @param instElement the element whose time is edited, or null
	 */
	EditTimeDialog(JFrame frame, InstElement instElement) {
		this.parentFrame = frame;
		this.timeFormat  = TimeTrackerProperties.getInstance().timeFormat;
		if (instElement == null) {
			originalDuration = 0;
			dialogTitle      = "Edit time";
		} else {
			originalDuration = instElement.getRoundedDuration();
			dialogTitle      = "Edit time for " + instElement.getStartDateWithDay();
		}
		mainPanel        = new JPanel(new BorderLayout());
		mainPanel.setBorder(new EmptyBorder(10,10,10,10));

		mainPanel.add(BorderLayout.CENTER, makeAdjustPanel());
	}
	
	/**
	 * Creates and returns the panel that allows us to
	 * adjust the value. This is set up differenly depending on
	 * the time format.
	 * @return JPanel holding the adjustment controls
	 */
	private JPanel makeAdjustPanel() {
		cmHours = new JComboBox(HOURS);
		cmHours.setMaximumRowCount(14);
		boolean showOnesColumn     = false;
		int tensToIncrementBy = 0;
		int onesToIncrementBy = 0;
		JLabel lHours = new JLabel("Hours");
		lHours.setHorizontalAlignment(JLabel.CENTER);

		JLabel lMinutes = new JLabel();
		lMinutes.setHorizontalAlignment(JLabel.CENTER);
		
		// Format 1 uses minutes split into tens (600 s) and ones (60 s), e.g. 1:37 = 3600 + 3*600
		// + 7*60 = 5820 s.
		if (this.timeFormat == 1) {
			lMinutes.setText("Minutes");
			showOnesColumn     = true;
			tensToIncrementBy  = 10  * 60;
			onesToIncrementBy  =       60;
			cmMinuteTens       = new JComboBox(SIXTHS);
			cmMinuteTens.setMaximumRowCount(6);
			cmMinuteOnes       = new JComboBox(TENTHS);
			cmMinuteOnes.setMaximumRowCount(10);
		} else if (this.timeFormat == 5) {
			tensToIncrementBy  = 10 * 60;
			lMinutes.setText("Sixths of an Hour");
			cmMinuteTens       = new JComboBox(SIXTHS);
			cmMinuteTens.setMaximumRowCount(6);
		} else if (this.timeFormat == 2) {
			tensToIncrementBy  = 6 * 60;
			lMinutes.setText("Tenths of an Hour");
			cmMinuteTens       = new JComboBox(TENTHS);
			cmMinuteTens.setMaximumRowCount(10);
		} else if (this.timeFormat == 6) {
			lMinutes.setText("Hundredths of an Hour");
			showOnesColumn     = true;
			tensToIncrementBy  = 6 * 60;
			onesToIncrementBy  =      36;
			cmMinuteTens       = new JComboBox(TENTHS);
			cmMinuteTens.setMaximumRowCount(10);
			cmMinuteOnes       = new JComboBox(TENTHS);
			cmMinuteOnes.setMaximumRowCount(10);
		} else if (this.timeFormat == 3) {
			tensToIncrementBy  = 15 * 60;
			lMinutes.setText("Quarters of an Hour");
			cmMinuteTens       = new JComboBox(QUARTERS);
			cmMinuteTens.setMaximumRowCount(4);
		}
				
		JLabel lSeparator1 = new JLabel(" " + TimeMgmt.getTimeSeparator() + " ");
		lSeparator1.setHorizontalAlignment(JLabel.CENTER);
			
		JLabel lSeparator2 = new JLabel(" " + TimeMgmt.getTimeSeparator() + " ");
		lSeparator2.setHorizontalAlignment(JLabel.CENTER);

		JButton bAddHours = makeButton("+1", showOnesColumn);
		bAddHours.addActionListener(new incrementListener(3600));

		JButton bSubHours = makeButton("-1", showOnesColumn);
		bSubHours.addActionListener(new incrementListener(-3600));

		JButton bAddTens = makeButton("+1", showOnesColumn);
		bAddTens.addActionListener(new incrementListener(tensToIncrementBy));
			
		JButton bSubTens = makeButton("-1", showOnesColumn);
		bSubTens.addActionListener(new incrementListener(-tensToIncrementBy));

		// Lay out the grid
        GridBagLayout2 gridbag = new GridBagLayout2();
        if (InerTrak.IS_WINDOWS) {
            gridbag.setMargins(2,2,2,2);
        }

		JPanel middlePanel = new JPanel(gridbag);
		// Every row must fill exactly 5 cells. Blank labels and empty panels stand in for unused
		// cells, so columns stay aligned when the ones column is hidden.
		gridbag.startTable(middlePanel, 5); // set columns

		// Format 1 shows the old time once. The other formats append a second rendering in
		// parentheses.
		JLabel lOrigTime = new JLabel(TimeMgmt.secondsToTimeStr(originalDuration, true, false, false)
					  + ((this.timeFormat == 1) ? "" :
						 " (" + TimeMgmt.secondsToTimeStr(originalDuration, false, false, true) + ")"));

		gridbag.eastNext(new JLabel("Old time: "));
		gridbag.westNext(lOrigTime);
		
		gridbag.centeredNext(new JLabel(" "),3);  // blank grid cell

		gridbag.centeredNext(new JLabel(" "),5);
			
		gridbag.centeredNext(new JLabel());
		gridbag.centeredNext(lHours);
		gridbag.centeredNext(lSeparator1);
		gridbag.centeredNext(lMinutes, 2);
			
		// The new time row; the minute columns depend on the time format.
		gridbag.eastNext(new JLabel("New time: "));
		gridbag.centeredNext(cmHours);
		gridbag.centeredNext(lSeparator2);
			
		gridbag.centeredNext(cmMinuteTens);
		if (showOnesColumn) {
			gridbag.northwestNext(cmMinuteOnes);
		} else {
			JPanel panel = new JPanel();
			gridbag.centeredNext(panel);
		}
			
		gridbag.centeredNext(new JLabel());
		gridbag.centeredNext(bAddHours);
		gridbag.centeredNext(new JLabel(" "));
		gridbag.centeredNext(bAddTens);
		if (showOnesColumn) {
			JButton bAddOnes = makeButton("+1", showOnesColumn);
			bAddOnes.addActionListener(new incrementListener(onesToIncrementBy));
			gridbag.centeredNext(bAddOnes);
		} else {
			gridbag.centeredNext(new JPanel());
		}
				
		gridbag.centeredNext(new JLabel());
		gridbag.centeredNext(bSubHours);
		gridbag.centeredNext(new JLabel(" "));
		gridbag.centeredNext(bSubTens);
		if (showOnesColumn) {
			JButton bSubOnes = makeButton("-1", showOnesColumn);
			bSubOnes.addActionListener(new incrementListener(-onesToIncrementBy));
			gridbag.centeredNext(bSubOnes);
		} else {
			JPanel panel = new JPanel();
			gridbag.centeredNext(panel);
		}
                
		// Add an extra panel to the middle one, for visual padding
		JPanel adjustTimePanel = new JPanel(new BorderLayout());
		adjustTimePanel.setBorder(new EmptyBorder(10,40,20,40));
		adjustTimePanel.add(BorderLayout.CENTER, middlePanel);
	
		// select the current time as the starting values
        int[] durationParts = TimeMgmt.getDurationParts(originalDuration);
        // The initial selection is the element's rounded duration, or 0 when no element was given.
        cmHours.setSelectedIndex(durationParts[0]);
        cmMinuteTens.setSelectedIndex(durationParts[1]);
        if (cmMinuteOnes != null) {
            cmMinuteOnes.setSelectedIndex(durationParts[2]);
        }
        return adjustTimePanel;
	}

	/**
	 * Make the button that we use in the dialog box.
	 * This involves a bit of tweaking depending on the
	 * setup.
	 * @param text of the button for the label
	 * @param showOnesColumn true if the ones column is shown
	 */
	private JButton makeButton(String text, boolean showOnesColumn) {
		// Shrink the button width; less so when the ones column is shown
		int suber = 60;
		// Buttons are narrowed from their minimum width by 60 px, or by 30 px when a third column
		// shares the row.
		if (showOnesColumn) {
			suber = 30;
		}
		JButton button = new JButton(text);
		button.setMargin(new Insets(0,0,0,0));
		Dimension minSize = button.getMinimumSize();
		minSize.setSize(minSize.width - suber,
				    minSize.height);
		button.setMinimumSize(minSize);
		// Preferred size equals minimum size so the layout keeps the narrowed width.
		button.setPreferredSize(minSize);
		return button;
	}

	/**
	 * Show the dialog and process the return value.
	 * @return true if the OK button was hit, or false
	 * if anything else was hit.
	 */
	boolean showMe() {
		int retval = JOptionPane.showOptionDialog(parentFrame, mainPanel, dialogTitle, 
												  JOptionPane.OK_CANCEL_OPTION, 
												  JOptionPane.PLAIN_MESSAGE, null, null, null);
        // OK_OPTION and YES_OPTION share the same value. Cancel or closing the window returns
        // false.
        if (retval == JOptionPane.YES_OPTION) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Add, or subtract, the specified number of seconds to the
	 * hours, minutes and tenths combo boxes.
	 * @param seconds to adjust current amount by.
	 */
	private void updateComboBoxes(int seconds) {
		isInternallyUpdating = true;
		int newDuration      = getSettingFromComboBoxes() + seconds;
		// Clamped to 0..86400 s (0 to 24 h). 24 h is the last HOURS entry, so the hour index
		// always stays in range.
		if (newDuration > 86400) {
			newDuration = 86400;
		} else if (newDuration < 0) {
			newDuration = 0;
		}
        int[] durationParts = TimeMgmt.getDurationParts(newDuration);
		cmHours.setSelectedIndex(durationParts[0]);
		cmMinuteTens.setSelectedIndex(durationParts[1]);
		if (this.cmMinuteOnes != null) {
			cmMinuteOnes.setSelectedIndex(durationParts[2]);
		}
		isInternallyUpdating = false;
	}

	/**
	 * Get the current value of the selections of the combo boxes
	 * @return seconds represented by current selection
	 */
	private int getSettingFromComboBoxes() {
		int hours      = cmHours.getSelectedIndex();
		int minuteTens = cmMinuteTens.getSelectedIndex();
		int minuteOnes = (cmMinuteOnes == null ? 0 : cmMinuteOnes.getSelectedIndex());
		int seconds = 0;
		if (this.timeFormat == 1) {
			seconds = hours * 3600 + minuteTens * 10 * 60 + minuteOnes * 60;
		} else if (this.timeFormat == 5) {
			seconds = hours * 3600 + minuteTens * 10 * 60;
		} else if (this.timeFormat == 2) {
			seconds = hours * 3600 + minuteTens * 6  * 60;
		} else if (this.timeFormat == 6) {
			seconds = hours * 3600 + minuteTens * 10 * 36 + minuteOnes * 36;
		} else if (this.timeFormat == 3) {
			seconds = hours * 3600 + minuteTens * 15  * 60;
		} else {
			return 0;
		}
		return seconds;
	}
	
	/**
	 * Get the value that was set into the
	 * combo boxes after the user hit ok.
	 * @return duration in seconds
	 */
	int getDuration() {
		int seconds = getSettingFromComboBoxes();
		// Same 0..86400 s bounds as updateComboBoxes.
		if (seconds > 86400) {
			seconds = 86400;
		} else if (seconds < 0) {
			seconds = 0;
		}
		return seconds;
	}
	
	// testing code
	public static void main (String args[]) {
		// A null element gives a zero old time and the plain "Edit time" title.
		EditTimeDialog e = new EditTimeDialog(null, null);
		e.showMe();
	}
}

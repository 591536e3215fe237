package com.jalrilia.ttdesk;

import java.awt.Insets;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

/**

	Toolbar button whose look follows the button style setting in the properties.
	A style-locked button keeps its look; otherwise refreshStyle() switches it between
	text only, icon only (with a tool tip) and text with icon.

*/

public class ToolbarButton extends JButton {
	private String label;
	private ImageIcon icon;
	private ImageIcon disabledIcon;
	private boolean styleLocked;
	private String toolTip;
	
	
	/**
		Create a toolbar button with the text below the icon.
		
		@param label the text for the button
		@param icon the primary icon
		@param disabledIcon the secondary icon, used when disabled
		@param locked if true, changes to the button style do not change this button's appearance
	 */
	ToolbarButton(String label, ImageIcon icon, ImageIcon disabledIcon, boolean locked) {
		super(label, icon);
		this.label = label;
		this.icon = icon;
		this.disabledIcon = disabledIcon;
		styleLocked = locked;
		setVerticalTextPosition(SwingConstants.BOTTOM);
		setHorizontalTextPosition(SwingConstants.CENTER);
		applyStyle();
		if (disabledIcon != null)
			setDisabledIcon(disabledIcon);
	}
	
	
	/**
		Create a toolbar button with the text beside the icon.
		
		@param label the text for the button, can be null
		@param icon the icon
		@param iconIsMac true to place the text left of the icon, false to place it right of the icon
	 */
	ToolbarButton(String label, ImageIcon icon, boolean iconIsMac) {
		super(label, icon);
		this.label = label;
		this.icon = icon;
		disabledIcon = null;
		styleLocked = false;
		setVerticalTextPosition(SwingConstants.CENTER);
		if (iconIsMac)
			setHorizontalTextPosition(SwingConstants.LEFT);
		else
			setHorizontalTextPosition(SwingConstants.RIGHT);
		applyStyle();
	}
	
	
	/**
		Register the tool tip string to use if the button style changes on us.
	 */
	public void setToolTipText(String tip) {
		toolTip = tip;
	}
	
	
	/**
		Set the font and margins of the button.  With the Mac menu bar (and not java13)
		the Helvetica font and large margins are used; otherwise small margins with
		HEADER_FONT for a locked text-only button and SMALL_FONT for all others.
	 */
	private void applyStyle() {
		if (InerTrak.IS_MAC && !InerTrak.IS_JAVA_1_3) {
			setFont(InerTrak.TABLE_FONT);
			setMargin(new Insets(8,6, 6,6));
		}
		else {
			if (styleLocked && (icon == null))
				setFont(InerTrak.HEADER_FONT);
			else
				setFont(InerTrak.SMALL_FONT);
			setMargin(new Insets(2,1, 1,1));
		}
	}
	
	
	/**
		Update the visual style of the button to match the style chosen in the app preferences.
		If the style is locked this method does nothing.
	 */
	public void refreshStyle() {
		if (styleLocked)
			return;
		TimeTrackerProperties props = TimeTrackerProperties.getInstance();
		if (props.buttonStyle == 3) {		// text and icon
			setText(label);
			applyStyle();
			super.setToolTipText(null);		// call because we overrode it
			if (icon != null)
				setIcon(icon);
			if (disabledIcon != null)
				setDisabledIcon(disabledIcon);
		}
		else if (props.buttonStyle == 1) {		// text only
			setText(label);
			setFont(InerTrak.HEADER_FONT);	// larger font for text only
			super.setToolTipText(null);		// call because we overrode it
			setIcon(null);
			setDisabledIcon(null);
		}
		else if (props.buttonStyle == 2) {		// icon only
			setText(null);
			super.setToolTipText(toolTip);	// add tooltip
			if (icon != null)
				setIcon(icon);
			if (disabledIcon != null)
				setDisabledIcon(disabledIcon);
		}
	}
				
}

package com.jalrilia.ttdesk;

import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
  * Represents a button that's appearance can be changed globally when
  * user decides to switch button style.
  */
@SuppressWarnings("serial")
public class ChangeableButton extends JButton {
	
	/**
	 * Original text and icons are kept so that a style which cleared them can restore them later.
	 */
	private String text;
	private ImageIcon icon;
	private ImageIcon disabledIcon;
	private boolean ignoreGlobalStyle;
	
	private String toolTip;


	   /**
	    * ChangeableButton Constructor.
		* This constructor is used for buttons that are ignored by the global button
		* style setting.
	    */
	ChangeableButton(String text, ImageIcon icon, ImageIcon disabledIcon,
							boolean ignoreGlobalStyle) {
	    super(text, icon);
	    this.text = text;
	    this.icon = icon;
	    this.disabledIcon = disabledIcon;
		this.ignoreGlobalStyle = ignoreGlobalStyle;
	    setVerticalTextPosition(AbstractButton.BOTTOM);
		setHorizontalTextPosition(AbstractButton.CENTER);
		// This runs after the fields are set because the font choice reads ignoreGlobalStyle and
		// icon.
		setFontAndMargin();
		if (disabledIcon != null) {
			setDisabledIcon(disabledIcon);
		}
	}
	
	ChangeableButton(String text, ImageIcon icon, boolean iconOnRight) {
	    super(text, icon);
	    this.text = text;
	    this.icon = icon;
		this.disabledIcon = null;
		this.ignoreGlobalStyle = false;
	    setVerticalTextPosition(AbstractButton.CENTER);
		if (iconOnRight) {
			setHorizontalTextPosition(AbstractButton.LEFT);
		}
		else {
			setHorizontalTextPosition(AbstractButton.RIGHT);
		}
		setFontAndMargin();
	}
	
	@Override
	public void setToolTipText(String toolTipText) {
		// The tip is only stored here. It is shown only in icon-only style, where the button has
		// no text.
		toolTip = toolTipText;
	}
	
	
	private void setFontAndMargin() {
		// Mac buttons are bigger
		if (InerTrak.IS_MAC_OSX && !InerTrak.IS_JAVA_1_3) {
			setFont(InerTrak.TABLE_FONT);
			setMargin(new Insets(8, 6, 6, 6));
		}
		else {
			// Text-only buttons that ignore the global style get the larger font
			if (ignoreGlobalStyle && icon == null) {
			    setFont(InerTrak.HEADER_FONT);
			}
			else {
			    setFont(InerTrak.SMALL_FONT);
			}
			setMargin(new Insets(2, 1, 1, 1));
		}
	}
	
	/**
	  * Sets button style according to current value in TimeTrackerProperties.
	  * If this instance's ignoreGlobalStyle flag is true just returns.
	  */
	public void setToGlobalStyle() {
	    // Buttons built to ignore the global style keep the look their constructor gave them.
	    if (ignoreGlobalStyle) {
			return;
		}
		
		TimeTrackerProperties ttProps = TimeTrackerProperties.getInstance();
		
		// 3: text and icons
		if (ttProps.buttonStyle == 3) {
			setText(text);
			setFontAndMargin();
			// Text is visible in this style, so the tooltip is cleared.
			super.setToolTipText(null);
			if (icon != null) {
			    setIcon(icon);
			}
			if (disabledIcon != null) {
			    setDisabledIcon(disabledIcon);
			}
		}
		// 1: text only
		else if (ttProps.buttonStyle == 1) {
			setText(text);
			setFont(InerTrak.HEADER_FONT);
			super.setToolTipText(null);
			setIcon(null);
			setDisabledIcon(null);
		}
		// 2: icons only
	    else if (ttProps.buttonStyle == 2) {
			setText(null);
	        super.setToolTipText(toolTip);
			if (icon != null) {
			    setIcon(icon);
			}
			if (disabledIcon != null) {
			    setDisabledIcon(disabledIcon);
			}
		}
	}	

}

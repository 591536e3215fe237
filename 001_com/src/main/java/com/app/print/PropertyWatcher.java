/*
 * Listener for a PrintPreview that turns its property changes into callback methods, all empty
 * here, which a subclass overrides. propertyChange passes each event to handleChange, which
 * compares the property name with five encoded names and picks callbacks from the preview's
 * showing, busy and accepted state. The only state kept is the last page index, so page events
 * report both the page left and the page entered.
 */
package com.app.print;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class PropertyWatcher implements PropertyChangeListener {
	/** The page of the last page change, kept between changes. */
	private int pageIndex = 0;

	public void onPageAdded() {
	}

	public void onPageRemoved() {
	}

	public void onLayoutChanged() {
	}

	public void onRefresh() {
	}

	public void onPageChanged(int pageIndex) {
	}

	public void onIndexChanged(int selectedIndex) {
	}

	public void onSizeChanged() {
	}

	public void onStateChanged() {
	}

	public void handleError(Exception error) {
		error.printStackTrace();
	}

	/**
	 * The source is cast to PrintPreview, so a listener added to any other source throws
	 * ClassCastException.
	 */
	public void propertyChange(PropertyChangeEvent event) {
		handleChange(event);
	}

	// Dispatches the preview's property changes to the callback methods above.
	private void handleChange(PropertyChangeEvent event) {
		int modeFlag = PrintPreview.modeFlag;
		PrintPreview preview;
		preview = (PrintPreview) event.getSource();

		if (event.getPropertyName().equals(decodeString(""))) {
			if (preview.isDialogShowing()) {
				onStateChanged();
				if (modeFlag != 0) {
					onSizeChanged();
				}
			} else {
				onSizeChanged();
			}
		}
		if (event.getPropertyName().equals(decodeString(""))) {
			if (preview.isBusy()) {
				onPageAdded();
				if (modeFlag != 0) {
					if (preview.isDialogAccepted()) {
						onPageRemoved();
					}
				}
			} else if (preview.isDialogAccepted()) {
				onPageRemoved();
			}
		}
		if (event.getPropertyName().equals(decodeString(""))) {
			if (preview.isDialogAccepted()) {
				onLayoutChanged();
				if (modeFlag != 0) {
					onRefresh();
				}
			} else {
				onRefresh();
			}
		}
		// Page events count only while the preview is busy. Example: moving from page 2 to 3 calls
		// onIndexChanged(2), then onPageChanged(3); with the stored index still 0, only
		// onPageChanged runs.
		if ((event.getPropertyName().equals(decodeString(""))) && preview.isBusy()) {
			int newIndex = preview.getCurrentPage();

			if (pageIndex > 0) {
				onIndexChanged(pageIndex);
			}
			if (newIndex > 0) {
				onPageChanged(newIndex);
			}
			pageIndex = newIndex;
		}
		if (event.getPropertyName().equals(decodeString(""))) {
			handleError(preview.getLastException());
		}
	}

	// Decodes a string by XOR-ing each character with a repeating five-value key.
	private static String decodeString(String input) {
		char[] chars = input.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char base = chars[i];
			int key;

			switch (i % 5) {
			case 0:
				key = 0x02;
				break;
			case 1:
				key = 0x74;
				break;
			case 2:
				key = 0x49;
				break;
			case 3:
				key = 0x3D;
				break;
			default:
				key = 0x13;
				break;
			}
			chars[i] = (char) (base ^ key);
		}
		return new String(chars);
	}
}

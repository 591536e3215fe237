/*
 * Moves this frame so that its center sits on the center of a parent container, either keeping the
 * frame's current size or applying a new size first.
 */
package com.jalrilia.ttdesk;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JFrame;

//------------------------------------------------------------------------------
//	CenteredFrame
//------------------------------------------------------------------------------
class CenteredFrame extends JFrame {

	void centerOn(Container parentFrame) {
		Point parentLocation = parentFrame.getLocation();
		Dimension parentSize = parentFrame.getSize();

		int xc = parentLocation.x + parentSize.width / 2;
		int yc = parentLocation.y + parentSize.height / 2;

		// Integer division truncates; for example, a parent at (100,100) sized 800x600 has its
		// center at (500,400), so a 200x100 frame goes to (400,350).
		setLocation(new Point(xc - getWidth() / 2, yc - getHeight() / 2));
	}

	void setCenteredSize(Container parentFrame, int w, int h) {
		Point parentLocation = parentFrame.getLocation();
		Dimension parentSize = parentFrame.getSize();

		int xc = parentLocation.x + parentSize.width / 2;
		int yc = parentLocation.y + parentSize.height / 2;

		setSize(w, h);
		// Uses w and h rather than getWidth and getHeight, so the position matches the new size
		// even before the frame is laid out.
		setLocation(new Point(xc - w / 2, yc - h / 2));
	}

}

/*
 * Adds to a JDialog two ways to center it over a parent: one keeps the current size, the other
 * applies a given size first. Both find the parent's center from its location and size and
 * subtract half the dialog's size.
 */
package com.jalrilia.ttdesk;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;

import javax.swing.JDialog;

class SubDialog extends JDialog
  {
  SubDialog(Frame owner, String title, boolean modal)
    {
    super(owner, title, modal);
    }

  /**
   * Uses the current size, so call it after sizing or packing. For example, a parent at (0,0) of
   * size 600x400 and a 200x100 dialog give (200,150).
   */
  void centerOnParent(Container parent)
    {
    int width = super.getWidth();
    int height = super.getHeight();
    Point parentLoc = parent.getLocation();
    Dimension parentSize = parent.getSize();
    int parentXCenter = parentLoc.x + parentSize.width / 2;
    int parentYCenter = parentLoc.y + parentSize.height / 2;
    setLocation(new Point(parentXCenter - width / 2,
		    parentYCenter - height / 2));
    }

  void centerOnParent(Container parent, int width, int height)
    {
    if (parent == null)
        {
        // No parent: just set the size without moving this window.
        setSize(width, height);
        return;
        }
    Point parentLoc = parent.getLocation();
    Dimension parentSize = parent.getSize();
    int parentXCenter = parentLoc.x + parentSize.width / 2;
    int parentYCenter = parentLoc.y + parentSize.height / 2;
    setSize(width, height);
    setLocation(new Point(parentXCenter - width / 2,
		    parentYCenter - height / 2));
    }
	}

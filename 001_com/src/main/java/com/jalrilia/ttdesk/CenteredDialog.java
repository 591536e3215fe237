package com.jalrilia.ttdesk;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;

import javax.swing.JDialog;

/**
 * This is a simple subclass of javax.swing.JDialog
 * and it provides the ability to center a dialog
 * over a component.
 */
class CenteredDialog extends JDialog {

    CenteredDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    /**
     * Centers a dialog that has already been constructed onto a given container.
     */
    void centerOn(Container parent) {

        int dialogWidth = super.getWidth();
        int dialogHeight = super.getHeight();

        Point mainWindowLoc = parent.getLocation();
        Dimension s = parent.getSize();
        int mainWindowX = mainWindowLoc.x + s.width / 2;
        int mainWindowY = mainWindowLoc.y + s.height / 2;

        this.setLocation(
                new Point(mainWindowX - dialogWidth / 2,
                mainWindowY - dialogHeight / 2));

    }

    /**
     * Centers a dialog set to a specified size onto a specified container.
     * If the provided parent is null, just set the size and let it be
     * placed automatically.
     */
    void centerOnWithSize(Container parent, int newWidth, int newHeight) {

        if (parent == null) {
            this.setSize(newWidth, newHeight);
            return;
        }

        Point mainWindowLoc = parent.getLocation();
        Dimension s = parent.getSize();
        int mainWindowX = mainWindowLoc.x + s.width / 2;
        int mainWindowY = mainWindowLoc.y + s.height / 2;

        this.setSize(newWidth, newHeight);

        this.setLocation(
                new Point(mainWindowX - newWidth / 2,
                mainWindowY - newHeight / 2));

    }
}

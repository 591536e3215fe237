/*
 * Paints a line of a set color and thickness along the top edge only, yet reserves that thickness
 * as inset on the top, left and right sides and none at the bottom. The no-argument constructor
 * gives a light gray line one pixel thick. Opacity is reported as the inverse of the transparent
 * flag, which starts false.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

final class SimpleLineBorder extends AbstractBorder {

    protected int thickness;
    protected Color color;
    protected boolean transparent = false;

    SimpleLineBorder() {
        this(Color.lightGray, 1);
    }

    SimpleLineBorder(Color color) {
        this(color, 1);
    }

    SimpleLineBorder(Color color, int thickness) {
        this.color = color;
        this.thickness = thickness;
    }

    // Draws only the top edge of the border.
    public void paintBorder(Component c, Graphics g, int x, int y,
            int width, int height) {
        Color oldColor = g.getColor();
        g.setColor(color);
        // Each pass draws one row moved down by i and shortened by i at both ends, so thickness 2
        // on width 10 draws x to x+9, then x+1 to x+8.
        for (int i = 0; i < this.thickness; i++) {
            g.drawLine(x + i, y + i, x + width - i - 1, y + i);
        }
        g.setColor(oldColor);
    }

    public Insets getBorderInsets(Component c) {
        return new Insets(this.thickness, this.thickness, 0, this.thickness);
    }

    /**
     * Fills the caller's Insets instead of allocating new ones, using the same values as the
     * one-argument overload.
     */
    public Insets getBorderInsets(Component c, Insets insets) {
        insets.left = this.thickness;
        insets.top = this.thickness;
        insets.right = this.thickness;
        insets.bottom = 0;
        return insets;
    }

    Color getColor() {
        return this.color;
    }

    public int getThickness() {
        return this.thickness;
    }

    public boolean isTransparent() {
        return this.transparent;
    }

    public boolean isBorderOpaque() {
        return ! this.transparent;
    }
}

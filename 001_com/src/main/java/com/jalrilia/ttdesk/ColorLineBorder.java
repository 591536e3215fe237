/*
 * Paints a Swing border of horizontal lines in one color, `thickness` pixels deep, along the
 * bottom edge and, when drawTop is set, the top edge; no side lines are drawn. Insets still
 * reserve `thickness` pixels on all four sides.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Simple line-border style class.  Allows specification of border color and
 * thickness; the top line can be left out.
 */
final class ColorLineBorder extends AbstractBorder {
    protected int thickness;
    protected Color color;
    protected boolean transparent = false;
    protected boolean drawTop = true;

	ColorLineBorder() {
		this(Color.lightGray, 1);
	}

	ColorLineBorder(boolean drawTop) {
		this();
		this.drawTop = drawTop;
	}

	ColorLineBorder(boolean drawTop, int thickness) {
		// Uses darkGray, unlike the no-argument constructor's lightGray.
		this(Color.darkGray, thickness);
		this.drawTop = drawTop;
	}

	ColorLineBorder(Color color) {
		this(color, 1);
	}

	ColorLineBorder(Color color, int thickness) {
    	this.color = color;
		this.thickness = thickness;
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		Color oldColor = g.getColor();
		g.setColor(color);

		// Each pass draws one row further inward and one pixel shorter at each end; for thickness
		// 2, y 0 and width 10, the top rows span x 0..9 at y 0 and x 1..8 at y 1.
		for(int i = 0; i < thickness; i++) {
	    	if( drawTop )
	        	g.drawLine(x + i, (y + i), (x + width - i) - 1, y + i);
            g.drawLine(x + i, (y + height) - 1 - i,
            				(x + width - i) - 1, y + height - 1 - i);
		}

		// Restores the caller's color so later painting with this Graphics is unchanged.
		g.setColor(oldColor);
	}

	public Insets getBorderInsets(Component c) {
		return new Insets(thickness, thickness, thickness, thickness);
	}

    public Insets getBorderInsets(Component c, Insets insets) {
        insets.right = insets.left = insets.bottom = insets.top = thickness;
        return insets;
    }

    Color getColor() {
        return color;
    }

    public int getThickness() {
        return thickness;
    }

    public boolean isTransparent() {
        return transparent;
    }
    
    public boolean isBorderOpaque() {
    	return !transparent;
    }
}

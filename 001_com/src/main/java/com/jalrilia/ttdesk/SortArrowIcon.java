/*
 * Draws a small triangular sort indicator whose colors come from the host component's background.
 * With the Mac menu bar flag on, it fills a darker triangle and overlays a smaller one in the
 * background color, leaving a shaded rim. Otherwise it draws the three edges as lines, some darker
 * and some lighter, for a bevelled look. A direction other than UP or DOWN leaves nothing visible.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.Icon;

/**
 * This icon presents a sort direction indicator.  It draws itself
 * as a triangle for the given direction, or nothing for NONE.
 */
final class SortArrowIcon implements Icon {

    static final int NONE = 0;
    static final int UP = 1;
    static final int DOWN = 2;
    private final int width;
    private final int height;
    private int direction;

    SortArrowIcon(int direction) {
        this.direction = direction;
        // The size is fixed here from the flag, while paintIcon rereads the flag on every call to
        // choose the drawing style.
        if (InerTrak.useMacMenuBar) {
            width = 6;
            height = 6;
        } else {
            width = 8;
            height = 8;
        }
    }

    public int getIconWidth() {
        return this.width;
    }

    public int getIconHeight() {
        return this.height;
    }

    public void paintIcon(Component comp, Graphics g, int x, int y) {
        if (direction == SortArrowIcon.NONE) {
            return; // This value indicates no icon.
        }

        Color bckgrnd = comp.getBackground();
        // Integer division puts the apex at 3 for width 6 and at 4 for width 8.
        int halfWidth = width / 2;

        if (InerTrak.useMacMenuBar) {

            // Draw a shaded arrow
            Color shaded = bckgrnd.darker();
            Polygon outline = new Polygon();
            Polygon background = new Polygon();
            // UP puts the apex at the bottom, so the drawn triangle points downward; DOWN points
            // upward.
            if (direction == SortArrowIcon.UP) {
                // apex at the bottom
                outline.addPoint(x, y);
                outline.addPoint(x + width, y);
                outline.addPoint(x + halfWidth, y + height);
                // The inner triangle sits 2 pixels in from each side and 1 from the flat edge, so
                // for size 6 it spans x+2 to x+4 on row y+1, with its apex at (x+3, y+4).
                background.addPoint(x + 2, y + 1);
                background.addPoint(x + width - 2, y + 1);
                background.addPoint(x + halfWidth, y + height - 2);
            }
            if (direction == SortArrowIcon.DOWN) {
                // apex at the top
                outline.addPoint(x + halfWidth, y);
                outline.addPoint(x, y + height);
                outline.addPoint(x + width, y + height);
                background.addPoint(x + halfWidth, y + 2);
                background.addPoint(x + 2, y + height - 1);
                background.addPoint(x + width - 2, y + height - 1);
            }
            g.setColor(shaded);
            g.fillPolygon(outline);
            g.setColor(bckgrnd);
            g.fillPolygon(background);

        } else {

            // Draw a triangle outline with lines
            Color topLite = bckgrnd.brighter();
            // Calling darker twice gives the shadowed edges a stronger contrast than the single
            // darker step used in the Mac style.
            Color bottomShade = bckgrnd.darker().darker();
            if (direction == SortArrowIcon.UP) {
                g.setColor(bottomShade);
                g.drawLine(x, y, (x + width), y);
                g.drawLine(x, y, (x + halfWidth), (y + height));
                // Now the right edge, made lighter
                g.setColor(topLite);
                g.drawLine((x + width), y, (x + halfWidth), (y + height));
            }
            if (direction == SortArrowIcon.DOWN) {
                g.setColor(bottomShade);
                g.drawLine((x + halfWidth), y, x, (y + height));
                // In this direction both the bottom edge and the right side use the lighter color.
                g.setColor(topLite);
                g.drawLine(x, (y + height), (x + width), (y + height));
                // Now the right side of the triangle
                g.drawLine((x + halfWidth), y, (x + width), (y + height));
            }
        }

    }

}

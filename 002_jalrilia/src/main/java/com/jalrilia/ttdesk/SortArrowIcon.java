/*
 * Paints a small triangular sort arrow in the colours of the component it is drawn on. The arrow
 * points down for DESCENDING and up for ASCENDING, and nothing is drawn for NONE, though the icon
 * still reports its size. On Mac OS X the arrow is a filled outline; elsewhere it is a three-line
 * bevel.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Polygon;

import javax.swing.Icon;

final class SortArrowIcon implements Icon {

   static final int  NONE       = 0;
   static final int  DESCENDING = 1;
   static final int  ASCENDING  = 2;

   private final int       width;
   private final int       height;
   private       int direction;

   SortArrowIcon(final int direction) {
      this.direction = direction;
      if (InerTrak.IS_MAC_OSX) {
         this.width  = 6;
         this.height = 6;
      } else {
         this.width  = 8;
         this.height = 8;
      }
   }

   @Override
   public int getIconWidth() { return this.width; }

   @Override
   public int getIconHeight() { return this.height; }

   @Override
   public void paintIcon(final Component c, final Graphics g, final int x, final int y) {
      // NONE still reports its full width and height, so it takes up the same space as a visible
      // arrow.
      if (this.direction == NONE) return;

      final Color bg = c.getBackground();
      final int half = width/2;

      if (InerTrak.IS_MAC_OSX) {
         final Color shade = bg.darker();

         final Polygon triangle = new Polygon();
         final Polygon innerTriangle = new Polygon();

         if (this.direction == DESCENDING) {
            triangle.addPoint(x, y);
            triangle.addPoint(x+width, y);
            triangle.addPoint(x+half, y+height);

            // At the 6-pixel Mac size half is 3, so the outer triangle spans
            // (x,y),(x+6,y),(x+3,y+6) and the inner one spans (x+2,y+1),(x+4,y+1),(x+3,y+4).
            // Refilling the inner triangle with the background leaves a darker rim about 1 to 2
            // pixels wide.
            innerTriangle.addPoint(x+2, y+1);
            innerTriangle.addPoint(x+width-2, y+1);
            innerTriangle.addPoint(x+half, y+height-2);
         }

         if (this.direction == ASCENDING) {
            triangle.addPoint(x+half, y);
            triangle.addPoint(x, y+height);
            triangle.addPoint(x+width, y+height);

            innerTriangle.addPoint(x+half, y+2);
            innerTriangle.addPoint(x+2, y+height-1);
            innerTriangle.addPoint(x+width-2, y+height-1);
         }

         g.setColor(shade);
         g.fillPolygon(triangle);
         g.setColor(bg);
         g.fillPolygon(innerTriangle);
      } else {
         final Color light  = bg.brighter();
         // Shaded edges use two darker steps and lit edges one brighter step, so the three lines
         // read as a bevel.
         final Color shade  = bg.darker().darker();

         if (this.direction == DESCENDING) {
            g.setColor(shade);
            g.drawLine(x,y, x+width,y);
            g.drawLine(x,y, x+half,y+height);
            g.setColor(light);
            g.drawLine(x+width,y, x+half,y+height);
         }

         if (this.direction == ASCENDING) {
            g.setColor(shade);
            g.drawLine(x+half,y, x,y+height);
            g.setColor(light);
            g.drawLine(x,y+height, x+width,y+height);
            g.drawLine(x+half,y, x+width,y+height);
         }
      }
   }
}

/*
 * Gives a frame two ways to center itself over a parent container: one keeps its current size, and
 * the other first resizes it to a given width and height.
 */
package com.jalrilia.ttdesk;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.JFrame;

class SubFrame extends JFrame
{
   void centerOnParent(Container parent)
   {
      Point parentLoc = parent.getLocation();
      Dimension parentSize = parent.getSize();

      int parentXCenter = parentLoc.x + parentSize.width/2;
      int parentYCenter = parentLoc.y + parentSize.height/2;

      // The current size is used, so size the frame first. A 400x300 parent at (100,50) and a
      // 200x100 frame give (200,150).
      setLocation(new Point(parentXCenter - this.getWidth()/2,
                            parentYCenter - this.getHeight()/2));
   }

   void centerOnParent(Container parent, int width, int height)
   {
      Point parentLoc = parent.getLocation();
      Dimension parentSize = parent.getSize();

      int parentXCenter = parentLoc.x + parentSize.width/2;
      int parentYCenter = parentLoc.y + parentSize.height/2;

      setSize(width, height);

      setLocation(new Point(parentXCenter - width/2, parentYCenter - height/2));
   }
}

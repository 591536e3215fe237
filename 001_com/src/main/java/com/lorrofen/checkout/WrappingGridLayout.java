package com.lorrofen.checkout;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * GridBagLayout helper that places components cell by cell and wraps to a new row after the set
 * number of columns.
 */
final class WrappingGridLayout extends GridBagLayout {

   private int insetTop = 0;
   private int insetLeft = 0;
   private int insetBottom = 0;
   private int insetRight = 0;
   private int padX = 0;
   private int padY = 0;

   private Container container;
   private int columns;
   private int column;
   private int row;


   void setInsets (int top, int left, int bottom, int right) {
      this.insetTop = top;
      this.insetLeft = left;
      this.insetBottom = bottom;
      this.insetRight = right;
   }  // end setInsets (int, int, int, int)


   private void addWithConstraints (
      Container container, Component c, int x, int y, int width, int height,
         int fill, int anchor, double weightx, double weighty,
         int top, int left, int bottom, int right) {
      GridBagConstraints con = new GridBagConstraints ();

      con.gridx=x;
      con.gridy=y;
      con.gridwidth=width;
      con.gridheight=height;
      con.fill=fill;
      con.anchor=anchor;
      con.weightx=weightx;
      con.weighty=weighty;
      con.ipadx=padX;
      con.ipady=padY;

      // Insets are set only when the four values sum above zero; otherwise the default zero insets
      // stay.
      if ( (top + bottom + left + right) > 0 ) {
         con.insets = new Insets (top, left, bottom, right);

      }  // end if
      setConstraints (c,con);
      container.add (c);
   }  // end addWithConstraints


   /**
    * Must be called before addComponent. With columns set to 3, the fifth component lands at
    * column 1, row 1.
    */
   void startGrid(Container container, int columns) {
      this.container = container;
      this.columns = columns;
      column = 0;
      row = 0;
   }  // end startGrid (Container, int)


   void addComponent(Component component) {
      placeCentered (container, component, column, row);
      ++column;

      // A columns value of zero never matches, so every component stays on row 0.
      if ( column == columns ) {
         column = 0;
         ++row;
      }  // end if
   }  // end addComponent ( Component )


   /**
    * Wraps the same way as addComponent, but anchors each cell at the top left.
    */
   void addComponentAtEnd(Component component) {
      placeAtStart (container, component, column, row);
      ++column;

      if ( column == columns ) {
         column = 0;
         ++row;
      }  // end if
   }  // end addComponentAtEnd ( Component )


   // Place a component into the given grid cell, anchored at the center.
   void placeCentered (Container container, Component component, int x, int y) {
      // weightx 1.0 shares extra width across the columns; weighty 0.0 leaves rows at their
      // preferred height.
      addWithConstraints (container, component, x, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER, 1.0, 0.0, insetTop, insetLeft, insetBottom, insetRight);
   }  // end placeCentered ( Container, Component, int, int )


   // Place a component into the given grid cell, anchored at the top left.
   void placeAtStart (Container container, Component component, int x, int y) {
      addWithConstraints (container, component, x, y, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST, 1.0, 0.0, insetTop, insetLeft, insetBottom, insetRight);
   }  // end placeAtStart ( Container, Component, int, int )
}  // end WrappingGridLayout

/*
 * Prints a JTree as a series of horizontal slices. Each paint2 call fits the tree's width to the
 * given space and draws rows from where the previous call stopped until the space is filled. It
 * stores the drawn size and whether the last row was reached, which getWidth2, getHeight2,
 * isVisible and isEnabled report; reset rewinds to the top. A tree that isInsideFrame reports as
 * unplaced is first laid out in a packed frame of its own. Setters fire events through this
 * object's PropertyChangeSupport.
 */
package com.app.print;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTree;

 public class TreePrintView extends PageableComponent
 {
   private JTree tree = null;

   private int horizontalAlignment;

   private int verticalAlignment;

   private boolean borderVisible;

   private Color borderColor;

   private double scaleFactor;

   private JFrame frame = null;
   private boolean frameDirty = true;
   /**
    * This marks where the previous slice ended: the next paint2 call starts drawing at lastY, and
    * reset sets both values to 0.
    */
   private int lastRow;
   private int lastY;
   /**
    * This is the size of the last drawn slice in output units, and it is 0 when nothing was drawn.
    */
   private int offsetX = 0;
   private int offsetY = 0;
   private boolean painted = false;
   private boolean atEnd = false;
   private PropertyChangeSupport treeChangeSupport = new PropertyChangeSupport(this);

   public TreePrintView()
   {
     setTree(new JTree());
     initDefaults();
   }

   public TreePrintView(JTree tree)
   {
     setTree(tree);
     initDefaults();
   }

   /**
    * Horizontal 0 is centred by paint2, and vertical -1 keeps the tree at the top.
    */
   private void initDefaults() {
     setHorizontalAlignment(0);
     setVerticalAlignment(-1);
     setBorderVisible(false);
     setBorderColor(Color.black);
     setScaleFactor(0.2D);
   }

   public void clearCache()
   {
     super.clearCache();
     this.tree = null;
     this.borderColor = null;
     if (this.frame != null) {
       this.frame.setVisible(false);
       this.frame.dispose();
       this.frame = null;
     }
     this.frameDirty = true;
   }

   public void paint2(Graphics g, int width, int height, int regionWidth, int regionHeight)
   {
     // a tree that is not shown anywhere is laid out in a hidden frame first
     if (this.frameDirty && !isInsideFrame((Component) this.tree))
     {
       if (this.frame == null) {
         this.frame = new JFrame(decodeTreeString(""));

         Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

         this.frame.setLocation(screenSize.width - 1, screenSize.height - 1);
       }

       // Earlier content is cleared so only the current tree's scroll pane remains. Packing lays
       // it out, which gives the tree the row bounds and preferred size read below.
       this.frame.getContentPane().removeAll();
       this.frame.getContentPane().add(new JScrollPane(this.tree), decodeTreeString(""));

       this.frame.pack();
       this.tree.setSize(this.tree.getPreferredSize());
       this.frameDirty = false;
     }

     Color bg = Color.white;

     Rectangle nodeBounds = this.tree.getRowBounds(this.tree.getRowCount() - 1);

     int treeHeight = nodeBounds == null ? 0 : nodeBounds.y + nodeBounds.height;
     int treeWidth = (int)this.tree.getPreferredScrollableViewportSize().getWidth();

     this.tree.setSize(treeWidth, treeHeight);

     // A tree with nothing to show reports painted and at end with zero size.
     if ((treeWidth == 0) || (treeHeight == 0))
     {
       this.offsetX = 0;
       this.offsetY = 0;
       this.painted = true;
       this.atEnd = true;

       return;
     }

     if (this.borderVisible)
     {
       treeHeight += 2;

       treeWidth += 2;
     }

     // The scale never exceeds 1. If the given width would shrink the tree more than the full
     // region width would, nothing is drawn; e.g. a tree 800 wide, width 400 (0.5) and region 600
     // (0.75).
     double currentScale = computeScale(treeWidth, width);

     double fullScale = computeScale(treeWidth, regionWidth);

     if (currentScale < fullScale)
     {
       this.offsetX = 0;
       this.offsetY = 0;

       this.painted = false;
       this.atEnd = false;

       return;
     }

     double zoomFactor = currentScale;

     // This is the space in tree units: width 400 and height 300 at zoom 0.5 give 800 by 600.
     int scaledWidth = (int)(width / zoomFactor);
     int scaledHeight = (int)(height / zoomFactor);

     int startY = this.lastY;

     int row = this.tree.getClosestRowForLocation(0, startY + scaledHeight);

     if (row == -1)
     {
       this.offsetX = 0;
       this.offsetY = 0;
       this.painted = false;
       this.atEnd = false;

       return;
     }

     int sliceHeight;
     int endY;
     rowRange:
     {
       // Here the bottom still falls in the row where the last slice ended, so no whole row fits.
       // A tall row is then cut, by the full region height when the space is that height, or by
       // the space when it exceeds scaleFactor times the region. For example, the threshold is 200
       // units for region 1000 at 0.2; otherwise nothing is drawn.
       if (row == this.lastRow)
       {
         if (scaledHeight == regionHeight)
         {
           sliceHeight = regionHeight;
           endY = startY + sliceHeight;
           if (PrintPreview.modeFlag == 0) {
             break rowRange;
           }
         }
         if (scaledHeight > (int)(getScaleFactor() * regionHeight))
         {
           sliceHeight = scaledHeight;
           endY = startY + sliceHeight;
           if (PrintPreview.modeFlag == 0) {
             break rowRange;
           }
         }
         this.painted = false;
         this.atEnd = false;
         this.offsetX = (this.offsetY = 0);

         return;
       }

       // Otherwise the slice ends at that row's top, or below it when the row fits. E.g. rows 18
       // high, startY 0, space 100: row 5 spans 90 to 108 and does not fit, so the slice is 90
       // high and the next call starts at 90.
       nodeBounds = this.tree.getRowBounds(row);
       endY = nodeBounds.y;
       if (endY + nodeBounds.height - startY <= scaledHeight)
       {
         row++;
         endY += nodeBounds.height;
       }
       sliceHeight = endY - startY;
     }

     double translateX = 0.0D;double translateY = 0.0D;

     // Alignment 0 centres, and 1 pushes the tree to the right or bottom of the space; any other
     // value, such as -1, leaves it at the left or top.
     if (this.horizontalAlignment == 0)
     {
       translateX = (scaledWidth - treeWidth) / 2.0D;
     }
     else if (this.horizontalAlignment == 1)
     {
       translateX = scaledWidth - treeWidth;
     }

     if (this.verticalAlignment == 0)
     {
       translateY = (scaledHeight - sliceHeight) / 2.0D;
     }
     else if (this.verticalAlignment == 1)
     {
       translateY = scaledHeight - sliceHeight;
     }

     if (g != null)
     {
       boolean editable = this.tree.isEditable();
       this.tree.setEditable(false);

       Graphics2D g2 = (Graphics2D)g;

       // Transforms apply in order: zoom, alignment shift, one-unit border inset, then a shift up
       // by startY so that row lands at the top. The clip limits drawing to the slice's rows.
       AffineTransform at = g2.getTransform();
       g2.scale(zoomFactor, zoomFactor);
       g2.translate(translateX, translateY);

       if (this.borderVisible)
       {
         g2.translate(1, 1);
       }

       g2.translate(0, -startY);

       g2.setClip(0, startY, treeWidth - 2, sliceHeight - 2);
       try
       {
         this.tree.print(g2);
       }
       catch (Exception e)
       {
         System.err.println(decodeTreeString(""));
         e.printStackTrace();
       }
       if (this.borderVisible)
       {
         g2.setColor(this.borderColor);
         g2.translate(-1, -1);

         g2.setClip(0, startY, treeWidth, sliceHeight);

         g2.drawRect(0, 0, treeWidth - 1, treeHeight - 3);
       }

       g2.setTransform(at);

       this.tree.setEditable(editable);
     }

     // With alignment -1 the reported size is the tree's width or the slice's height, otherwise
     // the whole space, converted back to output units by the zoom. atEnd holds once the stored
     // row reaches the last row.
     this.lastRow = row;
     this.lastY = endY;

     this.offsetX = (this.horizontalAlignment == -1 ? treeWidth : scaledWidth);

     this.offsetY = (this.verticalAlignment == -1 ? sliceHeight : scaledHeight);

     this.offsetX = ((int)(this.offsetX * zoomFactor));
     this.offsetY = ((int)(this.offsetY * zoomFactor));

     this.painted = true;
     this.atEnd = (this.lastRow >= this.tree.getRowCount() - 1);
   }

   /**
    * This returns 1 when the length fits, and the shrink ratio otherwise: 800 into 600 gives 0.75.
    */
   private double computeScale(int entireLength, int regionLength)
   {
     return entireLength < regionLength ? 1.0D : (double) regionLength / entireLength;
   }

   public int getWidth2()
   {
     return this.offsetX;
   }

   public int getHeight2() {
     return this.offsetY;
   }

   public boolean isVisible() {
     return this.painted;
   }

   public boolean isEnabled() {
     return this.atEnd;
   }

   public void reset() {
     this.painted = false;
     this.atEnd = false;
     this.lastRow = (this.lastY = 0);
     this.offsetX = (this.offsetY = 0);
   }

   public void setSpacing(int spacing) {
     fitToPages(1, spacing);
   }

   final long getLayoutId() {
     return PageLayout.computeCheck(PageLayout.getCheckCode(), getSeed());
   }
   private final long getSeed() {
     return 1302818696334079L;
   }
   /**
    * If getLayoutId differs from PageLayout.getCheckConstant, a fixed fallback text is returned.
    * Otherwise this returns the engine's left header for the flag, or PageLayout's shared one when
    * the engine has none. The two methods below do the same for the centre and right headers.
    */
   final Object getTopAttribute(int pprintFlag) {
     if (getLayoutId() != PageLayout.getCheckConstant()) {
       return decodeTreeString("");
     }
     return this.engine.getHeaderLeft(pprintFlag) != null ? this.engine.getHeaderLeft(pprintFlag) : PageLayout.instance.getHeaderLeft(pprintFlag);
   }

   final Object getLeftAttribute(int pprintFlag)
   {
     if (getLayoutId() != PageLayout.getCheckConstant()) {
       return decodeTreeString("");
     }
     return this.engine.getHeaderCenter(pprintFlag) != null ? this.engine.getHeaderCenter(pprintFlag) : PageLayout.instance.getHeaderCenter(pprintFlag);
   }

   final Object getBottomAttribute(int pprintFlag)
   {
     if (getLayoutId() != PageLayout.getCheckConstant()) {
       return decodeTreeString("");
     }
     return this.engine.getHeaderRight(pprintFlag) != null ? this.engine.getHeaderRight(pprintFlag) : PageLayout.instance.getHeaderRight(pprintFlag);
   }

   /**
    * On a mismatch a plain 10-point font is returned.
    */
   final Font getPageFont(int pprintFlag)
   {
     if (getLayoutId() != PageLayout.getCheckConstant()) {
       return new Font(decodeTreeString(""), 0, 10);
     }
     return this.engine.getHeaderFont(pprintFlag) != null ? this.engine.getHeaderFont(pprintFlag) : PageLayout.instance.getHeaderFont(pprintFlag);
   }

   /**
    * A null argument is replaced by a default JTree, and frameDirty forces a new layout frame.
    */
   public void setTree(JTree tree)
   {
     if (tree == null) {
       this.tree = new JTree();
       if (PrintPreview.modeFlag != (0)) {
         this.tree = tree;
       }
     } else {
       this.tree = tree;
     }

     this.frameDirty = true;
     notifyChange(decodeTreeString(""));
   }

   public synchronized JTree getTree() {
     return this.tree;
   }

   public void setLeftAligned(boolean b) {
     if (b)
     {
       setHorizontalAlignment(0);
       if (PrintPreview.modeFlag != (0)) {
         setHorizontalAlignment(-1);
       }
     }
     else
     {
       setHorizontalAlignment(-1);
     }

     notifyChange(decodeTreeString(""));
   }

   public synchronized boolean isLeftAligned() {
     return this.horizontalAlignment == 0;
   }

   public void setTopAligned(boolean b)
   {
     if (b)
     {
       setVerticalAlignment(0);
       if (PrintPreview.modeFlag != (0))
       {
         setVerticalAlignment(-1);
       }
     }
     else
     {
       setVerticalAlignment(-1);
     }

     notifyChange(decodeTreeString(""));
   }

   public synchronized boolean isTopAligned() {
     return this.verticalAlignment == 0;
   }

   public void setHorizontalAlignment(int alignment)
   {
     this.horizontalAlignment = alignment;
     notifyChange(decodeTreeString(""));
   }

   public synchronized int getHorizontalAlignment() {
     return this.horizontalAlignment;
   }

   public void setVerticalAlignment(int alignment)
   {
     this.verticalAlignment = alignment;
     notifyChange(decodeTreeString(""));
   }

   public synchronized int getVerticalAlignment() {
     return this.verticalAlignment;
   }

   public void setBorderVisible(boolean b)
   {
     this.borderVisible = b;
     notifyChange(decodeTreeString(""));
   }

   public synchronized boolean isBorderVisible() {
     return this.borderVisible;
   }

   public void setBorderColor(Color color)
   {
     this.borderColor = color;
     notifyChange(decodeTreeString(""));
   }

   public synchronized Color getBorderColor() {
     return this.borderColor;
   }

   /**
    * Values of 1 or more are stored as 0.99, e.g. 1.5 becomes 0.99, which keeps paint2's cut-row
    * threshold below the full region height.
    */
   public synchronized void setScaleFactor(double factor)
   {
     this.scaleFactor = factor;
     if (this.scaleFactor >= 1.0D) {
       this.scaleFactor = 0.99D;
     }
     notifyChange(decodeTreeString(""));
   }

   public synchronized double getScaleFactor() {
     return this.scaleFactor;
   }

   public void addPropertyChangeListener(PropertyChangeListener listener)
   {
     this.treeChangeSupport.addPropertyChangeListener(listener);
   }

   public void removePropertyChangeListener(PropertyChangeListener listener)
   {
     this.treeChangeSupport.removePropertyChangeListener(listener);
   }
   /**
    * Old and new values are both null, so PropertyChangeSupport fires every time rather than
    * skipping an unchanged value.
    */
   private void notifyChange(String propName) {
     this.treeChangeSupport.firePropertyChange(propName, null, null);
   }

   /**
    * Each character is XORed with a key that repeats every five positions: ' ', 'X', '\b', 'k',
    * 'F' for remainders 0 to 4. Index 6 has remainder 1, so it uses 'X', and running the method
    * twice gives back the input.
    */
   private static String decodeTreeString(String s)
   {
     char[] chars = s.toCharArray();

     for (int i = 0; i < chars.length; i++) {
       chars[i] = (char)(chars[i] ^ 
         (i % 5 != 0 ? i % 5 != 1 ? i % 5 != 2 ? i % 5 != 3 ? 'F' : 'k' : '\b' : 'X' : ' '));
     }

     return new String(chars);
   }
 }

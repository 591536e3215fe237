/*
 * Lays a JList out onto successive pages, scaling it down to fit the available width and ending
 * each page at a row boundary. paint2 is called once per page. It reads topOffset and lastRowIndex
 * from the previous call, then stores the next start row and the page's size, painted flag and end
 * flag, which getWidth2, getHeight2, isVisible and isEnabled report. Passing null graphics
 * measures a page without drawing. reset rewinds to the top of the list, and clearCache drops the
 * list and the off-screen helper frame. Header text and fonts come from the engine, with
 * PageLayout.instance as fallback, but only when the layout check matches.
 */
package com.app.print;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class ListPrintPreview extends PageableComponent {
    private JList list = null;
    // alignment codes: 0 = centered, 1 = right/bottom, -1 = left/top
    private int horizontalAlign;
    private int verticalAlign;
    private boolean showBorder;
    private Color borderColor;
    private double zoom;
    private JFrame frame = null;
    private boolean needsLayout = true;
    /**
     * Row that ended the previous page; matching it again means the page did not advance past that
     * row.
     */
    private int lastRowIndex;
    /**
     * List y coordinate where the next page begins, set to the previous page's rowEnd.
     */
    private int topOffset;
    /**
     * Values from the last paint2 call, in scaled units: page size, whether anything was laid out,
     * and whether the list end was reached.
     */
    private int pageWidth = 0;
    private int pageHeight = 0;
    private boolean painted = false;
    private boolean atEnd = false;
    private PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public ListPrintPreview() {
        this.setList(new JList());
        this.applyDefaults();
    }

    public ListPrintPreview(JList list) {
        this.setList(list);
        this.applyDefaults();
    }

    private void applyDefaults() {
        this.setHorizontalAlign(SwingConstants.CENTER);
        this.setVerticalAlign(-1);
        this.setShowBorder(false);
        this.setBorderColor(Color.black);
        this.setZoom(0.2);
    }

    public void clearCache() {
        super.clearCache();
        this.list = null;
        this.borderColor = null;
        if (this.frame != null) {
            this.frame.setVisible(false);
            this.frame.dispose();
            this.frame = null;
        }

        this.needsLayout = true;
    }

    public void paint2(Graphics graphics, int availWidth, int availHeight, int minWidth, int fullHeight) {
        int modeFlag = PrintPreview.modeFlag;
        // The list must be realized in a container before getPreferredSize and getCellBounds give
        // real values, so it is packed once into a hidden frame. needsLayout prevents re-packing
        // on every page.
        if (this.needsLayout && !this.isInsideFrame(this.list)) {
            if (this.frame == null) {
                this.frame = new JFrame(decryptString(""));
                Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
                // helper frame is placed just outside the visible screen area
                this.frame.setLocation(screenSize.width - 1, screenSize.height - 1);
            }

            this.frame.getContentPane().removeAll();
            JScrollPane scrollPane = new JScrollPane(this.list);
            this.frame.getContentPane().add(scrollPane, decryptString(""));
            this.frame.pack();
            this.list.setSize(this.list.getPreferredSize());
            this.needsLayout = false;
        }

        Color background = Color.white;
        Dimension preferredSize = this.list.getPreferredSize();
        int listWidth = preferredSize.width;
        int listHeight = preferredSize.height;
        if (listWidth != 0 && listHeight != 0) {
            if (this.showBorder) {
                // One pixel of border on each side adds 2 to both dimensions.
                listWidth += 2;
                listHeight += 2;
            }

            double scale = this.computeScale(listWidth, availWidth);
            double minScale = this.computeScale(listWidth, minWidth);
            // If the list cannot fit at the allowed minimum width, nothing is laid out. For
            // example, listWidth 800, availWidth 400 and minWidth 600 give scale 0.5, which is
            // below minScale 0.75.
            if (scale < minScale) {
                this.pageWidth = 0;
                this.pageHeight = 0;
                this.painted = false;
                this.atEnd = false;
            } else {
                // Available area converted to list coordinates. availHeight 500 at scale 0.5
                // covers 1000 list pixels.
                int scaledWidth = (int)((double)availWidth / scale);
                int scaledHeight = (int)((double)availHeight / scale);
                int top = this.topOffset;
                int bottom = top + scaledHeight;
                int rowIndex = this.list.locationToIndex(new Point(0, bottom));
                // Past the bottom of the list, the last row is used so the final page takes
                // whatever remains.
                if (bottom >= preferredSize.height) {
                    rowIndex = this.list.getModel().getSize() - 1;
                }

                if (rowIndex == -1) {
                    this.pageWidth = 0;
                    this.pageHeight = 0;
                    this.painted = false;
                    this.atEnd = false;
                } else {
                    int rowEnd;
                    int visibleHeight;
                    if (this.lastRowIndex != rowIndex) {
                        // end the page at a row boundary
                        Rectangle cellBounds = this.list.getCellBounds(rowIndex, rowIndex);
                        rowEnd = cellBounds.y;
                        // The row at the bottom edge is included only if it fits completely. With
                        // top 0, scaledHeight 1000 and a row at y 980 that is 30 high, 1010
                        // exceeds 1000, so the page ends at 980 and the next page starts there.
                        if (rowEnd + cellBounds.height - top <= scaledHeight) {
                            rowEnd += cellBounds.height;
                        }
                        visibleHeight = rowEnd - top;
                    } else if (modeFlag != 0 || (scaledHeight != fullHeight && scaledHeight <= (int)(this.getZoom2() * (double)fullHeight))) {
                        this.atEnd = false;
                        this.painted = false;
                        this.pageHeight = 0;
                        this.pageWidth = 0;
                        return;
                    } else {
                        // a single row taller than the page is cut at the page height
                        visibleHeight = scaledHeight;
                        rowEnd = top + visibleHeight;
                    }

                    double offsetX = 0.0D;
                    // SwingConstants.CENTER is 0, so centering splits the leftover space in half.
                    // Value 1 pushes the content to the far edge, and -1 leaves the offset at 0.
                    if (this.horizontalAlign == SwingConstants.CENTER) {
                        offsetX = (double)(scaledWidth - listWidth) / 2.0D;
                    } else if (this.horizontalAlign == 1) {
                        offsetX = (double)(scaledWidth - listWidth);
                    }

                    double offsetY = 0.0D;
                    if (this.verticalAlign == SwingConstants.CENTER) {
                        offsetY = (double)(scaledHeight - visibleHeight) / 2.0D;
                    } else if (this.verticalAlign == 1) {
                        offsetY = (double)(scaledHeight - visibleHeight);
                    }

                    if (graphics != null) {
                        Graphics2D g2 = (Graphics2D)graphics;
                        AffineTransform savedTransform = g2.getTransform();
                        g2.scale(scale, scale);
                        g2.translate(offsetX, offsetY);
                        if (this.showBorder) {
                            g2.translate(1, 1);
                        }

                        // Shifting by -top moves the first row of this page to the page origin.
                        // The clip then limits drawing to the rows between top and rowEnd.
                        g2.translate(0, -top);
                        g2.setClip(0, top, listWidth - 2, visibleHeight - 2);

                        try {
                            this.list.print(g2);
                        } catch (Exception e) {
                            System.err.println(decryptString(""));
                            e.printStackTrace();
                        }

                        if (this.showBorder) {
                            g2.setColor(this.borderColor);
                            // Undoes the 1-pixel inset so the rectangle is drawn around the list
                            // instead of inside it.
                            g2.translate(-1, -1);
                            g2.setClip(0, top, listWidth, visibleHeight);
                            g2.drawRect(0, 0, listWidth - 1, listHeight - 3);
                        }

                        // The caller's transform is restored so scaling and translation do not
                        // leak into later painting.
                        g2.setTransform(savedTransform);
                    }

                    // With alignment -1, the page takes the content size. Otherwise it takes the
                    // full available size so the offsets above have room.
                    this.pageWidth = this.horizontalAlign == -1 ? listWidth : scaledWidth;
                    this.pageHeight = this.verticalAlign == -1 ? visibleHeight : scaledHeight;
                    // The compound assignment converts the result back to int, truncating toward
                    // zero.
                    pageWidth *= scale;
                    pageHeight *= scale;
                    this.painted = true;
                    this.atEnd = rowEnd >= listHeight;
                    this.lastRowIndex = rowIndex;
                    // Saving rowEnd and rowIndex makes the next call continue where this page
                    // stopped.
                    this.topOffset = rowEnd;
                }
            }
        } else {
            // A list with zero width or height counts as one empty page that is finished at once.
            this.pageWidth = 0;
            this.pageHeight = 0;
            this.painted = true;
            this.atEnd = true;
        }

    }

    // scale factor that fits the content width into the available width; never enlarges
    private double computeScale(int contentWidth, int availableWidth) {
        // Returns 1.0 when the content is narrower, and the ratio otherwise, so equal widths also
        // give 1.0. Fitting 800 into 400 gives 0.5.
        return contentWidth < availableWidth ? 1.0D : (double)availableWidth / (double)contentWidth;
    }

    public int getWidth2() {
        return this.pageWidth;
    }

    public int getHeight2() {
        return this.pageHeight;
    }

    public boolean isVisible() {
        return this.painted;
    }

    public boolean isEnabled() {
        return this.atEnd;
    }

    /**
     * Rewinds paging to the top of the list and clears the results of the last page.
     */
    public void reset() {
        this.lastRowIndex = 0;
        this.topOffset = 0;
        this.atEnd = false;
        this.painted = false;
        this.pageWidth = this.pageHeight = 0;
    }

    public void scrollBy(int amount) {
        this.fitToPages(1, amount);
    }

    /**
     * Combines PageLayout.getCheckCode with licenseKey. The header getters compare the result with
     * PageLayout.getCheckConstant.
     */
    final long getLayoutId() {
        return PageLayout.computeCheck(PageLayout.getCheckCode(), this.licenseKey());
    }

    // constant mixed into the license check
    private final long licenseKey() {
        return 1302818696334079L;
    }

    final Object getTopAttribute(int index) {
        Object value;
        // When the check fails, a fixed decoded text is returned. When it passes, the engine's
        // left header entry for the index is used, falling back to PageLayout.instance if the
        // engine gives null.
        if (this.getLayoutId() != PageLayout.getCheckConstant()) {
            value = decryptString("");
        } else {
            value = this.engine.getHeaderLeft(index);
            value = value != null ? this.engine.getHeaderLeft(index) : PageLayout.instance.getHeaderLeft(index);
        }

        return value;
    }

    final Object getLeftAttribute(int index) {
        Object value;
        // Same check and fallback as getTopAttribute, but reading the center header entry.
        if (this.getLayoutId() != PageLayout.getCheckConstant()) {
            value = decryptString("");
        } else {
            value = this.engine.getHeaderCenter(index);
            value = value != null ? this.engine.getHeaderCenter(index) : PageLayout.instance.getHeaderCenter(index);
        }

        return value;
    }

    final Object getBottomAttribute(int index) {
        Object value;
        // Same check and fallback, reading the right header entry.
        if (this.getLayoutId() != PageLayout.getCheckConstant()) {
            value = decryptString("");
        } else {
            value = this.engine.getHeaderRight(index);
            value = value != null ? this.engine.getHeaderRight(index) : PageLayout.instance.getHeaderRight(index);
        }

        return value;
    }

    final Font getPageFont(int index) {
        Font font;
        // When the check fails, a 10-point plain font with a decoded name is used instead of the
        // engine's header font.
        if (this.getLayoutId() != PageLayout.getCheckConstant()) {
            font = new Font(decryptString(""), 0, 10);
        } else {
            font = this.engine.getHeaderFont(index);
            font = font != null ? this.engine.getHeaderFont(index) : PageLayout.instance.getHeaderFont(index);
        }

        return font;
    }

    public void setList(JList list) {
        // A null argument is replaced by an empty JList unless PrintPreview.modeFlag is non-zero,
        // in which case the field stays null. Either way, needsLayout forces the next paint2 to
        // repack.
        if (list == null) {
            this.list = new JList();
            if (PrintPreview.modeFlag != 0) {
                this.list = list;
            }
        } else {
            this.list = list;
        }

        this.needsLayout = true;
        this.firePropertyChanged(decryptString(""));
    }

    public synchronized JList getList() {
        return this.list;
    }

    public void setHorizontalCenter(boolean center) {
        // A non-zero PrintPreview.modeFlag overrides a centering request to -1. setHorizontalAlign
        // already fires an event, so listeners receive two change events per call.
        if (center) {
            this.setHorizontalAlign(SwingConstants.CENTER);
            if (PrintPreview.modeFlag != 0) {
                this.setHorizontalAlign(-1);
            }
        } else {
            this.setHorizontalAlign(-1);
        }

        this.firePropertyChanged(decryptString(""));
    }

    public synchronized boolean isHorizontalCenter() {
        return this.horizontalAlign == SwingConstants.CENTER;
    }

    public void setVerticalCenter(boolean center) {
        // Same override and double event as setHorizontalCenter, for the vertical axis.
        if (center) {
            this.setVerticalAlign(SwingConstants.CENTER);
            if (PrintPreview.modeFlag != 0) {
                this.setVerticalAlign(-1);
            }
        } else {
            this.setVerticalAlign(-1);
        }

        this.firePropertyChanged(decryptString(""));
    }

    public synchronized boolean isVerticalCenter() {
        return this.verticalAlign == SwingConstants.CENTER;
    }

    public void setHorizontalAlign(int horizontalAlign) {
        this.horizontalAlign = horizontalAlign;
        this.firePropertyChanged(decryptString(""));
    }

    public synchronized int getHorizontalAlign() {
        return this.horizontalAlign;
    }

    public void setVerticalAlign(int verticalAlign) {
        this.verticalAlign = verticalAlign;
        this.firePropertyChanged(decryptString(""));
    }

    public synchronized int getVerticalAlign() {
        return this.verticalAlign;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
        this.firePropertyChanged(decryptString(""));
    }

    public synchronized boolean isShowBorder() {
        return this.showBorder;
    }

    public void setBorderColor(Color borderColor) {
        this.borderColor = borderColor;
        this.firePropertyChanged(decryptString(""));
    }

    public synchronized Color getBorderColor() {
        return this.borderColor;
    }

    public synchronized void setZoom(double zoom) {
        this.zoom = zoom;
        // Zoom is kept below 1. Values of 1 or more become 0.99. paint2 treats zoom as a fraction
        // of fullHeight when deciding whether to drop a page.
        if (this.zoom >= 1.0D) {
            this.zoom = 0.99D;
        }

        this.firePropertyChanged(decryptString(""));
    }

    public synchronized double getZoom2() {
        return this.zoom;
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        this.changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        this.changeSupport.removePropertyChangeListener(listener);
    }

    private void firePropertyChanged(String propertyName) {
        // PropertyChangeSupport still notifies listeners when both values are null, so every call
        // reaches every registered listener carrying only the property name.
        this.changeSupport.firePropertyChange(propertyName, (Object)null, (Object)null);
    }

    // decodes an obfuscated string literal with a rotating XOR key
    private static String decryptString(String encoded) {
        // Same position-keyed XOR as the cover page decoder but with a different set of five keys,
        // so index 3 uses 44. Output length equals input length.
        char[] chars = encoded.toCharArray();
        int length = chars.length;

        for(int i = 0; i < length; ++i) {
            char c = chars[i];
            char key;
            switch(i % 5) {
            case 0:
                key = 81;
                break;
            case 1:
                key = 124;
                break;
            case 2:
                key = 20;
                break;
            case 3:
                key = 44;
                break;
            default:
                key = 105;
            }

            char decoded = (char)(c ^ key);
            chars[i] = decoded;
        }

        return new String(chars);
    }
}

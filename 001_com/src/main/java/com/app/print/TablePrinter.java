/*
 * Splits a JTable into page-sized blocks of cells and paints one block per paint2 call. It can
 * repeat the column header, the row header of an enclosing JScrollPane, and grid lines. reset()
 * fills the per-row and per-column size caches and puts the cursor currentCell on the region's
 * first cell. Each paint2 call fits as many rows and columns as the given space allows, prints
 * them, records the space used and moves the cursor across, then down. Callers read the outcome
 * through getWidth2, getHeight2, isVisible and isEnabled, while the setters store options and fire
 * property-change events.
 */
package com.app.print;

import java.awt.Component;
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
import java.lang.reflect.Method;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;

public class TablePrinter extends PageableComponent {
    /**
     * The table being paged; clearCache sets it to null, so setTable must supply a table again
     * before reset or paint2.
     */
    private JTable table = null;

    /**
     * Holds one of the MODE_ constants and decides whether paint2 draws the column header on every
     * block, only on blocks starting at the region's first row, or never.
     */
    private int headerMode;
    private int rowHeaderMode;
    public static final int MODE_NONE = 0;
    public static final int MODE_FIRST_ONLY = 1;
    public static final int MODE_REPEAT = 2;
    /**
     * Same value as MODE_REPEAT, so the two names select identical behaviour in paint2.
     */
    public static final int MODE_ALWAYS = 2;

    // Alignment values: 0 centers, 1 aligns right/bottom, -1 aligns left/top
    private int horizontalAlign;
    private int verticalAlign;
    private boolean borders;
    private boolean gridLines;

    /**
     * Region origin and size in cells as stored by setRegion; the getStart and getEnd helpers
     * below turn negative or out-of-range values into whole-table bounds.
     */
    private int startColumn;
    private int startRow;
    private int columnSpan;
    private int rowSpan;

    /**
     * Hosts the table for layout when it isn't already inside a frame; paint2 creates it lazily
     * and reuses it, and clearCache hides and disposes it.
     */
    private JFrame frame = null;

    /**
     * True until paint2 has laid the table out and cached its sizes; clearCache sets it again, so
     * that layout happens once per cache lifetime.
     */
    private boolean dirty = true;
    /**
     * Decided once per instance from a system property test; when true, column widths include the
     * intercell spacing and uniform row heights include the row margin.
     */
    private boolean includeSpacing
                    = System.getProperty(decode("")).startsWith(decode(""));

    /**
     * x is the next column and y the next row to print; it is created only by reset(), so reset
     * must run before paint2 dereferences it.
     */
    private Point currentCell;
    private Rectangle pageBounds;

    /**
     * Pages an empty table until setTable supplies a real one.
     */
    public TablePrinter() {
        setTable(new JTable());
        initDefaults();
    }

    /**
     * Constructs TablePrinter for the specified table
     *
     * @param table the JTable component for the TablePrinter
     */
    public TablePrinter(JTable table) {
        setTable(table);
        initDefaults();
    }

    /**
     * Defaults: header and row header on every block, horizontally centred, top-aligned, borders
     * and grid on, and a region of -1 values meaning the whole table.
     */
    private void initDefaults() {
        this.setHeaderMode(MODE_ALWAYS);
        this.setRowHeaderMode(MODE_ALWAYS);
        this.setHorizontalAlign(0);
        this.setVerticalAlign(-1);
        this.setBorders(true);
        this.setGridVisible(true);
        this.setRegion(-1, -1, -1, -1);
    }

    /**
     * Besides the parent's cache, drops the table, the layout frame, the cursor and both size
     * caches, so setTable and then reset are needed before painting again.
     */
    public void clearCache() {
        super.clearCache();
        table = null;

        if (frame != null) {
            frame.setVisible(false);
            frame.dispose();
            frame = null;
        }

        dirty = true;
        currentCell = null;
        pageBounds = null;
        rowHeights = null;
        columnWidths = null;
    }

    /**
     * An out-of-range start falls back to column 0 rather than being clamped: startColumn 10 on a
     * 5-column table starts at 0.
     */
    private int getStartColumn() {
        if (startColumn <= 0) return 0;
        if (startColumn >= table.getColumnCount()) return 0;
        return startColumn;
    }

    private int getStartRow() {
        if (startRow <= 0) return 0;
        if (startRow >= table.getRowCount()) return 0;
        return startRow;
    }

    /**
     * A span of zero or less means through the last column; otherwise the end is clamped, so with
     * 10 columns, start 3 and span 4 the end is min(9, 6) = 6, and with span 20 it is 9.
     */
    private int getEndColumn() {
        if (columnSpan <= 0) return table.getColumnCount() - 1;
        return Math.min(table.getColumnCount() - 1,
                                getStartColumn() + columnSpan - 1);
    }

    private int getEndRow() {
        if (rowSpan <= 0) return table.getRowCount() - 1;
        return Math.min(table.getRowCount() - 1,
                                getStartRow() + rowSpan - 1);
    }

    /**
     * Region bounds in table pixels taken from the cached arrays; x and y sum the sizes before the
     * region start, which is 0 for a region starting at 0 because the range (0, -1) is empty.
     */
    private Rectangle getPageBounds() {
        int x = sumColumnWidths(0, getStartColumn() - 1);
        int width = sumColumnWidths(getStartColumn(), getEndColumn());
        int y = sumRowHeights(0, getStartRow() - 1);
        int height = sumRowHeights(getStartRow(), getEndRow());
        return new Rectangle(x, y, width, height);
    }

    /**
     * Reads the width the column model currently holds, so values are only meaningful after the
     * table has been laid out.
     */
    private int columnWidthOf(int column) {
        int width = table.getColumnModel().getColumn(column).getWidth();

        if (includeSpacing) {
            width += table.getIntercellSpacing().width;
        }

        return width;
    }

    /**
     * With includeSpacing set and modeFlag 0, every row gets the uniform row height plus the
     * margin; in the other cases the height comes from callRowHeight and the margin is not added.
     */
    private int rowHeightOf(int row) {
        int height = table.getRowHeight();
        int margin = table.getRowMargin();
        if (includeSpacing) {
            height += margin;          
            if (PrintPreview.modeFlag == 0) return height;
        }
        height = callRowHeight(table, row);
        return height;
    }

    /**
     * With modeFlag 0 this adds columnWidths[start] through columnWidths[end] inclusive and
     * returns 0 for an empty range; it reads the cache, so computeColumnWidths must have run.
     */
    private int sumColumnWidths(int start, int end) {
        int sum = 0;
        int ρ = PrintPreview.modeFlag;
        int column = start;
        boolean checkBound = ρ == 0;

        while (true) {
            int next;
            if (checkBound) {
                if (column <= end) {
                    checkBound = false;
                    continue;
                }
                next = sum;
                if (ρ == 0) {
                    return next;
                }
            } else {
                next = sum + columnWidths[column];
            }
            sum = next;
            ++column;
            checkBound = true;
        }
    }

    /**
     * With modeFlag 0 this adds rowHeights[start] through rowHeights[end] inclusive and returns 0
     * for an empty range; it reads the cache, so computeRowHeights must have run.
     */
    private int sumRowHeights(int start, int end) {
        int sum = 0;
        int ρ = PrintPreview.modeFlag;
        int row = start;
        boolean checkBound = ρ == 0;

        while (true) {
            int next;
            if (checkBound) {
                if (row <= end) {
                    checkBound = false;
                    continue;
                }
                next = sum;
                if (ρ == 0) {
                    return next;
                }
            } else {
                next = sum + rowHeights[row];
            }
            sum = next;
            ++row;
            checkBound = true;
        }
    }

    /**
     * One entry per table row and per column, filled by computeRowHeights and computeColumnWidths
     * and indexed by row and column number.
     */
    private int[] rowHeights;
    private int[] columnWidths;
    /**
     * Instance arrays reused by every callRowHeight call, so each call overwrites the parameter
     * type and argument left by the previous one.
     */
    Class[] paramTypes = new Class[1];
    Object[] args = new Object[1];

    // Calls the per-row height method through reflection, falling back to the
    // table's uniform row height
    private int callRowHeight(JTable table, int row) {
         // Any exception is caught, so a missing method, a failed invocation or a result that is
         // not an Integer all end in the fallback.
         try {
            Class theClass = table.getClass();
            paramTypes[0] = int.class;
            Method method = theClass.getMethod(decode(""),
                                                       paramTypes);
            args[0] = new Integer(row);
            return ((Integer) method.invoke(table, args)).intValue();
         } catch (Exception e) {
            return table.getRowHeight();
         }
    }

    /**
     * Outcome of the last paint2 call: the offsets are returned by getWidth2 and getHeight2, and
     * the two flags by isVisible and isEnabled.
     */
    private int pageOffsetX = 0, pageOffsetY = 0;
    private boolean lastColumnPrinted = false, lastRowPrinted = false;

    /**
     * Paints the block that starts at currentCell. startX and startY act as the width and height
     * available, and clipWidth and clipHeight as the full page size. With a null Graphics nothing
     * is drawn, but the block is still measured and the cursor still advances.
     */
    public void paint2(Graphics g, int startX, int startY,
                                int clipWidth, int clipHeight) {

        // Lays the table out once: it is placed in the hidden frame, packed, sized to its
        // preferred size, and then both size caches are refilled from the real sizes.
        if (dirty && !isInsideFrame((Component) table)) {

            if (frame == null) {
                frame = new JFrame(decode(""));

                // Set frame to very right bottom of screen
                Dimension size = Toolkit.getDefaultToolkit().getScreenSize();

                frame.setLocation(size.width - 1, size.height - 1);
            }

            // Emptying the content pane first keeps a reused frame from holding two scroll panes
            // around the same table.
            frame.getContentPane().removeAll();
            frame.getContentPane().add(new JScrollPane(table),
                                        decode(""));
            frame.pack();
            table.setSize(table.getPreferredSize());
            computeRowHeights();
            computeColumnWidths();
            // Frame width minus content width is the frame's decoration width; the frame is then
            // sized to all column widths plus that plus 2, with clipHeight as its height.
            int borders = frame.getWidth() - frame.getContentPane().getSize().width;
            frame.setSize(sumColumnWidths(0, table.getColumnCount() - 1)
                    + borders + 2, clipHeight);

            dirty = false;
        }

        // Space reserved at the top of the block for the column header; paint2 zeroes it below
        // when the header is not drawn on this block.
        int offsetY = table.getTableHeader().getHeight();

        if (gridLines) {
            // Room for the grid line below the header
            offsetY++;
        }

        // Calculate width of the RowHeader component if there is one
        JViewport rowHeader = null;

        // The row header comes from the table's grandparent JScrollPane; any failure, such as no
        // parent or a parent that is not a scroll pane, leaves it null and the left offset at 0.
        try {
            rowHeader = ((JScrollPane)table.getParent().getParent())
                                    .getRowHeader();
        } catch (Exception e) {
        }

        int offsetX = 0;

        if (rowHeader != null) {
            offsetX = rowHeader.getSize().width;

            if (gridLines) {
                // Room for the grid line right of the row header
                offsetX++;
            }
        }

        int margin = table.getRowMargin();

        // Depending on a system property, drop the row margin from the
        // header height
        if (System.getProperty(decode("")).equals(decode("")))
            offsetY -= margin;

        // Move offsetY to origin if header mode is NONE
        if (headerMode == MODE_NONE) offsetY = 0;

        // If header mode is FIRST_ONLY and we aren't on first page move
        // offsetY to origin
        if (headerMode == MODE_FIRST_ONLY && currentCell.y > getStartRow()) {
            offsetY = 0;
        }

        // Move offsetX to origin if row header mode is NONE
        if (rowHeaderMode == MODE_NONE) offsetX = 0;

        // If row header mode is FIRST_ONLY and we aren't on first page move
        // offsetX to origin
        if (rowHeaderMode == MODE_FIRST_ONLY && currentCell.x > getStartColumn()) {
            offsetX = 0;
        }

        // Both start one before the cursor in effect, since the loops below set them to the last
        // row and column that fit.
        int tx = currentCell.x; // Last column that fits on this page
        int ty = currentCell.y; // Last row that fits on this page

        // Table-pixel y of the block's first row; the table is shifted up by this amount so that
        // row lands just under the header.
        int y0 = sumRowHeights(0, currentCell.y - 1);

        // Add rows until the available height is used up
        int endY = offsetY;
        // For example, with offsetY 20, rows of 16 and startY 100, five rows reach exactly 100 and
        // fit, and the sixth gives 116 > 100, so it is removed and ty ends four rows past
        // currentCell.y.
        for (int row = currentCell.y; row <= getEndRow(); row++) {
            endY += rowHeights[row];
            ty = row;
            if (endY > startY) {
                endY -= rowHeights[row];
                ty--;
                break;
            }
        }

        int x0 = sumColumnWidths(0, currentCell.x - 1);

        // Add columns until the available width is used up
        int endX = offsetX;
        // Same fitting as for rows, against the width startX and starting after the row header
        // width offsetX.
        for (int column = currentCell.x; column <= getEndColumn(); column++) {
            endX += columnWidths[column];
            tx = column;
            if (endX > startX) {
                endX -= columnWidths[column];
                tx--;
                break;
            }
        }

        // Not even one column fits: take the next column anyway
        if (tx == currentCell.x - 1 && startX == clipWidth) {
            // Forced only when the whole clip width is free, so a column wider than the page is
            // still printed alone, cut off at clipWidth; with less room the block stays empty.
            tx++;
            endX = clipWidth;
        }

        // Not even one row fits: take the next row anyway
        if (ty == currentCell.y - 1 && startY == clipHeight) {
            // The same rule for a row taller than the full clip height.
            ty++;
            endY = clipHeight;
        }

        double shiftedX = 0.0, shiftedY = 0.0;

        // The block is shifted within the free space; for example, startX 500 and endX 331 give
        // ceil(84.5) = 85 when centred, 169 when right-aligned, and 0 for -1.
        if (horizontalAlign == 0) {
            shiftedX = Math.ceil((startX - endX) / 2.0);
        } else if (horizontalAlign == 1) {
            shiftedX = startX - endX;
        }

        if (verticalAlign == 0) {
            shiftedY = Math.ceil((startY - endY) / 2.0);
        } else if (verticalAlign == 1) {
            shiftedY = startY - endY;
        }

        int width, height;

        width = endX - offsetX;
        height = endY - offsetY;

        // Draws only with a Graphics and a block of positive size; a table with no columns or rows
        // still passes, so its headers can be drawn.
        if (g != null &&
            (width > 0 || (endX <= startX && table.getColumnCount() == 0)) &&
            (height > 0 || (endY <= startY && table.getRowCount() == 0))) {

            Graphics2D g2d = (Graphics2D) g;

            // Restored before the corner and at the end, so the translations below do not need to
            // cancel out exactly.
            AffineTransform saveTransform = g2d.getTransform();

            g2d.translate(shiftedX, shiftedY);

            g2d.translate(offsetX, offsetY);

            // Translating by -x0 and -y0 puts the block's first cell at the header offsets; the
            // clip starts one pixel early to keep that cell's left and top grid line.
            g2d.translate(-x0, -y0);
            g2d.setClip(x0-1, y0-1, width+1, height+1);
            try {
                table.print(g2d);
            } catch (Exception e) {
                System.err.println(decode(""));
                e.printStackTrace();
            }

            // Outer edges are drawn only where the block meets the region edge, so a block cut
            // inside the table gets no closing line there.
            if (gridLines && table.getRowCount() > 0) {
                g2d.setColor(table.getGridColor());
                g2d.setClip(x0-1,y0-1,width+1, height+1);

                int x1 = x0-1;
                int y1 = y0-1;
                int x2 = x1+width;
                int y2 = y1+height;

                if (currentCell.x == getStartColumn())
                    g2d.drawLine(x1, y1, x1, y2);
                if (tx == getEndColumn())
                    g2d.drawLine(x2, y1, x2, y2);
                if (currentCell.y == getStartRow())
                    g2d.drawLine(x1, y1, x2, y1);
                if (ty == getEndRow())
                    g2d.drawLine(x1, y2, x2, y2);
            }

            // Draw column header on top of page
            boolean drawHeader = (offsetY > 0) &&
                                ((headerMode == MODE_ALWAYS) ||
                                (headerMode == MODE_FIRST_ONLY &&
                                currentCell.y == getStartRow())
                                );
            // drawHeader also requires offsetY > 0, which is already false when the mode is NONE,
            // or FIRST_ONLY past the first row.
            if (drawHeader) {
                // Moves the origin to the table-pixel top of the block and then up by the header
                // height, so the header prints directly above the first row; the matching
                // translations at the end undo this.
                g2d.translate(0, y0);
                g2d.translate(0, -offsetY);

                if (gridLines)
                    g2d.translate(0, 1);
                g2d.setClip(x0-1,-1, width, offsetY);

                table.getTableHeader().print(g2d);

                if (gridLines) {
                    g2d.setColor(table.getGridColor());
                    g2d.setClip(x0-1,-1,width+1,offsetY);

                    g2d.drawLine(x0-1,0,x0-1,offsetY-1);
                    g2d.drawLine(x0-1,-1,x0-1+width,-1);
                    g2d.drawLine(x0-1+width,0,x0-1+width,offsetY-1);
                }

                if (gridLines)
                    g2d.translate(0, -1);


                g2d.translate(0, offsetY);
                g2d.translate(0, -y0);
            }

            // Draw row header on left side of page
            boolean drawRowHeader = (rowHeader != null) &&
                                    ((rowHeaderMode == MODE_ALWAYS) ||
                                        (rowHeaderMode == MODE_FIRST_ONLY &&
                                        currentCell.x == getStartColumn()));

            if (drawRowHeader) {
                g2d.translate(x0, 0);
                g2d.translate(-offsetX, 0);

                if (gridLines)
                    g2d.translate(1, 0);

                // The row header viewport may be scrolled; translating by its view y lines its
                // rows up with the table rows starting at y0.
                int viewPositionY = rowHeader.getViewPosition().y;
                g2d.translate(0, viewPositionY);
                g2d.setClip(-1, -viewPositionY + y0-1, offsetX, height);
                rowHeader.print(g2d);
                g2d.translate(0, -viewPositionY);

                if (gridLines) {
                    g2d.setColor(table.getGridColor());
                    g2d.setClip(-1, y0-1, offsetX, height+1);

                    // Top line of row header
                    g2d.drawLine(0, y0-1, offsetX-1, y0-1);

                    // Left vertical line
                    g2d.drawLine(-1, y0-1, -1, y0-1+height);

                    // Bottom line
                    g2d.drawLine(0, y0-1+height, offsetX-1, y0-1+height);
                }

                if (gridLines)
                    g2d.translate(-1, 0);


                g2d.translate(offsetX, 0);
                g2d.translate(-x0, 0);
            }

            // Upper left corner of table (where column header and row
            // header meet
            if (drawHeader && drawRowHeader) {
                // The corner is drawn from the saved transform plus the alignment shift only, so
                // it sits at the block's top-left regardless of x0 and y0.
                g2d.setTransform(saveTransform);
                g2d.translate(shiftedX, shiftedY);

                if (gridLines)
                    g2d.translate(1, 1);

                g2d.setClip(-1, -1, offsetX, offsetY);

                JTable cornerTable;

                // The corner uses the header of the JTable shown in the row header when there is
                // one; any failure leads to a blank label coloured like the table header.
                try {
                    JScrollPane sp = (JScrollPane)table.getParent()
                                                       .getParent();
                    cornerTable = (JTable) (sp.getRowHeader().getView());
                } catch (Exception e) {
                    cornerTable = null;
                }

                if (cornerTable != null) {
                    // This will only work if someone passed in a JTable with
                    // a JScrollPane parent...
                    JTableHeader cornerTableHeader =
                        cornerTable.getTableHeader();

                    cornerTableHeader.paint(g2d);
                } else {
                    // If no JTable supporting corner, we use the Swing
                    // component
                    JLabel cornerLabel = new JLabel();

                    cornerLabel.setSize(offsetX, offsetY);
                    cornerLabel.setOpaque(true);
                    cornerLabel.setBorder(UIManager.getBorder(decode("")));
                    cornerLabel.setBackground(table
                                              .getTableHeader()
                                              .getBackground());
                    cornerLabel.print(g2d);
                }


                if (gridLines) {
                    g2d.setColor(table.getGridColor());
                    g2d.drawRect(-1, -1, offsetX, offsetY);
                }
            }


            g2d.setTransform(saveTransform);
        }

        // Progress is recorded only when something was placed: some width, and either some rows or
        // an empty table.
        if (endX > 0 && (height > 0 || (endY <= startY
                                                    && table.getRowCount() == 0))) {
            lastColumnPrinted = (tx >= getEndColumn());
            lastRowPrinted = (ty >= getEndRow());
            // With left or top alignment the used size is the block's own extent; otherwise the
            // block was shifted inside the free space, so all of that space counts as used.
            pageOffsetX = (horizontalAlign == -1) ? endX : startX;
            pageOffsetY = (verticalAlign == -1) ? endY : startY;

            // A block with no height also reports no width.
            if (pageOffsetY == 0) {
                pageOffsetX = 0;
            }

            // The cursor moves right; after the last column it goes back to the region's start
            // column on the row after the block, giving an across-then-down order, for example
            // columns 0–4, then 5–9, then 0–4 of the next rows.
            currentCell.x = tx + 1;

            if (lastColumnPrinted) {
                currentCell.x = getStartColumn();
                currentCell.y = ty+1;
                return;
            } else {
                return;
            }

        }

        // Nothing was placed: the flags are still updated, the reported size is zero and the
        // cursor stays where it was.
        lastColumnPrinted = (tx >= getEndColumn());
        lastRowPrinted = (ty >= getEndRow());
        pageOffsetX = 0;
        pageOffsetY = 0;
       
    }

    /**
     * Gets the width taken on the page by the last paint call
     *
     * @return width in pixels
     */
    public int getWidth2() {
        return pageOffsetX;
    }

    /**
     * Gets the height taken on the page by the last paint call
     *
     * @return height in pixels
     */
    public int getHeight2() {
        return pageOffsetY;
    }

    /**
     * Determines if the last paint call reached the last column.
     *
     * @return true if the last column has been printed
     */
    public boolean isVisible() {
        // Despite its name, this reports paint progress, not visibility; reset() clears it.
        return lastColumnPrinted;
    }

    /**
     * Determines if the last paint call reached the last row.
     *
     * @return true if the last row has been printed
     */
    public boolean isEnabled() {
        // Despite its name, this reports paint progress, not whether the component is enabled;
        // reset() clears it.
        return lastRowPrinted;
    }

    /**
     * Resets the TablePrinter so painting starts again at the first cell.
     */
    public void reset() {
        // Refills the caches from the table's current sizes before placing the cursor at the
        // region start, then clears the progress flags and offsets.
        computeRowHeights();
        computeColumnWidths();
        pageBounds = getPageBounds();
        currentCell = new Point(getStartColumn(), getStartRow());
        lastRowPrinted = false;
        lastColumnPrinted = false;
        this.pageOffsetX = 0;
        this.pageOffsetY = 0;
    }

    /**
     * With modeFlag 0 this fills one height per row through rowHeightOf; an empty table yields a
     * zero-length array.
     */
    private void computeRowHeights() {
        int ρ = PrintPreview.modeFlag;
        int rowCount = table.getRowCount();
        rowHeights = new int[rowCount];
        int r= 0;
        boolean checkBound = ρ == 0;
        while (true) {
           if (checkBound) {
              if (r < rowCount) {
                 checkBound = false;
                 continue;
              }
              if (ρ == 0) {
                 return;
              }
           } else {
              rowHeights[r] = rowHeightOf(r);
           }
           ++r;
           checkBound = true;
        }
    }


    /**
     * With modeFlag 0 this fills one width per column through columnWidthOf; a table with no
     * columns yields a zero-length array.
     */
    private void computeColumnWidths() {
        int ρ = PrintPreview.modeFlag;
        int columnCount = table.getColumnCount();
        columnWidths = new int[columnCount];
        int c= 0;
        boolean checkBound = ρ == 0;
        while (true) {
           if (checkBound) {
              if (c < columnCount) {
                 checkBound = false;
                 continue;
              }
              if (ρ == 0) {
                 return;
              }
           } else {
              columnWidths[c] = columnWidthOf(c);
           }
           ++c;
           checkBound = true;
        }
    }

    /**
     * Combines PageLayout's check code with the fixed seed; the header getters below return real
     * values only when the result equals PageLayout.getCheckConstant().
     */
    final long getLayoutId() {
     return PageLayout.computeCheck(PageLayout.getCheckCode(), getSeedConstant());
    }

    private final long getSeedConstant() {
     return 2275715930986457L;
    }

    /**
     * When the id matches, returns the header-left entry for z, taking the engine's value when it
     * is non-null and PageLayout.instance's otherwise; when it doesn't match, returns fixed
     * decoded text.
     */
    final Object getTopAttribute(int z) {
     if (getLayoutId() != PageLayout.getCheckConstant()) {
      return decode("");
     } else {
    return engine.getHeaderLeft(z) != null ? engine.getHeaderLeft(z)
                        : PageLayout.instance.getHeaderLeft(z);
     }
    }
    
    /**
     * When the id matches, returns the header-center entry for z, with the engine's value
     * preferred over PageLayout.instance's; when it doesn't match, returns fixed decoded text.
     */
    final Object getLeftAttribute(int z) {
     if (getLayoutId() != PageLayout.getCheckConstant()) {
      return decode("");
     } else {
    return engine.getHeaderCenter(z) != null ? engine.getHeaderCenter(z)
                        : PageLayout.instance.getHeaderCenter(z);
     }
    }
    
    /**
     * When the id matches, returns the header-right entry for z, with the engine's value preferred
     * over PageLayout.instance's; when it doesn't match, returns fixed decoded text.
     */
    final Object getBottomAttribute(int z) {
     if (getLayoutId() != PageLayout.getCheckConstant()) {
      return decode("");
     } else {
    return engine.getHeaderRight(z) != null ? engine.getHeaderRight(z)
                        : PageLayout.instance.getHeaderRight(z);
     }
    }

    /**
     * When the id matches, returns the header font for z, with the engine's value preferred; when
     * it doesn't match, returns a plain 10-point font.
     */
    final Font getPageFont(int z) {
     if (getLayoutId() != PageLayout.getCheckConstant()) {
      return new Font(decode(""), Font.PLAIN, 10);
     } else {
         return engine.getHeaderFont(z) != null ? engine.getHeaderFont(z)
                        : PageLayout.instance.getHeaderFont(z);
     }
    }

    
    /**
     * With modeFlag 0 this calls prepareRenderer for every cell, row by row, and rereads the row
     * and column counts on each pass; the returned components are discarded, so only the
     * renderers' side effects remain.
     */
    public void prepareRenderers() {
        int ρ = PrintPreview.modeFlag;

        JTable t = getTable();

        int r = 0;
        boolean checkRow = ρ == 0;

        while (true) {
        	if (checkRow) {
        		if (r >= t.getRowCount()) {
        			return;
        		}
        		checkRow = false;
        		continue;
        	}

        	int c = 0;
        	boolean checkColumn = ρ == 0;

        	while (true) {
        		if (checkColumn) {
        			if (c < t.getColumnCount()) {
        				checkColumn = false;
        				continue;
        			}
        			if (ρ == 0) {
        				r++;
        				checkRow = true;
        				break;
        			}
        		} else {
        			t.prepareRenderer(t.getCellRenderer(r,c),r,c);
        		}
        		++c;
        		checkColumn = true;
        	}
        }
    }

    /**
     * A null table is replaced by an empty JTable, and with modeFlag 0 the caches are not refilled
     * for it. A non-null table is stored and its caches are filled from its current sizes; reset
     * and paint2 refill them later.
     */
    public void setTable(JTable table) {

    if (table == null) {
      this.table = new JTable();
      if (PrintPreview.modeFlag != 0) {
         this.table = table;
         computeRowHeights();
         computeColumnWidths();
      }
      } else {
         this.table = table;
         computeRowHeights();
         computeColumnWidths();
      }      
      notifyChanged(decode(""));
    }

    public synchronized JTable getTable() {
        return table;
    }

    public void setHeaderMode(int headerMode) {
        this.headerMode = headerMode;
        notifyChanged(decode(""));
    }

    public synchronized int getHeaderMode() {
        return headerMode;
    }

    public void setRowHeaderMode(int rowHeaderMode) {
        this.rowHeaderMode = rowHeaderMode;
        notifyChanged(decode(""));
    }

    public synchronized int getRowHeaderMode() {
        return rowHeaderMode;
    }

    /**
     * With modeFlag 0, true centres (0) and false left-aligns (-1); each call fires two events,
     * one from setHorizontalAlign and one here.
     */
    public void setCenterHorizontally(boolean centerHorizontally) {
     if (centerHorizontally) {
         setHorizontalAlign(0);
         if (PrintPreview.modeFlag != 0) {
            setHorizontalAlign(-1);
         }
     } else {
         setHorizontalAlign(-1);
     }
     notifyChanged(decode(""));
    }

    /**
     * Only 0 counts as centred, so right alignment (1) reports false.
     */
    public synchronized boolean isCenterHorizontally() {
        return horizontalAlign == 0;
    }

    /**
     * With modeFlag 0, true centres (0) and false top-aligns (-1); each call fires two events, one
     * from setVerticalAlign and one here.
     */
    public void setCenterVertically(boolean centerVertically) {
     if (centerVertically) {
         setVerticalAlign(0);
         if (PrintPreview.modeFlag != 0) {
            setVerticalAlign(-1);
         }
     } else {
         setVerticalAlign(-1);
     }
     notifyChanged(decode(""));
    }

    public synchronized boolean isCenterVertically() {
        return verticalAlign == 0;
    }

    /**
     * paint2 reads -1, 0 and 1; any other value gets no shift, but pageOffsetX then reports the
     * full available width.
     */
    public void setHorizontalAlign(int horizontalAlign) {
        this.horizontalAlign = horizontalAlign;
        notifyChanged(decode(""));
    }

    public synchronized int getHorizontalAlign() {
        return horizontalAlign;
    }

    public void setVerticalAlign(int verticalAlign) {
        this.verticalAlign = verticalAlign;
        notifyChanged(decode(""));
    }

    public synchronized int getVerticalAlign() {
        return verticalAlign;
    }

    public void setBorders(boolean borders) {
        this.borders = borders;
        notifyChanged(decode(""));
    }

    public synchronized boolean isBorders() {
        return borders;
    }

    /**
     * Alias of setGridLines, and it fires the same event.
     */
    public void setGridVisible(boolean gridVisible) {
        setGridLines(gridVisible);
    }

    public synchronized boolean isGridVisible() {
        return isGridLines();
    }

    public void setGridLines(boolean gridLines) {
        this.gridLines = gridLines;
        notifyChanged(decode(""));
    }

    public synchronized boolean isGridLines() {
        return gridLines;
    }

    /**
     * Values are stored exactly as given and interpreted at paint time: negative or out-of-range
     * starts mean the first row or column, and spans of zero or less mean through the last one.
     */
    public void setRegion(int startColumn, int startRow, int
            columnSpan, int rowSpan) {
        this.startColumn = startColumn;
        this.startRow = startRow;
        this.columnSpan = columnSpan;
        this.rowSpan = rowSpan;
        notifyChanged(decode(""));
    }

    public void setRegion(Rectangle rect) {
        // The rectangle's x and y are the start column and row, and its width and height are the
        // column and row spans, not pixel sizes.
        setRegion(rect.x, rect.y, rect.width, rect.height);
    }

    /**
     * Returns the raw stored values, not the bounds the getStart and getEnd helpers resolve them
     * to.
     */
    public Rectangle getRegion() {
        return new Rectangle(startColumn, startRow, columnSpan, rowSpan);
    }

    private PropertyChangeSupport changeSupport2 =
            new PropertyChangeSupport(this);

    public void addPropertyChangeListener(PropertyChangeListener l) {
        changeSupport2.addPropertyChangeListener(l);
    }

    public void removePropertyChangeListener(PropertyChangeListener l) {
        changeSupport2.removePropertyChangeListener(l);
    }

    /**
     * With both old and new values null, PropertyChangeSupport fires on every call instead of
     * dropping it as unchanged; listeners receive only the property name.
     */
    private void notifyChanged(String name) {
        changeSupport2.firePropertyChange(name, null, null);
    }

    /**
     * XORs each character with one of five keys chosen by its index mod 5; since XOR undoes
     * itself, running the routine twice gives back its input.
     */
    private static String decode(String s) {
        char[] c = s.toCharArray();
        for (int i=0, l=c.length; i < l; ++i) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 55;
                    break;
                case 1:
                    key = 36;
                    break;
                case 2:
                    key = 94;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 84;
                    break;
            }
            c[i] ^= key;
        }
        return new String(c);
    }
}

/*
 * Acts as the GridBagLayout itself and builds one fresh GridBagConstraints per component from a
 * fill, an anchor, weights and the current insets. Two placement styles are offered. Methods that
 * take a panel, column and row place a component at an explicit cell. The cursor methods add at a
 * running position set up by startGrid, then advance one column or a span, wrapping to the next
 * row when the column count is reached. Constraints only take effect if the target container uses
 * this same instance as its layout manager.
 */
package com.jalrilia.ttdesk;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

// This might be better implemented as a GridBagConstraintsDecorator
final class GridBagHelper extends GridBagLayout
{
    /**
     * Affects only components added afterwards; constraints already registered keep their old
     * insets.
     */
    void setInsets(int atop, int left, int bot, int right)
    {
        this.insetTop = atop;
        this.insetLeft = left;
        this.insetBottom = bot;
        this.insetRight = right;
    }

    /**
     * Sets up a constraints object with the given parameters and
     * associates that with the given component.
     */
    private void addConstrained(Container panel, Component comp,
        int column, int row, int width, int height, int gridfill, int gridanc,
        double xweight, double yweight,
        int atop, int left, int bot, int right)
    {
        // A new constraints object for each component, so settings never carry over from one call
        // to the next.
        GridBagConstraints cons = new GridBagConstraints();
        cons.gridx = column;
        cons.gridy = row;
        cons.gridwidth = width;
        cons.gridheight = height;
        cons.fill = gridfill;
        cons.anchor = gridanc;
        cons.weightx = xweight;
        cons.weighty = yweight;
        cons.ipadx = padX;
        cons.ipady = padY;

        // When every inset is zero, the GridBagConstraints default of no insets is kept.
        if ((atop + bot + left + right) > 0)
            cons.insets = new Insets(atop, left, bot, right);

        // Registers the constraints with this layout, then adds the component to the panel.
        super.setConstraints(comp, cons);
        panel.add(comp);
    }

    /**
     * Must be called before any cursor method; otherwise container is null and columns is 0.
     * Resets the cursor to the top-left cell.
     */
    void startGrid(Container panel, int cols)
    {
        container = panel;
        columns = cols;
        currentColumn = 0;
        currentRow = 0;
    }

    /** Adds a horizontally filled cell one column wide. */
    void addFullRow(Component component)
    {
        addSpanning(component, 1);
    }

    /** Adds a horizontally filled cell spanning the given number of columns. */
    void addSpanning(Component component, int spans)
    {
        // With startGrid(panel, 4), addSpanning(c, 3) at column 0 fills columns 0 to 2 and leaves
        // the cursor at column 3.
        GridBagHelper.this.addHorizontalSpan(
            container, component, currentColumn, currentRow, spans);
        currentColumn += spans;
        // The row wraps only when the column count is hit exactly, so spans must add up to the row
        // width.
        if ( currentColumn == columns )
        {
            currentColumn = 0;
            ++currentRow;
        }
    }

    /** Adds a cell in the next columns position. */
    void addNorthWest(Component component)
    {
        GridBagHelper.this.addNorthWestCell(
            container, component, currentColumn, currentRow);
        ++currentColumn;
        if ( currentColumn == columns )
        {
            currentColumn = 0;
            ++currentRow;
        }
    }

    void addWest( Component component )
    {
        GridBagHelper.this.addWestCell(
            container, component, currentColumn, currentRow);
        ++currentColumn;
        if ( currentColumn == columns )
        {
            currentColumn = 0;
            ++currentRow;
        }
    }


    void addWestFilled(Component component)
    {
        GridBagHelper.this.addWestFilledCell(
            container, component, currentColumn, currentRow);
        ++currentColumn;
        if ( currentColumn == columns )
        {
            currentColumn = 0;
            ++currentRow;
        }
    }

    void addEast(Component component)
    {
        GridBagHelper.this.addEastCell(
            container, component, currentColumn, currentRow);
        ++currentColumn;
        if ( currentColumn == columns )
        {
            currentColumn = 0;
            ++currentRow;
        }
    }


    /** Fills in both directions with the given weights. */
    void addWeighted(Container panel, Component component, int column, int row, double horWeight, double verWeight)
    {
        // The weights decide this cell's share of extra space when the container grows.
        addConstrained(panel, component, column, row, 1, 1,
            GridBagConstraints.BOTH, GridBagConstraints.CENTER,
            horWeight, verWeight, insetTop, insetLeft, insetBottom, insetRight);
    }

    void addCentered(Container panel, Component component, int column, int row)
    {
        // Fills its cell in both directions, but with zero weights the cell gets no extra space.
        addConstrained(panel, component, column, row, 1, 1,
            GridBagConstraints.BOTH, GridBagConstraints.CENTER,
            0, 0, insetTop, insetLeft, insetBottom, insetRight);
    }


    /** horizontal and vertical weights = 0, */
    void addNoFill(Container panel, Component component, int column, int row)
    {
        // Keeps the component at its preferred size, centred in its cell.
        addConstrained(panel, component, column, row, 1, 1,
            GridBagConstraints.NONE, GridBagConstraints.CENTER,
            0, 0, insetTop, insetLeft, insetBottom, insetRight);
    }

    /** vertical weight = 0, horizontal weight = 1 */
    void addHorizontalWeighted(Container panel, Component component, int column, int row)
    {
        // Weight 1 gives this column extra horizontal space.
        addConstrained(panel, component, column, row, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
            1, 0, insetTop, insetLeft, insetBottom, insetRight);
    }

    void addHorizontalSpan(Container panel, Component component, int column, int row, int width )
    {
        // Covers width columns starting at column, stretched horizontally.
        addConstrained(panel, component, column, row, width, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.CENTER,
            1, 0, insetTop, insetLeft, insetBottom, insetRight);
    }

    void addNorthWestCell(Container panel, Component component, int column, int row)
    {
        addConstrained(panel, component, column, row, 1, 1,
            GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
            0, 0, insetTop, insetLeft, insetBottom, insetRight);
    }
    
    void addNorthWestSpanning(Container panel, Component component, int column, int row, int width )
    {
        addConstrained(panel, component, column, row, width, 1,
            GridBagConstraints.NONE, GridBagConstraints.NORTHWEST,
            0, 0, insetTop, insetLeft, insetBottom, insetRight);
    }

    void addNorthWestFilledCell(Container panel, Component component, int column, int row)
    {
        addConstrained(panel, component, column, row, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.NORTHWEST,
            1, 0, insetTop, insetLeft, insetBottom, insetRight);
    }

    void addWestCell(Container panel, Component component, int column, int row)
    {
        addConstrained(panel, component, column, row, 1, 1,
            GridBagConstraints.NONE, GridBagConstraints.WEST,
            0, 0, insetTop, insetLeft, insetBottom, insetRight);
    }

    void addWestFilledCell(Container panel, Component component, int column, int row)
    {
        // Fills horizontally but has weight 0, so it only widens to whatever width other cells
        // give the column.
        addConstrained(panel, component, column, row, 1, 1,
            GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST,
            0, 0, insetTop, insetLeft, insetBottom, insetRight);
    }

    void addEastCell(Container panel, Component component, int column, int row)
    {
        addConstrained(panel, component, column, row, 1, 1,
            GridBagConstraints.NONE, GridBagConstraints.EAST,
            0, 0, insetTop, insetLeft, insetBottom, insetRight);
    }
    
    /**
     * Current insets, copied into every constraints object built afterwards.
     */
    private int insetTop = 0, insetLeft = 0, insetBottom = 0, insetRight = 0;
    private int padX = 0, padY = 0;
    private Container container = null;
    /**
     * Cursor state, used only by the cursor methods. For example, with 2 columns, addWest then
     * addWestFilled fill (0,0) and (1,0), and the cursor moves to (0,1).
     */
    private int columns = 0, currentColumn = 0, currentRow = 0;
}

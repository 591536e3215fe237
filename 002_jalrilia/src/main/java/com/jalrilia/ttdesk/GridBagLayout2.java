/*
 * Places AWT components in a GridBagLayout through one helper, constrain. constrain builds a fresh
 * GridBagConstraints from cell, span, fill, anchor and weights, adds the current margins and
 * padding, registers it and adds the component. The named methods fix fill and anchor for common
 * cases. The *Next methods read a row/column cursor set by startTable, so startTable must come
 * first for each table.
 */
package com.jalrilia.ttdesk;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

/**
 * A GridBagLayout with shorthand methods for placing components, and for
 * filling a container as a table cell by cell, row by row.
 */
final class GridBagLayout2 extends GridBagLayout {

	/**
	 * Margins become the insets of every later placement; components already added keep theirs.
	 */
	private int topMargin = 0;
	private int leftMargin = 0;
	private int bottomMargin = 0;
	private int rightMargin = 0;
	private int padx = 0;
	private int pady = 0;

	private Container curContainer = null;
	/**
	 * Cursor for the *Next methods: the columns per row, and the next free cell.
	 */
	private int numberOfColumns = 0;
	private int curColumn = 0;
	private int curRow = 0;

	void setMargins(int top, int left, int bottom, int right) {
		topMargin = top;
		leftMargin = left;
		bottomMargin = bottom;
		rightMargin = right;
	}

	private void constrain(Container ct, Component comp, int h_cell, int v_cell,
						   int cell_width, int cell_height, int fill, int anchor,
						   double weight_x, double weight_y, int top, int left,
						   int bottom, int right) {
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = h_cell;
		c.gridy = v_cell;
		c.gridwidth = cell_width;
		c.gridheight = cell_height;
		c.fill = fill;
		c.anchor = anchor;
		c.weightx = weight_x;
		c.weighty = weight_y;
		c.ipadx = padx;
		c.ipady = pady;

		// All-zero margins leave the default empty insets.
		if (top + bottom + left + right > 0) {
			c.insets = new Insets(top, left, bottom, right);
		}

		// Constraints are registered before the add, so the layout finds them when the component
		// joins the container.
		super.setConstraints(comp, c);
		ct.add(comp);
	}

	void startTable(Container tableContainer, int columns) {
		curContainer = tableContainer;
		numberOfColumns = columns;
		curColumn = 0;
		curRow = 0;
	}

	void centeredNext(Component comp) {
		centeredNext(comp, 1);
	}

	/**
	 * The cursor wraps only when the column lands exactly on the column count. With 3 columns, a
	 * width-2 cell at column 0 moves the cursor to 2, and a width-1 cell then wraps to the next
	 * row.
	 */
	void centeredNext(Component comp, int cellWidth) {
		centered_gr_h(curContainer, comp, curColumn, curRow, cellWidth);
		curColumn += cellWidth;
		if (curColumn == numberOfColumns) {
			curColumn = 0;
			++curRow;
		}
	}

	/**
	 * Each single-cell *Next call advances one column: with 3 columns, three calls fill (0,0),
	 * (1,0), (2,0) and the fourth goes to (0,1).
	 */
	void northwestNext(Component comp) {
		northwest(curContainer, comp, curColumn, curRow);
		++curColumn;
		if (curColumn == numberOfColumns) {
			curColumn = 0;
			++curRow;
		}
	}

	void westNext(Component comp) {
		west(curContainer, comp, curColumn, curRow);
		++curColumn;
		if (curColumn == numberOfColumns) {
			curColumn = 0;
			++curRow;
		}
	}

	void westNext_gr_h(Component comp) {
		west_gr_h(curContainer, comp, curColumn, curRow);
		++curColumn;
		if (curColumn == numberOfColumns) {
			curColumn = 0;
			++curRow;
		}
	}

	void eastNext(Component comp) {
		east(curContainer, comp, curColumn, curRow);
		++curColumn;
		if (curColumn == numberOfColumns) {
			curColumn = 0;
			++curRow;
		}
	}

	/**
	 * Fills both ways with the caller's weights. The overload below uses zero weights, so the
	 * component fills its cell but the cell claims no spare space.
	 */
	void centered_gr(Container ct, Component comp, int h_cell, int v_cell,
					 double weight_x, double weight_y) {

		constrain(ct, comp, h_cell, v_cell, 1, 1, GridBagConstraints.BOTH,
				GridBagConstraints.CENTER, weight_x, weight_y,
				topMargin, leftMargin, bottomMargin, rightMargin);
	}

	void centered_gr(Container ct, Component comp, int h_cell, int v_cell) {

		constrain(ct, comp, h_cell, v_cell, 1, 1, GridBagConstraints.BOTH,
				GridBagConstraints.CENTER, 0, 0,
				topMargin, leftMargin, bottomMargin, rightMargin);
	}

	void centered(Container ct, Component comp, int h_cell, int v_cell) {
		constrain(ct, comp, h_cell, v_cell, 1, 1, GridBagConstraints.NONE,
				GridBagConstraints.CENTER, 0, 0,
				topMargin, leftMargin, bottomMargin, rightMargin);
	}

	/**
	 * Horizontal fill with x weight 1.0 lets this column take spare width.
	 */
	void centered_gr_h(Container ct, Component comp, int h_cell, int v_cell) {

		constrain(ct, comp, h_cell, v_cell, 1, 1, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER, 1.0, 0,
				topMargin, leftMargin, bottomMargin, rightMargin);
	}

	void centered_gr_h(Container ct, Component comp, int h_cell, int v_cell, int cellWidth) {

		constrain(ct, comp, h_cell, v_cell, cellWidth, 1, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.CENTER, 1.0, 0,
				topMargin, leftMargin, bottomMargin, rightMargin);
	}

	void northwest(Container ct, Component comp, int h_cell, int v_cell) {
		constrain(ct, comp, h_cell, v_cell, 1, 1, GridBagConstraints.NONE,
				GridBagConstraints.NORTHWEST, 0, 0,
				topMargin, leftMargin, bottomMargin, rightMargin);
	}

	void northwest(Container ct, Component comp, int h_cell, int v_cell, int cellWidth) {
		constrain(ct, comp, h_cell, v_cell, cellWidth, 1, GridBagConstraints.NONE,
				GridBagConstraints.NORTHWEST, 0, 0,
				topMargin, leftMargin, bottomMargin, rightMargin);
	}

	void northwest_gr_h(Container ct, Component comp, int h_cell, int v_cell) {
		constrain(ct, comp, h_cell, v_cell, 1, 1, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.NORTHWEST, 1.0, 0,
				topMargin, leftMargin, bottomMargin, rightMargin);
	}

	void west(Container ct, Component comp, int h_cell, int v_cell) {
		constrain(ct, comp, h_cell, v_cell, 1, 1, GridBagConstraints.NONE,
				GridBagConstraints.WEST, 0, 0,
				topMargin, leftMargin, bottomMargin, rightMargin);
	}

	/**
	 * Fills horizontally but with zero weight, so it widens only as far as other cells widen its
	 * column.
	 */
	void west_gr_h(Container ct, Component comp, int h_cell, int v_cell) {
		constrain(ct, comp, h_cell, v_cell, 1, 1, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST, 0, 0,
				topMargin, leftMargin, bottomMargin, rightMargin);
	}

	void east(Container ct, Component comp, int h_cell, int v_cell) {
		constrain(ct, comp, h_cell, v_cell, 1, 1, GridBagConstraints.NONE,
				GridBagConstraints.EAST, 0, 0,
				topMargin, leftMargin, bottomMargin, rightMargin);
	}


}

/*
 * Base renderer for table column headers that leaves getTableCellRendererComponent to subclasses
 * and offers configure to set up the border, colours, font, sort arrow and text. On Mac with Java
 * 1.4 the border is the look-and-feel header border plus a ColorLineBorder; elsewhere it is the
 * plain header border.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

// Custom renderer for column header cells. Controls
// the differences between WindowsL&F and Mac Aqua L&F.
abstract class SortHeaderRenderer extends DefaultTableCellRenderer {

	private final static Icon neutralIcon = new SortArrowIcon( 0);

	private final static Icon ascendingIcon = new SortArrowIcon( 2);

	private final static Icon descendingIcon = new SortArrowIcon( 1);

	/**
	 * Read once when the class loads, so it keeps the header border of the look and feel active
	 * then.
	 */
	private final static Border headerBorder = UIManager.getBorder("TableHeader.cellBorder");

	private final static Border focusBorder = new CompoundBorder(
				headerBorder, new ColorLineBorder( false)
			);

	final static Border paddedBorder =
				new CompoundBorder( headerBorder, new ColorLineBorder( false, 1));

	final static Color headerForeground = new Color( 0, 0, 102);

	SortHeaderRenderer() {
		// Text sits left of the icon, so the sort arrow follows the title.
		setHorizontalTextPosition(SwingConstants.LEFT);
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	abstract public Component getTableCellRendererComponent( JTable table, Object value,
		boolean isSelected, boolean hasFocus, int row, int column);

	void configure( JTable table, Object columnValue,
		boolean isSorted, boolean isAscending, boolean hasFocus) {

		if( InerTrak.IS_MAC && InerTrak.IS_JAVA_1_4) {
			setBorder( focusBorder);
		} else {
			setBorder( headerBorder); // normal
		}

		JTableHeader header;
		if( table != null) {
			header = table.getTableHeader();
		} else {
			header = null;
		}
		// Without a table, the colours and font from the previous call stay in place.
		if( header != null) {
			setForeground( header.getForeground());
			setBackground( header.getBackground());
			setFont( header.getFont());
		}

		// isAscending matters only for a sorted column.
		if( isSorted) {
			setIcon( isAscending? ascendingIcon: descendingIcon);
		} else {
			setIcon( null); // no icon
		}

		if( columnValue == null) {
			setText("");
		} else {
			setText( columnValue.toString());
		}
	}
}

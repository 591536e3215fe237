package com.jalrilia.ttdesk;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellRenderer;

/**
 * This class is used to do the fancy stuff to show the color name in the color that the user
 * set it to without selecting it first.
 */
abstract class
ColorStringCellRenderer 
	implements TableCellRenderer
{
	/**
	 * Used for even zero-based rows 0, 2, 4 and so on.
	 */
	final static Color		ODD_ROW_BACKGROUND		= new Color(251,251,252);
	
	final static Color		MY_LIGHT_GRAY				= new Color(240, 240, 240);
	final static Color		MY_MEDIUM_GRAY			= new Color(220, 220, 220);

	
	private Color			selectedCellForeground	= null;
	private Color			selectedCellBackground	= null;
	private TimeTrackerProperties ttProps;
	
	private InerTrakTable	myTable					= null;
	
	/**
	 * Leaves the selection colors null, so selected cells with black text get null foreground and
	 * background from setCellColors.
	 */
	ColorStringCellRenderer()
	{
		ttProps = TimeTrackerData.getInstance().getProperties();
	}
	
	ColorStringCellRenderer(JTable table)
	{
		// If there's a way for us to be assured that we're always used in only one table, then we should be able to
		// save a lot of time in here by pulling out a bunch of this stuff and setting it once...
		selectedCellForeground = table.getSelectionForeground();
		selectedCellBackground = table.getSelectionBackground();
		
		ttProps = TimeTrackerData.getInstance().getProperties();
		
		// myTable stays null for any other JTable.
		if (table instanceof InerTrakTable)
			myTable = (InerTrakTable)table;
	}

	/**
	 * We do a lot with cell labels in here, so we make it in one place to make it about
	 * as fast as possible.
	 * @return	the label
	 */
	JLabel
	makeCellLabel()
	{
		JLabel lCell	= new JLabel();
		lCell.setFont(ttProps.getUserTableFont());
		// JLabel is not opaque by default; without this, setBackground would not be painted.
		lCell.setOpaque(true);
		return lCell;
	}

	void
	setCellAlignment(JLabel lCell, boolean alignLeft)
	{
		if (alignLeft)
		{
			lCell.setHorizontalAlignment(SwingConstants.LEFT);
			lCell.setBorder(InerTrak.LEFT_PAD_BORDER);
		}
		else
		{
			lCell.setHorizontalAlignment(SwingConstants.RIGHT);
			lCell.setBorder(InerTrak.RIGHT_PAD_BORDER);
		}
	}

	void
	setCellColors(Component lCell, Color textColor, boolean isSelected, boolean isEditable, int rowNumber)	// row number is zero-based
	{
		if ( isSelected )
		{
			// Black text uses the table's own selection colors. Colored text is shown inverted,
			// white on the client color. textColor must be non-null.
			if (textColor.equals(Color.black))
			{
				lCell.setForeground(selectedCellForeground);
				lCell.setBackground(selectedCellBackground);
			}
			else
			{
				lCell.setForeground(Color.white);
				lCell.setBackground(textColor);
			}
		}
		else
		{
			lCell.setForeground(textColor);
			// Alternate row backgrounds: white for odd-numbered rows
			if (rowNumber % 2 == 1)
				lCell.setBackground(Color.white);
			else
				lCell.setBackground(ODD_ROW_BACKGROUND);
		}
	}

	public abstract Component
	getTableCellRendererComponent(JTable 		table, 
								  Object 		value, 
								  boolean 		isSelected, 
								  boolean 		hasFocus, 
								  int 			row, 
								  int 			column);

}

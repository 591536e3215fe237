/*
 * A JTable with a fixed look (table font, white background, no grid, row-only selection) that
 * commits text-field edits when the field loses focus, and can hand itself to a print preview with
 * its editing flag raised.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

import com.app.print.PrintPreview;

class EditableTable extends JTable
{
	TableCellEditor cellEditor;
	boolean editing = false;

	EditableTable(final TableModel dm)
	{
		super(dm);
		// With this client property off, typing on a selected cell does not start an edit.
		putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
		setFont(InerTrak.TABLE_FONT);
		setBackground(Color.white);
		setColumnSelectionAllowed(false);
		setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
		setShowGrid(false);
		if (InerTrak.IS_MAC && InerTrak.IS_JAVA_1_4)
		{
			getTableHeader().setFont(InerTrak.HEADER_FONT12);
		}
		else
		{
			getTableHeader().setFont(InerTrak.HEADER_FONT);
		}
	}

	public Component prepareEditor(final TableCellEditor editor, final int row, final int column)
	{
		// Kept so the focus listener knows which editor to stop.
		cellEditor = editor;
		final Component comp = super.prepareEditor(editor, row, column);
		if (comp instanceof JTextField)
		{
			// Removing before adding leaves one listener per reused field instead of one per edit.
			comp.removeFocusListener(focusListener);
			comp.addFocusListener(focusListener);
		}
		return comp;
	}

	// Commits the current edit when the text field loses focus.
	private FocusListener focusListener =
		new FocusAdapter()
		{
			public void focusLost(final FocusEvent e)
			{
				cellEditor.stopCellEditing();
			}
		};

	public void runAsEditing(final PrintPreview preview)
	{
		preview.setPageable(AppUtils.wrapTable(this));
		// editing is true only while print2 runs; the finally resets it even if printing throws.
		editing = true;
		try
		{
			preview.print2();
		}
		finally
		{
			editing = false;
		}
	}
}

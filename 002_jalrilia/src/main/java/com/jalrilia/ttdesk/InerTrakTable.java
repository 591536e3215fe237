package com.jalrilia.ttdesk;

import com.app.print.PrintPreview;
import com.app.print.TablePrinter;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

/**
 * A table that remembers the last prepared cell editor and stops editing
 * when that editor loses focus.
 */
class InerTrakTable extends JTable
{
    /**
     * Always the editor most recently prepared. The focus listener stops this one, not necessarily
     * the editor whose component lost focus.
     */
    private TableCellEditor myCellEditor;
	boolean printingInProgress = false;

    /**
     * A single shared listener instance, so that removeFocusListener in prepareEditor can find and
     * remove it.
     */
    private FocusListener editFocusListener =
        new FocusAdapter() 
        {
            @Override
            public void focusLost(FocusEvent e)
            {
                myCellEditor.stopCellEditing();
            }
        };

    /**
     * Creates the table with the application's fonts and display settings.
     */
    InerTrakTable(TableModel model)
    {
        super(model);
        // Typing on a selected cell does not start editing by itself.
        putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
        setFont(InerTrak.TABLE_FONT);
        setBackground(Color.white);
        setColumnSelectionAllowed(false);
        setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);
        setShowGrid(false);
		// The table header uses the 12 point font only on Mac OS X with Java 1.4, and the 11 point
		// font otherwise.
		if (InerTrak.IS_MAC_OSX && InerTrak.IS_JAVA_1_4)
 	        getTableHeader().setFont(InerTrak.HEADER_FONT12);
		else
	        getTableHeader().setFont(InerTrak.HEADER_FONT);
    }

    /**
     * Prepare the editor so that when focus is changed away from the
     * editor, cell editing is stopped.
     *
    @param editor Table cell editor to prepare.
    @param row Table row to edit.
    @param column Table column to edit.
    @return Prepared editor component.
    */
    @Override
    public Component prepareEditor(TableCellEditor editor, int row, int column)
    {
        // All that's happening here is that the "myCellEditor" field is
        // always reset to the last table editor that was prepared.
        myCellEditor = editor;
        Component comp = super.prepareEditor(editor, row, column);
        if (comp instanceof JTextField)
        {
            // Remove first so the listener is only added once.
            comp.removeFocusListener(editFocusListener);
            comp.addFocusListener(editFocusListener);
        }

        return comp;
    }

    /**
     * Print the table with the given printer.
     */
    public void printMe(PrintPreview printer)
    {
		TablePrinter tablePrinter = Utils.getTablePrinter(this);
        printer.setPageable(tablePrinter);
		// Set only while print() runs. The finally block clears it even if printing throws.
		printingInProgress = true;
		try
		{
        	printer.print2();
		}
		finally
		{
			printingInProgress = false;
		}
    }
}

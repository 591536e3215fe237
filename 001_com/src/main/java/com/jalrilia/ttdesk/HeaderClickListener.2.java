package com.jalrilia.ttdesk;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableColumnModel;

/**
 * A single click on a header sorts by that column. Clicking the current sort column again reverses
 * the direction.
 */
class HeaderClickListener
    extends MouseAdapter
{
  private final DateViewPanel outer;

  HeaderClickListener(DateViewPanel outer)
  {
      this.outer = outer;
  }

  public void mouseClicked( MouseEvent e )
  {
    outer.table.setCursor( InerTrak.busyCursor );
    try
    {
      if (    e.getClickCount() == 0x1 )
      {
        TableColumnModel colModel = outer.table.getColumnModel();
        int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
        int modelIndex       = outer.table.convertColumnIndexToModel(columnModelIndex);

        // A click beside all columns yields -1 here, and nothing is sorted.
        if ( modelIndex < 0 )
          return;

        boolean ascending = true;
        if ( outer.properties.detailsSortColumn == modelIndex )
          ascending = !outer.properties.detailsSortAscending;

        // The selected row is stored in the model before sorting and found again after, so the
        // selection follows the entry to its new row.
        outer.table.clearSelection();
        outer.tableModel.setSelectedRow(outer.selectedRow);
        outer.tableModel.sortBy(modelIndex, ascending);
        outer.selectedRow = outer.tableModel.findSelectedRow();
        outer.table.getTableHeader().repaint();
      }
    }
    catch( Throwable t )
    {
      InerTrak.report( t, "DLP.tHML", outer );
    }
    finally
    {
      // Runs on every exit, including the early return, so the busy cursor never stays.
      outer.table.setCursor( InerTrak.defaultCursor );
    }
  }
}

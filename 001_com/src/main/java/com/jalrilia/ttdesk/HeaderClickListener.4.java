package com.jalrilia.ttdesk;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableColumnModel;

class HeaderClickListener extends MouseAdapter {

  private final TimeCardPanel outer;

  HeaderClickListener(TimeCardPanel panel)
  {
    outer = panel;
  }


  public void mouseClicked(MouseEvent event)
  {
    // The busy cursor is always reset in the finally block, including on the early returns.
    outer.table.setCursor(InerTrak.busyCursor);
    try {
      if( event.getClickCount() != 1 ) {
        return;
      }

      TableColumnModel columnModel = outer.table
        .getColumnModel();
      int viewColumn = columnModel.getColumnIndexAtX(
        event.getX());
      int column = outer.table.convertColumnIndexToModel(
        viewColumn);
      // A click past the last column gives a view index of -1, which converts to -1.
      if( column < 0 ) {
        return;
      }

      // Clicking the current sort column flips the direction; any other column starts ascending.
      boolean ascending = true;
      if( outer.properties.timeCardSortColumn == column ) {
        ascending = !outer.properties.timeCardSortAscending;
      }

      outer.table.clearSelection();
      outer.model.selectRow(outer.selectedRow);
      outer.model.sortBy(column, ascending);
      outer.selectedRow = outer.model.findSelectedRow();

      outer.table.getTableHeader().repaint();

    } catch( Throwable t ) {
      InerTrak.reportErrorWithState(t, "TCP.tHML", outer);

    } finally {
      outer.table.setCursor(InerTrak.defaultCursor);
    }
  }
}

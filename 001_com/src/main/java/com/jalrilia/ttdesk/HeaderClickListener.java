/*
 * Turns a header click into a new sort of one panel's table. The Summary path runs inline in
 * mouseClicked. The other three constructors set a nested MouseAdapter, and every click is
 * forwarded to it when it is set. The Summary, Date List and Time Card paths follow the same
 * steps. They map the click's x position through the column model to a model index, clear the
 * selection, save the selected row, sort, then read back where that row landed. The details path
 * instead mirrors the selected row index when it reverses the order.
 */
package com.jalrilia.ttdesk;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableColumnModel;

/**
 * Sorts on a single header click. Clicking the current sort column again flips the direction, and
 * a new column starts ascending. One listener serves the Summary, Date List, date details and
 * Time Card headers: each panel's constructor picks that panel's sort.
 */
class HeaderClickListener extends MouseAdapter {

	/**
	 * This is null when a panel-specific constructor was used. In that case mouseClicked forwards
	 * to panelSort before it ever reads this field.
	 */
	private final SummaryPanel summaryPanel;
	/**
	 * Set only by the three non-Summary constructors. When it is non-null, it handles every click
	 * and the Summary code below is skipped.
	 */
	private MouseAdapter panelSort = null;

	HeaderClickListener(SummaryPanel summaryPanel) {
		this.summaryPanel = summaryPanel;
	}

	HeaderClickListener(DateViewPanel outer) {
		// The cast picks the SummaryPanel overload. A bare null would be ambiguous among the four
		// single-argument constructors.
		this((SummaryPanel) null);
		panelSort = new DateViewSort(outer);
	}

	HeaderClickListener(DateDetailsPanel detailsPanel) {
		this((SummaryPanel) null);
		panelSort = new DetailsSort(detailsPanel);
	}

	HeaderClickListener(TimeCardPanel panel) {
		this((SummaryPanel) null);
		panelSort = new TimeCardSort(panel);
	}

	public void mouseClicked(MouseEvent ev) {
		if (panelSort != null) {
			panelSort.mouseClicked(ev);
			return;
		}
		// The wait cursor is set before the click-count check. The early return for double clicks
		// still passes through finally, which restores the default cursor.
		summaryPanel.taSummary.setCursor(InerTrak.WAIT_CURSOR);
		try {
			if (ev.getClickCount() != 1) {
				return;
			}
			TableColumnModel locm = summaryPanel.taSummary.getColumnModel();
			// getColumnIndexAtX returns -1 for an x past the last column.
			// convertColumnIndexToModel passes a negative index through unchanged, so the colIdx
			// check below catches it.
			int mdx = locm.getColumnIndexAtX(ev.getX());
			int colIdx = summaryPanel.taSummary.convertColumnIndexToModel(mdx);
			if (colIdx > -1) {
				boolean isAsc = true;
				if (summaryPanel.ttProps.summarySortColumn == colIdx) {
					isAsc = !summaryPanel.ttProps.summarySortAscending;
				}
				// The order matters here. The selection is cleared and the row saved before
				// sorting, and afterwards getIndexOfSavedRow gives the row's new position. Without
				// these steps the selection index would point at whichever row now sits at the old
				// position.
				summaryPanel.taSummary.clearSelection();
				summaryPanel.summaryTableModel.saveRow(summaryPanel.curSelectedRow);
				summaryPanel.summaryTableModel.sortByColumn(colIdx, isAsc);
				
				summaryPanel.curSelectedRow = summaryPanel.summaryTableModel.getIndexOfSavedRow();
				// Repainting the header lets its renderer redraw the sort marker for the new
				// column and direction.
				summaryPanel.taSummary.getTableHeader().repaint();
			}
		} catch (Throwable t) {
			InerTrak.logMajorError(t, "SP.tHML", summaryPanel);
		} finally {
			summaryPanel.taSummary.setCursor(InerTrak.DEFAULT_CURSOR);
		}
	}


/** The Date List tab's sort. */
private static class DateViewSort
    extends MouseAdapter
{
  private final DateViewPanel outer;

  DateViewSort(DateViewPanel outer)
  {
      this.outer = outer;
  }

  public void mouseClicked( MouseEvent e )
  {
    // This path sets the wait cursor for the whole click; finally restores it on every path,
    // including the return for a negative index.
    outer.table.setCursor( InerTrak.WAIT_CURSOR );
    try
    {
      if (    e.getClickCount() == 0x1 )
      {
        TableColumnModel colModel = outer.table.getColumnModel();
        int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
        int modelIndex       = outer.table.convertColumnIndexToModel(columnModelIndex);

        // A negative index means the click fell outside every column, so nothing is sorted.
        if ( modelIndex < 0 )
          return;

        boolean ascending = true;
        // The Date List compares against the detailsSortColumn and detailsSortAscending fields of
        // its properties. It has no separate fields of its own.
        if ( outer.properties.detailsSortColumn == modelIndex )
          ascending = !outer.properties.detailsSortAscending;

        outer.table.clearSelection();
        // As on the Summary path, the row is saved before sorting and looked up afterwards, so the
        // selection follows the same logical row.
        outer.tableModel.saveRow(outer.selectedRow);
        outer.tableModel.sortByColumn(modelIndex, ascending);
        outer.selectedRow = outer.tableModel.getIndexOfSavedRow();
        outer.table.getTableHeader().repaint();
      }
    }
    catch( Throwable t )
    {
      InerTrak.logMajorError( t, "DLP.tHML", outer );
    }
    finally
    {
      outer.table.setCursor( InerTrak.DEFAULT_CURSOR );
    }
  }
}

/** The date details table: a click on the date column reverses the order. */
private static class DetailsSort extends MouseAdapter {
    private final DateDetailsPanel detailsPanel;

    DetailsSort(DateDetailsPanel detailsPanel) {
        this.detailsPanel=detailsPanel;
    }

    /**
     * Unlike the other paths, this one sets no wait cursor. A click on any column other than model
     * column 0 does nothing.
     */
    public void mouseClicked(MouseEvent evt) {
        try {
            if (evt.getClickCount()==1) {
                int index=detailsPanel.taDetails.getColumnModel()
                                            .getColumnIndexAtX(evt.getX());
                int realIndex=detailsPanel.taDetails.convertColumnIndexToModel(index);

                // a click on the date column header reverses the sort order
                if (realIndex==0
                        &&detailsPanel.curProjInfo
                        !=null&&detailsPanel.curProjInfo.getInstanceList()
                        !=null) {
                    detailsPanel.taDetails.clearSelection();
                    // The direction flag is flipped before sortInstances is called, so the sort
                    // runs with the new direction.
                    detailsPanel.sortAscending=!detailsPanel.sortAscending;
                    detailsPanel.curProjInfo.sortInstances();
                    // When the order is reversed, the selected position is mirrored. For example,
                    // with 10 instances, row 2 becomes 10 - 1 - 2 = 7.
                    detailsPanel.curSelectedRow=detailsPanel.curProjInfo
                                             .getInstanceList().size()-1
                                             -detailsPanel.curSelectedRow;
                    // getColumn takes the view index, while getColumnName takes the model index.
                    // This keeps the right header title even after a column has been dragged.
                    detailsPanel.myColumnModel.getColumn(index).setHeaderValue(
                        detailsPanel.myTableModel.getColumnName(realIndex));
                    detailsPanel.taDetails.getTableHeader().repaint();
                    detailsPanel.redrawTable();
                }
            }
        } catch (Throwable ex) {
            InerTrak.logMajorError(ex,"DDP.tHML",detailsPanel);
        }
    }
}

/** The Time Card tab's sort. */
private static class TimeCardSort extends MouseAdapter {

  private final TimeCardPanel outer;

  TimeCardSort(TimeCardPanel panel)
  {
    outer = panel;
  }


  public void mouseClicked(MouseEvent event)
  {
    outer.taTimeCard.setCursor(InerTrak.WAIT_CURSOR);
    try {
      // Only single clicks sort. This return happens inside try, so finally still restores the
      // cursor.
      if( event.getClickCount() != 1 ) {
        return;
      }

      TableColumnModel columnModel = outer.taTimeCard
        .getColumnModel();
      int viewColumn = columnModel.getColumnIndexAtX(
        event.getX());
      int column = outer.taTimeCard.convertColumnIndexToModel(
        viewColumn);
      if( column < 0 ) {
        return;
      }

      boolean ascending = true;
      // Clicking the current sort column again reverses timeCardSortAscending. Any other column
      // starts ascending.
      if( outer.ttProps.timeCardSortColumn == column ) {
        ascending = !outer.ttProps.timeCardSortAscending;
      }

      outer.taTimeCard.clearSelection();
      // The selected row is saved before the sort and its new index is read afterwards, so the
      // highlight stays on the same entry.
      outer.timeCardTableModel.saveRow(outer.curSelectedRow);
      outer.timeCardTableModel.sortByColumn(column, ascending);
      outer.curSelectedRow = outer.timeCardTableModel.getIndexOfSavedRow();

      outer.taTimeCard.getTableHeader().repaint();

    } catch( Throwable t ) {
      InerTrak.logMajorError(t, "TCP.tHML", outer);

    } finally {
      outer.taTimeCard.setCursor(InerTrak.DEFAULT_CURSOR);
    }
  }
}
}

package com.jalrilia.ttdesk;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.table.TableColumnModel;

/**
 * Sorts on a single header click. Clicking the current sort column again flips the direction, and
 * a new column starts ascending.
 */
class HeaderClickListener extends MouseAdapter {

	private final SummaryPanel summaryPanel;

	HeaderClickListener(SummaryPanel summaryPanel) {
		this.summaryPanel = summaryPanel;
	}

	public void mouseClicked(MouseEvent ev) {
		summaryPanel.table.setCursor(InerTrak.busyCursor);
		try {
			if (ev.getClickCount() != 1) {
				return;
			}
			TableColumnModel locm = summaryPanel.table.getColumnModel();
			// getColumnIndexAtX gives -1 outside any column, and the conversion keeps it negative,
			// so such clicks are ignored.
			int mdx = locm.getColumnIndexAtX(ev.getX());
			int colIdx = summaryPanel.table.convertColumnIndexToModel(mdx);
			if (colIdx > -1) {
				boolean isAsc = true;
				if (summaryPanel.properties.summarySortColumn == colIdx) {
					isAsc = !summaryPanel.properties.summarySortAscending;
				}
				summaryPanel.table.clearSelection();
				summaryPanel.tableModel.selectRow(summaryPanel.selectedRowIndex);
				summaryPanel.tableModel.sortRows(colIdx, isAsc);
				
				summaryPanel.selectedRowIndex = summaryPanel.tableModel.findSelectedRow();
				summaryPanel.table.getTableHeader().repaint();
			}
		} catch (Throwable t) {
			InerTrak.reportErrorWithState(t, "SP.tHML", summaryPanel);
		} finally {
			// The cursor is restored here on every path, including the early return for
			// multi-clicks.
			summaryPanel.table.setCursor(InerTrak.defaultCursor);
		}
	}

}

package com.jalrilia.ttdesk;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class HeaderClickListener extends MouseAdapter {
    private final DateDetailsPanel detailsPanel;

    HeaderClickListener(DateDetailsPanel detailsPanel) {
        this.detailsPanel=detailsPanel;
    }

    public void mouseClicked(MouseEvent evt) {
        try {
            // Only single clicks count, and only on the date column (model index 0), while a
            // project is shown.
            if (evt.getClickCount()==1) {
                int index=detailsPanel.table.getColumnModel()
                                            .getColumnIndexAtX(evt.getX());
                int realIndex=detailsPanel.table.convertColumnIndexToModel(index);

                // a click on the date column header reverses the sort order
                if (realIndex==0
                        &&detailsPanel.currentTask
                        !=null&&detailsPanel.currentTask.getTasks()
                        !=null) {
                    detailsPanel.table.clearSelection();
                    detailsPanel.sortAscending=!detailsPanel.sortAscending;
                    detailsPanel.currentTask.sortTasks();
                    // The selected row is mirrored to follow the reversed order. With 5 entries,
                    // row 1 becomes row 3.
                    detailsPanel.selectedRow=detailsPanel.currentTask
                                             .getTasks().size()-1
                                             -detailsPanel.selectedRow;
                    // The header value is set again and repainted so the sort indicator follows
                    // the new direction.
                    detailsPanel.columnModel.getColumn(index).setHeaderValue(
                        detailsPanel.tableModel.getColumnName(realIndex));
                    detailsPanel.table.getTableHeader().repaint();
                    detailsPanel.refreshTable();
                }
            }
        } catch (Throwable ex) {
            InerTrak.reportErrorWithState(ex,"DDP.tHML",detailsPanel);
        }
    }
}

/*
 * Provides the client table's header, whose tooltip gives a double-click editing hint over the
 * name and hourly-rate columns and no tooltip anywhere else.
 */
package com.jalrilia.ttdesk;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

class ClientTableHeader extends JTableHeader {

    private final ColorSettingsPanel.ClientTable table;

    ClientTableHeader(ColorSettingsPanel.ClientTable table, TableColumnModel cm) {
        super(cm);
        this.table = table;
    }

    public String getToolTipText(MouseEvent e) {
        Point p = e.getPoint();
        // The x position gives a view index, or -1 past the last column. It is mapped to the model
        // index so the hint follows the column's data even if the view order differs.
        int index = columnModel.getColumnIndexAtX(p.x);
        if (index < 0) {
            return null;
        }
        TableColumn col = columnModel.getColumn(index);
        int realIndex = col.getModelIndex();
        switch (realIndex) {
            case CLIENT_NAME_COLUMN:
                return "Double-click on a " + table.panel.properties.clntMoniker + " name to edit it";
            case CLIENT_RATE_COLUMN:
                return "Double-click on an hourly rate to edit it";
            default:
                return null;
        }
    }
    /**
     * These mirror the model indices used by ColorSettingsPanel's client table model.
     */
    private static final int CLIENT_NAME_COLUMN = 0;
    private static final int CLIENT_RATE_COLUMN = 1;
}

/*
 * Supplies column-specific tooltips for the details table's header. It maps the mouse X position
 * to a view column, takes that column's model index, and returns an editing hint for time, and for
 * billed only when nonbillable entries are allowed.
 */
package com.jalrilia.ttdesk;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A table header that supports tool tips.
 */
class ToolTipTableHeader extends JTableHeader {
    private final DateDetailsPanel.DetailsTable detailsTable;
    
    ToolTipTableHeader(DateDetailsPanel.DetailsTable table,TableColumnModel model) {
        super(model);
        detailsTable=table;
    }
    
    public String getToolTipText(MouseEvent evt) {
        Point pt=evt.getPoint();
        
        int index=columnModel.getColumnIndexAtX(pt.x);
        TableColumn col=columnModel.getColumn(index);
        
        // Switches on the model index, so each hint follows its column after the columns are
        // reordered.
        int realIndex=col.getModelIndex();
        
        switch (realIndex) {
        case 1:
            return "Double-click on the time to edit it";
        
        case 2:
            if (detailsTable.ttProps.allowNonbillable) {
                return "Double-click to change the billed setting";
            } else {
                return null;
            }
            
        case 0:
            return null;

        default:
            return null;
        }
    }
}

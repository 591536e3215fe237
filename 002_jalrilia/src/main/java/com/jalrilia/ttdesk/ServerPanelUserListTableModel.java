/*
 * Presents the users kept in ServerProperties as a read-only two-column Swing table, one row per
 * stored user, with every cell rendered as a String.
 */
package com.jalrilia.ttdesk;

import javax.swing.table.AbstractTableModel;

/*package protection*/
final class ServerPanelUserListTableModel extends AbstractTableModel {

   private ServerProperties serverProperties;

   ServerPanelUserListTableModel (ServerProperties serverProps) {
      serverProperties = serverProps;
   }

   @Override
   public boolean isCellEditable(int rowIndex, int columnIndex) {
      return false;
   }

   public int getRowCount() {
      // Without a backing store the table reports zero rows, so JTable asks for no cells.
      if (serverProperties == null) return 0;
      return this.serverProperties.size();
   }

   @Override
   public Class<?> getColumnClass(int columnIndex) {
      return String.class;
   }

   public int getColumnCount() {
      return 2;
   }

   @Override
   public String getColumnName(int column) {
      switch (column) {
         case 0: return "Remote User";
         case 1: return "Last Upload";
         default: return "??";
      }
   }

   public Object getValueAt(int row, int column) {
      switch (column) {
         case 0: return this.serverProperties.getNameAt(row);
         // ServerProperties returns "never", a formatted time, or a permission-request notice when
         // the user is not authorized.
         case 1: return this.serverProperties.getLastUpdateTimeAt(row);
         default: return " ???";
      }
   }

}

/*
 * Base for table header renderers that show a column title with a sort arrow beside it. Subclasses
 * implement getTableCellRendererComponent and call setCellAttributes. That method picks the
 * border, copies the header's colours and font, sets the arrow for the sort column and sets the
 * text.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.JTableHeader;

abstract class SortIndicatingHeaderCellRenderer extends DefaultTableCellRenderer {
   private static final Icon    BLANK_ICON          =new SortArrowIcon(SortArrowIcon.NONE);
   private static final Icon    ASCENDING_ICON      = new SortArrowIcon(SortArrowIcon.ASCENDING);
   private static final Icon    DESCENDING_ICON     = new SortArrowIcon(SortArrowIcon.DESCENDING);

   /**
    * Read once when the class loads, so every renderer shares the border of the look and feel
    * active at that time.
    */
   private static final Border CELL_BORDER = UIManager.getBorder("TableHeader.cellBorder");

   private static final Border OSX_1_4_BORDER =
      new CompoundBorder(CELL_BORDER, new ColorLineBorder(false));

   static final Border SORT_BORDER =
      new CompoundBorder(CELL_BORDER, new ColorLineBorder(false,1));

   static final Color EDITABLE_COLOR = new Color(0,0,102);

   SortIndicatingHeaderCellRenderer() {
      // Placing the text to the left of the icon puts the arrow after the title, and the pair is
      // centered in the cell.
      this.setHorizontalTextPosition(SwingConstants.LEFT);
      this.setHorizontalAlignment(SwingConstants.CENTER);
   }

   void setCellAttributes (JTable table, Object value, boolean isSortColumn, boolean isSortAscending, boolean isEditable) {
      if (InerTrak.IS_MAC_OSX && InerTrak.IS_JAVA_1_4) {
         this.setBorder(OSX_1_4_BORDER);
      } else {
         this.setBorder(CELL_BORDER);
      }

      if (table != null) {
         final JTableHeader header = table.getTableHeader();

         if (header != null) {
            this.setForeground(header.getForeground());
            this.setBackground(header.getBackground());
            this.setFont(header.getFont());
         }
      }

      // Only the sort column gets an arrow. Other columns get no icon at all rather than the blank
      // one, so their titles stay centered with no space reserved.
      if (isSortColumn)      this.setIcon((isSortAscending) ? ASCENDING_ICON : DESCENDING_ICON);
      else this.setIcon(null);

      if (value == null) this.setText("");
      else this.setText(value.toString());
   }

   public abstract Component getTableCellRendererComponent(JTable table,
                                       Object value,
                                       boolean isSelected,
                                       boolean hasFocus,
                                       int row,
                                       int column);
}

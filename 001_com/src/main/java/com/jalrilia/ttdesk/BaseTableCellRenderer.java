package com.jalrilia.ttdesk;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;

abstract class BaseTableCellRenderer implements TableCellRenderer {


  static final Color ROW_BACKGROUND
    = new Color(251, 251, 252);

  static final Color GRAY_ROW = new Color(240, 240, 240);

  static final Color DIVIDER_GRAY = new Color(220, 220, 220);
  
  /**
   * Color of text in a selected cell.
   */
  private Color selectionForeground = null;

  /**
   * Background color of a selected cell.
   */
  private Color selectionBackground = null;

  private TimeTrackerProperties settings;
  
  /**
   * The table associated with this renderer.
   */
  private EditableTable baseTable = null;
  
  BaseTableCellRenderer() {
    settings = TimeTrackerData.getInstance().getProperties();
  }

  BaseTableCellRenderer(JTable table) {
    selectionForeground = table.getSelectionForeground();
    selectionBackground = table.getSelectionBackground();
    settings = TimeTrackerData.getInstance().getProperties();
    if (table instanceof EditableTable) {
      baseTable = (EditableTable) table;
    }
  }

  /**
   * Creates a label with the appropriate font and background opacity.
   */
  JLabel createLabel() {
    JLabel label = new JLabel();
    label.setFont(settings.getUserTableFont());
    label.setOpaque(true);
    return label;
  }

  /**
   * Sets label alignment and padding border.
   * 
   * @param label is the cell renderer label created by createLabel()
   * @param leftAligned is true if text should be left-aligned.
   */
  void styleLabel(JLabel label, boolean leftAligned) {
    if (leftAligned) {
      label.setHorizontalAlignment(JLabel.LEFT);
      label.setBorder(InerTrak.LEFT_PAD_BORDER);      
    } else { // right-aligned
      label.setHorizontalAlignment(JLabel.RIGHT);
      label.setBorder(InerTrak.RIGHT_PAD_BORDER);      
    }
  }

  /**
   * Sets colors with the following rule for colored text: If the row is
   * selected, black text uses the table's selection colors and other colors
   * become white text on that color. If it is not selected, the foreground
   * is the specified color and odd rows get a white background, even rows
   * an off-white one.
   */  
  void styleCell(Component component, Color color, boolean isSelected,
    boolean hasFocus, int row) {

    if (isSelected) {
      if (color.equals(Color.black)) {  
        // since selectionForeground could be anything (black, blue...)
        component.setForeground(selectionForeground);
        component.setBackground(selectionBackground);

     } else {
        component.setForeground(Color.white);
        component.setBackground(color);
      }

    } else {        
      component.setForeground(color);          
      if (row % 2 == 1) {
        component.setBackground(Color.white);
      } else { // set an off-white for even rows
        component.setBackground(ROW_BACKGROUND);
      }
    }    
    
  }
  
  public abstract Component getTableCellRendererComponent(JTable jTable,
    Object object, boolean isSelected, boolean hasFocus, int row, int column);  
}

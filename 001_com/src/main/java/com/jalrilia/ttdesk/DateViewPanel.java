/*
 * Shows the tracked time entries in a table under a row of check boxes that turn totals rows,
 * totals breakdowns and flat-rate projects on and off, and saves column widths and order into the
 * shared properties object. Model changes, tabbed-pane changes and owner-column changes all arrive
 * through stateChanged. A model change rebuilds the table at once only while this tab is selected;
 * otherwise it sets refreshDeferred, and selecting the tab later rebuilds the table and recomputes
 * totals. The selected row is kept in selectedRow, which the cell renderer uses for highlighting
 * and the totals listener carries across a toggle. save() and reset() share one lazily created
 * print preview: save() opens a page setup dialog and reset() prints the table.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import com.app.print.PrintPreview;

final class DateViewPanel
    extends JPanel
  implements ChangeListener , ListSelectionListener, PreferenceSection
{
  /**
   * Shared by all cell renderers: a line border around the left padding, used for text columns on
   * date boundary rows while totals are hidden.
   */
  private static final Border totalsBorder =
      new CompoundBorder(new SimpleLineBorder(), InerTrak.LEFT_PAD_BORDER);

  private JFrame frame;
  private TimeTrackerData model;
  TimeTrackerProperties properties;
  DateListTableModel tableModel;
  InerTrakTable table;

  private JToggleButton totalsCheckBox;
  private JToggleButton breakdownCheckBox;
  private JToggleButton flatRateCheckBox;
  
  /**
   * Set when a model change arrives while this tab is not selected; cleared when the tab is
   * selected, which rebuilds the table anyway.
   */
  private boolean refreshDeferred = true;
  /**
   * Makes syncFromProperties copy the property flags into the check boxes only on the first model
   * change; later changes leave the check boxes as they are.
   */
  private boolean needsCheckboxSync = true;
  /**
   * View row of the last settled selection, or -1 before any selection; the renderer paints this
   * row as selected even if the selection model no longer reports it.
   */
  int selectedRow = -1;
  private boolean tabSelected = false;
  /**
   * True only while reset() prints the table, so that when colour is off the renderer paints
   * totals rows white instead of gray.
   */
  private boolean suppressReload = false;
  private static final Border plainBorder = InerTrak.LEFT_PAD_TOP_LINE_BORDER;

  private PrintPreview printPreview = null;
  private PageSetupDialog optionsDialog = null;
  

  /**
   * The selected row is saved through the table model before totals are toggled, and its index is
   * looked up again afterwards, so selectedRow follows the same entry.
   */
  private ActionListener totalsListener = new ActionListener()
  {
    public void actionPerformed( ActionEvent e )
    {
      try
      {
        tableModel.saveRow(selectedRow);
        tableModel.toggleIncludeTotals();
        // Reads detailsIncludeTotals after the toggle call. Turning totals off also clears and
        // disables breakdowns, which are only offered while totals are shown.
        breakdownCheckBox.setEnabled(properties.detailsIncludeTotals);

        if (!properties.detailsIncludeTotals)
        {
          properties.dateViewShowTotalBreakdowns = false;
          breakdownCheckBox.setSelected(false);
        }
        selectedRow = tableModel.getIndexOfSavedRow();
      }
      catch( Throwable t )
      {
        // Every listener catches any Throwable and logs it, so a failure in the table model does
        // not escape into the Swing event thread.
        InerTrak.logMajorError( t, "DLP.tL", DateViewPanel.this );
      }
    }
  };

  private ActionListener breakdownListener = new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      {
        try
        {
          tableModel.toggleShowBreakdowns();
        }
        catch( Throwable t )
        {
          InerTrak.logMajorError( t, "DLP.bL", DateViewPanel.this );
        }
      }
    };

  private ActionListener flatRateListener = new ActionListener()
  {
    public void actionPerformed( ActionEvent e )
    {
      try
      {
        // Unlike the other two toggles, the flat-rate toggle is given the table itself.
        tableModel.toggleFlatRates(table);
      }
      catch( Throwable t )
      {
        InerTrak.logMajorError( t, "DLP.iFRL", DateViewPanel.this );
      }
    }
  };

  private MouseListener headerListener = new HeaderClickListener(this);

  /**
   * Registers this panel for model and owner-column changes, both of which are delivered to
   * stateChanged, and then builds the components.
   */
  DateViewPanel( JFrame frame, TimeTrackerData theModel )
  {
    this.frame = frame;
    model = theModel;
    properties = model.getProperties();
    model.addChangeListener( this );
    properties.addShowOwnerColListener( this );
    buildUi();
  }

  /**
   * Column widths are applied before the saved order while view positions still equal model
   * indices, because setColumnWidth indexes columns by view position.
   */
  private void buildUi()
  {
    totalsCheckBox = new JCheckBox("Show Totals  ");
    totalsCheckBox.addActionListener( totalsListener );

    breakdownCheckBox = new JCheckBox("Show Totals Breakdowns     ");
    breakdownCheckBox.addActionListener( breakdownListener );
    // The tooltip depends on allowNonbillable and is rebuilt whenever the tab is selected or the
    // model changes while the tab is shown.
    breakdownCheckBox.setToolTipText(totalsTooltip());
    
    JPanel checkBoxPanel = new JPanel( new FlowLayout() );
    checkBoxPanel.add( totalsCheckBox );
    checkBoxPanel.add( breakdownCheckBox );
    
    flatRateCheckBox = new JCheckBox("Include flat rate projects");
    flatRateCheckBox.addActionListener( flatRateListener );
    checkBoxPanel.add(flatRateCheckBox);

    JPanel checkBoxPanel2 = new JPanel( new BorderLayout() );
    checkBoxPanel2.setBorder( AppUtils.createPaddedEtchedBorder(2, 4, 2, 4) );
    checkBoxPanel2.add(checkBoxPanel, BorderLayout.WEST);
    
    JPanel holderPanel = new JPanel(new BorderLayout());
    holderPanel.setBorder(new EmptyBorder(0, 0, 6, 0));
    holderPanel.add(checkBoxPanel2, BorderLayout.WEST);
    
    tableModel = new DateListTableModel(model);
    table = new InerTrakTable(tableModel);
    table.setDefaultRenderer( String.class,
                              new DateCellRenderer( table ) );
    table.getTableHeader().addMouseListener( headerListener );
    table.getTableHeader().setToolTipText(null);
    table.getTableHeader().setDefaultRenderer(new HeaderCellRenderer(this));

    ListSelectionModel rowSM = table.getSelectionModel();
    // With single selection, the anchor index read in valueChanged is the one selected row.
    rowSM.setSelectionMode(
        ListSelectionModel.SINGLE_SELECTION );
    rowSM.addListSelectionListener(this);

    tableModel.setColumnModel(table.getColumnModel());
    
    JScrollPane tableScrollPane = new JScrollPane( table );
    tableScrollPane.getViewport().setBackground( Color.white );

    setLayout( new BorderLayout() );
    setBorder( new EmptyBorder( 5, 5, 5, 5 ) );
    add( holderPanel, BorderLayout.NORTH);

    add( tableScrollPane, BorderLayout.CENTER );
    applyDefaultColumnWidths();
    applyColumnOrder();
  }

  private void applyDefaultColumnWidths()
  {
    //first we try to apply the previously stored column widths:
    if (applyStoredColumnWidths())
      return;

    //if that didn't work for some reason, we apply our defaults:
    setColumnWidth(0, 90);
    setColumnWidth(1, 150);
    setColumnWidth(2, 150);
    setColumnWidth(3, 200);
    setColumnWidth(4, 50);
    setColumnWidth(5, 120);
    setColumnWidth(6, 54);
    
    if (properties.isOwnerColumnShown())
    {
      setColumnWidth(7, 70);
    }
  }

  /**
   * column is a view position. Returns false for a negative index, an index past the last column,
   * or a width of zero or less, so a stored width of 0 makes applyStoredColumnWidths fall back to
   * the defaults.
   */
  private boolean setColumnWidth(int column, int width)
  {
    if (column < 0 || width <= 0 || column >= table.getColumnCount())
      return false;

    TableColumn col = table.getColumnModel().getColumn(column);
    if (col == null)
      return false;

    col.setPreferredWidth(width);
    return true;
  }

  /**
   * Stops at the first width that cannot be applied. Columns already set keep their stored widths
   * until applyDefaultColumnWidths overwrites them with the defaults.
   */
  private boolean applyStoredColumnWidths()
  {
    try
    {
      if (!setColumnWidth(0, properties.dateViewDateColWidth))
        return false;
      if (!setColumnWidth(1, properties.dateViewProjColWidth))
        return false;
      if (!setColumnWidth(2, properties.dateViewClntColWidth))
        return false;
      if (!setColumnWidth(3, properties.dateViewTimeColWidth))
        return false;
      if (!setColumnWidth(4, properties.dateViewRateColWidth))
        return false;
      if (!setColumnWidth(5, properties.dateViewMoneyColWidth))
        return false;
      if (!setColumnWidth(6, properties.dateViewBillColWidth))
        return false;
      if (properties.isOwnerColumnShown() && !setColumnWidth(7, properties.dateViewOwnrColWidth))
        return false;
      
      return true;
    }
    catch (Exception ex)
    {
      MainFrame.debugOut("Exception in DateView.setColsFromProps: "+ex);
      return false;
    }
  }

  /**
   * Each width is stored by model column: convertColumnIndexToView finds that column's current
   * position, so a width stays with its column after a drag. The owner width is read only while
   * that column is shown.
   */
  void saveColumnState()
  {
    properties.dateViewColOrder = columnOrderString();
    TableColumnModel colModel = table.getColumnModel();
    if ( colModel == null )
      return;
    TableColumn column = colModel.getColumn(table.convertColumnIndexToView(0));
    if ( column != null )
      properties.dateViewDateColWidth = column.getPreferredWidth();
    column = colModel.getColumn(table.convertColumnIndexToView(1));
    if ( column != null )
      properties.dateViewProjColWidth = column.getPreferredWidth();
    column = colModel.getColumn(table.convertColumnIndexToView(2));
    if ( column != null )
      properties.dateViewClntColWidth = column.getPreferredWidth();
    column = colModel.getColumn(table.convertColumnIndexToView(3));
    if ( column != null )
      properties.dateViewTimeColWidth = column.getPreferredWidth();
    column = colModel.getColumn(table.convertColumnIndexToView(4));
    if ( column != null )
      properties.dateViewRateColWidth = column.getPreferredWidth();
    column = colModel.getColumn(table.convertColumnIndexToView(5));
    if ( column != null )
      properties.dateViewMoneyColWidth = column.getPreferredWidth();
    column = colModel.getColumn(table.convertColumnIndexToView(6));
    if ( column != null )
      properties.dateViewBillColWidth = column.getPreferredWidth();
    if (properties.isOwnerColumnShown())
    {
      column = colModel.getColumn(table.convertColumnIndexToView(7));
      if ( column != null )
        properties.dateViewOwnrColWidth = column.getPreferredWidth();
    }
  }

  /**
   * Token i of the comma-separated order names the model column wanted at view position i, and
   * that column is moved there if another one sits there. Example: "1,0,2" on columns in natural
   * order moves model column 1 from view 1 to view 0, after which positions 1 and 2 already match.
   * A token naming an absent column is skipped but still advances i; a non-numeric token ends the
   * loop through the caught exception.
   */
  private void applyColumnOrder()
  {
    try
    {
      StringTokenizer st = new StringTokenizer(properties.dateViewColOrder, ",");
      int i = 0;
      while (st.hasMoreTokens())
      {
        int x = Integer.parseInt(st.nextToken());
        if (x < table.getColumnCount() && x != table.convertColumnIndexToModel(i))
          table.moveColumn(table.convertColumnIndexToView(x), i);
        i++;
      }
    }
    catch (Exception ex)
    {
      MainFrame.debugOut("Exception caught in DateListPanel.setColumnOrder: "+ex);
    }
  }

  /**
   * Lists the model index at each view position, e.g. "1,0,2,…" after a swap. The loop runs over
   * the model's column count, so when the table shows fewer columns the extra positions add only
   * commas, as in "0,1,2,3,4,5,6,"; StringTokenizer skips those empty entries when the string is
   * read back.
   */
  private String columnOrderString()
  {
    String result = "";
    for (int i = 0; i < tableModel.getColumnCount(); i++)
    {
      if (i > 0)
        result += ",";
      if (i < table.getColumnCount())
        result += table.convertColumnIndexToModel(i);
    }
    return result;
  }

  /**
   * Creates the print preview and the dialog on first use and reuses both afterwards, so settings
   * made in the dialog apply to the same preview that reset() prints with.
   */
  public void save()
  {
    if ( printPreview == null )
      printPreview = AppUtils.createFormatter();

    if ( optionsDialog == null )
      optionsDialog = new PageSetupDialog( frame, printPreview,
          properties );

    optionsDialog.setVisible(true);

  }

  /**
   * suppressReload is cleared in finally, so a failed print does not leave the renderer painting
   * totals rows white.
   */
  public void reset()
  {
    if ( printPreview == null )
      printPreview = AppUtils.createFormatter();

    suppressReload = true;
    try
    {
      table.printMe(printPreview);
    }
    finally
    {
      suppressReload = false;
    }
  }

  /**
   * Ignores adjusting events. A negative anchor is stored in selectedRow and then returns.
   * Otherwise the previously selected row is repainted, because the renderer highlights row ==
   * selectedRow regardless of the selection model.
   */
  public void valueChanged( ListSelectionEvent e )
  {
    try
    {
      if (!(e.getSource() instanceof ListSelectionModel))
        return;

      ListSelectionModel lsm = (ListSelectionModel)e.getSource();
  
      if (lsm.getValueIsAdjusting())
        return;
  
      int oldRow = selectedRow;
      selectedRow = lsm.getAnchorSelectionIndex();
      if ( selectedRow < 0 )
        return;
      if (oldRow > -1 && tableModel != null)
        tableModel.fireTableRowsUpdated(oldRow, oldRow);
    }
    catch( Throwable t )
    {
      InerTrak.logMajorError( t, "DLP.vC", this );
    }
  }

  private String totalsTooltip()
  {
    String tooltipText = "Total time will be broken down as: total | billed | unbilled";
    if (properties.allowNonbillable)
      tooltipText += " | nonbillable";
    return tooltipText;
  }

  /**
   * Selecting this panel's tab clears refreshDeferred, rebuilds the table model from the table,
   * refreshes the tooltip and recomputes totals; selecting any other tab only clears tabSelected.
   */
  private void onTabChanged( JTabbedPane pane )
  {
    if ( pane.getSelectedComponent().equals( this ) )
    {
      tabSelected = true;
      refreshDeferred = false;
      tableModel.init((JTable) table);
      breakdownCheckBox.setToolTipText(totalsTooltip());
      tableModel.computeTimeAndMoneyTotals(true, true);
    }
    else
      tabSelected = false;
  }

  /**
   * Runs on every model change. The table is rebuilt at once only while the tab is selected;
   * otherwise the rebuild waits for onTabChanged.
   */
  private void syncFromProperties()
  {
    if ( tabSelected )
    {
      tableModel.init((JTable) table);
      tableModel.computeTimeAndMoneyTotals(true, true);
      breakdownCheckBox.setToolTipText(totalsTooltip());
    }
    else
      refreshDeferred = true;

    // Immediately sync the checkboxes if necessary
    if ( needsCheckboxSync )
    {
      needsCheckboxSync = false;
      totalsCheckBox.setSelected( model.getProperties().detailsIncludeTotals );
      flatRateCheckBox.setSelected( model.getProperties().dateViewShowFlatRates );
      // Enable or disable breakdowns base on whether totals are shown
      breakdownCheckBox.setEnabled( model.getProperties().detailsIncludeTotals );

      // It is only valid to "check" the breakdown if it is enabled
      if ( breakdownCheckBox.isEnabled() )
        breakdownCheckBox.setSelected(
          model.getProperties().dateViewShowTotalBreakdowns );
    }
  }

  /**
   * Handles an owner-column change by passing it to the table model.
   */
  private void refreshTotals()
  {
    tableModel.showOwnerColChanged();
    return;
  }

  /**
   * Events from any other source type are ignored, and anything thrown is logged rather than
   * passed on.
   */
  public void stateChanged( ChangeEvent e )
  {
    try
    {
      Object src = e.getSource();
      if ( src instanceof TimeTrackerData )
        syncFromProperties();
      else if ( src instanceof JTabbedPane )
        onTabChanged( (JTabbedPane)src );
      else if (src instanceof TimeTrackerProperties.ShowOwnerColChangeEvent)
        refreshTotals();
    }
    catch( Throwable t )
    {
      InerTrak.logMajorError( t, "DLP.sC", this );
    }
  }

  /**
   * Inner class so it can read the panel's properties, table model, selectedRow and
   * suppressReload. Alignment follows the model column: 6 is centred, 0, 1, 2 and 7 are
   * left-aligned, and 3, 4 and 5 are right-aligned.
   */
  class DateCellRenderer
    extends BaseTableCellRenderer
  {
    DateCellRenderer( JTable table )
    {
      super( table );
    }
    
    /* returns the plain boundary border for date boundary rows while totals
     * are hidden, otherwise the given cell border
     */
    private Border numericBorder(int row, boolean isDateBoundary)
    {
      if ( !properties.detailsIncludeTotals && isDateBoundary )
        return plainBorder;
      return InerTrak.LEFT_PAD_BORDER;
    }
    
    /* returns the compound totals border for date boundary rows while totals
     * are hidden, otherwise the default cell border
     *
     * parameters:
     *   row: 0-based row number
     *   isDateBoundary: is this row a date boundary or not?
     * return value:
     *   the appropriate Border for this cell
     */
    private Border totalsCellBorder(int row, boolean isDateBoundary)
    {
      if ( !properties.detailsIncludeTotals && isDateBoundary )
        return totalsBorder;
      return InerTrak.LEFT_PAD_BORDER;
    }
    
    public Component getTableCellRendererComponent( JTable table,
      Object value, boolean isSelected, boolean hasFocus,
      int row, int column )
    {
      JLabel label = createLabel();
      label.setHorizontalAlignment( SwingConstants.LEFT );
      // A null or non-String value leaves the label empty with default styling.
      if ( value != null && ( value instanceof String ) )
      {
        int modelColumn = table.convertColumnIndexToModel(column);
        // The boundary flag from the table model selects the top-line borders, but only while
        // totals are hidden.
        boolean isDateBoundary = tableModel.sortKeyChanged(row);
        if ( modelColumn == 6 )
        {
          label.setHorizontalAlignment(SwingConstants.CENTER);
          label.setBorder(numericBorder(row, isDateBoundary));
        }
        else if ( modelColumn == 0
            || modelColumn == 1
            || modelColumn == 2
            || modelColumn == 7 )
        {
          label.setHorizontalAlignment(SwingConstants.LEFT);
          label.setBorder(totalsCellBorder(row, isDateBoundary));
        }
        else if ( modelColumn == 3
            || modelColumn == 4
            || modelColumn == 5 )
        {
          label.setHorizontalAlignment(SwingConstants.RIGHT);
          label.setBorder(numericBorder(row, isDateBoundary));
        }

        // Totals rows use the row background colour when useColor is set; otherwise they are gray
        // on screen and white while printing, and the plain border replaces the one chosen above.
        if (properties.detailsIncludeTotals && tableModel.isDisplayRowATotalRow(row))
        {
          if ( properties.useColor )
            label.setBackground( BaseTableCellRenderer.ROW_BACKGROUND );
          else
          {
            // white background while printing, gray otherwise
            label.setBackground( suppressReload ? Color.white : GRAY_ROW );
            label.setBorder(plainBorder);
          }
              
          // right-align the cells just before the time and money columns
          if ((column == table.convertColumnIndexToView(3)- 1) ||
              (column == table.convertColumnIndexToView(5)- 1))
            label.setHorizontalAlignment(SwingConstants.RIGHT);
        }
        else
          styleCell(label, tableModel.getTextColorAt(row),
                    isSelected || (row == selectedRow), true, row);
        label.setText( (String) value );
      }
      return label;
    }
  }

  /**
   * Static, with an explicit reference to the panel. It converts the view column to a model column
   * so the sort indicator stays on the sorted column after columns are reordered.
   */
  static class HeaderCellRenderer
      extends SortHeaderRenderer
  {
    private final DateViewPanel outer;

    HeaderCellRenderer(DateViewPanel outer)
    {
        this.outer = outer;
    }

    public Component getTableCellRendererComponent(JTable table,
        Object value, boolean  isSelected, boolean  hasFocus,
        int row, int column )
    {
      column = table.convertColumnIndexToModel(column);
      configure(table, value, column == outer.properties.detailsSortColumn, outer.properties.detailsSortAscending, false);
      return this;
    }
  }
}

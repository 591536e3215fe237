/*
 * Shows a timecard tab: a date range, client/project/owner filters, option checkboxes, a free-text
 * notes area and a table backed by TimeCardTableModel. A single stateChanged method receives font
 * changes, ProjectCollection changes, tab switches and date-button changes, and most paths end in
 * updateTable. updateTable copies the current filter choices into the shared TimeTrackerProperties
 * and reloads the model with the date range, client, project and owner. Dates, notes, filters,
 * column order and widths are restored from those properties at construction and written back when
 * the tab is left or the layout is saved. save opens a page setup dialog that is created once, and
 * reset fills the report header, groups the notes and table, and calls the formatter's print2.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import com.app.print.ComponentGroup;
import com.app.print.PrintPreview;
import com.app.print.ScaledComponentPanel;
import com.app.print.TablePrinter;

// timecard tab: filters, notes and the timecard table
class TimeCardPanel extends JPanel
  implements ChangeListener, ListSelectionListener,
  PreferenceSection, ClientProjectSelector.SelectorCallback {

  private JFrame frame;
  private ProjectCollection options;
  TimeTrackerProperties properties;
  private JPanel textPanel;
  private JTextArea notesArea;
  private JToggleButton subtotalsBox;
  private JToggleButton moneyBox;
  private JToggleButton nonbillableBox;
  private JToggleButton flatRatesBox;
  BaseTable table;
  TimeCardTableModel model;
  private DateButton fromDatePicker, toDatePicker;

  private JPanel ownerPanel;
  private JComboBox ownerCombo;
  private ClientProjectSelector filterPanel;

  private JButton markBilledButton;
  private ClientRecord[] columns;

  /**
   * View row last selected, or -1 for none; it is handed to the model before rows change and read
   * back afterwards with findSelectedRow so the highlight follows the same entry.
   */
  int selectedRow = -1;
  /**
   * Set false by resetFilters and true when options change while this tab is not shown.
   */
  private boolean ownerFilterVisible = true;
  /**
   * Checkbox states are copied from the properties only once, on the first options change.
   */
  private boolean needsInit = true;
  /**
   * True while this panel is the selected tab; it decides whether an options change refilters at
   * once and whether saveIfActive writes anything.
   */
  private boolean tabActive = false;
  /**
   * True only while reset is printing; the renderers then paint summary rows white instead of gray
   * in non-color mode.
   */
  private boolean rendering = false;

  /**
   * The formatter and the dialog are both created on first use by save or reset; once printPreview
   * exists, reset takes its header labels from the dialog instead of the defaults.
   */
  private PrintPreview report = null;
  private PageSetupDialog printPreview = null;

  private ItemListener ownerChangeListener =
    new ItemListener() {
      public void itemStateChanged(ItemEvent event)
      {
        try {
          // Only the SELECTED half of a selection change reloads, so one owner switch causes one
          // reload rather than two.
          if (event.getStateChange() == ItemEvent.SELECTED) {
            // user chose another owner
            updateTable();
          }

        } catch (Throwable t) {
          InerTrak.reportErrorWithState(t, "TCP.cBCL",
            TimeCardPanel.this);
        }
      }
    };

  private ActionListener moneyListener =
    new ActionListener() {
      public void actionPerformed(ActionEvent event)
      {
        try {
          model.toggleMoney();

        } catch (Throwable t) {
          InerTrak.reportErrorWithState(t, "TCP.iML",
            TimeCardPanel.this);
        }
      }
    };

  private ActionListener nonbillableListener =
    new ActionListener() {
      public void actionPerformed(ActionEvent event)
      {
        try {
          toggleNonbillable();

        } catch (Throwable t) {
          InerTrak.reportErrorWithState(t, "TCP.iNL",
            TimeCardPanel.this);
        }
      }
    };

  private ActionListener flatRatesListener =
    new ActionListener() {
      public void actionPerformed(ActionEvent event)
      {
        try {
          toggleFlatRates();

        } catch (Throwable t) {
          InerTrak.reportErrorWithState(t, "TCP.iFRL",
            TimeCardPanel.this);
        }
      }
    };

  private ActionListener markBilledListener =
    new ActionListener() {
      public void actionPerformed(ActionEvent event)
      {
        try {
          markAsBilled();

        } catch (Throwable t) {
          InerTrak.reportErrorWithState(t, "TCP.mABL",
            TimeCardPanel.this);
        }
      }
    };

  /**
   * Subtotal rows are added or removed by the toggle, which may shift row indexes, so the model is
   * told the current selection first and asked for its new index after.
   */
  private ActionListener subtotalsListener =
    new ActionListener() {
      public void actionPerformed(ActionEvent event)
      {
        try {
          model.selectRow(selectedRow);
          model.toggleSubtotals();
          selectedRow = model.findSelectedRow();

        } catch (Throwable t) {
          InerTrak.reportErrorWithState(t, "TCP.tL",
            TimeCardPanel.this);
        }
      }
    };


  private MouseListener headerClickListener =
    new HeaderClickListener(this);

  /**
   * Listeners are registered before the UI is built, and saved dates are applied only after
   * buildUi has created the pickers; a null saved date leaves a picker at its own default.
   */
  TimeCardPanel(JFrame frame, ProjectCollection options)
  {
    this.frame = frame;
    this.options = options;
    properties = options.getProperties();
    properties.addFontListener(this);
    options.addChangeListener(this);
    buildUi();
    if( properties.timeCardFromDate != null ) {
      fromDatePicker.setDateAndNotify(
        DateTimeUtil.parseIsoDate(properties.timeCardFromDate), false);
    }
    if( properties.timeCardToDate != null ) {
      toDatePicker.setDateAndNotify(
        DateTimeUtil.parseIsoDate(properties.timeCardToDate), false);
    }
  }


  /**
   * Builds two header rows: the option checkboxes, then the date range with the mark-billed
   * button, the client and project combos and the owner combo, followed by the notes area and the
   * table.
   */
  private void buildUi()
  {
    fromDatePicker = new DateButton(this, frame,
      "Select Start Date");
    toDatePicker = new DateButton(this, frame,
      "Select End Date");
    filterPanel = new ClientProjectSelector(options, this, false);

    GridBagHelper helper = new GridBagHelper();

    JPanel middle = new JPanel(new BorderLayout());
    middle.add(fromDatePicker, BorderLayout.WEST);
    middle.add(new JLabel("  thru  "), BorderLayout.CENTER);
    middle.add(toDatePicker, BorderLayout.EAST);

    markBilledButton =
      options.createMouseOverButton(" Mark Dates as Billed... ",
        "Mark all dates on this timecard as billed");
    markBilledButton.addActionListener(markBilledListener);

    JPanel middleSouth = new JPanel();
    middleSouth.setBorder(new EmptyBorder(5, 0, 0, 0));
    middleSouth.add(markBilledButton);

    JPanel mid = new JPanel(new BorderLayout());
    mid.add(middle, BorderLayout.NORTH);
    mid.add(middleSouth, BorderLayout.CENTER);

    JPanel filters = new JPanel(helper);
    helper.startGrid(filters, 2);
    helper.addNorthWest(new JLabel(properties.clntMoniker + ": "));
    helper.addFullRow(filterPanel.getClientCombo());
    helper.addNorthWest(new JLabel(properties.projMoniker
      + ": "));
    helper.addFullRow(filterPanel.getProjectCombo());
    filters.setBorder(new EmptyBorder(0, 20, 0, 0));

    JPanel subFilters = new JPanel(new BorderLayout());
    subFilters.add(filters, BorderLayout.NORTH);

    ownerCombo = new JComboBox<>();
    ownerCombo.addItemListener(ownerChangeListener);
    ownerPanel = new JPanel(new BorderLayout());
    ownerPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
    ownerPanel.add(new JLabel("Owner: "), BorderLayout.WEST);
    ownerPanel.add(ownerCombo, BorderLayout.CENTER);
    // The owner combo is still built when owners are off, so updateTable and reloadOptions can
    // test it without null checks beyond the useOwners guard.
    if( !properties.useOwners() ) {
      ownerPanel.setVisible(false);
    }

    subtotalsBox = new JCheckBox("Show Subtotals");
    subtotalsBox.addActionListener(subtotalsListener);
    JPanel subPanel = new JPanel();
    subPanel.setBorder(AppUtils.createPaddedEtchedBorder(0, 0,
      0, 0));
    subPanel.add(subtotalsBox);

    moneyBox = new JCheckBox("Include Rate and "
      + properties.currencySymbol + " columns");
    moneyBox.addActionListener(moneyListener);
    JPanel moneyPanel = new JPanel();
    moneyPanel.setBorder(AppUtils.createPaddedEtchedBorder(0, 0,
      0, 0));
    moneyPanel.add(moneyBox);

    nonbillableBox = new JCheckBox("Include non-billable dates");
    nonbillableBox.addActionListener(nonbillableListener);
    JPanel nonPanel = new JPanel();
    nonPanel.setBorder(AppUtils.createPaddedEtchedBorder(0, 0, 0, 0));
    nonPanel.add(nonbillableBox);

    flatRatesBox = new JCheckBox("Include flat rate projects");
    flatRatesBox.addActionListener(flatRatesListener);
    JPanel flatPanel = new JPanel();
    flatPanel.setBorder(AppUtils.createPaddedEtchedBorder(0, 0, 0, 0));
    flatPanel.add(flatRatesBox);

    JPanel west = new JPanel(new FlowLayout());
    west.add(subPanel);
    west.add(moneyPanel);
    west.add(flatPanel);
    west.add(nonPanel);

    JPanel northEast = new JPanel(new BorderLayout());
    northEast.add(west, BorderLayout.WEST);

    JPanel full = new JPanel();
    full.setLayout(new BoxLayout(full, BoxLayout.X_AXIS));
    full.add(mid);
    full.add(subFilters);
    full.add(ownerPanel);
    JPanel northWest = new JPanel(new BorderLayout());
    northWest.add(full, BorderLayout.WEST);

    JPanel north = new JPanel();
    north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));
    north.add(northEast);
    north.add(northWest);

    notesArea = new JTextArea(4, 40);
    notesArea.setText(properties.timeCardText);
    notesArea.setMargin(new Insets(2, 5, 2, 5));
    notesArea.setLineWrap(true);
    notesArea.setWrapStyleWord(true);
    notesArea.setFont(properties.getTableFont());
    textPanel = new JPanel(new BorderLayout());
    textPanel.add(notesArea, BorderLayout.CENTER);

    JPanel msgPanel = new JPanel(new BorderLayout());
    msgPanel.setBorder(AppUtils.createPaddedEtchedBorder(2, 2,
      2, 2));
    msgPanel.add(textPanel, BorderLayout.CENTER);

    JPanel upper = new JPanel(new BorderLayout());
    upper.add(north, BorderLayout.NORTH);
    upper.add(msgPanel, BorderLayout.SOUTH);

    model = new TimeCardTableModel(options);
    table = new BaseTable(model);

    // note column wraps; summary rows get their own styling
    table.setDefaultRenderer(String.class,
      new TimeCardCellRenderer(table));
    table.getTableHeader().addMouseListener(headerClickListener);
    table.getTableHeader().setToolTipText(
      TooltipText.emptyTooltip);
    table.getTableHeader().setDefaultRenderer(new HeaderRenderer(this));

    // Single selection, so the anchor index read in valueChanged is the one selected row.
    ListSelectionModel selModel = table.getSelectionModel();
    selModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    selModel.addListSelectionListener(this);

    model.setColumnModel(table.getColumnModel());
    JScrollPane scroller = new JScrollPane(table);
    scroller.getViewport().setBackground(Color.white);

    setLayout(new BorderLayout());
    setBorder(new EmptyBorder(5, 5, 5, 5));
    add(upper, BorderLayout.NORTH);
    add(scroller, BorderLayout.CENTER);

    // Widths are set before any column is moved, because setColumnWidth looks columns up by view
    // position, which equals the model index only while the order is unchanged.
    setDefaultColumnWidths();
    // With no saved order, model column 4 (the note) is placed last, after columns 5 and 6.
    if( properties.timeCardColOrder == null
      || properties.timeCardColOrder.length() == 0 ) {
      properties.timeCardColOrder = "0,1,2,3,5,6,4";
    }
    applyColumnOrder();
  }


  /**
   * If any saved width fails, every default width is written, overwriting any saved widths applied
   * before the failure; the writes for columns 5 and 6 simply return false when the model has only
   * five columns.
   */
  private void setDefaultColumnWidths()
  {
    if( !applyColumnWidthsFromProps() ) {
      setColumnWidth(0, 80);
      setColumnWidth(1, 150);
      setColumnWidth(2, 150);
      setColumnWidth(3, 40);
      setColumnWidth(5, 60);
      setColumnWidth(6, 60);
      setColumnWidth(4, 210);
    }
  }


  /**
   * Returns false for a negative index, an index past the model's columns or a width of zero or
   * less, so an unset saved width of 0 sends the caller to the defaults.
   */
  private boolean setColumnWidth(int modelIndex, int w)
  {
    TableColumn col = null;
    if( modelIndex < 0 || w <= 0 || modelIndex >= model.getColumnCount() ) {
      return false;
    }
    col = table.getColumnModel().getColumn(modelIndex);
    if( col == null ) {
      return false;
    }
    col.setPreferredWidth(w);
    return true;
  }


  private boolean applyColumnWidthsFromProps()
  {
    try {
      if( !setColumnWidth(0, properties.timeCardDateColWidth) ) {
        return false;
      }
      if( !setColumnWidth(1, properties.timeCardProjColWidth) ) {
        return false;
      }
      if( !setColumnWidth(2, properties.timeCardClntColWidth) ) {
        return false;
      }
      if( !setColumnWidth(3, properties.timeCardTimeColWidth) ) {
        return false;
      }
      if( !setColumnWidth(4, properties.timeCardNoteColWidth) ) {
        return false;
      }
      // A five-column model has no rate or money columns, so their saved widths are not needed for
      // success.
      if( model.getColumnCount() <= 5 ) {
        return true;
      }
      if( !setColumnWidth(5, properties.timeCardRateColWidth) ) {
        return false;
      }
      if( !setColumnWidth(6, properties.timeCardMoneyColWidth) ) {
        return false;
      }
      return true;

    } catch( Exception e ) {
      MainFrame.debugLog("Exception in TimeCardPanel.setColumnsFromProps: "
        + e);
      return false;
    }
  }


  /**
   * For each view position in turn, the token names the model column wanted there; if another
   * column sits there, the wanted one is moved from its current position. With "0,1,2,3,5,6,4" on
   * an unmoved table, positions 0 to 3 already match, position 4 pulls model 5 from view 5,
   * position 5 pulls model 6 from view 6, and model 4 ends at position 6.
   */
  private void applyColumnOrder()
  {
    try {
      StringTokenizer tok = new StringTokenizer(
        properties.timeCardColOrder, ",");
      int ndx = 0;
      while( tok.hasMoreTokens() ) {
        String tokStr = tok.nextToken();
        int target = Integer.parseInt(tokStr);
        int oldTarget = table.convertColumnIndexToModel(ndx);
        if( target != oldTarget ) {
          table.moveColumn(table.convertColumnIndexToView(target),
            ndx);
        }
        ndx++;
      }

    } catch( Exception e ) {
      MainFrame.debugLog(
        "Exception caught in TimeCardPanel.setColumnOrder: " + e);
    }
  }


  private void toggleNonbillable()
  {
    properties.timeCardIncludeNonbillable =
      !properties.timeCardIncludeNonbillable;
    updateTable();
  }


  private void toggleFlatRates()
  {
    properties.timeCardIncludeFlatRates =
      !properties.timeCardIncludeFlatRates;
    updateTable();
  }


  /**
   * reloadOptions already reloads the table; the final updateTable reloads again after the date
   * buttons' text is refreshed.
   */
  private void resetFilters()
  {
    ownerFilterVisible = false;
    reloadOptions();
    fromDatePicker.refreshText();
    toDatePicker.refreshText();
    updateTable();
  }


  public void refresh()
  {
    updateTable();
  }


  /**
   * Returns at once while the filter panel is repopulating its combos, so the item events fired
   * during that do not reload against half-filled lists.
   */
  private void updateTable()
  {
    if( filterPanel.isUpdating() ) {
      return;
    }

    properties.timeCardCmClientName =
      filterPanel.getClientNameOrNull();
    properties.timeCardCmProjectName =
      filterPanel.getSelectedProjectName();
    if( properties.useOwners() && ownerCombo != null
      && ownerCombo.getSelectedIndex() > 0 ) {
      properties.timeCardCmOwnerName = options.getExpenseStore()
        .getNames()[ownerCombo.getSelectedIndex() - 1];

    } else {
      properties.timeCardCmOwnerName = null;
    }

    // The selection is passed in before reload and read back after totals are recomputed, so it
    // survives the rebuild of the rows.
    model.selectRow(selectedRow);
    model.reload(table, fromDatePicker.getDate(),
      toDatePicker.getDate(),
      filterPanel.getSelectedClientId(),
      filterPanel.getSelectedProjectItem(),
      properties.timeCardCmOwnerName);
    model.recomputeTotals(true);
    selectedRow = model.findSelectedRow();
  }


  /**
   * Combo text is limited to a fortieth of the panel width in characters; at 800 pixels that is
   * 20, so "all owners" is padded and each owner name truncated to 20.
   */
  private void reloadOptions()
  {
    int expenseMaxLen = getWidth() / 40;
    filterPanel.populateClients(properties.timeCardCmClientName);
    filterPanel.populateProjects(properties.timeCardCmProjectName);
    if( properties.useOwners() ) {
      ownerCombo.removeAllItems();
      ownerCombo.addItem(AppUtils.padRight("all owners",
        expenseMaxLen));
      String[] expenseList = options.getExpenseStore().getNames();
      for( int i = 0; i < expenseList.length; i++ ) {
        String exp = AppUtils.truncate(expenseList[i],
          expenseMaxLen);
        ownerCombo.addItem(exp);
      }
      // The saved owner is reselected by matching its text against the combo items.
      if( properties.timeCardCmOwnerName != null ) {
        ownerCombo.setSelectedItem(
          properties.timeCardCmOwnerName);
      }
    }
    updateTable();
  }


  private boolean confirmMarkBilled()
  {
    return MainFrame.confirm(
      "This command will mark all the dates shown\n"
      + "on this timecard as billed. The timecard will\n"
      + "be erased, and you will no longer be able to see\n"
      + "or print it.\n"
      + "This command is not undoable.\n"
      + "\nAre you sure you want to proceed?",
      "Confirm Mark as Billed");
  }


  /**
   * Nothing changes unless the user confirms; after the model marks its rows, the table is
   * reloaded with the same filters.
   */
  private void markAsBilled()
  {
    if( !confirmMarkBilled() ) {
      return;
    }
    model.markRowsSaved();
    updateTable();
  }


  /**
   * Lists the model index shown at each view position, comma-separated; this is the format
   * applyColumnOrder reads, so moving the note column to the end gives "0,1,2,3,5,6,4".
   */
  private String columnOrderString()
  {
    String colOrder = "";
    for( int i = 0; i < model.getColumnCount(); i++ ) {
      if( i > 0 ) {
        colOrder += ",";
      }
      colOrder += table.convertColumnIndexToModel(i);
    }
    return colOrder;
  }


  /**
   * Each width is looked up through the view position of its model column, so a saved width stays
   * with its column whatever order the user dragged them into; rate and money widths are saved
   * only when those columns exist.
   */
  void saveColumnLayout()
  {
    properties.timeCardColOrder = columnOrderString();

    /* grab the various & sundry column widths */
    TableColumnModel cols = table.getColumnModel();
    if( cols == null ) return;

    TableColumn col;
    col = cols.getColumn(table.convertColumnIndexToView(0));
    if( col != null ) {
      properties.timeCardDateColWidth = col.getPreferredWidth();
    }

    col = cols.getColumn(table.convertColumnIndexToView(1));
    if( col != null ) {
      properties.timeCardProjColWidth = col.getPreferredWidth();
    }

    col = cols.getColumn(table.convertColumnIndexToView(2));
    if( col != null ) {
      properties.timeCardClntColWidth = col.getPreferredWidth();
    }

    col = cols.getColumn(table.convertColumnIndexToView(3));
    if( col != null ) {
      properties.timeCardTimeColWidth = col.getPreferredWidth();
    }

    col = cols.getColumn(table.convertColumnIndexToView(4));
    if( col != null ) {
      properties.timeCardNoteColWidth = col.getPreferredWidth();
    }

    if( 5 < model.getColumnCount() ) {
      col = cols.getColumn(table.convertColumnIndexToView(5));
      if( col != null ) {
        properties.timeCardRateColWidth = col.getPreferredWidth();
      }
    }

    if( 6 < model.getColumnCount() ) {
      col = cols.getColumn(table.convertColumnIndexToView(6));
      if( col != null ) {
        properties.timeCardMoneyColWidth = col.getPreferredWidth();
      }
    }
  }


  /**
   * Writes dates as ISO text, the filter names, the notes and, only when owners are in use, the
   * selected owner's combo text back to the properties.
   */
  private void saveFormFields()
  {
    properties.timeCardFromDate =
      DateTimeUtil.formatIsoDate(fromDatePicker.getDate());
    properties.timeCardToDate =
      DateTimeUtil.formatIsoDate(toDatePicker.getDate());

    properties.timeCardCmClientName =
      filterPanel.getClientNameOrNull();
    properties.timeCardCmProjectName =
      filterPanel.getSelectedProjectName();

    properties.timeCardText = notesArea.getText();

    if( properties.useOwners() ) {
      properties.timeCardCmOwnerName = (String)ownerCombo
        .getSelectedItem();
    }
  }


  /**
   * Leaving the tab already saves through onTabChanged, so this writes only while the tab is
   * shown.
   */
  void saveIfActive()
  {
    if( tabActive )
      saveFormFields();
  }


  /**
   * Turns a header slot number into the label the page setup dialog chose for it: the date range,
   * the client, the project or "all", a date-pattern token, a page-number token, or free text. A
   * row of -1 is treated like the text choice, and a null result becomes a single space.
   */
  private String getRowLabel(int num)
  {
    int row = printPreview.selectedIndex(num);
    String lab = " ";

    if( row == printPreview.DATE_RANGE_INDEX ) {
      lab = DateTimeUtil.formatDateCurrent(fromDatePicker.getDate(),
        false)
      + " through "
      + DateTimeUtil.formatDateCurrent(toDatePicker.getDate(),
        false);

    } else if( row == printPreview.CLIENT_INDEX ) {
      lab = filterPanel.getSelectedClientName();

    } else if( row == printPreview.PROJECT_INDEX ) {
      lab = filterPanel.getProjectNameOrAll();

    } else if( row == printPreview.DATE_INDEX ) {
      lab = "|||" + DateTimeUtil.getDatePattern() + "|||";

    } else if( row == printPreview.PAGE_NUMBER_INDEX ) {
      lab = "Page ###";

    } else if( row == -1 || row == printPreview.TEXT_INDEX ) {
      lab = printPreview.selectedText(num);
    }

    if( lab == null ) lab = " ";
    return lab;
  }


  /**
   * Default header used before the dialog exists: client, project, the from-through date range and
   * the page-number token.
   */
  private void fillReportHeader()
  {
    report.setTriObjects(filterPanel.getSelectedClientName());
    report.setQuadObjects(
      filterPanel.getProjectNameOrAll());
    report.setQuintObjects(
      DateTimeUtil.formatDateCurrent(fromDatePicker.getDate(),
        false)
      + " through "
      + DateTimeUtil.formatDateCurrent(toDatePicker.getDate(),
        false));
    report.notifyChange("Page ###");
  }


  /**
   * The header is filled before the dialog is first created, so the dialog starts with these
   * defaults; later calls show the same dialog again.
   */
  public void save()
  {
    if( report == null ) {
      report = AppUtils.createFormatter();
    }
    if( printPreview == null ) {
      fillReportHeader();

      printPreview = new PageSetupDialog(
        frame, report, properties, true);
    }

    printPreview.setVisible(true);
  }


  /**
   * Header slots 1 to 6 come from the dialog when it exists; otherwise the defaults from
   * fillReportHeader are used.
   */
  public void reset()
  {
    if( report == null ) {
      report = AppUtils.createFormatter();
    }
    if( printPreview == null ) {
      fillReportHeader();

    } else {
      report.setTriObjects(getRowLabel(1));
      report.setQuadObjects(getRowLabel(2));
      report.setQuintObjects(getRowLabel(3));
      report.setBothObjects(getRowLabel(4));
      report.notifyChange(getRowLabel(5));
      report.setOtherObjects(getRowLabel(6));
    }

    ScaledComponentPanel text =
      AppUtils.wrapComponent(textPanel);
    TablePrinter tableP = AppUtils.wrapTable(table);
    ComponentGroup group = new ComponentGroup();
    // The notes panel is printed ahead of the table only when it holds text; otherwise the table
    // alone is the pageable group.
    if( (notesArea.getText() != null) &&
      (notesArea.getText().length() > 0) ) {
      group.setItem(text);
      group.addItem(tableP);
    } else {
      group.setItem(tableP);
    }

    report.setPageable(group);

    rendering = true;

    // caret is painted on top of print preview document
    notesArea.setCaretColor(Color.white);
    // The finally block restores the black caret and clears the rendering flag even when printing
    // throws.
    try {
      report.print2();
    } finally {
      notesArea.setCaretColor(Color.black);
      rendering = false;
    }
  }


  /**
   * The local model shadows the field, which is why the table model is reached through this.model
   * below.
   */
  public void valueChanged(ListSelectionEvent event)
  {
    if( !(event.getSource() instanceof ListSelectionModel) ) {
      return;
    }
    ListSelectionModel model = (ListSelectionModel)event.getSource();
    // Events that are still adjusting are ignored, so a drag selection updates once when it ends.
    if( model.getValueIsAdjusting() ) {
      return;
    }

    int old = selectedRow;
    selectedRow = model.getAnchorSelectionIndex();
    // A cleared selection leaves selectedRow negative without repainting.
    if( selectedRow < 0 ) return;
    // The old row is repainted because the renderer also highlights by comparing against
    // selectedRow, and that highlight must be removed.
    if( old > -1 && this.model != null ) {
      this.model.fireTableRowsUpdated(old, old);
    }
  }


  private void refreshFont()
  {
    notesArea.setFont(properties.getTableFont());
    filterPanel.refreshFonts();
  }


  /**
   * When the tab is hidden, refiltering waits until the tab is selected, where onTabChanged calls
   * resetFilters.
   */
  private void onOptionsChanged()
  {
    if( this.tabActive ) {
      resetFilters();

    } else {
      ownerFilterVisible = true;
    }

    if( needsInit ) {
      needsInit = false;
      subtotalsBox.setSelected(
        properties.timeCardIncludeSubtotals);
      moneyBox.setSelected(
        properties.timeCardIncludeMoney);
      nonbillableBox.setSelected(
        properties.timeCardIncludeNonbillable);
      flatRatesBox.setSelected(
        properties.timeCardIncludeFlatRates);
    }
  }


  /**
   * On becoming the selected tab, the non-billable option is forced off and its checkbox disabled
   * when non-billable dates are not allowed, then filters are rebuilt; on losing selection, the
   * form is saved.
   */
  private void onTabChanged(JTabbedPane tabs)
  {
    if( this.equals(tabs.getSelectedComponent()) ) {
      tabActive = true;
      if( !properties.allowNonbillable ) {
        properties.timeCardIncludeNonbillable = false;
      }
      nonbillableBox.setEnabled(properties.allowNonbillable);
      resetFilters();

    } else {
      saveFormFields();
      tabActive = false;
    }
  }


  /**
   * One listener serves four event sources and picks the handler by the source's type.
   */
  public void stateChanged(ChangeEvent e)
  {
    Object obj = e.getSource();
    if( obj instanceof TimeTrackerProperties.FontChangeSource ) {
      refreshFont();

    } else if( obj instanceof ProjectCollection ) {
      onOptionsChanged();

    } else if( obj instanceof JTabbedPane ) {
      onTabChanged((JTabbedPane)obj);

    } else if( obj instanceof DateButton ) {
      updateTable();
    }
  }


  /**
   * Model column 4 gets a wrapping text area; every other String cell gets a label, and non-String
   * or null values render as an empty label.
   */
  class TimeCardCellRenderer extends BaseTableCellRenderer {

    TimeCardCellRenderer(JTable table)
    {
      super(table);
    }


    public Component getTableCellRendererComponent(JTable table,
      Object value, boolean isSelected, boolean hasFocus,
      int row, int column)
    {

      int modelColumn =
        table.convertColumnIndexToModel(column);
      Component component;

      if( modelColumn == 4 ) {
        // note column
        return createSummaryCell(row, isSelected, value);
      }

      // normal cell
      JLabel label = createLabel();
      label.setHorizontalAlignment(LEFT);
      if( value == null ||
        (value instanceof String) == false ) {
        return label;
      }

      // The flag is true for the listed model columns.
      styleLabel(label, (modelColumn == 0) // date
        || (modelColumn == 1) // project
        || (modelColumn == 2) // client
        || (modelColumn == 4) // note
        || (modelColumn == 7));

      if( model.isSummaryRow(row) ) {
        if( properties.useColor ) {
          label.setBackground(SUMMARY_ROW_COLOR);

        } else {
          label.setBackground(rendering ? Color.white : GRAY_ROW);
          label.setBorder(InerTrak.rightCompoundBorder);
        }
        // In summary rows, the cell just left of the time column and the cell just left of the
        // money column are right-aligned.
        if( (column == table.convertColumnIndexToView(3) - 1)
        || (column == table.convertColumnIndexToView(6) - 1) ) {
          label.setHorizontalAlignment(RIGHT);
        }

      } else {
        // Non-summary cells count as selected either from the table or from selectedRow.
        styleCell(label, model.rowColor(row),
          (isSelected || (row == selectedRow)), true, row);
      }

      label.setText((String)value);
      component = label;
      return component;
    }


    /**
     * Builds the note cell for every row, summary or not; each call makes a new text area that
     * remembers its row so its validate can fit the row height.
     */
    private Component createSummaryCell(int r, boolean sel, Object val)
    {
      JTextArea jta = new RowTextArea(TimeCardPanel.this, r);
      jta.setLineWrap(true);
      jta.setWrapStyleWord(true);
      jta.setFont(properties.getTableFont());
      jta.setOpaque(true);
      // if is the summary row
      if( model.isSummaryRow(r) ) {
        if( properties.useColor ) {
          jta.setBackground(SUMMARY_ROW_COLOR);

        } else {
          jta.setBackground(rendering ? Color.white : GRAY_ROW);
          jta.setBorder(InerTrak.rightCompoundBorder);
        }
      } else {
        styleCell(jta, model.rowColor(r), sel || (r == selectedRow),
          true, r);
      }

      // The doubled negation reduces to a String check; an empty string leaves the area blank.
      if( val != null
        && ((val instanceof String) == false) == false ) {
        String txt = (String)val;
        if( txt.length() > 0 ) {
          jta.setText(txt);
        }
      }

      return jta;
    }
  }


  /**
   * Sets its table row to the wrapped text's preferred height during validation; empty text leaves
   * the row height alone, and the height is set only when it differs.
   */
  static class RowTextArea extends JTextArea {

    int row;
    private final TimeCardPanel outer;

    RowTextArea(TimeCardPanel panel, int row)
    {
      super();
      outer = panel;
      this.row = row;
    }


    /* keeps the table row tall enough for the wrapped text */
    public void validate()
    {
      super.validate();

      String text = getText();
      if( text.length() <= 0 ) {
        return;
      }
      int height = (int)getPreferredSize().getHeight();
      int row_height = outer.table.getRowHeight(row);
      if( height != row_height ) {
        outer.table.setRowHeight(row, height);
      }
    }
  }


  /**
   * Marks the column whose model index equals the saved sort column and passes the saved
   * direction; the renderer itself is the returned component.
   */
  static class HeaderRenderer extends SortHeaderRenderer {

    private final TimeCardPanel outer;

    HeaderRenderer(TimeCardPanel panel)
    {
      outer = panel;
    }


    public Component getTableCellRendererComponent(JTable table,
      Object val, boolean isSelected, boolean hasFocus, int row, int col)
    {
      int modelIndex = table.convertColumnIndexToModel(col);
      boolean isSortCol = (modelIndex
        == outer.properties.timeCardSortColumn);
      configure(table, val, isSortCol,
        outer.properties.timeCardSortAscending, false);
      return this;
    }
  }
}

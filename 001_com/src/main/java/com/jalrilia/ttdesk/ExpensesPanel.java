/*
 * Shows one project's expense items in a five-column Swing table with add and delete toolbar
 * buttons, and keeps a selected item and row in step with the table's selection and an item detail
 * view. The nested table model reads each row through the project's getEntryById and writes cell
 * edits back to that ExpenseItem. Column order, widths and sort state are kept in the shared
 * TimeTrackerProperties: buildLayout restores them and saveColumnLayout writes them back. The
 * constructor registers for project collection and nonbillable setting changes, and buildLayout
 * must run before the selection and refresh methods, which use the buttons, table and model it
 * creates.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ExpensesPanel extends JPanel implements ListSelectionListener, ChangeListener {
   /**
    * Model column indices; they also become the column identifiers that findColumn searches for.
    */
   static final int COL_DATE = 0, COL_DESCRIPTION = 1, COL_AMOUNT = 2, COL_NOTE = 3;
   static final int COL_BILLED = 4;
   /**
    * Five columns, since Billed is the last index; used by the model's column count and by
    * serializeColumnOrder.
    */
   private static final int COLUMN_COUNT = COL_BILLED + 1;

   private JFrame frame;

   private ItemDetailView detailView;

   JTable table;
   ExpenseTableModel tableModel;
   private TableColumnModel columnModel;

   private JPanel topPanel;
   private JPanel leftPanel;
   private ToolbarButton addButton;
   private ToolbarButton deleteButton;

   private ProjectCollection projects;
   TimeTrackerProperties properties;
   Project project;
   private int projectIndex;
   /**
    * The item whose note and date are pushed to the detail view; null when nothing is selected.
    */
   ExpenseItem selectedItem;

   /**
    * Index of the selected entry in the project, used directly as a table row; -1 means no
    * selection.
    */
   int selectedRow = -1;

   /**
    * Errors from adding are reported with a tag and the panel's state instead of escaping to the
    * event thread.
    */
   private ActionListener addListener = new ActionListener() {
      public void actionPerformed(ActionEvent a) {
         try {
            addItem();
         } catch (Throwable e) {
            InerTrak.reportErrorWithState(e, "EP.nIL", ExpensesPanel.this);
         }
      }
   };
   private ActionListener deleteListener = new ActionListener() {
      public void actionPerformed(ActionEvent a) {
         try {
            deleteItem();
         } catch (Throwable e) {
            InerTrak.reportErrorWithState(e, "EP.dIL", ExpensesPanel.this);
         }
      }
   };

   // A single click on a column header sorts by that column, toggling the direction on repeat clicks
   private MouseListener headerListener = new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
         try {
            // Only single clicks sort, and only while a project is shown.
            if (project == null || e.getClickCount() != 1)
               return;
            TableColumnModel cm = table.getColumnModel();
            int currentViewColumn = cm.getColumnIndexAtX(e.getX());
            // The view index is converted to a model index so a moved column still sorts by its
            // own data; a click past the last column gives -1 and is ignored below.
            int col = table.convertColumnIndexToModel(currentViewColumn);
            if (col > -1) {
               boolean asc = true;
               // Clicking the stored sort column again inverts the stored direction; any other
               // column starts ascending. For example, after sorting Amount ascending, clicking
               // Amount sorts descending, while clicking Date sorts ascending.
               if (properties.expensesSortColumn == col)
                  asc = !properties.expensesPanelSortAscending;
               project.sortEntries(col, asc);
               // Sorting reorders the entries, so the selected item's row is looked up again to
               // keep it selected.
               selectedRow = project.indexOfEntry(selectedItem);
               if (selectedRow < 0)
                  clearSelection(true);
               else
                  tableModel.fireTableRowsUpdated(selectedRow, selectedRow);
               // The header is repainted so the sort indicator moves to the clicked column.
               table.getTableHeader().repaint();
            }
         } catch (Throwable ex) {
            InerTrak.reportErrorWithState(ex, "EP.tHML", ExpensesPanel.this);
         }
      }
   };

   ExpensesPanel(JFrame frame, ItemDetailView details,
                 ProjectCollection projects) {
      this.frame = frame;
      detailView = details;
      this.projects = projects;

      // The panel shares the collection's properties object, so sort and layout values read here
      // are the same ones other code saves.
      properties = this.projects.getProperties();

      this.projects.addChangeListener(this);
      properties.addAllowNonbillableListener(this);
   }

   void buildLayout() {
      // Both buttons start disabled; refreshSelection enables Add once a project is shown, and
      // selectRow enables Delete.
      addButton = projects.createToolbarButtonWithTip("Add Item", "new_item.gif", "Add a new expense item");
      addButton.addActionListener(addListener);
      addButton.setEnabled(false);

      deleteButton = projects.createToolbarButtonWithTip("Delete Item", "delete_item.gif", "Delete the highlighted item");
      deleteButton.addActionListener(deleteListener);
      deleteButton.setEnabled(false);

      // Five grid slots but only three components, so the buttons keep a fixed share of the width;
      // the empty panel is filler.
      JPanel bPanel = new JPanel(new GridLayout(0, 5, 5, 0));
      bPanel.setBorder(new EmptyBorder(5, 5, 3, 5));
      bPanel.add(addButton);
      bPanel.add(deleteButton);
      bPanel.add(new JPanel());

      leftPanel = new JPanel(new BorderLayout());
      leftPanel.add(bPanel, BorderLayout.WEST);
      topPanel = new JPanel(new BorderLayout());
      topPanel.add(leftPanel, BorderLayout.CENTER);

      tableModel = new ExpenseTableModel(this);

      table = new ExpenseTable(tableModel, properties);
      table.setDefaultRenderer(String.class, new ExpenseCellRenderer(table));
      table.getTableHeader().addMouseListener(headerListener);
      table.getTableHeader().setDefaultRenderer(new HeaderSortRenderer(this));

      ListSelectionModel lsm = table.getSelectionModel();
      // Single selection lets valueChanged treat the anchor index as the one selected row.
      lsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      lsm.addListSelectionListener(this);

      columnModel = table.getColumnModel();
      // Identifiers are assigned by position before columns are reordered, while view order still
      // equals model order, so each identifier is its model index.
      assignIdentifiers(columnModel);

      restoreColumnOrder();
      // Widths are applied and saved by view position, after the saved order is restored.
      applyColumnWidths();

      if (properties.allowNonbillable)
         setupBillingEditor();

      JScrollPane scrollPane = new JScrollPane(table,
         JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
         JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
      scrollPane.getViewport().setBackground(Color.white);
      // The scroll pane takes the table's preferred size but is never narrower than 250 pixels.
      scrollPane.setPreferredSize(table.getPreferredSize());
      Dimension dim = scrollPane.getPreferredSize();
      if (dim.width < 250) {
         dim.width = 250;
         scrollPane.setPreferredSize(dim);
      }

      setLayout(new BorderLayout());
      add(topPanel, BorderLayout.NORTH);
      add(scrollPane, BorderLayout.CENTER);
   }

   /**
    * With three-state billing a combo box edits Billed after a double click; otherwise the editor
    * is null and JTable falls back to the default editor for the column class, a check box for
    * Boolean.
    */
   private void setupBillingEditor() {
      DefaultCellEditor cellEditor = null;

      if (properties.allowNonbillable) {
         JComboBox jc = new JComboBox(BilledOptions.CHOICES);
         jc.setFont(properties.getTableFont());
         cellEditor = new DefaultCellEditor(jc);
         cellEditor.setClickCountToStart(2);
      }

      // Found by identifier rather than position, so this works after the user has moved columns.
      TableColumn column = findColumn(columnModel, COL_BILLED);
      column.setCellEditor(cellEditor);
   }

   /**
    * A null or empty description, for example from a cancelled prompt, adds nothing; otherwise
    * addEntry's returned index becomes the selected row and is scrolled into view.
    */
   void addItem() {
      NewItemDialog newItemDialog = new NewItemDialog(frame, projects);
      String description = newItemDialog.promptDescription();
      if (description != null && description.length() > 0) {
         ExpenseItem newItem = new ExpenseItem(project,
            newItemDialog.getDate(),
            description,
            newItemDialog.getAmountCents());
         int row = project.addEntry(newItem);
         selectRow(row, true);
         // Setting the table's selection also fires valueChanged, which calls selectRow again for
         // the same row.
         table.setRowSelectionInterval(row, row);
         table.scrollRectToVisible(table.getCellRect(row, 0, true));
         tableModel.fireTableDataChanged();
         projects.refreshView();
      }
   }

   private boolean confirmDelete() {
      String msg = "Are you sure you want to delete\n" +
         "the item \"" + selectedItem.getLabel() + "\"?  ";
      return MainFrame.confirm(msg, "Confirm Delete");
   }

   /**
    * A completed project blocks deletion with an error dialog; this check runs before the null
    * checks.
    */
   void deleteItem() {
      if (project != null && project.isEnded()) {
         String msg = "The " + properties.projMoniker + " \""
            + project.getName() + "\"\n"
            + "has been marked as completed.\n"
            + "You cannot delete an item unless you first\n"
            + "uncheck the \"Done\" checkbox for this "
            + properties.projMoniker + ".";
         MainFrame.showErrorDialog(msg, properties.projMoniker + " is completed");
         return;
      }
      if (project == null || selectedItem == null) return;
      if (confirmDelete()) {
         project.removeEntry(selectedItem);
         // selectedItem still refers to the removed entry, so refreshSelection looks it up again
         // and clears the selection if the lookup gives a negative index.
         refreshSelection(true);
         projects.refreshView();
      }
   }

   /**
    * An unknown index is ignored, and reselecting the shown project does nothing unless forced.
    * Switching to a different project clears the selection; forcing the same project keeps the
    * selected item if it is still present.
    */
   void selectProject(int projIdx, boolean forceRefresh) {
      Project newProj = projects.getProject(projIdx);
      if (newProj == null) return;
      boolean sameAsCurrent = newProj.isSameProject(project);
      if (sameAsCurrent && !forceRefresh) return;
      projectIndex = projIdx;
      project = newProj;
      refreshSelection(sameAsCurrent);
   }

   void setNote(String desc) {
      if (selectedItem != null)
         selectedItem.setNote(desc);
   }

   /**
    * With refreshing set, the current item keeps its selection if the project still holds it.
    * Otherwise the selection and detail view are cleared, and Add is enabled only when a project
    * is shown.
    */
   private void refreshSelection(boolean refreshing) {
      if (refreshing && project != null && selectedItem != null) {
         selectedRow = project.indexOfEntry(selectedItem);
         tableModel.fireTableDataChanged();
         if (selectedRow < 0) {
            clearSelection(true);
            updateDetails();
         } else
            selectRow(selectedRow, true);
      } else {
         addButton.setEnabled(project != null);
         selectedItem = null;
         if (selectedItem != null) {
            tableModel.fireTableDataChanged();
            selectRow(project.indexOfEntry(selectedItem), false);
         } else {
            clearSelection(false);
            updateDetails();
            tableModel.fireTableDataChanged();
         }
      }
      repaint();
   }

   /**
    * The changes are grouped under valueIsAdjusting, and the anchor is set to -1, so the final
    * selection event reaches valueChanged with a negative anchor and reselects nothing.
    */
   private void clearSelection(boolean updateView) {
      selectedItem = null;
      selectedRow = -1;
      deleteButton.setEnabled(false);
      ListSelectionModel sm = table.getSelectionModel();
      sm.setValueIsAdjusting(true);
      table.clearSelection();
      sm.setAnchorSelectionIndex(-1);
      sm.setValueIsAdjusting(false);
   }

   /**
    * Leaves the panel with no project: the model reports zero rows and both buttons are disabled.
    */
   void reset() {
      clearSelection(true);
      addButton.setEnabled(false);
      projectIndex = -1;
      project = null;
      tableModel.fireTableDataChanged();
      repaint();
   }

   void refresh() {
      tableModel.fireTableDataChanged();
   }

   /**
    * The previous row is repainted because the renderer treats row == selectedRow as focused. The
    * row index maps to an item through getEntryById.
    */
   private void selectRow(int row, boolean setView) {
      int prevSelectedRow = selectedRow;
      selectedRow = row;
      if (prevSelectedRow > -1 && tableModel != null)
         tableModel.fireTableRowsUpdated(prevSelectedRow, prevSelectedRow);

      selectedItem = project.getEntryById(selectedRow);
      deleteButton.setEnabled(true);
      detailView.onTaskUpdated(1);
      updateDetails();
   }

   /**
    * The note and date are pushed only while the detail view's date tab is not selected; with no
    * item both are cleared.
    */
   void updateDetails() {
      if (!detailView.isDateTabSelected()) {
         if (selectedItem == null) {
            detailView.setDateNote(null, null);
         } else {
            detailView.setDateNote(selectedItem.getNote(), selectedItem.getDate());
         }
      }
   }

   /**
    * The stored order lists model indices in view order. For "2,0,1,3,4": at view 0 the model
    * column is 0, not 2, so model column 2 moves to view 0, and the rest then match. A bad token
    * or index stops silently, leaving the columns partly ordered.
    */
   private void restoreColumnOrder() {
      try {
         StringTokenizer st = new StringTokenizer(properties.expensesColOrder, ",");
         int viewcol = 0;
         while (st.hasMoreTokens()) {
            int modelcol = Integer.parseInt(st.nextToken());
            int curview = table.convertColumnIndexToModel(viewcol);
            if (modelcol != curview)
               table.moveColumn(table.convertColumnIndexToView(modelcol),
                  viewcol);
            viewcol++;
         }
      } catch (Exception ex) {
      }
   }

   /**
    * Relies on assignIdentifiers; getColumnIndex throws IllegalArgumentException when no column
    * has the identifier.
    */
   private TableColumn findColumn(TableColumnModel cols, int colIndex) {
      int column = cols.getColumnIndex(new Integer(colIndex));
      return cols.getColumn(column);
   }

   private void assignIdentifiers(TableColumnModel cols) {
      int columnCount = cols.getColumnCount();
      for (int i = 0; i < columnCount; i++) {
         TableColumn col = cols.getColumn(i);
         col.setIdentifier(new Integer(i));
      }
   }

   /**
    * Saved widths are tried first; the fixed defaults apply only when any saved width is rejected.
    */
   private void applyColumnWidths() {
      if (loadColumnWidths())
         return;

      setColumnWidth(columnModel, COL_DATE, 78);
      setColumnWidth(columnModel, COL_DESCRIPTION, 68);
      setColumnWidth(columnModel, COL_AMOUNT, 51);
      setColumnWidth(columnModel, COL_NOTE, 33);
      setColumnWidth(columnModel, COL_BILLED, 36);
   }

   /**
    * Rejects an index outside the model and any width of zero or less, which makes
    * loadColumnWidths fall back to the defaults.
    */
   private boolean setColumnWidth(TableColumnModel cols, int colIndex, int colWidth) {
      if (colIndex < 0 || colWidth <= 0 || colIndex >= cols.getColumnCount())
         return false;
      TableColumn col = cols.getColumn(colIndex);
      if (col == null) return false;
      col.setPreferredWidth(colWidth);
      return true;
   }

   /**
    * Reverses restoreColumnOrder. With Amount dragged first the view order is Amount, Date,
    * Description, Note, Billed, giving "2,0,1,3,4".
    */
   private String serializeColumnOrder() {
      String colOrder = "";
      for (int viewcol = 0; viewcol < COLUMN_COUNT; viewcol++) {
         if (viewcol > 0)
            colOrder += ",";
         colOrder += table.convertColumnIndexToModel(viewcol);
      }
      return colOrder;
   }

   /**
    * Stops at the first rejected width; widths set before that stay until the defaults overwrite
    * them.
    */
   private boolean loadColumnWidths() {
      try {
         if (!setColumnWidth(columnModel, COL_DATE, properties.expensesDateColWidth))
            return false;
         if (!setColumnWidth(columnModel, COL_DESCRIPTION, properties.expensesNameColWidth))
            return false;
         if (!setColumnWidth(columnModel, COL_AMOUNT, properties.expensesAmntColWidth))
            return false;
         if (!setColumnWidth(columnModel, COL_NOTE, properties.expensesNoteColWidth))
            return false;
         if (!setColumnWidth(columnModel, COL_BILLED, properties.expensesBillColWidth))
            return false;
         return true;
      }
      catch (Exception ex) {
         MainFrame.debugLog("Exception in ExpensesPanel.setColsFromProps: " + ex);
         return false;
      }
   }

   /**
    * Widths are read by view position, matching how loadColumnWidths applies them.
    */
   void saveColumnLayout() {
      properties.expensesColOrder = serializeColumnOrder();

      TableColumn col = columnModel.getColumn(COL_DATE);
      if (col != null)
         properties.expensesDateColWidth = col.getPreferredWidth();
      col = columnModel.getColumn(COL_DESCRIPTION);
      if (col != null)
         properties.expensesNameColWidth = col.getPreferredWidth();
      col = columnModel.getColumn(COL_AMOUNT);
      if (col != null)
         properties.expensesAmntColWidth = col.getPreferredWidth();
      col = columnModel.getColumn(COL_NOTE);
      if (col != null)
         properties.expensesNoteColWidth = col.getPreferredWidth();
      col = columnModel.getColumn(COL_BILLED);
      if (col != null)
         properties.expensesBillColWidth = col.getPreferredWidth();
   }

   void refreshBillingColumn() {
      if (properties.allowNonbillable)
         setupBillingEditor();
   }

   /**
    * Intermediate adjusting events and an empty anchor are ignored; the anchor row is used
    * directly as the entry index.
    */
   public void valueChanged(ListSelectionEvent e) {
      if (!(e.getSource() instanceof ListSelectionModel))
         return;
      ListSelectionModel sm = (ListSelectionModel) e.getSource();
      if (sm.getValueIsAdjusting())
         return;
      int numSel = sm.getAnchorSelectionIndex();
      if (numSel < 0)
         return;

      selectRow(numSel, true);
   }

   /**
    * The selection is kept only when the detail view's selected task is the project shown here.
    */
   private void refreshFromCollection() {
      boolean needPrefillSelection = false;
      Project cntx = detailView.getSelectedTask();
      if (cntx != null)
         needPrefillSelection = cntx.isSameProject(project);
      refreshSelection(needPrefillSelection);
   }

   /**
    * The event source says which listener fired: the nonbillable setting rebuilds the Billed
    * editor, and a collection change refreshes the selection.
    */
   public void stateChanged(ChangeEvent e) {
      final Object src = e.getSource();
      if (src instanceof TimeTrackerProperties.AllowNonbillableChangeSource)
         setupBillingEditor();
      else if (src instanceof ProjectCollection)
         refreshFromCollection();
   }

   /**
    * Marks the column whose model index matches the stored sort column, using the stored
    * direction; the Date column (model 0) passes toLeft false and every other column passes true.
    */
   private static class HeaderSortRenderer extends SortableHeaderRenderer {
      private final ExpensesPanel owner;

      HeaderSortRenderer(ExpensesPanel panel) {
         owner = panel;
      }

      public Component getTableCellRendererComponent(JTable table, Object value,
                                                     boolean isSelected, boolean hasFocus, int row, int column) {

         int modelcolumn = table.convertColumnIndexToModel(column);
         boolean toLeft = true;
         if (modelcolumn == 0) toLeft = false;
         configure(table, value,
            modelcolumn == owner.properties.expensesSortColumn,
            owner.properties.expensesPanelSortAscending, toLeft);
         return this;
      }
   }

   /**
    * A null or non-String value gives an empty label. Note and Billed are centered; Date and
    * Description are left-aligned; Amount is styled as not left-aligned.
    */
   private class ExpenseCellRenderer extends LabelCellRenderer {
      ExpenseCellRenderer(JTable table) {
         super(table);
      }

      public Component getTableCellRendererComponent(JTable table, Object value,
                                                     boolean isSelected, boolean hasFocus, int row, int column) {

         JLabel label = createLabel();
         if (value == null || !(value instanceof String))
            return label;

         Color fgcolor = Color.black;
         int colModelIndex = table.convertColumnIndexToModel(column);
         // isRowHighlighted in the model shown always returns false, so the highlight borders are
         // not drawn.
         boolean isHighlighted = tableModel.isRowHighlighted(row);
         if (colModelIndex == COL_BILLED || colModelIndex == COL_NOTE) {
            label.setHorizontalAlignment(JLabel.CENTER);
            if (isHighlighted)
               label.setBorder(new HighlightBorder());
         } else {
            boolean leftAligned = (colModelIndex == COL_DATE || colModelIndex == COL_DESCRIPTION);
            styleLabel(label, leftAligned);
            if (isHighlighted) {
               if (colModelIndex == COL_DATE)
                  label.setBorder(InerTrak.leftCompoundBorder);
               else
                  label.setBorder(InerTrak.rightCompoundBorder);
            }
         }
         // A row counts as focused when the table selects it or when it is the panel's
         // selectedRow.
         boolean focused = isSelected || row == selectedRow;
         styleCell(label, fgcolor, focused, table.getModel().isCellEditable(row, colModelIndex), row);
         label.setText((String) value);
         return label;
      }
   }

   /**
    * Row indices are entry indices in the owner's current project; with no project getRowCount is
    * zero.
    */
   static class ExpenseTableModel extends AbstractTableModel {

      private final ExpensesPanel owner;

      ExpenseTableModel(ExpensesPanel panel) {
         owner = panel;
      }

      boolean isRowHighlighted(int row) {
         return false;
      }

      /**
       * A completed project allows no edits; otherwise only Description, Amount and Billed are
       * editable, and only for rows that map to an entry.
       */
      public boolean isCellEditable(int rowIndex, int columnIndex) {
         if (owner.project != null && owner.project.isEnded())
            return false;

         if (columnIndex != COL_DESCRIPTION && columnIndex != COL_AMOUNT
            && columnIndex != COL_BILLED) {
            return false;
         }
         ExpenseItem exp = owner.project.getEntryById(rowIndex);
         if (exp == null)
            return false;
         return true;
      }

      public int getRowCount() {
         if (owner.project == null) return 0;
         return owner.project.getEntryCount();
      }

      /**
       * Billed is a String holding the three-state text when nonbillable items are allowed, and a
       * Boolean check box otherwise.
       */
      public Class getColumnClass(int columnIndex) {
         if (columnIndex == COL_BILLED) {
            if (owner.properties.allowNonbillable)
               return String.class;
            else
               return Boolean.class;
         } else
            return String.class;
      }

      public int getColumnCount() {
         return COLUMN_COUNT;
      }

      public String getColumnName(int column) {
         switch (column) {
            case COL_DATE:
               return "Date";
            case COL_DESCRIPTION:
               return "Description";
            case COL_AMOUNT:
               return "Amount";
            case COL_NOTE:
               return "Note";
            case COL_BILLED:
               return "Billed";
         }
         // Returned for any index outside the five columns.
         return "??";
      }

      /**
       * Date edits are ignored. Each accepted edit fires a cell update so the row redraws.
       */
      public void setValueAt(Object aValue, int row, int column) {
         if (column == COL_DATE)
            return;

         if (column == COL_DESCRIPTION) {
            if (aValue instanceof String) {
               String desc = (String) aValue;
               // Only trailing spaces are stripped: "Taxi  " becomes "Taxi".
               while (desc.endsWith(" "))
                  desc = desc.substring(0, desc.length() - 1);
               owner.project.getEntryById(row).setLabel(desc);
               fireTableCellUpdated(row, column);
            }
         } else if (column == COL_AMOUNT) {
            if (!(aValue instanceof String))
               return;
            // The text is trimmed and a leading currency symbol is dropped before parsing, so with
            // "$" the input " $12.50 " is parsed as "12.50".
            String sv = ((String) aValue).trim();
            if (sv.startsWith(owner.properties.currencySymbol))
               sv = sv.substring(owner.properties.currencySymbol.length());
            owner.project.getEntryById(row).setAmount(CurrencyParser.parseDecimalToHundredths(sv));
            // Project totals are recalculated and the collection's rows refreshed, because an
            // amount feeds those totals.
            owner.project.recalculateTotals();
            fireTableCellUpdated(row, column);
            owner.projects.refreshRows(false);
         } else if (column == COL_BILLED) {
            ExpenseItem selectedItem = owner.project.getEntryById(row);
            // A Boolean comes from the check box editor and a String from the combo box. The combo
            // text is compared ignoring case; any other string changes nothing but still fires an
            // update.
            if (aValue instanceof Boolean)
               selectedItem.setBilled((Boolean) aValue);
            else if (aValue instanceof String) {
               String billedOption = ((String) aValue).trim().toLowerCase();
               if (billedOption.equalsIgnoreCase("nonbillable"))
                  selectedItem.setBillable(false);
               else if (billedOption.equalsIgnoreCase("billed"))
                  selectedItem.setBilled(true);
               else if (billedOption.equalsIgnoreCase("unbilled"))
                  selectedItem.setBilled(false);
            }
            fireTableCellUpdated(row, column);
            owner.projects.refreshRows(false);
         }
      }

      /**
       * Note shows the affirmative or negative text depending on whether a note exists; Billed
       * shows the not-applicable text for flat-rate projects.
       */
      public Object getValueAt(int rowIndex, int columnIndex) {
         ExpenseItem exp = owner.project.getEntryById(rowIndex);
         switch (columnIndex) {
            case COL_DATE:
               return exp.getDateString();
            case COL_DESCRIPTION:
               return exp.getLabel();
            case COL_AMOUNT:
               return exp.format(true);
            case COL_NOTE:
               if (exp.getNote() == null) return owner.properties.negative;
               else return owner.properties.affirmative;
            case COL_BILLED:
               if (owner.project != null && owner.project.isFlatRate())
                  return owner.properties.naString;
               else {
                  if (owner.properties.allowNonbillable)
                     return exp.getBilledState();
                  else
                     return new Boolean(exp.isBilled());
               }
         }
         return " ???";
      }
   }

   /**
    * Header tooltips are chosen by model index, so they follow a column after it is moved.
    */
   static class ExpenseTable extends BaseTable {
      TimeTrackerProperties properties;

      ExpenseTable(TableModel model, TimeTrackerProperties properties) {
         super(model);
         this.properties = properties;
      }

      protected JTableHeader createDefaultTableHeader() {
         return new JTableHeader(columnModel) {
            public String getToolTipText(MouseEvent e) {
               Point p = e.getPoint();
               int index = columnModel.getColumnIndexAtX(p.x);
               if (index < 0)
                  return null;
               int realIndex = columnModel.getColumn(index).getModelIndex();
               switch (realIndex) {
                  case COL_DATE:
                     return TooltipText.DATE_HEADER;
                  case COL_DESCRIPTION:
                     return "Double-click on the name to edit it";
                  case COL_AMOUNT:
                     return "Double-click on the amount to edit it";
                  case COL_NOTE:
                     return null;
                  case COL_BILLED:
                     // The Billed tooltip appears only when the double-click combo editor is in
                     // use.
                     if (properties.allowNonbillable)
                        return "Double-click to change the billed setting";
                     else
                        return null;
                  default:
                     return null;
               }
            }
         };
      }
   }

}

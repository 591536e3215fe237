/*
 * Shows the current project's expense items in a five-column table, with buttons to add and delete
 * items, and keeps that table in step with the shared tracker data. The constructor only registers
 * listeners, so initComponents must run before any change event arrives, because refresh and the
 * selection code use the buttons and table it builds. Project switches and data-change events go
 * through refresh, which either restores the selection of curItem or clears it. Row clicks reach
 * setSelection through valueChanged, which records curItem and curSelectedRow and pushes that
 * item's note text to the parent details panel. Column order and widths are read from the
 * properties object at build time and written back by saveMyColumnInfo.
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
import javax.swing.SwingConstants;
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
	 * Model column indices; the table model, renderers and header tooltips all switch on these
	 * values rather than on view positions.
	 */
	static final int DATE_COL = 0, NAME_COL = 1, AMNT_COL = 2, NOTE_COL = 3, BILL_COL = 4;

	private static final int NUM_COLUMNS = 5;

	private JFrame parentFrame;
	private DetailsPanel parentDetailsPanel;

	private JTable taDetails;
	private ExpensesTableModel myTableModel;
	private TableColumnModel myColumnModel;

	private JPanel topPanel, buttonPanel;
	private ChangeableButton bNewItem, bDeleteItem;

	private TimeTrackerData ttData;
	private TimeTrackerProperties ttProps;
	private ProjectInfo curProjInfo;
	private int curProjRowNum;

	/**
	 * curItem and curSelectedRow together describe the selection; a row of -1 means nothing is
	 * selected.
	 */
	private ExpenseItem curItem;
	private int curSelectedRow = -1;

	/**
	 * Registering here means data and non-billable changes are delivered to stateChanged, which
	 * calls into components that only exist after initComponents.
	 */
	ExpensesPanel(JFrame frame, DetailsPanel detailsPanel, TimeTrackerData data) {
		parentFrame = frame;
		parentDetailsPanel = detailsPanel;

		ttData = data;
		ttProps = ttData.getProperties();

		ttData.addChangeListener(this);
		ttProps.addAllowNonbillableListener(this);
	}

	/**
	 * Both buttons start disabled: Add is enabled by refresh once a project is set, and Delete by
	 * setSelection once a row is chosen.
	 */
	void initComponents() {
		bNewItem = ttData.makeButton("Add Item", "new_item.gif", "Add a new expense item");
		bNewItem.addActionListener(newItemListener);
		bNewItem.setEnabled(false);

		bDeleteItem = ttData.makeButton("Delete Item", "delete_item.gif", "Delete the highlighted item");
		bDeleteItem.addActionListener(deleteItemListener);
		bDeleteItem.setEnabled(false);

		// Five grid columns with only three children keeps each button at a fifth of the grid's
		// width instead of stretching it.
		JPanel innerButtonPanel = new JPanel(new GridLayout(0, 5, 5, 0));
		innerButtonPanel.setBorder(new EmptyBorder(5, 5, 3, 5));
		innerButtonPanel.add(bNewItem);
		innerButtonPanel.add(bDeleteItem);
		innerButtonPanel.add(new JPanel());
		buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(innerButtonPanel, BorderLayout.WEST);
		topPanel = new JPanel(new BorderLayout());
		topPanel.add(buttonPanel, BorderLayout.CENTER);

		myTableModel = new ExpensesTableModel();
		taDetails = new ExpensesTable(myTableModel, ttProps);
		taDetails.setDefaultRenderer(String.class, new StringCellRenderer(taDetails));
		taDetails.getTableHeader().addMouseListener(tableHeaderMouseListener);
		taDetails.getTableHeader().setDefaultRenderer(new MyHeaderRenderer());

		ListSelectionModel tableSelectionModel = taDetails.getSelectionModel();
		tableSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableSelectionModel.addListSelectionListener(this);

		myColumnModel = taDetails.getColumnModel();
		// Identifiers must be set before setColumnOrder and makeBillCellEditor, because
		// getModelColumn finds columns by their Integer identifier.
		setColumnIds(myColumnModel);
		setColumnOrder();
		setColumnWidths();

		if (ttProps.allowNonbillable) {
			makeBillCellEditor();
		}

		JScrollPane spDetails = new JScrollPane(taDetails,
				JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		spDetails.getViewport().setBackground(Color.white);
		spDetails.setPreferredSize(taDetails.getPreferredSize());

		// Enforces a minimum preferred width of 250 pixels, so a narrow set of saved column widths
		// cannot shrink the panel below that.
		Dimension dim = spDetails.getPreferredSize();
		if (dim.width < 250) {
			dim.width = 250;
			spDetails.setPreferredSize(dim);
		}

		setLayout(new BorderLayout());
		add(topPanel, BorderLayout.NORTH);
		add(spDetails, BorderLayout.CENTER);
	}

	/**
	 * When non-billable items are off, the editor stays null; JTable then falls back to the
	 * default editor for the column class, which getColumnClass reports as Boolean, so a checkbox
	 * is used instead of the combo box.
	 */
	private void makeBillCellEditor() {
		DefaultCellEditor billCellEditor = null;
		if (ttProps.allowNonbillable) {
			JComboBox cmBillTerms = new JComboBox(InstElement.BILL_TERMS);
			cmBillTerms.setFont(ttProps.getUserTableFont());
			billCellEditor = new DefaultCellEditor(cmBillTerms);
			// Two clicks to start editing means a single click on the cell only selects the row.
			billCellEditor.setClickCountToStart(2);
		}

		TableColumn billColumn = getModelColumn(myColumnModel, BILL_COL);
		billColumn.setCellEditor(billCellEditor);
	}

	/**
	 * A null or empty name from the dialog is treated as a cancel and nothing is added.
	 */
	void addNewItem() {
		NewExpenseItemDialog itemDialog = new NewExpenseItemDialog(parentFrame, ttData);
		String itemName = itemDialog.showMe();
		if (itemName != null && itemName.length() > 0) {
			ExpenseItem newItem = new ExpenseItem(curProjInfo, itemDialog.getDate(),
					itemName, itemDialog.getAmount());
			// addExpenseItem returns the row index where the item landed, which is used both to
			// select the row and to scroll it into view.
			int newRow = curProjInfo.addExpenseItem(newItem);
			setSelection(newRow, true);
			// Selecting the row in the table also fires valueChanged, which calls setSelection
			// again for the same row.
			taDetails.setRowSelectionInterval(newRow, newRow);

			taDetails.scrollRectToVisible(taDetails.getCellRect(newRow, 0, true));

			myTableModel.fireTableDataChanged();
			ttData.dataChanged();
		}
	}

	private boolean confirmDelete() {
		String msg = "Are you sure you want to delete\nthe item \""
				+ curItem.getExpenseName() + "\"?  ";
		return MainFrame.showConfirmDialog(msg, "Confirm Delete");
	}

	/**
	 * Deletion is refused for a project marked done, before any confirmation is shown.
	 */
	void deleteItem() {
		if (curProjInfo != null && curProjInfo.isDone()) {
			MainFrame.showUserWarning("The " + ttProps.projMoniker + " \""
					+ curProjInfo.getProjectName() + "\"\n"
					+ "has been marked as completed.\n"
					+ "You cannot delete an item unless you first\n"
					+ "uncheck the \"Done\" checkbox for this " + ttProps.projMoniker + ".",
					ttProps.projMoniker + " is completed");
			return;
		}

		if (curProjInfo != null && curItem != null && confirmDelete()) {
			curProjInfo.softDeleteExpenseItem(curItem);
			curItem = null;
			// With curItem already null, refresh takes its clearing path, so no row is selected
			// afterwards.
			refresh(true);
			ttData.dataChanged();
		}
	}

	/**
	 * The project is looked up by its row number; an unknown row is ignored, and the same project
	 * is reloaded only when forceUpdate is set.
	 */
	void setProject(int which, boolean forceUpdate) {
		ProjectInfo projInfo = ttData.getProjectInfo(which);
		if (projInfo == null) {
			return;
		}

		boolean sameProject = projInfo.equals(curProjInfo);

		if (sameProject && !forceUpdate) {
			return;
		}

		curProjRowNum = which;
		curProjInfo = projInfo;
		// Passing sameProject lets a forced reload of the current project keep its selected item
		// instead of clearing it.
		refresh(sameProject);
	}

	void setItemNoteText(String noteText) {
		if (curItem != null) {
			curItem.setNoteText(noteText);
		}
	}

	/**
	 * Two paths: for the same project with a selected item, the item's index is found again, since
	 * sorting or edits may have moved it, and it is reselected; otherwise the selection is dropped
	 * and the Add button follows whether a project is set.
	 */
	private void refresh(boolean sameProject) {

		if (sameProject && curProjInfo != null && curItem != null) {

			curSelectedRow = curProjInfo.findIndexOfThisExpenseItem(curItem);
			myTableModel.fireTableDataChanged();
			setSelection(curSelectedRow, true);
		} else {

			bNewItem.setEnabled(curProjInfo != null);

			curItem = null;

			if (curItem != null) {
				myTableModel.fireTableDataChanged();
				setSelection(curProjInfo.findIndexOfThisExpenseItem(curItem), false);
			} else {
				clearSelection(false);
				showNoteTextForSelection();

				myTableModel.fireTableDataChanged();
			}
		}

		repaint();
	}

	private void clearSelection(boolean saveNote) {

		curItem = null;
		curSelectedRow = -1;

		bDeleteItem.setEnabled(false);

		// With the adjusting flag set, valueChanged ignores the events that clearSelection fires.
		// Once the flag is reset, valueChanged skips the anchor row because it is no longer
		// selected, so no item is selected again.
		taDetails.getSelectionModel().setValueIsAdjusting(true);
		taDetails.clearSelection();
		taDetails.getSelectionModel().setValueIsAdjusting(false);
	}

	/**
	 * With curProjInfo null the model reports zero rows, so the firing below empties the table.
	 */
	void clearTable() {

		clearSelection(true);
		bNewItem.setEnabled(false);

		curProjRowNum = -1;
		curProjInfo = null;
		myTableModel.fireTableDataChanged();
		repaint();
	}

	void redrawTable() {
		myTableModel.fireTableDataChanged();
	}

	/**
	 * The previous row is repainted because the renderer highlights curSelectedRow even when the
	 * table's own selection differs.
	 */
	private void setSelection(int selectionModelRow, boolean saveNoteText) {

		int prevSelectedRow = curSelectedRow;
		curSelectedRow = selectionModelRow;

		if (prevSelectedRow > -1 && myTableModel != null) {
			myTableModel.fireTableRowsUpdated(prevSelectedRow, prevSelectedRow);
		}

		curItem = curProjInfo.getExpenseItem(curSelectedRow);
		bDeleteItem.setEnabled(true);
		// Switches the parent's notes tab to index 1 so the item's note is the one shown.
		parentDetailsPanel.setNotesTabIndex(1);

		showNoteTextForSelection();
	}

	/**
	 * Note text is pushed only while the dates tab is not active; with no item selected, the
	 * parent receives nulls.
	 */
	void showNoteTextForSelection() {
		if (! parentDetailsPanel.isDatesTabActive()) {
			if (curItem == null) {
				parentDetailsPanel.setItemNoteText(null, null);
			} else {
				parentDetailsPanel.setItemNoteText(curItem.getNoteText(), curItem.getStringDateShort());
			}
		}
	}

	/**
	 * expensesColOrder lists model indices in view order, for example "1,0,2,3,4": at idx 0 the
	 * wanted model column 1 sits at view 1, so it is moved to view 0. A malformed token ends the
	 * loop, leaving the columns handled so far in place.
	 */
	private void setColumnOrder() {

		try {
			StringTokenizer st = new StringTokenizer(ttProps.expensesColOrder, ",");
			int idx = 0;
			while (st.hasMoreTokens()) {
				int col = Integer.parseInt(st.nextToken());

				if (col != taDetails.convertColumnIndexToModel(idx)) {
					taDetails.moveColumn(taDetails.convertColumnIndexToView(col), idx);
				}

				idx++;
			}
		} catch (Exception exp) {}
	}

	/**
	 * Looks a column up by its identifier, set by setColumnIds to its model index, so the result
	 * does not depend on where the column has been dragged.
	 */
	private TableColumn getModelColumn(TableColumnModel columnModel, int modelColumnIndex) {
		return columnModel.getColumn(columnModel.getColumnIndex(new Integer(modelColumnIndex)));
	}

	// Each column's identifier is its model index, so it can be found after reordering
	private void setColumnIds(TableColumnModel myColumnModel) {
		int numColumns = myColumnModel.getColumnCount();
		for (int col = 0; col < numColumns; col++) {
			myColumnModel.getColumn(col).setIdentifier(new Integer(col));
		}
	}

	/**
	 * Saved widths are used only if all five are valid; otherwise every column gets the fixed
	 * defaults.
	 */
	private void setColumnWidths() {

		if (setColsFromProps()) {
			return;
		}

		setColumnWidth(myColumnModel, DATE_COL, 78);
		setColumnWidth(myColumnModel, NAME_COL, 68);
		setColumnWidth(myColumnModel, AMNT_COL, 51);
		setColumnWidth(myColumnModel, NOTE_COL, 33);
		setColumnWidth(myColumnModel, BILL_COL, 36);
	}

	/**
	 * Returns false for an out-of-range index or a width of zero or less, for example a width
	 * never saved, which sends setColsFromProps to the defaults.
	 */
	private boolean setColumnWidth(TableColumnModel columnModel, int viewColumn, int width) {

		if (viewColumn < 0 || width <= 0 || viewColumn >= columnModel.getColumnCount()) {
			return false;
		}

		TableColumn column = columnModel.getColumn(viewColumn);
		if (column == null) {
			return false;
		}

		column.setPreferredWidth(width);

		return true;
	}

	/**
	 * Writes the model index at each view position, the same format setColumnOrder reads; after
	 * dragging Description first the result is "1,0,2,3,4".
	 */
	private String makeColumnOrderString() {
		String columnOrder = "";
		for (int col = 0; col < NUM_COLUMNS; col++) {
			if (col > 0) {
				columnOrder += ",";
			}
			columnOrder += taDetails.convertColumnIndexToModel(col);
		}
		return columnOrder;
	}

	/**
	 * Widths are applied one column at a time; if a later column fails, setColumnWidths overwrites
	 * the ones already set with the defaults.
	 */
	private boolean setColsFromProps() {
		try {
			if (! setColumnWidth(myColumnModel, DATE_COL, ttProps.expensesDateColWidth)) {
				return false;
			}
			if (! setColumnWidth(myColumnModel, NAME_COL, ttProps.expensesNameColWidth)) {
				return false;
			}
			if (! setColumnWidth(myColumnModel, AMNT_COL, ttProps.expensesAmntColWidth)) {
				return false;
			}
			if (! setColumnWidth(myColumnModel, NOTE_COL, ttProps.expensesNoteColWidth)) {
				return false;
			}
			if (! setColumnWidth(myColumnModel, BILL_COL, ttProps.expensesBillColWidth)) {
				return false;
			}
		} catch (Exception exp) {
			MainFrame.debugOut("Exception in ExpensesPanel.setColsFromProps: " + exp);
			return false;
		}
		return true;
	}

	/**
	 * Widths are read by view position, and setColsFromProps applies them by view position after
	 * setColumnOrder has restored the order, so each width goes back to the same slot.
	 */
	void saveMyColumnInfo() {

		ttProps.expensesColOrder = makeColumnOrderString();

		TableColumn column = myColumnModel.getColumn(DATE_COL);
		if (column != null) {
			ttProps.expensesDateColWidth = column.getPreferredWidth();
		}

		column = myColumnModel.getColumn(NAME_COL);
		if (column != null) {
			ttProps.expensesNameColWidth = column.getPreferredWidth();
		}

		column = myColumnModel.getColumn(AMNT_COL);
		if (column != null) {
			ttProps.expensesAmntColWidth = column.getPreferredWidth();
		}

		column = myColumnModel.getColumn(NOTE_COL);
		if (column != null) {
			ttProps.expensesNoteColWidth = column.getPreferredWidth();
		}

		column = myColumnModel.getColumn(BILL_COL);
		if (column != null) {
			ttProps.expensesBillColWidth = column.getPreferredWidth();
		}
	}

	/**
	 * Rebuilding the bill editor gives its combo box the current user table font.
	 */
	void setFontAgain() {
		if (ttProps.allowNonbillable) {
			makeBillCellEditor();
		}
	}

	private ActionListener newItemListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				addNewItem();
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "EP.nIL", ExpensesPanel.this);
			}
		}
	};

	private ActionListener deleteItemListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				deleteItem();
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "EP.dIL", ExpensesPanel.this);
			}
		}
	};

	/**
	 * A single header click sorts by that column: ascending for a new column, or the opposite of
	 * the current direction when it is already the sort column.
	 */
	private MouseListener tableHeaderMouseListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			try {
				if (curProjInfo != null && e.getClickCount() == 1) {
					TableColumnModel columnModel = taDetails.getColumnModel();
					int viewColumn = columnModel.getColumnIndexAtX(e.getX());
					int modelColumn = taDetails.convertColumnIndexToModel(viewColumn);
					if (modelColumn > -1) {
						boolean ascending = true;
						if (ttProps.expensesSortColumn == modelColumn) {
							ascending = ! ttProps.expensesPanelSortAscending;
						}
						curProjInfo.sortExpensesByColumn(modelColumn, ascending);
						// Sorting moves rows, so the selected item's index is found again; if it
						// cannot be found, the selection is cleared.
						curSelectedRow = curProjInfo.findIndexOfThisExpenseItem(curItem);
						if (curSelectedRow < 0) {
							clearSelection(true);
						} else {
							myTableModel.fireTableRowsUpdated(curSelectedRow, curSelectedRow);
						}
						taDetails.getTableHeader().repaint();
					}
				}

			} catch (Throwable exp) {
				InerTrak.logMajorError(exp, "EP.tHML", ExpensesPanel.this);
			}
		}
	};

	/**
	 * Draws every header as editable except Date, and marks the current sort column and direction.
	 */
	private class MyHeaderRenderer extends SortIndicatingHeaderCellRenderer {

		MyHeaderRenderer() {
			super();
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean
				isSelected, boolean hasFocus, int row, int column) {

			int modelCol = table.convertColumnIndexToModel(column);

			boolean isEditable = true;
			switch (modelCol) {
				case DATE_COL:
					isEditable = false;
					break;
			}

			setCellAttributes(table, value, modelCol == ttProps.expensesSortColumn,
					ttProps.expensesPanelSortAscending, isEditable);

			return this;
		}
	}

	/**
	 * Builds a new label for each cell; null or non-String values get an empty label, and Boolean
	 * bill values are drawn by the table's own renderer.
	 */
	private class StringCellRenderer extends ColorStringCellRenderer {

		StringCellRenderer(JTable table) {
			super(table);
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			JLabel lCell = makeCellLabel();

			if (value == null || ! (value instanceof String)) {
				return lCell;
			}

			Color textColor = Color.black;
			int modelCol = table.convertColumnIndexToModel(column);

			boolean sortKeyChanged = myTableModel.sortKeyChanged(row);
			switch (modelCol) {
				case BILL_COL:
				case NOTE_COL:
					lCell.setHorizontalAlignment(SwingConstants.CENTER);
					if (sortKeyChanged) {
						lCell.setBorder(new SimpleLineBorder());
					}
					break;
				default:
					// The true flag is passed for Date and Description only; Amount gets false.
					setCellAlignment(lCell, (modelCol == DATE_COL || modelCol == NAME_COL));
					if (sortKeyChanged) {
						if (modelCol == DATE_COL) {
							lCell.setBorder(InerTrak.LEFT_PAD_TOP_LINE_BORDER);
						} else {
							lCell.setBorder(InerTrak.RIGHT_PAD_TOP_LINE_BORDER);
						}
					}
					break;
			}

			// Rows are highlighted when selected or equal to curSelectedRow, and editability is
			// checked with the model column so it does not depend on view order.
			setCellColors(lCell, textColor, (isSelected || row == curSelectedRow),
					table.getModel().isCellEditable(row, modelCol), row);

			lCell.setText((String) value);

			return lCell;
		}
	}

	/**
	 * Reads every value straight from curProjInfo, so the panel must fire a change after it
	 * replaces the project or alters its item list.
	 */
	private class ExpensesTableModel extends AbstractTableModel {

		/**
		 * A project marked done makes every cell read-only; otherwise only Description, Amount and
		 * Billed can be edited, and only for a row that has an item.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			if (curProjInfo != null && curProjInfo.isDone()) {
				return false;
			}

			if (columnIndex != NAME_COL
					&& columnIndex != AMNT_COL
					&& columnIndex != BILL_COL) {
				return false;
			}

			ExpenseItem item = curProjInfo.getExpenseItem(rowIndex);
			if (item == null) {
				return false;
			}

			return true;
		}

		public int getRowCount() {
			if (curProjInfo == null) {
				return 0;
			}
			return curProjInfo.getNumExpenseItems();
		}

		/**
		 * The bill column is text for flat-rate projects (shown as n/a) and when non-billable
		 * items are allowed (term names); otherwise Boolean, so JTable shows a checkbox.
		 */
		public Class getColumnClass(int columnIndex) {
			if (columnIndex == BILL_COL) {
				if ((curProjInfo != null && curProjInfo.isFlatRate())
						|| ttProps.allowNonbillable) {
					return String.class;
				} else {
					return Boolean.class;
				}
			} else {
				return String.class;
			}
		}

		public int getColumnCount() {
			return NUM_COLUMNS;
		}

		public String getColumnName(int column) {
			switch (column) {
				case DATE_COL:
					return "Date";
				case NAME_COL:
					return "Description";
				case AMNT_COL:
					return "Amount";
				case NOTE_COL:
					return "Note";
				case BILL_COL:
					return "Billed";
			}
			return "??";
		}

		/**
		 * Date edits are ignored. Trailing spaces are removed from names, so "Taxi  " becomes
		 * "Taxi".
		 */
		public void setValueAt(Object value, int row, int col) {
			if (col == DATE_COL) {
			} else if (col == NAME_COL) {
				if (value instanceof String) {
					String newName = (String)value;
					while (newName.endsWith(" ")) {
						newName = newName.substring(0, newName.length() - 1);
					}
					ExpenseItem item = curProjInfo.getExpenseItem(row);
					item.setExpenseName(newName);
					fireTableCellUpdated(row, col);
					ttData.dataChanged(false);
				}
			} else if (col == AMNT_COL) {
				if (value instanceof String) {
					// A leading currency symbol is removed before parsing; with the symbol "$", "
					// $12.50 " becomes "12.50". The project totals are recomputed because they
					// depend on this amount.
					String amntStr = ((String)value).trim();
					if (amntStr.startsWith(ttProps.currencySymbol)) {
						amntStr = amntStr.substring(ttProps.currencySymbol.length());
					}
					ExpenseItem item = curProjInfo.getExpenseItem(row);
					item.setExpenseAmount(TimeMgmt.moneyStrToNum(amntStr));
					curProjInfo.recomputeTotals();
					fireTableCellUpdated(row, col);
					ttData.dataChanged(false);
				}
			} else if (col == BILL_COL) {
				ExpenseItem item = curProjInfo.getExpenseItem(row);
				// A Boolean comes from the checkbox and sets the billed flag; a String comes from
				// the combo box and is matched to a term ignoring case. An unknown term changes
				// nothing, but the cell is still refreshed.
				if (value instanceof Boolean) {
					Boolean boolValue = (Boolean)value;
					item.setBilled(boolValue);
				} else if (value instanceof String) {
					String term = (String) value;
					term = term.trim().toLowerCase();
					if (term.equalsIgnoreCase("nonbillable")) {
						item.setBillable(false);
					} else if (term.equalsIgnoreCase("billed")) {
						item.setBilled(true);
					} else if (term.equalsIgnoreCase("unbilled")) {
						item.setBilled(false);
					}
				}
				fireTableCellUpdated(row, col);
				ttData.dataChanged(false);
			}
		}

		public Object getValueAt(int row, int column) {
			ExpenseItem item = curProjInfo.getExpenseItem(row);
			switch (column) {
				case DATE_COL:
					return item.getStringDateWithDay();
				case NAME_COL:
					return item.getExpenseName();
				case AMNT_COL:
					return item.getMoneyString(true);
				case NOTE_COL:
					// The Note column only shows whether the item has a note, using the yes and no
					// words from the properties.
					if (item.getNoteText() == null) {
						return ttProps.negative;
					}
					return ttProps.affirmative;
				case BILL_COL:
					if (curProjInfo != null && curProjInfo.isFlatRate()) {
						return ttProps.naString;
					}
					if (ttProps.allowNonbillable) {
						return item.getBillStateTerm();
					}
					return new Boolean(item.isBilled());
			}
			return " ???";
		}

		boolean sortKeyChanged(int row) {
			return false;
		}
	}

	/**
	 * Reacts only once the selection has settled, and uses the anchor row only while it is still
	 * selected.
	 */
	public void valueChanged(ListSelectionEvent e) {

		if (e.getSource() instanceof ListSelectionModel) {
			ListSelectionModel selectionModel = (ListSelectionModel)e.getSource();
			if (!selectionModel.getValueIsAdjusting()) {
				int selectionIndex = selectionModel.getAnchorSelectionIndex();
				if (selectionIndex > -1 && selectionModel.isSelectedIndex(selectionIndex)) {
					setSelection(selectionIndex, true);
				}
			}
		}
	}

	/**
	 * The project shown by the parent details panel is compared with this panel's project, so a
	 * data change for the same project keeps the selected item.
	 */
	private void handleDataChange() {
		boolean sameProject = false;
		ProjectInfo projInfo = parentDetailsPanel.getCurProjectInfo();
		if (projInfo != null) {
			sameProject = projInfo.equals(curProjInfo);
		}
		refresh(sameProject);
	}

	/**
	 * Routes by event source: the non-billable switch rebuilds the bill editor, and tracker data
	 * changes reload the table.
	 */
	public void stateChanged(ChangeEvent evt) {
		Object obj = evt.getSource();
		if (obj instanceof TimeTrackerProperties.AllowNonbillableChangeEvent) {
			makeBillCellEditor();
		} else if (obj instanceof TimeTrackerData) {
			handleDataChange();
		}
	}

	/**
	 * Supplies per-column header tooltips; the bill column hint is shown only when non-billable
	 * items are allowed, since only then is it edited by double-click.
	 */
	static class ExpensesTable extends InerTrakTable {

		TimeTrackerProperties ttProps;

		ExpensesTable(TableModel model, TimeTrackerProperties ttProps) {
			super(model);
			this.ttProps = ttProps;
		}

		protected JTableHeader createDefaultTableHeader() {

			return new JTableHeader(columnModel) {
				public String getToolTipText(MouseEvent e) {

					Point p = e.getPoint();
					// A point outside every column gives -1, so no tooltip is shown there.
					int viewColumn  = columnModel.getColumnIndexAtX(p.x);
					if (viewColumn < 0)
						return null;
					int modelColumn = columnModel.getColumn(viewColumn).getModelIndex();
					switch (modelColumn) {
						case DATE_COL:
							return ProjectListPanel.SORT_TOOL_TIP;
						case NAME_COL:
							return "Double-click on the name to edit it";
						case AMNT_COL:
							return "Double-click on the amount to edit it";
						case NOTE_COL:
							return null;
						case BILL_COL:
							if (ttProps.allowNonbillable) {
								return "Double-click to change the billed setting";
							}
							return null;
						default:
							return null;
					}
				}
			};
		}
	}
}

/*
 * Shows the tracker's time entries in a single-selection table backed by DateListTableModel, with
 * check boxes that toggle total rows, total breakdowns and flat-rate projects, and header clicks
 * that re-sort. Data-change and owner-column events from ttData and ttProps, and tab-change
 * events, all arrive through stateChanged. The model is rebuilt right away only when this panel is
 * the selected tab; otherwise only the dataHasChanged flag is set. curSelectedRow is shared by the
 * listeners and the cell renderer, and it is saved and restored around every operation that
 * reorders rows. Column widths and order are read from ttProps at build time and written back by
 * saveMyColumnInfo.
 */
package com.jalrilia.ttdesk;

import com.app.print.PrintPreview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

final class DateListPanel extends JPanel implements ChangeListener, ListSelectionListener, PrintablePanel {

	/**
	 * Used by StringCellRenderer only for rows where the model reports a sort-key change while
	 * totals are hidden.
	 */
	private final static Border SORT_KEY_CHANGE_RIGHT_BORDER = InerTrak.RIGHT_PAD_TOP_LINE_BORDER;

	private final static Border SORT_KEY_CHANGE_LEFT_BORDER = new CompoundBorder(
			new SimpleLineBorder(), InerTrak.LEFT_PAD_BORDER);

	private JFrame parentFrame;
	private TimeTrackerData ttData;
	private TimeTrackerProperties ttProps;

	private InerTrakTable taDateList;
	private DateListTableModel dateListTableModel;

	private JToggleButton cbTotals;
	private JToggleButton cbBreakdowns;
	private JToggleButton cbIncludeFlatRates;

	private boolean dataHasChanged = true;
	/**
	 * Makes the first data-change event copy the check-box states from the properties; later
	 * events skip that step.
	 */
	private boolean firstDataChange = true;

	/**
	 * Display row index of the current selection, or -1 when nothing is selected; the renderer
	 * highlights this row even when the table reports it as not selected.
	 */
	private int curSelectedRow = -1;

	private boolean isActivePane = false;

	/**
	 * True only while printMe runs, so that total rows in no-color mode render with a white
	 * background instead of light gray.
	 */
	private boolean printingInProgress = false;

	private PrintPreview printer = null;

	private PageSetupDialog pageSetupDialog = null;

	/**
	 * Toggling totals adds or removes rows, so the selected row is saved first and its new index
	 * is looked up afterwards. Breakdowns only apply while totals are shown, so turning totals off
	 * also clears the breakdown property and unchecks its box.
	 */
	private ActionListener totalListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				dateListTableModel.saveRow(curSelectedRow);
				dateListTableModel.toggleIncludeTotals();
				cbBreakdowns.setEnabled(ttProps.detailsIncludeTotals);
				if (!ttProps.detailsIncludeTotals) {
					ttProps.dateViewShowTotalBreakdowns = false;
					cbBreakdowns.setSelected(false);
				}
				curSelectedRow = dateListTableModel.getIndexOfSavedRow();
			} catch (Throwable exp) {
				InerTrak.logMajorError(exp, "DLP.tL", DateListPanel.this);
			}
		}
	};

	private ActionListener breakdownsListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				dateListTableModel.toggleShowBreakdowns();
			} catch (Throwable exp) {
				InerTrak.logMajorError(exp, "DLP.bL", DateListPanel.this);
			}
		}
	};

	private ActionListener includeFlatRatesListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				dateListTableModel.toggleFlatRates(taDateList);
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "DLP.iFRL", DateListPanel.this);
			}
		}
	};

	/**
	 * Only single clicks sort; a click outside any column gives -1 and does nothing. Clicking the
	 * current sort column flips the direction; any other column sorts ascending. Example: sorted
	 * on model column 2 ascending, clicking column 2 gives descending, and clicking column 4 gives
	 * ascending. The view index from the click is converted to a model index, so this still works
	 * after columns are dragged.
	 */
	private MouseListener tableHeaderMouseListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			taDateList.setCursor(InerTrak.WAIT_CURSOR);
			try {
				if (e.getClickCount() == 1) {
					TableColumnModel columnModel = taDateList
							.getColumnModel();
					int viewColumn = columnModel.getColumnIndexAtX(e.getX());
					int column = taDateList.convertColumnIndexToModel(viewColumn);
					if (column > -1) {
						// If they are clicking on the current sort column,
						// toggle.
						// If they are clicking on a new column, go to ascending
						boolean ascending = true;
						if (ttProps.detailsSortColumn == column) {
							ascending = !ttProps.detailsSortAscending;
						}

						// The selection is cleared and the saved row's new index is restored after
						// sorting, so the highlight follows the same entry rather than the same
						// position.
						taDateList.clearSelection();
						dateListTableModel.saveRow(curSelectedRow);
						dateListTableModel.sortByColumn(column, ascending);
						curSelectedRow = dateListTableModel.getIndexOfSavedRow();

						// The header is repainted so MyHeaderRenderer redraws the sort indicator
						// from ttProps.
						taDateList.getTableHeader().repaint();
					}
				}
			} catch (Throwable exp) {
				InerTrak.logMajorError(exp, "DLP.tHML", DateListPanel.this);
			} finally {
				taDateList.setCursor(InerTrak.DEFAULT_CURSOR);
			}
		}
	};

	/**
	 * Converts the view column to a model index before comparing it with detailsSortColumn, so the
	 * indicator stays on the right column after reordering.
	 */
	class MyHeaderRenderer extends SortIndicatingHeaderCellRenderer {
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			int modelCol = table.convertColumnIndexToModel(column);
			setCellAttributes(table, value,
					modelCol == ttProps.detailsSortColumn,
					ttProps.detailsSortAscending, false);
			return this;
		}
	}

	class StringCellRenderer extends ColorStringCellRenderer {

		StringCellRenderer(JTable table) {
			super(table);
		}

		/**
		 * The sort-key separator border is used only when totals are hidden; otherwise plain
		 * padding is returned.
		 */
		private Border getRightBorder(int row, boolean sortKeyChanged) {
			if (!ttProps.detailsIncludeTotals && sortKeyChanged)
				return SORT_KEY_CHANGE_RIGHT_BORDER;
			return InerTrak.RIGHT_PAD_BORDER;
		}

		private Border getLeftBorder(int row, boolean sortKeyChanged) {
			if (!ttProps.detailsIncludeTotals && sortKeyChanged)
				return SORT_KEY_CHANGE_LEFT_BORDER;
			return InerTrak.LEFT_PAD_BORDER;
		}

		/**
		 * Alignment and border are chosen by model column: 6 is centered, 0, 1, 2 and 7 are
		 * left-aligned, and 3, 4 and 5 are right-aligned. A null or non-String value yields an
		 * empty label with default settings.
		 */
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			JLabel lCell = makeCellLabel();
			lCell.setHorizontalAlignment(JLabel.LEFT);
			if (value != null && value instanceof String) {
				int modelCol = table.convertColumnIndexToModel(column);
				boolean sortKeyChanged = dateListTableModel.sortKeyChanged(row);
				if (modelCol == 6) {
					lCell.setHorizontalAlignment(JLabel.CENTER);
					lCell.setBorder(getRightBorder(row, sortKeyChanged));
				} else if (modelCol == 0 || modelCol == 1 || modelCol == 2
						|| modelCol == 7) {
					lCell.setHorizontalAlignment(JLabel.LEFT);
					lCell.setBorder(getLeftBorder(row, sortKeyChanged));
				} else if (modelCol == 3 || modelCol == 4 || modelCol == 5) {
					lCell.setHorizontalAlignment(JLabel.RIGHT);
					lCell.setBorder(getRightBorder(row, sortKeyChanged));
				}
				// Total rows get a gray background instead of the model's text color. In no-color
				// mode they also get a top-line border that replaces the alignment border chosen
				// above.
				if (ttProps.detailsIncludeTotals && 
						dateListTableModel.isDisplayRowATotalRow(row)) {
					if (ttProps.useColor)
						lCell.setBackground(MY_MEDIUM_GRAY);
					else {
						lCell.setBackground(
								printingInProgress ? Color.white : MY_LIGHT_GRAY);
						lCell.setBorder(InerTrak.RIGHT_PAD_TOP_LINE_BORDER);
					}
					// Here column is a view index, so this right-aligns the cell just left of
					// model column 3 or 5 as currently displayed. Example: in the default order,
					// model column 3 is at view 3, so view column 2 is right-aligned.
					if (column == table.convertColumnIndexToView(3) - 1 ||
							column == table.convertColumnIndexToView(5) - 1)
						lCell.setHorizontalAlignment(JLabel.RIGHT);
				} else {
					// Ordinary rows take their text color from the model and are highlighted when
					// selected or when they match curSelectedRow.
					Color textColor = dateListTableModel.getTextColorAt(row);
					setCellColors(lCell, textColor, (isSelected || row == curSelectedRow),
							true, row);
				}
				lCell.setText((String) value);
			}
			return lCell;
		}
	}

	/**
	 * ttProps comes from ttData. The panel registers for data and owner-column changes before its
	 * components exist, so events must not arrive until initComponents has run.
	 */
	DateListPanel(JFrame parentFrame, TimeTrackerData ttData) {
		super();
		this.parentFrame = parentFrame;
		this.ttData = ttData;
		ttProps = ttData.getProperties();
		ttData.addChangeListener(this);
		ttProps.addShowOwnerColListener(this);
		initComponents();
	}

	private void initComponents() {

		cbTotals = new JCheckBox("Show Totals  ");
		cbTotals.addActionListener(totalListener);

		cbBreakdowns = new JCheckBox("Show Totals Breakdowns     ");
		cbBreakdowns.addActionListener(breakdownsListener);
		cbBreakdowns.setToolTipText(getBreakdownsToolTip());

		JPanel cbPanel = new JPanel(new FlowLayout());
		cbPanel.add(cbTotals);
		cbPanel.add(cbBreakdowns);

		cbIncludeFlatRates = new JCheckBox("Include flat rate projects");
		cbIncludeFlatRates.addActionListener(includeFlatRatesListener);
		cbPanel.add(cbIncludeFlatRates);

		JPanel topLeftPanel = new JPanel(new BorderLayout());
		topLeftPanel.setBorder(Utils.newUntitledBorder(2, 4, 2, 4));
		topLeftPanel.add(cbPanel, BorderLayout.WEST);

		JPanel topPanel = new JPanel(new BorderLayout());
		topPanel.setBorder(new EmptyBorder(0, 0, 6, 0));
		topPanel.add(topLeftPanel, BorderLayout.WEST);

		dateListTableModel = new DateListTableModel(ttData);
		taDateList = new InerTrakTable(dateListTableModel);
		taDateList.setDefaultRenderer(String.class, new StringCellRenderer(
				taDateList));
		taDateList.getTableHeader().addMouseListener(tableHeaderMouseListener);
		taDateList.getTableHeader().setToolTipText(
				ProjectListPanel.SORT_TOOL_TIP);
		taDateList.getTableHeader().setDefaultRenderer(new MyHeaderRenderer());

		ListSelectionModel tableSelectionModel = taDateList
				.getSelectionModel();
		tableSelectionModel
				.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableSelectionModel.addListSelectionListener(this);

		// Gives the model the table's column model, which is created only after the table exists.
		dateListTableModel.setColumnModel(taDateList.getColumnModel());

		JScrollPane spDateView = new JScrollPane(taDateList);
		spDateView.getViewport().setBackground(Color.white);

		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(5, 5, 5, 5));
		add(topPanel, BorderLayout.NORTH);
		add(spDateView, BorderLayout.CENTER);
		// Widths are set before the saved order is applied. At this point view and model indexes
		// match, so the model column numbers passed to setColumnWidth address the right columns.
		setColumnWidths();
		setColumnOrder();
	}
	
	/**
	 * Saved widths are used only if every one of them applies. Any failure falls back to the
	 * built-in defaults, which overwrite widths already applied; the owner column gets a width
	 * only when it is shown.
	 */
	private void setColumnWidths() {
		if (setColsFromProps())
			return;
		setColumnWidth(0, 90);
		setColumnWidth(1, 150);
		setColumnWidth(2, 150);
		setColumnWidth(3, 200);
		setColumnWidth(4, 50);
		setColumnWidth(5, 120);
		setColumnWidth(6, 54);
		if (ttProps.isOwnerColumnShown())
			setColumnWidth(7, 70);
	}

	/**
	 * Returns false for an out-of-range index or a width of zero or less, so a single stored zero
	 * width makes setColsFromProps reject all saved widths.
	 */
	private boolean setColumnWidth(int col, int width) {
		if (col < 0 || width <= 0 || col >= taDateList.getColumnCount())
			return false;
		TableColumn column = taDateList.getColumnModel()
				.getColumn(col);
		if (column == null)
			return false;
		column.setPreferredWidth(width);
		return true;
	}

	private boolean setColsFromProps() {
		try {
			if (!setColumnWidth(0, ttProps.dateViewDateColWidth))
				return false;
			if (!setColumnWidth(1, ttProps.dateViewProjColWidth))
				return false;
			if (!setColumnWidth(2, ttProps.dateViewClntColWidth))
				return false;
			if (!setColumnWidth(3, ttProps.dateViewTimeColWidth))
				return false;
			if (!setColumnWidth(4, ttProps.dateViewRateColWidth))
				return false;
			if (!setColumnWidth(5, ttProps.dateViewMoneyColWidth))
				return false;
			if (!setColumnWidth(6, ttProps.dateViewBillColWidth))
				return false;
			if (ttProps.isOwnerColumnShown() && 
					!setColumnWidth(7, ttProps.dateViewOwnrColWidth))
				return false;
		} catch (Exception exp) {
			MainFrame.debugOut("Exception in DateView.setColsFromProps: " + exp);
			return false;
		}
		return true;
	}

	/**
	 * The order string is saved first. Each width is then read by model index, converted to the
	 * column's current view position, so dragged columns keep their own widths.
	 */
	void saveMyColumnInfo() {
		ttProps.dateViewColOrder = makeColumnOrderString();
		TableColumnModel myColumnModel = taDateList.getColumnModel();
		if (myColumnModel == null)
			return;
		TableColumn column = myColumnModel.getColumn(
				taDateList.convertColumnIndexToView(0));
		if (column != null)
			ttProps.dateViewDateColWidth = column.getPreferredWidth();
		column = myColumnModel.getColumn(taDateList.convertColumnIndexToView(1));
		if (column != null)
			ttProps.dateViewProjColWidth = column.getPreferredWidth();
		column = myColumnModel.getColumn(taDateList.convertColumnIndexToView(2));
		if (column != null)
			ttProps.dateViewClntColWidth = column.getPreferredWidth();
		column = myColumnModel.getColumn(taDateList.convertColumnIndexToView(3));
		if (column != null)
			ttProps.dateViewTimeColWidth = column.getPreferredWidth();
		column = myColumnModel.getColumn(taDateList.convertColumnIndexToView(4));
		if (column != null)
			ttProps.dateViewRateColWidth = column.getPreferredWidth();
		column = myColumnModel.getColumn(taDateList.convertColumnIndexToView(5));
		if (column != null)
			ttProps.dateViewMoneyColWidth = column.getPreferredWidth();
		column = myColumnModel.getColumn(taDateList.convertColumnIndexToView(6));
		if (column != null)
			ttProps.dateViewBillColWidth = column.getPreferredWidth();
		if (ttProps.isOwnerColumnShown()) {
			column = myColumnModel.getColumn(taDateList.convertColumnIndexToView(7));
			if (column != null)
				ttProps.dateViewOwnrColWidth = column.getPreferredWidth();
		}
	}

	/**
	 * The token at position idx names the model column that belongs at view position idx, and it
	 * is moved there if it is not already in place. Example: with "0,2,1", view 1 holds model 1
	 * rather than 2, so model 2's view column is moved to 1. Out-of-range tokens are skipped but
	 * still advance idx. A parse error stops the loop and keeps the moves already made.
	 */
	private void setColumnOrder() {
		try {
			StringTokenizer st = new StringTokenizer(ttProps.dateViewColOrder, ",");
			int idx = 0;
			while (st.hasMoreTokens()) {
				int col = Integer.parseInt(st.nextToken());
				if (col < taDateList.getColumnCount() && 
						col != taDateList.convertColumnIndexToModel(idx)) {
					taDateList.moveColumn(taDateList.convertColumnIndexToView(col), idx);
				}
				idx++;
			}
		} catch (Exception exp) {
			MainFrame.debugOut("Exception caught in DateListPanel.setColumnOrder: " + exp);
		}
	}

	/**
	 * Writes the model index shown at each view position, comma-separated. Example: with columns 1
	 * and 2 swapped it gives "0,2,1,3,4,5,6". If the table shows fewer columns than the model has,
	 * trailing entries are empty, which StringTokenizer skips when reading the string back.
	 */
	private String makeColumnOrderString() {
		String columnOrder = "";
		for (int col = 0; col < dateListTableModel.getColumnCount(); col++) {
			if (col > 0)
				columnOrder += ",";
			if (col < taDateList.getColumnCount())
				columnOrder += taDateList.convertColumnIndexToModel(col);
		}
		return columnOrder;
	}
	
	/**
	 * The printer and the dialog are created on first use and reused after that.
	 */
	public void doPageSetup() {
		if (printer == null)
			printer = Utils.getPrinter();
		if (pageSetupDialog == null)
			pageSetupDialog = new PageSetupDialog(parentFrame, printer, ttProps);
		pageSetupDialog.setVisible(true);
	}

	/**
	 * The finally block resets the flag even if printing throws, so on-screen rendering returns to
	 * normal.
	 */
	public void printMe() {
		if (printer == null)
			printer = Utils.getPrinter();
		printingInProgress = true;
		try {
			taDateList.printMe(printer);
		} finally {
			printingInProgress = false;
		}
	}

	/**
	 * Adjusting events are ignored. The anchor index becomes the current row, and a negative
	 * anchor leaves curSelectedRow negative without repainting anything. The previous row is
	 * repainted so its highlight, which the renderer takes from curSelectedRow, is cleared.
	 */
	public void valueChanged(ListSelectionEvent e) {
		try {
			if (!(e.getSource() instanceof ListSelectionModel))
				return;
			ListSelectionModel selectionModel = (ListSelectionModel)e.getSource();
			if (selectionModel.getValueIsAdjusting())
				return;
			int prevSelectedRow = curSelectedRow;
			curSelectedRow = selectionModel.getAnchorSelectionIndex();
			if (curSelectedRow < 0)
				return;
			if (prevSelectedRow > -1 && dateListTableModel != null)
				dateListTableModel.fireTableRowsUpdated(
						prevSelectedRow, prevSelectedRow);
		} catch (Throwable th) {
			InerTrak.logMajorError(th, "DLP.vC", this);
		}
	}

	/**
	 * The nonbillable part is included only when the properties allow nonbillable time, so the
	 * tooltip is rebuilt on each refresh.
	 */
	private String getBreakdownsToolTip() {
		String retStr = "Total time will be broken down as: total | billed | unbilled";
		if (ttProps.allowNonbillable)
			retStr += " | nonbillable";
		return retStr;
	}

	/**
	 * Becoming the selected tab always rebuilds the model and recomputes time and money totals,
	 * whether or not data changed.
	 */
	private void handleTabChange(JTabbedPane tabbedPane) {
		if (tabbedPane.getSelectedComponent().equals(this)) {
			isActivePane = true;
			dataHasChanged = false;
			dateListTableModel.init(taDateList);
			cbBreakdowns.setToolTipText(getBreakdownsToolTip());
			dateListTableModel.computeTimeAndMoneyTotals(true, true);
		} else {
			isActivePane = false;
		}
	}

	/**
	 * When the panel is active the model is rebuilt at once; otherwise only the flag is set. The
	 * breakdowns box is set from the saved value only when totals enable it.
	 */
	private void handleDataChange() {
		if (isActivePane) {
			dateListTableModel.init(taDateList);
			dateListTableModel.computeTimeAndMoneyTotals(
					true, true);
			cbBreakdowns.setToolTipText(getBreakdownsToolTip());
		} else {
			dataHasChanged = true;
		}
		if (firstDataChange) {
			firstDataChange = false;
			cbTotals.setSelected(ttData.getProperties().
					detailsIncludeTotals);
			cbIncludeFlatRates.setSelected(ttData.getProperties().
					dateViewShowFlatRates);
			cbBreakdowns.setEnabled(ttData.getProperties().
					detailsIncludeTotals);
			if (cbBreakdowns.isEnabled())
				cbBreakdowns.setSelected(ttData.getProperties().
						dateViewShowTotalBreakdowns);
		}
	}

	private void handleOwnerColChange() {
		dateListTableModel.showOwnerColChanged();
	}

	/**
	 * Events are routed by source type, and any error is logged here rather than passed back to
	 * the caller.
	 */
	public void stateChanged(ChangeEvent evt) {
		try {
			Object obj = evt.getSource();
			if (obj instanceof TimeTrackerData)
				handleDataChange();
			else if (obj instanceof JTabbedPane)
				handleTabChange((JTabbedPane)obj);
			else if (obj instanceof TimeTrackerProperties.ShowOwnerColChangeEvent) {
				handleOwnerColChange();
			}
		} catch (Throwable th) {
			InerTrak.logMajorError(th, "DLP.sC", this);
		}
	}
}

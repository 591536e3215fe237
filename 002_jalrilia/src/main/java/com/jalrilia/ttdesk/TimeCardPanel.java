/*
 * Shows a timecard: a table of time entries filtered by a date range, client, project and,
 * optionally, owner. Checkboxes control subtotals, money columns, non-billable dates and flat-rate
 * projects, and the panel can print the table under a free-text message. Data, font, tab and
 * date-button events all come in through stateChanged, and most paths end in makeAndShow.
 * makeAndShow copies the current selections into the shared properties object and re-initialises
 * the table model, keeping the selected row across the rebuild through saveRow and
 * getIndexOfSavedRow. Column widths and order, dates, filter names and the message text are read
 * from the properties at construction and written back by saveMyColumnInfo and saveDialogSettings.
 */
package com.jalrilia.ttdesk;

import com.app.print.ComponentGroup;
import com.app.print.ScaledComponentPanel;
import com.app.print.PrintPreview;
import com.app.print.TablePrinter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * stateChanged tells its event sources apart by their type, so one listener serves the data
 * object, the font properties, the tab pane and the date buttons.
 */
class TimeCardPanel extends JPanel implements ChangeListener,
	ListSelectionListener, PrintablePanel, ClientProjectCombo.ComboBoxListener {

	/**
	 * Owner window for the date pickers and the page setup dialog.
	 */
	private JFrame	parentFrame;

	private TimeTrackerData ttData;
	TimeTrackerProperties ttProps;
	private JPanel msgPanel;
	private JTextArea msgArea;
	private JToggleButton cbTotals;
	private JToggleButton cbIncludeMoney;
	private JToggleButton cbIncludeNonbillable;
	private JToggleButton cbIncludeFlatRates;
	InerTrakTable taTimeCard;
	TimeCardTableModel timeCardTableModel;
	private DateButton bLoDate;
	private DateButton bHiDate;
	private JPanel ownerPanel;
	private JComboBox cmOwnerList;
	private ClientProjectCombo clientProjectCombo;
	private JButton bMarkBilled;
	private ClientInfo[] clientList;

	/**
	 * Display-row index of the selected row, or -1 when there is none. The renderers highlight
	 * this row even when the JTable selection has been cleared, for example while a header click
	 * re-sorts the rows.
	 */
	int curSelectedRow = -1;

	/**
	 * Starts true, is set again when data changes while this tab is hidden, and is cleared by
	 * refresh.
	 */
	private boolean dataHasChanged = true;
	/**
	 * The checkboxes are synced from the stored properties only on the first data-change event.
	 */
	private boolean firstDataChange = true;
	private boolean isActivePane = false;
	/**
	 * True only while printMe runs; the renderers then paint total rows white instead of light
	 * gray when colour is off.
	 */
	private boolean printingInProgress = false;

	/**
	 * Both are created on first use by doPageSetup or printMe and are reused afterwards.
	 */
	private PrintPreview printer = null;
	private PageSetupDialog pageSetupDialog = null;

	/**
	 * Converts the view column to a model column, so the sort indicator stays on the sorted column
	 * after the user drags columns around.
	 */
	class MyHeaderRenderer extends SortIndicatingHeaderCellRenderer {
		public Component getTableCellRendererComponent(JTable table,
			Object value, boolean isSelected, boolean hasFocus,
			int row, int column) {
			int modelCol = table.convertColumnIndexToModel(column);
			setCellAttributes(table, value,
				modelCol == ttProps.timeCardSortColumn,
				ttProps.timeCardSortAscending, false);
			return this;
		}
	}

	/**
	 * Renderer component for the wrapping note cell; it remembers its row so that validate can set
	 * that row's height.
	 */
	class TableCellTextArea extends JTextArea {
		int row;

		TableCellTextArea(int rowIndex) {
			super();
			row = rowIndex;
		}

		public void validate() {
			super.validate();
			// grow the table row to fit the wrapped text
			if (getText().length() > 0) {
				int newHeight = (int) getPreferredSize().getHeight();
				// setRowHeight resizes and repaints the table, so it is called only when the
				// wrapped text needs a different height.
				if (newHeight != taTimeCard.getRowHeight(row)) {
					taTimeCard.setRowHeight(row, newHeight);
				}
			}
		}
	}

	/**
	 * Model column 4 is drawn as a wrapping text area; every other column is drawn as a label, and
	 * a non-String value leaves the label blank.
	 */
	class StringCellRenderer extends ColorStringCellRenderer {
		StringCellRenderer(JTable table) {
			super(table);
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus,
				int row, int column) {
			Color textColor;
			int modelCol = table.convertColumnIndexToModel(column);
			if (modelCol == 4) {
				return makeTextAreaCell(row, isSelected, value);
			} else {
				JLabel lCell = makeCellLabel();
				lCell.setHorizontalAlignment(SwingConstants.LEFT);
				if (value != null && value instanceof String) {
					setCellAlignment(lCell, (modelCol == 0 || modelCol == 1 ||
						modelCol == 2 || modelCol == 4 || modelCol == 7));
					if (timeCardTableModel.isDisplayRowATotalRow(row)) {
						if (ttProps.useColor) {
							lCell.setBackground(MY_MEDIUM_GRAY);
						} else {
							lCell.setBackground((printingInProgress) ?
										Color.white : MY_LIGHT_GRAY);
							lCell.setBorder(InerTrak.RIGHT_PAD_TOP_LINE_BORDER);
						}
						// Right-aligns the cell one view position left of the time column (model
						// 3) or the money column (model 6) on total rows. For example, if the time
						// column sits at view 3, the label at view 2 is right-aligned so that it
						// lies next to the total.
						if (column == table.convertColumnIndexToView(3)-1 ||
								column == table.convertColumnIndexToView(6)-1) {
							lCell.setHorizontalAlignment(SwingConstants.RIGHT);
						}
					} else {
						// Ordinary rows take a per-row text colour from the model and are
						// highlighted when selected or when they match curSelectedRow.
						textColor = timeCardTableModel.getTextColorAt(row);
						setCellColors(lCell, textColor,
							(isSelected || row == curSelectedRow), true, row);
					}
					lCell.setText((String) value);
				}
				return lCell;
			}
		}

		/**
		 * Builds a fresh text area on each call, wrapping at word boundaries in the user's table
		 * font. Its total-row and colour handling matches the label path.
		 */
		private Component makeTextAreaCell(int row, boolean isSelected,
				Object value) {
			Color textColor;
			JTextArea taCell = new TableCellTextArea(row);
			taCell.setLineWrap(true);
			taCell.setWrapStyleWord(true);
			taCell.setFont(ttProps.getUserTableFont());
			taCell.setOpaque(true);
			if (timeCardTableModel.isDisplayRowATotalRow(row)) {
				if (ttProps.useColor) {
					taCell.setBackground(MY_MEDIUM_GRAY);
				} else {
					taCell.setBackground((printingInProgress) ?
										Color.white : MY_LIGHT_GRAY);
					taCell.setBorder(InerTrak.RIGHT_PAD_TOP_LINE_BORDER);
				}
			} else {
				textColor = timeCardTableModel.getTextColorAt(row);
				setCellColors(taCell, textColor,
						 (isSelected || row == curSelectedRow), true, row);
			}
			if (value != null && value instanceof String) {
				String str = (String) value;
				// An empty note leaves the text area empty, so validate does not change that row's
				// height.
				if (str.length() > 0) {
					taCell.setText(str);
				}
			}
			return taCell;
		}
	}

	/**
	 * The panel registers for font and data changes before its widgets exist; handleDataChange can
	 * only be called safely once initComponents has run.
	 */
	TimeCardPanel(JFrame parentFrame, TimeTrackerData ttData) {
		this.parentFrame = parentFrame;
		this.ttData = ttData;
		this.ttProps = ttData.getProperties();
		ttProps.addFontChangeListener(this);
		ttData.addChangeListener(this);

		initComponents();
		// Saved dates are restored only when present; otherwise the date buttons keep their own
		// defaults.
		if (ttProps.timeCardFromDate != null) {
			bLoDate.setDate(TimeMgmt.ymdStringToDate(ttProps.timeCardFromDate),
			 	false);
		}
		if (ttProps.timeCardToDate != null) {
			bHiDate.setDate(TimeMgmt.ymdStringToDate(ttProps.timeCardToDate),
				false);
		}
	}

	/**
	 * Builds a top area (checkbox row, then the date range with the mark-billed button, the client
	 * and project combos and the owner combo), the message area below it, and the table in a
	 * scroll pane that fills the centre.
	 */
	private void initComponents() {
		bLoDate = new DateButton(this, parentFrame, "Select Start Date"); 
		bHiDate = new DateButton(this, parentFrame, "Select End Date");

		clientProjectCombo = new ClientProjectCombo(ttData, this, false);
		GridBagLayout2 gridbag = new GridBagLayout2();
		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.add(bLoDate, BorderLayout.WEST);
		buttonPanel.add(new JLabel("  thru  "), BorderLayout.CENTER);
		buttonPanel.add(bHiDate, BorderLayout.EAST);
		
		bMarkBilled = ttData.makeButton(" Mark Dates as Billed... ",
			"Mark all dates on this timecard as billed");
		bMarkBilled.addActionListener(markAsBilledListener);
		JPanel markBilledPanel = new JPanel();
		markBilledPanel.setBorder(new EmptyBorder(5, 0, 0, 0));
		markBilledPanel.add(bMarkBilled);
		JPanel button2Panel = new JPanel(new BorderLayout());
		button2Panel.add(buttonPanel, BorderLayout.NORTH);
		button2Panel.add(markBilledPanel, BorderLayout.CENTER);

		JPanel comboPanel = new JPanel(gridbag);
		gridbag.startTable(comboPanel, 2);
		gridbag.eastNext(new JLabel(ttProps.clntMoniker + ": "));
		gridbag.centeredNext(clientProjectCombo.getClientComboBox());
		gridbag.eastNext(new JLabel(ttProps.projMoniker + ": "));
		gridbag.centeredNext(clientProjectCombo.getProjectComboBox());
		comboPanel.setBorder(new EmptyBorder(0, 20, 0, 0));
		JPanel outerComboPanel = new JPanel(new BorderLayout());
		outerComboPanel.add(comboPanel, BorderLayout.NORTH);

		cmOwnerList = new JComboBox();
		cmOwnerList.addItemListener(comboBoxChangeListener);
		ownerPanel = new JPanel(new BorderLayout());
		ownerPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
		ownerPanel.add(new JLabel("Owner: "), BorderLayout.WEST);
		ownerPanel.add(cmOwnerList, BorderLayout.CENTER);
		// The owner combo's visibility is decided here once; later calls re-check
		// isOwnerColumnShown before using the combo.
		if (!ttProps.isOwnerColumnShown()) {
			ownerPanel.setVisible(false);
		}

		// Real checkboxes are stored in JToggleButton fields, which is all the panel needs for
		// setSelected and setEnabled.
		cbTotals = new JCheckBox("Show Subtotals");
		cbTotals.addActionListener(totalListener);
		JPanel totalsPanel = new JPanel();
		totalsPanel.setBorder(Utils.newUntitledBorder(0, 0, 0, 0));
		totalsPanel.add(cbTotals);

		cbIncludeMoney = 
			new JCheckBox("Include Rate and " + ttProps.currencySymbol + " columns");
		cbIncludeMoney.addActionListener(includeMoneyListener);
		JPanel includeMoneyPanel = new JPanel();
		includeMoneyPanel.setBorder(Utils.newUntitledBorder(0, 0, 0, 0));
		includeMoneyPanel.add(cbIncludeMoney);

		cbIncludeNonbillable = new JCheckBox("Include non-billable dates");
		cbIncludeNonbillable.addActionListener(includeNonbillableListener);
		JPanel includeNonbillablePanel = new JPanel();
		includeNonbillablePanel.setBorder(Utils.newUntitledBorder(0, 0, 0, 0));
		includeNonbillablePanel.add(cbIncludeNonbillable);

		cbIncludeFlatRates = new JCheckBox("Include flat rate projects");
		cbIncludeFlatRates.addActionListener(includeFlatRatesListener);
		JPanel includeFlatRatesPanel = new JPanel();
		includeFlatRatesPanel.setBorder(Utils.newUntitledBorder(0, 0, 0, 0));
		includeFlatRatesPanel.add(cbIncludeFlatRates);

		JPanel checkBoxPanelWest = new JPanel(new FlowLayout());
		checkBoxPanelWest.add(totalsPanel);
		checkBoxPanelWest.add(includeMoneyPanel);
		checkBoxPanelWest.add(includeFlatRatesPanel);
		checkBoxPanelWest.add(includeNonbillablePanel);
		JPanel checkBoxPanel = new JPanel(new BorderLayout());
		checkBoxPanel.add(checkBoxPanelWest, BorderLayout.WEST);

		JPanel topRow2PanelWest = new JPanel();
		topRow2PanelWest.setLayout(new BoxLayout(topRow2PanelWest,
			BoxLayout.X_AXIS));
		topRow2PanelWest.add(button2Panel);
		topRow2PanelWest.add(outerComboPanel);
		topRow2PanelWest.add(ownerPanel);

		JPanel topRow2Panel = new JPanel(new BorderLayout());
		topRow2Panel.add(topRow2PanelWest, BorderLayout.WEST);

		JPanel topMainPanel = new JPanel();
		topMainPanel.setLayout(new BoxLayout(topMainPanel, BoxLayout.Y_AXIS));
		topMainPanel.add(checkBoxPanel);
		topMainPanel.add(topRow2Panel);

		// Whatever is typed here is saved to the properties and printed above the table when it is
		// not empty.
		msgArea = new JTextArea(4, 40);
		msgArea.setText(ttProps.timeCardText);
		msgArea.setMargin(new Insets(2,5,2,5));
		msgArea.setLineWrap(true);
		msgArea.setWrapStyleWord(true);
		msgArea.setFont(ttProps.getUserTableFont());
		msgPanel = new JPanel(new BorderLayout());
		msgPanel.add(msgArea, BorderLayout.CENTER);
		JPanel outerMsgPanel = new JPanel(new BorderLayout());
		outerMsgPanel.setBorder(Utils.newUntitledBorder(2, 2, 2, 2));
		outerMsgPanel.add(msgPanel, BorderLayout.CENTER);
		JPanel upperPanel = new JPanel(new BorderLayout());
		upperPanel.add(topMainPanel, BorderLayout.NORTH);
		upperPanel.add(outerMsgPanel, BorderLayout.SOUTH);

		timeCardTableModel = new TimeCardTableModel(ttData);
		taTimeCard = new InerTrakTable(timeCardTableModel);

		taTimeCard.setDefaultRenderer(String.class,
			new StringCellRenderer(taTimeCard));
		taTimeCard.getTableHeader().addMouseListener(tableHeaderMouseListener);
		taTimeCard.getTableHeader().setToolTipText(ProjectListPanel.SORT_TOOL_TIP);
		taTimeCard.getTableHeader().setDefaultRenderer(new MyHeaderRenderer());
		ListSelectionModel tableSelectionModel = taTimeCard.getSelectionModel();
		tableSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableSelectionModel.addListSelectionListener(this);

		timeCardTableModel.setColumnModel(taTimeCard.getColumnModel());
		JScrollPane spSummary = new JScrollPane(taTimeCard);
		spSummary.getViewport().setBackground(Color.white);
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(5,5,5,5));
		add(upperPanel, BorderLayout.NORTH);
		add(spSummary, BorderLayout.CENTER);
		// Widths are applied before the columns are reordered, while view positions still equal
		// model indices, because setColumnWidth looks columns up by view position.
		setColumnWidths();
		// The default order puts the note column (model 4) last, after the rate and money columns.
		if (ttProps.timeCardColOrder == null ||
			ttProps.timeCardColOrder.length() == 0) {
			ttProps.timeCardColOrder = "0,1,2,3,5,6,4";
		}
		setColumnOrder();
	}
	
	/**
	 * Uses the stored widths when all of them apply. Otherwise it falls back to fixed defaults,
	 * and any default whose column the model lacks is skipped.
	 */
	private void setColumnWidths() {
		if (setColumnsFromProps()) {
			return;
		}

		setColumnWidth(0, 80);
		setColumnWidth(1, 150);
		setColumnWidth(2, 150);
		setColumnWidth(3, 40);
		setColumnWidth(5, 60);
		setColumnWidth(6, 60);
		setColumnWidth(4, 210);
	}

	/**
	 * Returns false for a negative index, an index at or beyond the model's column count, or a
	 * width of zero or less, such as a width that was never stored.
	 */
	private boolean setColumnWidth(int col, int width) {
		if (col < 0 || width <= 0 || col >= timeCardTableModel.getColumnCount()) {
			return false;
		}
		TableColumn column =
			taTimeCard.getColumnModel().getColumn(col);    
		if (column == null) {
			return false;
		}
		column.setPreferredWidth(width);
		return true;
	}

	/**
	 * Any failed width or exception returns false, so setColumnWidths then overwrites whatever
	 * widths were already set with its defaults.
	 */
	private boolean setColumnsFromProps() {
		try {
			if (!setColumnWidth(0, ttProps.timeCardDateColWidth)) {
				return false;
			}
			if (!setColumnWidth(1, ttProps.timeCardProjColWidth)) {
				return false;
			}
			if (!setColumnWidth(2, ttProps.timeCardClntColWidth)) {
				return false;
			}
			if (!setColumnWidth(3, ttProps.timeCardTimeColWidth)) {
				return false;
			}
			if (!setColumnWidth(4, ttProps.timeCardNoteColWidth)) {
				return false;
			}
			// A model with only five columns has no rate or money columns, so success at this
			// point is complete.
			if (timeCardTableModel.getColumnCount() <= 5) {
				return true;
			}
			if (!setColumnWidth(5, ttProps.timeCardRateColWidth)) {
				return false;
			}
			if (!setColumnWidth(6, ttProps.timeCardMoneyColWidth)) {
				return false;
			}
			return true;
		} catch (Exception exp) {
			MainFrame.debugOut("Exception in TimeCardPanel.setColumnsFromProps: " + exp);
			return false;
		}
	}

	/**
	 * For each token, the model column now at view position idx is compared with the wanted one,
	 * and the wanted column is moved there. Example: "0,1,2,3,5,6,4" on the natural order moves
	 * view 5 to 4, giving 0,1,2,3,5,4,6, then view 6 to 5, giving 0,1,2,3,5,6,4.
	 */
	private void setColumnOrder() {
		try {
			StringTokenizer st =
				new StringTokenizer(ttProps.timeCardColOrder, ",");
			int idx = 0;
			while (st.hasMoreTokens()) {
				int col = Integer.parseInt(st.nextToken());
				// A bad token or a missing column throws; the exception is logged and the walk
				// stops, leaving the moves made so far in place.
				if (col != taTimeCard.convertColumnIndexToModel(idx)) {
					taTimeCard.moveColumn(
						taTimeCard.convertColumnIndexToView(col), idx);
				}
				idx++;
			}
		} catch (Exception exp) {
			MainFrame.debugOut("Exception caught in TimeCardPanel.setColumnOrder: "
							+ exp);
		}
	}

	private void toggleNonbillable() {
		ttProps.timeCardIncludeNonbillable =
			!ttProps.timeCardIncludeNonbillable;
		makeAndShow();
	}

	private void toggleFlatRates() {
		ttProps.timeCardIncludeFlatRates = 
			!ttProps.timeCardIncludeFlatRates;
		makeAndShow();
	}

	/**
	 * makeComboBoxes already ends in makeAndShow, so a refresh reloads the table twice, the second
	 * time after the date labels are redrawn.
	 */
	private void refresh() {
		dataHasChanged = false;
		makeComboBoxes();
		bLoDate.reShowLabel();
		bHiDate.reShowLabel();
		makeAndShow();
	}

	/**
	 * Called back by ClientProjectCombo when the client or project selection changes.
	 */
	public void handleComboBoxChange() {
		makeAndShow();
	}

	/**
	 * Saves the selected row, reloads the model for the current dates, client, project set and
	 * owner, recomputes the totals, and then restores the selected row's new index.
	 */
	private void makeAndShow() {
		// While the combo is rebuilding its lists, each intermediate selection would call back
		// here, so those reloads are skipped.
		if (clientProjectCombo.isDoingBlockChange()) {
			return;
		}
		ttProps.timeCardCmClientName = clientProjectCombo.getSelectedClientName();
		ttProps.timeCardCmProjectName = clientProjectCombo.getSelectedProjectName();
		// Index 0 is the padded "all owners" entry, which is stored as a null owner name meaning
		// no owner filter.
		if (ttProps.isOwnerColumnShown() && cmOwnerList != null &&
				cmOwnerList.getSelectedIndex() > 0) {
			ttProps.timeCardCmOwnerName = (String) cmOwnerList.getSelectedItem();
		} else {
			ttProps.timeCardCmOwnerName = null;
		}
		// Must run before init, which rebuilds the rows; getIndexOfSavedRow afterwards gives the
		// same entry's new position.
		timeCardTableModel.saveRow(curSelectedRow);
		timeCardTableModel.init(taTimeCard, bLoDate.getDate(), bHiDate.getDate(),
			clientProjectCombo.getSelectedClientId(),
			clientProjectCombo.getSelectedProjectSet(),
			ttProps.timeCardCmOwnerName);
		timeCardTableModel.computeTimeAndMoneyTotals(true);
		curSelectedRow = timeCardTableModel.getIndexOfSavedRow();
	}
	
	/**
	 * Rebuilds the client, project and owner lists, restoring the saved selections where they
	 * still exist, then reloads the table.
	 */
	private void makeComboBoxes() {
		// Padding for the "all owners" entry scales with the panel width; an 800-pixel-wide panel
		// gives 20.
		int maxNameWidth = getWidth()/40;
		clientProjectCombo.makeClientComboBox(ttProps.timeCardCmClientName);
		clientProjectCombo.makeProjectComboBox(ttProps.timeCardCmProjectName);
		if (ttProps.isOwnerColumnShown()) {
			// Adding the first item selects it, and makeAndShow then clears the stored owner name.
			String savedOwnerName = ttProps.timeCardCmOwnerName;
			cmOwnerList.removeAllItems();
			cmOwnerList.addItem(Utils.blankPad("all owners", maxNameWidth));
			String[] ownerNames = ttData.getOwnerData().getOwnerNameList();
			int i;
			for (i = 0; i < ownerNames.length; i++) {
				cmOwnerList.addItem(ownerNames[i]);
			}
			// On a non-editable JComboBox, a name that is no longer in the list is ignored, so the
			// first entry stays selected.
			if (savedOwnerName != null) {
				cmOwnerList.setSelectedItem(savedOwnerName);
			}
		}
		makeAndShow();
	}

	private boolean confirmMarkAsBilled() {
		String msg = "This command will mark all the dates shown\n" +
						"on this timecard as billed. The timecard will\n" +
						"be erased, and you will no longer be able to see\n" +
						"or print it.\n" +
						"This command is not undoable.\n\n" +
						"Are you sure you want to proceed?";
		return MainFrame.showConfirmDialog(msg, "Confirm Mark as Billed");
	}

	/**
	 * Nothing is changed unless the user confirms; afterwards the table is reloaded from the
	 * updated data.
	 */
	private void markAsBilled() {
		if (confirmMarkAsBilled()) {
			timeCardTableModel.markInstancesAsBilled();
			makeAndShow();
		}
	}

	/**
	 * Changing the selection fires a DESELECTED event for the old item as well, so only SELECTED
	 * events trigger a reload.
	 */
	private ItemListener comboBoxChangeListener = new ItemListener() {
		public void itemStateChanged(ItemEvent e) {
			try {
				if (e.getStateChange() == ItemEvent.SELECTED) {
					makeAndShow();
				}
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "TCP.cBCL", TimeCardPanel.this);
			}
		}
	};

	/**
	 * Only the model is toggled here; the filters are not reapplied.
	 */
	private ActionListener includeMoneyListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				timeCardTableModel.toggleIncludeMoney();
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "TCP.iML", TimeCardPanel.this);
			}
		}
	};

	private ActionListener includeNonbillableListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				toggleNonbillable();
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "TCP.iNL", TimeCardPanel.this);
			}
		}
	};

	private ActionListener includeFlatRatesListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				toggleFlatRates();
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "TCP.iFRL", TimeCardPanel.this);
			}
		}
	};

	private ActionListener markAsBilledListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				markAsBilled();
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "TCP.mABL", TimeCardPanel.this);
			}
		}
	};

	/**
	 * Adding or removing subtotal rows shifts row indices, so the selected entry is saved and
	 * located again around the toggle.
	 */
	private ActionListener totalListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				timeCardTableModel.saveRow(curSelectedRow);
				timeCardTableModel.toggleIncludeTotals();
				curSelectedRow = timeCardTableModel.getIndexOfSavedRow();
			} catch (Throwable exp) {
				InerTrak.logMajorError(exp, "TCP.tL", TimeCardPanel.this);
			}
		}
	};

	/**
	 * A single click sorts by the clicked column. Clicking the current sort column again reverses
	 * the direction, and another column starts ascending. The wait cursor is restored in finally
	 * even if the sort fails.
	 */
	private MouseListener tableHeaderMouseListener = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
			taTimeCard.setCursor(InerTrak.WAIT_CURSOR);
			try {
				if (e.getClickCount() == 1) {
					TableColumnModel columnModel = taTimeCard.getColumnModel();
					int viewColumn = columnModel.getColumnIndexAtX(e.getX());
					int column =
						taTimeCard.convertColumnIndexToModel(viewColumn);
					if (column > -1) {
						boolean ascending = true;
						// convertColumnIndexToModel returns -1 for a click beyond the last column,
						// which the check above filters out.
						if (ttProps.timeCardSortColumn == column) {
							ascending = !ttProps.timeCardSortAscending;
						}
						taTimeCard.clearSelection();
						timeCardTableModel.saveRow(curSelectedRow);
						timeCardTableModel.sortByColumn(column, ascending);
						curSelectedRow = timeCardTableModel.getIndexOfSavedRow();
						taTimeCard.getTableHeader().repaint();
					}
				}
			} catch (Throwable exp) {
				InerTrak.logMajorError(exp, "TCP.tHML", TimeCardPanel.this);
			} finally {
				taTimeCard.setCursor(InerTrak.DEFAULT_CURSOR);
			}
		}
	};

	/**
	 * Lists the model index at each view position, separated by commas, in the same format that
	 * setColumnOrder reads; the default layout gives "0,1,2,3,5,6,4".
	 */
	private String makeColumnOrderString() {
		String columnOrder = "";
		for (int col = 0; col < timeCardTableModel.getColumnCount(); col++) {
			if (col > 0) {
				columnOrder += ",";
			}
			columnOrder += taTimeCard.convertColumnIndexToModel(col);
		}
		return columnOrder;
	}

	/**
	 * Widths are read through view positions so that each property receives its own model column's
	 * width, whatever order the user has dragged the columns into.
	 */
	void saveMyColumnInfo() {
		TableColumn column;   
		ttProps.timeCardColOrder = makeColumnOrderString();
		TableColumnModel myColumnModel = taTimeCard.getColumnModel();
		if (myColumnModel == null) {
			return;
		}
		// Columns 0 to 4 are read unconditionally; the rate and money widths below are saved only
		// when the model has those columns.
		column = myColumnModel.getColumn(taTimeCard.convertColumnIndexToView(0));
		if (column != null) {
			ttProps.timeCardDateColWidth = column.getPreferredWidth();
		}
		column = myColumnModel.getColumn(taTimeCard.convertColumnIndexToView(1));
		if (column != null) {
			ttProps.timeCardProjColWidth = column.getPreferredWidth();
		}
		column = myColumnModel.getColumn(taTimeCard.convertColumnIndexToView(2));
		if (column != null) {
			ttProps.timeCardClntColWidth = column.getPreferredWidth();
		}
		column = myColumnModel.getColumn(taTimeCard.convertColumnIndexToView(3));
		if (column != null) {
			ttProps.timeCardTimeColWidth = column.getPreferredWidth();
		}
		column = myColumnModel.getColumn(taTimeCard.convertColumnIndexToView(4));
		if (column != null) {
			ttProps.timeCardNoteColWidth = column.getPreferredWidth();
		}
		if (5 < timeCardTableModel.getColumnCount()) {
			column = myColumnModel.getColumn(taTimeCard.convertColumnIndexToView(5));
			if (column != null) {
				ttProps.timeCardRateColWidth = column.getPreferredWidth();
			}
		}
		if (6 < timeCardTableModel.getColumnCount()) {
			column = myColumnModel.getColumn(taTimeCard.convertColumnIndexToView(6));
			if (column != null) {
				ttProps.timeCardMoneyColWidth = column.getPreferredWidth();
			}
		}
	}

	private void saveDialogSettings() {
		ttProps.timeCardFromDate = TimeMgmt.dateToYmdString(bLoDate.getDate());
		ttProps.timeCardToDate = TimeMgmt.dateToYmdString(bHiDate.getDate());
		ttProps.timeCardCmClientName = clientProjectCombo.getSelectedClientName();
		ttProps.timeCardCmProjectName = clientProjectCombo.getSelectedProjectName();
		ttProps.timeCardText = msgArea.getText();
		if (ttProps.isOwnerColumnShown()) {
			ttProps.timeCardCmOwnerName = (String) cmOwnerList.getSelectedItem();
		}
	}

	void saveIfShowing() {
		if (isActivePane) {
			saveDialogSettings();
		}
	}

	/**
	 * Maps the page setup choice for one header slot to its text. Unmatched settings give " ", and
	 * a null custom header also becomes " ". Requires pageSetupDialog to be non-null.
	 */
	private String getHeader(int whichHeader) {
		int setting = pageSetupDialog.getHeaderSetting(whichHeader);
		String returnStr = " ";
		if (setting == pageSetupDialog.DATE_RANGE) {
			returnStr = TimeMgmt.dateToMediumString(bLoDate.getDate(), false) +
				" through " + TimeMgmt.dateToMediumString(bHiDate.getDate(), false);
		} else if (setting == pageSetupDialog.CLIENT) {
			returnStr = clientProjectCombo.getClientSetting();
		} else if (setting == pageSetupDialog.PROJECT) {
			returnStr = clientProjectCombo.getProjectSetting();
		} else if (setting == pageSetupDialog.CUR_DATE) {
			// The surrounding markers and "###" are passed as they are to the printer, which fills
			// them in.
			returnStr = "|||" + TimeMgmt.getDateFormatString() + "|||";
		} else if (setting == pageSetupDialog.PAGE_NUMBER) {
			returnStr = "Page ###";
		} else if (setting == -1 ||
				setting == pageSetupDialog.CUSTOM) {
			returnStr = pageSetupDialog.getCustomHeader(whichHeader);
		}
		if (returnStr == null) {
			returnStr = " ";
		}
		return returnStr;
	}

	/**
	 * Fills four header slots with the client, project, date range and page number, for use when
	 * no page setup has been done.
	 */
	private void setDefaultHeaders() {
		printer.setTriObjects(clientProjectCombo.getClientSetting());
		printer.setQuadObjects(clientProjectCombo.getProjectSetting());
		printer.setQuintObjects(
			TimeMgmt.dateToMediumString(bLoDate.getDate(), false) +
			" through " +
			TimeMgmt.dateToMediumString(bHiDate.getDate(), false));
		printer.setPairObjects("Page ###");
	}

	/**
	 * Default headers are set before the dialog is first built, because the dialog receives the
	 * same printer.
	 */
	public void doPageSetup() {
		if (printer == null) {
			printer = Utils.getPrinter();
		}
		if (pageSetupDialog == null) {
			setDefaultHeaders();
			pageSetupDialog =
				new PageSetupDialog(parentFrame, printer, ttProps, true);
		}
		pageSetupDialog.setVisible(true);
	}

	/**
	 * Uses the default headers until page setup has been opened; after that, all six slots come
	 * from the dialog.
	 */
	public void printMe() {
		if (printer == null) {
			printer = Utils.getPrinter();
		}
		if (pageSetupDialog == null) {
			setDefaultHeaders();
		} else {
			printer.setTriObjects(getHeader(1));
			printer.setQuadObjects(getHeader(2));
			printer.setQuintObjects(getHeader(3));
			printer.setBothObjects(getHeader(4));
			printer.setPairObjects(getHeader(5));
			printer.setOtherObjects(getHeader(6));
		}
		ScaledComponentPanel panelPrinter = Utils.getPanelPrinter(msgPanel);
		TablePrinter tablePrinter = Utils.getTablePrinter(taTimeCard);
		ComponentGroup flowPrinter = new ComponentGroup();
		// The message panel is printed ahead of the table only when it has text; otherwise the
		// table prints alone.
		if (msgArea.getText() != null && msgArea.getText().length() > 0) {
			flowPrinter.setItem(panelPrinter);
			flowPrinter.addItem(tablePrinter);
		} else {
			flowPrinter.setItem(tablePrinter);
		}
		printer.setPageable(flowPrinter);
		// The flag switches the renderers to print colours, and the white caret keeps the cursor
		// off the printed message. Both are reset in finally even if printing throws.
		printingInProgress = true;
		msgArea.setCaretColor(Color.white);
		try {
			printer.print2();
		} finally {
			msgArea.setCaretColor(Color.black);
			printingInProgress = false;
		}
	}

	/**
	 * Updates curSelectedRow when a selection change settles and repaints the previously selected
	 * row, because the renderer highlights by curSelectedRow as well as by the JTable selection.
	 */
	public void valueChanged(ListSelectionEvent e) {
		if (e.getSource() instanceof ListSelectionModel) {
			ListSelectionModel selectionModel =
				(ListSelectionModel) e.getSource();
			if (!selectionModel.getValueIsAdjusting()) {
				int prevSelectedRow = curSelectedRow;
				// A cleared selection leaves a negative index here and skips the repaint.
				curSelectedRow = selectionModel.getAnchorSelectionIndex();
				if (curSelectedRow < 0) {
					return;
				}
				// Repainting only the old row is enough; JTable repaints the newly selected row
				// itself.
				if (prevSelectedRow > -1 && timeCardTableModel != null) {
					timeCardTableModel.fireTableRowsUpdated(
						prevSelectedRow, prevSelectedRow);
				}
			}
		}
	}

	/**
	 * Updates the message area and combo fonts.
	 */
	private void handleFontChange() {
		msgArea.setFont(ttProps.getUserTableFont());
		clientProjectCombo.resetFont();
	}

	/**
	 * A visible tab refreshes at once; a hidden one only sets the flag, since becoming the
	 * selected tab always refreshes.
	 */
	private void handleDataChange() {
		if (isActivePane) {
			refresh();
		} else {
			dataHasChanged = true;
		}
		if (firstDataChange) {
			firstDataChange = false;
			// setSelected does not fire ActionEvents, so syncing the boxes here does not run their
			// toggle listeners.
			cbTotals.setSelected(ttProps.timeCardIncludeSubtotals);
			cbIncludeMoney.setSelected(ttProps.timeCardIncludeMoney);
			cbIncludeNonbillable.setSelected(
				ttProps.timeCardIncludeNonbillable);
			cbIncludeFlatRates.setSelected(
				ttProps.timeCardIncludeFlatRates);
		}
	}

	/**
	 * Runs for every change of tab, whether this panel is gaining or losing the selection.
	 */
	private void handleTabChange(JTabbedPane tabbedPane) {
		if (this.equals(tabbedPane.getSelectedComponent())) {
			isActivePane = true;
			// When non-billable entries are not allowed, the filter is forced off and its checkbox
			// is disabled before the reload.
			if (!ttProps.allowNonbillable) {
				ttProps.timeCardIncludeNonbillable = false;
			}
			cbIncludeNonbillable.setEnabled(ttProps.allowNonbillable);
			refresh();
		} else {
			// Settings are saved when this tab is left, while the widgets still hold the values
			// shown.
			saveIfShowing();
			isActivePane = false;
		}
	}

	/**
	 * The font event is checked first; date buttons reload the table directly, without a combo
	 * rebuild.
	 */
	public void stateChanged(ChangeEvent evt) {
		Object obj = evt.getSource();
		if (obj instanceof TimeTrackerProperties.FontChangeEvent) {
			handleFontChange();
		} else if (obj instanceof TimeTrackerData) {
			handleDataChange();
		} else if (obj instanceof JTabbedPane) {
			handleTabChange((JTabbedPane) obj);
		} else if (obj instanceof DateButton) {
			makeAndShow();
		}
	}
}

/*
 * Builds and runs a summary tab. It has an all-dates or date-range filter, client, project and
 * owner combos, four boxes of totals labels, and a sortable table fed by SummaryTableModel.
 * Changes from the controller, the properties, the date buttons and the tab pane all arrive
 * through stateChanged. Controller and owner-column changes refresh at once only while this tab is
 * showing; selecting the tab runs resetAndRefresh. Filter choices, column widths and column order
 * are read from and written back to the shared TimeTrackerProperties. save opens a page setup
 * dialog, and reset prints the totals panel and the table together.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

final class SummaryPanel extends JPanel implements ChangeListener,
		ListSelectionListener, PreferenceSection,
		ClientProjectSelector.SelectorCallback {

	private JFrame frame;
	private JPanel topPanel;
	private JPanel totalsPanel;

	private ProjectTableModel controller;
	TimeTrackerProperties properties;
	EditableTable table;
	SummaryTableModel tableModel;

	private JRadioButton allDatesButton, dateRangeButton;
	private DateButton startDateButton, endDateButton;
	private JPanel ownerPanel;
	private JComboBox ownerCombo;
	private ClientProjectSelector clientProjectSelector;
	private JLabel totalTimeLabel, totalTimeRateLabel, totalExpensesLabel,
			totalMoneyLabel;
	private JLabel billedTimeLabel, billedTimeRateLabel, billedExpensesLabel,
			billedMoneyLabel;
	private JLabel unbilledTimeLabel, unbilledTimeRateLabel,
			unbilledExpensesLabel, unbilledMoneyLabel;
	private JLabel nonbillableTimeLabel;

	/**
	 * A value of -1 means no row is selected. It is set from the selection model's anchor and read
	 * again from the model after each reload. SummaryCellRenderer highlights the row that equals
	 * it.
	 */
	int selectedRowIndex = -1;

	/**
	 * summaryTabActive is changed only by onTabChanged. It decides whether a settings change
	 * refreshes now or waits until the tab is shown.
	 */
	private boolean refreshPending = true, summaryTabActive = false;
	private boolean printing = false;
	
	/**
	 * Both objects are created on first use by save or reset and are reused for later page setups
	 * and prints.
	 */
	private com.app.print.PrintPreview printPreview = null;
	private PageSetupDialog pageSetupDialog = null;

	SummaryPanel(JFrame frame, ProjectTableModel controller) {
		this.frame = frame;
		this.controller = controller;
		// The controller's change events arrive in stateChanged with the ProjectTableModel as
		// their source.
		this.controller.addChangeListener(this);
		properties = this.controller.getProperties();

		// Font and owner-column changes also come back through stateChanged. Their source types
		// tell them apart.
		properties.addFontListener(this);
		properties.addOwnerColumnListener(this);

		// buildUi must run first, because the statements below use the radio buttons and date
		// buttons that it creates.
		this.buildUi();

		// The radio selection and the enabled state of the date buttons are set together, so the
		// date buttons can be used only in range mode.
		if (properties.summaryShowAllDates) {
			allDatesButton.setSelected(true);
			dateRangeButton.setSelected(false);
			startDateButton.setEnabled(false);
			endDateButton.setEnabled(false);
		} else {
			allDatesButton.setSelected(false);
			dateRangeButton.setSelected(true);
			startDateButton.setEnabled(true);
			endDateButton.setEnabled(true);
		}

		if (properties.summaryFromDate != null) {
			// Passing false restores the saved date without firing stateChanged, so no summary
			// reload runs during construction.
			startDateButton.setDateAndNotify(
					DateTimeUtil.parseIsoDate(properties.summaryFromDate),
					false);
		}
		if (properties.summaryToDate != null) {
			endDateButton.setDateAndNotify(
					DateTimeUtil.parseIsoDate(properties.summaryToDate), false);
		}

	}

	private void buildUi() {
		// The ButtonGroup keeps the two radio buttons exclusive. Their action listeners record the
		// choice in properties.
		ButtonGroup dateChoiceGroup = new ButtonGroup();
		allDatesButton = new JRadioButton("All Dates");
		allDatesButton.addActionListener(allDatesListener);
		dateRangeButton = new JRadioButton("Date Range:");
		dateRangeButton.addActionListener(dateRangeListener);
		dateChoiceGroup.add(allDatesButton);
		dateChoiceGroup.add(dateRangeButton);

		// Both date buttons report to this panel. A new date reaches stateChanged with a
		// DateButton as its source, which calls refreshSummary.
		startDateButton = new DateButton(this, frame, "Select Start Date");
		endDateButton = new DateButton(this, frame, "Select End Date");

		JPanel datesPanel = new JPanel(new FlowLayout());
		datesPanel.add(startDateButton);
		datesPanel.add(new JLabel(" thru "));
		datesPanel.add(endDateButton);

		JPanel dateRangePanelW = new JPanel(new BorderLayout());
		dateRangePanelW.add(datesPanel, BorderLayout.WEST);
		JPanel dateRangePanel = new JPanel(new BorderLayout());
		dateRangePanel.add(dateRangeButton, BorderLayout.WEST);
		dateRangePanel.add(dateRangePanelW, BorderLayout.CENTER);

		JPanel dateChoicePanel = new JPanel(new BorderLayout());
		dateChoicePanel.setBorder(AppUtils.createPaddedEtchedBorder(1, 1, 1, 1));
		dateChoicePanel.add(allDatesButton, BorderLayout.NORTH);
		dateChoicePanel.add(dateRangePanel, BorderLayout.CENTER);

		clientProjectSelector = new ClientProjectSelector(this.controller,
				this, false);
		GridBagHelper gridBag = new GridBagHelper();
		JPanel clientProjPanel = new JPanel(gridBag);
		gridBag.startGrid(clientProjPanel, 2);
		gridBag.addNorthWest(new JLabel(properties.clntMoniker + ": "));
		gridBag.addFullRow(clientProjectSelector.getClientCombo());
		gridBag.addNorthWest(new JLabel(properties.projMoniker + ": "));
		gridBag.addFullRow(clientProjectSelector.getProjectCombo());
		clientProjPanel.setBorder(AppUtils.createPaddedEtchedBorder(1, 1, 1, 1));

		ownerCombo = new JComboBox();
		ownerCombo.addItemListener(ownerItemListener);
		this.ownerPanel = new JPanel(new BorderLayout());
		ownerPanel.setBorder(new EmptyBorder(0, 10, 0, 10));
		ownerPanel.add(new JLabel("Owner: "), BorderLayout.WEST);
		ownerPanel.add(ownerCombo, BorderLayout.CENTER);
		// The owner filter is shown only with the owner column. updateOwnerVisibility toggles it
		// later when that setting changes.
		if (!properties.isShowOwnerColumn())
			ownerPanel.setVisible(false);

		JPanel topPanel1 = new JPanel(new FlowLayout());
		topPanel1.add(dateChoicePanel);

		JPanel topPanel1W = new JPanel(new FlowLayout());
		topPanel1W.add(topPanel1);
		topPanel1W.add(clientProjPanel);
		topPanel1W.add(ownerPanel);

		JPanel topA = new JPanel(new BorderLayout());
		topA.add(topPanel1W, BorderLayout.WEST);

		// The placeholder digits give each label a preferred width before the real totals arrive,
		// so the totals boxes do not start collapsed.
		totalTimeLabel = new JLabel("000000000000", JLabel.LEFT);
		totalTimeRateLabel = new JLabel("0000000000000", JLabel.LEFT);
		totalExpensesLabel = new JLabel("0000000000000", JLabel.LEFT);
		totalMoneyLabel = new JLabel("0000000000000", JLabel.LEFT);

		billedTimeLabel = new JLabel("0000000000000", JLabel.LEFT);
		billedTimeRateLabel = new JLabel("0000000000000", JLabel.LEFT);
		billedExpensesLabel = new JLabel("0000000000000", JLabel.LEFT);
		billedMoneyLabel = new JLabel("0000000000000", JLabel.LEFT);

		unbilledTimeLabel = new JLabel("0000000000000", JLabel.LEFT);
		unbilledTimeRateLabel = new JLabel("0000000000000", JLabel.LEFT);
		unbilledExpensesLabel = new JLabel("0000000000000", JLabel.LEFT);
		unbilledMoneyLabel = new JLabel("0000000000000", JLabel.LEFT);

		nonbillableTimeLabel = new JLabel("0000000000000", JLabel.LEFT);

		totalsPanel = new JPanel(new FlowLayout());
		totalsPanel.setBorder(new EmptyBorder(5, 0, 5, 0));
		this.buildTotalsPanel();

		JPanel totalsPanelW = new JPanel(new BorderLayout());
		totalsPanelW.add(totalsPanel, BorderLayout.WEST);

		topPanel = new JPanel(new BorderLayout());
		topPanel.add(topA, BorderLayout.NORTH);
		topPanel.add(totalsPanelW, BorderLayout.SOUTH);

		tableModel = new SummaryTableModel(controller);
		table = new EditableTable(tableModel);
		table.setDefaultRenderer(String.class,
				new SummaryCellRenderer(table));
		// The listener fields declared further down are set by field initializers. These run
		// before the constructor body, so the fields are already non-null when buildUi attaches
		// them.
		table.getTableHeader().addMouseListener(headerClickListener);
		table.getTableHeader().setToolTipText(ProjectListPanel.emptyTooltip);
		table.getTableHeader().setDefaultRenderer(
				new HeaderRenderer(this));

		ListSelectionModel selModel = table.getSelectionModel();
		// With single selection, the anchor index that valueChanged reads is the one selected row.
		selModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		selModel.addListSelectionListener(this);
		JScrollPane jsp = new JScrollPane(table);
		jsp.getViewport().setBackground(Color.white);

		this.setLayout(new BorderLayout());
		this.setBorder(new EmptyBorder(5, 5, 5, 5));

		this.add(topPanel, BorderLayout.NORTH);
		this.add(jsp, BorderLayout.CENTER);
		// Widths are applied before applyColumnOrder moves any column. At that point view index n
		// still equals model column n, which setColumnWidth relies on.
		this.initColumnWidths();
		this.applyColumnOrder();
	}

	/**
	 * This runs again on every resetAndRefresh, so a change to allowNonbillable adds or drops the
	 * nonbillable box. removeAll first keeps the boxes from being added twice.
	 */
	private void buildTotalsPanel() {
		JPanel timeTotalsPanel = new JPanel(new GridLayout(4, 0));
		JPanel billedTotalsPanel = new JPanel(new GridLayout(4, 0));
		JPanel unbilledTotalsPanel = new JPanel(new GridLayout(4, 0));
		JPanel nonbillableTotalsPanel = new JPanel(new GridLayout(4, 0));
		timeTotalsPanel.setBorder(AppUtils.createPaddedEtchedBorder(1, 1, 1, 1));
		billedTotalsPanel.setBorder(AppUtils.createPaddedEtchedBorder(1, 1, 1, 1));
		unbilledTotalsPanel
				.setBorder(AppUtils.createPaddedEtchedBorder(1, 1, 1, 1));
		nonbillableTotalsPanel
				.setBorder(AppUtils.createPaddedEtchedBorder(1, 1, 1, 1));

		timeTotalsPanel.add(new JLabel("Total Time: ", JLabel.LEFT));
		timeTotalsPanel.add(totalTimeLabel);
		timeTotalsPanel.add(new JLabel("Total Time x Rate: ", JLabel.LEFT));
		timeTotalsPanel.add(totalTimeRateLabel);
		timeTotalsPanel.add(new JLabel("Total Expenses: ", JLabel.LEFT));
		timeTotalsPanel.add(totalExpensesLabel);
		timeTotalsPanel.add(new JLabel("Total Money: ", JLabel.LEFT));
		timeTotalsPanel.add(totalMoneyLabel);

		billedTotalsPanel.add(new JLabel("Billed Time: ", JLabel.LEFT));
		billedTotalsPanel.add(billedTimeLabel);
		billedTotalsPanel.add(new JLabel("Billed Time x Rate: ", JLabel.LEFT));
		billedTotalsPanel.add(billedTimeRateLabel);
		billedTotalsPanel.add(new JLabel("Billed Expenses: ", JLabel.LEFT));
		billedTotalsPanel.add(billedExpensesLabel);
		billedTotalsPanel.add(new JLabel("Billed Money: ", JLabel.LEFT));
		billedTotalsPanel.add(billedMoneyLabel);

		unbilledTotalsPanel.add(new JLabel("Unbilled Time: ", JLabel.LEFT));
		unbilledTotalsPanel.add(unbilledTimeLabel);
		unbilledTotalsPanel.add(new JLabel("Unbilled Time x Rate: ",
				JLabel.LEFT));
		unbilledTotalsPanel.add(unbilledTimeRateLabel);
		unbilledTotalsPanel
				.add(new JLabel("Unbilled Expenses: ", JLabel.LEFT));
		unbilledTotalsPanel.add(unbilledExpensesLabel);
		unbilledTotalsPanel.add(new JLabel("Unbilled Money: ", JLabel.LEFT));
		unbilledTotalsPanel.add(unbilledMoneyLabel);

		// The nonbillable label pair is added only when nonbillable time is allowed; otherwise its
		// box stays empty and is never added.
		if (properties.allowNonbillable) {
			nonbillableTotalsPanel.add(new JLabel("Nonbillable Time: ",
					JLabel.LEFT));
			nonbillableTotalsPanel.add(nonbillableTimeLabel);
		}

		this.totalsPanel.removeAll();
		this.totalsPanel.add(timeTotalsPanel);
		this.totalsPanel.add(billedTotalsPanel);
		this.totalsPanel.add(unbilledTotalsPanel);
		if (properties.allowNonbillable) {
			// Six blank labels pad the box to eight cells. GridLayout(4, 0) then lays it out as
			// four rows of two, like the other boxes, with the real pair on the top row.
			nonbillableTotalsPanel.add(new JLabel("", JLabel.LEFT));
			nonbillableTotalsPanel.add(new JLabel(""));
			nonbillableTotalsPanel.add(new JLabel("", JLabel.LEFT));
			nonbillableTotalsPanel.add(new JLabel(""));
			nonbillableTotalsPanel.add(new JLabel("", JLabel.LEFT));
			nonbillableTotalsPanel.add(new JLabel(""));
			this.totalsPanel.add(nonbillableTotalsPanel);
		}
	}

	/**
	 * Saved widths take priority. If any of them fails to apply, the defaults below are set for
	 * every column instead, including those already set. Saved widths cover columns 0 to 8 and the
	 * owner column, so in the saved case columns 9 to 11 keep the table's own widths.
	 */
	private void initColumnWidths() {
		if (applySavedColumnWidths()) {
			return;
		}
		setColumnWidth(0, 120);
		setColumnWidth(1, 110);
		setColumnWidth(2, 80);
		setColumnWidth(3, 80);
		setColumnWidth(4, 100);
		setColumnWidth(5, 55);
		setColumnWidth(6, 65);
		setColumnWidth(7, 70);
		setColumnWidth(8, 100);
		setColumnWidth(9, 65);
		setColumnWidth(10, 70);
		setColumnWidth(11, 100);
		// The owner column is model column 12 and is sized only when it is shown.
		if (properties.isShowOwnerColumn()) {
			setColumnWidth(12, 40);
		}
	}

	/**
	 * Returns false for a width of 0 or less, or for a column outside the table. This false is
	 * what sends applySavedColumnWidths to the defaults.
	 */
	private boolean setColumnWidth(int column, int width) {
		if (column < 0 || width <= 0 || column >= table.getColumnCount()) {
			return false;
		}
		TableColumn tableColumn = table.getColumnModel().getColumn(column);
		if (tableColumn == null) {
			return false;
		}
		tableColumn.setPreferredWidth(width);
		return true;
	}

	/**
	 * The first column that cannot be set stops the sequence with false. Any exception is also
	 * reported as false rather than thrown.
	 */
	private boolean applySavedColumnWidths() {
		try {
			if (!setColumnWidth(0, properties.summaryProjColWidth)) {
				return false;
			}
			if (!setColumnWidth(1, properties.summaryClntColWidth)) {
				return false;
			}
			if (!setColumnWidth(2, properties.summaryTotlColWidth)) {
				return false;
			}
			if (!setColumnWidth(3, properties.summaryBildColWidth)) {
				return false;
			}
			if (!setColumnWidth(4, properties.summaryUnblColWidth)) {
				return false;
			}
			if (!setColumnWidth(5, properties.summaryRateColWidth)) {
				return false;
			}
			if (!setColumnWidth(6, properties.summaryMTotlColWidth)) {
				return false;
			}
			if (!setColumnWidth(7, properties.summaryMBildColWidth)) {
				return false;
			}
			if (!setColumnWidth(8, properties.summaryMUnblColWidth)) {
				return false;
			}
			if (properties.isShowOwnerColumn()
					&& !setColumnWidth(12, properties.summaryOwnrColWidth)) {
				return false;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * summaryColOrder lists model indices in view order, separated by commas. For each position i,
	 * the named model column is moved there unless it is already there. For example, with "1,0,2"
	 * the first step moves model column 1 from view 1 to view 0, and then model column 0 is
	 * already at view 1. Indices beyond the column count are skipped but still advance i. A null
	 * or malformed list stops the loop and is only logged.
	 */
	private void applyColumnOrder() {
		try {
			StringTokenizer orderTokens = new StringTokenizer(
					properties.summaryColOrder, ",");
			int i = 0;
			while (orderTokens.hasMoreTokens()) {
				int idx = Integer.parseInt(orderTokens.nextToken());
				if (idx < table.getColumnCount()
						&& idx != table.convertColumnIndexToModel(i)) {
					table.moveColumn(table.convertColumnIndexToView(idx), i);
				}
				i++;
			}
		} catch (Exception e1) {
			MainFrame.debugLog("Exception caught in SummaryPanel.setColumnOrder: "
					+ e1);
		}
	}

	/**
	 * Runs when the tab is shown, or when settings change while it is showing. It repopulates the
	 * combos, redraws the date labels, rebuilds the totals boxes, then reloads the table.
	 */
	private void resetAndRefresh() {
		refreshPending = false;
		this.refreshOwnerFilter();
		startDateButton.refreshText();
		endDateButton.refreshText();
		this.buildTotalsPanel();
		this.refreshSummary();
	}

	public void refresh() {
		this.refreshSummary();
	}

	private void refreshSummary() {
		if (clientProjectSelector.isUpdating()) {
			return; /*
					 * Only interested in final combo change, not
					 * individual
					 */
		}
		/*
		 * Record the current combo field values
		 */
		properties.summaryCmClientName = clientProjectSelector
				.getClientNameOrNull();
		// The combo choices are copied into properties before the reload, so refreshOwnerFilter
		// and saveSettings can restore them later.
		properties.summaryCmProjectName = clientProjectSelector
				.getSelectedProjectName();
		// Index 0 is the padded "all owners" entry. Only a later entry becomes an owner filter;
		// null means the rows are not filtered by owner.
		if (properties.isShowOwnerColumn() && ownerCombo != null
				&& ownerCombo.getSelectedIndex() > 0) {
			properties.summaryCmOwnerName = (String) ownerCombo
					.getSelectedItem();
		} else {
			properties.summaryCmOwnerName = null;
		}
		// The current selection is handed to the model before the reload, and findSelectedRow
		// reads back its index afterwards.
		this.tableModel.selectRow(selectedRowIndex);
		// The all-dates flag picks between an unbounded load and a load limited to the two button
		// dates.
		if (properties.summaryShowAllDates) {
			this.tableModel.loadProjects(
					clientProjectSelector.getSelectedClientId(),
					clientProjectSelector.getSelectedProjectItem(),
					properties.summaryCmOwnerName);
		} else {
			this.tableModel.loadProjectsBetween(startDateButton.getDate(),
					endDateButton.getDate(),
					clientProjectSelector.getSelectedClientId(),
					clientProjectSelector.getSelectedProjectItem(),
					properties.summaryCmOwnerName);
		}
		selectedRowIndex = tableModel.findSelectedRow();

		totalTimeLabel.setText(tableModel.getTotalTimeText());
		totalTimeRateLabel.setText(tableModel.getBilledTimeText());
		totalExpensesLabel.setText(tableModel.getUnbilledExpensesTotalText());
		totalMoneyLabel.setText(tableModel.getTotalBilledText());

		billedTimeLabel.setText(tableModel.getUnbilledTimeText());
		billedTimeRateLabel.setText(tableModel.getBilledTimeTextRaw());
		billedExpensesLabel.setText(tableModel.getExpenseCountText());
		billedMoneyLabel.setText(tableModel.getTotalUnbilledText());

		unbilledTimeLabel.setText(tableModel.getUnbilledExpensesText());
		unbilledTimeRateLabel.setText(tableModel.getBilledExpensesTotalText());
		unbilledExpensesLabel.setText(tableModel.getBilledExpensesText());
		unbilledMoneyLabel.setText(tableModel.getExpenseTotalText());
		nonbillableTimeLabel.setText(tableModel.getNonbillableText());
	}

	private void refreshOwnerFilter() {
		// "all owners" is padded to a width-based length. For example, an 800 px panel gives 20
		// characters. Owner entries keep their full names, as they are used as the filter.
		int trimLength = getWidth() / 40;
		// The client and project combos are refilled and set back to the names that refreshSummary
		// or saveSettings last stored.
		clientProjectSelector.populateClients(properties.summaryCmClientName);
		clientProjectSelector
				.populateProjects(properties.summaryCmProjectName);
		if (properties.isShowOwnerColumn()) {
			ownerCombo.removeAllItems();
			// The "all owners" entry always sits at index 0, which refreshSummary treats as no
			// owner filter.
			ownerCombo.addItem(AppUtils.padRight("all owners", trimLength));
			String[] owners = controller.getExpenseStore().getOwnerNames();
			for (int i = 0; i < owners.length; i++) {
				ownerCombo.addItem(owners[i]);
			}
			// For a non-editable combo, setSelectedItem does nothing when the saved owner is no
			// longer in the list.
			if (properties.summaryCmOwnerName != null) {
				ownerCombo.setSelectedItem(properties.summaryCmOwnerName);
			}
		}
		this.refreshSummary();
	}

	/**
	 * Builds the same format that applyColumnOrder reads: the model index at each view position,
	 * separated by commas. When the model has more columns than the table shows, the extra
	 * positions become empty entries, which StringTokenizer skips when the list is read back.
	 */
	private String buildColumnOrderString() {
		String s = "";
		for (int i = 0; i < tableModel.getColumnCount(); i++) {
			if (i > 0) {
				s += ",";
			}
			if (i < table.getColumnCount()) {
				s += table.convertColumnIndexToModel(i);
			}
		}
		return s;
	}

	/**
	 * Widths are stored per model column. convertColumnIndexToView finds each column wherever the
	 * user has dragged it, so the widths survive a reorder.
	 */
	void saveColumnLayout() {
		properties.summaryColOrder = buildColumnOrderString();
		TableColumnModel cm = table.getColumnModel();
		if (cm == null) {
			return;
		}
		TableColumn col = cm.getColumn(table.convertColumnIndexToView(0));
		if (col != null) {
			properties.summaryProjColWidth = col.getPreferredWidth();
		}
		col = cm.getColumn(table.convertColumnIndexToView(1));
		if (col != null) {
			properties.summaryClntColWidth = col.getPreferredWidth();
		}
		col = cm.getColumn(table.convertColumnIndexToView(2));
		if (col != null) {
			properties.summaryTotlColWidth = col.getPreferredWidth();
		}
		col = cm.getColumn(table.convertColumnIndexToView(3));
		if (col != null) {
			properties.summaryBildColWidth = col.getPreferredWidth();
		}
		col = cm.getColumn(table.convertColumnIndexToView(4));
		if (col != null) {
			properties.summaryUnblColWidth = col.getPreferredWidth();
		}
		col = cm.getColumn(table.convertColumnIndexToView(5));
		if (col != null) {
			properties.summaryRateColWidth = col.getPreferredWidth();
		}
		col = cm.getColumn(table.convertColumnIndexToView(6));
		if (col != null) {
			properties.summaryMTotlColWidth = col.getPreferredWidth();
		}
		col = cm.getColumn(table.convertColumnIndexToView(7));
		if (col != null) {
			properties.summaryMBildColWidth = col.getPreferredWidth();
		}
		col = cm.getColumn(table.convertColumnIndexToView(8));
		if (col != null) {
			properties.summaryMUnblColWidth = col.getPreferredWidth();
		}
		// The owner width is saved only while that column is part of the table.
		if (properties.isShowOwnerColumn()) {
			col = cm.getColumn(table.convertColumnIndexToView(12));
			if (col != null) {
				properties.summaryOwnrColWidth = col.getPreferredWidth();
			}
		}
	}

	/**
	 * The dates are stored as ISO text, which the constructor parses back with parseIsoDate. The
	 * owner name is stored only while the owner column is shown.
	 */
	private void saveSettings() {
		properties.summaryShowAllDates = allDatesButton.isSelected();
		properties.summaryFromDate = DateTimeUtil
				.formatIsoDate(startDateButton.getDate());
		properties.summaryToDate = DateTimeUtil.formatIsoDate(endDateButton
				.getDate());

		properties.summaryCmClientName = clientProjectSelector
				.getClientNameOrNull();
		properties.summaryCmProjectName = clientProjectSelector
				.getSelectedProjectName();
		if (properties.isShowOwnerColumn()) {
			properties.summaryCmOwnerName = (String) ownerCombo
					.getSelectedItem();
		}
	}

	/**
	 * Saves only while this tab is showing, because onTabChanged already saves when the tab is
	 * left.
	 */
	void saveIfActive() {
		if (summaryTabActive) {
			saveSettings();
		}
	}

	/**
	 * Maps a page setup slot to its text through the parameter index that the dialog reports for
	 * it. For -1 or the custom index, the slot uses the dialog's own typed text. Any other index,
	 * or a null result, gives a single space. It requires pageSetupDialog to exist, which reset
	 * ensures before calling it.
	 */
	private String getColumnValueText(int index) {
		int paramIndex = pageSetupDialog.selectedIndex(index);
		String text = " ";
		if (paramIndex == pageSetupDialog.DATE_RANGE_INDEX) {
			if (properties.summaryShowAllDates) {
				text = "All Dates";
			}
			else {
				text = DateTimeUtil.formatDateCurrent(startDateButton.getDate(), false) + " through "
						+ DateTimeUtil.formatDateCurrent(endDateButton.getDate(), false);
			}
		}
		else if (paramIndex == pageSetupDialog.CLIENT_INDEX) {
			text = clientProjectSelector.getSelectedClientName();
		}
		else if (paramIndex == pageSetupDialog.PROJECT_INDEX) {
			text = clientProjectSelector.getProjectNameOrAll();
		}
		else if (paramIndex == pageSetupDialog.DATE_FORMAT_INDEX) {
			/* this special code will be replaced with a formatted date */
			text = "|||" + DateTimeUtil.getDatePattern() + "|||";
		}
		else if (paramIndex == pageSetupDialog.PAGE_NUMBER_INDEX) {
			/* this special code will be replaced with the page number */
			text = "Page ###";
		}
		else if (paramIndex == -1 || paramIndex == pageSetupDialog.CUSTOM_INDEX) {
			text = pageSetupDialog.selectedText(index);
		}
		if (text == null) {
			text = " ";
		}
		return text;
	}
	
	/**
	 * Fills the preview's slots with the client, the project, the date range and the page-number
	 * marker. These are the defaults used until a page setup dialog exists.
	 */
	private void initReport() {
		this.printPreview.setTriObjects(clientProjectSelector.getSelectedClientName());
		this.printPreview.setQuadObjects(clientProjectSelector.getProjectNameOrAll());
		this.printPreview.setQuintObjects(properties.summaryShowAllDates ? "All Dates"
				: DateTimeUtil.formatDateCurrent(startDateButton.getDate(), false)
				+ " through " + DateTimeUtil.formatDateCurrent(endDateButton.getDate(), false));
		this.printPreview.notifyChange("Page ###");
	}

	/**
	 * The formatter and the dialog are created once. initReport runs before the dialog is built,
	 * so the dialog opens on the preview's default slot texts.
	 */
	public void save() {
		if (this.printPreview == null) {
			this.printPreview = AppUtils.createFormatter();
		}
		if (this.pageSetupDialog == null) {
			this.initReport();
			this.pageSetupDialog = new PageSetupDialog(frame, printPreview, properties, true);
		}
		this.pageSetupDialog.setVisible(true);
	}

	/**
	 * Before any page setup exists, the defaults from initReport are used; after that, the six
	 * slots come from the dialog's choices. The totals panel and the table are printed as one
	 * group, totals first. printing is true only while print2 runs and is reset even if print2
	 * throws.
	 */
	public void reset() {
		if (this.printPreview == null) {
			this.printPreview = AppUtils.createFormatter();
		}
		if (this.pageSetupDialog == null) {
			this.initReport();
		}
		else {
			this.printPreview.setTriObjects(this.getColumnValueText(1));
			this.printPreview.setQuadObjects(this.getColumnValueText(2));
			this.printPreview.setQuintObjects(this.getColumnValueText(3));
			this.printPreview.setBothObjects(this.getColumnValueText(4));
			this.printPreview.notifyChange(this.getColumnValueText(5));
			this.printPreview.setOtherObjects(this.getColumnValueText(6));
		}

		com.app.print.ScaledComponentPanel totals = AppUtils.wrapComponent(this.totalsPanel);
		com.app.print.TablePrinter tablePrinter = AppUtils.wrapTable(this.table);
		
		com.app.print.ComponentGroup grp = new com.app.print.ComponentGroup();
		grp.setItem(totals);
		grp.addItem(tablePrinter);
		this.printPreview.setPageable(grp);

		printing = true;
		try {
			printPreview.print2();
		}
		finally {
			printing = false;
		}
	}

	/**
	 * Events that are still adjusting are ignored. Otherwise the new anchor is stored and the
	 * previously selected row is repainted, so the renderer, which highlights the row equal to
	 * selectedRowIndex, clears its old highlight.
	 */
	public void valueChanged(ListSelectionEvent ev) {
		if (ev.getSource() instanceof ListSelectionModel) {
			ListSelectionModel locm = (ListSelectionModel) ev.getSource();
			if (locm.getValueIsAdjusting()) {
				return; // ignore intermediate adjusting events
			}
			int oldIndex = selectedRowIndex;
			selectedRowIndex = locm.getAnchorSelectionIndex();
			// A negative anchor means the selection was cleared. selectedRowIndex stays negative
			// and no repaint is sent.
			if (selectedRowIndex < 0) {
				return;
			}
			if (oldIndex > -1 && tableModel != null) {
				tableModel.fireTableRowsUpdated(oldIndex, oldIndex);
			}
		}
	}

	/**
	 * Sends each event to a handler chosen by the type of its source. An event from any other
	 * source is ignored.
	 */
	public void stateChanged(ChangeEvent ev) {
		Object source = ev.getSource();
		if (source instanceof TimeTrackerProperties.FontChangeSource) {
			handleFilterChanged();
		} else if (source instanceof ProjectTableModel) {
			onSettingsChanged();
		} else if (source instanceof JTabbedPane) {
			onTabChanged((JTabbedPane) source);
		} else if (source instanceof DateButton) {
			refreshSummary();
		} else if (source instanceof TimeTrackerProperties.OwnerColumnChangeSource) {
			updateOwnerVisibility();
			onSettingsChanged();
		}
	}

	private void handleFilterChanged() {
		clientProjectSelector.refreshFonts();
		refreshOwnerFilter();
	}

	/**
	 * While the tab is hidden, a change only sets refreshPending. The tab is fully refreshed the
	 * next time onTabChanged shows it.
	 */
	private void onSettingsChanged() {
		if (summaryTabActive) {
			resetAndRefresh();
		} else {
			refreshPending = true;
		}
	}

	private void onTabChanged(JTabbedPane source) {
		// Every tab change reaches here, including a switch between two other tabs. Any selection
		// other than this panel saves the filter choices first.
		if (this.equals(source.getSelectedComponent())) {
			summaryTabActive = true;
			resetAndRefresh();
		} else {
			saveSettings();
			summaryTabActive = false;
		}
	}

	private void updateOwnerVisibility() {
		ownerPanel.setVisible(properties.isShowOwnerColumn());
		tableModel.refresh();
	}

	private MouseListener headerClickListener = new HeaderClickListener(this);

	private ItemListener ownerItemListener = new ItemListener() {

		public void itemStateChanged(ItemEvent ev) {
			try {
				// Only SELECTED events trigger a reload. A change of selection also fires
				// DESELECTED for the old item, and filtering out that event keeps the reload to
				// once per change.
				if (ev.getStateChange() == ItemEvent.SELECTED) {
					refreshSummary();
				}
			} catch (Throwable t) {
				InerTrak.reportErrorWithState(t, "SP.cBCL", SummaryPanel.this);
			}
		}

	};

	private ActionListener allDatesListener = new ActionListener() {

		public void actionPerformed(ActionEvent ev) {
			try {
				// The flag is set before refreshSummary, because that method reads it to choose
				// between loadProjects and loadProjectsBetween.
				properties.summaryShowAllDates = true;
				startDateButton.setEnabled(false);
				endDateButton.setEnabled(false);
				refreshSummary();
			} catch (Throwable t) {
				InerTrak.reportErrorWithState(t, "SP.eAL", SummaryPanel.this);
			}
		}

	};

	private ActionListener dateRangeListener = new ActionListener() {

		public void actionPerformed(ActionEvent ev) {
			try {
				// Range mode turns the date buttons back on, then reloads the rows between their
				// current dates.
				properties.summaryShowAllDates = false;
				startDateButton.setEnabled(true);
				endDateButton.setEnabled(true);
				refreshSummary();
			} catch (Throwable t) {
				InerTrak.reportErrorWithState(t, "SP.eRL", SummaryPanel.this);
			}
		}

	};

	private class SummaryCellRenderer extends BaseTableCellRenderer {
		SummaryCellRenderer(JTable table) {
			super(table);
		}

		/**
		 * Only String values are styled and given text. Any other value, including null, renders
		 * as a blank label.
		 */
		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {

			JLabel label = createLabel();

			if (value != null && value instanceof String) {
				int mColIdx = table.convertColumnIndexToModel(column);
				// Alignment is keyed to the model index, so model columns 0, 1 and 12 stay
				// left-aligned after the user drags them.
				boolean isAlignLeft = (mColIdx == 0 || mColIdx == 1 || mColIdx == 12);
				styleLabel(label, isAlignLeft);
				// A row counts as selected if the table says so or if it equals selectedRowIndex.
				// The row's color comes from the model.
				styleCell(label, tableModel.getRowColor(row), isSelected || row == selectedRowIndex, true, row);

				label.setText((String) value);
			}

			return label;
		}
	}

	private static class HeaderRenderer extends SortHeaderRenderer {

		private final SummaryPanel summaryPanel;

		HeaderRenderer(SummaryPanel summaryPanel) {
			this.summaryPanel = summaryPanel;
		}

		public Component getTableCellRendererComponent(JTable table,
				Object value, boolean isSelected, boolean hasFocus, int row,
				int column) {
			// Only the header whose model index equals summarySortColumn gets the sort marker,
			// drawn in the direction given by summarySortAscending.
			configure(table, value, table.convertColumnIndexToModel(column) == summaryPanel.properties.summarySortColumn,
					summaryPanel.properties.summarySortAscending, false);
			return this;
		}
	}

}

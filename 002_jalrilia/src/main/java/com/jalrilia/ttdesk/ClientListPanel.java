/*
 * Shows an editable table of clients (name and hourly rate), an optional read-only table of
 * owners, and a color chooser that sets text colors for a client, an owner or flat-rate projects.
 * Each table has its own selection listener, and each records which table was clicked last; the
 * shared Apply Color button writes the chosen color to whichever selection those flags name.
 * Client and owner lists start empty and are pulled from TimeTrackerData when the tabbed pane
 * selects this panel or when a data change arrives. Edits and color changes flow back through
 * ttData.clientListChanged, clientRateChanged and displayChanged. stateChanged sorts incoming
 * events by source: font changes, data changes, tab switches and owner-column visibility changes.
 */
package com.jalrilia.ttdesk;

import com.app.print.PrintPreview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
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

/**
 * Listens to the client table's selection (valueChanged) and to data, property and tab events
 * (stateChanged). PrintablePanel supplies the page setup and print entry points.
 */
final class ClientListPanel extends JPanel
	implements ListSelectionListener, ChangeListener, PrintablePanel {
	/**
	 * Model column indices. setColumnIds also gives each column an Integer identifier equal to
	 * this index, so getModelColumn can find a column by it.
	 */
	private final static int CLNT_COL = 0;  // model column index
	private final static int RATE_COL = 1;
	private final static int NUM_CLIENT_COLUMNS = 2;

	private final static int OWNER_COL = 0;
	private final static int NUM_OWNER_COLUMNS = 1;


	/**
	 * Parent for NewClientDialog and PageSetupDialog.
	 */
	private JFrame parentFrame;   // needed to bring up dialogs
	private ChangeableButton bNewClient;
	private ChangeableButton bDeleteClient;
	private JButton bSetColor;
	private JCheckBox cbFlatRateOverride;
	private JButton bSetFlatRateColor;
	private JPanel radioButtonPanel;
	private JRadioButton rbColorByClient;
	private JRadioButton rbColorByOwner;

	// Declare clients components
	private InerTrakTable taClients;
	/**
	 * -1 means no client row is selected. The renderer highlights this row in addition to the
	 * JTable's own selection.
	 */
	private int curSelectedClientRow = -1;
	private TableColumnModel clientColumnModel;
	private ClientTableModel clientTableModel;

	// Declare owner components
	private JScrollPane spOwners;
	private InerTrakTable taOwners;
	private OwnerTableModel ownerTableModel;
	private int curSelectedOwnerRow = -1; // index of currently selected owner row
	private String curSelectedOwner = null; // the highlighted owner in the JTable
	private OwnerData ownerData;
	/**
	 * Row i of the owner table shows ownerNameList[i], and the owner renderer and model both index
	 * it by row. It is refreshed only in handleTabChange.
	 */
	private String ownerNameList[];

	// Booleans indicating whether the last selection was in the
	//  client or the owner table.
	private boolean lastClickWasInClient = false;
	/**
	 * At most one of these two flags is true. Both are false at start and after a delete, and in
	 * that state the Apply Color button changes nothing.
	 */
	private boolean lastClickWasInOwner = false;

	private JPanel colorChooserPanel;
	private JColorChooser colorChooser;

	private TimeTrackerData ttData;
	private TimeTrackerProperties ttProps;
	/**
	 * Stays null until the first tab selection or data change; the client model reports zero rows
	 * while it is null.
	 */
	private ClientData clientData;

	private ClientInfo curSelectedClient;

	/**
	 * Created on first use by doPageSetup or printMe, then shared by both.
	 */
	private PrintPreview printer;
	private PageSetupDialog pageSetupDialog;


	/**
	 * This subclass sets up the proper rendering for the table headers
	 */
	private static class MyHeaderRenderer
		extends SortIndicatingHeaderCellRenderer {

		MyHeaderRenderer() {

		}

		/**
		 * Passes false for selection and focus so a header cell never draws as selected.
		 */
		public Component getTableCellRendererComponent(
			JTable table, Object value,
			boolean isSelected, boolean hasFocus,
			int row, int column) {
			setCellAttributes(
				table, value, false,   // isSelected always false
				false,   // hasFocus always false for headers
				true);   // this is a header
			return this;
		}

	} // end of MyHeaderRenderer class


	/**
	 * Renders client table cells in the color of the client.
	 */
	private class ClientStringCellRenderer
		extends ColorStringCellRenderer {
		ClientStringCellRenderer(JTable table) {
			super(table);
		}

		/**
		 * Takes the text color from clientData.getClientAt(row), or black when no client is found.
		 * A cell whose value is not a String is returned as an empty label.
		 */
		public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {

			JLabel lCell = makeCellLabel();
			if ((value != null) && (value instanceof String)) {
				// Only the name column passes true here, so names and rates get different
				// alignments.
				setCellAlignment(lCell, (column == CLNT_COL));

				ClientInfo clientInfo = clientData.getClientAt(row);
				Color textColor = (clientInfo == null) ? Color.black : clientInfo.getColor();
				setCellColors(lCell, textColor,
					(isSelected || (row == curSelectedClientRow)),
					true, row);
				lCell.setText((String) value);
			}

			return lCell;
		} // end of getTableCellRendererComponent

	}  // end of ClientStringCellRenderer inner class



	private class ClientTable extends InerTrakTable {
		ClientTable(TableModel dm) {
			super(dm);
		}


		///////////////////////////////////////////////////////////////////////////////////////////////
		/// Sets up tooltips for column headers


		protected JTableHeader createDefaultTableHeader() {
			// Turns the mouse x position into a view column and then into a model index, so the
			// tooltip is chosen by model column. It returns null (no tooltip) when the pointer is
			// past the last column.
			return new JTableHeader(columnModel) {
				public String getToolTipText(MouseEvent e) {
					java.awt.Point p = e.getPoint();
					int viewColumn = columnModel.getColumnIndexAtX(p.x);
					if (viewColumn < 0)
						return null;
					int modelColumn = columnModel.getColumn(
						viewColumn).getModelIndex();
					switch (modelColumn) {
						case CLNT_COL:
							return "Double-click on a " + ttProps.clntMoniker + " name to edit it";
						case RATE_COL:
							return "Double-click on an hourly rate to edit it";
						default:
							return null;
					}
				}
			};
		}

	} // end of ClientTable inner class
		

	////////////////////////////////////////////////
	/////   ClientTableModel inner class

	private class ClientTableModel extends AbstractTableModel {

		ClientTableModel() {
		}

		/**
		 * Both columns can be edited, but the editors from makeClientAndRateCellEditors need a
		 * double-click to start.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// All cells are editable
			return true;
		}


		/**
		 * Zero rows until clientData is loaded, so the table can be built before any data exists.
		 */
		public int getRowCount() {
			if (clientData == null)
				return 0;

			return clientData.getNumClients();
		}  // end of getRowCount

		public Class getColumnClass(int columnIndex) {
			return (String.class);
		}


		public int getColumnCount() {
			return (NUM_CLIENT_COLUMNS);
		}

		public String getColumnName(int column) {
			switch (column) {
				case CLNT_COL:
					return ttProps.clntMoniker + " Name";
				case RATE_COL:
					return "Hourly Rate";
			}
			return "??";
		}


		/**
		 * A new name loses only its trailing spaces, so "Acme  " becomes "Acme" and leading spaces
		 * stay. A name that ends up empty is ignored and the old name is kept.
		 */
		public void setValueAt(Object value, int row, int col) {
			if (col == CLNT_COL) {
				if (value instanceof String) {
					String newName = (String) value;
					while (newName.endsWith(" "))
						newName = newName.substring(0, (newName.length() - 1));

					ClientInfo clientInfo = clientData.getClientAt(row);
					if ((clientInfo != null) && (newName.length() > 0)) {
						clientInfo.setClientName(newName);
						fireTableCellUpdated(row, col);
						// Tells the shared data object that the client list changed, so other
						// views can pick up the new name.
						ttData.clientListChanged();
					}
				}
			}
			else if (col == RATE_COL) {
				if (value instanceof String) {
					// The rate is trimmed and one leading currency symbol is removed. With "$" as
					// the symbol, " $45.00 " becomes "45.00" before TimeMgmt.moneyStrToNum parses
					// it.
					String rateStr = ((String) value).trim();
					if (rateStr.startsWith(ttProps.currencySymbol))
						rateStr = rateStr.substring(ttProps.currencySymbol.length());
					ClientInfo clientInfo = clientData.getClientAt(row);
					if (clientInfo != null) {
						clientInfo.setClientRate(TimeMgmt.moneyStrToNum(rateStr));
						fireTableCellUpdated(row, col);
						// The changed client is passed along, so listeners know whose rate
						// changed.
						ttData.clientRateChanged(clientInfo);
					}
				}
			}
		}


		/**
		 * The rate is shown as the text from TimeMgmt.moneyNumToStr. That text is what setValueAt
		 * receives back after an edit.
		 */
		public Object getValueAt(int row, int column) {
			ClientInfo clientInfo = clientData.getClientAt(row);

			switch (column) {
				case CLNT_COL:
					return clientInfo.getClientName();
				case RATE_COL:
					return TimeMgmt.moneyNumToStr(clientInfo.getHourlyRate(), true);
			}
			return "???";
		}
	} // end of ClientTableModel inner class


	/**
	 * Renders owner table cells in the color of the owner.
	 */
	private class OwnerStringCellRenderer
		extends ColorStringCellRenderer {
		OwnerStringCellRenderer(JTable table) {
			super(table);
		}


		/**
		 * Takes the text color from ownerData.getColorFor for the name in this row, or black when
		 * ownerData is not loaded. Every owner cell uses the same alignment.
		 */
		public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
			JLabel lCell = makeCellLabel();
			if ((value != null) && (value instanceof String)) {
				setCellAlignment(lCell, true);

				Color textColor = (ownerData == null) ? Color.black
					:
					ownerData.getColorFor(ownerNameList[row]);
				setCellColors(lCell, textColor,
					(isSelected || (row == curSelectedOwnerRow)),
					false, row);
				lCell.setText((String) value);
			}

			return lCell;
		} // end of getTableCellRendererComponent

	}  // end of OwnerStringCellRenderer inner-non-static class



	private static class OwnerTable extends InerTrakTable {
		OwnerTable(TableModel dm) {
			super(dm);
		}

	}


	////////////////////////////////////////////////
	/////   OwnerTableModel inner class

	private class OwnerTableModel extends AbstractTableModel {

		OwnerTableModel() {
		}

		/**
		 * Owner names are shown only to pick an owner to color; they cannot be edited.
		 */
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			// All cells are non-editable
			return false;
		}


		/**
		 * Zero rows until handleTabChange has loaded the name list.
		 */
		public int getRowCount() {
			if (ownerNameList == null)
				return 0;

			return ownerNameList.length;
		}  // end of getRowCount


		public Class getColumnClass(int columnIndex) {
			return (String.class);
		}

		public int getColumnCount() {
			return NUM_OWNER_COLUMNS;
		}

		public String getColumnName(int column) {
			if (column == OWNER_COL)
				return "Owner Name";
			return "??";
		}


		public Object getValueAt(int row, int column) {
			if ((column == OWNER_COL) && (ownerNameList != null))
				return ownerNameList[row];

			return "???";
		}

	} // end of OwnerTableModel inner class



	/**
	 * Works like the client table's valueChanged. It records the owner row and name, repaints the
	 * previously selected row, and loads that owner's color into the chooser.
	 */
	private class OwnerListSelectionListener implements ListSelectionListener {
		public void valueChanged(ListSelectionEvent e) {
			try {
				if (!(e.getSource() instanceof ListSelectionModel))
					return;

				ListSelectionModel selectionModel = (ListSelectionModel) e.getSource();
				// Events that are still adjusting are skipped, so a drag across rows is handled
				// once, when it ends.
				if (selectionModel.getValueIsAdjusting())
					return;

				int prevSelectedRow = curSelectedOwnerRow;
				// When the selection is cleared the anchor index is negative. The method then
				// returns early, so the button and flags keep their previous state.
				curSelectedOwnerRow = selectionModel.getAnchorSelectionIndex();
				if (curSelectedOwnerRow < 0)
					return;

				curSelectedOwner = ownerNameList[curSelectedOwnerRow];

				// The renderer highlights whichever row equals curSelectedOwnerRow, so the old row
				// must be repainted or it would stay highlighted.
				if ((prevSelectedRow > -1) && (ownerTableModel != null))
					ownerTableModel.fireTableRowsUpdated(prevSelectedRow, prevSelectedRow);

				if (curSelectedOwner != null) {
					colorChooser.setColor(ownerData.getColorFor(curSelectedOwner));
					bSetColor.setEnabled(true);

					// The label and tooltip change only when the previous click was not in the
					// owner table.
					if (!lastClickWasInOwner) {
						bSetColor.setText("Apply Color to Owner");
						bSetColor.setToolTipText("The highlighted owner will take on the color selected below");
					}

					lastClickWasInOwner = true;
					lastClickWasInClient = false;
				}
			} catch (Throwable th) {
				// Any Throwable is logged with a tag for this listener rather than passed to the
				// event thread.
				InerTrak.logMajorError(th, "CLP.OLSL", ClientListPanel.this);
			}
		} // end of valueChanged method
	}  // end of OwnerListSelectionListener inner class






	/**
	 * Registers with three event sources, all of which arrive at stateChanged, and then builds the
	 * components.
	 */
	ClientListPanel(JFrame frame, TimeTrackerData data) {

		parentFrame = frame;

		ttData = data;
		ttProps = ttData.getProperties();

		ttData.addChangeListener(this);
		ttProps.addFontChangeListener(this);
		ttProps.addShowOwnerColListener(this);

		initComponents();

	} // end of constructor



	/**
	 * Builds the layout: New and Delete buttons plus the color-by radio buttons across the top,
	 * then below them the client table (west), color chooser (center) and owner table (east).
	 */
	private void initComponents() {
		JPanel innerButtonPanel;
		JPanel outerButtonPanel = null;

		///////////////////////////////////////////////////////////
		// First, lay out the buttons at top of panel
		///////////////////////////////////////////////////////////
		bNewClient = ttData.makeButton("New " + ttProps.clntMoniker, "new_client.gif",
			"Add a new " + ttProps.clntMoniker, false);
		bNewClient.addActionListener(newClientListener);

		bDeleteClient = ttData.makeButton("Delete " + ttProps.clntMoniker, "delete_plane.gif",
			"Delete the selected " + ttProps.clntMoniker, false);
		bDeleteClient.addActionListener(deleteClientListener);
		// Delete stays disabled until valueChanged finds a selected client.
		bDeleteClient.setEnabled(false);

		JPanel buttonPanel = new JPanel(new GridLayout(0, 2, 5, 5));

		buttonPanel.add(bNewClient);
		buttonPanel.add(bDeleteClient);
		// end of setting up buttons.

		// set up radio buttons
		ButtonGroup bgColorBy = new ButtonGroup();
		rbColorByClient = new JRadioButton("Color text by client");
		rbColorByClient.addActionListener(colorByListener);
		rbColorByOwner = new JRadioButton("Color text by owner");
		rbColorByOwner.addActionListener(colorByListener);
		bgColorBy.add(rbColorByClient);
		bgColorBy.add(rbColorByOwner);
		// The initial radio state comes from the owner-color property, and exactly one of the two
		// buttons is selected.
		rbColorByClient.setSelected(!ttProps.isOwnerColorUsed());
		rbColorByOwner.setSelected(ttProps.isOwnerColorUsed());

		radioButtonPanel = new JPanel(new GridLayout(2, 0, 5, 5));
		radioButtonPanel.add(rbColorByClient);
		radioButtonPanel.add(rbColorByOwner);
		// The radio buttons show only when the owner column is shown and color is on.
		// handleOwnerColChange applies the same rule.
		radioButtonPanel.setVisible(ttProps.isOwnerColumnShown() && ttProps.useColor);
		//end of setting up radio buttons

		innerButtonPanel = new JPanel(new FlowLayout());
		innerButtonPanel.add(buttonPanel);
		innerButtonPanel.add(Box.createRigidArea(new Dimension(20, 0)));
		innerButtonPanel.add(radioButtonPanel);

		outerButtonPanel = new JPanel(new BorderLayout());
		outerButtonPanel.add(innerButtonPanel, BorderLayout.WEST);
		//////////////////////////////////////////////////////////////////////


		////////////////////////////////////////////////////////////////////////
		// Now, create scrollpane with embedded clients table on left
		//  side of bottom panel.
		////////////////////////////////////////////////////////////////////////
		clientTableModel = new ClientTableModel();
		taClients = new ClientTable(clientTableModel);

		taClients.setDefaultRenderer(String.class,
			new ClientStringCellRenderer(taClients));

		// The following 2 lines set up the column headers.
		taClients.getTableHeader().setReorderingAllowed(false);
		taClients.getTableHeader().setDefaultRenderer(new MyHeaderRenderer());
		ListSelectionModel tableSelectionModel = taClients.getSelectionModel();
		tableSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// This panel is the client table's listener. The owner table gets its own listener object
		// below.
		tableSelectionModel.addListSelectionListener(this);

		clientColumnModel = taClients.getColumnModel();
		// Identifiers must be set before makeClientAndRateCellEditors, because getModelColumn
		// looks columns up by identifier.
		setColumnIds(clientColumnModel);
		setColumnWidths();

		makeClientAndRateCellEditors();

		JScrollPane spClients = new JScrollPane(taClients,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		spClients.setPreferredSize(new Dimension(310, 400));
		spClients.getViewport().setBackground(Color.white);


		// Create a JTable that will serve as the owner list display.
		////////////////////////////////////////////////////////////////
		ownerTableModel = new OwnerTableModel();
		taOwners = new OwnerTable(ownerTableModel);

		taOwners.setDefaultRenderer(String.class,
			new OwnerStringCellRenderer(taOwners));

		// The following 2 lines set up the column headers.
		taOwners.getTableHeader().setReorderingAllowed(false);
		taOwners.getTableHeader().setDefaultRenderer(new MyHeaderRenderer());
		tableSelectionModel = taOwners.getSelectionModel();
		tableSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableSelectionModel.addListSelectionListener(new OwnerListSelectionListener());

		spOwners = new JScrollPane(taOwners,
			ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
			ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

		spOwners.setPreferredSize(new Dimension(200, 400));
		spOwners.getViewport().setBackground(Color.white);
		// The owner table is hidden whenever the owner column setting is off.
		spOwners.setVisible(ttProps.isOwnerColumnShown());

		// Create color chooser panel
		//////////////////////////////////////////////////////////////
		colorChooserPanel = new JPanel(new BorderLayout());
		colorChooser = new JColorChooser();
		bSetColor = new JButton("Apply Color");
		bSetColor.setToolTipText("The highlighted " + ttProps.clntMoniker + " will take on the color selected above");
		bSetColor.addActionListener(setColorListener);
		// Apply Color starts disabled and is enabled by the first selection in either table.
		bSetColor.setEnabled(false);

		cbFlatRateOverride = new JCheckBox("Use special color for flat rate projects");
		cbFlatRateOverride.setSelected(ttProps.useFlatRateColor);
		cbFlatRateOverride.setForeground(ttProps.flatRateColor);
		cbFlatRateOverride.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The checkbox writes the property directly, and displayChanged asks the views to
				// redraw with or without the flat-rate color.
				ttProps.useFlatRateColor = cbFlatRateOverride.isSelected();
				ttData.displayChanged();
			}
		});
		bSetFlatRateColor = new JButton("Set Flat Rate Color");
		bSetFlatRateColor.addActionListener(setFlatRateColorListener);
		JPanel flatPanel = new JPanel(new FlowLayout());
		flatPanel.add(cbFlatRateOverride);
		flatPanel.add(bSetFlatRateColor);

		JPanel colorButtonPanel = new JPanel(new FlowLayout());
		colorButtonPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
		colorButtonPanel.add(bSetColor);

		JPanel innerChooserPanel = new JPanel(new BorderLayout());
		innerChooserPanel.add(colorButtonPanel, BorderLayout.NORTH);
		innerChooserPanel.add(colorChooser, BorderLayout.CENTER);

		colorChooserPanel.add(flatPanel, BorderLayout.NORTH);
		colorChooserPanel.add(innerChooserPanel, BorderLayout.CENTER);


		// Now add components to bottom panel
		JPanel bottomPanel = new JPanel(new BorderLayout());
		bottomPanel.add(spClients, BorderLayout.WEST);

		bottomPanel.add(colorChooserPanel, BorderLayout.CENTER);
		bottomPanel.add(spOwners, BorderLayout.EAST);

		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(0, 5, 5, 5));
		add(outerButtonPanel, BorderLayout.NORTH);
		add(bottomPanel, BorderLayout.CENTER);

	} // end of initComponents method


	/**
	 * Looks up a column by its Integer identifier, not by its position. DefaultTableColumnModel
	 * throws IllegalArgumentException when no column has that identifier.
	 */
	private TableColumn getModelColumn(TableColumnModel columnModel, int modelColumnIndex) {
		return (
			columnModel.getColumn(
				columnModel.getColumnIndex(
					new Integer(modelColumnIndex))));
	}
		

	/**
	 * Each column's identifier is set to its current position. Because nothing has moved yet and
	 * reordering is turned off, position 0 is CLNT_COL and position 1 is RATE_COL.
	 */
	private void setColumnIds(TableColumnModel myColumnModel) {
		int numColumns = myColumnModel.getColumnCount();

		for (int col = 0; col < numColumns; col++)
			myColumnModel.getColumn(col).setIdentifier(new Integer(col));
	}


	// Called after the columns are set up.
	private void setColumnWidths() {
		// Preferred widths: 200 for names and 90 for rates, out of the client scroll pane's
		// preferred width of 310.
		int mediumCol = 90;
		int wideCol = 200;

		setColumnWidth(clientColumnModel, CLNT_COL, wideCol);
		setColumnWidth(clientColumnModel, RATE_COL, mediumCol);

	} // end of setColumnWidths method


	/**
	 * Uses col as a view position. It returns false for a negative or too-large column or a width
	 * of zero or less; for example, col 2 on the two-column client model returns false and changes
	 * nothing.
	 */
	private boolean setColumnWidth(TableColumnModel columnModel, int col, int width) {

		if ((col < 0) || (width <= 0) || (col >= columnModel.getColumnCount()))
			return (false);

		TableColumn column = columnModel.getColumn(col);
		if (column == null)
			return (false);

		column.setPreferredWidth(width);
		return (true);
	}



	/**
	 * Builds new text-field editors using the current user table font. stateChanged calls it again
	 * on a font change so that editing uses the new font.
	 */
	private void makeClientAndRateCellEditors() {
		// Do the client name editor first
		JTextField tfClient = new JTextField(10);
		tfClient.setFont(ttProps.getUserTableFont());
		DefaultCellEditor clientCellEditor = new DefaultCellEditor(tfClient);
		// Two clicks start an edit, which matches the header tooltips.
		clientCellEditor.setClickCountToStart(2);
		TableColumn clientColumn = getModelColumn(clientColumnModel, CLNT_COL);
		clientColumn.setCellEditor(clientCellEditor);

		// Now do the rate editor
		JTextField tfRate = new JTextField(10);
		tfRate.setFont(ttProps.getUserTableFont());
		DefaultCellEditor rateCellEditor = new DefaultCellEditor(tfRate);
		rateCellEditor.setClickCountToStart(2);
		TableColumn rateColumn = getModelColumn(clientColumnModel, RATE_COL);
		rateColumn.setCellEditor(rateCellEditor);

	} // end of makeClientAndRateCellEditors() method


	/**
	 * Only a non-null, non-empty name from the dialog adds a client, using the rate the dialog
	 * collected. The table is refreshed before the shared data is told the list changed.
	 */
	private void newClient() {
		NewClientDialog clntDialog = new NewClientDialog(parentFrame, ttData);
		String newClientName = clntDialog.showMe();

		if ((newClientName != null) && (newClientName.length() > 0)) {
			clientData.addDeskClient(newClientName, clntDialog.getRate());
			clientTableModel.fireTableDataChanged();
			ttData.clientListChanged();
		}
	}


	/**
	 * The message quotes the selected client's name, so curSelectedClient must be set before this
	 * is called.
	 */
	private boolean confirmDelete() {
		String msg = "Are you sure you want to delete the\n" +
			ttProps.clntMoniker + " \"" + curSelectedClient.getClientName() +
			"\"?  ";

		return (MainFrame.showConfirmDialog(msg, "Confirm Delete"));
	}


	/**
	 * Deletes by client ID through ttData, then clears every piece of selection state so no
	 * deleted client can still be targeted. No table event is fired here; the rows change when the
	 * model is next refreshed, as handleDataChange does.
	 */
	private void deleteClient() {
		if (curSelectedClient == null)  // shouldn't be, but just in case
			return;

		if (!confirmDelete())
			return;

		ttData.deleteClientForID(curSelectedClient.getClientId());

		taClients.clearSelection();
		curSelectedClientRow = -1;
		curSelectedClient = null;
		bDeleteClient.setEnabled(false);
		bSetColor.setText("Apply Color");
		bSetColor.setEnabled(false);
		lastClickWasInClient = false;
		// With both flags false, Apply Color does nothing until the next selection sets one of
		// them again.
		lastClickWasInOwner = false;
	}


	/**
	 * The printer and the dialog are each created once and then reused on later calls.
	 */
	public void doPageSetup() {
		if (printer == null)
			printer = Utils.getPrinter();

		if (pageSetupDialog == null)
			pageSetupDialog = new PageSetupDialog(parentFrame, printer, ttProps);

		pageSetupDialog.setVisible(true);
	}

	/**
	 * Only the client table is printed.
	 */
	public void printMe() {
		if (printer == null)
			printer = Utils.getPrinter();

		taClients.printMe(printer);
	}



	////////////////////////////////////////////////////
	////   Anonymous inner class listeners & methods
	////////////////////////////////////////////////////

	private ActionListener newClientListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				newClient();
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "CLP.nCL", ClientListPanel.this);
			}
		}
	};


	private ActionListener deleteClientListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				deleteClient();
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "CLP.dCL", ClientListPanel.this);
			}
		}
	};


	private ActionListener colorByListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				// Because the ButtonGroup keeps the two buttons exclusive, checking rbColorByOwner
				// alone decides the setting.
				ttProps.setOwnerColorUsed(rbColorByOwner.isSelected());
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "CLP.cBL", ClientListPanel.this);
			}
		}
	};


	/**
	 * The flags decide the target, and the owner flag is checked first. If neither flag is set, or
	 * the matching selection is missing, nothing is changed.
	 */
	private ActionListener setColorListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Color chosenColor;

			try {
				if (lastClickWasInOwner) {
					if (curSelectedOwnerRow > -1) {
						chosenColor = colorChooser.getColor();
						ownerData.setColorFor(curSelectedOwner, chosenColor);
						// Only the recolored row is repainted, and displayChanged updates the
						// views that use the color.
						ownerTableModel.fireTableRowsUpdated(curSelectedOwnerRow,
							curSelectedOwnerRow);
						ttData.displayChanged();
					}
				}

				else if (lastClickWasInClient) {
					if (curSelectedClient != null) {
						chosenColor = colorChooser.getColor();
						curSelectedClient.setColor(chosenColor);
						clientTableModel.fireTableRowsUpdated(curSelectedClientRow,
							curSelectedClientRow);
						ttData.displayChanged();
					}
				}
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "CLP.sCL", ClientListPanel.this);
			}
		}  // end of actionPerformed method

	};  // end of setColorListener inner class


	/**
	 * Stores the chosen color both as a Color and as its RGB int. The checkbox text takes on the
	 * color as a preview.
	 */
	private ActionListener setFlatRateColorListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				ttProps.flatRateColor = colorChooser.getColor();
				ttProps.flatRateColorRGB = ttProps.flatRateColor.getRGB();
				cbFlatRateOverride.setForeground(ttProps.flatRateColor);
				ttData.displayChanged();
			} catch (Throwable th) {
				InerTrak.logMajorError(th, "CLP.sFRCL", ClientListPanel.this);
			}
		}  // end of actionPerformed method
	};  // end of setFlatRateColorListener inner class


	/**
	 * Handles a row selection in the client table.
	 *
	 * @param e   the row selected event instance
	 */
	public void valueChanged(ListSelectionEvent e) {
		// Handles the client table the same way the owner listener handles owners, but also
		// enables Delete. Events still adjusting and a cleared selection are ignored.
		if (!(e.getSource() instanceof ListSelectionModel))
			return;

		ListSelectionModel selectionModel = (ListSelectionModel) e.getSource();
		if (selectionModel.getValueIsAdjusting())
			return;

		int prevSelectedRow = curSelectedClientRow;
		curSelectedClientRow = selectionModel.getAnchorSelectionIndex();
		if (curSelectedClientRow < 0)
			return;

		// If getClientAt returns null, the buttons and flags below are left as they were.
		curSelectedClient = clientData.getClientAt(curSelectedClientRow);

		// Repaints the previous row so the renderer's forced highlight on curSelectedClientRow
		// moves with the selection.
		if ((prevSelectedRow > -1) && (clientTableModel != null))
			clientTableModel.fireTableRowsUpdated(prevSelectedRow, prevSelectedRow);

		if (curSelectedClient != null) {
			colorChooser.setColor(curSelectedClient.getColor());
			bSetColor.setEnabled(true);
			bDeleteClient.setEnabled(true);

			if (!lastClickWasInClient) {
				bSetColor.setText("Apply Color to Client");
				bSetColor.setToolTipText("The highlighted " + ttProps.clntMoniker +
								" will take on the color selected below");
			}

			lastClickWasInClient = true;
			lastClickWasInOwner = false;
		}

	} // end of valueChanged method



	/**
	 * Acts only when this panel is the selected tab. Owner data and names are reloaded on every
	 * visit; client data is fetched here only while it is still null, and later refreshes come
	 * from handleDataChange. If ownerData comes back null, ownerNameList keeps its previous
	 * contents.
	 */
	private void handleTabChange(JTabbedPane tabbedPane) {
		if (tabbedPane.getSelectedComponent().equals(this)) {
			ownerData = ttData.getOwnerData();
			if (ownerData != null)
				ownerNameList = ownerData.getOwnerNameList();
			ownerTableModel.fireTableDataChanged();
			if (clientData == null) {
				clientData = ttData.getClientData();
				clientTableModel.fireTableDataChanged();
			}
		}
	}


	/**
	 * When color is off, the radio buttons and the whole chooser are hidden; when it is on, the
	 * chooser is shown and the radio buttons follow the owner column setting. Client data is
	 * reloaded unless ttData reports a display-only change.
	 */
	private void handleDataChange() {
		if (ttProps != null) {
			if (ttProps.useColor) {
				radioButtonPanel.setVisible(ttProps.isOwnerColumnShown());
				colorChooserPanel.setVisible(true);
			}
			else {
				radioButtonPanel.setVisible(false);
				colorChooserPanel.setVisible(false);
			}
		}

		if (!ttData.isDisplayOnlyChange()) {
			clientData = ttData.getClientData();
			clientTableModel.fireTableDataChanged();
		}
	}

	/**
	 * Applies the owner column setting to both the radio buttons and the owner table, then
	 * repaints so the layout change appears.
	 */
	private void handleOwnerColChange() {
		radioButtonPanel.setVisible(ttProps.isOwnerColumnShown() && ttProps.useColor);
		spOwners.setVisible(ttProps.isOwnerColumnShown());
		repaint();
	}


	/**
	 * Sorts each event by its source: a font change rebuilds the cell editors, a TimeTrackerData
	 * event goes to handleDataChange, a tabbed pane to handleTabChange, and an owner-column event
	 * to handleOwnerColChange.
	 */
	public void stateChanged(ChangeEvent evt) {
		Object obj = evt.getSource();

		if (obj instanceof TimeTrackerProperties.FontChangeEvent) {
			// Reset the editors on the client table
			makeClientAndRateCellEditors();
		}
		else if (obj instanceof TimeTrackerData)
			handleDataChange();
               else if (obj instanceof JTabbedPane)
			handleTabChange((JTabbedPane) obj);
		else if (obj instanceof TimeTrackerProperties.ShowOwnerColChangeEvent)
			handleOwnerColChange();
	}

} // end of ClientListPanel class

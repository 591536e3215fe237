/*
 * Preferences panel for text colours, with three parts: a client table whose names and hourly
 * rates are edited by double-click, a read-only owner table, and a JColorChooser whose Apply
 * button recolours whichever row was picked last. The clientSelected and ownerSelected flags,
 * together with clientRow/ownerRow and selectedClient/selectedOwner, record that last pick and
 * decide the target of Apply. Client and owner data are not loaded in the constructor.
 * stateChanged loads them when this panel's tab is selected and reloads clients on data changes,
 * so both tables show zero rows until then. Other controls set the flat-rate colour and choose
 * between colouring text by client or by owner, writing straight into the shared properties
 * object.
 */
package com.jalrilia.ttdesk;

import com.app.print.PrintPreview;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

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

final class ColorSettingsPanel extends JPanel
        implements ListSelectionListener, ChangeListener, PreferenceSection {

    /**
     * Model column indices. setColumnIdentifiers also makes each column's identifier the Integer
     * of its index, so these constants double as identifiers for findColumn.
     */
    private static final int CLIENT_NAME_COLUMN = 0;
    private static final int CLIENT_RATE_COLUMN = 1;
    private static final int CLIENT_EXTRA_COLUMN = 2;
    private static final int OWNER_NAME_COLUMN = 0;
    private static final int OWNER_COLOR_COLUMN = 1;
    private JFrame frame;
    private ChangeableButton addClientButton;
    private ChangeableButton deleteClientButton;
    private JButton applyColorButton;
    private JCheckBox flatRateCheckBox;
    private JButton flatRateColorButton;
    private JPanel colorModePanel;
    private JRadioButton clientColorRadio;
    private JRadioButton ownerColorRadio;
    private EditableTable clientTable;
    /**
     * -1 means no client row is selected. The client renderer also highlights the row equal to
     * this value.
     */
    private int clientRow = -1;
    private TableColumnModel clientColumnModel;
    private ClientTableModel clientTableModel;
    private JScrollPane ownerScrollPane;
    private EditableTable ownerTable;
    private OwnerTableModel ownerTableModel;
    private int ownerRow = -1;
    /**
     * Owner name at ownerRow, read from ownerNames when the owner selection changes.
     */
    private String selectedOwner = null;
    private OwnerData owners;
    private String[] ownerNames;
    /**
     * At most one of these is true after a selection. They pick whether Apply Color targets the
     * owner or the client, and they let the button text change only when the target kind switches.
     */
    private boolean clientSelected = false;
    private boolean ownerSelected = false;
    private JPanel colorChooserPanel;
    private JColorChooser colorChooser;
    private TimeTrackerData mainController;
    TimeTrackerProperties properties;
    private ClientData clientList;
    private ClientInfo selectedClient;
    private PrintPreview appData;
    private PageSetupDialog settingsDialog;
    /**
     * Each listener here wraps its work in a catch-all that logs through InerTrak with a short
     * tag, so an exception never escapes into the Swing event thread.
     */
    private ActionListener addClientListener =
            new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    try {
                        addClient();
                    } catch (Throwable tr) {
                        InerTrak.logMajorError(tr, "CLP.nCL", ColorSettingsPanel.this);
                    }
                }
            };
    private ActionListener deleteClientListener =
            new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    try {
                        deleteClient();
                    } catch (Throwable tr) {
                        InerTrak.logMajorError(tr, "CLP.dCL", ColorSettingsPanel.this);
                    }
                }
            };
    private ActionListener colorModeListener =
            new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    try {
                        properties.setOwnerColorUsed(ownerColorRadio.isSelected());
                    } catch (Throwable tr) {
                        InerTrak.logMajorError(tr, "CLP.cBL", ColorSettingsPanel.this);
                    }
                }
            };
    /**
     * The owner branch wins whenever ownerSelected is true. Firing a row update makes the renderer
     * repaint that row in its new colour, and displayChanged lets the controller redraw the rest
     * of the display.
     */
    private ActionListener applyColorListener =
            new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    try {
                        if (ownerSelected) {
                            if (ownerRow > -1) {
                                Color oc = colorChooser.getColor();
                                owners.setColorFor(selectedOwner, oc);
                                ownerTableModel.fireTableRowsUpdated(ownerRow, ownerRow);
                                mainController.displayChanged();
                            }
                        } else if (clientSelected && (selectedClient != null)) {
                            Color c = colorChooser.getColor();
                            selectedClient.setColor(c);
                            clientTableModel.fireTableRowsUpdated(clientRow, clientRow);
                            mainController.displayChanged();
                        }
                    } catch (Throwable tr) {
                        InerTrak.logMajorError(tr, "CLP.sCL", ColorSettingsPanel.this);
                    }
                }
            };
    /**
     * Both the Color and its packed RGB int are stored in properties. The checkbox text is drawn
     * in this colour as a preview.
     */
    private ActionListener flatRateColorListener =
            new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    try {
                        properties.flatRateColor = colorChooser.getColor();
                        properties.flatRateColorRGB =
                                properties.flatRateColor.getRGB();
                        flatRateCheckBox.setForeground(properties.flatRateColor);
                        mainController.displayChanged();
                    } catch (Throwable tr) {
                        InerTrak.logMajorError(tr, "CLP.sFRCL", ColorSettingsPanel.this);
                    }
                }
            };
    /**
     * Lazily cached Class for String, filled through classForName. Both table models report it for
     * every column, so the renderers registered for it draw every cell.
     */
    static Class stringClass;

    /**
     * The controller and both property events all report to stateChanged, which tells them apart
     * by the type of the event source.
     */
    ColorSettingsPanel(JFrame frame, TimeTrackerData mainController) {
        this.frame = frame;
        this.mainController = mainController;
        this.properties = this.mainController.getProperties();
        this.mainController.addChangeListener(this);
        properties.addFontChangeListener(this);
        properties.addShowOwnerColListener(this);
        buildLayout();
    }

    private void buildLayout() {
        //create buttons
        addClientButton = mainController.makeButton("New " + properties.clntMoniker, "new_client.gif", "Add a new " + properties.clntMoniker, false);
        addClientButton.addActionListener(addClientListener);
        deleteClientButton = mainController.makeButton("Delete " + properties.clntMoniker, "delete_plane.gif", "Delete the selected " + properties.clntMoniker, false);
        deleteClientButton.addActionListener(deleteClientListener);
        // Delete is only enabled once valueChanged sees a client row selected.
        deleteClientButton.setEnabled(false);

        JPanel clientButtonPanel = new JPanel(new GridLayout(0, 2, 5, 5));
        clientButtonPanel.add(addClientButton);
        clientButtonPanel.add(deleteClientButton);

        //owner radio buttons
        ButtonGroup ownerGroup = new ButtonGroup();
        clientColorRadio = new JRadioButton("Color text by client");
        clientColorRadio.addActionListener(colorModeListener);
        ownerColorRadio = new JRadioButton("Color text by owner");
        ownerColorRadio.addActionListener(colorModeListener);
        ownerGroup.add(clientColorRadio);
        ownerGroup.add(ownerColorRadio);
        // The radios start from the stored mode. colorModeListener writes back whether the owner
        // radio is selected.
        clientColorRadio.setSelected(!properties.isOwnerColorUsed());
        ownerColorRadio.setSelected(properties.isOwnerColorUsed());
        colorModePanel = new JPanel(new GridLayout(2, 0, 5, 5));
        colorModePanel.add(clientColorRadio);
        colorModePanel.add(ownerColorRadio);
        // The mode choice is only offered when an owner column is shown and colouring is on.
        colorModePanel.setVisible(properties.isOwnerColumnShown() && properties.useColor);

        JPanel northWestPanel = new JPanel(new FlowLayout());
        northWestPanel.add(clientButtonPanel);
        northWestPanel.add(Box.createRigidArea(new Dimension(20, 0)));
        northWestPanel.add(colorModePanel);

        //put buttons and radio buttons in north
        JPanel northPanel = new JPanel(new BorderLayout());
        northPanel.add(northWestPanel, BorderLayout.WEST);

        clientTableModel = new ClientTableModel(this);
        clientTable = new ClientTable(this, clientTableModel);
        clientTable.setDefaultRenderer(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass, new ClientCellRenderer(clientTable));
        // With reordering off, view positions stay equal to model indices, which
        // setDefaultColumnWidths relies on when it passes model constants as view indices.
        clientTable.getTableHeader().setReorderingAllowed(false);
        clientTable.getTableHeader().setDefaultRenderer(new HeaderCellRenderer());

        //add selection listener
        ListSelectionModel selectionModel = clientTable.getSelectionModel();
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selectionModel.addListSelectionListener(this);
        clientColumnModel = clientTable.getColumnModel();
        // Identifiers must be set before setupCellEditors, because findColumn looks columns up by
        // these Integer identifiers.
        setColumnIdentifiers(clientColumnModel);
        setDefaultColumnWidths();
        setupCellEditors();

        JScrollPane clientScrollPane =
                new JScrollPane(clientTable,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        clientScrollPane.setPreferredSize(new Dimension(310, 400));
        clientScrollPane.getViewport().setBackground(Color.white);

        ownerTableModel = new OwnerTableModel(this);
        ownerTable = new OwnerTable(ownerTableModel);
        ownerTable.setDefaultRenderer(stringClass == null ? stringClass = classForName("java.lang.String") : stringClass, new OwnerCellRenderer(ownerTable));
        ownerTable.getTableHeader().setReorderingAllowed(false);
        ownerTable.getTableHeader().setDefaultRenderer(new HeaderCellRenderer());

        //add selection listener
        selectionModel = ownerTable.getSelectionModel();
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The owner table gets its own listener because this panel's valueChanged handles the
        // client table's selection.
        selectionModel.addListSelectionListener(new OwnerSelectionListener());

        ownerScrollPane =
                new JScrollPane(ownerTable,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        ownerScrollPane.setPreferredSize(new Dimension(200, 400));
        ownerScrollPane.getViewport().setBackground(Color.white);
        ownerScrollPane.setVisible(properties.isOwnerColumnShown());

        //create JColorChooser
        colorChooserPanel = new JPanel(new BorderLayout());
        colorChooser = new JColorChooser();
        applyColorButton = new JButton("Apply Color");
        applyColorButton.setToolTipText("The highlighted " + properties.clntMoniker + " will take on the color selected above");
        applyColorButton.addActionListener(applyColorListener);
        // Apply stays disabled until either table reports a selection.
        applyColorButton.setEnabled(false);
        flatRateCheckBox = new JCheckBox("Use special color for flat rate projects");
        flatRateCheckBox.setSelected(properties.useFlatRateColor);
        flatRateCheckBox.setForeground(properties.flatRateColor);
        flatRateCheckBox.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                try {
                    properties.useFlatRateColor = flatRateCheckBox.isSelected();
                    mainController.displayChanged();
                } catch (Throwable tr) {
                    InerTrak.logMajorError(tr, "CLP.uFRCL", ColorSettingsPanel.this);
                }
            }
        });
        flatRateColorButton = new JButton("Set Flat Rate Color");
        flatRateColorButton.addActionListener(flatRateColorListener);
        JPanel frPanel = new JPanel(new FlowLayout());
        frPanel.add(flatRateCheckBox);
        frPanel.add(flatRateColorButton);
        JPanel xferPanel = new JPanel(new FlowLayout());
        xferPanel.setBorder(new EmptyBorder(10, 0, 0, 0));
        xferPanel.add(applyColorButton);
        JPanel chooserPanel = new JPanel(new BorderLayout());
        chooserPanel.add(xferPanel, BorderLayout.NORTH);
        chooserPanel.add(colorChooser, BorderLayout.CENTER);

        colorChooserPanel.add(frPanel, BorderLayout.NORTH);
        colorChooserPanel.add(chooserPanel, BorderLayout.CENTER);

        //build center panel
        JPanel centerPanel = new JPanel(new BorderLayout());
        centerPanel.add(clientScrollPane, BorderLayout.WEST);
        centerPanel.add(colorChooserPanel, BorderLayout.CENTER);
        // Clients sit on the west, the chooser in the centre, and owners on the east, where they
        // can be hidden by updateOwnerVisibility.
        centerPanel.add(ownerScrollPane, BorderLayout.EAST);

        //add to this panel
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(0, 5, 5, 5));
        add(northPanel, BorderLayout.NORTH);
        add(centerPanel, BorderLayout.CENTER);
    }

    /**
     * Maps a model index to its column through the Integer identifier.
     * TableColumnModel.getColumnIndex throws IllegalArgumentException if no column carries that
     * identifier.
     */
    private TableColumn findColumn(TableColumnModel cmodel, int modelIndex) {
        return cmodel.getColumn(cmodel.getColumnIndex(new Integer(modelIndex)));
    }

    /**
     * Numbers columns by their current position. It is only correct while the view order matches
     * the model order, as it does right after the table is built.
     */
    private void setColumnIdentifiers(TableColumnModel cmodel) {
        int nCol = cmodel.getColumnCount();
        for (int j = 0; j < nCol; j++) {
            Integer ident = new Integer(j);
            TableColumn col = cmodel.getColumn(j);
            col.setIdentifier(ident);
        }
    }

    private void setDefaultColumnWidths() {
        final int clientColWidth = 200;
        final int rateColWidth = 90;
        setColumnWidth(clientColumnModel, CLIENT_NAME_COLUMN, clientColWidth);
        setColumnWidth(clientColumnModel, CLIENT_RATE_COLUMN, rateColWidth);
    }

    /**
     * vci is a view index. It returns false, leaving widths untouched, for an out-of-range index
     * or a width of zero or less, and it only sets the preferred width.
     */
    private boolean setColumnWidth(TableColumnModel cmodel, int vci, int width) {
        if (vci < 0 || width <= 0 || vci >= cmodel.getColumnCount()) {
            return false;
        }
        TableColumn tc = cmodel.getColumn(vci);
        if (tc == null) {
            return false;
        }
        tc.setPreferredWidth(width);
        return true;
    }

    /**
     * A new editor is built for each column with the current user table font. stateChanged calls
     * this again after a font change, so the editors are replaced rather than restyled. Editing
     * starts on two clicks, which matches the header tooltip.
     */
    private void setupCellEditors() {
        JTextField tf = new JTextField(10);
        tf.setFont(properties.getUserTableFont());
        DefaultCellEditor dce = new DefaultCellEditor(tf);
        dce.setClickCountToStart(2);
        //set client name editor
        TableColumn col = findColumn(clientColumnModel, CLIENT_NAME_COLUMN);
        col.setCellEditor(dce);

        tf = new JTextField(10);
        tf.setFont(properties.getUserTableFont());
        dce = new DefaultCellEditor(tf);
        dce.setClickCountToStart(2);
        col = findColumn(clientColumnModel, CLIENT_RATE_COLUMN);
        col.setCellEditor(dce);

    }

    /**
     * showMe returns the entered name. A null or empty name adds nothing, and the rate is read
     * from the same dialog afterwards. fireTableDataChanged makes the table re-read its row count.
     */
    private void addClient() {
        NewClientDialog dialog = new NewClientDialog(this.frame, mainController);
        String name = dialog.showMe();
        if ((name != null) && name.length() > 0) {
            clientList.addDeskClient(name, dialog.getRate());
            clientTableModel.fireTableDataChanged();
            mainController.clientListChanged();
        }
    }

    /**
     * Returns the user's answer. The message names the selected client, so selectedClient must be
     * non-null here.
     */
    private boolean confirmDelete() {
        boolean result = MainFrame.showConfirmDialog(
                "Are you sure you want to delete the\n" + properties.clntMoniker + " \""
                + selectedClient.getClientName() + "\"?  ", "Confirm Delete");
        return result;
    }

    /**
     * Deletion goes through the controller by client id. All selection state is then reset, so
     * Apply and Delete are disabled and the button text returns to the generic label.
     */
    private void deleteClient() {
        if (selectedClient == null) {
            return;
        }
        if (!confirmDelete()) {
            return;
        }
        this.mainController.deleteClientForID(selectedClient.getClientId());
        clientTable.clearSelection();
        clientRow = -1;
        selectedClient = null;
        deleteClientButton.setEnabled(false);
        applyColorButton.setText("Apply Color");
        applyColorButton.setEnabled(false);
        clientSelected = false;
        ownerSelected = false;
    }

    /**
     * The formatter and the dialog are each created on first use and reused on later calls.
     */
    public void save() {
        if (appData == null) {
            appData = AppUtils.createFormatter();
        }
        if (settingsDialog == null) {
            settingsDialog = new PageSetupDialog(frame, appData, properties);
        }
        settingsDialog.setVisible(true);
    }

    /**
     * The formatter is created on first use and shared with save.
     */
    public void reset() {
        if (appData == null) {
            appData = AppUtils.createFormatter();
        }
        clientTable.runAsEditing(appData);
    }

    // ListSelectionListener methods
    public void valueChanged(ListSelectionEvent e) {
        if (!(e.getSource() instanceof ListSelectionModel)) {
            return;
        }
        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
        if (lsm.getValueIsAdjusting()) {
            return;
        }
        int ox = clientRow;
        clientRow = lsm.getAnchorSelectionIndex();
        if (clientRow < 0) {
            return;
        }
        selectedClient = clientList.getClientAt(clientRow);

        // The previous row is repainted so the renderer's clientRow highlight moves. For example,
        // going from row 2 to row 5 repaints row 2 plain while row 5 is drawn as selected.
        if ((ox > -1) && (clientTableModel != null)) {
            clientTableModel.fireTableRowsUpdated(ox, ox);
        }
        if (selectedClient != null) {
            colorChooser.setColor(selectedClient.getColor());
            applyColorButton.setEnabled(true);
            deleteClientButton.setEnabled(true);
            // The button text and tooltip change only when switching from owner mode, not on every
            // row change.
            if (!clientSelected) {
                applyColorButton.setText("Apply Color to Client");
                applyColorButton.setToolTipText("The highlighted " + properties.clntMoniker + " will take on the color selected below");
            }
            clientSelected = true;
            ownerSelected = false;
        }
    }

    /**
     * Tab changes are ignored unless this panel is the one now shown. Owners are reloaded on every
     * visit, while the client list is fetched only the first time, when it is still null.
     */
    private void onTabSelected(JTabbedPane sourcePane) {
        if (!sourcePane.getSelectedComponent().equals(this)) {
            return;
        }
        //load owner table
        owners = mainController.getOwnerData();
        if (owners != null) {
            ownerNames = owners.getOwnerNameList();
        }
        ownerTableModel.fireTableDataChanged();
        if (clientList == null) {
            clientList = mainController.getClientData();
            clientTableModel.fireTableDataChanged();
        }
    }

    /**
     * With colouring off, both the chooser and the mode radios are hidden. Clients are re-fetched
     * unless the controller reports a display-only change.
     */
    private void refreshFromProperties() {
        if (properties != null) {
            if (properties.useColor) {
                colorModePanel.setVisible(properties.isOwnerColumnShown());
                colorChooserPanel.setVisible(true);
            } else {
                colorModePanel.setVisible(false);
                colorChooserPanel.setVisible(false);
            }
        }
        if (!mainController.isDisplayOnlyChange()) {
            clientList = mainController.getClientData();
            clientTableModel.fireTableDataChanged();
        }
    }

    /**
     * The owner table follows only the owner-column setting, while the mode radios also need
     * colouring to be on.
     */
    private void updateOwnerVisibility() {
        colorModePanel.setVisible(properties.isOwnerColumnShown() && properties.useColor);
        ownerScrollPane.setVisible(properties.isOwnerColumnShown());
        repaint();
    }

    //event handling
    public void stateChanged(ChangeEvent e) {
        Object source = e.getSource();
        if (source instanceof TimeTrackerProperties.FontChangeEvent) {
            setupCellEditors();
        } else if (source instanceof TimeTrackerData) {
            refreshFromProperties();
        } else if (source instanceof JTabbedPane) {
            onTabSelected((JTabbedPane) source);
        } else if (source instanceof TimeTrackerProperties.ShowOwnerColChangeEvent) {
            updateOwnerVisibility();
        }
    }

    //table models
    private static class OwnerTableModel extends AbstractTableModel {

        private final ColorSettingsPanel panel;

        OwnerTableModel(ColorSettingsPanel panel) {
            this.panel = panel;
        }

        public boolean isCellEditable(int rowindex, int colIndex) {
            return false;
        }

        public int getRowCount() {
            if (panel.ownerNames == null) {
                return 0;
            }
            int count = panel.ownerNames.length;
            return count;
        }

        public Class getColumnClass(int colIndex) {
            return stringClass == null ? stringClass = classForName("java.lang.String") : stringClass;
        }

        public int getColumnCount() {
            return 1;
        }

        public String getColumnName(int colIndex) {
            switch (colIndex) {
                case OWNER_NAME_COLUMN:
                    return "Owner Name";
                default:
                    return "??";
            }
        }

        public Object getValueAt(int rowIndex, int colIndex) {
            if ((colIndex == OWNER_NAME_COLUMN) && (panel.ownerNames != null)) {
                return panel.ownerNames[rowIndex];
            } else {
                return "???";
            }
        }
    }

    /**
     * The panel field is package-visible so ClientTableHeader can read the moniker for its
     * tooltip.
     */
    static class ClientTable extends EditableTable {

        final ColorSettingsPanel panel;

        ClientTable(ColorSettingsPanel panel, TableModel model) {
            super(model);
            this.panel = panel;
        }

        /**
         * The header keeps the table reference and reads panel only when a tooltip is asked for,
         * so it works even when this is called before panel is assigned.
         */
        protected JTableHeader createDefaultTableHeader() {
            return new ClientTableHeader(this, columnModel);
        }
    }

    private static class OwnerTable extends EditableTable {

        OwnerTable(TableModel model) {
            super(model);
        }
    }

    private static class ClientTableModel extends AbstractTableModel {

        private final ColorSettingsPanel panel;

        ClientTableModel(ColorSettingsPanel panel) {
            this.panel = panel;
        }

        /**
         * Every cell reports editable, but editing still needs the double-click editors set up for
         * the two columns.
         */
        public boolean isCellEditable(int rowindex, int colIndex) {
            return true;
        }

        public int getRowCount() {
            if (panel.clientList == null) {
                return 0;
            }
            int count = panel.clientList.getNumClients();
            return count;
        }

        public Class getColumnClass(int colIndex) {
            return stringClass == null ? stringClass = classForName("java.lang.String") : stringClass;
        }

        public int getColumnCount() {
            return 2;
        }

        public String getColumnName(int colIndex) {
            switch (colIndex) {
                case CLIENT_NAME_COLUMN:
                    return new StringBuffer().append(panel.properties.clntMoniker).append(" Name").toString();
                case CLIENT_RATE_COLUMN:
                    return "Hourly Rate";
                default:
                    return "??";
            }
        }

        /**
         * Names lose trailing spaces only, so "Acme  " becomes "Acme" while leading spaces stay. A
         * name that becomes empty, such as "   ", is ignored without an update.
         */
        public void setValueAt(Object value, int row, int col) {
            if (col == CLIENT_NAME_COLUMN) {
                if (value instanceof String) {
                    String s = (String) value;
                    //strip all trailing spaces
                    while (s.endsWith(" ")) {
                        s = s.substring(0, s.length() - 1);
                    }
                    ClientInfo rec = panel.clientList.getClientAt(row);
                    if ((rec != null) && (s.length() > 0)) {
                        rec.setClientName(s);
                        fireTableCellUpdated(row, col);
                        panel.mainController.clientListChanged();
                    }
                }
            } else if ((col == CLIENT_RATE_COLUMN) && (value instanceof String)) {
                // The rate is trimmed, and one leading currency symbol is removed. With symbol
                // "$", " $12.50 " becomes "12.50" before it is parsed and stored on the client.
                String s = ((String) value).trim();
                //strip out currency unit
                if (s.startsWith(panel.properties.currencySymbol)) {
                    s = s.substring(panel.properties.currencySymbol.length());
                }
                ClientInfo rec = panel.clientList.getClientAt(row);
                if (rec != null) {
                    rec.setClientRate(DateTimeUtil.parseDecimalToHundredths(s));
                    fireTableCellUpdated(row, col);
                    panel.mainController.clientRateChanged(rec);
                }
            }
        }

        /**
         * Rates are shown through DateTimeUtil.formatMoney, which is the text the rate editor
         * later receives back into setValueAt.
         */
        public Object getValueAt(int rowIndex, int colIndex) {
            ClientInfo rec = panel.clientList.getClientAt(rowIndex);
            switch (colIndex) {
                case CLIENT_NAME_COLUMN:
                    return rec.getClientName();
                case CLIENT_RATE_COLUMN:
                    return DateTimeUtil.formatMoney(rec.getHourlyRate(), true);
                default:
                    return "???";
            }
        }
    }

    private class ClientCellRenderer extends BaseTableCellRenderer {

        ClientCellRenderer(JTable table) {
            super(table);
        }

        /**
         * A new label is built for each call. A value that is not a String yields a blank label.
         * The text colour is the client's own colour, or black when there is no record. The row is
         * drawn highlighted when the table selects it or when it matches clientRow.
         */
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = createLabel();
            if ((value != null) && (value instanceof String)) {
                styleLabel(label, column == CLIENT_NAME_COLUMN);
                ClientInfo rec = clientList.getClientAt(row);
                styleCell(label, (rec == null) ? Color.black : rec.getColor(), isSelected || (row == clientRow), true, row);
                label.setText((String) value);
            }
            return label;
        }
    }

    private class OwnerSelectionListener implements ListSelectionListener {
        // ListSelectionListener methods
        public void valueChanged(ListSelectionEvent e) {
            try{
            if (!(e.getSource() instanceof ListSelectionModel)) {
                return;
            }
            ListSelectionModel lsm = (ListSelectionModel) e.getSource();
            if (lsm.getValueIsAdjusting()) {
                return;
            }
            int ox = ownerRow;
            ownerRow = lsm.getAnchorSelectionIndex();
            if (ownerRow < 0) {
                return;
            }
            // The anchor row indexes ownerNames directly, so that array must match what the owner
            // table is showing.
            selectedOwner = ownerNames[ownerRow];
            if ((ox > -1) && (ownerTableModel != null)) {
                ownerTableModel.fireTableRowsUpdated(ox, ox);
            }
            if (selectedOwner != null) {
                colorChooser.setColor(owners.getColorFor(selectedOwner));
                applyColorButton.setEnabled(true);
                if (!ownerSelected) {
                    applyColorButton.setText("Apply Color to Owner");
                    applyColorButton.setToolTipText("The highlighted owner will take on the color selected below");
                }
                ownerSelected = true;
                clientSelected = false;
            }
            }catch(Throwable tr){
                InerTrak.logMajorError(tr, "CLP.oVC", ColorSettingsPanel.this);
            }
        }
    }

    private class OwnerCellRenderer extends BaseTableCellRenderer {

        OwnerCellRenderer(JTable table) {
            super(table);
        }

        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            JLabel label = createLabel();
            if ((value != null) && (value instanceof String)) {
                styleLabel(label, true);
                // Owners are drawn in black until owner data has been loaded.
                Color color = (owners == null) ? Color.black : owners.getColorFor(ownerNames[row]);
                styleCell(label, color, isSelected || (row == ownerRow), false, row);
                label.setText((String) value);
            }
            return label;
        }
    }

    private static class HeaderCellRenderer extends SortHeaderRenderer {

        HeaderCellRenderer() {
            super();
        }

        /**
         * Selection and focus are ignored, and the same renderer instance is returned for every
         * header cell.
         */
        public Component getTableCellRendererComponent(JTable table,
                Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            configure(table, value, false, false, true);
            return this;
        }
    }

    /**
     * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so this can
     * be used inside the conditional expressions that fill stringClass.
     */
    static Class classForName(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException ncd) {
            throw new java.lang.NoClassDefFoundError(ncd.getMessage());
        }
    }
}

/*
 * Serves as the application's single Swing table model for the project list, and as the hub that
 * loads, merges, saves and backs up the data behind it. A data file is comma-separated text that
 * starts with a header line. A StreamTokenizer parses it into expense, client and project stores,
 * which either replace the current stores or merge into them; the folder-based formats are loaded
 * one file at a time. Saving writes a temp file, rotates numbered backups, swaps the temp into
 * place and keeps at most one dated copy per day. Table reads and edits go straight to the project
 * store, and most changes end in refreshView, so the table and every registered ChangeListener
 * update. setColumnModel must be called before any load, because editor setup looks up columns by
 * their identifiers; the class also builds buttons that share hover and press border styles.
 */
package com.jalrilia.ttdesk;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.SoftBevelBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * A lazily created singleton, so every window that asks getInstance works on the same stores and
 * the same listener list.
 */
final class ProjectCollection extends AbstractTableModel {
    // Constants ------------------------------------------------------------------------
    static final String HEADER_TAG = "InerTrakHeader";
    /**
     * The *_ALT values are column identifiers passed to findColumn. They match model column
     * indexes because refreshColumnIdentifiers sets each column's identifier to its position.
     */
    static final int CLIENT_COL_ALT = 2;
    static final int RATE_COL_ALT = 3;
    static final int TODAY_COL_ALT = 4;
    static final int TOTAL_COL_ALT = 5;
    static final int UNBILLED_COL_ALT = 6;
    static final int EXPENSES_COL_ALT = 7;
    static final int OWNER_COL_ALT = 8;
    /**
     * The column count when the owner column is hidden (see getColumnCount), so only columns 0
     * through 7 are shown.
     */
    static final int OWNER_COL_LAST = 8;
    static final String TEMP_FILE_PREFIX = "inertrak_temp";
    static final String NO_SUFFIX = "";
    static final String NO_PREFIX = "";
    static final String NO_EXTENSION = "";
    static final String BACKUP_SEPARATOR = "_";
    static final int PROJECT_COL_ALT = 1;
    static final int MAX_FIELD_LENGTH = 15;
    /**
     * The number of rows the client combo box shows before it scrolls.
     */
    static final int MAX_ROW_COUNT = 30;
    static final int DONE_COLUMN = 0;
    static final int PROJECT_COLUMN = 1;
    static final int CLIENT_COLUMN = 2;
    static final int RATE_COLUMN = 3;
    static final int TODAY_COLUMN = 4;
    static final int TOTAL_COLUMN = 5;
    static final int UNBILLED_COLUMN = 6;
    static final int EXPENSES_COLUMN = 7;
    static final int OWNER_COLUMN = 8;
    static final int OWNER_COLUMN_INDEX = 8;
    /**
     * The column count when the owner column is shown, covering indexes 0 through 8.
     */
    static final int COLUMN_COUNT_WITH_OWNER = 9;
    static final String CLIENT_FILE_TAG = "Client";
    static final String CLIENT_DELETED_TAG = "ClientDel";
    static final String CLIENT_ID_MAP_TAG = "IdMapClient";
    static final String INSTANCE_FILE_TAG = "Instance";
    static final String INSTANCE_DELETED_TAG = "InstanceDel";
    static final String EXPENSE_FILE_TAG = "Expense";
    static final String EXPENSE_DELETED_TAG = "ExpenseDel";
    static final String FLAT_RATE_TAG = "FlatRateCharge";
    static final String NAME_TAG = "Name";
    static final String NOTE_FILE_TAG = "Note";
    static final String PROJECT_FILE_TAG = "Project";
    static final String PROJECT_DELETED_TAG = "ProjectDel";
    static final String PROJECT_ID_MAP_TAG = "IdMapProject";
    static final String PROJECT_NOTE_TAG = "ProjectNote";
    static final String OWNER_TAG = "Owner";
    static final String SYNC_INFO_TAG = "SyncInfo";
    private static final String EMPTY_PREFIX_A = "";
    private static final String EMPTY_PREFIX_B = "";
    private static final String EMPTY_PREFIX_C = "";
    private static final String EMPTY_PREFIX_D = "";
    // Variables ----------------------------------------------------------------------
    ClientRegistry clientStore;
    ProjectList projectStore;
    /**
     * Read first from a data file and written first by writeAll, before the client and project
     * sections.
     */
    OwnerColors expenseStore;
    /**
     * Taken from the SyncInfo line when a file is read and written back by writeSyncInfo. The line
     * is only written when both this and lastSyncDate are non-null.
     */
    String lastModifiedText;
    Date lastSyncDate;
    boolean hasDataFlag;
    boolean storesReady;
    // Private variables ---------------------------------------------------------------
    private boolean dataChanged = false;
    private boolean fromNewFormat;
    /**
     * Told after every refreshTable and refreshRows call, in the order the listeners were added.
     */
    private Vector changeListeners = new Vector();
    private static ProjectCollection instance = null;
    private static TimeTrackerProperties properties = null;
    /**
     * Set true by refreshTable and false by refreshRows; callers read it through isRefreshing.
     */
    private boolean refreshing = false;
    /**
     * True only while refreshNow is running.
     */
    private boolean refreshPending = false;
    /**
     * The table's column model. Editor setup and findColumn dereference it, so it must be set
     * before any load or structure change.
     */
    private TableColumnModel columnModel = null;

    /**
     * Holds every toolbar button with a hover listener, so that setButtonStyle can restyle all of
     * them together.
     */
    private ArrayList buttons = new ArrayList();
    /**
     * The modification time of the backup that recoverFromBackup last restored;
     * getLastModifiedText formats it.
     */
    private Date lastBackupDate;
    /**
     * Used to find icons under images/ on the classpath.
     */
    private final ClassLoader classLoader = getClass().getClassLoader();

    // Constructor ---------------------------------------------------------------------
    private ProjectCollection() {
        // The properties field is static, yet it is assigned here, so it holds a value only once
        // the singleton has been built.
        properties = TimeTrackerProperties.getInstance();
    }

    /**
     * Builds empty stores. StringStore.reset runs first, the same order readDataFile follows
     * before it parses. The client registry must exist before the project list, because the list's
     * constructor takes it.
     */
    private synchronized void initStores() {
        StringStore.reset();
        expenseStore = new OwnerColors(properties);
        clientStore = new ClientRegistry(properties);
        projectStore = new ProjectList(clientStore);
    }

    // Singleton accessor ----------------------------------------------------------------------

    static synchronized ProjectCollection getInstance() {
        // Creation and initStores both happen under the class lock, so initStores runs exactly
        // once, right after the instance is constructed.
        if (instance == null) {
            instance = new ProjectCollection();
            instance.initStores();
        }
        return instance;
    }

    // Properties -------------------------------------------------------------------------------

    TimeTrackerProperties getProperties() {
        return properties;
    }

    /* ---- Image loading -------------------------------------------------------------------- */

    ImageIcon loadIcon(String resourceName) {
        // A null name gives a null icon, so a button built without an icon name shows only its
        // text.
        if (resourceName == null) return null;
        // If the resource cannot be found or loaded, the exception is caught and null is returned.
        try {
            return (new ImageIcon(classLoader.getResource("images/" + resourceName)));
        } catch (Exception e) {
            // Ignore and return null.
        }
        return null;
    }

    /**
     * Builds the name of the disabled variant by splitting at the last dot. A null name gives
     * null, and a name without a dot comes back unchanged.
     */
    private String disabledIconName(String iconName) {
        if (iconName == null) return null;
        int extensionDot = iconName.lastIndexOf('.');
        if (extensionDot < 0) return iconName;
        return iconName.substring(0, extensionDot) + "" + iconName.substring(extensionDot);
    }

    /* ---- Button creation ----------------------------------------------------------------- */

    JButton createButton(String title, String iconName, String fallbackName) {
        // The disabled icon is set only when its image loads, so otherwise Swing derives the
        // disabled look from the normal icon. fallbackName becomes the tooltip.
        JButton button = new JButton(title, loadIcon(iconName));
        button.setFont(InerTrak.smallFont);
        ImageIcon disabledIcon = loadIcon(disabledIconName(iconName));
        if (disabledIcon != null) button.setDisabledIcon(disabledIcon);
        button.setToolTipText(fallbackName);
        return button;
    }

    /**
     * The icon-only version of createButton, with the same handling of the disabled icon and the
     * tooltip.
     */
    JButton createIconButton(String iconName, String fallbackName) {
        JButton button = new JButton(loadIcon(iconName));
        ImageIcon disabledIcon = loadIcon(disabledIconName(iconName));
        if (disabledIcon != null) button.setDisabledIcon(disabledIcon);
        button.setToolTipText(fallbackName);
        return button;
    }

    /**
     * The button is registered in buttons so that setButtonStyle reaches it, and it gets the hover
     * listener that swaps its borders.
     */
    ToolbarButton createToolbarButton(String title, String iconName, boolean isMouseOver) {
        ToolbarButton button = new ToolbarButton(title, loadIcon(iconName), isMouseOver);
        button.refreshStyle();
        button.addMouseListener(new ButtonHoverBorderListener(button));
        buttons.add(button);
        return button;
    }

    ToolbarButton createToolbarButtonWithTip(String title, String iconName, String tip) {
        return createToolbarButtonFull(title, iconName, tip, false);
    }

    /**
     * When isMouseOver is true the button is neither registered nor given the hover listener.
     * createMouseOverButton adds a press listener to it instead.
     */
    ToolbarButton createToolbarButtonFull(String title, String iconName, String tip, boolean isMouseOver) {
        ImageIcon icon = loadIcon(iconName);
        ImageIcon disIcon = loadIcon(disabledIconName(iconName));
        ToolbarButton button = new ToolbarButton(title, icon, disIcon, isMouseOver);
        if (tip != null) button.setToolTipText(tip);
        if (!isMouseOver) {
            button.refreshStyle();
            button.addMouseListener(new ButtonHoverBorderListener(button));
            buttons.add(button);
        }
        return button;
    }

    /**
     * The style is stored in properties first, and then refreshStyle is called on every button
     * registered through the toolbar factories.
     */
    void setButtonStyle(int style) {
        properties.buttonStyle = style;
        for (int itr = 0; itr < buttons.size(); itr++) {
            ToolbarButton button = (ToolbarButton) buttons.get(itr);
            button.refreshStyle();
        }
    }

    /**
     * Builds a text-only button with no icon that shows a raised bevel at rest and a lowered bevel
     * while pressed, instead of the hover style.
     */
    JButton createMouseOverButton(String title, String tip) {
        JButton button = createToolbarButtonFull(title, null, tip, true);
        button.addMouseListener(new ButtonPressBorderListener(button));
        return button;
    }

    JButton createSimpleButton(String title) {
        return createMouseOverButton(title, null);
    }

    /**
     * Turns off content-area fill and focus painting, so the border alone shows the button's
     * state.
     */
    static class ButtonPressBorderListener extends MouseAdapter {
        private JButton button;
        private static Border normalBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.RAISED), new EmptyBorder(3, 3, 3, 3));
        private static Border pressedBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(3, 3, 3, 3));

        ButtonPressBorderListener(JButton b) {
            button = b;
            button.setBorder(normalBorder);
            button.setContentAreaFilled(false);
            button.setFocusPainted(false);
        }

        public void mousePressed(MouseEvent mouseEvent) {
            // A disabled button keeps its raised border when pressed, while a release always
            // restores that border.
            if (button.isEnabled()) button.setBorder(pressedBorder);
        }

        public void mouseReleased(MouseEvent mouseEvent) {
            button.setBorder(normalBorder);
        }
    }

    /**
     * Shows a flat empty border at rest, a raised bevel while the pointer is over the button and a
     * lowered bevel while it is pressed.
     */
    static class ButtonHoverBorderListener extends MouseAdapter {
        private JButton button;
        private static Border defaultBorder = new EmptyBorder(4, 2, 4, 2);
        private static Border mouseOverBorder = new BevelBorder(BevelBorder.RAISED);
        private static Border pressedBorder = new BevelBorder(BevelBorder.LOWERED);
        /**
         * Tracks whether the pointer is over the button, so that a release shows the hover border
         * only if the pointer is still there.
         */
        private boolean mouseInside = false;

        ButtonHoverBorderListener(JButton b) {
            button = b;
            button.setBorder(defaultBorder);
            button.setContentAreaFilled(false);
            button.setFocusPainted(false);
        }

        public void mouseEntered(MouseEvent mouseEvent) {
            if (button.isEnabled()) {
                mouseInside = true;
                button.setBorder(mouseOverBorder);
            }
        }

        public void mouseExited(MouseEvent mouseEvent) {
            mouseInside = false;
            button.setBorder(defaultBorder);
        }

        public void mousePressed(MouseEvent mouseEvent) {
            if (button.isEnabled()) button.setBorder(pressedBorder);
        }

        public void mouseReleased(MouseEvent mouseEvent) {
            // If the mouse was released outside the button, mouseExited has already cleared
            // mouseInside, so the flat border comes back.
            if (button.isEnabled() && mouseInside) button.setBorder(mouseOverBorder); else button.setBorder(defaultBorder);
        }
    }

    /**
     * The disabled-variant image is used as the selected icon, so the selected state shows a
     * different picture whenever that image loads.
     */
    JToggleButton createToggleButton(String onIconName, String fallbackName) {
        JToggleButton button = new JToggleButton(loadIcon(onIconName));
        button.setBorder(new CompoundBorder(new SoftBevelBorder(BevelBorder.RAISED), new EmptyBorder(3, 3, 3, 3)));
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        ImageIcon disabledIcon = loadIcon(disabledIconName(onIconName));
        if (disabledIcon != null) button.setSelectedIcon(disabledIcon);
        if (fallbackName != null) button.setToolTipText(fallbackName);
        return button;
    }

    /* ---- File operations ----------------------------------------------------------------- */
    private void checkSqliteDriver() {
        try {
            String dbPath = properties.getSqlFilePath();
            Class.forName("org.sqlite.JDBC");
            String url = "jdbc:sqlite:" + dbPath;
            Connection connection = DriverManager.getConnection(url);
            connection.close();
        } catch (Throwable e) {
        }
    }

    /**
     * Reopens the remembered data file. It returns true only when readDataFile succeeds; a missing
     * path or a missing file gives false.
     */
    boolean openLastFile(EvaluationWindow waitWindow) throws AppException {
        try {
            MainFrame.beginBusy();
            String lastPath = properties.getDataFilePath(true);
            if (lastPath != null) {
                File lastFile = new File(lastPath);
                if (lastFile.exists()) {
                    return readDataFile(lastFile, waitWindow, true);
                } else {
                    // The stale path is cleared so the next start does not try it again. The
                    // progress window is still advanced four steps, as a real load would advance
                    // it.
                    properties.setDataFile(null);
                    if (waitWindow != null) {
                        waitWindow.incrementProgress(EMPTY_PREFIX_A);
                        waitWindow.incrementProgress(EMPTY_PREFIX_B);
                        waitWindow.incrementProgress(EMPTY_PREFIX_C);
                        waitWindow.incrementProgress(EMPTY_PREFIX_D);
                    }
                }
            }
            // Reached when there is no path or the file is missing. Marking the data as changed
            // stops a later unforced save from skipping because of dataChanged.
            dataChanged = true;
            return false;
        } catch (AppException e) {
            throw e;
        } catch (Throwable e) {
            // Any other failure leaves fresh empty stores, so the application carries on with no
            // data rather than with half-read stores.
            expenseStore = new OwnerColors(properties);
            clientStore = new ClientRegistry(properties);
            projectStore = new ProjectList(clientStore);
            InerTrak.reportErrorWithState(e, NO_PREFIX, this);
            return false;
        } finally {
            MainFrame.endBusy();
        }
    }

    /**
     * Returns true if any entry in the folder starts with "PoTr-Project". It is called only after
     * an isDirectory check, so list() has a directory to read.
     */
    private boolean hasPicoTrakFiles(File folder) {
        String[] fileList = folder.list();
        for (int itr = 0; itr < fileList.length; itr++) {
            if (fileList[itr].startsWith("PoTr-Project")) return true;
        }
        return false;
    }

    /**
     * The same check as hasPicoTrakFiles, but for entries that start with "TmTr-Project".
     */
    private boolean hasTmTrakFiles(File folder) {
        String[] fileList = folder.list();
        for (int itr = 0; itr < fileList.length; itr++) {
            if (fileList[itr].startsWith("TmTr-Project")) return true;
        }
        return false;
    }

    /**
     * Finds the column by its Integer identifier, then fetches it by its view index.
     * getColumnIndex throws IllegalArgumentException if no column has that identifier.
     */
    private TableColumn findColumn(TableColumnModel columnModel, int columnId) {
        return columnModel.getColumn(columnModel.getColumnIndex(new Integer(columnId)));
    }

    /**
     * Sends the input either to a folder load (which replaces the data) or to readDataFile. The
     * busy indicator covers both paths.
     */
    boolean openFile(File file, EvaluationWindow waitWindow) throws IOException, ProjectList.ProjectFormatException, AppException, DataFormatException {
        MainFrame.beginBusy();
        try {
            if (file.isDirectory() || file.getName().toLowerCase().endsWith(NO_EXTENSION))
                return openFolder(file, true);
            else
                return readDataFile(file, waitWindow, false);
        } finally {
            MainFrame.endBusy();
        }
    }

    /**
     * Works out the directory and the file-name prefix. For a directory, the prefix depends on
     * which family of files it holds, and it returns false if neither is found. For a file, the
     * file's parent is used. isData chooses between replacing the data (loadProjectFiles) and
     * merging it (loadLegacyFiles).
     */
    private boolean openFolder(File folder, boolean isData) throws IOException, ProjectList.ProjectFormatException, AppException {
        File dirFile = null;
        String prefix = null;
        if (folder.isDirectory()) {
            dirFile = folder;
            if (hasPicoTrakFiles(folder)) {
                prefix = "";
            } else if (hasTmTrakFiles(folder)) {
                prefix = "";
            } else return false;
        } else {
            String fileName = folder.getName();
            dirFile = new File(folder.getParent());
            if (fileName.startsWith("")) {
                prefix = "";
            } else if (fileName.startsWith("")) {
                prefix = "";
            } else return false;
        }
        if (isData) return loadProjectFiles(dirFile, prefix); else return loadLegacyFiles(dirFile, prefix);
    }

    /**
     * Replaces the client and project stores with data from four files. Notes are read first
     * because the instance index takes them, and clients come before projects. The directory path
     * is cleared at the start and set again only at the end, so a failure part-way leaves no
     * directory recorded.
     */
    private boolean loadProjectFiles(File dirFile, String prefix) throws IOException, ProjectList.ProjectFormatException, AppException {
        properties.setDirPath(null);
        StringStore notesInfo = new StringStore(requireFile(dirFile, prefix + NOTE_FILE_TAG));
        clientStore = new ClientRegistry(requireFile(dirFile, prefix + CLIENT_FILE_TAG), properties);
        IndexFile instancesInfo = new IndexFile(requireFile(dirFile, prefix + INSTANCE_FILE_TAG), notesInfo);
        File projFile = requireFile(dirFile, prefix + PROJECT_FILE_TAG);
        projectStore = new ProjectList(projFile, clientStore, instancesInfo, properties.ownerName);
        // Rebuilds the client combo from the new registry and repaints, then restores the text
        // editors.
        setupEditorsAndRefresh();
        setupEditors();
        properties.setDirPath(dirFile);
        fromNewFormat = true;
        return true;
    }

    /**
     * Reads the same files in the same order as loadProjectFiles, but merges them into the
     * existing stores using an owner marker and a merge comparator. If a store does not exist yet,
     * the loaded one is adopted as it is.
     */
    private boolean loadLegacyFiles(File dirFile, String prefix) throws IOException, ProjectList.ProjectFormatException, AppException {
        properties.setDirPath(null);
        String ownerMarker = properties.ownerName + "";
        MergeComparator mergeComparer = new MergeComparator(ViewOption.createOne(), properties);
        StringStore notesInfo = new StringStore(requireFile(dirFile, prefix + NOTE_FILE_TAG));
        ClientRegistry clientsInfo = new ClientRegistry(requireFile(dirFile, prefix + CLIENT_FILE_TAG), properties);
        if (clientStore == null) clientStore = clientsInfo;
        else clientStore.mergeFrom(clientsInfo, ownerMarker, mergeComparer);
        IndexFile instancesInfo = new IndexFile(requireFile(dirFile, prefix + INSTANCE_FILE_TAG), notesInfo);
        File projFile = requireFile(dirFile, prefix + PROJECT_FILE_TAG);
        // The incoming projects are built against clientStore after the client merge, so their
        // client references resolve in the merged registry.
        ProjectList projInfo = new ProjectList(projFile, clientStore, instancesInfo, properties.ownerName);
        if (projectStore == null) projectStore = projInfo;
        else projectStore.mergeFrom(clientStore, projInfo, ownerMarker, mergeComparer);
        setupEditorsAndRefresh();
        setupEditors();
        properties.setDirPath(dirFile);
        fromNewFormat = true;
        return true;
    }

    /**
     * Reads the optional SyncInfo line. At end of input it does nothing. Any other first token is
     * pushed back, so the next section reader still sees it. Two fields are kept, the modification
     * text and an ISO date-time, and the rest of the line is skipped.
     */
    private void readSyncInfo(StreamTokenizer tokenizer) throws IOException, DataFormatException {
        int token = tokenizer.nextToken();
        if (token == StreamTokenizer.TT_EOF) return;
        if (!tokenizer.sval.equals(SYNC_INFO_TAG)) {
            tokenizer.pushBack();
            return;
        }
        PicoTrakDatabase.readField(tokenizer);
        lastModifiedText = AppUtils.encodeFormValue(tokenizer.sval);
        PicoTrakDatabase.readField(tokenizer);
        lastSyncDate = DateTimeUtil.parseIsoDateTime(tokenizer.sval);
        while (tokenizer.nextToken() != StreamTokenizer.TT_EOL && tokenizer.ttype != StreamTokenizer.TT_EOF) ;
    }

    /**
     * Parses the header (tag, version, a third field, then the rest of the line). It rejects
     * versions above 8 and then reads the sections in a fixed order: expenses, clients, projects.
     * automatic is true for the startup load, and in that case properties are not saved.
     */
    private boolean readDataFile(File file, EvaluationWindow waitWindow,
                                 boolean automatic) throws IOException, ProjectList.ProjectFormatException, AppException, DataFormatException {
        MainFrame.beginBusy();
        FileReader fileReader = null;
        try {
            if (waitWindow != null) waitWindow.incrementProgress("16");
            fileReader = new FileReader(file);
            StreamTokenizer tokenizer = createTokenizer(fileReader);
            tokenizer.nextToken();
            // Before throwing, it records the first token and the line after it in
            // properties.errorInfo, so error reports show what was found.
            if (tokenizer.sval == null || !tokenizer.sval.equals(HEADER_TAG)) {
                try {
                    BufferedReader rdr = new BufferedReader(fileReader);
                    String line = rdr.readLine();
                    properties.errorInfo = "token=[" + tokenizer.sval + "]" + " line=" + line;
                } catch (Throwable e) {
                }
                throw new DataFormatException("Data file header line is missing.");
            }
            tokenizer.nextToken();
            // The tokenizer has no number parsing, so the version arrives as text. Versions up to
            // 8, the version writeAll writes, are accepted.
            int fileVersion = Integer.parseInt(tokenizer.sval);
            if (fileVersion > 8)
                throw new AppException("The data file you are trying to open was created with a newer version of " + InerTrak.productTitle + ".\n" + "This version is not able to read it.");
            int token = tokenizer.nextToken();
            // The third header field, encoded, is handed to the ProjectList constructor.
            String tmp = AppUtils.encodeFormValue(tokenizer.sval);
            while (token != StreamTokenizer.TT_EOL && token != StreamTokenizer.TT_EOF) token = tokenizer.nextToken();
            // Only files of version 6 or later carry a SyncInfo line.
            if (fileVersion >= 6) readSyncInfo(tokenizer);
            StringStore.reset();
            if (waitWindow != null) waitWindow.incrementProgress("17");
            OwnerColors newExpenseStore = new OwnerColors(tokenizer, properties, fileVersion);
            if (waitWindow != null) waitWindow.incrementProgress("18");
            ClientRegistry newClientStore = new ClientRegistry(tokenizer, properties, fileVersion);
            if (waitWindow != null) waitWindow.incrementProgress("19");
            ProjectList newProjectStore = new ProjectList(tokenizer, newClientStore, newExpenseStore, fileVersion, tmp);
            // Only a file whose sections have all parsed replaces the data
            expenseStore = newExpenseStore;
            clientStore = newClientStore;
            projectStore = newProjectStore;
            // Reapplies the saved sort order to the newly loaded projects.
            setSortOrder(properties.mainSortColumn, properties.mainSortAscending);
            setupEditorsAndRefresh();
            setupEditors();
            // Remembers the file. Properties are saved only when the user opened the file, not
            // during the automatic startup load.
            properties.setDataFile(file);
            if (!automatic) properties.saveProperties();
            fromNewFormat = false;
            dataChanged = true;
            return true;
        } finally {
            MainFrame.endBusy();
            // The reader is closed even when parsing throws.
            if (fileReader != null) fileReader.close();
        }
    }

    /**
     * Like openFile, but it merges instead of replacing: a folder goes to loadLegacyFiles, and a
     * file goes through readTextFile.
     */
    boolean openAnyFile(File file) throws IOException, ProjectList.ProjectFormatException, AppException, DataFormatException {
        MainFrame.beginBusy();
        try {
            if (file.isDirectory() || file.getName().toLowerCase().endsWith(NO_EXTENSION))
                return openFolder(file, false);
            else {
                if (readTextFile(file)) {
                    return true;
                }
            }
            return false;
        } finally {
            MainFrame.endBusy();
        }
    }

    /**
     * Opens the file and merges it with owner matching turned on. It returns true once
     * readFromReader completes, passes exceptions on, and always closes the reader.
     */
    private boolean readTextFile(File file) throws IOException, ProjectList.ProjectFormatException, AppException, DataFormatException {
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(file);
            readFromReader(fileReader, true);
            return true;
        } finally {
            if (fileReader != null) fileReader.close();
        }
    }

    /**
     * Merges a data stream into the current stores. matchOwner selects the comparator's view
     * option. The header checks match readDataFile, but the third field is trimmed and used as the
     * device id for the merges.
     */
    void readFromReader(Reader reader, boolean matchOwner) throws IOException, AppException, DataFormatException {
        MergeComparator mergeComparer = null;
        if (matchOwner)
            mergeComparer = new MergeComparator(ViewOption.createFour(), properties);
        else
            mergeComparer = new MergeComparator(ViewOption.createTwo(), properties);
        StreamTokenizer tokenizer = createTokenizer(reader);
        tokenizer.nextToken();
        if (tokenizer.sval == null || !tokenizer.sval.equals(HEADER_TAG)) {
            properties.errorInfo = "token=[" + tokenizer.sval + "]";
            throw new DataFormatException("Data file does not contain the required header line.");
        }
        tokenizer.nextToken();
        int fileVersion = Integer.parseInt(tokenizer.sval);
        if (fileVersion > 8)
            throw new AppException("The data file you are trying to merge was created with a newer version of " + InerTrak.productTitle + ".\n" + "This version is not able to read it.");
        int token = tokenizer.nextToken();
        String devId = tokenizer.sval.trim();
        while (token != StreamTokenizer.TT_EOL && token != StreamTokenizer.TT_EOF) token = tokenizer.nextToken();
        // Skip the optional sync info line
        token = tokenizer.nextToken();
        if (tokenizer.sval.equals(SYNC_INFO_TAG)) while (token != StreamTokenizer.TT_EOL && token != StreamTokenizer.TT_EOF) token = tokenizer.nextToken();
        else tokenizer.pushBack();
        // Incoming expenses are copied into the current store, or adopted if no store exists yet.
        OwnerColors theirExpenses = new OwnerColors(tokenizer, properties, fileVersion);
        if (expenseStore == null) expenseStore = theirExpenses;
        else expenseStore.copyFrom(theirExpenses);
        ClientRegistry theirClients = new ClientRegistry(tokenizer, properties, fileVersion);
        if (clientStore == null) clientStore = theirClients;
        else clientStore.mergeFrom(theirClients, devId, mergeComparer);
        // The incoming projects are parsed against the incoming clients, so their references
        // resolve, and are then merged against the current registry.
        ProjectList theirProjects = new ProjectList(tokenizer, theirClients, expenseStore, fileVersion, devId);
        if (projectStore == null) projectStore = theirProjects;
        else projectStore.mergeFrom(clientStore, theirProjects, null, mergeComparer);
        fromNewFormat = false;
        setupEditorsAndRefresh();
        setupEditors();
    }

    /**
     * Reads a client stream and project references into the existing stores, creating empty stores
     * if needed. There is no version limit, no sync line and no expense section.
     */
    void readStream(Reader reader) throws IOException, DataFormatException {
        StreamTokenizer tokenizer = createTokenizer(reader);
        tokenizer.nextToken();
        if (tokenizer.sval == null || !tokenizer.sval.equals(HEADER_TAG)) {
            properties.errorInfo = "token=[" + tokenizer.sval + "]";
            throw new DataFormatException("Data stream does not contain the required header line.");
        }
        tokenizer.nextToken();
        int fileVersion = Integer.parseInt(tokenizer.sval);
        int token = tokenizer.nextToken();
        String devId = tokenizer.sval.trim();
        while (token != StreamTokenizer.TT_EOL && token != StreamTokenizer.TT_EOF) token = tokenizer.nextToken();
        if (clientStore == null) clientStore = new ClientRegistry(properties);
        clientStore.readClientStream(tokenizer, fileVersion);
        if (projectStore == null) projectStore = new ProjectList(clientStore);
        projectStore.readProjectRefs(tokenizer, fileVersion, clientStore);
        setupEditorsAndRefresh();
        setupEditors();
    }

    /**
     * Writes a shorter format than writeAll: a version 1 header, the client list and the projects,
     * with no sync line and no expenses.
     */
    void writeData(PrintWriter writer) {
        writer.println(HEADER_TAG + ",1," + AppUtils.encodeUrl(properties.ownerName) + "," + DateTimeUtil.formatTimestamp12h(new Date()));
        clientStore.writeClientList(writer);
        projectStore.save(writer);
    }

    /**
     * Moves each numbered backup up one slot, dropping the oldest. For example, with a count of 5,
     * _5 is deleted, _4 becomes _5 and so on down to _1 becoming _2, which leaves _1 free for the
     * caller. A count below 2 just deletes _1.
     */
    private void rotateBackups(String path, int deleteCount, String backupExt) {
        if (deleteCount < 2) {
            File oneFile = new File(path + BACKUP_SEPARATOR + "1" + backupExt);
            if (oneFile.exists()) oneFile.delete();
            return;
        }
        for (int itr = deleteCount; itr > 1; itr--) {
            File toFile = new File(path + BACKUP_SEPARATOR + itr + backupExt);
            if (toFile.exists()) toFile.delete();
            File fromFile = new File(path + BACKUP_SEPARATOR + (itr - 1) + backupExt);
            if (fromFile.exists()) fromFile.renameTo(toFile);
        }
    }

    /**
     * Drops the text after the last dot. A dot at position 0 is kept, so "report.txt" becomes
     * "report" while ".cfg" stays as it is.
     */
    private String stripExtension(String fileName) {
        int extensionDot = fileName.lastIndexOf('.');
        if (extensionDot > 0) return fileName.substring(0, extensionDot);
        return fileName;
    }

    /**
     * Returns an empty string until a backup has been recovered.
     */
    String getLastModifiedText() {
        if (lastBackupDate == null) return "";
        return DateTimeUtil.formatDateAndTime(lastBackupDate);
    }

    /**
     * Repeatedly takes the newest matching backup, moves the current file aside, renames the
     * backup onto the main path and tries to read it. If the read fails, the candidate is moved
     * off the main path and the folder is listed again. The loop ends on a successful read or when
     * no candidates are left.
     */
    synchronized boolean recoverFromBackup() {
        String path = properties.getDataFilePath(true);
        if (path == null) {
            MainFrame.showErrorDialog("The path to the data file could not be found", "No path found");
            return false;
        }
        File mainFile = new File(path);
        String basePath = stripExtension(path);
        String baseName = stripExtension(mainFile.getName());
        boolean success = false;
        File dirPath = mainFile.getParentFile();
        // Try the newest backup until one loads
        while (!success) {
            File[] fileList = dirPath.listFiles(new BackupFileFilter(baseName));
            if (fileList.length == 0) {
                MainFrame.showErrorDialog("No recoverable backup data files were found in the folder:\n" + dirPath.getPath(), "No backup files");
                return false;
            }
            // The newest file is chosen by lastModified; on a tie, the one listed earlier wins.
            File backupFile = fileList[0];
            for (int itr = 1; itr < fileList.length; itr++) {
                File testFile = fileList[itr];
                if (testFile.lastModified() > backupFile.lastModified()) backupFile = testFile;
            }
            lastBackupDate = new Date(backupFile.lastModified());
            // Backups rotate before the current file is renamed, so its old slot is free to
            // receive it.
            rotateBackups(basePath, 5, NO_SUFFIX);
            File destFile = new File(basePath + NO_SUFFIX);
            if (destFile.exists()) destFile.renameTo(new File(basePath + BACKUP_SEPARATOR + "1" + NO_SUFFIX));
            mainFile.renameTo(destFile);
            backupFile.renameTo(mainFile);
            mainFile = new File(path);
            success = true;
            try {
                readDataFile(mainFile, null, false);
            } catch (IOException e) {
                success = false;
            } catch (ProjectList.ProjectFormatException e) {
                success = false;
            } catch (AppException e) {
                success = false;
            } catch (DataFormatException e) {
                success = false;
            }
            if (!success) {
                // The backup that failed is moved to its own path minus the extension before the
                // next pass lists candidates again.
                mainFile.renameTo(new File(stripExtension(backupFile.getPath()) + NO_SUFFIX));
            }
        }
        return success;
    }

    /**
     * Does nothing if either store is missing. An unforced save also needs dataChanged and
     * hasChanges to both be true. It returns false only when a rename fails, and true otherwise,
     * even after reporting an exception.
     */
    synchronized boolean saveData(boolean alwaysWrite) {
        if (clientStore == null || projectStore == null) return false;
        if (!alwaysWrite && !dataChanged) return false;
        if (!alwaysWrite && !hasChanges()) return false;
        PrintWriter writer = null;
        try {
            MainFrame.beginBusy();
            String curPath = properties.getDataFilePath(true);
            if (curPath != null) {
                // Write to a temp file first, then swap it in place of the data file
                File curFile = new File(curPath);
                // The temp file goes in the data file's own folder, so the later rename stays
                // inside one directory and file system.
                File tempFile = File.createTempFile(TEMP_FILE_PREFIX, NO_EXTENSION, curFile.getParentFile());
                try {
                    writer = new PrintWriter(new FileWriter(tempFile));
                    writeAll(writer, true, false);
                } finally {
                    if (writer != null) {
                        writer.flush();
                        writer.close();
                    }
                }
                // The backup chain is touched only when a current file exists; the very first save
                // just renames the temp file into place.
                if (curFile.exists()) {
                    String backupBase = stripExtension(curPath);
                    if (!alwaysWrite) backupBase += "";
                    rotateBackups(backupBase, properties.numBackupFiles, NO_PREFIX);
                    File oldFile = new File(backupBase + NO_PREFIX);
                    if (oldFile.exists()) {
                        // When numBackupFiles is 0, the previous copy is deleted instead of kept.
                        if (properties.numBackupFiles > 0) {
                            oldFile.renameTo(new File(backupBase + BACKUP_SEPARATOR + "1" + NO_PREFIX));
                        } else oldFile.delete();
                    }
                    // The current file is moved aside before the temp file is renamed in, because
                    // File.renameTo may not replace an existing file.
                    if (!curFile.renameTo(oldFile)) {
                        showSaveError(curFile);
                        return false;
                    }
                }
                if (!tempFile.renameTo(curFile)) {
                    showSaveError(curFile);
                    return false;
                }
                else {
                    // After a successful swap, the time and file name of the save are recorded,
                    // and the dated daily copy is made.
                    properties.setLastAutoSave(new Date(), curFile.getName());
                    writeBackupCopy(curFile);
                }
            }
        } catch (Exception e) {
            InerTrak.reportErrorWithState(e, NO_PREFIX, this);
        } finally {
            MainFrame.endBusy();
        }
        // Only a forced save clears dataChanged; later unforced saves also depend on hasChanges.
        if (alwaysWrite) dataChanged = false;
        return true;
    }

    private void showSaveError(File dbFile) {
        String message = "An error occurred while saving the data to the file:\n";
        message += dbFile.getAbsolutePath() + "\n";
        message += "It's possible that the file is open in another program.\n";
        message += "Try quitting the other program and try again.\n";
        message += "If this error persists, you can use the \"Save Data As\"\n";
        message += "command under the \"File\" menu to save into a different file.";
        MainFrame.showError(message, "Error Saving Data");
    }

    /**
     * Looks at files that start with the data file's base name. It treats the text between the
     * first separator after the base name and the first dot as a compact date, and deletes files
     * dated more than seven days ago. Names that fail to parse are skipped, and an exception on
     * one file does not stop the loop.
     */
    private void deleteOldBackups(File dataFile) {
        // A week in milliseconds; the long suffix makes the arithmetic run in long.
        Date weekAgo = new Date(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000l);
        String baseName = stripExtension(dataFile.getName());
        File backupDir = dataFile.getParentFile();
        String[] fileList = backupDir.list();
        for (int itr = 0; itr < fileList.length; itr++) {
            try {
                String fileName = fileList[itr];
                if (!fileName.startsWith(baseName)) continue;
                int baseLen = baseName.length();
                int sepIdx = fileName.indexOf(BACKUP_SEPARATOR, baseLen);
                if (sepIdx > 0) {
                    int nameLen = fileName.indexOf(".");
                    Date fileDate = DateTimeUtil.parseCompactDate(fileName.substring(sepIdx + 1, nameLen));
                    if (fileDate == null) continue;
                    if (fileDate.before(weekAgo)) {
                        File backupFile = new File(backupDir, fileName);
                        backupFile.delete();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Keeps at most one dated copy per day: if today's copy already exists, it returns at once.
     * Otherwise it prunes old copies and copies the data file line by line. Errors are reported,
     * not thrown, so a failed copy never fails the save.
     */
    private void writeBackupCopy(File dataFile) {
        String fileDate = DateTimeUtil.formatCompactDate(new Date());
        String basePath = stripExtension(dataFile.getAbsolutePath());
        File backupFile = new File(basePath + BACKUP_SEPARATOR + fileDate + NO_EXTENSION);
        if (backupFile.exists()) return;
        deleteOldBackups(dataFile);
        BufferedReader reader = null;
        PrintWriter writer = null;
        try {
            try {
                reader = new BufferedReader(new FileReader(dataFile));
                writer = new PrintWriter(new FileWriter(backupFile));
                for (; ;) {
                    String fileLine = reader.readLine();
                    if (fileLine == null) break;
                    writer.println(fileLine);
                }
            } finally {
                if (reader != null) reader.close();
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            }
        } catch (Exception e) {
            InerTrak.reportErrorWithState(e, NO_PREFIX, this);
        }
    }

    /**
     * Every character from 0 to 255 becomes a word character, and only the line-end characters and
     * the comma separate tokens. Fields are therefore comma-separated, numbers arrive as sval
     * text, and consecutive commas collapse into one separator. Because end-of-line is
     * significant, readers can skip the rest of a line by waiting for TT_EOL.
     */
    private StreamTokenizer createTokenizer(Reader reader) {
        StreamTokenizer tokenizer = new StreamTokenizer(reader);
        tokenizer.resetSyntax();
        tokenizer.wordChars(0, 255);
        tokenizer.whitespaceChars(10, 13);
        tokenizer.whitespaceChars(44, 44);
        tokenizer.eolIsSignificant(true);
        return tokenizer;
    }

    /**
     * Returns the file if it exists, otherwise tries a second candidate name, and throws
     * FileNotFoundException naming the file and the directory if neither exists.
     */
    private File requireFile(File dir, String baseName) throws IOException {
        File nonCapView = new File(dir, baseName + "");

        if (!nonCapView.exists()) {
            File capView = new File(dir, baseName + "".toUpperCase());
            if (capView.exists())
                nonCapView = capView;
            else
                throw new FileNotFoundException("One of the required PicoTrak database files: " + baseName + "" + "\nwas not found in the specified directory:\n" + dir.getAbsolutePath());
        }
        return nonCapView;
    }

    /**
     * Sets each column's identifier to an Integer of its current position, so findColumn can look
     * columns up by the column constants. It must run again after any structure change.
     */
    private void refreshColumnIdentifiers() {
        int count = columnModel.getColumnCount();
        for (int iv = 0; iv < count; ++iv) {
            columnModel.getColumn(iv).setIdentifier(new Integer(iv));
        }
    }

    /**
     * Identifiers are refreshed straight away, so the editor setup that follows can find its
     * columns.
     */
    void setColumnModel(TableColumnModel aColumnModel) {
        columnModel = aColumnModel;
        refreshColumnIdentifiers();
    }

    ProjectList getProjectData() {
        if (projectStore == null) return null;
        return projectStore;
    }

    ProjectList cloneProjectData() {
        if (projectStore == null) return null;
        return (ProjectList) projectStore.clone();
    }

    OwnerColors getExpenseStore() {
        return expenseStore;
    }

    /**
     * The project store is updated first. The expense store then renames the owner from the old
     * name, which properties.ownerName still holds, to the new one. Only after that are properties
     * changed, so reversing the order would lose the old name.
     */
    void setOwnerName(String name) {
        if (projectStore != null) projectStore.setOwnerName(name);
        if (expenseStore != null) expenseStore.renameOwner(properties.ownerName, name);
        properties.setOwnerName(name);
    }

    /**
     * Creates the project under the current owner, sets its client reference and initial time,
     * then resorts and repaints. Returns null when no store is loaded.
     */
    Project addProject(String projName, int clientRef, int initTime, boolean locked) {
        if (projectStore == null) return null;
        Project newProj = projectStore.createProject(projName, properties.ownerName, locked);
        newProj.setTypeIndex(clientRef, false);
        newProj.setProgress(initTime);
        refreshView();
        return newProj;
    }

    void deleteProject(int projIndex) {
        if (projectStore != null) {
            projectStore.archiveProject(projIndex);
            refreshView();
        }
    }

    /**
     * Passes the list to projectStore.deleteAll and refreshes. Nothing happens if the list or the
     * store is null.
     */
    void addProjects(ArrayList names) {
        if (projectStore == null) return;
        if (names == null) return;
        projectStore.deleteAll(names);
        refreshView();
    }

    Project getProject(int projIndex) {
        if (projectStore == null) return null;
        return projectStore.getProject(projIndex);
    }

    int indexOfProject(Project selProj) {
        if (projectStore == null) return -1;
        return projectStore.indexOfProject(selProj);
    }

    int getProjectCount() {
        if (projectStore == null) return 0;
        return projectStore.size();
    }

    ClientRegistry getClientStore() {
        return clientStore;
    }

    /**
     * Marks the client deleted, clears the projects tied to that client index, then refreshes.
     */
    void deleteClient(int clientIndex) {
        if (clientStore == null || projectStore == null) return;
        clientStore.markDeleted(clientIndex);
        projectStore.clearProjectsOfOwner(clientIndex);
        instance.refreshView();
    }

    /**
     * The sort is stored in properties, so readDataFile reapplies it after the next load.
     * refreshTable repaints without resorting, because sortBy has already ordered the list.
     */
    void setSortOrder(int column, boolean ascending) {
        properties.mainSortColumn = column;
        properties.mainSortAscending = ascending;
        if (projectStore != null) projectStore.sortBy(column, ascending);
        this.refreshTable();
    }

    /**
     * The digit count is passed to properties.setTimeFormat, and then the table repaints.
     */
    void setMoneyFormat(int numDecimalDigits) {
        properties.setTimeFormat(numDecimalDigits);
        this.refreshTable();
    }

    void addChangeListener(ChangeListener listener) {
        changeListeners.addElement(listener);
    }

    /**
     * Each listener is called synchronously, in the order it was registered.
     */
    private void fireChangeListeners() {
        ChangeEvent event = new ChangeEvent(this);
        Enumeration itr = changeListeners.elements();
        while (itr.hasMoreElements()) ((ChangeListener) itr.nextElement()).stateChanged(event);
    }

    boolean isRefreshing() {
        return refreshing;
    }

    /**
     * Repaints the rows and notifies listeners without resorting. Nothing happens while the
     * application is quitting.
     */
    void refreshTable() {
        if (MainFrame.quitting) return;
        refreshing = true;
        super.fireTableDataChanged();
        fireChangeListeners();
    }

    boolean isRefreshPending() {
        return refreshPending;
    }

    void refreshNow() {
        refreshPending = true;
        refreshRows(true);
        refreshPending = false;
    }

    void refreshView() {
        refreshRows(true);
    }

    /**
     * Resorts first so row order follows the active sort after any edit. When paint is false, only
     * listeners are notified. projectStore must be non-null.
     */
    void refreshRows(boolean paint) {
        if (MainFrame.quitting) return;
        refreshing = false;
        projectStore.resort();
        if (paint) super.fireTableDataChanged();
        fireChangeListeners();
    }

    /**
     * Applies the given record to every project, then does a single refresh.
     */
    void applyToAll(ClientRecord project) {
        for (int itr = 0; itr < projectStore.size(); itr++) {
            Project curProj = projectStore.getProject(itr);
            curProj.applyType(project);
        }
        refreshView();
    }

    /**
     * Acts only when non-billable work is not allowed, and then calls refreshTasks on every
     * project.
     */
    void hideNonbillable() {
        if (!properties.allowNonbillable) {
            for (int itr = 0; itr < projectStore.size(); itr++) {
                Project proj = projectStore.getProject(itr);
                proj.refreshTasks();
            }
        }
    }

    /**
     * Installs text editors, using the table font, on the project-name and rate columns; each
     * needs a double-click to start editing.
     */
    void setupEditors() {
        JTextField projectTF = new JTextField(10);
        projectTF.setFont(properties.getTableFont());
        DefaultCellEditor dce = new DefaultCellEditor(projectTF);
        dce.setClickCountToStart(2);
        findColumn(columnModel, PROJECT_COL_ALT).setCellEditor(dce);
        JTextField rateTF = new JTextField(10);
        rateTF.setFont(properties.getTableFont());
        dce = new DefaultCellEditor(rateTF);
        dce.setClickCountToStart(2);
        findColumn(columnModel, RATE_COL_ALT).setCellEditor(dce);
    }

    /**
     * Builds the client combo from clientStore.getNamesWithNone(). It is rebuilt after every load,
     * so the choices match the current registry. clientStore must be non-null.
     */
    void setupOwnerEditor() {
        JComboBox ownerCB = new JComboBox(clientStore.getNamesWithNone());
        ownerCB.setFont(properties.getTableFont());
        ownerCB.setMaximumRowCount(MAX_ROW_COUNT);
        DefaultCellEditor dce = new DefaultCellEditor(ownerCB);
        dce.setClickCountToStart(2);
        findColumn(columnModel, CLIENT_COL_ALT).setCellEditor(dce);
    }

    void setupEditorsAndRefresh() {
        setupOwnerEditor();
        refreshView();
    }

    /**
     * After a structure change the table builds new columns, so their identifiers are reset first,
     * since findColumn depends on them.
     */
    void fireStructureChanged() {
        super.fireTableStructureChanged();
        refreshColumnIdentifiers();
        // The rebuilt columns carry no cell editors
        setupEditors();
        setupOwnerEditor();
    }

    //------------------ Table model implementation ------------------------------

    static Class booleanClass;
    /**
     * Column classes are looked up once and cached for later getColumnClass calls.
     */
    static Class stringClass;

    /**
     * The project, client and rate columns are always editable. The done checkbox is editable only
     * while that column is shown and the project is not running.
     */
    public boolean isCellEditable(int row, int col) {
        if (col == PROJECT_COLUMN || col == CLIENT_COLUMN || col == RATE_COLUMN) return true;
        if (col == DONE_COLUMN && !properties.hideDoneColumn) {
            Project curProj = (projectStore == null) ? null : projectStore.getProject(row);
            if (curProj != null) {
                if (curProj.isRunning()) return false;
            }
            return true;
        }
        return false;
    }

    public int getRowCount() {
        if (projectStore == null) return 0;
        return projectStore.size();
    }

    /**
     * Reporting Boolean gives the done column JTable's checkbox renderer and editor. A hidden done
     * column is reported as a String.
     */
    public Class getColumnClass(int col) {
        if (col == DONE_COLUMN && !properties.hideDoneColumn)
            return booleanClass == null ? (booleanClass = classForName("java.lang.Boolean")) : booleanClass;
        return stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass;
    }

    public int getColumnCount() {
        if (properties.isShowOwnerColumn()) return COLUMN_COUNT_WITH_OWNER;
        else return OWNER_COL_LAST;
    }

    /**
     * The project and client headers come from the monikers in properties. A hidden done column
     * gets a single-space header.
     */
    public String getColumnName(int col) {
        switch (col) {
            case DONE_COLUMN:
                if (properties.hideDoneColumn) return " ";
                return "Done";
            case PROJECT_COLUMN:
                return properties.projMoniker;
            case CLIENT_COLUMN:
                return properties.clntMoniker;
            case RATE_COLUMN:
                return "Rate";
            case TODAY_COLUMN:
                return "Today";
            case TOTAL_COLUMN:
                return "Total";
            case UNBILLED_COLUMN:
                return "Unbilled";
            case EXPENSES_COLUMN:
                return "Expenses";
            case OWNER_COLUMN:
                return "Owner";
        }
        return "??";
    }

    /**
     * Turns the checked ClassNotFoundException into an error, so it can be called from
     * getColumnClass.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * The confirmation is deferred with invokeLater, so the dialog opens after the current cell
     * edit has finished.
     */
    private void confirmCompletionChange(Project curProj, int row, int col) {
        SwingUtilities.invokeLater(new UncompleteConfirmTask(curProj, row, col));
    }

    /**
     * On yes, it clears the ended state and repaints the done cell and the today cell, since the
     * latter switches from the end date back to elapsed time. On no, nothing changes, so the
     * checkbox stays checked.
     */
    private class UncompleteConfirmTask implements Runnable {
        private Project project;
        private int row;
        private int column;

        UncompleteConfirmTask(Project proj, int r, int col) {
            project = proj;
            row = r;
            column = col;
        }

        public void run() {
            String dialogMessage = "Are you sure you want to change project \"" + project.getName();
            dialogMessage += "\"\nfrom \"completed\" to \"not completed\"?";
            int answer = JOptionPane.showConfirmDialog(MainFrame.getFrame(), dialogMessage, "Confirm", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (answer == JOptionPane.YES_OPTION) {
                project.setEndedNow(false);
                fireTableCellUpdated(row, column);
                fireTableCellUpdated(row, TODAY_COLUMN);
                refreshView();
            }
        }
    }

    /**
     * Applies an edit according to its column. Values of an unexpected type are ignored.
     */
    public void setValueAt(Object val, int row, int col) {
        if (col == PROJECT_COLUMN && val instanceof String) {
            String theName = (String) val;
            while (theName.endsWith(" ")) theName = theName.substring(0, theName.length() - 1);
            Project curProj = projectStore.getProject(row);
            if (curProj != null && theName.length() > 0) {
                curProj.setName(theName);
                fireTableCellUpdated(row, col);
                refreshView();
            }
        } else if (col == CLIENT_COLUMN && val instanceof String) {
            Project curProj = projectStore.getProject(row);
            if (curProj != null) {
                // Looks up the chosen client by name in the registry and passes its id to
                // setTypeIndex with the flag set to true.
                curProj.setTypeIndex(clientStore.findClient((String) val).getId(), true);
                fireTableRowsUpdated(row, row);
                refreshView();
            }
        } else if (col == RATE_COLUMN && val instanceof String) {
            Project curProj = projectStore.getProject(row);
            if (curProj != null) {
                String rateText = ((String) val).trim();
                // A leading currency symbol is removed before parsing. For example, with "$" as
                // the symbol, " $12.50 " is trimmed to "$12.50" and becomes "12.50" for
                // parseDecimalToHundredths.
                if (rateText.startsWith(properties.currencySymbol)) rateText = rateText.substring(properties.currencySymbol.length());
                curProj.setProgress(DateTimeUtil.parseDecimalToHundredths(rateText));
                fireTableCellUpdated(row, col);
                refreshView();
            }
        } else if (col == DONE_COLUMN && val instanceof Boolean) {
            Project curProj = projectStore.getProject(row);
            if (curProj != null) {
                // A running project cannot change its done state. A project that is already done
                // goes through the confirmation; one that is not done is marked ended right away.
                if (curProj.isRunning()) return;
                if (curProj.isEnded()) confirmCompletionChange(curProj, row, col);
                else {
                    curProj.setEndedNow(true);
                    fireTableCellUpdated(row, col);
                    // The today cell shows the end date once a project has ended, so it is
                    // repainted together with the checkbox.
                    fireTableCellUpdated(row, TODAY_COLUMN);
                    refreshView();
                }
            }
        }
    }

    /**
     * A missing project shows "??" in every cell, and an unknown column shows "???".
     */
    public Object getValueAt(int row, int col) {
        Project curProj = (projectStore == null) ? null : projectStore.getProject(row);
        if (curProj == null) return "??";
        switch (col) {
            case DONE_COLUMN:
                if (properties.hideDoneColumn) return null;
                return new Boolean(curProj.isEnded());
            case PROJECT_COLUMN:
                return curProj.getName();
            case CLIENT_COLUMN:
                return curProj.getTypeLabel();
            case RATE_COLUMN:
                return curProj.getProgressText(false);
            case TODAY_COLUMN:
                // An ended project shows its end date; any other project shows its elapsed text.
                if (curProj.isEnded()) return DateTimeUtil.formatCurrentDate(curProj.getEndDate()); else
                    return curProj.getElapsedText();
            case TOTAL_COLUMN:
                return curProj.formatTotalTime(false);
            case UNBILLED_COLUMN:
                return curProj.getOpenTimeText(false);
            case EXPENSES_COLUMN:
                return curProj.getEntryCountText();
            case OWNER_COLUMN:
                return curProj.getDescription();
        }
        return "???";
    }

    // End table model implementation -----------------------------------------------------------

    boolean hasChanges() {
        // Reports whether the client registry or the project store carries changes; with either
        // store missing it returns false.
        if (clientStore == null || projectStore == null) return false;
        return clientStore.isDirty() || projectStore.isModified();
    }

    /**
     * The line is written only when both values are known, and readSyncInfo accepts a file without
     * it.
     */
    private void writeSyncInfo(PrintWriter writer) {
        if (lastModifiedText == null || lastSyncDate == null) return;
        writer.println(SYNC_INFO_TAG + "," + AppUtils.encodeUrl(lastModifiedText) + "," + DateTimeUtil.formatIsoDateTime(lastSyncDate));
    }

    /**
     * Writes a version 8 header with the encoded owner and a timestamp, then the sync line, the
     * expenses if present, the clients and the projects, in the order readDataFile reads them. The
     * client and project stores must be non-null.
     */
    void writeAll(PrintWriter writer, boolean writeNames, boolean writeYears) {
        writer.println(HEADER_TAG + ",8," + AppUtils.encodeUrl(properties.ownerName) + "," + DateTimeUtil.formatTimestamp12h(new Date()));
        writeSyncInfo(writer);
        if (expenseStore != null) expenseStore.save(writer);
        clientStore.writeClientsWithOptions(writer, writeNames, writeYears);
        projectStore.saveAll(writer, writeNames, writeYears);
    }

    /**
     * Builds one line per project, marking null entries, for diagnostics.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        if (projectStore == null) result.append("projData is null\n");
        else {
            for (int itr = 0; itr < projectStore.size(); itr++) {
                Project curProj = projectStore.getProject(itr);
                if (curProj == null) result.append("projInfo " + itr + " is null\n");
                else result.append(curProj.toString() + "\n");
            } // end for
        } // end else
        return result.toString();
    }

    /**
     * Accepts names that begin with the data file's base name and end with NO_EXTENSION;
     * recoverFromBackup picks its candidates from these.
     */
    private static class BackupFileFilter implements FilenameFilter {
        private String baseFileName;

        BackupFileFilter(String fileName) {
            baseFileName = fileName;
        }

        public boolean accept(File dir, String name) {
            if (name.startsWith(baseFileName) && name.endsWith(NO_EXTENSION)) return true;
            return false;
        }
    }

    /**
     * Thrown when a file or stream lacks the required header line.
     */
    static class DataFormatException extends Exception {
        DataFormatException(String msg) {
            super(msg);
        }
    }

}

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

final class TimeTrackerData extends AbstractTableModel
{
    /**
     * Token that must start the first line of every data file and name list; each reader throws
     * InvalidDataFileException when it is missing.
     */
    static final String FILE_HEADER_NAME = "InerTrakHeader";
    /**
     * Format versions of the text data file; readers compare the header's version against these to
     * decide what a file contains, e.g. only files at version 6 or above are checked for a
     * SyncInfo line.
     */
    static final int DATA_FILE_VERSION_2 = 2;
    static final int DATA_FILE_VERSION_3 = 3;
    static final int DATA_FILE_VERSION_4 = 4;
    static final int DATA_FILE_VERSION_FLAT_RATE = 5;
    static final int DATA_FILE_VERSION_SYNC_INFO = 6;
    static final int DATA_FILE_VERSION_EXPENSES = 7;
    static final int DATA_FILE_VERSION_IPHONE_EXPENSE_ID = 8;
    /**
     * Version written into every header by writeToDataStream, currently the expense-id version 8;
     * a file whose header carries a larger number is refused with DbVersionTooHighException.
     */
    static final int DATA_FILE_VERSION = DATA_FILE_VERSION_IPHONE_EXPENSE_ID;
    /**
     * Prefix of the temporary file that maybeDoAutoSave writes in the data file's folder before
     * renaming it over the data file.
     */
    static final String TEMP_DATA_FILE_NAME = "inertrak_temp";
    static final String DATA_FILE_EXTENSION = "nrt";
    /**
     * Suffix of the rotated backups; the recovery filter looks only for names ending in it, so a
     * file given the ".bak2" suffix below drops out of that search.
     */
    static final String BACKUP_EXTENSION = ".bak";
    /**
     * Suffix for files set aside by attemptDataRecovery: the replaced data file and each backup
     * that failed to load.
     */
    static final String CHECKED_BACKUP_EXTENSION = ".bak2";
    /**
     * Separator before the condensed date in daily backup names, giving base + "_" + ymd + ".bak".
     */
    static final String DAILY_BACKUP_DIVIDER = "_";

    /**
     * Version of the client/project name list; writeClientProjectList writes the literal 1, which
     * equals it.
     */
    static final int CLPR_LIST_VERSION = 1;

    static final int MAX_MONIKER_LEN = 15;     // max number of characters a client/project moniker can have
    static final int MAX_COMBO_BOX_ROWS = 30;    // max number of rows to show on a dropdown/combobox list

    // column numbers for each column type
    static final int DONE_COL = 0;
    static final int PROJ_COL = 1;
    static final int CLNT_COL = 2;
    static final int RATE_COL = 3;
    static final int TDAY_COL = 4;
    static final int TOTL_COL = 5;
    static final int UNBL_COL = 6;
    static final int EXPN_COL = 7;
    /**
     * The owner column is the last model index, so hiding it only needs getColumnCount to report
     * one column fewer.
     */
    static final int OWNR_COL = 8;

    /**
     * Column counts returned by getColumnCount; 8 covers indexes 0 to 7, and 9 adds OWNR_COL.
     */
    static final int NUM_COLUMNS_WITHOUT_OWNER = 8;
    static final int NUM_COLUMNS_WITH_OWNER = 9;

    /**
     * Tags naming sections of the text data file; several are built from others, e.g.
     * DF_CLIENT_DEL_NAME is "ClientDel", DF_CLIENT_ID_MAP is "IdMapClient" and DF_PROJECT_NOTE is
     * "ProjectNote". The plain names also form the .pdb file names after a prefix.
     */
    static final String DF_CLIENT_NAME            = "Client";
    static final String DF_CLIENT_DEL_NAME        = DF_CLIENT_NAME + "Del";
    static final String DF_CLIENT_ID_MAP          = "IdMap" + DF_CLIENT_NAME;
    static final String DF_INSTANCE_NAME          = "Instance";
    static final String DF_INSTANCE_DEL_NAME      = DF_INSTANCE_NAME + "Del";
    static final String DF_EXPENSE_NAME           = "Expense";
    static final String DF_EXPENSE_DEL_NAME       = DF_EXPENSE_NAME + "Del";
    static final String DF_FLAT_RATE_NAME         = "FlatRateCharge";
    static final String DF_NAME_NAME              = "Name";
    static final String DF_NOTE_NAME              = "Note";
    static final String DF_PROJECT_NAME           = "Project";
    static final String DF_PROJECT_DEL_NAME       = DF_PROJECT_NAME + "Del";
    static final String DF_PROJECT_ID_MAP         = "IdMap" + DF_PROJECT_NAME;
    static final String DF_PROJECT_NOTE           = DF_PROJECT_NAME + DF_NOTE_NAME;
    static final String DF_OWNER_NAME             = "Owner";
    static final String DF_SYNC_INFO              = "SyncInfo";

    /**
     * Prefixes that tell the two .pdb layouts apart; getFile appends the section name and
     * extension, e.g. "TmTr-Client.pdb".
     */
    private static final String TIMETRACKER_FILE_PREFIX = "TmTr-";
    private static final String PICOTRAK_FILE_PREFIX = "PoTr-";
    /**
     * Appended to the owner name to mark the .pdb side of a merge, so owner "X" becomes "X.PoTr-".
     */
    private static final String PICOTRAK_OWNER_SUFFIX = "." + PICOTRAK_FILE_PREFIX;
    private static final String PDB_EXTENSION = ".pdb";

    /**
     * Current data sets; reads replace or merge into them, and a failed openFromProps resets them
     * to empty objects.
     */
    ClientData clntData;
    ProjectData projData;
    OwnerData ownerData;
    /**
     * Remote name and time of the last sync, read from the optional SyncInfo line and written back
     * only when both are set.
     */
    String iPhoneLastSyncRemoteName;
    Date iPhoneLastSyncTime;
    boolean syncingWithDifferentIphone;
    boolean iPhoneSyncingWithDiffDesktop;

    /**
     * False until a data file has been opened or openFromProps found no file to open; while false
     * only an on-exit save writes, and an on-exit save sets it back to false.
     */
    private boolean okToAutoSave = false;
    /**
     * True when the current data was last read from .pdb files, false after a text file read or
     * merge.
     */
    private boolean isFromPdb;

    /**
     * ChangeListeners told about every data and display change; here they are only ever added.
     */
    private Vector dataChangeListeners = new Vector();

    /**
     * The single shared instance and its properties, both set on the first getInstance call.
     */
    private static TimeTrackerData ttData = null;
    private static TimeTrackerProperties ttProps = null;

    /**
     * Read by listeners during notification: displayOnlyChange tells a display refresh from a data
     * edit, and isDayChange is true only while dayChanged runs.
     */
    private boolean displayOnlyChange = false;
    private boolean isDayChange = false;

    /**
     * Column model given by setColumnModel; cell editors are installed through it.
     */
    private TableColumnModel myColumnModel = null;
    /**
     * Every styled ChangeableButton made here, so setChangeableButtonStyle can restyle them all.
     */
    private ArrayList changeableButtons = new ArrayList();
    /**
     * Modification time of the backup that attemptDataRecovery last loaded.
     */
    private Date dataRecoveryDate;

    private final ClassLoader classLoader = getClass().getClassLoader();

    /**
     * Thrown when a stream lacks the header token.
     */
    static class InvalidDataFileException extends Exception
    {
        InvalidDataFileException(String msg)
        {
            super(msg);
        }

    }

    // This is used when looking for backup files for possible
    // data recovery because the data file could not be read.
    private static class DataFileFilter implements FilenameFilter
    {
        /**
         * Base file name without extension; for base "data", accept matches "data.bak",
         * "data_1.bak", "data_a.bak" and daily "data_<ymd>.bak", but not "data.bak2".
         */
        private String fileStart;

        DataFileFilter(String fileStart)
        {
            this.fileStart = fileStart;
        }

        public boolean accept(File dir, String name)
        {
            if (name.startsWith(fileStart) && name.endsWith(TimeTrackerData.BACKUP_EXTENSION)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Confirmation for clearing a project's done flag, run later on the event queue by
     * confirmUnsetDone; nothing changes unless the user answers Yes.
     */
    private class ConfirmUnsetDone implements Runnable
    {
        private ProjectInfo projInfo;
        private int row;
        private int col;

        ConfirmUnsetDone(ProjectInfo projInfo, int row, int col)
        {
            this.projInfo = projInfo;
            this.row = row;
            this.col = col;
        }

        public void run()
        {
            String msg = "Are you sure you want to change project \"" + projInfo.getProjectName();
            msg += "\"\nfrom \"completed\" to \"not completed\"?";
            int retVal = JOptionPane.showConfirmDialog(MainFrame.getFrame(), msg, "Confirm",
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (retVal == JOptionPane.YES_OPTION) {
                projInfo.setDone(false);
                fireTableCellUpdated(row, col);
                // The Today column shows the end date while a project is done and today's time
                // otherwise, so it changes with the flag.
                fireTableCellUpdated(row, TDAY_COL);
                dataChanged();
            }
        }
    }

    /**
     * Private so getInstance is the only way to get the model; it loads the shared properties that
     * init and every other method read.
     */
    private TimeTrackerData()
    {
        ttProps = TimeTrackerProperties.getInstance();
    }

    /**
     * Starts with empty data; the client data is built before the project data because the project
     * data takes it.
     */
    private synchronized void init()
    {
        NoteData.clear();
        ownerData = new OwnerData(ttProps);
        clntData = new ClientData(ttProps);
        projData = new ProjectData(clntData);
    }

    /**
     * Creates the instance under the class lock, so concurrent first calls get the same object.
     */
    static synchronized TimeTrackerData getInstance()
    {
        if (ttData == null) {
            ttData = new TimeTrackerData();
            ttData.init();
        }
        return ttData;
    }

    TimeTrackerProperties getProperties()
    {
        return ttProps;
    }

    /**
     * Loads "images/" + fileName through the class loader; a null name or any exception while
     * loading gives null, which callers pass straight to button constructors.
     */
    ImageIcon loadIcon(String fileName)
    {
        if (fileName == null) {
            return null;
        }
        try {
            return new ImageIcon(classLoader.getResource("images/" + fileName));
        }
        catch(Exception exp) {
            return null;
        }
    }

    /**
     * Names an image's alternate version by putting "x" before the last dot, e.g. "stop.png" gives
     * "stopx.png"; a name with no dot comes back unchanged.
     */
    private String findDisabledName(String file)
    {
        if (file == null) {
            return null;
        }
        int dotPos = file.lastIndexOf('.');
        if (dotPos < 0) {
            return file;
        }
        return file.substring(0, dotPos) + "x" + file.substring(dotPos);
    }

    /**
     * Text-and-icon button that uses the derived "x" image as its disabled icon when that image
     * loads.
     */
    JButton makeRightButton(String name, String file, String toolTip)
    {
        JButton button = new JButton(name, loadIcon(file));
        button.setFont(InerTrak.SMALL_FONT);

        ImageIcon disabledIcon = loadIcon(findDisabledName(file));
        if (disabledIcon != null) {
            button.setDisabledIcon(disabledIcon);
        }

        button.setToolTipText(toolTip);
        return button;
    }

    JButton makeIconOnlyButton(String file, String toolTip)
    {
        JButton button = new JButton(loadIcon(file));

        ImageIcon disabledIcon = loadIcon(findDisabledName(file));
        if (disabledIcon != null) {
            button.setDisabledIcon(disabledIcon);
        }

        button.setToolTipText(toolTip);
        return button;
    }

    /**
     * Gives a flat button a raised bevel while the pointer is over it and a lowered bevel while
     * pressed; the borders are static and shared by all such buttons.
     */
    static class ChangeableButtonMouseListener extends MouseAdapter
    {
        private static Border normalBorder = new EmptyBorder(4, 2, 4, 2);
        private static Border mouseOverBorder = new BevelBorder(BevelBorder.RAISED);
        private static Border pressedBorder = new BevelBorder(BevelBorder.LOWERED);

        private JButton button;
        private boolean mouseIsIn = false;

        ChangeableButtonMouseListener(JButton aButton)
        {
            // Only the border and icon are drawn: no filled background and no focus outline.
            button = aButton;
            button.setBorder(normalBorder);
            button.setContentAreaFilled(false);
            button.setFocusPainted(false);
        }

        /**
         * A disabled button gets no hover border, and mouseIsIn stays false so a later release
         * falls back to the plain border.
         */
        public void mouseEntered(MouseEvent e)
        {
            if (button.isEnabled()) {
                mouseIsIn = true;
                button.setBorder(mouseOverBorder);
            }
        }

        public void mouseExited(MouseEvent e)
        {
            mouseIsIn = false;
            button.setBorder(normalBorder);
        }

        public void mousePressed(MouseEvent e)
        {
            if (button.isEnabled()) {
                button.setBorder(pressedBorder);
            }
        }

        /**
         * After a press, keeps the raised hover border only if the pointer is still inside; a
         * release outside restores the plain border.
         */
        public void mouseReleased(MouseEvent e)
        {
            if (button.isEnabled() && mouseIsIn) {
                button.setBorder(mouseOverBorder);
            }
            else {
                button.setBorder(normalBorder);
            }
        }
    }

    /**
     * Gives a button a soft raised bevel that sinks while pressed; unlike the listener above it
     * has no hover state.
     */
    static class SquareButtonMouseListener extends MouseAdapter
    {
        private JButton button;
        private static Border normalBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.RAISED), new EmptyBorder(3,3,3,3));
        private static Border pressedBorder = new CompoundBorder(new SoftBevelBorder(BevelBorder.LOWERED), new EmptyBorder(3,3,3,3));

        SquareButtonMouseListener(JButton aButton)
        {
            button = aButton;
            button.setBorder(normalBorder);
            button.setContentAreaFilled(false);
            button.setFocusPainted(false);
        }

        public void mousePressed(MouseEvent e)
        {
            if (button.isEnabled()) {
                button.setBorder(pressedBorder);
            }
        }

        public void mouseReleased(MouseEvent e)
        {
            button.setBorder(normalBorder);
        }
    }

    /**
     * Styled button registered in changeableButtons so later style changes reach it.
     */
    ChangeableButton makeHorizontalButton(String name, String file, boolean iconOnRight)
    {
        ChangeableButton button = new ChangeableButton(name, loadIcon(file), iconOnRight);
        button.setToGlobalStyle();
        button.addMouseListener(new ChangeableButtonMouseListener(button));
        changeableButtons.add(button);
        return button;
    }

    ChangeableButton makeButton(String name, String file, String toolTip)
    {
        return makeButton(name, file, toolTip, false);
    }

    /**
     * With ignoreButtonStyle set, the button keeps its own look: no global style, no hover
     * listener and no registration, so setChangeableButtonStyle leaves it alone.
     */
    ChangeableButton makeButton(String name, String file, String toolTip, boolean ignoreButtonStyle)
    {
        ChangeableButton button = new ChangeableButton(name, loadIcon(file), loadIcon(findDisabledName(file)), ignoreButtonStyle);
        if (toolTip != null) {
            button.setToolTipText(toolTip);
        }
        if (!ignoreButtonStyle) {
            button.setToGlobalStyle();
            button.addMouseListener(new ChangeableButtonMouseListener(button));
            changeableButtons.add(button);
        }
        return button;
    }

    /**
     * Stores the style in the properties first, then restyles each registered button in creation
     * order.
     */
    void setChangeableButtonStyle(int buttonStyle_p)
    {
        ttProps.buttonStyle = buttonStyle_p;
        for (int idx = 0; idx < changeableButtons.size(); idx++) {
            ChangeableButton button = (ChangeableButton) changeableButtons.get(idx);
            button.setToGlobalStyle();
        }
    }

    /**
     * Text-only button (a null file gives no icon) that skips the global style and uses the square
     * bevel listener instead.
     */
    JButton makeButton(String name, String toolTip)
    {
        JButton button = makeButton(name, null, toolTip, true);
        button.addMouseListener(new SquareButtonMouseListener(button));
        return button;
    }

    JButton makeButton(String name)
    {
        return makeButton(name, null);
    }

    /**
     * The derived "x" image becomes the selected icon, so the icon changes while the toggle is on.
     */
    JToggleButton makeToggleButton(String file, String toolTip)
    {
        JToggleButton button = new JToggleButton(loadIcon(file));
        button.setBorder(new CompoundBorder(new SoftBevelBorder(BevelBorder.RAISED), new EmptyBorder(3,3,3,3)));
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);

        ImageIcon selectedIcon = loadIcon(findDisabledName(file));
        if (selectedIcon != null) {
            button.setSelectedIcon(selectedIcon);
        }

        if (toolTip != null) {
            button.setToolTipText(toolTip);
        }
        return button;
    }

    private void openDb()
    {
        try {
            String dbPath = ttProps.getDataBasePath();
            Class.forName("org.sqlite.JDBC");
            Connection conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
        	conn.close();
        }
        catch(Throwable thr) { }
    }

    /**
     * Opens the data file named in the properties at startup. An existing file is read and its
     * result returned; a missing file clears the stored path and returns false. Only
     * DbVersionTooHighException reaches the caller; any other failure resets to empty data, is
     * logged and returns false.
     */
    boolean openFromProps(SplashScreen splashScreen) throws DbVersionTooHighException
    {
        try {
            MainFrame.setWaitCursor();

            String dataFileName = ttProps.getTextDataFilePath(true);
            if (dataFileName != null) {
                File dataFile = new File(dataFileName);
                if (dataFile.exists()) {
                    return readDataFileAndCreate(dataFile, splashScreen, true);
                }
                else {    // file was not found
                    ttProps.setTextDataFilePath(null);
                    // have to do something to make splash screen go away if we failed to open the data file
                    if (splashScreen != null) {
                        // These four calls advance the splash screen past the four steps
                        // readDataFileAndCreate reports while reading, so it can finish.
                        splashScreen.incrementProgress("16a");
                        splashScreen.incrementProgress("17a");
                        splashScreen.incrementProgress("18a");
                        splashScreen.incrementProgress("19a");
                    }
                }
            }
            // Reached only when no file was read, because no path was stored or the file was
            // missing; new data can then be auto-saved.
            okToAutoSave = true;
        }
        catch(DbVersionTooHighException dbv) {
            throw dbv;
        }
        catch(Throwable th) {
            // Leaves empty data in place; okToAutoSave is not set on this path.
            ownerData = new OwnerData(ttProps);
            clntData = new ClientData(ttProps);
            projData = new ProjectData(clntData);
            InerTrak.logMajorError(th, "TTD.oFP", this);
        }
        finally {
            MainFrame.setDefaultCursor();
        }
        return false;
    }

    /**
     * True if any entry in the folder starts with the prefix plus "Project";
     * readPdbAndCreateOrMerge checks this prefix before the other, so a folder holding both sets
     * uses this one.
     */
    private boolean containsPicoTrakPdbFile(File dirFile)
    {
        String fileName;
        String[] fileList = dirFile.list();
        for (int idx = 0; idx < fileList.length; idx++) {
            fileName = fileList[idx];
            if (fileName.startsWith(PICOTRAK_FILE_PREFIX + "Project")) {
                return true;
            }
        }
        return false;
    }

    private boolean containsTimeTrackerPdbFile(File dirFile)
    {
        String fileName;
        String[] fileList = dirFile.list();
        for (int idx = 0; idx < fileList.length; idx++) {
            fileName = fileList[idx];
            if (fileName.startsWith(TIMETRACKER_FILE_PREFIX + "Project")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds a column by model index wherever the user has dragged it, through the Integer
     * identifiers set by setColumnIds; with the client column moved to the front, model index 2 is
     * found at view position 0.
     */
    private TableColumn getModelColumn(TableColumnModel columnModel, int modelColumnIndex)
    {
        return columnModel.getColumn(columnModel.getColumnIndex(new Integer(modelColumnIndex)));
    }

    /**
     * Chooses the loader by the file: a folder or a name ending in ".pdb" in any letter case goes
     * to the .pdb reader, anything else to the text reader. Unlike openFromProps, errors are
     * thrown to the caller.
     */
    boolean readAndCreate(File dataFile, SplashScreen splashScreen)
        throws IOException, ProjectData.DBEmptyException, DbVersionTooHighException, InvalidDataFileException
    {
        MainFrame.setWaitCursor();
        try {
            if (dataFile.isDirectory() || dataFile.getName().toLowerCase().endsWith(PDB_EXTENSION)) {
                return readPdbAndCreateOrMerge(dataFile, true);
            }
            return readDataFileAndCreate(dataFile, splashScreen, false);
        }
        finally {
            MainFrame.setDefaultCursor();
        }
    }

    /**
     * Works out the folder and prefix, then creates or merges. For a folder, the prefix is the one
     * whose Project file is present; for a single file, its name's prefix decides and its parent
     * folder is used. Returns false without reading when neither prefix fits.
     */
    private boolean readPdbAndCreateOrMerge(File dirFile, boolean doCreate)
        throws IOException, ProjectData.DBEmptyException, DbVersionTooHighException
    {
        File directory = null;
        String filePrefix = null;
        if (dirFile.isDirectory()) {
            directory = dirFile;
            if (containsPicoTrakPdbFile(dirFile)) {
                filePrefix = PICOTRAK_FILE_PREFIX;
            }
            else if (containsTimeTrackerPdbFile(dirFile)) {
                filePrefix = TIMETRACKER_FILE_PREFIX;
            }
            else {
                return false;
            }
        }
        else {
            String fileName = dirFile.getName();
            directory = new File(dirFile.getParent());
            if (fileName.startsWith(PICOTRAK_FILE_PREFIX)) {
                filePrefix = PICOTRAK_FILE_PREFIX;
            }
            else if (fileName.startsWith(TIMETRACKER_FILE_PREFIX)) {
                filePrefix = TIMETRACKER_FILE_PREFIX;
            }
            else {
                return false;
            }
        }
        if (doCreate) {
            return readPdbAndCreate(directory, filePrefix);
        }
        return readPdbAndMerge(directory, filePrefix);
    }

    /**
     * Replaces the client and project data with the contents of the four .pdb files. The stored
     * .pdb path is cleared first and set again only at the end, so it stays null when a file is
     * missing or unreadable.
     */
    private boolean readPdbAndCreate(File directory, String filePrefix)
        throws IOException, ProjectData.DBEmptyException, DbVersionTooHighException
    {
        ttProps.setPdbFilePath(null);

        // Read order follows the dependencies: instances take the notes, and projects take the
        // clients, instances and current owner name.
        NoteData noteData = new NoteData(getFile(directory, filePrefix + DF_NOTE_NAME));
        clntData = new ClientData(getFile(directory, filePrefix + DF_CLIENT_NAME), ttProps);

        InstanceData instData = new InstanceData(getFile(directory, filePrefix + DF_INSTANCE_NAME), noteData);
        File projDataFile = getFile(directory, filePrefix + DF_PROJECT_NAME);
        projData = new ProjectData(projDataFile, clntData, instData, ttProps.ownerName);

        clientListChanged();
        makeProjectAndRateCellEditors();

        ttProps.setPdbFilePath(directory);  // if we get this far, set the path to the PDB files
        isFromPdb = true;
        return true;
    }

    /**
     * Merges the four .pdb files into the current data, or adopts them where there is none yet.
     * Clients merge first, so the new projects are built against the merged client list before
     * they merge in turn.
     */
    private boolean readPdbAndMerge(File directory, String filePrefix)
        throws IOException, ProjectData.DBEmptyException, DbVersionTooHighException
    {
        ttProps.setPdbFilePath(null);

        // This suffixed owner name identifies the .pdb side to both merges.
        String pdbOwnerName = ttProps.ownerName + PICOTRAK_OWNER_SUFFIX;
        SyncChangeResolver syncResolver = new SyncChangeResolver(SyncType.makePdbType(), ttProps);

        NoteData noteData = new NoteData(getFile(directory, filePrefix + DF_NOTE_NAME));
        ClientData newClientData = new ClientData(getFile(directory, filePrefix + DF_CLIENT_NAME), ttProps);

        if (clntData == null) {
            clntData = newClientData;
        }
        else {
            clntData.mergeMoreClientData(newClientData, pdbOwnerName, syncResolver);
        }

        InstanceData instData = new InstanceData(getFile(directory, filePrefix + DF_INSTANCE_NAME), noteData);
        File projDataFile = getFile(directory, filePrefix + DF_PROJECT_NAME);

        ProjectData newProjData = new ProjectData(projDataFile, clntData, instData, ttProps.ownerName);
        if (projData == null) {
            projData = newProjData;
        }
        else {
            projData.mergeMoreProjectData(clntData, newProjData, pdbOwnerName, syncResolver);
        }

        clientListChanged();
        makeProjectAndRateCellEditors();

        ttProps.setPdbFilePath(directory);  // if we get this far, set the path to the PDB files
        isFromPdb = true;
        return true;
    }

    /**
     * Reads the optional line after the header: a first token other than "SyncInfo" is pushed back
     * so the owner section still sees it; otherwise the next two tokens become the decoded remote
     * name and the sync time.
     */
    private void readSyncInfo(StreamTokenizer st)
        throws IOException, InvalidDataFileException
    {
        if (st.nextToken() == StreamTokenizer.TT_EOF) {
            return;
        }
        if (!st.sval.equals(DF_SYNC_INFO)) {
            st.pushBack();
            return;
        }

        PdbData.readNextToken(st);
        iPhoneLastSyncRemoteName = Utils.decodeFromFile(st.sval);

        PdbData.readNextToken(st);
        iPhoneLastSyncTime = TimeMgmt.iphoneSqlDateStringToDate(st.sval);

        // now read through to end of line, or of a file that ends there
        while (st.nextToken() != StreamTokenizer.TT_EOL && st.ttype != StreamTokenizer.TT_EOF) { }
    }

    /**
     * Layout read through one tokenizer: header line (header token, version, owner name,
     * timestamp), an optional SyncInfo line, then the owner, client and project sections in that
     * order, as writeToDataStream writes them. Later sections are built from the objects made
     * earlier, so the order cannot change. The fields are replaced only once every section has
     * parsed, so a file that fails leaves the data as it was. The path is stored and
     * okToAutoSave is set only after every section has parsed.
     */
    private boolean readDataFileAndCreate(File dataFile, SplashScreen splashScreen, boolean openedFromProps)
        throws IOException, ProjectData.DBEmptyException, DbVersionTooHighException, InvalidDataFileException
    {
        MainFrame.setWaitCursor();
        FileReader reader = null;
        try {
            if (splashScreen != null) {
                splashScreen.incrementProgress("16");
            }
            reader = new FileReader(dataFile);
            StreamTokenizer st = makeStreamTokenizer(reader);

            // With the syntax from makeStreamTokenizer every token is a word, so sval holds the
            // text; it is null when the first token is an end of line or end of file.
            int tokenType = st.nextToken();
            if (st.sval == null || !st.sval.equals(TimeTrackerData.FILE_HEADER_NAME)) {
                // Details for the debug dialog go into errorInfo; any failure while gathering them
                // is ignored so the header exception is still thrown.
                try {
                    // add additional information to debug dialog if open bombs here
                    BufferedReader bufReader = new BufferedReader(reader);
                    ttProps.errorInfo = "token=[" + st.sval + "] line=" + bufReader.readLine();
                }
                catch(Throwable th) { }
                throw new InvalidDataFileException("Data file header line is missing.");
            }

            tokenType = st.nextToken();
            String dataFileVersion = st.sval;
            // A version token that is not a number throws NumberFormatException out of this
            // method.
            int fileVersion = Integer.parseInt(dataFileVersion);
            if (fileVersion > DATA_FILE_VERSION) {
                throw new DbVersionTooHighException("The data file you are trying to open was created " +
                    "with a newer version of " + InerTrak.APPLICATION_NAME + ".\n" +
                    "This version is not able to read it.");
            }

            // The third header token is the owner name; the loop then skips the rest of the header
            // line, save timestamp included.
            tokenType = st.nextToken();
            String fileOwnerName = Utils.decodeFromFile(st.sval);

            while (tokenType != StreamTokenizer.TT_EOL && tokenType != StreamTokenizer.TT_EOF) {
                tokenType = st.nextToken();
            }

            // Only version 6 and later files can carry the SyncInfo line.
            if (fileVersion >= DATA_FILE_VERSION_SYNC_INFO) {
                readSyncInfo(st);
            }

            // The shared note store is emptied before the sections are read, as in init.
            NoteData.clear();

            if (splashScreen != null) {
                splashScreen.incrementProgress("17");
            }
            OwnerData newOwnerData = new OwnerData(st, ttProps, fileVersion);

            if (splashScreen != null) {
                splashScreen.incrementProgress("18");
            }
            ClientData newClntData = new ClientData(st, ttProps, fileVersion);

            if (splashScreen != null) {
                splashScreen.incrementProgress("19");
            }
            // Projects are built from this file's new client and owner data, not from the current
            // ones.
            ProjectData newProjData = new ProjectData(st, newClntData, newOwnerData, fileVersion, fileOwnerName);
            ownerData = newOwnerData;
            clntData = newClntData;
            projData = newProjData;

            // Reapplies the sort the user last chose, which sortByColumn saved in the properties.
            sortByColumn(ttProps.mainSortColumn, ttProps.mainSortAscending);
            clientListChanged();
            makeProjectAndRateCellEditors();

            ttProps.setTextDataFilePath(dataFile);  // if we get this far, save the data file path as the current file
            if (!openedFromProps) {    // don't rewrite if we opened because of what was in the props file
                ttProps.savePropertiesFile();
            }
            isFromPdb = false;
            okToAutoSave = true;
            return true;
        }
        finally {
            MainFrame.setDefaultCursor();
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Merges a text file or .pdb set into the current data, dispatching on folder or ".pdb" name
     * as readAndCreate does.
     */
    boolean readAndMerge(File dataFile)
        throws IOException, ProjectData.DBEmptyException, DbVersionTooHighException, InvalidDataFileException
    {
        MainFrame.setWaitCursor();
        try {
            if (dataFile.isDirectory() || dataFile.getName().toLowerCase().endsWith(PDB_EXTENSION)) {
                return readPdbAndCreateOrMerge(dataFile, false);
            }
            else {
                return readDataFileAndMerge(dataFile);
            }
        }
        finally {
            MainFrame.setDefaultCursor();
        }
    }

    /**
     * Merges the file as a file merge and closes the reader even when the merge throws.
     */
    private boolean readDataFileAndMerge(File dataFile)
        throws IOException, ProjectData.DBEmptyException, DbVersionTooHighException, InvalidDataFileException
    {
        FileReader reader = null;
        try {
            reader = new FileReader(dataFile);
            readStreamAndMerge(reader, true);
            return true;
        }
        finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    /**
     * Merges a text-format stream into the current data; the resolver is a file type for a file
     * merge and an upload type otherwise. Header checks match readDataFileAndCreate, but any
     * SyncInfo line is skipped rather than stored, and neither the data file path nor okToAutoSave
     * changes.
     */
    void readStreamAndMerge(Reader reader, boolean isFileMerge)
        throws IOException, DbVersionTooHighException, InvalidDataFileException
    {
        SyncChangeResolver syncResolver = isFileMerge? new SyncChangeResolver(SyncType.makeFileType(), ttProps):
            new SyncChangeResolver(SyncType.makeUploadType(), ttProps);

        StreamTokenizer tokenReader = makeStreamTokenizer(reader);

        int tokenType = tokenReader.nextToken();
        if (tokenReader.sval == null || !tokenReader.sval.equals(TimeTrackerData.FILE_HEADER_NAME)) {
            ttProps.errorInfo = "token=[" + tokenReader.sval + "]";
            throw new InvalidDataFileException("Data file does not contain the required header line.");
        }

        tokenType = tokenReader.nextToken();
        String dataFileVersion = tokenReader.sval;
        int fileVersion = Integer.parseInt(dataFileVersion);
        if (fileVersion > DATA_FILE_VERSION) {
            throw new DbVersionTooHighException("The data file you are trying to merge was created " +
                "with a newer version of " + InerTrak.APPLICATION_NAME + ".\n" +
                "This version is not able to read it.");
        }

        tokenType = tokenReader.nextToken();
        // The owner name is only trimmed here, and is passed to the client merge.
        String fileOwnerName = tokenReader.sval.trim();

        while (tokenType != StreamTokenizer.TT_EOL && tokenType != StreamTokenizer.TT_EOF) {
            tokenType = tokenReader.nextToken();
        }

        // Any SyncInfo line is skipped whatever the version; another token is pushed back for the
        // owner section.
        tokenType = tokenReader.nextToken();
        if (tokenReader.sval.equals(DF_SYNC_INFO)) {
            while (tokenType != StreamTokenizer.TT_EOL && tokenType != StreamTokenizer.TT_EOF) {
                tokenType = tokenReader.nextToken();
            }
        }
        else {
            tokenReader.pushBack();
        }

        // Owner data merges first so the new projects can be built against the merged owner list.
        OwnerData newOwnerData = new OwnerData(tokenReader, ttProps, fileVersion);
        if (ownerData == null) {
            ownerData = newOwnerData;
        }
        else {
            ownerData.mergeMoreOwnerData(newOwnerData);
        }

        ClientData newClientData = new ClientData(tokenReader, ttProps, fileVersion);
        if (clntData == null) {
            clntData = newClientData;
        }
        else {
            clntData.mergeMoreClientData(newClientData, fileOwnerName, syncResolver);
        }

        // New projects are built against this stream's own client list, then merged into the
        // current projects using the merged client data.
        ProjectData newProjData = new ProjectData(tokenReader, newClientData, ownerData, fileVersion, fileOwnerName);
        if (projData == null) {
            projData = newProjData;
        }
        else {
            projData.mergeMoreProjectData(clntData, newProjData, null, syncResolver);
        }

        isFromPdb = false;
        clientListChanged();
        makeProjectAndRateCellEditors();
    }

    /**
     * Adds the client and project names from a list written by writeClientProjectList, creating
     * empty data sets first where none exist. The list's version is passed to both readers; the
     * owner token in the header is read and not used.
     */
    void readClPrList(Reader reader)
        throws IOException, InvalidDataFileException
    {
        StreamTokenizer tokenReader = makeStreamTokenizer(reader);

        int tokenType = tokenReader.nextToken();
        if (tokenReader.sval == null || !tokenReader.sval.equals(TimeTrackerData.FILE_HEADER_NAME)) {
            ttProps.errorInfo = "token=[" + tokenReader.sval + "]";
            throw new InvalidDataFileException("Data stream does not contain the required header line.");
        }

        tokenType = tokenReader.nextToken();
        String dataStreamVersion = tokenReader.sval;
        int streamVersion = Integer.parseInt(dataStreamVersion);

        tokenType = tokenReader.nextToken();
        tokenReader.sval.trim();

        while (tokenType != StreamTokenizer.TT_EOL && tokenType != StreamTokenizer.TT_EOF) {
            tokenType = tokenReader.nextToken();
        }

        if (clntData == null) {
            clntData = new ClientData(ttProps);
        }
        clntData.addClientNames(tokenReader, streamVersion);

        if (projData == null) {
            projData = new ProjectData(clntData);
        }
        projData.addProjectNames(tokenReader, streamVersion, clntData);

        clientListChanged();
        makeProjectAndRateCellEditors();
    }

    /**
     * Writes a header with list version 1, the encoded owner name and the current time, then the
     * client names and project names in the order readClPrList reads them.
     */
    void writeClientProjectList(PrintWriter writer)
    {
        writer.println("InerTrakHeader,1," + Utils.encodeForFile(ttProps.ownerName) + "," + TimeMgmt.dateToYmdTimeString(new Date()));
        clntData.writeNameList(writer);
        projData.writeNameList(writer);
    }

    /**
     * Shifts numbered backups up one place, deleting the oldest. With backupNumber 3, base "data"
     * and ".bak": data_3 is deleted and data_2 renamed to data_3, then data_1 renamed to data_2,
     * leaving _1 free for the caller. A number below 2 only deletes _1.
     */
    private void reNumberBackupFiles(String baseFileName, int backupNumber, String extension)
    {
        if (backupNumber < 2) {     // <= 1
            File backupFile = new File(baseFileName + "_1" + extension);
            if (backupFile.exists()) {
                backupFile.delete();
            }
            return;
        }
        for (int idx = backupNumber; idx > 1; idx--) {
            File backupFile = new File(baseFileName + "_" + idx + extension);
            if (backupFile.exists()) {
                backupFile.delete();
            }
            File prevFile = new File(baseFileName + "_" + (idx - 1) + extension);
            if (prevFile.exists()) {
                prevFile.renameTo(backupFile);
            }
        }
    }

    /**
     * Drops the text from the last dot onward, e.g. "work.nrt" gives "work"; a name with no dot,
     * or whose only dot is its first character, is returned whole.
     */
    private String getBaseFileName(String fileName)
    {
        int dotPos = fileName.lastIndexOf('.');
        if (dotPos > 0) {
            return fileName.substring(0, dotPos);
        }
        return fileName;
    }

    /**
     * Empty string until a recovery has loaded a backup.
     */
    String getDataRecoveryDate()
    {
        if (dataRecoveryDate == null) {
            return "";
        }
        return TimeMgmt.dateToDateTimeString(dataRecoveryDate);
    }

    /**
     * Replaces an unreadable data file with the newest ".bak" backup beside it and tries to load
     * it, repeating with the next newest until one loads or none are left. The replaced data file
     * is kept with the ".bak2" suffix and up to five earlier ones as _1 to _5.
     */
    synchronized boolean attemptDataRecovery()
    {
        String dataFileName = ttProps.getTextDataFilePath(true);
        if (dataFileName == null) {
            MainFrame.showUserWarning("The path to the data file could not be found", "No path found");
            return false;
        }

        File curDataFile = new File(dataFileName);
        String baseFilePath = getBaseFileName(dataFileName);
        String baseFileName = getBaseFileName(curDataFile.getName());
        File parentDir = curDataFile.getAbsoluteFile().getParentFile();

        boolean successfulRecovery = false;

        while (!successfulRecovery) {
            // The filter lists regular, auto-save, numbered and daily ".bak" files alike, since
            // all start with the base name and end in ".bak".
            File[] fileList = parentDir.listFiles(new DataFileFilter(baseFileName));
            if (fileList.length == 0) {
                MainFrame.showUserWarning("No recoverable backup data files were found in the folder:\n" +
                                parentDir.getPath(), "No backup files");
                return false;
            }

            File mostRecentlyModified = fileList[0];
            for (int idx = 1; idx < fileList.length; idx++) {
                File testFile = fileList[idx];
                if (testFile.lastModified() > mostRecentlyModified.lastModified()) {
                    mostRecentlyModified = testFile;
                }
            }

            // Kept for getDataRecoveryDate so the user can be told how old the restored data is.
            dataRecoveryDate = new Date(mostRecentlyModified.lastModified());

            // move existing backup files down the list
            // start with the oldest and rename down until we get to the most recent
            reNumberBackupFiles(baseFilePath, 5, CHECKED_BACKUP_EXTENSION);

            // move current most backup file to be _1 backup file
            File backupFile = new File(baseFilePath + CHECKED_BACKUP_EXTENSION);
            if (backupFile.exists()) {
                backupFile.renameTo(new File(baseFilePath + "_1" + CHECKED_BACKUP_EXTENSION));
            }

            // move current data file to be most backup file
            curDataFile.renameTo(backupFile);

            // move the most recently modified backup file to be the current data file
            mostRecentlyModified.renameTo(curDataFile);
            curDataFile = new File(dataFileName);
            successfulRecovery = true;

            // Only these four checked exceptions mark a backup as unreadable; a runtime exception
            // from the read leaves this method.
            try {
                readDataFileAndCreate(curDataFile, null, false);
            }
            catch(IOException e) {
                successfulRecovery = false;
            }
            catch(ProjectData.DBEmptyException e) {
                successfulRecovery = false;
            }
            catch(DbVersionTooHighException e) {
                successfulRecovery = false;
            }
            catch (InvalidDataFileException e) {
                successfulRecovery = false;
            }
            if (!successfulRecovery) {     // set the unreadable file aside so the next backup is tried
                // A failed "data_a_1.bak" becomes "data_a_1.bak2", which the filter no longer
                // matches, so the next pass picks another backup.
                File curFileRenamer = new File(getBaseFileName(mostRecentlyModified.getPath()) + ".bak2");
                curDataFile.renameTo(curFileRenamer);
                // continue while loop
            }
        } // end while (!successfulRecovery)
        return successfulRecovery;
    }

   // returns false if there was nothing to save or a file could not be renamed
    synchronized boolean maybeDoAutoSave(boolean isOnExit)
    {
        // Saves only when there is data; except on exit, it also needs okToAutoSave and a change
        // since the last save.
        if (clntData == null || projData == null) {
            return false;
        }
        if (!isOnExit && (!okToAutoSave || !hasAnythingChangedSinceSave())) {
            return false;
        }
        PrintWriter writer = null;
        try {
            MainFrame.setWaitCursor();
            String dataFileName = ttProps.getTextDataFilePath(true);
            if (dataFileName != null) {
                File curDataFile = new File(dataFileName);
                // The temporary file is made in the data file's own folder, so the final rename
                // stays within that folder.
                File newDataFile = File.createTempFile(TEMP_DATA_FILE_NAME, "." + DATA_FILE_EXTENSION, curDataFile.getAbsoluteFile().getParentFile());
                try {
                    writer = new PrintWriter(new FileWriter(newDataFile));
                    // The new file is fully written and closed before any existing file is
                    // renamed; an exception here skips every rename below.
                    writeToDataStream(writer, true, false);     // true = reset hasChangedSinceLastSave
                }
                finally {
                    if (writer != null) {
                        writer.flush();
                        writer.close();
                    }
                }

                // if buffer wrote without error then move current file to backupFile
                if (curDataFile.exists()) {
                    // if this is an auto-save, copy it to new backup files
                    String baseFileName = getBaseFileName(dataFileName);
                    // Auto-saves rotate their own "_a" series, e.g. "data_a.bak" and
                    // "data_a_1.bak", while saves on exit rotate "data.bak", "data_1.bak" and so
                    // on.
                    if (!isOnExit) {
                        baseFileName += "_a";
                    }
                    reNumberBackupFiles(baseFileName, ttProps.numBackupFiles, BACKUP_EXTENSION);  // move existing backup files down the list
                    File backupFile = new File(baseFileName + BACKUP_EXTENSION);
                    if (backupFile.exists()) {
                        // With numBackupFiles at 0 the previous backup is deleted, so only the one
                        // made next is kept.
                        if (ttProps.numBackupFiles > 0) {
                            backupFile.renameTo(new File(baseFileName + "_1" + BACKUP_EXTENSION));  // move current most backup file to be _1 backup file
                        }
                        else {
                            backupFile.delete();
                        }
                    }
                    // If this or the next rename fails, the user is told and the new data stays in
                    // the temporary file.
                    if (!curDataFile.renameTo(backupFile)) {
                        errorOnRename(curDataFile);
                        return false;
                    }
                }
                if (!newDataFile.renameTo(curDataFile)) {
                    errorOnRename(curDataFile);
                    return false;
                }

                // Records when and to which file the last auto-save happened, then makes the day's
                // backup if it is still missing.
                ttProps.setLastAutoSaveTime(new Date(), curDataFile.getName());
                maybeWriteDailyBackup(curDataFile);
            }
        }
        catch(Exception exp) {
            InerTrak.logMajorError(exp, "TTD.mDAS", this);
        }
        finally {
            MainFrame.setDefaultCursor();
        }
        // After an exit save okToAutoSave is false, so only another on-exit save writes again.
        if (isOnExit) {
            okToAutoSave = false;
        }
        // Also reached when no data file path is set or the save threw, so those cases return true
        // as well.
        return true;
    }

    /**
     * Shows the path that could not be replaced, with advice to close other programs or save
     * elsewhere.
     */
    private void errorOnRename(File dataFile)
    {
        String msg = "An error occurred while saving the data to the file:\n";
        msg += dataFile.getAbsolutePath() + "\n";
        msg += "It's possible that the file is open in another program.\n";
        msg += "Try quitting the other program and try again.\n";
        msg += "If this error persists, you can use the \"Save Data As\"\n";
        msg += "command under the \"File\" menu to save into a different file.";
        MainFrame.showUserError(msg, "Error Saving Data");
    }

    // deletes daily backup files more than a week old
    private void cullOldBackups(File dataFile)
    {
        // 604800000 ms is 7 × 24 × 60 × 60 × 1000, one week before now.
        Date oldestAllowedDate = new Date(System.currentTimeMillis() - 604800000L);
        String baseFileName = getBaseFileName(dataFile.getName());
        File directory = dataFile.getAbsoluteFile().getParentFile();
        String[] fileList = directory.list();
        for (int idx = 0; idx < fileList.length; idx++) {
            try {
                String curFile = fileList[idx];
                if (curFile.startsWith(baseFileName)) {
                    // Takes the text after the first "_" past the base name, up to the name's
                    // first dot, as a condensed date; a null date, or an exception for one name,
                    // leaves that file in place.
                    int dividerIndex = curFile.indexOf(DAILY_BACKUP_DIVIDER, baseFileName.length());
                    if (dividerIndex > 0) {
                        String ymd = curFile.substring(dividerIndex + 1, curFile.indexOf("."));
                        Date ymdDate = TimeMgmt.ymdCondensedStringToDate(ymd);
                        if (ymdDate != null && ymdDate.before(oldestAllowedDate)) {
                            File fileToDelete = new File(directory, curFile);
                            fileToDelete.delete();
                        }
                    }
                }
            }
            catch(Exception e) { }
        }
    }

    /**
     * Copies the data file line by line to base_<ymd>.bak at most once a day, doing nothing if
     * today's file exists. Old daily backups are culled only when a new one is about to be
     * written.
     */
    private void maybeWriteDailyBackup(File dataFile)
    {
        String ymdStr = TimeMgmt.dateToYmdCondensedString(new Date());
        String dataFileName = dataFile.getAbsolutePath();
        String baseFileName = getBaseFileName(dataFileName);
        File dailyBackupFile = new File(baseFileName + DAILY_BACKUP_DIVIDER + ymdStr + BACKUP_EXTENSION);
        if (dailyBackupFile.exists()) {
            return;
        }
        cullOldBackups(dataFile);

        String line;
        BufferedReader reader = null;
        PrintWriter writer = null;
        try {
            try {
                reader = new BufferedReader(new FileReader(dataFile));
                writer = new PrintWriter(new FileWriter(dailyBackupFile));
                while (true) {
                    line = reader.readLine();
                    if (line == null) {
                        break;
                    }
                    writer.println(line);
                }
            }
            finally {
                if (reader != null) {
                    reader.close();
                }
                if (writer != null) {
                    writer.flush();
                    writer.close();
                }
            }
        }
        catch(Exception exp) {
            InerTrak.logMajorError(exp, "TTD.mWDB", this);
        }
    }

    /**
     * Tokenizer for the comma-separated format: every character is a word character except commas
     * and the control characters "\n" through "\r", which separate tokens. Line ends come back as
     * TT_EOL, and with no quote or number characters every field arrives as a word in sval. Two
     * commas in a row give no empty token.
     */
    private StreamTokenizer makeStreamTokenizer(Reader reader)
    {
        StreamTokenizer st = new StreamTokenizer(reader);
        st.resetSyntax();
        st.wordChars(0, 255);   // make all characters part of a word
        st.whitespaceChars('\n', '\r');
        st.whitespaceChars(',', ',');
        st.eolIsSignificant(true);
        return st;
    }

    /**
     * Looks for "<name>.pdb", then "<name>.PDB"; if neither exists a FileNotFoundException names
     * the folder and the expected file.
     */
    private File getFile(File directory, String fileName)
        throws IOException
    {
        File file = new File(directory, fileName + PDB_EXTENSION);
        if (!file.exists()) {
            file = new File(directory, fileName + PDB_EXTENSION.toUpperCase());
            if (!file.exists()) {
                throw new FileNotFoundException("One of the required PicoTrak database files: " +
                    fileName + PDB_EXTENSION + "\nwas not found in the specified directory:\n" +
                    directory.getAbsolutePath());
            }
        }
        return file;
    }

    /**
     * Tags each column with its position as an Integer for getModelColumn; this relies on view
     * order still matching model order, as it does right after columns are created.
     */
    private void setColumnIds()
    {
        int numColumns = myColumnModel.getColumnCount();
        for (int col = 0; col < numColumns; col++) {
            myColumnModel.getColumn(col).setIdentifier(new Integer(col));
        }
    }

    /**
     * Must be called before any data is loaded, since each load installs cell editors through this
     * model.
     */
    void setColumnModel(TableColumnModel columnModel)
    {
        myColumnModel = columnModel;
        setColumnIds();
    }

    ProjectData getProjectData()
    {
        if (projData == null) {
            return null;
        }
        return projData;
    }

    /**
     * Gives callers a copy made by ProjectData.clone, or null when no project data exists.
     */
    ProjectData getProjectDataClone()
    {
        if (projData == null) {
            return null;
        }
        return (ProjectData) projData.clone();
    }

    OwnerData getOwnerData()
    {
        return ownerData;
    }

    /**
     * Owner data is told the old name read from the properties, so the properties are updated
     * last.
     */
    void changeOwnerName(String newOwnerName)
    {
        if (projData != null) {
            projData.changeOwnerName(newOwnerName);
        }
        if (ownerData != null) {
            ownerData.changeOwnerName(ttProps.ownerName, newOwnerName);
        }
        ttProps.changeOwnerName(newOwnerName);
    }

    /**
     * Creates the project under the current owner, then sets client and rate. dataChanged
     * re-sorts, so the new project's row is found with findRowForProject rather than assumed.
     */
    ProjectInfo addNewProject(String projectName, int clientId, int hourlyRate, boolean isFlatRate)
    {
        if (projData == null) {
            return null;
        }
        ProjectInfo newProjInfo = projData.addNewProject(projectName, ttProps.ownerName, isFlatRate);
        newProjInfo.setClientId(clientId, false);
        newProjInfo.setHourlyRate(hourlyRate);
        dataChanged();
        return newProjInfo;
    }

    void deleteProjectAtIndex(int row)
    {
        if (projData != null) {
            projData.deleteProjectAtIndex(row);
            dataChanged();
        }
    }

    void deleteProjects(ArrayList projectsToDelete)
    {
        if (projData != null && projectsToDelete != null) {
            projData.deleteProjects(projectsToDelete);
            dataChanged();
        }
    }

    ProjectInfo getProjectInfo(int row)
    {
        if (projData == null) {
            return null;
        }
        return projData.getProjectAt(row);
    }

    int findRowForProject(ProjectInfo projInfo)
    {
        if (projData == null) {
            return -1;
        }
        return projData.findIndexForProject(projInfo);
    }

    int getNumProjects()
    {
        if (projData == null) {
            return 0;
        }
        return projData.getNumProjects();
    }

    ClientData getClientData()
    {
        return clntData;
    }

    /**
     * The client is removed before the projects are told its id was deleted; nothing happens if
     * either data set is missing.
     */
    void deleteClientForID(int clientId)
    {
        if (clntData == null || projData == null) {
            return;
        }
        clntData.deleteClientForId(clientId);
        projData.clientWasDeleted(clientId);
        ttData.dataChanged();
    }

    /**
     * The choice is saved in the properties so readDataFileAndCreate can reapply it after loading;
     * sorting only refreshes the display.
     */
    void sortByColumn(int column, boolean ascending)
    {
        ttProps.mainSortColumn = column;
        ttProps.mainSortAscending = ascending;

        if (projData != null) {
            projData.sortByColumn(column, ascending);
        }
        displayChanged();
    }

    void setTimeFormat(int timeFormat_p)
    {
        ttProps.setTimeFormat(timeFormat_p);
        displayChanged();
    }

    void addChangeListener(ChangeListener listener)
    {
        dataChangeListeners.addElement(listener);
    }

    /**
     * Calls each listener in turn on the calling thread with a ChangeEvent whose source is this
     * model.
     */
    private void notifyListeners()
    {
        ChangeEvent cevt = new ChangeEvent(this);

        Enumeration e = dataChangeListeners.elements();
        while (e.hasMoreElements()) {
            ChangeListener listener = (ChangeListener) e.nextElement();
            listener.stateChanged(cevt);
        }
    }

    boolean isDisplayOnlyChange()
    {
        return displayOnlyChange;
    }

    /**
     * A refresh with no data edit: listeners see isDisplayOnlyChange true. Skipped while the main
     * frame is closing.
     */
    void displayChanged()
    {
        if (MainFrame.isInTheProcessOfClosing) {
            return;
        }
        displayOnlyChange = true;
        super.fireTableDataChanged();
        notifyListeners();
    }

    boolean isDayChange()
    {
        return isDayChange;
    }

    /**
     * isDayChange is true only while listeners run inside dataChanged, and false again once it
     * returns.
     */
    void dayChanged()
    {
        isDayChange = true;
        dataChanged(true);
        isDayChange = false;
    }

    void dataChanged()
    {
        dataChanged(true);
    }

    /**
     * Marks the change as a data edit, re-sorts projects by the current sort, optionally refreshes
     * the table, then notifies listeners. Needs projData to be set; skipped while closing.
     */
    void dataChanged(boolean fireTableChange)
    {
        if (MainFrame.isInTheProcessOfClosing) {
            return;
        }
        displayOnlyChange = false;

        projData.sortByCurrent();
        if (fireTableChange) {
            super.fireTableDataChanged();
        }
        notifyListeners();
    }

    /**
     * Each project decides through setHourlyRateIfThisClient whether the client's new rate applies
     * to it.
     */
    void clientRateChanged(ClientInfo clientInfo)
    {
        for (int idx = 0; idx < projData.getNumProjects(); idx++) {
            ProjectInfo projInfo = projData.getProjectAt(idx);
            projInfo.setHourlyRateIfThisClient(clientInfo);
        }
        dataChanged();
    }

    /**
     * Acts only when nonbillable time is turned off in the properties, and does not call
     * dataChanged.
     */
    void maybeResetNonbillables()
    {
        if (!ttProps.allowNonbillable) {
            for (int idx = 0; idx < projData.getNumProjects(); idx++) {
                ProjectInfo projInfo = projData.getProjectAt(idx);
                projInfo.resetNonbillables();
            }
        }
    }

    /**
     * Project and rate cells are edited in text fields using the user's table font; editing starts
     * on a double click.
     */
    void makeProjectAndRateCellEditors()
    {
        JTextField tfProj = new JTextField(10);
        tfProj.setFont(ttProps.getUserTableFont());
        DefaultCellEditor projCellEditor = new DefaultCellEditor(tfProj);
        projCellEditor.setClickCountToStart(2);

        TableColumn projColumn = getModelColumn(myColumnModel, PROJ_COL);
        projColumn.setCellEditor(projCellEditor);

        JTextField tfRate = new JTextField(10);
        tfRate.setFont(ttProps.getUserTableFont());
        DefaultCellEditor rateCellEditor = new DefaultCellEditor(tfRate);
        rateCellEditor.setClickCountToStart(2);

        TableColumn rateColumn = getModelColumn(myColumnModel, RATE_COL);
        rateColumn.setCellEditor(rateCellEditor);
    }

    /**
     * The client cell is a dropdown of client names plus a none entry, up to 30 rows tall;
     * clientListChanged rebuilds it when the client list changes.
     */
    void makeClientCellEditor()
    {
        JComboBox cmClientList = new JComboBox(clntData.getClientNameListWithNone());
        cmClientList.setFont(ttProps.getUserTableFont());
        cmClientList.setMaximumRowCount(MAX_COMBO_BOX_ROWS);
        DefaultCellEditor clientCellEditor = new DefaultCellEditor(cmClientList);
        clientCellEditor.setClickCountToStart(2);

        TableColumn clientColumn = getModelColumn(myColumnModel, CLNT_COL);
        clientColumn.setCellEditor(clientCellEditor);
    }

    void clientListChanged()
    {
        makeClientCellEditor();
        dataChanged();
    }

    /**
     * When the table rebuilds its columns for the new count, the new columns carry no identifiers
     * and no cell editors, so both are set again.
     */
    void showOwnerColChanged()
    {
        super.fireTableStructureChanged();
        setColumnIds();
        makeProjectAndRateCellEditors();
        makeClientCellEditor();
     }

    /**
     * Project, client and rate cells are always editable; the done checkbox only while shown and
     * while its project is not being timed; the other columns never.
     */
    public boolean isCellEditable(int rowIndex, int columnIndex)
    {
        if (columnIndex == PROJ_COL || columnIndex == CLNT_COL || columnIndex == RATE_COL) {
            return true;
        }
        if (columnIndex == DONE_COL && !ttProps.hideDoneColumn) {
            ProjectInfo projInfo = projData == null? null: projData.getProjectAt(rowIndex);
            if (projInfo != null && projInfo.isBeingTimed()) {
                return false;   // changing done column in this case random NPE's
            }
            return true;
        }
        return false;
    }

    /**
     * One row per project, and none before any data exists.
     */
    public int getRowCount()
    {
        if (projData == null) {
            return 0;
        }
        return projData.getNumProjects();
    }

    /**
     * Boolean makes the table draw the done column as a checkbox; when hidden it is a String
     * column holding null.
     */
    public Class getColumnClass(int columnIndex)
    {
        if (columnIndex == DONE_COL && !ttProps.hideDoneColumn) {
            return Boolean.class;
        }
        return String.class;
    }

    public int getColumnCount()
    {
        if (ttProps.isOwnerColumnShown()) {
            return NUM_COLUMNS_WITH_OWNER;
        }
        return NUM_COLUMNS_WITHOUT_OWNER;
    }

    /**
     * Project and client headings come from the user's monikers in the properties.
     */
    public String getColumnName(int column)
    {
        switch(column) {
            case DONE_COL: return ttProps.hideDoneColumn? " " : "Done";
            case PROJ_COL: return ttProps.projMoniker;
            case CLNT_COL: return ttProps.clntMoniker;
            case RATE_COL: return "Rate";
            case TDAY_COL: return "Today";
            case TOTL_COL: return "Total";
            case UNBL_COL: return "Unbilled";
            case EXPN_COL: return "Expenses";
            case OWNR_COL: return "Owner";
            default: return "??";
        }
    }

    /**
     * The dialog is posted to the event queue, so setValueAt returns before it opens.
     */
    private void confirmUnsetDone(ProjectInfo projInfo, int row, int col)
    {
        SwingUtilities.invokeLater(new ConfirmUnsetDone(projInfo, row, col));
    }

    public void setValueAt(Object value, int row, int col)
    {
        if (col == PROJ_COL && value instanceof String) {
            String newName = (String) value;
            // Trailing spaces are removed, e.g. "Web  " becomes "Web"; leading spaces stay, and a
            // name of only spaces is ignored.
            while (newName.endsWith(" ")) {  // if the name ends in spaces, it's a total mess, leaving extra spaces in text fields etc.
                newName = newName.substring(0, newName.length() - 1);
            }
            ProjectInfo projInfo = projData.getProjectAt(row);
            if (projInfo != null && newName.length() > 0) {
                projInfo.setProjectName(newName);
                fireTableCellUpdated(row, col);
                dataChanged();
            }
        }
        else if (col == CLNT_COL && value instanceof String) {
            ProjectInfo projInfo = projData.getProjectAt(row);
            if (projInfo != null) {
                // The dropdown text is looked up as a client name to get its id; the whole row is
                // then refreshed.
                int clientId = clntData.getClientByName((String) value).getClientId();
                projInfo.setClientId(clientId, true);
                fireTableRowsUpdated(row, row);
                dataChanged();
            }
        }
        else if (col == RATE_COL && value instanceof String) {
            ProjectInfo projInfo = projData.getProjectAt(row);
            if (projInfo != null) {
                // A leading currency symbol is removed before parsing, e.g. "$40.00" with symbol
                // "$" becomes "40.00".
                String rateStr = ((String) value).trim();
                if (rateStr.startsWith(ttProps.currencySymbol)) {
                    rateStr = rateStr.substring(ttProps.currencySymbol.length());
                }
                projInfo.setHourlyRate(TimeMgmt.moneyStrToNum(rateStr));
                fireTableCellUpdated(row, col);
                dataChanged();
            }
        }
        else if (col == DONE_COL && value instanceof Boolean) {
            ProjectInfo projInfo = projData.getProjectAt(row);    // NPE can occur here! See comments about preventing this in isCellEditable()
            if (projInfo != null) {
                if (projInfo.isBeingTimed()) {
                    return;
                }
                if (projInfo.isDone()) {
                    confirmUnsetDone(projInfo, row, col);
                }
                else {
                    projInfo.setDone(true);
                    fireTableCellUpdated(row, col);
                    fireTableCellUpdated(row, TDAY_COL);
                    dataChanged();
                }
            }
        }
    }

    /**
     * A missing data set or a row with no project shows "??"; each column's text comes from the
     * project itself.
     */
    public Object getValueAt(int row, int column)
    {
        ProjectInfo projInfo = projData == null ? null : projData.getProjectAt(row);
        if (projInfo == null) {
            return "??";
        }
        switch(column) {
            case DONE_COL:
                if (ttProps.hideDoneColumn) {
                    return null;
                }
                return new Boolean(projInfo.isDone());
            case PROJ_COL: return projInfo.getProjectName();
            case CLNT_COL: return projInfo.getClientName();
            case RATE_COL: return projInfo.getHourlyRateStr(false);
            case TDAY_COL:
                // A done project shows its end date in place of today's time.
                if (projInfo.isDone()) {
                    return TimeMgmt.dateToMediumString(projInfo.getEndDate());
                }
                return projInfo.getTodaysTimeStr();
            case TOTL_COL: return projInfo.getTotalTimeStr(false);
            case UNBL_COL: return projInfo.getUnbilledTimeStr(false);
            case EXPN_COL: return projInfo.getTotalExpensesStr();
            case OWNR_COL: return projInfo.getOwnerName();
            default: return "???";
        }
    }

    /**
     * Only client and project data are checked; owner data is not.
     */
    boolean hasAnythingChangedSinceSave()
    {
        if (clntData == null || projData == null) {
            return false;
        }
        return clntData.hasAnythingChangedSinceSave() || projData.hasAnythingChangedSinceSave();
    }

    // must stay right after the header line, where readSyncInfo() expects it
    private void writeSyncInfo(PrintWriter writer)
    {
        // The line is written only when both the remote name and the time are set; readSyncInfo
        // accepts a file without it.
        if (iPhoneLastSyncRemoteName == null || iPhoneLastSyncTime == null) {
            return;
        }
        writer.println(DF_SYNC_INFO + "," + Utils.encodeForFile(iPhoneLastSyncRemoteName) + "," + TimeMgmt.dateToIphoneSqlDateString(iPhoneLastSyncTime));
    }

    /**
     * Writes the header with the current version, encoded owner name and time, then the optional
     * SyncInfo line and the owner, client and project sections in the order readDataFileAndCreate
     * reads them. The flags choose whether writing clears the changed-since-save and
     * changed-since-sync marks; client and project data must be set.
     */
    void writeToDataStream(PrintWriter writer, boolean resetChangedSinceSave, boolean resetChangedSinceSync)
    {
        writer.println(FILE_HEADER_NAME + "," + DATA_FILE_VERSION + "," + Utils.encodeForFile(ttProps.ownerName) + "," + TimeMgmt.dateToYmdTimeString(new Date()));
        writeSyncInfo(writer);
        if (ownerData != null) {
            ownerData.writeToDataStream(writer);
        }
        clntData.writeToDataStream(writer, resetChangedSinceSave, resetChangedSinceSync);
        projData.writeToDataStream(writer, resetChangedSinceSave, resetChangedSinceSync);
    }

   /**
    * Lists each project's own text, one per line, for debugging.
    */
   public String toString()
   {
       StringBuffer buf = new StringBuffer();
       if (projData == null) {
           buf.append("projData is null\n");
       }
       else {
           for (int idx = 0; idx < projData.getNumProjects(); idx++) {
               ProjectInfo projInfo = projData.getProjectAt(idx);
               if (projInfo == null) {
                   buf.append("projInfo " + idx + " is null\n");
               }
               else {
                   buf.append(projInfo.toString() + "\n");
               }
           }
       }
       return buf.toString();
   }
}

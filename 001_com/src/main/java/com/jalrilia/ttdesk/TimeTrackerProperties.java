package com.jalrilia.ttdesk;

import com.apple.mrj.MRJFileUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TimeTrackerProperties {
	/*
	PLEASE NOTE: Properties with names beginning "main" refer to the main dialog, those beginning
	"flatRate" refer to the flat rate tab panel, those beginning "details" refer to the details tab
	panel, those beginning "expenses" refer to the expenses tab panel and those beginning "dateView"
	refer to the date view tab panel.
	*/                    
	public String		version = null;
	public String		dirPath = null;		// path to last project directory viewed
	public String		dataFilePath = null;

	public String		delimiter = ",";

	public String		affirmative = "yes";
	public String		negative = "no";
	public String		naString = "n/a";
	public String		flatRateName = "FLAT RATE";

	public int			frameX = 20,
						frameY = 10,
						frameWidth = 1200 - 160,
						frameHeight = 700;

	public String		timeZoneID = null;

	public String		userName = "",
						regCode = "";

	public String      ownerName = "";
	public boolean		alwaysRoundUp = false;			// round up project totals in summary panel?

	public int			timeFormat = 1;
	public int			dateFormat = 11;
	public boolean		dateIncludeDay = true;
	public String		templateFile = "";
	public String		clntTemplateFile = "";

	public String		currencySymbol = "$";

	public boolean		useColor = true;
						// user preference which determines whether color is used on the main dialog and details tab
	public boolean		autoBill = true;					// auto-bill on date view?

	public boolean		useFlatRateColor = true;		// use color flat rate values to indicate unbilled flat rates?
	public int         flatRateColorRGB = 0;
	public Color       flatRateColor = null;

	public boolean		allowNonbillable = false;
						// user preference (set on Settings dialog) for allowing the user to mark a project "nonbillable"

	public boolean		allowMultipleTimers = true;
						// user preference (set on Settings dialog) for allowing multiple projects to be timed simultaneously
	public boolean		allowToggleTimers = false;
						// user preference (set on Settings dialog); always off while multiple timers are allowed

	public int			autoSaveInterval = 1000*60*10;			// autosave interval, in milliseconds
	public boolean		doAutoSave = true;
	public boolean		autoTimerOffAfterSleep = true;

	public String		lastAutoSaveTime = "";
	public String		lastAutoSaveFileName = null;

	public int			buttonStyle = 3;	// one of LEVEL_LOW, LEVEL_MID, LEVEL_HIGH
	public int 			numBackupFiles = 4;
	public int 			laf = -1;	// look and feel
	public String 	projMoniker = "Project";
	public String 	clntMoniker = "Client";

	public String 	tableFontName = "Helvetica";
	public int 			tableFontSize = 11;

	public int			mainSortColumn = 1;				// main table
	public boolean		mainSortAscending = true;

	public String		mainColOrder = "";
	public int			mainProjColWidth  = 0;
	public int			mainClntColWidth  = 0;
	public int			mainRateColWidth  = 0;
	public int			mainDoneColWidth  = 0;
	public int			mainTdayColWidth  = 0;
	public int			mainTotlColWidth  = 0;
	public int			mainUnblColWidth  = 0;
	public int			mainOwnrColWidth  = 0;
	public int			mainExpnColWidth  = 0;

	public boolean		detailsPanelSortAscending = true;	// details tab panel
	public String		detailsColOrder = "";
	public int			detailsDateColWidth = 0;
	public int			detailsTimeColWidth = 0;
	public int			detailsNoteColWidth = 0;
	public int			detailsBillColWidth = 0;
	public int			detailsBillableColWidth = 0;

	public int			flatRateSortColumn = 0;	// flat rate tab panel
	public boolean		flatRateSortAscending = true;
	public boolean		sortBilledFlatRateItemsToEnd = false;
	public String		flatRateColOrder = "";
	public int			flatRateDateColWidth = 0;
	public int			flatRateProjColWidth = 0;
	public int			flatRateClntColWidth = 0;
	public int			flatRateNameColWidth = 0;
	public int			flatRateAmntColWidth = 0;
	public int			flatRateBillColWidth = 0;
	public int			flatRateRcurColWidth = 0;
	public int			flatRateRdatColWidth = 0;

	public int			expensesSortColumn = 0;
	public boolean		expensesPanelSortAscending = true;
	public String		expensesColOrder = "";
	public int			expensesDateColWidth = 0;
	public int			expensesNameColWidth = 0;
	public int			expensesAmntColWidth = 0;
	public int			expensesNoteColWidth = 0;
	public int			expensesBillColWidth = 0;

	public int			detailsSortColumn = 1;
	public boolean		detailsSortAscending = true;
	public boolean		detailsIncludeTotals = true;	// show date breakdowns
	public boolean		dateViewShowTotalBreakdowns = false;
						/*
						whether totals calculations on the date view are binned on a per project basis (true),
						or into a single daily total (false)
						*/
	public boolean		dateViewShowFlatRates = true;	// whether to show flat rates in the date view

	public String		dateViewColOrder = "";
	public int			dateViewProjColWidth = 0;
	public int			dateViewClntColWidth = 0;
	public int			dateViewDateColWidth = 0;
	public int			dateViewTimeColWidth = 0;
	public int			dateViewRateColWidth = 0;
	public int			dateViewMoneyColWidth = 0;
	public int			dateViewNoteColWidth = 0;
	public int			dateViewBillColWidth = 0;
	public int			dateViewOwnrColWidth = 0;

	public boolean		summaryShowAllDates = false;
	public String		summaryFromDate = DateTimeUtil.formatIsoDate(new Date());
	public String		summaryToDate = DateTimeUtil.formatIsoDate(new Date());

	public String	summaryCmClientName = null;
	public String	summaryCmProjectName = null;
	public String	summaryCmOwnerName = null;

	public boolean		summarySortAscending = true;
	public int		summarySortColumn = 0;

	public String		summaryColOrder = "";			// stored column ordering

	public int			summaryProjColWidth = 0;		// stored column widths
	public int			summaryClntColWidth = 0;
	public int			summaryTotlColWidth = 0;
	public int			summaryBildColWidth = 0;
	public int			summaryUnblColWidth = 0;
	public int			summaryRateColWidth = 0;
	public int			summaryMTotlColWidth = 0;
	public int			summaryMBildColWidth = 0;
	public int			summaryMUnblColWidth = 0;
	public int			summaryOwnrColWidth = 0;

												// timecard detail
	public String		timeCardFromDate = DateTimeUtil.formatIsoDate(new Date());
	public String		timeCardToDate = DateTimeUtil.formatIsoDate(new Date());

	public String	timeCardCmClientName = null;
						// the following three fields affect the display and content of timecard details
	public String	timeCardCmProjectName = null;
	public String	timeCardCmOwnerName = null;

	public boolean		timeCardSortAscending = true;
	public boolean		timeCardIncludeSubtotals = true;
	public int		timeCardSortColumn = 0;
	public int		timeCardProjColWidth = 0;
	public int		timeCardClntColWidth = 0;
	public int		timeCardDateColWidth = 0;
	public int		timeCardTimeColWidth = 0;
	public int		timeCardRateColWidth = 0;
	public int		timeCardMoneyColWidth = 0;
	public int		timeCardNoteColWidth = 0;
	public String		timeCardColOrder = "";

	public boolean		timeCardIncludeMoney = true;
	public boolean		timeCardIncludeNonbillable = false;
	public boolean		timeCardIncludeFlatRates = true;

			// note: this is the default value
	public String		timeCardText = "The text in this box will be included on the printed timecard.\nSelect this text and replace it with anything you want (such as your name, a project code, etc.) or just delete it.";

	public String	invoiceCmClientName = null;		// invoice company data,
	public String	invoiceCmProjectName = null;	// affects content of invoice
	public String	invoiceCmProjectClientName = null;

	public boolean		exportLinear  = false;			// export data format
	public boolean		exportDateRange = false;		// export date range
	public boolean		exportUseQuotes = false;		// export fields enclosed in double quotes
													//		that contain delimiter character
	public String		exportFromDate = DateTimeUtil.formatIsoDate(new Date());
	public String		exportToDate = DateTimeUtil.formatIsoDate(new Date());
	public int			exportSortBy = 0;


	public boolean		includeHeader = true;		// export options
	public boolean		includeDones = false;
	public boolean		includeBilled = false;
	public boolean		includeNonbillable = false;
	public boolean		includeNotes = true;
	public boolean		includeTotals = true;
	public boolean		includeBilling = true;
	public boolean		includeCurrencySymbol = true;

	public boolean		autoNoteStartStopTimes = true;

												// PDB and csv file merge behavior
	public boolean		matchProjectsByNameAndClient = false;
						/*
						Determines whether when merging in projects, the code should match existing projects by name and
						client or name and project key.
						*/
						// PDB merge options
	public boolean		mergePdbLocalClntName = true;	// keep local copy of client name?
	public boolean		mergePdbLocalProjName = true;	// keep local copy of project name?
	public boolean		mergePdbLocalDuration = true;	// keep local copy of duration?
	public boolean		mergePdbLocalIsBillable = true;	// keep local copy of billable status?
	public boolean		mergePdbLocalIsBilled = true;	// keep local copy of billed status?
	public boolean		mergePdbLocalNote = true;		// keep local copy of note?

												// file merge options
	public boolean		mergeFileLocalClntName = true;	// keep local copy of client name?
	public boolean		mergeFileLocalProjName = true;	// keep local copy of project name?
	public boolean		mergeFileLocalDuration = true;	// keep local copy of duration?
	public boolean		mergeFileLocalIsBillable = true;// keep local copy of billable status?
	public boolean		mergeFileLocalIsBilled = true;	// keep local copy of billed status?
	public boolean		mergeFileLocalNote = true;		// keep local copy of note?

	// upload merge options
	public boolean		mergeUploadLocalClntName = true;	// keep local copy of client name?
	public boolean		mergeUploadLocalProjName = true;	// keep local copy of project name?
	public boolean		mergeUploadLocalDuration = true;	// keep local copy of duration?
	public boolean		mergeUploadLocalIsBillable = true;// keep local copy of billable status?
	public boolean		mergeUploadLocalIsBilled = true;	// keep local copy of billed status?
	public boolean		mergeUploadLocalNote = true;		// keep local copy of note?

	public boolean		hideDoneColumn = false;
	public boolean		sortDoneProjectsToEnd = false;
	public boolean		lightenDoneProjectColor = false;
	public boolean		showOwnerColumn = false;
	public boolean		useOwnerColor = false;	// color main window and details window items according to last owner of time log entry?
	public String 	serverIpAddress = "";
	public String 	serverOwnerTag = "";
	public boolean		autoFindServer = true;

	public boolean 	limitIphoneDates = false;		// only sync time records to the iPhone/iPad from a certain date?
	public String 	iphoneLimitDate = DateTimeUtil.formatIsoDate(new Date());
	public boolean 	iphoneArchiveDones = false;		// whether done projects are archived or deleted when moved to the iPhone.

	public String 	errorInfo;

	static final int LEVEL_LOW  = 1;
	static final int LEVEL_MID  = 2;
	static final int LEVEL_HIGH = 3;

	private String dataFileName;
	private boolean registered = false;
	private String lowerUserName = "";
	private String savedRegCode = "";
	private Font tableFont;
	private FontMetrics fontMetrics;
	private Font smallFont;
	private Vector fontListeners = new Vector();

	private static class RegistrationRecord implements Serializable {
		int recordVersion = 0;
		String reserved = " ";
		String savedKey = " ";
		String savedCode = " ";
	}

	private static class DataFileFilter implements FileFilter {
		public boolean accept(File f) {
			return (!f.isDirectory() && f.getName().startsWith("inertrak"));
		}		
	}

	// miscellaneous
	private static final String PROPERTIES_FILE_NAME = "inertrak.properties";
	private static final String DATA_BASE_NAME = "inertrak_data";
	private static final String DATA_FILE_NAME = DATA_BASE_NAME + ".nrt";
	private static final String SQL_FILE_NAME = DATA_BASE_NAME + ".sql";
	private static final String TRUE_TEXT = "true";
	private static final String FALSE_TEXT = "false";
	
	private static String propertiesFilePath;	// to use when saving

	private Date lastAutoSaveDate = null;

	// change listeners
	private Vector 	autoSaveListeners = new Vector(),
					saveListeners = new Vector(),
					allowNonbillableListeners = new Vector(),
					hideDoneListeners = new Vector(),
					ownerColumnListeners = new Vector();

	private static final int DEFAULT_PRECISION = 6;
	private static final int MIN_FONT_SIZE = 8;

	private static final int HASH_MULTIPLIER;

	// static initializer block follows. called once when this class is first loaded

	static {
		HASH_MULTIPLIER = 8;
	}

	private Properties properties = null;


	//	Swing-specific properties and methods

	private UIManager.LookAndFeelInfo[] lookAndFeelInfos;
	private static TimeTrackerProperties instance = null;
	private static final String REGISTRATION_FILE = "rs.ser";

	static class FontChangeSource {}
	static class HideDoneChangeSource {}
	static class AllowNonbillableChangeSource {}
	static class AutoSaveChangeSource {}
	static class SaveChangeSource {}
	static class OwnerColumnChangeSource {}

	static synchronized TimeTrackerProperties getInstance() {
		if (instance == null) {
			instance = new TimeTrackerProperties();
		}
		return instance;
	}

	private TimeTrackerProperties() {
		properties = new Properties();

		try {
			loadProperties();	// load the user's preferred settings
		} catch (IOException ex) {
			InerTrak.reportErrorWithState(ex, "TTP.c", this);
		}

		try {
			if ((InerTrak.hostName != null) && (InerTrak.hostName.length() > 0)) {
				lowerUserName = InerTrak.hostName.trim().toLowerCase();
			}

			if ((InerTrak.userName != null) && (InerTrak.userName.length() > 0)) {
				userName = InerTrak.userName;
			}

			if (ownerName == null || ownerName.length() == 0) {
				ownerName = userName;
			}

			ownerName = ownerName.toLowerCase().trim();

			// load registration values
			loadRegistrationFile(REGISTRATION_FILE);
			checkRegistration();
			if (!registered) {
				loadRegistrationFile("rs-es.ser");
				checkRegistration();
			}

			// install the user's preferred font, or the system default
			tableFont = new Font(tableFontName, Font.PLAIN, tableFontSize);
			smallFont = tableFont.deriveFont(Font.PLAIN, 11);

			initLookAndFeel();

			DateTimeUtil.setShowDayName(dateIncludeDay);

			// if no time zone ID is saved yet, use the system default time zone
			if (timeZoneID == null) {
				TimeZone defaultZone = TimeZone.getDefault();
				timeZoneID = TimeZones.zoneIdOf(defaultZone);
				DateTimeUtil.setTimeZone(defaultZone);
			}
			else {
				DateTimeUtil.setTimeZone(TimeZone.getTimeZone(timeZoneID));
			}
		} catch (Exception ex) {
			InerTrak.reportErrorWithState(ex, "TTP.c", this);
		}
	}

	private boolean loadProperties() throws IOException {
		boolean propsLoaded = false;
		File propFile = null;
		if (InerTrak.onWindows) {
			propFile = new File(InerTrak.getUserDirectory() + File.separator + PROPERTIES_FILE_NAME);
			if (propFile.exists()) {
				propsLoaded = true;
				if (InerTrak.inDocumentsAndSettings) {
					loadPropFile(propFile);
				}
				else {
					String oldPath = propFile.getParent(); // save away, in case user had a custom data file location
					File appDataPropFile = new File(getAppDataDir() + File.separator + PROPERTIES_FILE_NAME);
					if(appDataPropFile.exists()) {
						MainFrame.debugLog("findPropFile, appDataPropFile exists");
						propFile = appDataPropFile;
						loadPropFile(propFile);
					}
					else {
						moveDataFiles(propFile.getParentFile(), appDataPropFile.getParentFile());

						propFile = appDataPropFile;
						loadPropFile(propFile);	// reloading new props file with new data path

						relocateDataPath(oldPath, appDataPropFile.getParent());
					}
				}
			}
			else {
				if (!InerTrak.inDocumentsAndSettings) {
					propFile = new File(getAppDataDir() + File.separator + PROPERTIES_FILE_NAME);
					if (propFile.exists()) {
						propsLoaded = true;
						// this is a regular load, dataFilePath will be fine
						loadPropFile(propFile);
					}
				}
			}
		}
		else {
			propFile = new File(resolvePath(PROPERTIES_FILE_NAME));
			if (propFile.exists()) {
				propsLoaded = true;
				loadPropFile(propFile);
			}
		}
		if (propFile != null) {
			// note a new property file is created if none is found
			propertiesFilePath = propFile.getAbsolutePath();

			MainFrame.debugLog("findPropFile, PROPERTIES_FILE_PATH_NAME=" + propertiesFilePath);

			if (!propsLoaded) {
				// we didn't manage to find it, but maybe we can find a backup copy
				File propFileBackup = new File(propertiesFilePath + ".bak");
				if (propFileBackup.exists()) {
					propsLoaded = true;
					propFileBackup.renameTo(propFile);
					loadPropFile(propFile);
				}
				else {
					// couldn't find it, so we'll make a fresh one
					if (InerTrak.onWindows && !InerTrak.inDocumentsAndSettings) {
						propFile.getParentFile().mkdirs();
					}
				}
			}
		}
		return propsLoaded;
	}

	private void moveDataFiles(File oldPath, File newPath) {
		File[] dataFiles = oldPath.listFiles(new DataFileFilter());
		if (dataFiles.length > 1) {
			MainFrame.showInfoDialog(null, "InerTrak has found the data file and backups in\n" +
										"your home directory. They are going to be moved to\n" +
										newPath.getAbsolutePath(),
										"Moving Data File");
		}
		if (!newPath.exists()) {
			newPath.mkdirs();
		}
		for (int i = 0; i < dataFiles.length; i++) {
			File df = dataFiles[i];
			df.renameTo(new File(newPath, df.getName()));
		}
	}

	private void relocateDataPath(String oldPathPrefix, String newPath) {
		// update dataFilePath to reflect the move. only bother if custom path
		if (dataFilePath.startsWith(oldPathPrefix)) {
			dataFilePath = newPath + File.separator + DATA_FILE_NAME;
		}
	}

	private void loadPropFile(File propFile) throws IOException {
		MainFrame.debugLog("readPropFile:" + propFile.getAbsolutePath());

		// if found, read any saved properties
		FileInputStream fis = new FileInputStream(propFile);
		try {
			properties.load(fis);
		} finally {
			fis.close();
		}

		// assign values that we read from the file
		applyPropertyValues();
		DateTimeUtil.setDateFormat(dateFormat);
	}

	private static String resolvePrefsPath(String fileName) {
		if (InerTrak.onMacOs) {
			try {
				String prefsPath = MRJFileUtils.findFolder(MRJFileUtils.kPreferencesFolderType).getAbsolutePath();
				if (prefsPath.endsWith(File.separator))
					return prefsPath + fileName;
				else
					return prefsPath + File.separator + fileName;
			}
			catch (FileNotFoundException fnfe) {
				// the preferences folder could not be located; fall back to the bare file name
				return fileName;
			}
		}
		else
			return fileName;
	}

	static String resolvePath(String fileName) {
		if (InerTrak.inDocumentsAndSettings)
			return InerTrak.getUserDirectory() + File.separator + fileName;
		else if (InerTrak.onWindows)
			return getAppDataDir()	+ File.separator + fileName;
		else
			return resolvePrefsPath(fileName);
	}

	private String defaultDataFilePath() {
		return resolvePath(DATA_FILE_NAME);
	}

	String getSqlFilePath() {
		return resolvePath(SQL_FILE_NAME);
	}

	private static String getAppDataDir() {
		return InerTrak.getAppDataDir() + File.separator + "inertrak";
	}

	UIManager.LookAndFeelInfo[] getLookAndFeels() {
		if (lookAndFeelInfos == null) {
			// get the installed look and feels, leaving out the Windows ones when not on Windows
			UIManager.LookAndFeelInfo[] tmpLookAndFeelInfos = UIManager.getInstalledLookAndFeels ();

			if (!InerTrak.onWindows) {
				Vector strings = new Vector(tmpLookAndFeelInfos.length);
				int numThem = 0;

				for (int z = 0; z < tmpLookAndFeelInfos.length; z++) {
					if (tmpLookAndFeelInfos[z].getName().indexOf("Windows") == -1) {
						strings.addElement(tmpLookAndFeelInfos[z]);
						numThem++;
					}
				}


				lookAndFeelInfos = new UIManager.LookAndFeelInfo[numThem];
				for (int i = 0; i < numThem; i++) {
					lookAndFeelInfos[i] = (UIManager.LookAndFeelInfo)strings.elementAt(i);
				}
			}
			else {
				lookAndFeelInfos = tmpLookAndFeelInfos;
			}
		}
		return lookAndFeelInfos;
	}


	private void selectLookAndFeel(String platformPrefix) {
		try {
			UIManager.LookAndFeelInfo[] laf = getLookAndFeels();
			for (int i = 0; i < laf.length; i++) {
				if (laf[i].getName().indexOf(platformPrefix) > -1) {
					this.laf = i;
					UIManager.setLookAndFeel(laf[this.laf].getClassName());
					break;
				}
			}
		} catch (Exception ex) {
			InerTrak.reportErrorWithState(ex, "TTP.iL", this);
		}
	}

	void setLookAndFeel(int lafIndex, MainFrame mainFrame) {
		try {
			UIManager.LookAndFeelInfo[] laf = getLookAndFeels();

			if (lafIndex >= 0 && lafIndex < laf.length) {
				this.laf = lafIndex;
				UIManager.setLookAndFeel(laf[this.laf].getClassName());

				if (mainFrame != null) {
					mainFrame.refreshLookAndFeel();
				}
			}
		} catch (Exception e) {
			InerTrak.reportErrorWithState(e, "TTP.sL", this);
		}
	}

	void initLookAndFeel() {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception ex) {
			if(InerTrak.onMacOs) {
				selectLookAndFeel("Mac");
			}
			else if (InerTrak.onWindows) {
				selectLookAndFeel("Windows");
			}
			else {
				selectLookAndFeel("Metal");
			}
		}
	}

	void setDateFormat(int dateFormat) {
		this.dateFormat = dateFormat;
		DateTimeUtil.setDateFormat(this.dateFormat);
	}

	void setTimeFormat(int timeFormat) {
		this.timeFormat = timeFormat;
	}

	FontMetrics getFontMetrics() {
		return fontMetrics;
	}

	void setFontMetrics(FontMetrics fontMetrics) {
		this.fontMetrics = fontMetrics;
		DateTimeUtil.setFontMetrics(this.fontMetrics);
	}

	Font getSmallFont() {
		return smallFont;
	}

	Font getTableFont() {
		return tableFont;
	}

	String getYesNo(boolean b) {
		if (b) {
			return affirmative;
		}
		return negative;
	}

	String getOwnerLabel() {
		return ownerName + " on " + InerTrak.computeHostName();
	}

	void setOwnerName(String ownName) {
		ownerName = ownName;
		saveProperties();
	}


	void setTableFont(Font font, int size) {
		tableFont = font.deriveFont(Font.PLAIN, size);
		tableFontName = tableFont.getName();
		tableFontSize = size;
		smallFont = tableFont.deriveFont(Font.PLAIN, 11);
		fireFontChanged();
	}

	private void fireFontChanged() {
		ChangeEvent e = new ChangeEvent(new FontChangeSource());
		Enumeration enumer = fontListeners.elements();
		while (enumer.hasMoreElements()) {
			((ChangeListener)enumer.nextElement()).stateChanged(e);
		}
	}

	void addFontListener(ChangeListener changeListener) {
		fontListeners.addElement(changeListener);
	}

	void addAllowNonbillableListener(ChangeListener changeListener) {
		allowNonbillableListeners.addElement(changeListener);
	}

	private void fireAllowNonbillableChanged() {
		ChangeEvent e = new ChangeEvent(new AllowNonbillableChangeSource());
		Enumeration enumer = allowNonbillableListeners.elements();
		while (enumer.hasMoreElements()) {
			((ChangeListener)enumer.nextElement()).stateChanged(e);
		}
	}

	void setAllowNonbillable(boolean b) {
		if (allowNonbillable != b) {
			allowNonbillable = b;
			fireAllowNonbillableChanged();
		}
	}

	void addHideDoneListener(ChangeListener changeListener) {
		hideDoneListeners.addElement(changeListener);
	}

	private void fireHideDoneChanged() {
		ChangeEvent e = new ChangeEvent(new HideDoneChangeSource());
		Enumeration enumer = hideDoneListeners.elements();
		while (enumer.hasMoreElements()) {
			((ChangeListener)enumer.nextElement()).stateChanged(e);
		}
	}


	void setHideDoneColumn(boolean b) {
		if (b != hideDoneColumn) {
			hideDoneColumn = b;
			fireHideDoneChanged();
		}
	}

	void setTimeZoneID(String timeZoneID) {
		this.timeZoneID = timeZoneID;
		DateTimeUtil.setTimeZone(TimeZone.getTimeZone(timeZoneID));
	}
	
	boolean isEnabled() { return true; }
	
	void ignoreFlag(boolean b) { }
	
	boolean isShowOwnerColumn() {
		return showOwnerColumn;
	}

	void setShowOwnerColumn(boolean b) {
		boolean oldVal = showOwnerColumn;
		showOwnerColumn = b;
		if (showOwnerColumn != oldVal) {
			fireOwnerColumnChanged();
		}
	}

	boolean isOwnerColorActive() {
		return isShowOwnerColumn() && useOwnerColor;
	}

	void setUseOwnerColor(boolean b) {
		if (isShowOwnerColumn()) {
			useOwnerColor = b;
		}
	}

	boolean isRegistered() {
		return registered;
	}

	private void checkRegistration() {
		if ((lowerUserName != null) && (savedRegCode != null) && (savedRegCode.equals(computeRegCode(lowerUserName.getBytes())))) {
			registered = true;
		}
		else if ((userName != null) && (regCode != null) && (regCode.equals(computeRegCode(userName.getBytes())))) {
			registered = true;
		}
		else {
			registered = false;
			savedRegCode = regCode = "";
		}
	}

	private void updateRegistration() {
		if ((userName != null) && (regCode != null) && (regCode.equals(computeRegCode(userName.getBytes())))) {
			registered = true;
			if (lowerUserName != null) {
				savedRegCode = computeRegCode(lowerUserName.getBytes());
				saveRegistrationFile();
			}
			// always write registered usernames to the preferences
			// file. otherwise things get very confusing
			saveProperties();
		}
		else {
			registered = false;
			savedRegCode = regCode = "";
		}
	}

	boolean registerUser(String uName, String regCode) {
		userName = uName;
		this.regCode = regCode;

		updateRegistration();
		// if somehow we recive a bad registration, let's try fixing it up a bit
		if (!registered) {
			userName = uName.trim();
			updateRegistration();
		}

		if (!registered) {
			userName = uName.toLowerCase();
			updateRegistration();
		}

		if (!registered) {
			userName = uName.replace(' ','_');
			updateRegistration();
		}

		if (!registered) {
			userName = uName.trim().replace(' ','_');
			updateRegistration();
		}

		return registered;
	}

	String generateRegCode() {
		regCode = computeRegCode(userName.getBytes());
		updateRegistration();
		return regCode;
	}

	private short rotateBits(short val, int bits) {

		if (bits == 0 || bits == 16) {
			return val;
		}
		int negbit = 0;

		if (val < 0) {
			negbit = 1;
			val = (short) (val & 0x7fff);
		}

		short valR = (short) (val >>> bits);

		if (negbit != 0) {
			valR = (short) (valR | (1 << (15 - bits)));
		}

		short valL = (short) (val << (16 - bits));

		return ((short) (valL | valR));

	}

	private String computeRegCode (byte[] buf) {
		int d = 0;
		int len = buf.length;

		if (len > 20) {
			len = 20;
		}

		for (int i = 0; i < len; i++) {
			short x = rotateBits((short)buf[i], i);

			d = d + ((x & 0xffff) * HASH_MULTIPLIER) + i * 3;
		}
		if (d == 0) {
			d = 39;
		}
		return Integer.toString(Math.abs(d));
	}

	String getUserName() {
		return userName;
	}

	String getDataFileName() {
		return dataFileName;
	}

	private void setDataFileName(File f) {
		if (f == null) {
			dataFileName = "";
		}
		else {
			dataFileName = f.getName();
		}
	}

	String getDataFilePath(boolean createDefaultIfAbsent) {
		if (dataFilePath == null || dataFilePath.trim().length() == 0) {
			if (createDefaultIfAbsent) {
				dataFilePath = defaultDataFilePath();
			}
			else {
				dataFilePath = null;
			}
		}
		return dataFilePath;
	}

	void setDataFile(File f) {
		if (f == null) {
			dataFilePath = null;
			setDataFileName(null);
		}
		else {
			dataFilePath = f.getAbsolutePath();
			setDataFileName(f);
		}
	}

	String getDirPath() {
		if (dirPath != null && dirPath.trim().length() == 0) {
			dirPath = null;
		}

		return dirPath;
	}

	void setDirPath(File f) {
		if (f == null) {
			dirPath = null;
		}
		else {
			dirPath = f.getAbsolutePath();
		}
	}

	void addAutoSaveListener(ChangeListener changeListener) {
		autoSaveListeners.addElement(changeListener);
	}

	private void fireAutoSaveIntervalChanged() {
		ChangeEvent e = new ChangeEvent(new AutoSaveChangeSource());
		Enumeration enumer = autoSaveListeners.elements();
		while (enumer.hasMoreElements()) {
			((ChangeListener)enumer.nextElement()).stateChanged(e);
		}
	}

	void setAutoSaveInterval(int millisecs) {
		if (autoSaveInterval != millisecs) {
			autoSaveInterval = millisecs;

			if (millisecs < 60000) {
				autoSaveInterval = 60000;
			}

			fireAutoSaveIntervalChanged();
		}
	}

	String getLastAutoSaveDescription() {
		if (lastAutoSaveDate == null) {
			return "never";
		}
		String lastAutoSaveDesc = DateTimeUtil.formatDateAndTime(lastAutoSaveDate);
		if (lastAutoSaveFileName != null && lastAutoSaveFileName.length() > 0) {
			lastAutoSaveDesc += " to file " + lastAutoSaveFileName;
		}
		return lastAutoSaveDesc;
	}

	void addSaveListener(ChangeListener changeListener) {
		saveListeners.addElement(changeListener);
	}

	private void fireSaveChanged() {
		ChangeEvent e = new ChangeEvent(new SaveChangeSource());
		Enumeration enumer = saveListeners.elements();
		while (enumer.hasMoreElements()) {
			((ChangeListener)enumer.nextElement()).stateChanged(e);
		}
	}

	void setLastAutoSave(Date autoSaveDate, String autoSavePath) {
		lastAutoSaveDate = autoSaveDate;
		lastAutoSaveTime = DateTimeUtil.formatTimestamp12h(autoSaveDate);
		lastAutoSaveFileName = autoSavePath;
	}

	void addOwnerColumnListener(ChangeListener changeListener) {
		ownerColumnListeners.addElement(changeListener);
	}

	void fireOwnerColumnChanged() {
		ChangeEvent e = new ChangeEvent(new OwnerColumnChangeSource());
		Enumeration enumer = ownerColumnListeners.elements();
		while (enumer.hasMoreElements()) {
			((ChangeListener)enumer.nextElement()).stateChanged(e);
		}
	}

	private void applyPropertyValues() {
		Field fields[] = this.getClass().getFields();
		for (int i = 0; i < fields.length; ++i) {
			Field field = fields[i];
			String fieldName = field.getName();
			String fieldClass = field.getType().getName();
			String value = "";
			try {
				value = properties.getProperty(fieldName);
				if (value != null) {
					if (fieldClass.equals("int")) {
						field.setInt(this, Integer.parseInt(value));
					}
					else if (fieldClass.equals("long")) {
						field.setLong(this, Long.parseLong(value));
					}
					else if (fieldClass.equals("boolean")) {
						field.setBoolean(this, value.equals("true"));
					}
					else if (fieldClass.equals("java.lang.String")) {
						field.set(this, value);
					}
				}
			}
			catch (Exception ex) {
		}
	}

		// sanity checks

		if (frameX < 0) {
			frameX = 0;
		}

		if (frameY < 0) {
			frameY = 10;
		}

		if (frameWidth < 0) {
			frameWidth = 1200 - 160;
		}

		if (frameHeight < 0) {
			frameHeight = 700;
		}
		
		if (tableFontSize < MIN_FONT_SIZE) {
			tableFontSize = MIN_FONT_SIZE;
		}
		else if (tableFontSize > MIN_FONT_SIZE + 6) {
			tableFontSize = MIN_FONT_SIZE + 6;
		}

		if (autoSaveInterval < 60000) {
			autoSaveInterval = 60000;
		}

		if (lastAutoSaveTime != null && lastAutoSaveTime.length() > 0) {
			lastAutoSaveDate = DateTimeUtil.parseTimestamp12h(lastAutoSaveTime);
		}

		if (numBackupFiles < 0) {
			numBackupFiles = 3;
		}
		else if (numBackupFiles > 99) {
			numBackupFiles = 99;
		}

		if (allowMultipleTimers) {
			allowToggleTimers = false;
		}

		if (projMoniker.length() > 15) {
			projMoniker = projMoniker.substring(0, 15);
		}

		if (clntMoniker.length() > 15) {
			clntMoniker = clntMoniker.substring(0, 15);
		}

		if (templateFile == null || templateFile.length() == 0) {
			templateFile = InerTrak.getTemplatesDir() + File.separator + "project_template" + InerTrak.getFileExtension();
		}

		if (clntTemplateFile == null || clntTemplateFile.length() == 0) {
			clntTemplateFile = InerTrak.getTemplatesDir() + File.separator + "client_template.html";
		}

		setShowOwnerColumn(true);

		// get values ready for display to user, if needed

		timeCardText = AppUtils.encodeFormValue(timeCardText);
		errorInfo = AppUtils.encodeFormValue(errorInfo);
		flatRateColor = new Color(flatRateColorRGB);
	}

	private void storePropertyValues() {
		// encode the multi-line text values before they are stored
		timeCardText = AppUtils.encodeUrl(timeCardText);
		errorInfo = AppUtils.encodeUrl(errorInfo);

		// copy every public field into the properties object by name
		Field fields[] = this.getClass().getFields();
		for (int i = 0; i < fields.length; ++i) {
			Field field = fields[i];
			String fieldName = field.getName();
			String fieldClass = field.getType().getName();
			try {
				if (fieldClass.equals("int")) {
					int iValue = field.getInt(this);
					properties.put(fieldName, String.valueOf(iValue));
				}
				else if (fieldClass.equals("long")) {
					long lValue = field.getLong(this);
					properties.put(fieldName, String.valueOf(lValue));
				}
				else if (fieldClass.equals("boolean")) {
					boolean bValue = field.getBoolean(this);
					properties.put(fieldName, (bValue ? TRUE_TEXT : FALSE_TEXT));
				}
				else if (fieldClass.equals("java.lang.String")) {
					String sValue = (String)field.get(this);
					properties.put(fieldName, sValue);
				}
			}
			catch (IllegalAccessException e) {
				properties.put(fieldName, ""); // safe
			}
			catch (NullPointerException e) {
				properties.put(fieldName, ""); // safe
				MainFrame.debugLog("TimeTrackerProperties.putPropertiesFromVariables, null pointer; fieldname=" + fieldName);
			}
		}

		// put values back for run-time use
		timeCardText = AppUtils.encodeFormValue(timeCardText);
		errorInfo = AppUtils.encodeFormValue(errorInfo);
	}

	private void loadRegistrationFile(String filePath) {
		File f = new File(filePath);
		if (!f.exists()) {
			if (InerTrak.onWindows) {
				File oldF = new File(".." + File.separator + "inertrak" + File.separator + filePath);
				if (!oldF.exists()) {
					return;
				}
				else {
					oldF.renameTo(f);
				}
			}
			else {
				return;
			}
		}
		try {
			ObjectInputStream is = new ObjectInputStream(new FileInputStream(f));

			RegistrationRecord r = new RegistrationRecord();
			r.reserved = (String)is.readObject();
			r.savedKey = (String)is.readObject();
			r.savedCode = (String)is.readObject();

			is.close();

			if (r != null) {
				savedRegCode = r.savedKey;
				regCode = r.savedCode;
			}
		}
		catch (Exception e) {
			InerTrak.reportErrorWithState(e, "TTP.rRC", this);
		}
	}

	private void saveRegistrationFile() {
		RegistrationRecord r = new RegistrationRecord();
		r.savedKey = savedRegCode;
		r.savedCode = regCode;

		File f = new File(REGISTRATION_FILE);
		if (f.exists()) {
			f.delete();	// or won't overwrite
		}
		try {
			ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(f));

			os.writeObject(r.reserved);
			os.writeObject(r.savedKey);
			os.writeObject(r.savedCode);
			os.close();
		}
		catch (Exception e) {
			InerTrak.reportErrorWithState(e, "TTP.sRC", this);
		}
	}

	void saveProperties() {
		// if locally stored values have been modified, update the hashtable
		version = "3.5.1";

		MainFrame.debugLog("savePropertiesFile, PROPERTIES_FILE_PATH_NAME=" + propertiesFilePath);

		storePropertyValues();

		// and write them to file
		try {
			// keep the last one around as a backup
			File oldPropFile = new File(propertiesFilePath + ".bak");
			if (oldPropFile.exists()) {
				oldPropFile.delete();
			}

			File propertiesFile = new File(propertiesFilePath);
			if (propertiesFile.exists()) {
				propertiesFile.renameTo(oldPropFile);
			}

			propertiesFile = new File(propertiesFilePath);
			FileOutputStream os = new FileOutputStream(propertiesFile);
			try {
				properties.store(os, "InerTrak Properties - automatically generated, do not edit");
			} finally {
				os.close();
			}
		}
		catch (IOException e) {
			InerTrak.reportErrorWithState(e, "TTP.sP",this);
		}
	}

	public String toString() {
		// this call is needed to force the program-stored values into the properties object (if needed)
		storePropertyValues();

		StringBuffer propStrings = new StringBuffer();
		Enumeration enumer = properties.propertyNames();
		while (enumer.hasMoreElements()) {
			String propertyName = (String)enumer.nextElement();
			if (!"regCode".equals(propertyName)) {
				String value = properties.getProperty(propertyName);
				propStrings.append(propertyName + "=" + value + "\n");
			}
		}

		return propStrings.toString();
	}

}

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

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class TimeTrackerProperties
{
  public String version = null;

  public String dirPath           = null;  // path to PDB directory
  public String dataFilePath      = null;  // path of the data file
  public String delimiter         = ",";  // delimiter for exported files
  public String affirmative       = "yes"; // for exported files
  public String negative          = "no";  // for exported files
  public String naString          = "n/a"; // for exported files
  public String flatRateName      = "FLAT RATE";
  public int    frameX            = 20;    // position of the main frame
  public int    frameY            = 10;
  public int    frameWidth        = 1040;  // size of the main frame
  public int    frameHeight       = 700;
  public String timeZoneID        = null;  // time zone to use for dates/times we enter
  public String userName          = "";    // the user name
  public String regCode           = "";    // if this matches the code computed from the user name, it's registered
  public String ownerName         = "";    // the default owner for projects
  public boolean alwaysRoundUp    = false; // always round durations up?
  public int     timeFormat       = 1;     // unimplemented
  public int     dateFormat       = 11;    // date format code passed to TimeMgmt
  public boolean dateIncludeDay   = true;  // include day name in date?
  public String  templateFile     = "";    // file to use for report templates
  public String  clntTemplateFile = "";    // file to use for invoice templates
  public String  currencySymbol   = "$";   // currency symbol to use in reports/exports
  public boolean useColor         = true;
  public boolean autoBill         = true;  // when creating an invoice, bill whatever's not already billed?
  public boolean useFlatRateColor = true;           // should the flat custom rate item have a special color?
  public int     flatRateColorRGB = 0;              // stores the flat rate color in a preferences-friendly format
  public Color   flatRateColor    = null;           // this is the one anyone is actually supposed to look at
  public boolean allowNonbillable = false;
  public boolean allowMultipleTimers = true;        // allow multiple timers?
  public boolean allowToggleTimers = false;         // allow toggling of timers?
  public int     autoSaveInterval = 600000;         // milliseconds between automatic saves with auto save on
  public boolean doAutoSave       = true;           // should we automatically save the database?
  public boolean autoTimerOffAfterSleep  = true;    // should we automatically turn off all timers when we wake up?
  public String  lastAutoSaveTime = "";             // time of the last database save.
  public String  lastAutoSaveFileName = null;       // name of the file that was saved to
  public int     buttonStyle = 3;                   // set to 1, 2 or 3. See BUTTON_* constants below.
  public int     numBackupFiles = 4;                // number of backup files to keep
  public int     laf    = -1;                       // look and feel index (-1 means unused)
  public String  projMoniker = "Project";           // name to use for projects
  public String  clntMoniker = "Client";            // name to use for clients
  public String  tableFontName = "Helvetica";       // font name for main table and related
  public int     tableFontSize = 11;                // font size for main table and related

  // these are column widths and order for the table on the main screen
  public int     mainSortColumn   = 1;              // sort column # in main table
  public boolean mainSortAscending = true;          // sort column in ascending order?
  public String  mainColOrder     = "";
  public int     mainProjColWidth = 0;
  public int     mainClntColWidth = 0;
  public int     mainRateColWidth = 0;
  public int     mainDoneColWidth = 0;
  public int     mainTdayColWidth = 0;
  public int     mainTotlColWidth = 0;
  public int     mainUnblColWidth = 0;
  public int     mainOwnrColWidth = 0;
  public int     mainExpnColWidth = 0;

  // these are column widths and order for the table in the details panel
  public boolean detailsPanelSortAscending = true;  // sort column in details panel in ascending order?
  public String  detailsColOrder     = "";
  public int     detailsDateColWidth = 0;
  public int     detailsTimeColWidth = 0;
  public int     detailsNoteColWidth = 0;
  public int     detailsBillColWidth = 0;
  public int     detailsBillableColWidth = 0;

  // these are column widths and order for the flat rate items table
  public int     flatRateSortColumn = 0;            // sort column # in flat rate table
  public boolean flatRateSortAscending = true;      // sort column in ascending order?
  public boolean sortBilledFlatRateItemsToEnd = false;
  public String  flatRateColOrder = "";
  public int     flatRateDateColWidth = 0;
  public int     flatRateProjColWidth = 0;
  public int     flatRateClntColWidth = 0;
  public int     flatRateNameColWidth = 0;
  public int     flatRateAmntColWidth = 0;
  public int     flatRateBillColWidth = 0;
  public int     flatRateRcurColWidth = 0;
  public int     flatRateRdatColWidth = 0;

  // these are column widths and order for the expenses table
  public int     expensesSortColumn = 0;            // sort column # in expenses table
  public boolean expensesPanelSortAscending = true;      // sort column in ascending order?
  public String  expensesColOrder = "";
  public int     expensesDateColWidth = 0;
  public int     expensesNameColWidth = 0;
  public int     expensesAmntColWidth = 0;
  public int     expensesNoteColWidth = 0;
  public int     expensesBillColWidth = 0;

  // these are the properties we use for the details window
  public int     detailsSortColumn = 1;             // sort column for different details methods (timecard, dateview, summary)
  public boolean detailsSortAscending  = true;      // sort column for different details methods in ascending order?
  public boolean detailsIncludeTotals  = true;      // when printing details, should we include total time info?
  public boolean dateViewShowTotalBreakdowns = false; // should we show total breakdowns in date view report?
  public boolean dateViewShowFlatRates = true;
  public String  dateViewColOrder      = "";
  public int     dateViewProjColWidth = 0;
  public int     dateViewClntColWidth = 0;
  public int     dateViewDateColWidth = 0;
  public int     dateViewTimeColWidth = 0;
  public int     dateViewRateColWidth = 0;
  public int     dateViewMoneyColWidth = 0;
  public int     dateViewNoteColWidth = 0;
  public int     dateViewBillColWidth = 0;
  public int     dateViewOwnrColWidth = 0;

  // these are the properties we use for the summary window
  public boolean summaryShowAllDates       = false; // should the summary details show all dates?
  public String  summaryFromDate           = TimeMgmt.dateToYmdString(new Date());  // the starting date for the summary details
  public String  summaryToDate             = TimeMgmt.dateToYmdString(new Date());  // the ending date for the summary details
  public String  summaryCmClientName       = null;   // the client name to use in the combo box
  public String  summaryCmProjectName      = null;   // the project name to use in the combo box
  public String  summaryCmOwnerName        = null;   // the owner name to use in the combo box
  public boolean summarySortAscending  = true;      // sort in ascending order?
  public int     summarySortColumn     = 0;
  public String  summaryColOrder        = "";
  public int     summaryProjColWidth = 0;
  public int     summaryClntColWidth = 0;
  public int     summaryTotlColWidth = 0;
  public int     summaryBildColWidth = 0;
  public int     summaryUnblColWidth = 0;
  public int     summaryRateColWidth = 0;
  public int     summaryMTotlColWidth = 0;
  public int     summaryMBildColWidth = 0;
  public int     summaryMUnblColWidth = 0;
  public int     summaryOwnrColWidth = 0;

  // these are the properties we use for the time card panel
  public String  timeCardFromDate          = TimeMgmt.dateToYmdString(new Date());  // the starting date for the time card
  public String  timeCardToDate            = TimeMgmt.dateToYmdString(new Date());  // the ending date for the time card
  public String  timeCardCmClientName      = null;   // the client name to use in the combo box
  public String  timeCardCmProjectName     = null;   // the project name to use in the combo box
  public String  timeCardCmOwnerName       = null;   // the owner name to use in the combo box
  public boolean timeCardSortAscending  = true; // sort in ascending order?
  public boolean timeCardIncludeSubtotals  = true;  // include sub-total report data?
  public int     timeCardSortColumn       = 0;
  public int     timeCardProjColWidth = 0;
  public int     timeCardClntColWidth = 0;
  public int     timeCardDateColWidth = 0;
  public int     timeCardTimeColWidth = 0;
  public int     timeCardRateColWidth = 0;
  public int     timeCardMoneyColWidth = 0;
  public int     timeCardNoteColWidth = 0;
  public String  timeCardColOrder = "";
  public boolean timeCardIncludeMoney         = true;  // include money on timecards?
  public boolean timeCardIncludeNonbillable   = false; // include non-billable items on timecards?
  public boolean timeCardIncludeFlatRates     = true;  // include flat rate items on timecards?
  public String  timeCardText              = "The text in this box will be included on the printed timecard.\n" +
                                    "Select this text and replace it with anything you want (such as your name, a project code, etc.) " +
                                    "or just delete it.";

  // these are properties used for the invoice panel
  public String  invoiceCmClientName       = null;   // the last client name used in the combo box
  public String  invoiceCmProjectName      = null;   // the last project name used in the combo box
  public String  invoiceCmProjectClientName = null;   // client name associated with the project name i.e., which actual project to use

  // these are for the export feature
  public boolean exportLinear = false;   // data should be exported in a linear format
  public boolean exportDateRange = false; // data should only be exported for a specific date range
  public boolean exportUseQuotes = false; // quotes around fields?
  public String  exportFromDate            = TimeMgmt.dateToYmdString(new Date());  // the starting date when exporting a specific date range
  public String  exportToDate              = TimeMgmt.dateToYmdString(new Date());  // the ending date when exporting a specific date range
  public int     exportSortBy              = 0; // the field to use in sorting the data

  public boolean includeHeader     = true; // include the project info?
  public boolean includeDones      = false;
  public boolean includeBilled     = false;
  public boolean includeNonbillable = false;
  public boolean includeNotes      = true;
  public boolean includeOwner      = false;
  public boolean includeTotals     = true;
  public boolean includeBilling    = true;
  public boolean includeCurrencySymbol = true; // include dollar signs, etc. in export?

  public boolean autoNoteStartStopTimes = true; // automatically note the start and stop times when timing?

  // these are for the sync/import features
  public boolean matchProjectsByNameAndClient = false; // when syncing, match projects by name and client rather than just name?
  public boolean mergePdbLocalClntName = true; // during PDB merge, are local changes to client name useful if they couldn't be transferred to palm?
  public boolean mergePdbLocalProjName = true; // during PDB merge, are local changes to project name useful if they couldn't be transferred to palm?
  public boolean mergePdbLocalDuration = true; // during PDB merge, are local changes to duration useful if they couldn't be transferred to palm?
  public boolean mergePdbLocalIsBillable = true; // during PDB merge, are local changes to billable status useful if they couldn't be transferred to palm?
  public boolean mergePdbLocalIsBilled = true; // during PDB merge, are local changes to billed status useful if they couldn't be transferred to palm?
  public boolean mergePdbLocalNote = true; // during PDB merge, are local changes to note useful if they couldn't be transferred to palm?
  public boolean mergeFileLocalClntName = true; // during File merge, are local changes to client name useful if they couldn't be transferred to file?
  public boolean mergeFileLocalProjName = true; // during File merge, are local changes to project name useful if they couldn't be transferred to file?
  public boolean mergeFileLocalDuration = true; // during File merge, are local changes to duration useful if they couldn't be transferred to file?
  public boolean mergeFileLocalIsBillable = true; // during File merge, are local changes to billable status useful if they couldn't be transferred to file?
  public boolean mergeFileLocalIsBilled = true; // during File merge, are local changes to billed status useful if they couldn't be transferred to file?
  public boolean mergeFileLocalNote = true; // during File merge, are local changes to note useful if they couldn't be transferred to file?
  public boolean mergeUploadLocalClntName = true; // during Upload merge, are local changes to client name useful if they couldn't be transferred to the remote database?
  public boolean mergeUploadLocalProjName = true; // during Upload merge, are local changes to project name useful if they couldn't be transferred to the remote database?
  public boolean mergeUploadLocalDuration = true; // during Upload merge, are local changes to duration useful if they couldn't be transferred to the remote database?
  public boolean mergeUploadLocalIsBillable = true; // during Upload merge, are local changes to billable status useful if they couldn't be transferred to the remote database?
  public boolean mergeUploadLocalIsBilled = true; // during Upload merge, are local changes to billed status useful if they couldn't be transferred to the remote database?
  public boolean mergeUploadLocalNote = true; // during Upload merge, are local changes to note useful if they couldn't be transferred to the remote database?

  // main table display properties
  public boolean hideDoneColumn = false;            // should the done column be hidden in the main table?
  public boolean sortDoneProjectsToEnd = false;     // when sorting, should completed projects be at the end of the list (regardless of other sort criteria), or should they be sorted together with uncompleted projects?
  public boolean lightenDoneProjectColor = false;   // should we lighten project colors of the done projects?
  public boolean showOwnerColumn = false;           // should the owner column be displayed in the main table?
  public boolean useOwnerColor = false;             // should the main table color by owner or project?
  public boolean useWindowsTrayIcon = false;        // should the system tray icon be used in Windows?

  // server connection properties
  public String  serverIpAddress = "";
  public String  serverOwnerTag = "";
  public boolean autoFindServer = true;

  // these are some iPhone properties
  public boolean limitIphoneDates = false;
  public String iphoneLimitDate   = TimeMgmt.dateToYmdString(new Date());
  public boolean iphoneArchiveDones = false;

  public String  errorInfo; // we keep the last error information filed in the saved file (encoded to prevent linefeeds and whatnot in the string value)

  // this starts the set of things that don't have to be saved in the properties file but are there
  // to help our regular business flow.
  static final int BUTTON_TEXT_ONLY     = 1;
  static final int BUTTON_ICON_ONLY     = 2;
  static final int BUTTON_TEXT_AND_ICON = 3;

  private String curFileName;
  private boolean isRegistered = false;
  private String computerName = "";
  private String computerRegCode = "";
  private Font userTableFont;
  private FontMetrics userTableFontMetrics;
  private Font userHeaderFont;
  private Vector fontListeners = new Vector(); // listeners for font changes
  private static final String PROP_FILE           = "inertrak.properties";
  private static final String DATA_FILE_SIMPLE_NAME = "inertrak_data";
  private static final String DATA_FILE_FULL_NAME = "inertrak_data.nrt";
  private static final String DATA_BASE_NAME      = "inertrak_data.sql";
  private static final String TRUE_STRING         = "true";
  private static final String FALSE_STRING        = "false";

  private static String PROPERTIES_FILE_PATH_NAME;
  private Date lastAutoSaveTimeAsDate = null; // time of the last auto save
  private Vector autoSaveIntervalChangeListeners = new Vector(); // listeners for auto save interval changes
  private Vector autoSavePerformedListeners      = new Vector(); // listeners that want to know when an autosave has completed
  private Vector allowNonbillableListeners = new Vector(); // listeners that want to know when the user changes the "allow nonbillable" property
  private Vector hideDoneColumnListeners = new Vector(); // listeners that want to know when the user changes the "hide done column" property
  private Vector showOwnerColListeners = new Vector(); // listeners that want to know when the user changes whether to show the owner column

  static class FontChangeEvent{}
  static class AutoSaveIntervalChangeEvent{}
  static class AutoSaveEvent{}
  static class AllowNonbillableChangeEvent{}
  static class HideDoneColumnChangeEvent{}
  static class ShowOwnerColChangeEvent{}

  // product numbers used when computing registration codes
  private static final int INERTRAK_STD_PROD_NUM = 6;
  private static final int INERTRAK_ES_PROD_NUM  = 8;
  private static final int PRODUCT_NUM = INERTRAK_STD_PROD_NUM;

  private Properties properties = null;
  // the installed look and feels, built once by getLafs and then cached
  private UIManager.LookAndFeelInfo[] installedLafs;

  private static TimeTrackerProperties ttProps = null;
  private static final String STORAGE_FILE_NAME = "rs.ser";

  private static class InerTrakFileFilter implements FileFilter
  {
    public boolean accept(File pathname)
    {
      return !pathname.isDirectory() && pathname.getName().startsWith("inertrak");
    }
  }

  private TimeTrackerProperties()
  {
    properties = new Properties();
    try { if (!findPropFile()) setVariablesFromProperties(); } catch (IOException exp) { InerTrak.logMajorError(exp, "TTP.c" ,this); }
    try
    {
      if (InerTrak.COMPUTER_NAME != null && InerTrak.COMPUTER_NAME.length() > 0) computerName = InerTrak.COMPUTER_NAME.trim().toLowerCase();
      if (InerTrak.USER_NAME     != null && InerTrak.USER_NAME.length()     > 0) userName     = InerTrak.USER_NAME;
      if (ownerName              == null || ownerName.length() == 0)            ownerName    = userName;
      ownerName = ownerName.toLowerCase().trim();
      readRegCode(STORAGE_FILE_NAME);
      setIsRegistered();

      if (!isRegistered)
      {
      }
      userTableFont = new Font(tableFontName,Font.PLAIN,tableFontSize);
      userHeaderFont = userTableFont.deriveFont(Font.PLAIN,11);
      if (InerTrak.IS_WINDOWS) setDefaultLaf();
      TimeMgmt.setDateIncludeDay(dateIncludeDay);
      if (timeZoneID == null)
      {
        TimeZone tz = TimeZone.getDefault();
        timeZoneID = TimeZoneMgmt.findIdForTimeZone(tz);
        TimeMgmt.setTimeZone(tz);
      } else
      {
        TimeZone tz = TimeZone.getTimeZone(timeZoneID);
        TimeMgmt.setTimeZone(tz);
      }
    } catch (Exception exp) { InerTrak.logMajorError(exp, "TTP.c" ,this); }
  }

  static synchronized TimeTrackerProperties getInstance()
  {
    if (ttProps == null) ttProps = new TimeTrackerProperties();
    return ttProps;
  }

  private void readPropFile(File propFile) throws IOException
  {
    MainFrame.debugOut("readPropFile:" + propFile.getAbsolutePath());
    FileInputStream inStream = new FileInputStream(propFile);
    try
    {
      properties.load(inStream);
    } finally
    {
      inStream.close();
    }

    setVariablesFromProperties();
    TimeMgmt.setDateFormat(dateFormat);
  }

  private static String getPrefsFilePath(String fileName)
  {
    if (InerTrak.IS_MAC) // use the preferences folder on mac
    {
      try
      {
        File prefsFolder = MRJFileUtils.findFolder(MRJFileUtils.kPreferencesFolderType);
        String prefsPath = prefsFolder.getAbsolutePath();
        if (prefsPath.endsWith(File.separator)) return prefsPath + fileName;
        else                                    return prefsPath + File.separator + fileName;
    	} catch (FileNotFoundException fnf)
    	{
    	  return fileName;
    	}
    } else return fileName;
  }

  static String getDataFilePath(String fileName)
  {
    if (InerTrak.IS_OLD_WINDOWS)        return InerTrak.getHomeDir() + File.separator + fileName;
    else if (InerTrak.IS_WINDOWS)       return getWindowsAppDataDir() + File.separator + fileName;
    else                                return getPrefsFilePath(fileName);
  }

  private String getDefaultDataFileName()
  {
    return getDataFilePath(DATA_FILE_FULL_NAME);
  }

  String getDataBasePath()
  {
    return getDataFilePath(DATA_BASE_NAME);
  }

  private static String getWindowsAppDataDir()
  {
    return InerTrak.getAppDataDir() + File.separator + "inertrak";
  }

  private boolean findPropFile() throws IOException  // returns true if file existed
  {
    boolean fileWasFound = false;
    File propFile;

    if (InerTrak.IS_WINDOWS)
    {
      if (InerTrak.IS_OLD_WINDOWS) propFile = new File(InerTrak.getHomeDir() + File.separator + PROP_FILE);
      else                         propFile = new File(getWindowsAppDataDir() + File.separator + PROP_FILE);
    	MainFrame.debugOut("findPropFile, propFile=" + propFile.getPath());
      if (propFile.exists())
      {
        MainFrame.debugOut("findPropFile, first check, propFile exists");
        fileWasFound = true;
        readPropFile(propFile);
      } else
      {
        MainFrame.debugOut("findPropFile, first check, propFile does not exist");
        // if it's windows vista, let's see if it's in the home dir.
        if (!InerTrak.IS_OLD_WINDOWS && InerTrak.IS_WINDOWS_VISTA)
        {
          File oldPropFile = new File(InerTrak.getHomeDir() + File.separator + PROP_FILE);
          if (oldPropFile.exists())
          {
          	fileWasFound = true;
            MainFrame.debugOut("findPropFile, windows vista, found in home folder, will attempt to move");
            moveDataFiles(oldPropFile.getParentFile(),propFile.getParentFile());
            readPropFile(propFile);
            checkDataDirPath(oldPropFile.getParent(),propFile.getParent());
          }
        }
      }
    } else // other platforms use the data file location
    {
      propFile = new File(getDataFilePath(PROP_FILE));

      if (propFile.exists())
      {
        fileWasFound = true;
        readPropFile(propFile);
      }
    }

    if (propFile != null)
    {
      PROPERTIES_FILE_PATH_NAME = propFile.getAbsolutePath();
    	MainFrame.debugOut("findPropFile, PROPERTIES_FILE_PATH_NAME=" + PROPERTIES_FILE_PATH_NAME);
      if (!fileWasFound)
      {
        File bakPropFile = new File(PROPERTIES_FILE_PATH_NAME + ".bak");
        if (bakPropFile.exists())
        {
          fileWasFound = true;
          bakPropFile.renameTo(propFile);
          readPropFile(propFile);
        } else if (InerTrak.IS_WINDOWS && !InerTrak.IS_OLD_WINDOWS) // on windows, must make parent dir first
        {
      	  MainFrame.debugOut("findPropFile, propFile does not exist, making dirs to:" + propFile.getParentFile());
          propFile.getParentFile().mkdirs();
        }
      }
    }

    return fileWasFound;
  }

  private void moveDataFiles(File srcDir, File destDir)
  {
    File[] fileList = srcDir.listFiles(new InerTrakFileFilter());
    if (fileList.length > 1)
    {
      MainFrame.showMessage(null,"InerTrak has found the data file and backups in\nyour home directory. They are going to be moved to\n" + destDir.getAbsolutePath(),"Moving Data File");
    }
    if (!destDir.exists()) destDir.mkdirs();
    for (int idx = 0; idx < fileList.length; idx++)
    {
      File srcFile = fileList[idx];
      File destFile = new File(destDir,srcFile.getName());
      srcFile.renameTo(destFile);
    }
  }

  private void checkDataDirPath(String oldPropFilePath, String newPropFilePath)
  {
  	MainFrame.debugOut("checkDataDirPath, oldPropFilePath=" + oldPropFilePath);
  	MainFrame.debugOut("checkDataDirPath, newPropFilePath=" + newPropFilePath);
  	MainFrame.debugOut("checkDataDirPath, dataFilePath   =" + dataFilePath);
  	if (dataFilePath != null && dataFilePath.startsWith(oldPropFilePath))
  	{
  	  dataFilePath = newPropFilePath + File.separator + DATA_FILE_FULL_NAME;
  	  MainFrame.debugOut("checkDataDirPath, dataFilePath changed to=" + dataFilePath);
  	}
  }

  UIManager.LookAndFeelInfo[] getLafs()
  {
    if (installedLafs == null) // only build once
    {
      UIManager.LookAndFeelInfo[] lafInfos = UIManager.getInstalledLookAndFeels();

      if (!InerTrak.IS_WINDOWS)
      {
        Vector lafVec = new Vector(lafInfos.length);
        int newSize = 0;
        for (int i = 0; i < lafInfos.length; i++)
        {
          if (lafInfos[i].getName().indexOf("Windows") == -1)
          {
            lafVec.addElement(lafInfos[i]);
            newSize++;
          }
        }
        UIManager.LookAndFeelInfo[] newLafInfos = new UIManager.LookAndFeelInfo[newSize];
        for (int i = 0; i < newSize; i++)
        {
          newLafInfos[i] = (UIManager.LookAndFeelInfo)lafVec.elementAt(i);
        }
        installedLafs = newLafInfos;
      } else
      {
        installedLafs = lafInfos;
      }
    }
    return installedLafs;
  }

  private void initLaf(String lafName)
  {
    try
    {
      UIManager.LookAndFeelInfo[] lafInfos = getLafs();
      for (int i = 0; i < lafInfos.length; i++)
      {
        if (lafInfos[i].getName().indexOf(lafName) > -1)
        {
          laf = i;
          UIManager.setLookAndFeel(lafInfos[laf].getClassName());
          break;
        }
      }
    } catch (Exception exp) { InerTrak.logMajorError(exp, "TTP.iL" ,this); }
  }

  void setLaf(int lafIndex, MainFrame parentFrame)
  {
    try
    {
      UIManager.LookAndFeelInfo[] lafInfos = getLafs();
      if (lafIndex >= 0 && lafIndex < lafInfos.length)
      {
        laf = lafIndex;
        UIManager.setLookAndFeel(lafInfos[laf].getClassName());
        if (parentFrame != null) parentFrame.updateLaf();
      }
    } catch (Exception exp) { InerTrak.logMajorError(exp, "TTP.sL" ,this); }
  }

  void setDefaultLaf()
  {
    try
    {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run()
        {
          try
          {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
          } catch (Exception e)
          {
            if (InerTrak.IS_MAC) initLaf("Mac");
            else if (InerTrak.IS_WINDOWS) initLaf("Windows");
            else initLaf("Metal");
          }
        }
      });
    } catch (Exception exp)
    {
      MainFrame.debugOut("TTP.sDL:" + exp);
    }
  }

  void setDateFormat(int format)
  {
    dateFormat = format;
    TimeMgmt.setDateFormat(dateFormat);
  }

  void setTimeFormat(int format)
  {
    timeFormat = format;
  }

  FontMetrics getUserTableFontMetrics()
  {
    return userTableFontMetrics;
  }

  void setUserTableFontMetrics(FontMetrics fontMetrics)
  {
    userTableFontMetrics = fontMetrics;
    TimeMgmt.setUserTableFontMetrics(userTableFontMetrics);
  }

  Font getUserHeaderFont()
  {
    return userHeaderFont;
  }

  Font getUserTableFont()
  {
    return userTableFont;
  }

  String getYesNo(boolean value)
  {
    if (value) return affirmative;
    else return negative;
  }

  String getFullyQualifiedUserName()
  {
    return ownerName + " on " + InerTrak.getComputerName();
  }

  void changeOwnerName(String newOwnerName)
  {
    ownerName = newOwnerName;
    savePropertiesFile();
  }

  void setUserTableFont(Font newFont, int fontSize)
  {
    userTableFont = newFont.deriveFont(Font.PLAIN,fontSize);
    tableFontName = userTableFont.getName();
    tableFontSize = fontSize;
    userHeaderFont = userTableFont.deriveFont(Font.PLAIN,11);
    notifyFontListeners();
  }

  private void notifyFontListeners()
  {
    ChangeEvent cevt  = new ChangeEvent(new FontChangeEvent());
    Enumeration e     = fontListeners.elements();
    while (e.hasMoreElements())
    {
      ChangeListener listener = (ChangeListener)(e.nextElement());
      listener.stateChanged(cevt);
    }
  } // end notifyFontListeners

  void addFontChangeListener(ChangeListener listener)
  {
    fontListeners.addElement(listener);
  } // end addFontChangeListener

  void addAllowNonbillableListener(ChangeListener listener)
  {
    allowNonbillableListeners.addElement(listener);
  } // end addAllowNonbillableListener

  private void notifyAllowNonbillableListeners()
  {
    ChangeEvent cevt  = new ChangeEvent(new AllowNonbillableChangeEvent());
    Enumeration e     = allowNonbillableListeners.elements();
    while (e.hasMoreElements())
    {
      ChangeListener listener = (ChangeListener)(e.nextElement());
      listener.stateChanged(cevt);
    }
  } // end notifyAllowNonbillableListeners

  void setAllowNonbillable(boolean newAllowNonbillable)
  {
    if (allowNonbillable != newAllowNonbillable)
    {
      allowNonbillable = newAllowNonbillable;
      notifyAllowNonbillableListeners();
    }
  } // end setAllowNonbillable

  void addHideDoneColumnListener(ChangeListener listener)
  {
    hideDoneColumnListeners.addElement(listener);
  } // end addHideDoneColumnListener

  private void notifyHideDoneColListeners()
  {
    ChangeEvent cevt  = new ChangeEvent(new HideDoneColumnChangeEvent());
    Enumeration e     = hideDoneColumnListeners.elements();
    while (e.hasMoreElements())
    {
      ChangeListener listener = (ChangeListener)(e.nextElement());
      listener.stateChanged(cevt);
    }
  } // end notifyHideDoneColListeners

  void setHideDoneColumn(boolean hideDoneCol)
  {
    if (hideDoneCol != hideDoneColumn)
    {
      hideDoneColumn = hideDoneCol;
      notifyHideDoneColListeners();
    }
  } // end setHideDoneColumn

  void setTimeZone(String tzId)
  {
    timeZoneID = tzId;

    TimeZone tz = TimeZone.getTimeZone(tzId);
    TimeMgmt.setTimeZone(tz);
  } // end setTimeZone

  boolean isServerEnabled()
  {
    return false;
  } // end isServerEnabled

  void setServerEnabled(boolean which)
  {
  } // end setServerEnabled

  boolean isOwnerColumnShown()
  {
    return showOwnerColumn;
  } // end isOwnerColumnShown

  void setOwnerColumnShown(boolean which)
  {
    boolean prevSetting = showOwnerColumn;
    showOwnerColumn = which;
    if (showOwnerColumn && !prevSetting) notifyShowOwnerColListeners();
  } // end setOwnerColumnShown

  boolean isOwnerColorUsed() { return isOwnerColumnShown() && useOwnerColor; }
  void setOwnerColorUsed(boolean which) { if (isOwnerColumnShown()) useOwnerColor = which; }

  boolean isRegistered() { return isRegistered; }

  private void setIsRegistered() // called after reading the registration code
  {
    if (computerName != null && computerRegCode != null && computerRegCode.equals(getRegCode(computerName.getBytes())))
    {
      isRegistered = true;
    } else if (userName != null && regCode != null && regCode.equals(getRegCode(userName.getBytes())))
    {
      isRegistered = true;
    } else // clear the existing keys so that they can be reset back to good ones.
    {
      isRegistered = false;
      computerRegCode = "";
      regCode = "";
    }
  }

  private void tryToRegister()
  {
    if (userName != null && regCode != null && regCode.equals(getRegCode(userName.getBytes())))
    {
      isRegistered = true;
      if (computerName != null)
      {
        computerRegCode = getRegCode(computerName.getBytes());
        saveRegCode();
      }
      savePropertiesFile();
    } else // clear the existing keys so that they can be reset back to good ones.
    {
      isRegistered = false;
      computerRegCode = "";
      regCode = "";
    }
  }

  boolean setUserNameAndCode(String newUserName, String newRegCode)
  {
    userName = newUserName;
    regCode = newRegCode;
    tryToRegister();
    if (!isRegistered)
    {
      userName = newUserName.trim();
      tryToRegister();
      if (!isRegistered)
      {
        userName = newUserName.toLowerCase();
        tryToRegister();
        if (!isRegistered)
        {
          userName = newUserName.replace(' ', '_');
          tryToRegister();
          if (!isRegistered)
          {
            userName = newUserName.trim().replace(' ', '_');
            tryToRegister();
          }
        }
      }
    }
    return isRegistered;
  }

  String doAutoRegister()
  {
    regCode = getRegCode(userName.getBytes());
    tryToRegister();
    return regCode;
  }

  private short rotateRight(final short ch, final int idx)
  {
    if (idx == 0 || idx == 16) return ch;
    else
    {
      short low, rot;
      boolean signBit = false;

      rot = ch;
      if (ch < 0)
      {
        signBit = true;
        rot &= 0x7FFF;
      }
      low = (short)(rot >>> idx);
      if (signBit) low |= 1 << (15 - idx);
      rot = (short)((rot << (16-idx)) | low);
      return rot;
    }
  }

  private String getRegCode(byte[] userID)
  {
    short ch, rot;
    int len = userID.length, idx, acc;
    if (len > 20) len = 20;
    acc = 0;
    for (idx = 0; idx < len; idx++)
    {
      ch = (short)userID[idx];
      rot = rotateRight(ch,idx);
      int urot = (int)(rot & 0x0000FFFF);
      acc += (urot * PRODUCT_NUM) + (idx * 3);
    }
    if (acc == 0) acc = 39;
    String result = Integer.toString(Math.abs(acc));
    return result;
  }

  String getUserName()
  {
    return userName;
  }

  String getCurFileName()
  {
    return curFileName;
  }

  private void setCurFileName(File file)
  {
    if (file == null) curFileName = "";
    else              curFileName = file.getName();
  }

  String getTextDataFilePath(boolean returnDefaultIfNull)
  {
    if (dataFilePath == null || dataFilePath.trim().length() == 0)
    {
      if (returnDefaultIfNull) dataFilePath = getDefaultDataFileName();
      else                     dataFilePath = null;
    }
    MainFrame.debugOut("dataFilePath =" + dataFilePath);
    return dataFilePath;
  }

  void setTextDataFilePath(File file)
  {
    if (file == null)
    {
      dataFilePath = null;
      setCurFileName(null);
    }
    else
    {
      dataFilePath = file.getAbsolutePath();
      setCurFileName(file);
    }
  }

  String getPdbFilePath()
  {
    if (dirPath != null)
    {
      if (dirPath.trim().length() == 0) dirPath = null;
    }
    return dirPath;
  }

  void setPdbFilePath(File file)
  {
    if (file == null)
    {
      dirPath = null;
    }
    else
    {
      dirPath = file.getAbsolutePath();
    }
  }

  void addAutoSaveIntervalChangeListener(ChangeListener listener)
  {
    autoSaveIntervalChangeListeners.addElement(listener);
  } // end addAutoSaveIntervalChangeListener

  private void notifyAutoSaveIntervalChangeListeners()
  {
    ChangeEvent cevt  = new ChangeEvent(new AutoSaveIntervalChangeEvent());
    Enumeration e     = autoSaveIntervalChangeListeners.elements();
    while (e.hasMoreElements())
    {
      ChangeListener listener = (ChangeListener)(e.nextElement());
      listener.stateChanged(cevt);
    }
  }

  void setAutoSaveInterval(int newInterval)
  {
    if (newInterval < 60000) newInterval = 60000;
    if (autoSaveInterval != newInterval)
    {
      autoSaveInterval = newInterval;
      notifyAutoSaveIntervalChangeListeners();
    }
  }

  String getLastAutoSaveTime()
  {
    if (lastAutoSaveTimeAsDate == null) return "never";
    else
    {
      String retval = TimeMgmt.dateToDateTimeString(lastAutoSaveTimeAsDate);
      if (lastAutoSaveFileName != null && lastAutoSaveFileName.length() > 0)
      {
        retval += " to file " + lastAutoSaveFileName;
      }
      return retval;
    }
  }

  void addAutoSavePerformedListener(ChangeListener listener)
  {
    autoSavePerformedListeners.addElement(listener);
  } // end addAutoSavePerformedListener

  private void notifyAutoSavePerformedListeners()
  {
    ChangeEvent cevt  = new ChangeEvent(new AutoSaveEvent());
    Enumeration e     = autoSavePerformedListeners.elements();
    while (e.hasMoreElements())
    {
      ChangeListener listener = (ChangeListener)(e.nextElement());
      listener.stateChanged(cevt);
    }
  }

  void setLastAutoSaveTime(Date time, String fileName)
  {
    lastAutoSaveTimeAsDate = time;
    lastAutoSaveTime = TimeMgmt.dateToYmdTimeString(time);
    lastAutoSaveFileName = fileName;
  }

  void addShowOwnerColListener(ChangeListener listener)
  {
    showOwnerColListeners.addElement(listener);
  } // end addShowOwnerColListener

  void notifyShowOwnerColListeners()
  {
    ChangeEvent cevt  = new ChangeEvent(new ShowOwnerColChangeEvent());
    Enumeration e     = showOwnerColListeners.elements();
    while (e.hasMoreElements())
    {
      ChangeListener listener = (ChangeListener)(e.nextElement());
      listener.stateChanged(cevt);
    }
  }

  private void setVariablesFromProperties()
  {
    Class    myClass = getClass();
    Field[]  fields  = myClass.getFields();
    for (int idx = 0; idx < fields.length; idx++)
    {
      Field oneField = fields[idx];
      String fieldName = oneField.getName();
      Class  fieldType = oneField.getType();
      String fieldTypeName = fieldType.getName();
      try
      {
        String propValueStr = properties.getProperty(fieldName);
        if (propValueStr != null)
        {
          if (fieldTypeName.equals("int"))
          {
            int propVal = Integer.parseInt(propValueStr);
            oneField.setInt(this,propVal);
          } else if (fieldTypeName.equals("long"))
          {
            long propVal = Long.parseLong(propValueStr);
            oneField.setLong(this,propVal);
          } else if (fieldTypeName.equals("boolean"))
          {
            boolean propVal = (propValueStr.equals(TRUE_STRING));
            oneField.setBoolean(this,propVal);
          } else if (fieldTypeName.equals("java.lang.String"))
          {
            oneField.set(this,propValueStr);
          }
        }
      } catch (Exception exp) { } // values that can't be applied are ignored
    }

    if (frameX < 0)          frameX               =    0;
    if (frameY < 0)          frameY               =   10;
    if (frameWidth < 0)      frameWidth           = 1040;
    if (frameHeight < 0)     frameHeight          =  700;
    if (tableFontSize < 8)   tableFontSize        =    8;
    else if (tableFontSize > 14) tableFontSize    =   14;
    if (autoSaveInterval < 60000) autoSaveInterval = 60000;
    if (lastAutoSaveTime != null && lastAutoSaveTime.length() > 0) lastAutoSaveTimeAsDate = TimeMgmt.ymdTimeStringToDate(lastAutoSaveTime);
    if (numBackupFiles < 0) numBackupFiles = 3;
    else if (numBackupFiles > 99) numBackupFiles = 99;
    if (allowMultipleTimers) allowToggleTimers = false;
    if (projMoniker.length() > 15) projMoniker = projMoniker.substring(0,15);
    if (clntMoniker.length() > 15) clntMoniker = clntMoniker.substring(0,15);
    if (templateFile == null || templateFile.length() == 0) templateFile = InerTrak.getTemplatesDir() + File.separator + "project_template" + InerTrak.getTextFileExtension();
    if (clntTemplateFile == null || clntTemplateFile.length() == 0) clntTemplateFile = InerTrak.getTemplatesDir() + File.separator + "client_template.html";
    setOwnerColumnShown(false);

    timeCardText = Utils.decodeFromFile(timeCardText);
    errorInfo = Utils.decodeFromFile(errorInfo);
    flatRateColor = new Color(flatRateColorRGB);
  }

  private void putPropertiesFromVariables()
  {
    timeCardText = Utils.encodeForFile(timeCardText);
    errorInfo = Utils.encodeForFile(errorInfo);

    Class    myClass = getClass();
    Field[]  fields  = myClass.getFields();
    for (int idx = 0; idx < fields.length; idx++)
    {
      Field oneField = fields[idx];
      String fieldName = oneField.getName();
      Class  fieldType = oneField.getType();
      String fieldTypeName = fieldType.getName();
      try
      {
        if (fieldTypeName.equals("int"))
        {
          int fieldVal = oneField.getInt(this);
          properties.put(fieldName,String.valueOf(fieldVal));
        } else if (fieldTypeName.equals("long"))
        {
          long fieldVal = oneField.getLong(this);
          properties.put(fieldName,String.valueOf(fieldVal));
        } else if (fieldTypeName.equals("boolean"))
        {
          boolean fieldVal = oneField.getBoolean(this);
          properties.put(fieldName,fieldVal ? TRUE_STRING : FALSE_STRING);
        } else if (fieldTypeName.equals("java.lang.String"))
        {
          String fieldVal = (String)(oneField.get(this));
          properties.put(fieldName,fieldVal);
        }
      } catch (IllegalAccessException exp) // would only occur if the variable had private access
      {
        properties.put(fieldName,"");
      } catch (NullPointerException nexp)
      {
        properties.put(fieldName,"");
        MainFrame.debugOut("TimeTrackerProperties.putPropertiesFromVariables, null pointer; fieldname=" + fieldName);
      }
    }

    timeCardText = Utils.decodeFromFile(timeCardText);
    errorInfo = Utils.decodeFromFile(errorInfo);
  }

  private void readRegCode(String fileName)
  {
    File theFile = new File(fileName);
    if (!theFile.exists()) // on Windows, look for the file in the old location
    {
      if (!InerTrak.IS_WINDOWS) return;
      File oldFile = new File(".." + File.separator + "inertrak" + File.separator + fileName);
      if (!oldFile.exists()) return;
      oldFile.renameTo(theFile); // let's move the regfile over
    }
    try
    {
      ObjectInputStream inStream = new ObjectInputStream(new FileInputStream(theFile));
      Storage storage = new Storage();
      storage.prefix       = (String)  (inStream.readObject());
      storage.computerCode = (String)  (inStream.readObject());
      storage.userCode     = (String)  (inStream.readObject());
      inStream.close();
      if (storage != null)
      {
        computerRegCode = storage.computerCode;
        regCode = storage.userCode;
      }
    } catch (Exception exp)
    {
      InerTrak.logMajorError(exp, "TTP.rRC" ,this); // log it; we'll fall back to unregistered
    }
  }

  private void saveRegCode()
  {
    Storage storage = new Storage();
    storage.computerCode = computerRegCode;
    storage.userCode     = regCode;
    File theFile = new File(STORAGE_FILE_NAME);
    if (theFile.exists()) theFile.delete();
    try
    {
      ObjectOutputStream outStream = new ObjectOutputStream(new FileOutputStream(theFile));
      outStream.writeObject(storage.prefix);
      outStream.writeObject(storage.computerCode);
      outStream.writeObject(storage.userCode);
      outStream.close();
    } catch (Exception exp)
    {
      // no need to do anything about this
    }
  }

  void savePropertiesFile()
  {
    version = "3.5.7";

    MainFrame.debugOut("savePropertiesFile, PROPERTIES_FILE_PATH_NAME=" + PROPERTIES_FILE_PATH_NAME);
    putPropertiesFromVariables();
    try
    {
      File bakPropFile = new File(PROPERTIES_FILE_PATH_NAME + ".bak");
      if (bakPropFile.exists()) bakPropFile.delete();
      File curPropFile = new File(PROPERTIES_FILE_PATH_NAME);
      if (curPropFile.exists()) curPropFile.renameTo(bakPropFile);

      File newPropFile = new File(PROPERTIES_FILE_PATH_NAME);
      FileOutputStream outStream = new FileOutputStream(newPropFile);
      try
      {
        properties.store(outStream, "InerTrak Properties - automatically generated, do not edit");
      } finally
      {
        outStream.close();
      }
    } catch (IOException exp)
    {
      InerTrak.logMajorError(exp, "TTP.sP" ,this);
    }
  }

  public String toString()
  {
    putPropertiesFromVariables();

    StringBuffer buf = new StringBuffer();
    Enumeration e = properties.propertyNames();
    while (e.hasMoreElements())
    {
      String key   = (String)e.nextElement();
      if (!"regCode".equals(key))
      {
        String value = properties.getProperty(key);
        buf.append(key + "=" + value + "\n");
      }
    }
    return buf.toString();
  }

  private static class Storage implements Serializable
  {
    int    count        = 0;
    String prefix       = " ";
    String computerCode = " ";
    String userCode     = " ";
  }
}

package com.jalrilia.ttdesk;

import com.apple.mrj.MRJApplicationUtils;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileSystemView;

/**
 * The main application class for "InerTrak", a time tracking program.
 */
public final class InerTrak
{
    /** 
     * If IS_INERTRAK_SERVER is set to true, then this application will
     * become the Server application.
     */
    final static boolean IS_INERTRAK_SERVER = false;

    /** 
     * If IS_INERTRAK_LITE is set to true, then this application will
     * become the Lite Client application.
     */
    final static boolean IS_INERTRAK_LITE = false;

    /**
     * This constant will only be true if the previous two flags are false.
     * It will create the standalone desktop application.
     */
    final static boolean IS_INERTRAK_FULL =
		!IS_INERTRAK_SERVER && !IS_INERTRAK_LITE;

    /**
     * Each product has a display name and a lower-case name. The lower-case name is used in file
     * names such as the error log.
     */
    final static String BASIC_APP_NAME = "InerTrak";	
    final static String BASIC_APP_NAME_LC = "inertrak";
    final static String SERVER_APP_NAME = "InerTrak ES";
    final static String SERVER_APP_NAME_LC = "inertrak_es";
    final static String LITE_APP_NAME = "InerTrakConnect";
    final static String LITE_APP_NAME_LC = "inertrakConnect";

    /** What this app calls itself in dialogs, etc. */
    final static String APPLICATION_NAME = IS_INERTRAK_SERVER ? SERVER_APP_NAME : 
		IS_INERTRAK_LITE ? LITE_APP_NAME : BASIC_APP_NAME;

    /** 
     * Lower-case form of the application name.
     */
    final static String APPLICATION_NAME_LC = IS_INERTRAK_SERVER  ? SERVER_APP_NAME_LC : 
		IS_INERTRAK_LITE ? LITE_APP_NAME_LC : BASIC_APP_NAME_LC;

    /**
     * These flags are assigned only in the static block. They can be read from any static context
     * once the class is initialized.
     */
    static boolean IS_MAC;		// set in the static block from "os.name"
    static boolean IS_MAC_OSX;	// set in the static block from "os.name"
    static boolean IS_WINDOWS;	// set in the static block from "os.name"
    static boolean IS_OLD_WINDOWS;		// uses Documents and Settings in home dir
    static boolean IS_WINDOWS_VISTA;	// Windows Vista

    /** Constant true if this application is running under Java 1.3. */
    final static boolean IS_JAVA_1_3;

    /** Constant true if this application is running under Java 1.4. */
    final static boolean IS_JAVA_1_4;

    /** Constant true if this application is running under Java 1.5. */
    final static boolean IS_JAVA_1_5;

    /** Constant for running Java version. */
    final static String JAVA_VERSION;

    /** 
     * Equivalent to the <CODE>line.separator</CODE> system property - 
     * this is the line separator for the platform that we are running on.
     */
    final static String LINE_SEPARATOR;

    /** 
     * FileSystemView object that is used for various Operating System
     * specific tasks.
     */
    final static FileSystemView FSV = FileSystemView.getFileSystemView();

    /**
     * The hour glass cursor.
     */
    final static Cursor WAIT_CURSOR = 
		Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);

    /**
     * The default cursor, used to restore the cursor after a wait
     * cursor loop.
     */
    final static Cursor DEFAULT_CURSOR =
		Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	/**
	Base value for the font sizes below.
	*/
	final static float HEADER_FONT_SIZE = 11f;

    /** Small sans serif font. */
    final static Font SMALL_FONT =
		new Font("SansSerif", Font.PLAIN, (int)(HEADER_FONT_SIZE-2));

    /** Helvetica font for tables on OS nonMac or OS Mac Java 1.3. */
    static Font TABLE_FONT =
		new Font("Helvetica", Font.PLAIN, (int)HEADER_FONT_SIZE - 1);

    /** 
     * Small Sans Serif font used for headers.
     */
    final static Font HEADER_FONT =
		new Font("SansSerif", Font.PLAIN, (int)HEADER_FONT_SIZE);

    /** Same font but size 12 instead of 11. */
    final static Font HEADER_FONT12 =
		new Font("SansSerif", Font.PLAIN, (int)HEADER_FONT_SIZE + 1);

    /** Monospace font - similar to courier - size 11f. */
    static Font FIELD_FONT =
		new Font("Monospaced", Font.PLAIN, (int)HEADER_FONT_SIZE);

    /** An empty border that simply pushes components 5 pixels away from
     * the left-hand side of its containing component. */
    final static EmptyBorder LEFT_PAD_BORDER =
		new EmptyBorder(0, 5, 0, 0);

    /** An empty border that simply pushes components 5 pixels away from
     * the right-hand side of its containing component. */
    final static EmptyBorder RIGHT_PAD_BORDER =
		new EmptyBorder(0, 0, 0, 5);

    /** Border that draws a line above and pads with 4 pixels of blank
     * on the left. */
    final static CompoundBorder LEFT_PAD_TOP_LINE_BORDER = 
		new CompoundBorder(new SimpleLineBorder(), new EmptyBorder(0, 4, 0, 0));

    /** Border that draws a line above and pads with 4 pixels of blank
     * on the right. */
    final static CompoundBorder RIGHT_PAD_TOP_LINE_BORDER =
		new CompoundBorder(new SimpleLineBorder(), new EmptyBorder(0, 0, 0, 4));

    /**
     * Computed once at class load. USER_NAME is trimmed, and USER_NAME_LC is its lower-case copy.
     */
    final static String COMPUTER_NAME;				// value of this machine's host name
    final static String USER_NAME;					// value of "user.name" property
    final static String USER_NAME_LC;

	static MainFrame mainFrame;

	/**
	Directory that this program was executed from.
	*/
    final private static String PROG_FILE_DIR;
	/**
	Directory that user properties and user data should be kept in.
	*/
	final private static String USER_HOME_DIR;
	/**
	Windows APPDATA directory, or null if it is not available.
	*/
	private static String USER_APPDATA_DIR = null;

    /** Minimum time that the splash screen is displayed. */
    private final static long MIN_SPLASH_TIME = 2000;

    /**
     * Assigned only in the constructor. Until then, putOnClipboard fails and returns false.
     */
    private static Toolkit awtToolkit;

    /*
     * Initialize static fields.
     */
    static
    {
		// Get system properties
        Properties props = System.getProperties();
        // Version flags are prefix matches, so "1.4.2_05" sets only IS_JAVA_1_4. A later version
        // leaves all three false.
        JAVA_VERSION = props.getProperty("java.version");
        IS_JAVA_1_3 = JAVA_VERSION.startsWith("1.3");
        IS_JAVA_1_4 = JAVA_VERSION.startsWith("1.4");
		IS_JAVA_1_5 = JAVA_VERSION.startsWith("1.5");

        LINE_SEPARATOR = props.getProperty("line.separator");
        PROG_FILE_DIR = props.getProperty("user.dir");
		USER_HOME_DIR = props.getProperty("user.home");
		USER_NAME = props.getProperty("user.name").trim();
		USER_NAME_LC = USER_NAME.toLowerCase();
        // This must come after USER_HOME_DIR and PROG_FILE_DIR are set. A lookup failure calls
        // logMajorError, which writes its file under getHomeDir().
        COMPUTER_NAME = getComputerName();

        String osName = props.getProperty("os.name");
		// in very unlikely case where "os.name" property doesn't exist...
        if (osName == null)
            osName = "?";

        // Figure out if we're running on a Macintosh.
        if (osName.indexOf("Mac") != -1)
        {
            IS_MAC = true;
            IS_MAC_OSX = true;
            IS_WINDOWS = false;
            IS_OLD_WINDOWS = false;
            IS_WINDOWS_VISTA = false;
        } 
		else
		{
            IS_MAC = false;
			IS_MAC_OSX = false;
            if (osName.indexOf("Windows") != -1)
			{
                IS_WINDOWS = true;
				// Decided from the home path, not from os.name, so a home under "Documents and
				// Settings" sets this.
				IS_OLD_WINDOWS = USER_HOME_DIR.indexOf("Documents and Settings") > -1;
                IS_WINDOWS_VISTA = osName.toLowerCase().indexOf("vista") > -1;
				// On Java 1.4, System.getenv throws an Error, so Throwable is caught.
				// USER_APPDATA_DIR then stays null.
				try
				{
	                USER_APPDATA_DIR = System.getenv("APPDATA");
				}
				catch (Throwable th) { /* nothing */ }
			}
			else
			{
				IS_WINDOWS = false;
				IS_OLD_WINDOWS = false;
   		        IS_WINDOWS_VISTA = false;
            }
        }

		MainFrame.debugOut("osName=" + osName);
        MainFrame.debugOut("COMPUTER_NAME   =" + COMPUTER_NAME);
        MainFrame.debugOut("JAVA_VERSION    =" + JAVA_VERSION);
        MainFrame.debugOut("PROG_FILE_DIR   =" + PROG_FILE_DIR);
        MainFrame.debugOut("USER_HOME_DIR   =" + USER_HOME_DIR);
		MainFrame.debugOut("IS_WINDOWS      =" + IS_WINDOWS);
		MainFrame.debugOut("IS_OLD_WINDOWS  =" + IS_OLD_WINDOWS);
		MainFrame.debugOut("IS_WINDOWS_VISTA=" + IS_WINDOWS_VISTA);
		MainFrame.debugOut("USER_APPDATA_DIR=" + USER_APPDATA_DIR);
    }

    /**
     * The InerTrak application that has a splash screen,
     * main screen, etc.
     */
    InerTrak()
    {
        // Font changes must happen before MainFrame is built, because InerTrakTable reads
        // TABLE_FONT when it is constructed.
        if (IS_MAC_OSX)
        {
            FIELD_FONT = new Font("Monospaced", Font.BOLD, (int)HEADER_FONT_SIZE);
			// Java 1.3 on Mac uses the older screen menu bar property; later versions use the
			// apple.laf one. Either must be set before the first frame is created.
			if (IS_JAVA_1_3)
				System.setProperty("com.apple.macos.useScreenMenuBar", "true");
			else
			{
				TABLE_FONT =
					new Font("Helvetica", Font.PLAIN, (int)HEADER_FONT_SIZE);
				System.setProperty("apple.laf.useScreenMenuBar", "true");
			}
        }

		if (IS_WINDOWS)
		{
			// If the reply is 4321, the process exits through myExit before the tray icon or any
			// window is created.
			long result =
				WindowsTrayIcon.sendWindowsMessage(InerTrak.APPLICATION_NAME, 1234);
			if (result == 4321)
				myExit();

			WindowsTrayIcon.initTrayIcon(InerTrak.APPLICATION_NAME);
		}

		TimeTrackerData ttData = TimeTrackerData.getInstance();

		awtToolkit = Toolkit.getDefaultToolkit();
        // screenSize stays null if the toolkit cannot report it, and SplashScreen receives null.
        Dimension screenSize = null;
        try
        {
        	screenSize = awtToolkit.getScreenSize();
        }
        catch (Exception exp)
        {
            // just ignore it
        }

        // Both statics must be set before getInstance creates the splash screen.
        SplashScreen.setScreenSize(screenSize);
        SplashScreen.setTTData(ttData);
        final SplashScreen splashScreen =
			SplashScreen.getInstance(null);
        splashScreen.setVisible(true);

        // Timing starts after the splash is visible, so MIN_SPLASH_TIME counts display time.
        final long startTime = System.currentTimeMillis();

        mainFrame = new MainFrame();
		splashScreen.incrementProgress("1");
		mainFrame.initComponents(ttData, splashScreen);
		splashScreen.incrementProgress("2");
		mainFrame.initData(splashScreen);
		// The splash is given its parent only after initData has finished.
		splashScreen.setParentFrame(mainFrame);

		if (IS_MAC)
		{
	        // Handlers are registered only after mainFrame exists, since the prefs and quit
	        // handlers use it.
	        MRJApplicationUtils.registerAboutHandler(splashScreen);
			MRJApplicationUtils.registerPrefsHandler(mainFrame);
			MRJApplicationUtils.registerQuitHandler(mainFrame);
		}

		splashScreen.incrementProgress("20");
		splashScreen.enableOk();

        // Only when registered does the splash hide automatically, after at least MIN_SPLASH_TIME.
        // If startup took 700 ms, it sleeps 1300 ms. Otherwise the constructor returns with the
        // splash still showing.
        if (ttData.getProperties().isRegistered())
        {
            long elapsedTime = System.currentTimeMillis() - startTime;
        	if (elapsedTime < MIN_SPLASH_TIME)
            	mySleep(MIN_SPLASH_TIME - elapsedTime);
	        splashScreen.setVisible(false);
			showMainScreen();
        }
    }

	/**
	 * Null until the constructor has created the frame.
	 */
	static MainFrame getMainFrame()
	{
		return mainFrame;
	}

    /**
     * @return The name of this computer, or "unknown" if we can't
     *  access it.
     */
    static String getComputerName()
    {
		// ".local" and everything after it are dropped, so "office.local" becomes "office" and
		// "host.localdomain" becomes "host". A name starting with ".local" is kept whole, because
		// dotPos must be greater than 0.
		String computerName;
        try
        {
            InetAddress address = InetAddress.getLocalHost();
            computerName = address.getHostName();
			// remove the suffix '.local' and anything that follows it
			int dotPos = computerName.indexOf(".local");
			if (dotPos > 0)
				computerName = computerName.substring(0, dotPos);
        }
        catch (Exception exp)
        {
            logMajorError(exp, "IT.gCN");
			computerName = "unknown";
		}
		return computerName;
    }

    /**
	@return The IP address of this computer, or "unknown" if we can't
	 determine it.
	*/
    static String getIpAddress()
    {
        // Only UnknownHostException is caught. Any other exception reaches the caller.
        try
        {
            InetAddress address = InetAddress.getLocalHost();
            return address.getHostAddress();
        }
        catch (UnknownHostException exp)
        {
            logMajorError(exp, "IT.gIA");
			return "unknown";
		}
    }

	/**
	 * Prefers the user's home, then the program directory.
	 */
	static String getHomeDir()
	{
		if (USER_HOME_DIR != null && USER_HOME_DIR.length() > 0)
			return USER_HOME_DIR;
		if (PROG_FILE_DIR != null && PROG_FILE_DIR.length() > 0)
			return PROG_FILE_DIR;
		return "";
	}

	/**
	 * Null off Windows, or when APPDATA could not be read.
	 */
	static String getAppDataDir()
	{
		return USER_APPDATA_DIR;
	}

    /**
	@return The directory that the Time Tracker program is running from.
	*/
    static String getProgFileDir()
    {
		return PROG_FILE_DIR;
	}

    /**
	@return The directory where preformatted reports (template files) are stored.
	*/
    static String getTemplatesDir()
    {
		// Resolved against the directory the program was started from, not the user's home.
		return PROG_FILE_DIR + File.separator + "templates";
	}

    /**
	@return The extension to use for text files that are saved by this app.
	*/
    static String getTextFileExtension()
    {
		// Anything that is neither Mac nor Windows counts as Unix, including an unknown os.name.
		if (isUnix())
			return ".text";
		return ".txt";
	}

	/**
	@return The path (dir) that the specified file is in or the program dir if
	 inFile == null or inFile is not valid filename.
	*/
	static String getPathOf(String inFile)
	{
		// The parent is returned only if it exists on disk. A bare file name has no parent, so it
		// falls back to the program directory.
		if (inFile != null && inFile.length() > 0)
		{
			File testFile = new File(inFile);
			if (testFile.getParent() != null)
			{
				File parentFile = new File(testFile.getParent());
				if (parentFile.exists())
					return parentFile.getAbsolutePath();
			}
		}
		return getProgFileDir();
	}

	static boolean isUnix()
	{
		return !IS_MAC && !IS_WINDOWS;
	}

    /**
     * Place the given string onto the system clipboard.
     *
	@param	str	The String to place on the system clipboard.
     */
    static boolean putOnClipboard(String str)
    {
        try
        {
            // The selection is also its own clipboard owner. Any failure, including a null
            // toolkit, returns false.
            Clipboard clipboard = awtToolkit.getSystemClipboard();
            StringSelection strSelection = new StringSelection(str);
            clipboard.setContents(strSelection, strSelection);
			return true;
        }
        catch (Exception exp) { /* ignore failures silently */ }
		return false;
    }

    /**
     * Dump all system properties to given PrintWriter.
     */
    private static void showSystemProperties(PrintWriter out)
    {
        Properties props = System.getProperties();

        // Get an enumeration of all system properties
        Enumeration e = props.propertyNames();

        // Keys are printed in enumeration order, one "key=value" per line.
        while (e.hasMoreElements())
        {
            String key = (String)e.nextElement();
            // skip these properties... they just take up too much room
            if (key.startsWith("awt.font") || key.indexOf("FontList") != -1)
                continue;

            String value = props.getProperty(key);
            out.println(key + "=" + value);
        }
    }



    /**
     * Wrapper for Thread.sleep() which just ignores any
     * InterruptedException thrown.
     */
    static void mySleep(long time)
    {
        try
        {
            Thread.sleep(time);
        }
        catch (InterruptedException exp) { /* just ignore it */ }
    }

    static void showMainScreen()
    {
        // A splash that was not acknowledged ends the program instead of showing the main frame.
        if (SplashScreen.isOkToProceed())
        {
            mainFrame.setVisible(true);
			mainFrame.startServer();
        }
        else
            myExit();
    }

    /**
     * Always exits with status 0. Tray icon cleanup failures are ignored so that exit still
     * happens.
     */
    static void myExit()
    {
		if (IS_WINDOWS)
		{
			try
			{
				WindowsTrayIcon.cleanUp();
			}
			catch (Throwable exp) { /* ignore */ }
		}

		System.exit(0);
    }

    static void logMajorError(Throwable th, String whichMethod)
    {
		logMajorError(th, whichMethod, null);
	}

    static void logMajorError(Throwable th, String whichMethod,
		Object object)
    {
        // Each reporting step has its own guard, so a failure in one still lets the others run.
        try
        {
            th.printStackTrace();
		}
		catch (Throwable thr) { /* nothing */ }

        PrintWriter printer = null;
		String errFilePath = "";
        try
        {
            // Always the same file name in the home directory, for example "inertrak_error.txt".
            // FileWriter truncates it, so only the latest error is kept.
            String errFileName = APPLICATION_NAME_LC + "_error.txt";
            File errFile = new File(getHomeDir(), errFileName).getAbsoluteFile();
			errFilePath = errFile.getAbsolutePath();
            printer = new PrintWriter(new FileWriter(errFile));
            printer.println("An unexpected error occurred in " +
				APPLICATION_NAME + " " + "3.5.7" +
                " on " + (new Date()));
            printer.println("Please report this problem to support@helpdesk.example and include");
            printer.println("the entire contents of this file.");
            printer.println();
            printer.println("Caught in: " + whichMethod);
            th.printStackTrace(printer);
            printer.println();
            // mainFrame is null during class initialization and early construction, so the
            // properties are skipped then.
            if (mainFrame != null)
            {
                mainFrame.dumpTtProps(printer);
            }
            printer.println("-----");
            showSystemProperties(printer);
            printer.println("-----");
			// object may be null, which prints "null". Nested arrays are indented in steps of 4.
			dumpObject(object, printer, 4);
        }
        catch (Throwable thr)
        {
            thr.printStackTrace();
            if (printer != null)
                thr.printStackTrace(printer);
        }
        finally
        {
            if (printer != null)
                printer.close();
        }

		String errStr =
			"An unexpected errror has occurred. Please report this\n" +
			"to support@helpdesk.example. A file called\n" +
			errFilePath + "\n" +
			"has been created containing the details of the error.\n" +
			"Please include that file in your email,\n" +
			"and tell us as much as you can about what\n" +
			"you were doing at the time.\n" +
			"We apologize for the inconvenience.\n";

		System.err.println(errStr);

        try
        {
            // This may fail if the GUI is not available yet. The message has already gone to
            // System.err.
            MainFrame.showUserError(errStr, "Unexpected error");
        }
		catch (Throwable thr) { /* ignore - already called stack trace */ }
    }

	/**
	Runtime introspection utility that dumps the fields of the given object
	 (skipping static final, Swing and TimeTrackerProperties fields) to the
	 given printer with the desired indentation level.
	*/
    private static void dumpObject(
        Object object,
        PrintWriter printer,
		int indent)
    {
		// Only fields declared by the object's own class are listed, not inherited ones. Non-array
		// field values are printed with toString, not recursed into. Any exception stops the dump
		// silently, so output may be cut short.
		Package swingPackage = JLabel.class.getPackage();
        if (object == null)
        {
            printer.print("null");
            return;
        }

        try
        {
			Class classObject = object.getClass();
			if (classObject.isArray())
			{
				// Arrays of Swing types print only their component type name. Primitive arrays
				// have no package and are printed in full.
				if (swingPackage.equals(
					classObject.getComponentType().getPackage()))
				{
					printer.print("[" +
						classObject.getComponentType().getName() + "]");
					return;
				}
				printer.print("[");
				for (int idx = 0; idx < Array.getLength(object); ++idx)
				{
					if (idx > 0)
						printer.print(", ");
					Object value = Array.get(object, idx);
					if (value == null)
						printer.print("null");
					else if (value.getClass().isArray())
						dumpObject(value, printer, indent + 4);
					else
						printer.print(value);
				}
				printer.print("]");
			}
			else
			{
				printer.print(classObject.getName());
				printer.print("{");
				Field[] fields = classObject.getDeclaredFields();
				for (int idx = 0; idx < fields.length; ++idx)
				{
					Field field = fields[idx];
					Class fieldType = field.getType();
					if (field != null &&
						!fieldType.equals(TimeTrackerProperties.class) &&
						!swingPackage.equals(fieldType.getPackage()) &&
						!(Modifier.isFinal(field.getModifiers()) &&
							Modifier.isStatic(field.getModifiers())))
					{
						printer.println();
						for (int jdx = 0; jdx < indent; ++jdx)
							printer.print(" ");
						// Needed to read private fields.
						field.setAccessible(true);
						printer.print(field.getName());
						printer.print("=");
						Object value = field.get(object);
						if (value == null)
							printer.print("null");
						else if (value.getClass().isArray())
							dumpObject(value, printer, indent + 4);
						else
							printer.print(value);
					}
				}
				printer.println("\n}-----");
			}
        }
        catch (Throwable t) {}
    }

    /**
     * Any Throwable during startup is written to the error file and shown to the user.
     */
    public static void main (String[] args)
    {
        try
        {
            new InerTrak();
        }
        catch (Throwable th)
        {
            logMajorError(th, "main");
        }
    }
}

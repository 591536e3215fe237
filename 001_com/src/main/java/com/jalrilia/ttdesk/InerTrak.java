/*
 * Starts the desktop application and holds process-wide state. The static initializer reads system
 * properties once to fix the Java version flags, OS flags, user and host names, directories and
 * shared fonts, borders and cursors. The constructor then sets the menu-bar properties on Mac and,
 * on Windows, checks for a running instance. It shows the EvaluationWindow splash, builds and
 * loads the MainFrame, and may switch straight to the main window. Error reporting writes a log
 * file with the stack trace, main-frame settings, system properties and a reflective dump of a
 * state object, then shows the message in a dialog.
 */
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

import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileSystemView;

//------------------------------------------------------------------------------
//	InerTrak
//------------------------------------------------------------------------------
public final class InerTrak {

	static final boolean debugEnabled = true;
	static final boolean caseSensitive = false;
	static final boolean flagEnabled = true;

	static final String appName = "InerTrak";
	static final String appNameLower = "inertrak";

	static final String appTitleEs = "InerTrak ES";
	static final String appFolderEs = "inertrak_es";
	static final String connectServiceName = "InerTrakConnect";
	static final String connectFolderName = "inertrakConnect";

	/**
	 * Assigned appTitleEs in the static initializer, and used as the product name in the error-log
	 * header.
	 */
	static final String productTitle;

	static final String productFolder;

	/**
	 * The OS flags are set only in the static initializer, from os.name, and are read by the
	 * constructor, isUnixLike and exitApp.
	 */
	static boolean onMacOs = false;

	static boolean useMacMenuBar = false;

	static boolean onWindows = false;
	static boolean inDocumentsAndSettings = false;

	/**
	 * These are prefix tests on java.version: "1.4.2_19" sets only java14, while "1.6.0" or "17"
	 * leaves all three false.
	 */
	static final boolean java13;
	static final boolean java14;
	static final boolean java15;
	static final String javaVersion;
	static final String lineSeparator;

	static final FileSystemView fileSystemView;
	static final Cursor busyCursor;
	static final Cursor defaultCursor;

	static final float fontSize = 11.0f;
	static final Font smallFont = new Font("SansSerif", Font.PLAIN, 9);
	/**
	 * Not final because the constructor swaps in an 11-point version when the Mac screen menu bar
	 * is used on Java other than 1.3; monoFont becomes bold there too.
	 */
	static Font helveticaFont = new Font("Helvetica", Font.PLAIN, 10);
	static final Font labelFont = new Font("SansSerif", Font.PLAIN, 11);
	static final Font titleFont = new Font("SansSerif", Font.PLAIN, 12);
	static Font monoFont = new Font("Monospaced", Font.PLAIN, 11);

	static final EmptyBorder leftPadBorder = new EmptyBorder(0, 5, 0, 0);
	static final EmptyBorder rightPadBorder = new EmptyBorder(0, 0, 0, 5);

	static final CompoundBorder leftCompoundBorder = new CompoundBorder(
			new SimpleLineBorder(), new EmptyBorder(0, 4, 0, 0));
	static final CompoundBorder rightCompoundBorder = new CompoundBorder(
			new SimpleLineBorder(), new EmptyBorder(0, 0, 0, 4));

	static final String hostName;
	static final String userName;
	static final String userNameLower;
	/**
	 * Stays null until the constructor builds the main frame, and reportErrorWithState checks for
	 * null before dumping settings.
	 */
	static MainFrame mainFrame = null;

	private final static String userDir;
	private final static String userHome;
	/**
	 * Stays null except on Windows with APPDATA set; the Throwable catch also leaves it null if
	 * the lookup fails.
	 */
	private static String appDataDir = null;

	private final static long splashMinMillis = 2000;

	/**
	 * Assigned in the constructor, so copyToClipboard called before that hits a
	 * NullPointerException, catches it and returns false.
	 */
	private static Toolkit toolkit;

	/**
	 * Both are loaded lazily by dumpObject on first use and then reused.
	 */
	static Class jLabelClass;
	static Class timeTrackerPropsClass;

	static {
		productTitle = appTitleEs;

		productFolder = appFolderEs;

		Properties properties = System.getProperties();

		javaVersion = properties.getProperty("java.version");

		java13 = javaVersion.startsWith("1.3");
		java14 = javaVersion.startsWith("1.4");
		java15 = javaVersion.startsWith("1.5");

		lineSeparator = properties.getProperty("line.separator");
		fileSystemView = FileSystemView.getFileSystemView();

		busyCursor = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
		defaultCursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

		// e.g. C:\Java\Examples
		userDir = properties.getProperty("user.dir");

		// e.g. C:\Documents and Settings\Registered User
		userHome = properties.getProperty("user.home");
		userName = properties.getProperty("user.name").trim();
		userNameLower = userName.toLowerCase();
		// Runs after userHome and userDir are assigned, so an error report raised here can still
		// place its log file in the user's directory.
		hostName = computeHostName();

		String osNameProperty = properties.getProperty("os.name");
		if (osNameProperty == null) {
			// The "?" placeholder matches neither check below, so an absent os.name is treated as
			// Unix-like.
			osNameProperty = "?";
		}

		// Mac is tested before Windows, and the Windows branch alone can set
		// inDocumentsAndSettings or appDataDir.
		if (osNameProperty.indexOf("Mac") != -1) {
			onWindows = false;
			onMacOs = true;
			useMacMenuBar = true;
			inDocumentsAndSettings = false;
		} else {
			onMacOs = false;
			useMacMenuBar = false;

			if (osNameProperty.indexOf("Windows") != -1) {
				onWindows = true;
				// For example, "C:\Documents and Settings\Registered User" gives true and
				// "C:\Users\reg" gives false.
				inDocumentsAndSettings = userHome
						.indexOf("Documents and Settings") > -1;

				try {
					appDataDir = System.getenv("APPDATA");
				} catch (Throwable th) {
					// Ignore
				}
			} else {
				onWindows = false;
				inDocumentsAndSettings = false;
			}
		}
	}

	InerTrak() {
		// The screen-menu-bar property is set before any window is created below; Java 1.3 gets
		// the older property name.
		if (useMacMenuBar) {
			monoFont = new Font("Monospaced", Font.BOLD, 11);

			if (java13) {
				System.setProperty("com.apple.macos.useScreenMenuBar", "true");
			} else {
				helveticaFont = new Font("Helvetica", Font.PLAIN, 11);
				System.setProperty("apple.laf.useScreenMenuBar", "true");
			}
		}

		// The single-instance check runs only on Windows and before any window appears; when it
		// detects another instance, exitApp ends the process and initTrayIcon is never reached.
		boolean trayIconRequired = onWindows;

		if (trayIconRequired) {
			if (WindowsTrayIcon.sendWindowsMessage(appName, 1234) == 4321) {
				// Another invocation is already
				// running
				exitApp();
			}
			// Initialize the tray icon
			WindowsTrayIcon.initTrayIcon(appName);
		}

		// The same model instance is handed to both the splash and the main frame.
		ProjectTableModel projectTableModel = ProjectTableModel.getInstance();

		toolkit = Toolkit.getDefaultToolkit();
		Dimension screenSize = null;
		try {
			// If the screen size cannot be read, screenSize stays null and is passed to
			// setParentSize that way.
			screenSize = toolkit.getScreenSize();
		} catch (Exception ex) {
			// Ignore
		}

		EvaluationWindow.setParentSize(screenSize);
		EvaluationWindow.initialize(projectTableModel);

		EvaluationWindow evaluationWindow = EvaluationWindow
				.getInstance(null);
		evaluationWindow.setVisible(true);

		// Timing starts once the splash is visible, so the minimum splash time below counts from
		// that point.
		long startMillis = System.currentTimeMillis();
		mainFrame = new MainFrame();

		evaluationWindow.incrementProgress("1");
		mainFrame.initialize(projectTableModel, evaluationWindow);

		evaluationWindow.incrementProgress("2");
		mainFrame.loadData(evaluationWindow);
		//
		// Both the splash and the main windows
		// are now created
		//
		evaluationWindow.setOwner(mainFrame);

		if (onMacOs) {
			// On Mac, About goes to the splash window, while Preferences and Quit go to the main
			// frame.
			MRJApplicationUtils.registerAboutHandler(evaluationWindow);
			MRJApplicationUtils.registerPrefsHandler(mainFrame);
			MRJApplicationUtils.registerQuitHandler(mainFrame);
		}

		evaluationWindow.incrementProgress("20");
		evaluationWindow.enableButtons();

		// With auto start, the splash stays up for at least splashMinMillis in total: a load
		// taking 600 ms sleeps for 1400 ms. Without it, the splash stays visible with enabled
		// buttons and the main window is not shown here.
		if (projectTableModel.getProperties().isAutoStart()) {
			long elapsedMillis = System.currentTimeMillis() - startMillis;
			if (elapsedMillis < splashMinMillis) {
				sleepMillis(splashMinMillis - elapsedMillis);
			}

			evaluationWindow.setVisible(false);
			showMainWindow();
		}
	}

	static MainFrame getMainFrame() {
		return mainFrame;
	}

	static String computeHostName() {
		String localHostName = null;
		try {
			localHostName = InetAddress.getLocalHost().getHostName();
			// Everything from the first ".local" onward is cut, so "office-mac.local" and
			// "host.localdomain" become "office-mac" and "host"; pos > 0 keeps a name that begins
			// with ".local".
			int pos = localHostName.indexOf(".local");
			if (pos > 0) {
				// Remove .local suffix
				localHostName = localHostName.substring(0, pos);
			}
		} catch (Exception e) {
			InerTrak.reportError(e, "IT.gCN");
			localHostName = "unknown";
		}

		return localHostName;
	}

	/**
	 * Returns the textual address of the local host, or "unknown" after reporting the lookup
	 * failure.
	 */
	static String computeHostAddress() {
		try {
			return InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {
			InerTrak.reportError(e, "IT.gIA");
			return "unknown";
		}
	}

	/**
	 * Falls back from user.home to user.dir and then to an empty string, treating an empty
	 * property the same as a missing one.
	 */
	static String getUserDirectory() {
		if (userHome != null && userHome.length() > 0) {
			return userHome;
		} else if (userDir != null && userDir.length() > 0) {
			return userDir;
		} else {
			return "";
		}
	}

	static String getAppDataDir() {
		return appDataDir;
	}

	static String getUserDir() {
		return userDir;
	}

	/**
	 * The templates live under the working directory, not under the home directory.
	 */
	static String getTemplatesDir() {
		return userDir + File.separator + "templates";
	}

	static String getFileExtension() {
		return isUnixLike() ? ".text" : ".txt";
	}

	/**
	 * For "/home/a/notes.txt" with /home/a present, returns "/home/a"; for a bare "notes.txt", an
	 * empty or null path, or a missing parent, returns user.dir.
	 */
	static String resolveParentDir(String sourceFilePath) {
		if (sourceFilePath != null && sourceFilePath.length() > 0) {
			File sourceFile = new File(sourceFilePath);
			String parentPath = sourceFile.getParent();
			if (parentPath != null) {
				File parentDirFile = new File(parentPath);
				if (parentDirFile.exists()) {
					return parentDirFile.getAbsolutePath();
				}
			}
		}
		return getUserDir();
	}

	static boolean isUnixLike() {
		return !onMacOs && !onWindows;
	}

	static boolean copyToClipboard(String s) {
		try {
			Clipboard clipboard = toolkit.getSystemClipboard();
			StringSelection contents = new StringSelection(s);
			// The StringSelection serves as both contents and clipboard owner; any exception, such
			// as an unavailable clipboard, yields false.
			clipboard.setContents(contents, contents);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void dumpSystemProperties(PrintWriter writer) {
		Properties properties = System.getProperties();
		for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			// Skips font-related keys; the order of the lines follows the Properties enumeration,
			// which is not sorted.
			if (!key.startsWith("awt.font") && key.indexOf("FontList") == -1) {
				String value = properties.getProperty(key);
				writer.println(key + "=" + value);
			}
		}
	}

	static void sleepMillis(long n) {
		try {
			// An interrupt ends the sleep early and is swallowed, and the thread's interrupt flag
			// is left cleared.
			Thread.sleep(n);
		} catch (InterruptedException e) {
			// Ignore
		}
	}

	static void showMainWindow() {
		// When EvaluationWindow.canRun() returns false, the application exits instead of showing
		// the main frame.
		if (EvaluationWindow.canRun()) {
			mainFrame.setVisible(true);
			mainFrame.refresh();
		}
		else {
			exitApp();
		}
	}

	static void exitApp() {
		if (onWindows) {
			try {
				// Tray cleanup errors are ignored so that System.exit always runs; the exit status
				// is 0 on every path.
				WindowsTrayIcon.cleanUp();
			} catch (Throwable th) {
				// Ignore
			}
		}

		System.exit(0);
	}

	static void reportError(Throwable th, String s) {
		reportErrorWithState(th, s, null);
	}

	/**
	 * Prints the trace to stderr, overwrites inertrak_error.txt in getUserDirectory, then shows
	 * the message on stderr and in a dialog. A failure while writing is printed and also written
	 * into the partial log, and finally closes the writer. If the path was never computed, the
	 * message names an empty file.
	 */
	static void reportErrorWithState(Throwable th, String s, Object stateObj) {
		try {
			th.printStackTrace();
		} catch (Throwable dummy) {
			// Ignore
		}

		String logFileName = "";
		PrintWriter pw = null;

		try {
			String fileName = "inertrak_error.txt";
			// The absolute path is kept so that the user message can name the exact log location.
			File file = new File(getUserDirectory(), fileName)
					.getAbsoluteFile();
			logFileName = file.getAbsolutePath();

			pw = new PrintWriter(new FileWriter(file));
			pw.println("An unexpected error occurred in " + productTitle + " "
					+ "3.5.1" + " on " + new Date());
			pw.println("Please report this problem to support@helpdesk.example and include");
			pw.println("the entire contents of this file.");
			pw.println();
			// s is the caller's site tag, such as "IT.gCN".
			pw.println("Caught in: " + s);
			th.printStackTrace(pw);
			pw.println();

			if (mainFrame != null) {
				mainFrame.dumpSettings(pw);
			}

			pw.println("-----");
			dumpSystemProperties(pw);
			pw.println("-----");

			// Dumps the optional state object with fields indented four spaces; a null state
			// prints "null".
			dumpObject(stateObj, pw, 4);
		} catch (Throwable th2) {
			th2.printStackTrace();
			if (pw != null) {
				th2.printStackTrace(pw);
			}
		} finally {
			if (pw != null) {
				pw.close();
			}
		}

		String message = "An unexpected errror has occurred. Please report this\n"
				+ "to support@helpdesk.example. A file called\n"
				+ logFileName
				+ "\n"
				+ "has been created containing the details of the error.\n"
				+ "Please include that file in your email,\n"
				+ "and tell us as much as you can about what\n"
				+ "you were doing at the time.\n"
				+ "We apologize for the inconvenience.\n";

		System.err.println(message);

		try {
			MainFrame.showError(message, "Unexpected error");
		} catch (Throwable th2) {
			// Ignore
		}
	}

	/**
	 * Prints obj by reflection. Arrays of javax.swing types print only as "[typename]", other
	 * arrays print their elements, and nested arrays recurse with four more spaces of indent.
	 * Other objects print their class name and only the fields declared by their runtime class,
	 * not inherited ones. Any exception ends the dump silently and leaves the output partial.
	 */
	private static void dumpObject(Object obj, PrintWriter pw, int level) {
		Class clazz;
		Package swingPackage;

		if (jLabelClass == null) {
			// This call is outside the try, so a failed lookup propagates to the handler in
			// reportErrorWithState. Comparing against JLabel's package matches javax.swing itself,
			// not subpackages such as javax.swing.table.
			jLabelClass = classForName("javax.swing.JLabel");
		}
		swingPackage = jLabelClass.getPackage();

		if (obj == null) {
			pw.print("null");
			return;
		}

		try {
			clazz = obj.getClass();

			if (clazz.isArray()) {
				// Primitive component types have no package, so an int[] never matches and its
				// elements are printed.
				if (swingPackage.equals(clazz.getComponentType().getPackage())) {
					pw.print("[" + clazz.getComponentType().getName() + "]");
				} else {
					pw.print("[");
					for (int i1 = 0; i1 < Array.getLength(obj); i1++) {
						if (i1 > 0) {
							pw.print(", ");
						}
						Object obj1 = Array.get(obj, i1);
						if (obj1 == null) {
							pw.print("null");
						} else if (obj1.getClass().isArray()) {
							dumpObject(obj1, pw, level + 4);
						} else {
							pw.print(obj1);
						}
					}
					pw.print("]");
				}
			} else {
				pw.print(clazz.getName());
				pw.print("{");
				Field[] fields = clazz.getDeclaredFields();
				for (int i2 = 0; i2 < fields.length; i2++) {
					Field field = fields[i2];
					Class fieldClazz = field.getType();
					if (field != null) {
						// Fields typed as TimeTrackerProperties are skipped, because the matching
						// branch prints nothing.
						if (fieldClazz
								.equals(timeTrackerPropsClass == null ? (timeTrackerPropsClass = classForName("com.jalrilia.ttdesk.TimeTrackerProperties"))
										: timeTrackerPropsClass)) {
						} else if (!swingPackage.equals(fieldClazz
								.getPackage())) {
							// Only fields that are both static and final are left out, so a static
							// counter or an instance final field is still printed.
							if (!Modifier.isFinal(field.getModifiers())
									|| !Modifier
											.isStatic(field.getModifiers())) {
								pw.println();
								for (int i3 = 0; i3 < level; i3++) {
									pw.print(" ");
								}
								// This makes private fields readable; if access is refused, the
								// exception aborts the rest of the dump.
								field.setAccessible(true);
								pw.print(field.getName());
								pw.print("=");
								Object obj2 = field.get(obj);
								if (obj2 == null) {
									pw.print("null");
								} else if (obj2.getClass().isArray()) {
									dumpObject(obj2, pw, level + 4);
								} else {
									pw.print(obj2);
								}
							}
						}
					}
				}
				pw.println("\n}-----");
			}
		} catch (Throwable th) {
		}
	}

	public static void main(String[] args) {
		try {
			new InerTrak();
		} catch (Throwable th) {
			// Any startup failure, errors included, goes to the error report under the tag "main"
			// instead of propagating.
			reportError(th, "main");
		}
	}

	static Class classForName(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException cnfe) {
			// Turning the checked exception into an error lets callers use this method without a
			// try block.
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

}

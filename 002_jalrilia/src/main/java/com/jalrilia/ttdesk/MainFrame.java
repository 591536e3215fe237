/*
 * Builds and runs the application's main window: a tabbed pane of panels that all share one
 * TimeTrackerData object, a File and Help menu bar, two popup menus on the tab strip and, on
 * Windows, a tray icon whose popup holds start/stop items for projects. After the constructor,
 * initComponents must run before anything else, since it sets ttData and ttProps, which most other
 * methods read; initData then loads the stored data. Menu, popup and tray actions go through
 * listener fields that forward to private methods and pass any Throwable to
 * InerTrak.logMajorError. Timer changes and tab switches both arrive at stateChanged, which swaps
 * the dock or tray icons and enables printing only on PrintablePanel tabs. Static helpers give
 * other code the single frame, balanced wait-cursor calls, dialogs and an optional debug window.
 */
package com.jalrilia.ttdesk;

import com.apple.mrj.MRJPrefsHandler;
import com.apple.mrj.MRJQuitHandler;
import com.jeans.trayicon.SwingTrayPopup;
import com.jeans.trayicon.TrayIconCallback;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.BoxLayout;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * Holds the whole user interface
 *
 */
final class MainFrame extends JFrame implements
    ChangeListener, MRJQuitHandler, MRJPrefsHandler,
    TrayIconCallback
{
  // used to track window/frame state
  static final int WINDOW_ACTIVE = 1;
  /**
   * Distinct bits, so windowState can hold several flags at once; an active frame that is then
   * iconified holds 1 | 4 = 5, and deiconifying clears only the 4.
   */
  static final int WINDOW_INACTIVE = 2;
  static final int WINDOW_ICONIFIED = 4;

  static final int INITIAL_WIDTH = 1040;
  static final int INITIAL_HEIGHT = 700;
    
  /**
   * Static and package-visible so other code can test it; closeUpShopOk sets it only while its
   * auto-save and property saving run, and resets it to false both when the save is refused and
   * when closing finishes.
   */
  static boolean isInTheProcessOfClosing = false;

  /**
   * Set by the constructor to META on the Mac and CTRL elsewhere; makeMenus uses it as the
   * modifier of the Open, Save and Print shortcuts, so it is only meaningful once a MainFrame has
   * been built.
   */
  static int platformAcceleratorMask;

  // do the notification icon stuff
  static WindowsTrayIcon trayIcon = null;
  /**
   * Created on the first addToTrayPopup call rather than here; addToTrayPopup keeps it at no more
   * than 20 items.
   */
  static SwingTrayPopup swingTrayPopup = null;
  /**
   * The two 16-pixel tray images are loaded by initComponents only when not on Mac OS X; the two
   * dock images below are loaded only on Mac OS X.
   */
  static Image trayIconNormal;
  static Image trayIconRunning;

  static Image dockIconNormal;
  static Image dockIconRunning;
    
  // menu names
  private static final String MENU_NAME_BOTH = "Icon and Text";
  /**
   * These strings are both the popup item labels and the action commands that popupListener
   * compares against, so editing one text changes which style a click selects.
   */
  private static final String MENU_NAME_ICON_ONLY = "Icon Only";
  private static final String MENU_NAME_TEXT_ONLY = "Text Only";
  private static final String MENU_NAME_DATA_RECOVERY =
    "Attempt data recovery...";

    
  // used to track window/frame state
  int windowState;
    
  /**
   * The single frame, set by the constructor; the static cursor and exit helpers do nothing while
   * it is null, and the dialog helpers pass it as the parent.
   */
  private static MainFrame mainFrame = null;
  private static int numWaitCursorCalls = 0;  // balances calls to setWaitCursor
  private static final boolean debugToFile = false;
  private static boolean debugToWindow = false;      // see below

  private static PrintWriter debugWriter;
  /**
   * Created lazily by the first debugOut call that runs while debugToWindow is true.
   */
  private static JTextArea debugTextArea = null;


  /**
   * Both stay null until initComponents; ttProps is the properties object owned by ttData.
   */
  private TimeTrackerData ttData;
  private TimeTrackerProperties ttProps;
  /**
   * Tab order matters: popupMouseListener only shows its popups while one of the first three tabs
   * (index 0 to 2) is selected.
   */
  private JTabbedPane tabbedPane;

  /**
   * Both popup menus are built by makePopupMenus and shown by popupMouseListener.
   */
  private JPopupMenu dataRecoveryPopupMenu;
  private JPopupMenu buttonStylePopupMenu;
  /**
   * The three check items mirror ttProps.buttonStyle values 3, 2 and 1 in that order.
   */
  private JCheckBoxMenuItem menuItemBoth;
  private JCheckBoxMenuItem menuItemIconOnly;
  private JCheckBoxMenuItem menuItemTextOnly;
  /**
   * Kept as fields so stateChanged can enable them only while a PrintablePanel tab is showing.
   */
  private JMenuItem pageSetupMenuItem;
  private JMenuItem printMenuItem;

  private ProjectListPanel projectListPanel;
  private DateListPanel dateListPanel;
  private ClientListPanel clntListPanel;
  private CalendarPanel calendarPanel;
  private SummaryPanel summaryPanel;
  private ExportPanel exportPanel;
  private TimeCardPanel timeCardPanel;  
  private InvoicePanel invoicePanel;
  private PreferencesPanel prefsPanel;
    private PurgePanel purgePanel;
    /**
     * Holds a ServerPanel or an UploadPanel, chosen in initComponents from
     * ttProps.isServerEnabled().
     */
    private ServerOrUploadPanel serverPanel;
    private MobileSyncPanel mobileSyncPanel;
  
  /**
   * Each action listener wraps its call in a catch of Throwable, so a failure is logged with the
   * short tag string rather than thrown back into Swing's event dispatch.
   */
  private ActionListener mergePicoTrakListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	  try {
	      mergePicoTrakFile();
	  } catch(Throwable th) {
	      InerTrak.logMajorError(th, "MF.oPTL", MainFrame.this);
	  }
      }
  };
  
  private ActionListener openInerTrakListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	  try {
	      // open a .nrt data file
	      askAndOpenFile(false, true, false);
	  } catch(Throwable th) {
	      InerTrak.logMajorError(th, "MF.oPTL", MainFrame.this);
	  }
      }
  };
  
  private ActionListener mergeInerTrakListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	  try {
	      // merge another .nrt data file
	      askAndOpenFile(false, true, true);
	  } catch(Throwable th) {
	      InerTrak.logMajorError(th, "MF.mL", MainFrame.this);
	  }
      }
  };
  
  private ActionListener saveListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	  try {
	      // Passing false makes doSaveData record the chosen file as the data file path; the copy
	      // variant below leaves the stored path alone.
	      doSaveData(false);
	  } catch(Throwable th) {
	      InerTrak.logMajorError(th, "MF.sL", MainFrame.this);
	  }
      }
  };
  
  private ActionListener saveCopyListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	  try {
	      doSaveData(true);
	  } catch(Throwable th) {
	      InerTrak.logMajorError(th, "MF.sCL", MainFrame.this);
	  }
      }
  };
  
  
  private ActionListener popupListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	  try {
	      String cmd = e.getActionCommand();
	      
	      // Button style codes are 3 for icon and text, 1 for text only and 2 for icon only; a
	      // command matching none of them leaves the style as it was.
	      if(MENU_NAME_BOTH.equals(cmd)) {
		  ttData.setChangeableButtonStyle(3);
	      } else if(MENU_NAME_TEXT_ONLY.equals(cmd)) {
		  ttData.setChangeableButtonStyle(1);
	      } else if(MENU_NAME_ICON_ONLY.equals(cmd)) {
		  ttData.setChangeableButtonStyle(2);
	      }
	      
	      // The check marks are re-read from ttProps.buttonStyle instead of from the clicked item,
	      // so they show whatever style setChangeableButtonStyle actually stored.
	      menuItemBoth.setState(ttProps.buttonStyle == 3);
	      menuItemIconOnly.setState
		  (ttProps.buttonStyle == 2);
	      menuItemTextOnly.setState
		  (ttProps.buttonStyle == 1);
	  } catch(Throwable th) {
	      InerTrak.logMajorError(th, "MF.puL", MainFrame.this);
	  }
      }
  };
    
  private ActionListener dataRecoveryListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	  try {
	      attemptDataRecovery();
	  } catch(Throwable th) {
	      InerTrak.logMajorError(th, "MF.dRL", MainFrame.this);
	  }
      }
  };
    
  private ActionListener pageSetupListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	  try {
	      doPageSetup();
	  } catch(Throwable th) {
	      InerTrak.logMajorError(th, "MF.pSL", MainFrame.this);
	  }
      }
  };
    
  private ActionListener printListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	  try {
	      doPrintData();
	  } catch(Throwable th) {
	      InerTrak.logMajorError(th, "MF.pL", MainFrame.this);
	  }
      }
  };
    
  /**
   * Unlike the other listeners, the quit and about listeners do not catch Throwable themselves.
   */
  private ActionListener quitListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	  handleQuit();
      }
  };

  private ActionListener aboutListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	  handleAbout();
      }
  };
    
  private ActionListener showHelpListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	  try {
	      BrowserControl.openInerTrakFile
		  ("InerTrak_User_Guide.html");
	  } catch(Throwable th) {
	      InerTrak.logMajorError(th, "MF.sHL", MainFrame.this);
	  }
      }
  };
    
  private ActionListener checkVersionListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
	  try {
	      // The wait popup is shown on the calling thread before the worker starts; checkVersion
	      // hides it once the status has been fetched.
	      final MessagePopup pleaseWait = new MessagePopup
		  (MainFrame.this,
		   "Contacting the vendor.example server,  \n"
		   + "please wait...",
		   "Please Wait");
	      pleaseWait.showMe();
	      
	      // do the check in a separate thread, 
	      // to minimize time this listener is tied up
	      new Thread(new Runnable() {
		      public void run() {
			  checkVersion(pleaseWait);
		      }
		  }).start();
	  } catch(Throwable th) {
	      InerTrak.logMajorError(th, "MF.cVL", MainFrame.this);
	  }
      }
  };
    
  private WindowListener windowEventListener = new WindowAdapter() {
      // Because initComponents sets DO_NOTHING_ON_CLOSE, closing the window does nothing unless
      // closeUpShopOk agrees, and it may refuse because of running timers or a refused auto-save.
      public void windowClosing(WindowEvent e) {
	  if(closeUpShopOk(true)) {
	      InerTrak.myExit(); 
        }
      }
        
      public void windowIconified(WindowEvent event)  {
	  windowState |= WINDOW_ICONIFIED;
      }
      
      public void windowDeiconified(WindowEvent event) {
	  windowState &= ~WINDOW_ICONIFIED;
      }
      
      public void windowActivated(WindowEvent event) {
	  windowState |= WINDOW_ACTIVE;
      }
      
      public void windowDeactivated(WindowEvent event) {
	  windowState &= ~WINDOW_ACTIVE;
      }
  };
  
  /**
   * Added to the tray icon by initTrayStuff; only an action command equal to "left", ignoring
   * case, toggles the frame, and other commands are only logged.
   */
  private class TrayIconListener implements ActionListener {
      public void actionPerformed(ActionEvent event) {
	  try {
	      debugOut("trayIconListener, event:" + event);
	      // a single left click toggles between iconified and normal
	      debugOut("trayIconListener, getState():" + getState());
	      if("left".equals(event.getActionCommand().toLowerCase())) {
		  if(getState() == Frame.ICONIFIED) {
		      deIconifyOurselves();
		  } else if(getState() == Frame.NORMAL) {
		      iconifyOurselves();
		  }
	      }
	  } catch(Throwable th) {
	      InerTrak.logMajorError(th, "MF.tIL", MainFrame.this);
	  }
      }
  }
  
  
  // These two classes make up the "Start/Stop" menu items in the
  //  Windows tray.
  private class TrayMenuItemListener implements ActionListener {
      /**
       * May be null, in which case a click does nothing.
       */
      ProjectInfo projInfo;
      
      
      TrayMenuItemListener(ProjectInfo projInfo_p) {
	  projInfo = projInfo_p;
      }
      
      void setProjectInfo(ProjectInfo projInfo_p) {
	  projInfo = projInfo_p;
      }
      
      /**
       * Toggles the project's timer: a timed project is stopped through the TimerThread singleton,
       * any other project is started through projectListPanel.
       */
      public void actionPerformed(ActionEvent e) {
	  try {
	  if(projInfo != null) {
	      if(projInfo.isBeingTimed()) {
		  TimerThread.getInstance().stop(projInfo);
	      } else {
		  projectListPanel.startTimerOnProject(projInfo, false);
	      }
	  }        
	  } catch(Throwable exp) {
	        InerTrak.logMajorError(exp, "MF.TMIL.aP", projInfo);
	  }
      }
  }
  
  /**
   * One item per project in the tray popup; it registers itself as a listener on that popup so its
   * label is refreshed each time the popup opens, and addToTrayPopup removes that registration
   * when it evicts the item.
   */
  private class TrayMenuItem extends JMenuItem
      implements PopupMenuListener {
      ProjectInfo projInfo;
      TrayMenuItemListener listener;
      
      TrayMenuItem(ProjectInfo projInfo_p, JPopupMenu parent) {
	  // just provide some text for parent constructor
	  super("Start timer");    
	  
	  // The listener has to exist before setProjectInfo below runs, because that method forwards
	  // the project to it; reversed, listener would still be null there.
	  listener = new TrayMenuItemListener(projInfo);
	  this.addActionListener(listener);
	  
	  // be sure to do this last, after other members inited
	  setProjectInfo(projInfo_p);
	  
	  parent.addPopupMenuListener(this);
      }
      
      /**
       * A null project disables the item with the generic "Start timer" label; a project enables
       * it, labels it with its name and hands it to the listener. Colors change only when
       * ttProps.useColor is set.
       */
      void setProjectInfo(ProjectInfo projInfo_p) {
	  projInfo = projInfo_p;
	  if(projInfo == null) {
	      setText("Start timer");
	      if(ttProps.useColor) {
		  this.setForeground(Color.black);
	      }
	      setEnabled(false);
	  } else {
	      setEnabled(true);
	      setText("Start " + truncate(projInfo.getProjectName()));
	      if(ttProps.useColor)
		  this.setForeground(projInfo.getTextColor());
	      listener.setProjectInfo(projInfo);
	  }
      }
      
      // METHODS for PopupMenuListener interface
      public void popupMenuCanceled(PopupMenuEvent e) {
      }
     
      
      public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
      }
      
      /**
       * Runs just before the popup appears, so the Start or Stop label and the background match
       * the timer state at that moment rather than when the item was added.
       */
      public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
	  try {
	      // An item still without a project takes the project currently selected in the project
	      // list; if that is also null the item stays disabled.
	      if(projInfo == null) {  // fall back to the current table selection
		  setProjectInfo(projectListPanel.getCurProjectInfo());
	      }
	          
	      if(projInfo != null) {
		  if(projInfo.isBeingTimed()) {
		      setText("Stop " + truncate(projInfo.getProjectName()));
		      setBackground(ProjectListPanel.TIMER_COLOR);
		  } else {
		      setText("Start " + truncate(projInfo.getProjectName()));
		      setBackground(UIManager.getColor("MenuItem.background"));
		  }
	      }
	      
	  } catch(Throwable exp) {
	        InerTrak.logMajorError(exp, "MF.TMI.pMWBV", projInfo);
	  }
      }
      
      
      /**
       * Names shorter than 30 characters are kept; longer ones become their first 30 characters
       * plus "...", so a 45-character name shows as 33 characters, and a name of exactly 30 keeps
       * all its characters and gains the "...".
       */
      private String truncate(String str) {
	  if(str.length() < 30) {
	      return str;
	  }
	  return str.substring(0,30) + "...";
      }
      
  }
  
  /** This pops up when you ctrl-click or cmd-click on the button bar
   */
  private MouseListener popupMouseListener =
	new MouseAdapter(){
	    // Only a single ctrl- or cmd-click on the first three tabs reacts; with shift also held
	    // the data recovery popup appears, otherwise the button style popup. A click within 50 by
	    // 20 pixels of the top left corner or at a y of 120 or more is ignored, so
	    // ctrl-shift-click at (200, 40) shows recovery, but at (30, 10) nothing.
	    public void mouseClicked(MouseEvent e) {
		try {
		    if(e.getClickCount() != 1) {
			return;
		    }
		    
		    if(tabbedPane.getSelectedIndex() <= 2) {
			int ctrlPressed = e.getModifiers()
			    & MouseEvent.CTRL_MASK;
			int metaPressed = e.getModifiers()
			    & MouseEvent.META_MASK;
			int shiftPressed = e.getModifiers()
			    & MouseEvent.SHIFT_MASK;
			
			if(ctrlPressed != 0 ||  metaPressed != 0) {
			    Point p = e.getPoint();
			    
			    // don't show it in the top left corner
			    if(p.x <= 50 && p.y <= 20) return;
			    
			    // don't show it below the button row
			    if(p.y >= 120) return;
			    
			    if(shiftPressed != 0) {
				dataRecoveryPopupMenu.show
				    (e.getComponent(), p.x, p.y);
			    } else {
				
				buttonStylePopupMenu.show
				    (e.getComponent(), p.x, p.y);
			    }
			}
		    }
		} catch(Throwable exp) {
		    InerTrak.logMajorError(exp, "MF.pML", MainFrame.this);
		}
	    }
	};
    
    
    
    static {
	// a "showdebug.txt" file in the working directory turns on the debug window
	File testFile = new File("showdebug.txt");
	// Checked once, when the class loads, relative to the working directory; creating the file
	// later has no effect until the program restarts.
	if(testFile.exists()) {
	    debugToWindow = true;
	}
    }
    
    
    /**
     * Only records the instance and the shortcut modifier; getFrame can return this frame before
     * initComponents has built any of its contents.
     */
    MainFrame() {
      mainFrame = this;
      
      if(InerTrak.IS_MAC) {
	    platformAcceleratorMask = java.awt.Event.META_MASK;
      } else {
	    platformAcceleratorMask = java.awt.Event.CTRL_MASK;
      }
    }
    
    /**
     * Order matters here: ttData and ttProps come first because icon loading, the title, the
     * stored size and every panel read them; the splash screen progress is advanced before each
     * panel is built; and makeMenus runs last because the popup check states read
     * ttProps.buttonStyle.
     */
    void initComponents(TimeTrackerData ttData_p,
			SplashScreen splashScreen) {
	this.ttData = ttData_p;
	this.ttProps = this.ttData.getProperties();
	this.ttProps.setUserTableFontMetrics
	    (this.getFontMetrics(this.ttProps.getUserTableFont()));
	
	// Mac OS X uses the 128-pixel dock images; other platforms use the 16-pixel stopwatch images
	// as the frame icon, and only Windows with useWindowsTrayIcon set also gets a tray icon.
	if(InerTrak.IS_MAC_OSX) {
	    dockIconNormal = ttData.loadIcon
		("inertrak_icon_128.gif").getImage();
	    dockIconRunning = ttData.loadIcon
		("inertrak_icon_running_128.gif").getImage();
	    setIconImage(dockIconNormal);
	} else {
	    trayIconNormal = ttData.loadIcon
		("stopwatch_normal_16.gif").getImage();
	    trayIconRunning = ttData.loadIcon
		("stopwatch_running_16.gif").getImage();
	    
	    setIconImage(trayIconNormal);
	    if(InerTrak.IS_WINDOWS && this.ttProps.useWindowsTrayIcon) {
		initTrayStuff();
	    }
	}
	
	
	// closing is handled by windowEventListener
	this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	
	// Null gives the bare application name; a file name is added later once data is opened or
	// saved.
	this.setFrameTitle(null);
	
	// Size and position are the values closeUpShopOk stored into ttProps when the program last
	// closed.
	this.setSize(new Dimension
	    (ttProps.frameWidth, ttProps.frameHeight));
	
	this.setLocation(new Point
	    (ttProps.frameX, ttProps.frameY));

	tabbedPane = new JTabbedPane();

	splashScreen.incrementProgress("3");
	projectListPanel = new ProjectListPanel(this, ttData);

	splashScreen.incrementProgress("4");
	clntListPanel = new ClientListPanel(this, ttData);

	splashScreen.incrementProgress("5");
	calendarPanel = new CalendarPanel(this, ttData,
					  projectListPanel);

	splashScreen.incrementProgress("6");
	dateListPanel = new DateListPanel(this, ttData);

	splashScreen.incrementProgress("7");
	summaryPanel = new SummaryPanel(this, ttData);

	splashScreen.incrementProgress("8");
	timeCardPanel = new TimeCardPanel(this, ttData);	

	splashScreen.incrementProgress("9");
	invoicePanel = new InvoicePanel(this, ttData);	

	splashScreen.incrementProgress("10");
	exportPanel = new ExportPanel(this, ttData);

	splashScreen.incrementProgress("11");
	purgePanel = new PurgePanel(this, ttData);

        // The mobile sync panel is built without a splash progress step of its own.
        mobileSyncPanel = new MobileSyncPanel(this, ttData);

	splashScreen.incrementProgress("12");
	prefsPanel = new PreferencesPanel(this, ttData);

	splashScreen.incrementProgress("13");
        // Only one of the two panel types is built, and it is shown under the "Upload" tab title
        // either way.
        if(ttProps.isServerEnabled()) {
            serverPanel = new ServerPanel(this, ttData);
        } else {
            serverPanel = new UploadPanel(this, ttData);
	}
	
	// The project and calendar panels refer to each other, so the calendar is given the project
	// list in its constructor and the project list gets the calendar here, once both exist.
	projectListPanel.setCalendarPanel(calendarPanel);

	splashScreen.incrementProgress("14");
	// The first two tab titles come from the user-set project and client monikers; these first
	// three tabs are the ones popupMouseListener acts on.
	tabbedPane.addTab(ttProps.projMoniker  + " List",
			  projectListPanel);		
	tabbedPane.addTab(ttProps.clntMoniker + " List",
			  clntListPanel);
	
	tabbedPane.addTab("Calendar", calendarPanel);

	tabbedPane.addTab("Date List", dateListPanel);

	tabbedPane.addTab("Summary", summaryPanel);

	tabbedPane.addTab("Time Card", timeCardPanel);
	
	tabbedPane.addTab("Invoice", invoicePanel);

	tabbedPane.addTab("Export Data", exportPanel);

        tabbedPane.addTab("Purge", purgePanel);

        tabbedPane.addTab("iPhone Sync", mobileSyncPanel);

        final String SERVER_TAB_NAME = "Upload";
            tabbedPane.addTab(SERVER_TAB_NAME, serverPanel);

        tabbedPane.addTab("Preferences", prefsPanel);

	splashScreen.incrementProgress("15");
	// Each panel hears every tab switch and can check for itself whether it was selected.
	tabbedPane.addChangeListener(projectListPanel);
	tabbedPane.addChangeListener(clntListPanel);
	tabbedPane.addChangeListener(calendarPanel);
	tabbedPane.addChangeListener(dateListPanel);
	tabbedPane.addChangeListener(summaryPanel);
	tabbedPane.addChangeListener(exportPanel);
	tabbedPane.addChangeListener(invoicePanel);
        tabbedPane.addChangeListener(mobileSyncPanel);
	tabbedPane.addChangeListener(prefsPanel);
	tabbedPane.addChangeListener(timeCardPanel);

        tabbedPane.addChangeListener(purgePanel);
        tabbedPane.addChangeListener(serverPanel);
	// The frame listens to both the timer thread and the tab pane; stateChanged tells the two
	// apart by the type of the event source.
	TimerThread.getInstance().addChangeListener(this);
	tabbedPane.addChangeListener(this);

	TimerThread.getInstance().addChangeListener(this);

	tabbedPane.addMouseListener(popupMouseListener);

	this.getContentPane().add(tabbedPane);

	this.addWindowListener(windowEventListener);

	makeMenus();
    }
    
    /**
     * Loads the data file named in the stored properties; the result of openFromProps is not used,
     * a too-new database version is shown to the user and any other exception is logged, after
     * which the window carries on.
     */
    void initData(SplashScreen splashScreen) {
	try {
	    if(ttData.openFromProps(splashScreen)) {
	    }
	} catch(DbVersionTooHighException dbv){
	    showUserError(dbv.getMessage(),
			  "Incompatible Database Version");
	} catch(Exception exp) {
	    InerTrak.logMajorError(exp, "MF.iD", this);
	}
    }
    
    /**
     * Shortcuts use platformAcceleratorMask, so Open is Ctrl+O on Windows and Cmd+O on the Mac.
     * The Exit item is added only when not on Mac OS X and the About item only when not on the
     * Mac.
     */
    private void makeMenus() {
	JMenuBar mbar = new JMenuBar();
	
	// File menu
	JMenu fileMenu = new JMenu("File");
	
	JMenuItem openInerTrakItem = new JMenuItem("Open InerTrak File...");
	openInerTrakItem.addActionListener(this.openInerTrakListener);
	openInerTrakItem.setAccelerator(KeyStroke.getKeyStroke
		    (KeyEvent.VK_O, platformAcceleratorMask));
	fileMenu.add(openInerTrakItem);
	fileMenu.addSeparator();
	
	JMenuItem mergeInerTrakItem = new JMenuItem("Merge InerTrak File...");
	mergeInerTrakItem.addActionListener(this.mergeInerTrakListener);
	fileMenu.add(mergeInerTrakItem);
	fileMenu.addSeparator();

	JMenuItem mergePicoTrakItem = new JMenuItem("Merge PicoTrak Data...");
	mergePicoTrakItem.addActionListener(this.mergePicoTrakListener);
	fileMenu.add(mergePicoTrakItem);
	fileMenu.addSeparator();
	
	
	JMenuItem saveItem = new JMenuItem("Save Data As...");

	saveItem.addActionListener(this.saveListener);
	saveItem.setAccelerator(KeyStroke.getKeyStroke
		    (KeyEvent.VK_S, platformAcceleratorMask));
	fileMenu.add(saveItem);
	
	JMenuItem saveCopyItem = new JMenuItem("Save a Copy of Data As...");
	saveCopyItem.addActionListener(this.saveCopyListener);
	fileMenu.add(saveCopyItem);
	fileMenu.addSeparator();
	
	this.pageSetupMenuItem = new JMenuItem("Page Setup...");
	this.pageSetupMenuItem.addActionListener(this.pageSetupListener);
	
	this.printMenuItem = new JMenuItem("Print...");
	this.printMenuItem.addActionListener(this.printListener);
	this.printMenuItem.setAccelerator(KeyStroke.getKeyStroke
		    (KeyEvent.VK_P, platformAcceleratorMask));
	
	fileMenu.add(this.pageSetupMenuItem);
	fileMenu.add(this.printMenuItem);
	

	JMenuItem quitItem = new JMenuItem("Exit");
	quitItem.addActionListener(this.quitListener);
	if(!InerTrak.IS_MAC_OSX) {
	  fileMenu.addSeparator();
	  fileMenu.add(quitItem);
	} 
	mbar.add(fileMenu);
	


	// Help menu
	JMenu helpMenu = new JMenu("Help");
	
	JMenuItem helpItem = new JMenuItem("InerTrak User Guide ...");
	helpItem.addActionListener(this.showHelpListener);

	JMenuItem versionItem = new JMenuItem("Check for New Version ...");
	versionItem.addActionListener(this.checkVersionListener);
	    
	helpMenu.add(helpItem);
	helpMenu.addSeparator();
	helpMenu.add(versionItem);
	
	if(!InerTrak.IS_MAC) {
	    helpMenu.addSeparator();
	    JMenuItem aboutItem = new JMenuItem("About " + InerTrak.APPLICATION_NAME + "...");
	    aboutItem.addActionListener(this.aboutListener);
	    helpMenu.add(aboutItem);
	}
	
	mbar.add(helpMenu);
	
	this.setJMenuBar(mbar);
	
	makePopupMenus();
    }
    
    /**
     * The check states start from ttProps.buttonStyle, so exactly one item is checked when the
     * style is 1, 2 or 3 and none otherwise.
     */
    private void makePopupMenus() {
	this.buttonStylePopupMenu = new JPopupMenu();
	
	this.menuItemBoth =
	    new JCheckBoxMenuItem(this.MENU_NAME_BOTH);
	this.menuItemBoth.setState(this.ttProps.buttonStyle == 3);
	this.menuItemBoth.addActionListener(this.popupListener);
	this.buttonStylePopupMenu.add(this.menuItemBoth);
	
	this.menuItemIconOnly =
	    new JCheckBoxMenuItem(this.MENU_NAME_ICON_ONLY);
	this.menuItemIconOnly.setState(this.ttProps.buttonStyle == 2);
	this.menuItemIconOnly.addActionListener(this.popupListener);
	this.buttonStylePopupMenu.add(this.menuItemIconOnly);
	
	this.menuItemTextOnly =
	    new JCheckBoxMenuItem(this.MENU_NAME_TEXT_ONLY);
	this.menuItemTextOnly.setState(this.ttProps.buttonStyle == 1);
	this.menuItemTextOnly.addActionListener(this.popupListener);
	this.buttonStylePopupMenu.add(this.menuItemTextOnly);
	
	
	// SHIFT-click popup menu
	this.dataRecoveryPopupMenu = new JPopupMenu();
	
	JMenuItem attemptRecoverItem = 
	    new JMenuItem(this.MENU_NAME_DATA_RECOVERY);
	
	attemptRecoverItem.addActionListener(this.dataRecoveryListener);
	
	this.dataRecoveryPopupMenu.addSeparator();
	this.dataRecoveryPopupMenu.add(attemptRecoverItem);
	this.dataRecoveryPopupMenu.addSeparator();
    }    

    /**
     * Delegates to whichever panel initComponents built, so it may only be called after
     * initComponents.
     */
    void startServer() {
	this.serverPanel.startServer();
    }
    
    /**
     * Any Throwable while creating the tray icon leaves trayIcon null; every tray method checks
     * for null, so the program then runs without a tray icon. The frame is also registered for
     * Windows message callbacks.
     */
    private void initTrayStuff() {
	if(InerTrak.IS_WINDOWS) {
	    try {
		trayIcon = new WindowsTrayIcon(trayIconNormal, 16, 16);
		trayIcon.setToolTipText(InerTrak.APPLICATION_NAME);
		trayIcon.setVisible(true);
		trayIcon.addActionListener(new TrayIconListener());
		WindowsTrayIcon.setWindowsMessageCallback(this);
	    } catch(Throwable e) {
		trayIcon = null;
	    }
	}
    }
    
    
    /**
     * Only the one param value tested here brings the window back; the same fixed value is
     * returned for every call.
     */
    public int callback(int param) {
	debugOut("callback called with param=" + param);
	if(param == 0x04d2) {
	    deIconifyOurselves();
	}
	return 0x10e1;
    }
    
    
    /**
     * Undoes iconifyOurselves, which also hides the frame: the state is restored, the frame is
     * shown again with any exception from setVisible ignored, and then raised and focused.
     */
    private void deIconifyOurselves() {
	    setState(Frame.NORMAL);
	    try {
		setVisible(true);
	    } catch(Exception e) {
	    }
	    toFront();
	    requestFocus();
    }
    
    private void iconifyOurselves() {
	setState(Frame.ICONIFIED);
	setVisible(false);
    }

    /**
     * Does nothing without a tray icon; a failure to change the image is printed to standard
     * output rather than thrown, as in setTrayIconRunning.
     */
    private void setTrayIconNormal() {
	if(InerTrak.IS_WINDOWS && trayIcon != null) {
	    try {
		trayIcon.setImage(trayIconNormal, 16,16);
	    } catch(Exception e) {
		System.out.println("Exception from trayIcon.setImage:");
		e.printStackTrace();
	    }
	}      
    }
    
    private void setTrayIconRunning() {
	if(InerTrak.IS_WINDOWS && trayIcon != null) {
	    try {
		trayIcon.setImage(trayIconRunning, 16,16);
	    } catch(Exception e) {
		System.out.println("Exception from trayIcon.setImage:");
		e.printStackTrace();
	    }
	}
    }



    
    
    
    
    /**
     * Adds a start/stop item for the project unless an item with the same project id is already
     * listed. When the popup already holds 20 components the first one is removed, along with its
     * popup listener, before adding, so adding a 21st project keeps the count at 20. The first
     * call creates the popup and attaches it to the tray icon; any failure is ignored.
     */
    void addToTrayPopup(ProjectInfo projInfo) {
	if(InerTrak.IS_WINDOWS && trayIcon != null) {
	    try {
		if(this.swingTrayPopup != null) {
		    // check that this project is not already in list,
		    //  so we don't get duplicates listed
		    boolean foundIt = false;
		    for(int idx=0; idx < this.swingTrayPopup.getComponentCount();idx++){
			Component component =
			    this.swingTrayPopup.getComponent(idx);
			if(component instanceof TrayMenuItem) {
			    TrayMenuItem menuItem = (TrayMenuItem) component;
			    if(menuItem.projInfo != null
			       && menuItem.projInfo.getProjectId()
					== projInfo.getProjectId()) {
				foundIt = true;
				break;
			    }
			}
		    }
		    
		    if(!foundIt) {
			if(this.swingTrayPopup.getComponentCount() >= 20) {
			    // get rid of first menu item
			    Component component = this.swingTrayPopup.getComponent(0);
			    if(component instanceof TrayMenuItem) {
				TrayMenuItem menuItem = (TrayMenuItem) component;
				this.swingTrayPopup.removePopupMenuListener(menuItem);
			    }
			    this.swingTrayPopup.remove(0);
			}
			this.swingTrayPopup.add
			    (new TrayMenuItem(projInfo, this.swingTrayPopup));
		    }
		} else {   // swingTrayPopup == null
		    this.swingTrayPopup = new SwingTrayPopup();
		    this.swingTrayPopup.add
			(new TrayMenuItem(projInfo, this.swingTrayPopup));
		    this.swingTrayPopup.setTrayIcon(trayIcon);
		}
	    } catch(Throwable e) {
	    }
	}
    }
    

    /**
     * Switches the Mac dock icon, or the Windows tray and frame icons, to the running images; the
     * project itself is not used here.
     */
    private void setTimerStarted(ProjectInfo projInfo) {
	if(InerTrak.IS_MAC_OSX) {
	  setIconImage(dockIconRunning);
	} else if(InerTrak.IS_WINDOWS && ttProps.useWindowsTrayIcon) {
	    setTrayIconRunning();

	    setIconImage(trayIconRunning);
	}
    }

    private void setOneTimerStopped(ProjectInfo projInfo) {
	if(InerTrak.IS_WINDOWS) {
	}
    }

    /**
     * Resets the title to the bare application name and switches the icons back to the normal
     * images.
     */
    private void setAllTimersStopped() {
	setFrameTitle(null);
	if(InerTrak.IS_MAC_OSX) {
	  setIconImage(dockIconNormal);
	} else if(InerTrak.IS_WINDOWS && ttProps.useWindowsTrayIcon) {
	    setTrayIconNormal();

	    setIconImage(trayIconNormal);
	}
    }

    
        
    /**
     * A change event without a project means all timers have stopped; otherwise it reports one
     * project starting or stopping.
     */
    private void handleTimerStateChange(TimerThread.TimerChangeEvent timerChangeEvent) {
	if(timerChangeEvent.getProjInfo() == null) {
	    setAllTimersStopped();
	} else {
	    if (timerChangeEvent.isTimerStarted()) {
		setTimerStarted(timerChangeEvent.getProjInfo());
	    } else {
		setOneTimerStopped(timerChangeEvent.getProjInfo());
	    }
	} 
    }
    
    void setFrameTitle(String fileName) {
      // On Windows with the tray icon turned off this returns at once, leaving both the title and
      // the tooltip unchanged.
      if(InerTrak.IS_WINDOWS && !ttProps.useWindowsTrayIcon) {
          return;  // icon and tooltip are only used for tray icon
      }
	
	if(fileName == null || fileName.length() <= 0) {
	    this.setTitle(InerTrak.APPLICATION_NAME);
	    if(trayIcon != null) {
		trayIcon.setToolTipText(InerTrak.APPLICATION_NAME);
	    }
	} else {
	    this.setTitle(InerTrak.APPLICATION_NAME + " - " + fileName);
	    if(trayIcon != null) {
		trayIcon.setToolTipText(InerTrak.APPLICATION_NAME
					+ " - " + fileName);
	    }
	}
    }
    
    /**
     * Strings shorter than 40 characters are returned as they are; a 50-character string becomes
     * its first 40 characters plus "...".
     */
    private String truncate(String str) {
	if(str.length() < 40) {
	    return str;
	}
	return str.substring(0,40) + "...";
    }

    
    

    
   
    /**
     * With no stored .pdb path the user picks a file straight away. Otherwise a three-button
     * dialog returns 0 to merge again from the stored path, 1 to pick another file, and 2 or -1
     * (Cancel or closing the dialog) to do nothing.
     */
    private void mergePicoTrakFile() {
	String pdbFilePath = ttProps.getPdbFilePath();
	if(pdbFilePath == null) {
	    // they haven't read one in yet
	    // ask them for a .pdb file
	    askAndOpenFile(true, false, true);
	} else {
	    String msg = "You have previously merged PicoTrak data from the folder  \n\""
		+ pdbFilePath + "\"\n"
		+ "Do you want to merge again from the same folder?";
	    Object[] buttonStrings =
		{ "Use Same folder", "Choose Different folder", "Cancel" };
	    int retVal = JOptionPane.showOptionDialog
		(this,
                 msg,
		 "Use Same Folder?",
		 JOptionPane.DEFAULT_OPTION,
		 JOptionPane.INFORMATION_MESSAGE,
		 null,
		 buttonStrings,
		 buttonStrings[0]);
	    
	    // Each known read failure is shown to the user with its own title; anything else is
	    // logged.
	    if(retVal == 0) {
		try {
		    // they said "Yes, use that one again"...
		    // go read the last-read .pdb file
		    File pdbFile = new File(pdbFilePath);
		    ttData.readAndMerge(pdbFile);
		} catch(ProjectData.DBEmptyException dbe) {
		    showUserError(dbe.getMessage(), "Database is Empty");
		} catch(DbVersionTooHighException dbv) {
		    showUserError(dbv.getMessage(), "Incompatible Database Version");
		}catch(FileNotFoundException ffe) {
		    showUserError(ffe.getMessage(), "File Missing");
		} catch(TimeTrackerData.InvalidDataFileException idfe) {
		    showUserError("Not a valid data file:\n"
					       + idfe.getMessage(),
					       "Invalid Data File");
		} catch(Exception exp) {
		    InerTrak.logMajorError(exp, "MF.mPTF", this);
		}
	    } else if(retVal == 1) {
		// they want to choose a different folder
		askAndOpenFile(true, false, true);
	    }
	}
    }
     /**
      * The flags pass through to askUserForFile to pick the file type; doMerge adds the file's
      * data to the current data, otherwise the current data is auto-saved first and then replaced
      * by the file's contents. A cancelled chooser returns null and nothing happens.
      */
     private void askAndOpenFile
	(boolean forPdbFiles, boolean forDataFiles, boolean doMerge){
	 try{
     	    File inFile = askUserForFile(this,forPdbFiles,forDataFiles);
            if (inFile != null) {	   
			// The project selection is cleared before the data changes underneath the list.
			this.projectListPanel.clearSelection();
			if(doMerge) {
            	    this.ttData.readAndMerge(inFile);
            	} else {
            	    this.ttData.maybeDoAutoSave(false);
		    this.ttData.readAndCreate
			(inFile, SplashScreen.getInstance(null));
            	}
	    }	
  	} catch(ProjectData.DBEmptyException dbe) {
                this.showUserError(dbe.getMessage(), "Database is Empty");
  	} catch(DbVersionTooHighException dbv) {
                this.showUserError(dbv.getMessage(), "Incompatible Database Version");
        } catch(FileNotFoundException ffe) {
                 this.showUserError(ffe.getMessage(), "File Missing");
        } catch(TimeTrackerData.InvalidDataFileException idfe){
                 this.showUserError("Not a valid data file:\n"
                                              + idfe.getMessage(), "Invalid Data File");
    	} catch(Exception exp) {
		 InerTrak.logMajorError(exp, "MF.aAO", this);
	}
    }
    
    
    
    
    
    
    /**
     * The starting folder is the stored data file path when data files are wanted, else the stored
     * .pdb folder when .pdb files are wanted, else the home directory; with both flags set and no
     * data path, the .pdb folder is used. Returns null unless the user approves a file.
     */
    private File askUserForFile(Component parent,
				boolean forPdbFiles, boolean forDataFiles) {
	String initialPath = null;
	if(forDataFiles && this.ttProps.dataFilePath != null) {
	    initialPath = this.ttProps.dataFilePath;
	} else if(forPdbFiles && this.ttProps.dirPath != null) {
	    initialPath = this.ttProps.dirPath;
	} else {
	    initialPath = InerTrak.getHomeDir();
	}
	
	JFileChooser chooser = null;
	try {
	    chooser = new JFileChooser(initialPath, InerTrak.FSV);
	} catch(Throwable e) {
	    // precautionary measure, we normally use InerTrak.FSV as above
	    chooser = new JFileChooser();
	}
	
	// Only a .pdb-only request gets the database title; any request that includes data files gets
	// the data file title.
	if(forPdbFiles && !forDataFiles) {
	    chooser.setDialogTitle("Open PicoTrak Database File");
	} else {
	    chooser.setDialogTitle("Open InerTrak File");
	}
	chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
	
	chooser.setFileHidingEnabled(true);
	
	PicoTrakFileFilter filter = 
	    new PicoTrakFileFilter(forPdbFiles, forDataFiles);
	chooser.setFileFilter(filter);
	
	int retVal = chooser.showOpenDialog(parent);
	if(retVal == JFileChooser.APPROVE_OPTION) {
	    return chooser.getSelectedFile();
	}
	return null;
    }

    /**
     * "Yes" is button index 1. The updater is started only when the project list agrees to exit,
     * and closeUpShopOk gets false because that timer check has just been done.
     */
    private void askAboutUpdate(AutoUpdateHandler updateHandler) {
	String msg =
	    "A new version of InerTrak is available. "
	    + "  \nWould you like to download the update now? "
	    + "\n\nIf you select \"Yes\", InerTrak will launch the "
	    + "\nupdater program and then quit. Your data will"
	    + "\nautomatically be saved first."
	    ;
	Object[] buttonStrings =
	    { "No Thanks", "Yes" };
	int retVal = JOptionPane.showOptionDialog
	    (this,
	     msg,
	     "Update is Available",
	     JOptionPane.DEFAULT_OPTION,
	     JOptionPane.INFORMATION_MESSAGE,
	     null,
	     buttonStrings,
	     buttonStrings[0]);
	if(retVal == 1   // "Yes"
	   && this.projectListPanel.okToExit()) {
	    updateHandler.spawnUpdater();
	    if(closeUpShopOk(false)) {
		setVisible(false);
		dispose();
		InerTrak.myExit();
	    }
	}
    }
    
    /**
     * Builds a panel of labels with a clickable download link and shows it in a dialog with a
     * single OK button.
     */
    private void informAboutNewVersion() {
	JPanel midPanel = new JPanel();
	midPanel.setLayout(new BoxLayout(midPanel, BoxLayout.Y_AXIS));
	midPanel.setOpaque(false);
	midPanel.setBackground(Color.white);
	midPanel.setBorder(new EmptyBorder(20,0,20,0));
	
	midPanel.add(SplashScreen.makeLabel("A new version of " + InerTrak.APPLICATION_NAME + " is available.",
					    12, 2));
	midPanel.add(SplashScreen.makeLabel("You can download it from:", 12, 2));
	
	JLabel lInerTrakLink = new LabelLink
	    ("www.vendor.example/" + InerTrak.APPLICATION_NAME_LC + "/install.htm", 2);
	midPanel.add(lInerTrakLink);
	
	midPanel.add(SplashScreen.makeLabel(" ", 12, 2));
	midPanel.add(SplashScreen.makeLabel("Please be sure to exit from this program",
					    12, 2));
	midPanel.add(SplashScreen.makeLabel("before running the installer.",
					    12, 2));
	
	Object[] buttonStrings =
	    { "OK" };
	JOptionPane.showOptionDialog
	    (this,
	     midPanel,
	     "Update is Available",
	     JOptionPane.DEFAULT_OPTION,
	     JOptionPane.INFORMATION_MESSAGE,
	     null,
	     buttonStrings,
	     buttonStrings[0]);
    }
    
    /**
     * finish up after calling InerTrak website
     */
    private void checkVersion(MessagePopup pleaseWait) {
	// Runs on the worker thread started by checkVersionListener, so the wait popup is hidden only
	// after the remote status call returns.
	final AutoUpdateHandler updateHandler =
	    new AutoUpdateHandler();
	final int remoteVersionStatus =
	    updateHandler.getRemoteVersionStatus();
	pleaseWait.hideMe();
	
	// Status 2 means a newer version exists, -1 that no version information came back and 1 that
	// this version is current; any other value is reported as a failure to contact the website.
	if(remoteVersionStatus == 2) {
	    informAboutNewVersion();
	} else if(remoteVersionStatus == -1) {
	    this.showUserError("Could not obtain version information." + 
			  "    \nPlease try again later." ,
			  "Communication Failure");
	} else if(remoteVersionStatus == 1) {
	    final String msg = "This version of InerTrak    "
		+ "\nis up-to-date."
		+ "\n";
	    this.showMessage(msg, "InerTrak is up-to-date");
	} else {
	    this.showUserError("Could not contact the vendor.example"
		+ "    \nwebsite. Please check your internet"
		+ "\nconnection and try again.",
		"Communication Failure");
	}
    }
    
    private void handleAbout() {
      SplashScreen.getInstance(this).handleAbout();
    }
	
    /**
     * Re-applies the current look and feel to this frame's whole component tree and to the splash
     * screen.
     */
    void updateLaf() {
	try { 
	    SwingUtilities.updateComponentTreeUI(this);
	    SplashScreen.updateLaf();
	}  catch(Exception e) {
	    // shouldn't be possible
	    debugOut("exception caught in MainFrame.updateLaf:" + e);
	}
    }
    
    private File checkForExtension(File theFile) {
	String fileName = theFile.getName();
	    // Appends ".nrt" to a chosen name that lacks it; "data" becomes "data.nrt".
	    if (fileName.endsWith(".nrt")) {
		return theFile;
	    }
	    return new File(theFile.getParent(),
			    fileName + "." + "nrt");
    }

    /**
     * The wait cursor set at the start is undone in the finally block, so the cancel return and
     * any IOException also restore the cursor. The writer is closed even if writing fails, and
     * only a full save, not a copy, records the chosen file as the data file path.
     */
    private void doSaveData(boolean saveCopy) {
	try {
	    setWaitCursor();
	    
	    String initialPath = null;
	    if(this.ttProps.dataFilePath != null) {
		initialPath = this.ttProps.dataFilePath;
	    } else {
		initialPath = InerTrak.getHomeDir();
	    }
	    
	    JFileChooser chooser = new JFileChooser(initialPath, InerTrak.FSV);
	    PicoTrakFileFilter filter =
		new PicoTrakFileFilter(false,true);
	    chooser.setFileFilter(filter);
	    chooser.setApproveButtonText(" Save ");
	    chooser.setDialogTitle("Save data as");
	    
	    int retVal = chooser.showSaveDialog(this);
	    if(retVal != JFileChooser.APPROVE_OPTION) {
		// cancel was pressed
		return;
	    }
	    
	    File theFile = chooser.getSelectedFile();
	    // A chosen name without the .nrt ending gets one, so the data is written to that extended
	    // name.
	    theFile = checkForExtension(theFile);
	    
	    if(ExportPanel.okToWriteFile(theFile, this)) {
		PrintWriter writer = 
		    new PrintWriter(new FileWriter(theFile));
		try {
		// A copy leaves the changed-since-save state alone, as the data file itself is not written.
		this.ttData.writeToDataStream(writer, !saveCopy, false);
		writer.flush();
		} finally {
		writer.close();
		}

		if(!saveCopy) {
		    ttProps.setTextDataFilePath(theFile);
		}
	    }
	} catch(IOException exp) {
	    InerTrak.logMajorError(exp, "MF.wTF", this);
	} finally {
	    setDefaultCursor();
	}
    }

     /**
      * The recovery runs only after the user answers Yes, because of the short-circuit; the
      * success message shows the date of the backup that ttData reports, and a failed recovery
      * shows nothing here.
      */
     private void attemptDataRecovery() {
	 String msg =
	     "This command should only be used if you have\n";
	 msg += "found problems with your data. It will find\n";
	 msg += "the most recent backup file and read the data\n";
	 msg += "from it.\n";
	 msg += "\nDo you want to continue?";

	 if(showConfirmDialog
	    (msg, "Confirm Data Recovery")
	    && this.ttData.attemptDataRecovery()) {
	     msg = "Data was recovered from a backup file dated\n"
		 + this.ttData.getDataRecoveryDate();
	     showMessage(msg, "Data Recovered");
	 }
     }
    
    /**
     * Only tabs that implement PrintablePanel can be set up or printed; stateChanged disables both
     * menu items on other tabs.
     */
    private void doPageSetup() {
	Component comp = this.tabbedPane.getSelectedComponent();
	if(comp instanceof PrintablePanel) {
	    ((PrintablePanel) comp).doPageSetup();
	}
    }
    
    private void doPrintData() {
	Component comp = this.tabbedPane.getSelectedComponent();
	if(comp instanceof PrintablePanel) {
	    ((PrintablePanel) comp).printMe();
	}
    }

    /**
     * Null-safe diagnostics helpers that print the properties or the data in their toString form.
     */
    void dumpTtProps(PrintWriter printer) {
	if(ttProps == null) {
	    printer.println("ttProps is null");
	} else {
	    printer.println(ttProps.toString());
	}
    }

    void dumpTtData(PrintWriter printer) {
	if(ttData == null) {
	    printer.println("ttData is null");
	} else {
	    printer.println(ttData.toString());
	}
    }
    
    /**
     * Returns true only when it is fine to exit. The optional timer warning can stop it first,
     * then a refused auto-save stops it. After that the frame bounds are copied into ttProps,
     * timers stop, column layouts and the visible editing panels are saved, and the properties
     * file is written last so it holds all of those values.
     */
    private boolean closeUpShopOk(boolean warnAboutTimers) {
	if(warnAboutTimers && !this.projectListPanel.okToExit()) {
	    return false;
	}


	isInTheProcessOfClosing = true;
	if(!this.ttData.maybeDoAutoSave(true)) {
	  isInTheProcessOfClosing = false;
	    return false;
	}
	
	if(ttProps != null) {
	    Rectangle rect = this.getBounds();
	    ttProps.frameX = rect.x;
	    ttProps.frameY = rect.y;
	    ttProps.frameWidth = rect.width;
	    ttProps.frameHeight = rect.height;
	}
	
	projectListPanel.stopAllTimers(false);
	projectListPanel.saveMyColumnInfo();

      dateListPanel.saveMyColumnInfo();
      summaryPanel.saveMyColumnInfo();

	// save whichever of these panels is showing
	if(prefsPanel != null) {
	    prefsPanel.saveIfShowing();
	}
	if(invoicePanel != null) {
	    invoicePanel.saveIfShowing();
	}
	if(timeCardPanel != null) {
	  timeCardPanel.saveMyColumnInfo();
	    timeCardPanel.saveIfShowing();
	}
	if(summaryPanel != null) {
	    summaryPanel.saveIfShowing();
	}
	
	if(ttProps != null) {
	    ttProps.savePropertiesFile();
	}
	isInTheProcessOfClosing  = false;
	return true;
    }
    
    /**
     * Tab changes enable or disable Page Setup and Print; timer change events go to
     * handleTimerStateChange, and other sources are ignored.
     */
    public void stateChanged(ChangeEvent evt) {
	try {
	Object obj = evt.getSource();
	
	if(obj instanceof JTabbedPane) {
	    JTabbedPane tb = (JTabbedPane) obj;
	    if(tb.getSelectedComponent() instanceof PrintablePanel) {
		this.pageSetupMenuItem.setEnabled(true);
		this.printMenuItem.setEnabled(true);
	    } else { 
		this.pageSetupMenuItem.setEnabled(false);
		this.printMenuItem.setEnabled(false);
	    }
	} else if(obj instanceof TimerThread.TimerChangeEvent) {
	    this.handleTimerStateChange((TimerThread.TimerChangeEvent) obj);
	}
	} catch(Throwable th) {
	    InerTrak.logMajorError(th, "MF.sC", this);
	}
    }
    
    // METHODS FOR MRJPREFSHANDLER Interface
    public void handlePrefs(){
	// show the Preferences tab when the Mac Preferences menu item is used
	tabbedPane.setSelectedComponent(prefsPanel);
   }
    
    
    // METHODS FOR MRJQUITHANDLER Interface
    public void handleQuit(){
	// Used by the Exit item, the Mac quit handler and exitProgram; unlike windowClosing it also
	// hides and disposes the frame before exiting.
	if(closeUpShopOk(true)) {
	    setVisible(false);
	    dispose();
	    InerTrak.myExit();
	}
    }
    
    // STATIC METHODS
    static void exitProgram() {
	// Lets code without a frame reference quit through the same checks as the Exit item; does
	// nothing before the frame exists.
	if(mainFrame != null) {
	    mainFrame.handleQuit();
	}
    }
    
    /** returns the main frame for this program
     */
    static JFrame getFrame() {
	return mainFrame;
    }
    
    /** undoes one setWaitCursor call; the default cursor comes back
     * once every wait cursor call has been balanced.
     */
    static void setDefaultCursor() {
	// Two setWaitCursor calls raise the count to 2; the first setDefaultCursor lowers it to 1 and
	// keeps the wait cursor, the second reaches 0 and restores the default. The count never drops
	// below 0, so extra calls only reset the cursor.
	if(mainFrame != null) {
	    if(numWaitCursorCalls > 0) {
		numWaitCursorCalls--;
	    }
	    if(numWaitCursorCalls == 0) {
		mainFrame.setCursor(InerTrak.DEFAULT_CURSOR);
	    }
	}
    }

    /**
     * Calls made before the frame exists are not counted, so they need no matching
     * setDefaultCursor.
     */
    static void setWaitCursor() {
	if(mainFrame != null) {
	    mainFrame.setCursor(InerTrak.WAIT_CURSOR);
	    numWaitCursorCalls++;
	}
    }
    
    /**
     * An interrupt ends the sleep early and is swallowed, so the caller cannot tell a short sleep
     * from a full one.
     */
    static void mySleep(long t) {
	try {
	    Thread.sleep(t);
	} catch(InterruptedException e) {
	}
    }
    
    /**
     * True only for Yes; No or closing the dialog gives false. This form uses the main frame as
     * the parent.
     */
    static boolean showConfirmDialog(String msg, String title) {
	return showConfirmDialog(mainFrame, msg, title);
    }
    
    static boolean showConfirmDialog(Component comp, String msg, String title) {
	int retVal = JOptionPane.showConfirmDialog(comp, msg, title, 
                                                   JOptionPane.YES_NO_OPTION,
						   JOptionPane.QUESTION_MESSAGE);
	return retVal == JOptionPane.YES_OPTION;
    }
    
    /**
     * These helpers show modal dialogs with the main frame as parent unless a component is given.
     */
    static void showUserError(String msg, String title) {
	showUserError(mainFrame, msg, title);
    }

    static void showUserError(Component comp, String msg, String title) {
	JOptionPane.showMessageDialog(comp, msg, title, 
                                      JOptionPane.ERROR_MESSAGE);
    }
    
    static void  showUserWarning(String msg, String title) {
	JOptionPane.showMessageDialog(mainFrame, msg, title, 
                                      JOptionPane.WARNING_MESSAGE);
    }

    static void showMessage(String msg, String title) {
	showMessage(mainFrame, msg, title);
    }
    
    static void showMessage(Component comp, String msg, String title) {
	JOptionPane.showMessageDialog(comp, msg, title, 
                                      JOptionPane.INFORMATION_MESSAGE);
    }
    
    /**
     * Does nothing unless a showdebug.txt file existed at class load. The first call opens a
     * separate 500 by 500 window at (20, 20), and each message is prefixed with the name of the
     * calling thread.
     */
    static void debugOut(String msg) {
	if(debugToWindow) {
	    if(debugTextArea == null) {
		debugTextArea = new JTextArea();
		debugTextArea.setBackground(Color.white);
		debugTextArea.setEditable(false);
		debugTextArea.setMargin(new Insets(1,1,1,1));
		debugTextArea.setFont(new Font("Helvetica", Font.PLAIN, 10));
		debugTextArea.setLineWrap(true);
		debugTextArea.setWrapStyleWord(true);
		    
		JScrollPane spDebug = new JScrollPane(debugTextArea);
		    
		JFrame frame = new JFrame();
		frame.setSize(new Dimension(500, 500));
		frame.setLocation(new Point(20,20));
		frame.getContentPane().add(spDebug);
		frame.setVisible(true);
	    }
	    debugTextArea.append("[" + Thread.currentThread().getName() + "] ");
	    debugTextArea.append(msg + "\n");
	}
    }
}

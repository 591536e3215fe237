/*
 * Builds and runs the application's main window: a tabbed pane of twelve panels that share one
 * ProjectCollection, a File and Help menu bar, two hidden popup menus opened by Ctrl/Meta clicks
 * on the tab strip, and on Windows a system-tray icon with a popup of recent timers. Set-up takes
 * two steps: the constructor only records the singleton and picks the shortcut modifier, and
 * initialize must then run to load icons, build every panel, register listeners and build the
 * menus, after which loadData opens the last file. Menu and window listeners lead into openFile,
 * saveFile, saveAll and handleQuit, and most of them hand any Throwable to
 * InerTrak.reportErrorWithState with a short tag. Static helpers reach the frame through the
 * static instance field, so the busy-cursor helpers do nothing before construction and the dialog
 * helpers then have no parent. Timer changes arrive through stateChanged and switch the frame and
 * tray icons between their normal and running images.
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
import java.awt.Frame;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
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
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

// MainFrame: outermost container class.
// Contains all the tabbed panels.
// and main menu.
final class MainFrame extends JFrame
   implements ChangeListener, MRJQuitHandler, MRJPrefsHandler, TrayIconCallback
{
   // flags to keep track of window state
   static final int ACTIVATED_FLAG                     = 0x00000001;
   static final int HIDDEN_FLAG                     = 0x00000002;
   /**
    * Each flag is a separate bit, so flags can be combined in windowFlags with OR and removed with
    * AND NOT. The iconify, deiconify, activate and deactivate handlers in windowListener keep
    * these bits current.
    */
   static final int ICONIFIED_FLAG                  = 0x00000004;

   // default frame size
   static final int DEFAULT_WIDTH = 1040;
   static final int DEFAULT_HEIGHT = 700;

   /**
    * saveAll raises this only for the length of a save. It is cleared again both when saveData
    * fails and when saving finishes, so it is true only while saveAll is running.
    */
   static boolean quitting=false;

   // shortcut modifier: META on Mac OS, CTRL elsewhere
   static int shortcutModifier;

   /**
    * Stays null on other platforms and when tray creation throws. updateTitle and the tray image
    * methods check for null before they touch it.
    */
   static WindowsTrayIcon trayIcon;
   /**
    * Created by the first updateTrayPopup call. Later calls add to it and hold it to about 20
    * entries.
    */
   static SwingTrayPopup trayPopup;
   /**
    * The two stopwatch icons are loaded only when the Mac menu bar is not used, and appIcon and
    * appRunningIcon only when it is. The pair that was not loaded stays null.
    */
   static Image normalIcon;
   static Image runningIcon;
   static Image appIcon;
   static Image appRunningIcon;

   /**
    * These texts are also the action commands of the check items, and buttonStyleListener compares
    * getActionCommand against them. Changing a label therefore changes which style branch matches.
    */
   private static final String ICON_AND_TEXT_LABEL= "Icon and Text";
   private static final String ICON_ONLY_LABEL = "Icon Only";
   private static final String TEXT_ONLY_LABEL = "Text Only";
   private static final String RECOVER_LABEL = "Attempt data recovery...";

   // keep window state flags 
   // windowFlags &activatedFlag bit is set
   // if window state is activated, when window is receiving user events
   int windowFlags;

   // only instance of this class, for static referencing
   private static MainFrame instance=null;

   // count number of "busy" objects -
   // when this goes to zero change cursor to normal
   private static int busyCount=0;

   // debug logging switches
   private static final boolean sLogToFile = false;
   private static final boolean sLogToWindow = false;
   private static PrintWriter debugWriter;

   // debug log
   private static JTextArea logArea=null;

   /**
    * Every panel built in initialize shares this collection. It is null until initialize runs, and
    * dumpData checks for that case.
    */
   private ProjectCollection data;
   /**
    * Taken from data in initialize. Holds the frame bounds, button style and file paths that this
    * class reads at start-up and writes back in saveAll and saveFile.
    */
   private TimeTrackerProperties settings;

   // display tabs
   JTabbedPane tabs;

   // special menus
   JPopupMenu recoveryPopup;
   JPopupMenu buttonStylePopup;
   /**
    * The three check items mirror settings.buttonStyle. After creation and after each style
    * change, only the item whose value matches the stored style is checked.
    */
   private JCheckBoxMenuItem iconAndTextItem;
   private JCheckBoxMenuItem iconOnlyItem;
   private JCheckBoxMenuItem textOnlyItem;
   /**
    * Kept as fields so stateChanged can enable page setup and print only while a PreferenceSection
    * tab is selected.
    */
   private JMenuItem pageSetupItem;
   private JMenuItem printItem;

   // individual panels
   private ProjectListPanel projectPanel;
   private DateViewPanel datePanel;
   private ColorSettingsPanel clientPanel;
   private CalendarPanel calendarPanel;
   private SummaryPanel summaryPanel;
   private ExportPanel exportPanel;
   private TimeCardPanel timeCardPanel;
   private InvoicePanel invoicePanel;
   private PreferencesPanel preferencesPanel;
   private PurgePanel purgePanel;
   /**
    * Typed as BaseTabPanel because initialize picks ServerPanel or ServerSettingsPanel, depending
    * on settings.isEnabled().
    */
   private BaseTabPanel serverPanel;
   private IPhoneSyncPanel syncPanel;

   // handle events for <merge picotrak data...> menu item
   private ActionListener mergePicoTrakListener = new ActionListener() {
      // Like most menu listeners here, this catches any Throwable and passes it with a short tag
      // and this frame to reportErrorWithState. A failure is reported instead of escaping into the
      // event thread.
      public void actionPerformed(ActionEvent e) {
         try {
            mergePicoTrakData();
         }
         catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "MF.oPTL", MainFrame.this);
         }
      }
   };

   // handle events for <open...> menu item
   private ActionListener openListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         try {
            // Plain open: not the PicoTrak format, second flag true, no merge. openFile therefore
            // saves the current data before it loads the chosen file in its place.
            openFile(false, true, false);
         }
         catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "MF.oPTL", MainFrame.this);
         }
      }
   };
  
   // handle events for <merge...> menu item
   private ActionListener mergeListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         try {
            // Same chooser as Open, but with doMerge true. The chosen file is merged into the
            // current data and nothing is saved first.
            openFile(false, true, true);
         }
         catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "MF.mL", MainFrame.this);
         }
      }
   };
  

   // handle events for <save as> menu item
   private ActionListener saveListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         try {
            // false means a real Save As: saveFile stores the chosen file as the settings data
            // file.
            saveFile(false);
         }
         catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "MF.sL", MainFrame.this);
         }
      }
   };

   // handle events for <save a copy as> menu item
   private ActionListener saveCopyListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         try {
            // true makes a copy: the file is written but settings keep pointing at the current
            // data file.
            saveFile(true);
         }
         catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "MF.sCL", MainFrame.this);
         }
      }
   };

   // handle events for <icon style> menu item
   // (button styles: 3 = icon and text, 2 = icon only, 1 = text only)
   private ActionListener buttonStyleListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         try {
            // A menu item's action command defaults to its text, so the label constants decide
            // which style value is stored: 3, 1 or 2.
            String command = e.getActionCommand();
            if(ICON_AND_TEXT_LABEL.equals(command)) {
               data.setButtonStyle(3);
            }
            else if(TEXT_ONLY_LABEL.equals(command)) {
               data.setButtonStyle(1);
            }
            else if(ICON_ONLY_LABEL.equals(command)) {
               data.setButtonStyle(2);
            }
            // All three states are recomputed from settings.buttonStyle after the change. This
            // also overrides the toggle Swing applies to the clicked check item. For example,
            // clicking an already checked Icon Only with style 2 stored leaves it checked.
            iconAndTextItem.setState(settings.buttonStyle==3);
            iconOnlyItem.setState(settings.buttonStyle==2);
            textOnlyItem.setState(settings.buttonStyle==1);
         }
         catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "MF.puL", MainFrame.this);
         }
      }
   };

   // handle events for <recover data> menu item
   private ActionListener recoverListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         try {
            recoverData();
         }
         catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "MF.dRL", MainFrame.this);
         }
      }
   };

   // handle events for <File.pageSetup> menu item
   private ActionListener pageSetupListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         try {
            pageSetup();
         }
         catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "MF.pSL", MainFrame.this);
         }
      }
   };

   // handle events for <File.print> menu item
   private ActionListener printListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         try {
            printData();
         }
         catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "MF.pL", MainFrame.this);
         }
      }
   };

   // handle events for <File.quit> menu item
   private ActionListener quitListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
           handleQuit();
      }
   };

   // handle events for help->about event
   private ActionListener aboutListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         showAbout();
      }
   };

   // handle events for help->User Guide event
   private ActionListener userGuideListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         try {
            // The bare file name is passed as it is; BrowserLauncher resolves and opens it.
            BrowserLauncher.openFile("InerTrak_User_Guide.html");
         }
         catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "MF.sHL", MainFrame.this);
         }
      }
   };

   // handle events for help->Check for update event
   private ActionListener updateCheckListener = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
         try {
            // The wait dialog is shown on the event thread, and the version check runs on a new
            // thread so the network call does not block the UI. checkForUpdate dismisses the
            // dialog once the check returns.
            final WaitDialog pleaseWait=new WaitDialog(MainFrame.this,
               "Contacting the timesoft.example server, " +
               " \nplease wait...", "Please Wait");
            pleaseWait.showAndWait();                
            new Thread(new Runnable() {
               public void run() {     
                  checkForUpdate(pleaseWait);
               }
            }).start();
         }
         catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "MF.cVL", MainFrame.this);
         }
      }
   };

   // handle window-closing event (save data)
   private WindowListener windowListener = new WindowAdapter() {
      // The default close operation is DO_NOTHING_ON_CLOSE, so the window goes away only when
      // saveAll returns true. If the user declines or the save fails, the frame stays open.
      public void windowClosing(WindowEvent evt) {
         if (saveAll(true)) {
            InerTrak.exitApp();
         }
      }
      // Only bit operations happen here; nothing else in the shown code reads windowFlags.
      public void windowIconified(WindowEvent e) {
         windowFlags |= ICONIFIED_FLAG;
      }
      public void windowDeiconified(WindowEvent e) {
         windowFlags &= ~ICONIFIED_FLAG;
      }
      public void windowActivated(WindowEvent e) {
         // set activated flag
         windowFlags |= ACTIVATED_FLAG;
      }
      public void windowDeactivated(WindowEvent e) {
         windowFlags &= ~ACTIVATED_FLAG;
      }
   };

   // mouse listener for the hidden popup menus (ctrl/meta click on the tabs)
   private MouseListener mouseListener = new MouseAdapter() {
      // Opens one of the two hidden popups. Every test below must pass first: a single click, one
      // of the first three tabs, Ctrl or Meta held, and a position in the allowed area.
      public void mouseClicked(MouseEvent e) {
         try {
            if (e.getClickCount() != 1) {
               return;
            }
            // Tab indices follow the addTab order in initialize. Indices 0 to 2 are the project
            // list, the client list and the calendar; later tabs never open the popups.
            if (tabs.getSelectedIndex() > 2) {
               return;
            }
            int controlMask = e.getModifiers() & MouseEvent.CTRL_MASK;
            int metaMask = e.getModifiers() & MouseEvent.META_MASK;
            int shiftMask = e.getModifiers() & MouseEvent.SHIFT_MASK;
            // At least one of Ctrl or Meta must be held. Unmodified clicks return here and are
            // left to the tab pane's normal handling.
            if (  ((controlMask == 0) && (metaMask == 0))) 
               {
               return;
            }
            Point pt = e.getPoint();
            // Clicks inside the 50x20 pixel top-left corner are ignored, and so are clicks at y of
            // 120 or more. For example, a Ctrl-click at (30,10) does nothing, while one at
            // (200,40) opens a popup.
            if ( (pt.x <= 50) && (pt.y <= 20) ) {
               return;
            }
            if (pt.y >= 120) {
               return;
            }
            // Adding Shift to Ctrl or Meta chooses the data recovery popup instead of the
            // button-style popup.
            if (shiftMask != 0) {
               recoveryPopup.show(e.getComponent(), pt.x, pt.y);
            }
            else {
               buttonStylePopup.show(e.getComponent(), pt.x, pt.y);
            }
         }
         catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "MF.pML", MainFrame.this);
         }
      }
   };

   // constructor
   MainFrame() {
      // The singleton is stored before anything else, so static helpers such as beginBusy and
      // showError can use the frame as soon as it exists.
      instance = this;
      // The menu accelerators built in createMenuBar use this modifier, so it must be set before
      // initialize runs.
      if(InerTrak.onMacOs) {
         shortcutModifier = InputEvent.META_MASK;
      }
      else {
         shortcutModifier = InputEvent.CTRL_MASK;
      }
   }

   // initialise references
   void initialize(ProjectCollection ttData, 
                        EvaluationWindow evalWindow) {
      // Must be called once after the constructor and before loadData or refresh. Everything below
      // depends on the data and settings assigned here.
      this.data = ttData;
      this.settings = ttData.getProperties();

      // calculate numbers for font size
      settings.setFontMetrics(getFontMetrics(settings.getTableFont()));

      // The Mac menu bar path uses the 128-pixel application icons. Other platforms use the
      // 16-pixel stopwatch icons, and on Windows createTrayIcon needs normalIcon, so it must be
      // loaded before the tray icon is created.
      if(InerTrak.useMacMenuBar) {
         this.appIcon = data.loadIcon("inertrak_icon_128.gif").getImage();
         this.appRunningIcon = data.loadIcon("inertrak_icon_running_128.gif").getImage();
         this.setIconImage(appIcon);
      }
      else {
         this.normalIcon = data.loadIcon("stopwatch_normal_16.gif").getImage();
         this.runningIcon = data.loadIcon("stopwatch_running_16.gif").getImage();
         // set initial icon image, change when projects start/stop
         this.setIconImage(normalIcon);
         if(InerTrak.onWindows) {
            createTrayIcon();
         }
      }

      // Closing is left to windowListener, which saves first. The frame must not close or dispose
      // on its own.
      this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
      // A null title gives just the product title, with no file suffix.
      this.updateTitle(null);
      
      // set frame bounds 
      this.setSize(new Dimension(settings.frameWidth,settings.frameHeight));
      // Bounds come from the values saveAll wrote back on the last exit, so the window reopens
      // where it was left.
      this.setLocation(new Point(settings.frameX,settings.frameY));
      
      // instance specific initialisation
      tabs = new JTabbedPane(); 
      // Each incrementProgress call moves the start-up progress display on by one step as the
      // panels are built.
      evalWindow.incrementProgress("3");

      // project list
      projectPanel = new ProjectListPanel(this,data);
      evalWindow.incrementProgress("4");

      // client list
      clientPanel = new ColorSettingsPanel(this,data); 
      evalWindow.incrementProgress("5");

      // calendar view
      calendarPanel = new CalendarPanel(this,data, projectPanel); 
      // CalendarPanel is given projectPanel, so the project list panel must be built before it.
      evalWindow.incrementProgress("6");

      // date list
      datePanel = new DateViewPanel(this,data); 
      evalWindow.incrementProgress("7");
   
      // summary view
      summaryPanel = new SummaryPanel(this,data);
      evalWindow.incrementProgress("8");

      // time card
      timeCardPanel = new TimeCardPanel(this,data); 
      evalWindow.incrementProgress("9");

      // invoice view
      invoicePanel = new InvoicePanel(this,data);  
      evalWindow.incrementProgress("10");
   
      // export view
      exportPanel = new ExportPanel(this,data); 
      evalWindow.incrementProgress("11");

      purgePanel = new PurgePanel(this,data); 

      // sync panel
      syncPanel = new IPhoneSyncPanel(this,data); 
      evalWindow.incrementProgress("12");
   
      // preferences panel
      preferencesPanel = new PreferencesPanel(this,data);
      evalWindow.incrementProgress("13");

      // server tab panel
      if (settings.isEnabled()) {
         // When the server feature is enabled, the Server tab shows the server panel itself;
         // otherwise it shows a panel for its settings.
         serverPanel = new ServerPanel(this, data);
      }
      else {
         serverPanel = new ServerSettingsPanel(this, data);
      }

      // Runs only after both panels exist, because calendarPanel is passed in.
      projectPanel.handleTimerEvent(calendarPanel);
      evalWindow.incrementProgress("14");
      
      // add tabbed panels
      tabs.addTab(settings.projMoniker+" List", projectPanel);
      // This order fixes the tab indices the mouse listener tests: 0 is the project list, 1 the
      // client list, 2 the calendar. Inserting a tab before these would change which tabs open the
      // hidden popups. The first two titles use the configurable names from settings.
      tabs.addTab(settings.clntMoniker+" List", clientPanel);
      tabs.addTab("Calendar", calendarPanel);
      tabs.addTab("Date List", datePanel);
      tabs.addTab("Summary", summaryPanel);
      tabs.addTab("Time Card",timeCardPanel);
      tabs.addTab("Invoice", invoicePanel);
      tabs.addTab("Export Data", exportPanel);
      tabs.addTab("Purge", purgePanel);
      tabs.addTab("iPhone Sync", syncPanel);
      String serverTitle="Server";
      tabs.addTab(serverTitle, serverPanel);
      tabs.addTab("Preferences", preferencesPanel);
      evalWindow.incrementProgress("15");

      // add event listeners
      tabs.addChangeListener(projectPanel);
      // Each panel is registered for tab selection changes on the shared tab pane, so each one is
      // told when the selected tab changes.
      tabs.addChangeListener(clientPanel);
      tabs.addChangeListener(calendarPanel);
      tabs.addChangeListener(datePanel);
      tabs.addChangeListener(summaryPanel);
      tabs.addChangeListener(exportPanel);
      tabs.addChangeListener(invoicePanel);
      tabs.addChangeListener(syncPanel);
      tabs.addChangeListener(preferencesPanel);
      tabs.addChangeListener(timeCardPanel);
      tabs.addChangeListener(purgePanel);
      tabs.addChangeListener(serverPanel);

      // main frame itself is a listener
      TimerThread.getInstance().addChangeListener(this);
      // The frame also listens to TimerThread. stateChanged tells those events apart because their
      // source is a TimerThread.TimerChange, and sends them to updateIcon. As a tab listener it
      // switches the print items on and off.
      tabs.addChangeListener(this);
      TimerThread.getInstance().addChangeListener(this);
      // Ctrl or Meta clicks on the tab strip open the hidden popups through mouseListener.
      tabs.addMouseListener(mouseListener);
      
      // place tabbed pane in main content area
      this.getContentPane().add(tabs);
      // Closing, iconify and activation events go to windowListener.
      this.addWindowListener(windowListener);

      // create menu bar
      createMenuBar();

      return;
   }

   // have main frame load data
   void loadData(EvaluationWindow evalWindow) {
      try {
         // Opens the last used file. AppException is shown as an incompatible version message; any
         // other exception is reported through reportErrorWithState.
         if(data.openLastFile(evalWindow)) {
         }
      }
      catch (AppException appEx) {
         showError(appEx.getMessage(), "Incompatible Database Version");
      }
      catch (Exception e) {
         InerTrak.reportErrorWithState(e, "MF.iD", this);
         return;
      }
   }

   // create menu bar
   private void createMenuBar() {

      JMenuItem openItem;
      JMenuItem saveItem;
      JMenuItem saveCopyItem;
      JMenuItem mergePicoItem;
      JMenuItem mergeItem;
      JMenuItem exitItem;

      JMenuBar mb = new JMenuBar();
      
      // file menu
      JMenu fileMenu = new JMenu("File");

      // open item
      openItem = new JMenuItem("Open InerTrak File...");
      openItem.addActionListener(openListener);
      // Ctrl+O, or Cmd+O on Mac OS, through shortcutModifier chosen in the constructor. The Save
      // and Print accelerators below work the same way.
      openItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O,shortcutModifier));
      fileMenu.add(openItem);

      fileMenu.addSeparator();

      // merge item
      mergeItem = new JMenuItem("Merge InerTrak File...");
      mergeItem.addActionListener(mergeListener);
      fileMenu.add(mergeItem);
      fileMenu.addSeparator();

      // merge picoTrak data item
      mergePicoItem = new JMenuItem("Merge PicoTrak Data...");
      mergePicoItem.addActionListener(mergePicoTrakListener);
      fileMenu.add(mergePicoItem);
      fileMenu.addSeparator();

      // save data item
      saveItem = new JMenuItem("Save Data As...");
      saveItem.addActionListener(saveListener);
      saveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S,shortcutModifier));
      fileMenu.add(saveItem);

      // save copy item
      saveCopyItem = new JMenuItem("Save a Copy of Data As...");
      saveCopyItem.addActionListener(saveCopyListener);
      fileMenu.add(saveCopyItem);

      fileMenu.addSeparator();

      // page setup item
      pageSetupItem = new JMenuItem("Page Setup...");
      // Page setup and print are fields so that stateChanged can switch them on and off. Both are
      // added to the File menu together below.
      pageSetupItem.addActionListener(pageSetupListener);

      // print item
      printItem = new JMenuItem("Print...");
      printItem.addActionListener(printListener);
      printItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P,shortcutModifier));

      fileMenu.add(pageSetupItem);
      fileMenu.add(printItem);

      // exit item 
      exitItem = new JMenuItem("Exit");
      exitItem.addActionListener(quitListener);

      // With the Mac menu bar the Exit item is built but not added, since the class covers that
      // path through MRJQuitHandler's handleQuit.
      if(!InerTrak.useMacMenuBar) {      
         // put exit item on menu
         fileMenu.addSeparator();
         fileMenu.add(exitItem);
      }

      mb.add(fileMenu);

      // help menu 
      JMenu helpMenu = new JMenu("Help");

      // user guide menu item
      JMenuItem userGuideItem = new JMenuItem("InerTrak User Guide ...");
      userGuideItem.addActionListener(userGuideListener);
      
      JMenuItem updateItem = new JMenuItem("Check for New Version ...");
      updateItem.addActionListener(updateCheckListener);
      helpMenu.add(userGuideItem);
      helpMenu.addSeparator();
      helpMenu.add(updateItem);

      // about item
      if(!InerTrak.onMacOs) {
         // The About item is added only off Mac OS.
         helpMenu.addSeparator();
         JMenuItem aboutItem = new JMenuItem("About " + InerTrak.productTitle + "...");
         aboutItem.addActionListener(aboutListener);
         helpMenu.add(aboutItem);
      }

      mb.add(helpMenu);

      this.setJMenuBar(mb);
      
      // create popup menus
      createPopupMenus();
   }

   // create special popup menu (buttons, data recovery)
   private void createPopupMenus() {
      buttonStylePopup = new JPopupMenu();

      iconAndTextItem = new JCheckBoxMenuItem(ICON_AND_TEXT_LABEL);
      // The starting check states come from the stored style: 3 is icon and text, 2 is icon only,
      // 1 is text only.
      iconAndTextItem.setState(settings.buttonStyle==3);
      iconAndTextItem.addActionListener(buttonStyleListener);
      buttonStylePopup.add(iconAndTextItem);

      iconOnlyItem = new JCheckBoxMenuItem(ICON_ONLY_LABEL);
      iconOnlyItem.setState(settings.buttonStyle==2);
      iconOnlyItem.addActionListener(buttonStyleListener);
      buttonStylePopup.add(iconOnlyItem);

      textOnlyItem = new JCheckBoxMenuItem(TEXT_ONLY_LABEL);
      textOnlyItem.setState(settings.buttonStyle==1);
      textOnlyItem.addActionListener(buttonStyleListener);
      buttonStylePopup.add(textOnlyItem);

      // The recovery popup holds a single item framed by separators. It is opened by
      // Ctrl/Meta+Shift clicks and calls recoverData.
      recoveryPopup = new JPopupMenu();
      JMenuItem recoverItem = new JMenuItem(RECOVER_LABEL);
      recoverItem.addActionListener(recoverListener);

      recoveryPopup.addSeparator();
      recoveryPopup.add(recoverItem);
      recoveryPopup.addSeparator();
   }

   // refresh the server panel (e.g. once new data has been loaded)
   void refresh() {
      // Calls onActivate on whichever server panel initialize chose. serverPanel is null before
      // initialize, so this must come after it.
      serverPanel.onActivate();
   }

   private void createTrayIcon() {
      // Any Throwable from the tray library, errors included, leaves trayIcon null. The null
      // checks elsewhere then skip tray updates and the app runs without a tray.
      if(InerTrak.onWindows) {
         try {
            
            trayIcon = new WindowsTrayIcon(normalIcon,16,16);
            trayIcon.setToolTipText(InerTrak.productTitle);
            trayIcon.setVisible(true);
            
            trayIcon.addActionListener(new TrayIconListener());
            // Registers this frame so the library's Windows message callback reaches the callback
            // method below.
            WindowsTrayIcon.setWindowsMessageCallback(this);
         }
         catch(Throwable t) {
            trayIcon = null;
         }
      }
   }

   // handles trayIcon callback
   public int callback(int param) {
      // debugLog does nothing. Only a param of 1234 restores the window, and 4321 is returned for
      // every param.
      debugLog("callback called with param="+param);
      if(param == 1234) {
         restoreWindow();
      }
      return 4321;
   }

   private void restoreWindow() {
      // The state is set to NORMAL before showing so the frame reappears un-minimised, and toFront
      // and requestFocus then bring it forward. An exception from setVisible is ignored so those
      // calls still run.
      setState(Frame.NORMAL);
      try { 
         setVisible(true); 
      }
      catch(Exception e) {
        // ignore
      }
      toFront();
      requestFocus();
   }

   private void minimizeToTray() {
      // Iconifies and hides the frame, which leaves the tray icon's left-click (TrayIconListener)
      // as the way back through restoreWindow.
      setState(Frame.ICONIFIED);
      setVisible(false);
   }


   private void showStoppedTrayIcon() {
      // Both tray image methods run only on Windows with a tray icon present. They print
      // exceptions to the console instead of reporting them.
      if(InerTrak.onWindows && trayIcon != null) {
         try {
            trayIcon.setImage(normalIcon,16,16);
         }
         catch(Exception e) {
            System.out.println("Exception from trayIcon.setImage:");
            e.printStackTrace();
         }
      }
   }

   private void showRunningTrayIcon() {
      if(InerTrak.onWindows && trayIcon != null) {
         try {
            trayIcon.setImage(runningIcon,16,16);
         }
         catch(Exception e) {
            System.out.println("Exception from trayIcon.setImage:");
            e.printStackTrace();
         }
      }
   }

   // update the tray popup menu items
   void updateTrayPopup(Project timer) {
      // Keeps one tray entry per project id. If an entry for this timer's project id exists, the
      // menu is left unchanged; otherwise a new TimerMenuItem is added at the end. Once 20 or more
      // components exist, the one at index 0 is removed first, so the 21st distinct project
      // replaces the oldest entry.
      if(InerTrak.onWindows) {
         try {
            if(trayPopup != null) {
               boolean existing = false;
               for(int i=0;i<trayPopup.getComponentCount();i++) {
                  Component c = trayPopup.getComponent(i);
                  if(c instanceof TimerMenuItem) {
                     TimerMenuItem entry = (TimerMenuItem)c;
                     if(entry.timer != null &&
                        entry.timer.getProjectId()==timer.getProjectId()) {
                               existing = true;
                        break;
                     }
                  }
               }
               if(!existing) {
                  // The removed item is also detached as a popup listener, because each
                  // TimerMenuItem registers itself on the popup in its constructor. Without this,
                  // removed items would still be called whenever the popup opens.
                  if(trayPopup.getComponentCount() >= 20) {
                     Component c = trayPopup.getComponent(0);
                     if(c instanceof TimerMenuItem) {
                        TimerMenuItem t = (TimerMenuItem)c;
                        trayPopup.removePopupMenuListener(t);
                     }
                     trayPopup.remove(0);                  
                  }
                  trayPopup.add(new TimerMenuItem(this, timer, trayPopup));
               }
            }
            else {
               // The first call creates the popup with this timer's entry and attaches it to
               // trayIcon. Any Throwable is swallowed, so tray problems never interrupt timer
               // handling.
               trayPopup = new SwingTrayPopup();
               trayPopup.add(new TimerMenuItem(this, timer, trayPopup));
               trayPopup.setTrayIcon(trayIcon);
            }
         }
         catch(Throwable t) {
         }
      }
   }

   /**
    * Mac menu bar: swaps in the running application icon. Windows: changes both the tray image and
    * the frame icon. Other platforms keep their icon.
    */
   private void showRunningIcon(Project timer) {
      if(InerTrak.useMacMenuBar) {
         setIconImage(appRunningIcon);
      }
      else if(InerTrak.onWindows) {
         showRunningTrayIcon();
         setIconImage(runningIcon);
      }
   }

   private void onTimerChanged(Project timer) {
      if(InerTrak.onWindows) {
      }
   }

   /**
    * Also drops any suffix from the title and tooltip, then restores the normal icons the same way
    * showRunningIcon sets the running ones.
    */
   private void resetIcon() {
      updateTitle(null);
      if(InerTrak.useMacMenuBar) {
         setIconImage(appIcon);
      }
      else if(InerTrak.onWindows) {
         showStoppedTrayIcon();
         setIconImage(normalIcon);
      }   
   }

   /**
    * A change with no timer resets the title and icons. A started timer shows the running icons,
    * and any other change goes to onTimerChanged.
    */
   private void updateIcon(TimerThread.TimerChange change) {
      if(change.getTimer() == null) {
         resetIcon();
      }
      else if(change.isStarted()) {
         showRunningIcon(change.getTimer());
      }
      else {
         onTimerChanged(change.getTimer());
      }
   }

   // update title
   void updateTitle(String newTitle) {
      // A null or empty title shows only the product title. Otherwise the frame title and the tray
      // tooltip both become "product - title".
      if(newTitle != null && newTitle.length() > 0) {
         setTitle(InerTrak.productTitle + " - " + newTitle);
         if(trayIcon != null) {
            trayIcon.setToolTipText(InerTrak.productTitle + " - " + newTitle);
         }
      }
      else {
         setTitle(InerTrak.productTitle);
         if(trayIcon != null) {
            trayIcon.setToolTipText(InerTrak.productTitle);
         }
      }
   }

   // truncate very long project names to make sure titlebar
   // is not overly wide. (same as in timer menu item)
   private String truncateTitle(String title) {
      // Titles of 40 characters or more keep their first 40 characters plus "...". A 45-character
      // name becomes 43 characters, while a 39-character name is returned unchanged.
      if(title.length() < 40) {
         return title;
      }
      return title.substring(0,40) + "...";
   }

   // merge picoTrak data
   private void mergePicoTrakData() {
      // With no folder remembered in settings, this goes straight to the chooser in merge mode.
      // Otherwise it offers to reuse the folder merged from before.
      String dirPath = settings.getDirPath();
      if(dirPath == null) {
         openFile(true, false, true);
      }
      else {
         String prompt = "You have previously merged PicoTrak data from the folder  \n" +
            "\"" + dirPath + "\"\n" +
            "Do you want to merge again from the same folder?"; 
         String title = "Use Same Folder?";
         Object[] options = new Object[] {"Use Same folder", "Choose Different folder", "Cancel"};

         // showOptionDialog returns the index of the chosen option. Index 0, "Use Same folder",
         // equals YES_OPTION and index 1 equals NO_OPTION. Cancel (2) and closing the dialog (-1)
         // do nothing.
         int result =
            JOptionPane.showOptionDialog(this, prompt, title,
               JOptionPane.DEFAULT_OPTION,
               JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
         if(result == JOptionPane.YES_OPTION) {
            try {
               File directoryFile = new File(dirPath);
               // The remembered folder path is wrapped as a File and passed to openAnyFile to
               // merge.
               data.openAnyFile(directoryFile);
            }
            catch(ProjectList.ProjectFormatException pfx) {
               // Known format, version and missing-file errors become user messages; anything else
               // goes to reportErrorWithState.
               showError(pfx.getMessage(), "Database is Empty");
            }
            catch(AppException appEx) {
               showError(appEx.getMessage(), "Incompatible Database Version");
            }
            catch(FileNotFoundException fx) {
               showError(fx.getMessage(), "File Missing");
               return;
            }      
            catch(ProjectCollection.DataFormatException dx) {
               showError("Not a valid data file:\n" + dx.getMessage(), "Invalid Data File");
               return;
            }      
            catch (Exception e) {
               InerTrak.reportErrorWithState(e, "MF.mPTF", this);
               return;
            }
         }
         else if(result == JOptionPane.NO_OPTION) {
            // Choose Different folder opens the chooser in PicoTrak merge mode, with the second
            // flag false.
            openFile(true, false, true);
         }
         else {
            // 'cancel'
         }
      }
   }

   // open file
   private void openFile(boolean isPicoTrak, boolean doConfirm, boolean doMerge) {
      // doConfirm is passed to chooseFile as its isT3 argument, which sets the start folder and
      // the filter. Open and Merge pass true and start in settings.dataFilePath; the PicoTrak
      // merge passes false and starts in settings.dirPath.
      try {
         File dataFile=chooseFile(this, isPicoTrak, doConfirm);
         // A cancelled chooser returns null and leaves the data unchanged.
         if(dataFile==null) {
            return;
         }
         // clear selection
         projectPanel.clearSelection();

         // A merge adds to the current data without saving first. A plain open first saves the
         // current file and stops if that save fails, so the current data is not replaced.
         if(doMerge) {
            data.openAnyFile(dataFile);
         }
         else {   // just open the data file (don't merge)
            // save the main savefile
            if(data.saveData(false) == false) {
               return;
            }
         
            // open the data file
            data.openFile(dataFile, EvaluationWindow.getInstance(null));
         }
      }
      catch(ProjectList.ProjectFormatException pfx) {
         // Same error mapping as in mergePicoTrakData, so both paths show the same messages for
         // the same failures.
         showError(pfx.getMessage(), "Database is Empty");
      }
      
      catch(AppException appEx) {
               showError(appEx.getMessage(), "Incompatible Database Version");
      }
      catch(FileNotFoundException fx) {
         showError(fx.getMessage(), "File Missing");
      }      
      catch(ProjectCollection.DataFormatException dx) {
         showError("Not a valid data file:\n" + dx.getMessage(), "Invalid Data File");
      }      
      catch (Exception e) {
         InerTrak.reportErrorWithState(e, "MF.aAO", this);
         return;
      }
   }

   // allow user to select file
   private File chooseFile(Component parent, boolean isPicoTrak, boolean isT3) {
      JFileChooser fc;
      File oldFile=null;
      String currentDirPath=null;
      // Start folder: settings.dataFilePath when isT3 and set, otherwise settings.dirPath when
      // isPicoTrak and set, otherwise the user directory.
      if(isT3 && settings.dataFilePath != null) {
         currentDirPath = settings.dataFilePath;
      }
      else if(isPicoTrak && settings.dirPath != null) {
         currentDirPath = settings.dirPath;
      }
      else {
         currentDirPath = InerTrak.getUserDirectory();
      }
      File currentDir=null;
      try {
         // If building the chooser with the custom file system view throws, a default chooser is
         // used, starting in its default folder.
         fc = new JFileChooser(currentDirPath, InerTrak.fileSystemView);
      }
      catch(Throwable t) {
         fc = new JFileChooser();
      }
      // Only the pure PicoTrak case (isPicoTrak without isT3) gets the database title; every other
      // combination uses the data file title.
      if(isPicoTrak && !isT3) {
         fc.setDialogTitle("Open PicoTrak Database File");
      }
      else {
         fc.setDialogTitle("Open InerTrak File");
      }
      // Only files can be chosen, and hidden files are not listed.
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      fc.setFileHidingEnabled(true);
       
      // filter by type
      fc.setFileFilter(new DataFileFilter(isPicoTrak, isT3));
         
      // Returns null when the user cancels or closes the dialog; callers treat that as "do
      // nothing".
      if(fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
         File f = fc.getSelectedFile();
         return f;
      }   
      else {
         return null;
      }
   }
          
   // alert the user that an update to the application is available
   private void promptUpdate(final AppUpdater updater) {
      // Option index 1 is "Yes", and the exit confirmation is asked before anything else happens.
      // The updater is launched first and only then is data saved. If saveAll fails, the method
      // returns and the app keeps running.
      String prompt="A new version of InerTrak is available. " +
         "  \nWould you like to download the update now? \n\n" +
         "If you select \"Yes\", InerTrak will launch the \n" +
         "updater program and then quit. Your data will\n" + 
         "automatically be saved first.";
      String options[]={"No Thanks", "Yes"};
      int answer = JOptionPane.showOptionDialog(this, prompt, "Update is Available",
        JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
        null, options, options[0]);
      // saveAll is called with false because confirmExit has already asked the user just above.
      if(answer == 1) {
         if(projectPanel.confirmExit()) {
            updater.launchUpdater();      

            // end app
            if(saveAll(false)) {
               setVisible(false);
               dispose();
               InerTrak.exitApp();
            }
            else {
               return;
            }
         }
      }
   }

   // alert the user that an update to the application is available
   private void showUpdateInstructions() {
     // Builds the message as a panel of labels so the download address can be a LinkLabel inside
     // the dialog.
     JPanel panel = new JPanel();
     panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
     panel.setOpaque(false);
     panel.setBackground(Color.white);
     panel.setBorder(new EmptyBorder(20,0,20,0));
     panel.add(EvaluationWindow.createLabel("A new version of " + 
        InerTrak.productTitle + " is available.", 12, SwingConstants.LEFT));
     panel.add(EvaluationWindow.createLabel("You can download it from:", 12, SwingConstants.LEFT));
     panel.add(new LinkLabel("www.timesoft.example/"+InerTrak.productFolder+"/install.htm", SwingConstants.LEFT));
     panel.add(EvaluationWindow.createLabel(" ", 12, SwingConstants.LEFT));
     panel.add(EvaluationWindow.createLabel("Please be sure to exit from this program", 12, SwingConstants.LEFT));
     panel.add(EvaluationWindow.createLabel("before running the installer.", 12, SwingConstants.LEFT));

     String options[] = {"OK"};
     JOptionPane.showOptionDialog(this, panel, "Update is Available",
        JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
        null, options, options[0]);
  }

   // contact update server, check version
   // (2 = update available, -1 = no version information, 1 = up to date)
   private void checkForUpdate(WaitDialog pleaseWait) {
      // Runs on the background thread started by updateCheckListener.
      AppUpdater updater = new AppUpdater();
      int which = updater.checkVersion();
      // The wait dialog is dismissed before any result dialog is shown, so the two are never open
      // at once.
      pleaseWait.dismiss();
      if(which == 2) {
         showUpdateInstructions();
      }
      else if(which == -1) {
         showError("Could not obtain version information.  "+
            "  \nPlease try again later."   , "Communication Failure");
      }
      else if(which == 1) {
         showInfo("This version of InerTrak " +
            "   \nis up-to-date.\n", "InerTrak is up-to-date");
      }   
      else {   // unknown error
         // Any code other than 2, -1 or 1 is reported as a communication failure.
         showError("Could not contact the timesoft.example" +
         "    \nwebsite. Please check your internet\n" +
         "connection and try again.", "Communication Failure");
      }
   }

   private void showAbout() {
      // Delegates to the evaluation window, which shows the About content.
      EvaluationWindow evalWindow=EvaluationWindow.getInstance(this);
      evalWindow.handleAbout();
   }

   // update look and feel based on settings in class properties
   void refreshLookAndFeel() {
      // Refreshes this frame's component tree first, then asks EvaluationWindow to update its own
      // look and feel.
      SwingUtilities.updateComponentTreeUI(this);
      EvaluationWindow.updateLookAndFeel();
   }

   // get default backup file type
   private File backupFileFor(File userFile) {
      // Appends ".nrt" in the same folder even when the name already ends with it. "work" becomes
      // "work.nrt", and "work.nrt" becomes "work.nrt.nrt".
      String userFileName=userFile.getName();
      // append the .nrt suffix
      return new File(userFile.getParent(), userFileName+"."+"nrt");
   }

   // save the data file, and unless it is a copy, set it
   // as the default data file so that it can be opened
   // automatically
   private void saveFile(boolean asCopy) {
      // beginBusy is paired with endBusy in the finally block, so the busy count drops back even
      // when writing throws.
      try {
         beginBusy();
         File oldFile=null;
         String currentDirPath=null;
         if(settings.dataFilePath != null) {
            currentDirPath = settings.dataFilePath;
         }
         else {
            currentDirPath = InerTrak.getUserDirectory();
         }
         File currentDir=null;
         // Starts in settings.dataFilePath when set, otherwise the user directory. The filter
         // matches the data file filter chooseFile uses for open and merge.
         JFileChooser fc = new JFileChooser(currentDirPath, InerTrak.fileSystemView);
         fc.setFileFilter(new DataFileFilter(false, true));
         fc.setApproveButtonText(" Save ");
         fc.setDialogTitle("Save data as");
         if(fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            File saveFile=fc.getSelectedFile();
            // The file written is the ".nrt" name derived from the user's choice, and the
            // overwrite check is made on that derived name, not on the name typed.
            File backupFile=backupFileFor(saveFile);
            if(ExportPanel.confirmOverwrite(backupFile, this)) {
               // An IOException from opening the file skips the write and goes to
               // reportErrorWithState; the finally block still ends the busy state.
               PrintWriter out=new PrintWriter(new FileWriter(backupFile));
               data.writeData(out, true, false);
               out.flush();
               out.close();

               // save new file path
               if(asCopy==false) {
                  // Only Save As stores the written file in settings; a copy leaves the current
                  // data file setting unchanged.
                  settings.setDataFile(backupFile);
               }
            }
         }
      }
      catch (IOException e) {
         InerTrak.reportErrorWithState(e, "MF.wTF", this);
      }
      finally {
         endBusy();
      }
   }

   // handle "recover data" command; read the data from
   // the most recent backup file
   private void recoverData() {
       String prompt="This command should only be used if you have\n";
       prompt+="found problems with your data. It will find\n";
       prompt+="the most recent backup file and read the data\n";
       prompt+="from it.\n";
       prompt+="\nDo you want to continue?";

       // Nothing happens unless the user confirms. The success message, with the backup's date
       // text, appears only when recoverFromBackup returns true.
       if(confirm(prompt, "Confirm Data Recovery")) {
          if(data.recoverFromBackup()) {
            showInfo("Data was recovered from a backup file dated\n"+
                      data.getLastModifiedText(), "Data Recovered");
          }
       }
   }

   // page setup for the selected printable tab
   private void pageSetup() {
      // Only PreferenceSection tabs support page setup and printing. Other tabs are ignored, which
      // matches the rule stateChanged uses to enable these menu items.
      Component selected = tabs.getSelectedComponent();
      if(selected instanceof PreferenceSection) {
         ((PreferenceSection)selected).showPageSetup();
      }
   }

   // print the selected printable tab
   private void printData() {
      Component selected = tabs.getSelectedComponent();
      if(selected instanceof PreferenceSection) {
         ((PreferenceSection)selected).printContents();
      }
   }

   /**
    * Diagnostic output. It prints a placeholder line instead of failing when initialize has not
    * yet set settings; dumpData does the same for data.
    */
   void dumpSettings(PrintWriter out) {
      if(settings == null) {
         out.println("ttProps is null");
      }
      else {
         out.println(settings.toString());
      }
   }

   void dumpData(PrintWriter out) {
      if(data == null) {
         out.println("ttData is null");
      }
      else {
         out.println(data.toString());
      }
   }

   // save all data from all views
   private boolean saveAll(boolean confirmStop) {
      // ask user to confirm exit
      if(confirmStop && !projectPanel.confirmExit()) {
         // Returning false leaves the app running, because callers exit only on true.
         return false;
      }
      // quitting is raised here and cleared on both return paths below.
      quitting=true;

      // save our data
      if(data.saveData(true) == false) {
         // If the data save fails, the flag is reset and the method stops before any settings or
         // view state are written.
         quitting=false;
         return false;
      }

      // save current settings
      if(settings != null) {
         // The current frame bounds go into settings, and initialize reads them back on the next
         // start.
         Rectangle bounds=getBounds();
         settings.frameX=bounds.x;
         settings.frameY=bounds.y;
         settings.frameWidth=bounds.width;
         settings.frameHeight=bounds.height;
      }
      
      // save view properties
      projectPanel.stopAllTimers(false);
      // Running timers are stopped and the panels store their column and view state.
      // settings.saveProperties runs last, so the frame bounds written above are included.
      projectPanel.saveColumnLayout();
      datePanel.saveColumnState();
      summaryPanel.saveColumnLayout();
      if(preferencesPanel != null) {
         preferencesPanel.refreshPanels();
      }
      if(invoicePanel != null) {
         invoicePanel.saveIfShown();
      }
      if(timeCardPanel != null) {
         timeCardPanel.saveColumnLayout();
         timeCardPanel.saveIfActive();
      }
      if(summaryPanel != null) {
         summaryPanel.saveIfActive();
      }
      if(settings != null) {
         settings.saveProperties();
      }
      quitting=false;
      return true;
   }

   // handle stateChanged event: enable printing for printable tabs,
   // update icons when a timer changes
   public void stateChanged(ChangeEvent e) {
      try {
         // Two kinds of source share this listener: the tab pane and TimerThread. Timer events are
         // recognised because their source is a TimerChange object.
         Object src = e.getSource();
         if (src instanceof JTabbedPane) {
            // Page setup and print are enabled only while the selected tab is a PreferenceSection,
            // the same test pageSetup and printData apply.
            if (((JTabbedPane) src).getSelectedComponent() instanceof
                  PreferenceSection) {
               pageSetupItem.setEnabled(true);
               printItem.setEnabled(true);
            }
            else {
               pageSetupItem.setEnabled(false);
               printItem.setEnabled(false);
            }
         }
         else if(src instanceof TimerThread.TimerChange) {
            updateIcon((TimerThread.TimerChange)src);
         }
      }
      catch (Throwable t) {
         InerTrak.reportErrorWithState(t, "MF.sC", this);
      }
   }

   // MRJ handlers
   // handle mac OS "preferences" command
   public void handlePrefs() {   
      // The Mac OS Preferences command selects the Preferences tab.
      tabs.setSelectedComponent(preferencesPanel);
   }

   // handle mac OS "quit" command
   public void handleQuit() {
      // save all data if possible, then quit
      if(saveAll(true)) {
         // The frame is hidden, disposed and the app exited only after saveAll succeeds; otherwise
         // the window stays as it is.
         setVisible(false);
         dispose();
         InerTrak.exitApp();
      }
   }

   // utility functions

   // quit program; this is the same as pressing the 'X' button
   // on the titlebar. (or hitting the mac OS Quit command)
   static void quit() {
      // Does nothing until the constructor has set instance.
      if(instance !=null) {
         instance.handleQuit();
      }
   }

   // return instance
   static JFrame getFrame() {
      // Returns null before the constructor runs.
      return instance;
   }

   // end "busy" state for this main frame
   static void endBusy() {
      // The count never drops below zero, so an extra endBusy does no harm, and the cursor goes
      // back only at zero. For example, begin, begin, end keeps the busy cursor, and a second end
      // restores the default.
      if(instance != null) {
         if(busyCount > 0) {
            busyCount--;
         }
         if(busyCount==0) {
            instance.setCursor(InerTrak.defaultCursor);
         }
      }
   }

   // set busy cursor for this main frame
   static void beginBusy() {
      // With no instance nothing is counted, so the matching endBusy also has nothing to undo.
      if(instance != null) {
         instance.setCursor(InerTrak.busyCursor);
         busyCount++;
      }
   }

   // sleep for millis ms. (swallow exception)
   static void sleep(long millis) {
      // An interrupt makes the method return early without throwing.
      try {
         Thread.sleep(millis);
      }
      catch(InterruptedException ix) { }
   }

   // display "Yes/No" prompt with question icon
   static boolean confirm(String message, String title) {
      // Uses the singleton as parent; before construction the dialog is shown without an owner
      // frame.
      return confirmDialog(instance, message, title);
   }

   // display "Yes/No" option pane
   static boolean confirmDialog(Component parent, String message, String title) {
      // True only for Yes; No or closing the dialog returns false.
      int result=JOptionPane.showConfirmDialog(parent, message, title,
         JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
      return (result==JOptionPane.YES_OPTION);
   }   

   // display error message, using main frame for parent
   static void showError(String message, String title) {
      // Shown with the error icon and the main frame as parent.
      showMessage(instance, message, title);
   }

   // display error message
   static void showMessage(Component parent, String message, String title) {
      JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
   }

   // show message with warning icon
   static void showErrorDialog(String message, String title) {
      // Unlike showError, this uses the warning icon.
      JOptionPane.showMessageDialog(instance, message, title, JOptionPane.WARNING_MESSAGE);
   }

   // display information message
   static void showInfo(String message, String title) {
      showInfoDialog(instance, message, title);
   }

   // show info message, with information icon
   static void showInfoDialog(Component parent, String message, String title) {
      JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
   }

   // debug logging; does nothing
   static void debugLog(String s) {
   }

   /**
    * Toggles one project's timer. A running timer is stopped through TimerThread; otherwise the
    * start goes through projectPanel.tryStartTimer. Nothing happens while timer is null.
    */
   private class TimerActionListener implements ActionListener {
      Project timer;      
      TimerActionListener(Project pTimer) {
         timer = pTimer;
      }
      /**
       * TimerMenuItem.setTimer calls this so the listener acts on the same project the menu item
       * shows.
       */
      void setTimer(Project pTimer) {
         timer = pTimer;
      }
      public void actionPerformed(ActionEvent ev) {
         try {
            if(timer != null) {
               if(timer.isRunning()) {
                  TimerThread.getInstance().stopTimer(timer);
               }
               else {
                  projectPanel.tryStartTimer(timer,false);
               }        
            }
         }
         catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "MF.TMIL.aP", timer);
         }
      }
   }
   
   /**
    * Only a "left" action command, in any case, toggles the window: an iconified frame is restored
    * and a normal one is hidden to the tray. Other commands are ignored.
    */
   private class TrayIconListener implements ActionListener {   
      public void actionPerformed(ActionEvent ev) {
         try {
            debugLog("trayIconListener, event:"+ev);
            debugLog("trayIconListener, getState():"+getState());
            if("left".equals(ev.getActionCommand().toLowerCase())) {
               if(getState()==Frame.ICONIFIED) {
                  restoreWindow();
               }
               else if(getState() == Frame.NORMAL) {
                  minimizeToTray();
               }
            }
         }
         catch (Throwable t) {
            InerTrak.reportErrorWithState(t, "MF.tIL", MainFrame.this);
         }
      }
   }

    /**
     * Tray popup entry bound to one project. It registers itself on the popup, and each time the
     * popup opens it relabels itself Start or Stop from that project's current running state.
     */
    private static class TimerMenuItem extends JMenuItem implements PopupMenuListener {
       
       Project timer;
       TimerActionListener listener;
       private final MainFrame frame;
       
       TimerMenuItem(MainFrame pFrame, Project pTimer, JPopupMenu pPopup) {
          super("Start timer");
          frame = pFrame;
          // setTimer, called next, passes the project to this listener once it is stored.
          listener = frame.new TimerActionListener(timer);
          addActionListener(listener);
          setTimer(pTimer);
          // Registering on the popup is what makes popupMenuWillBecomeVisible run each time the
          // tray popup opens; updateTrayPopup removes this registration when it drops the item.
          pPopup.addPopupMenuListener(this); 
       }
       
       void setTimer(Project pTimer) {
          timer = pTimer;
          // With no project the item is disabled and shows the generic "Start timer" text.
          if(timer==null) {
            setText("Start timer");
            // The item's text colour follows the project colour only when settings.useColor is on.
            if(frame.settings.useColor) {
               setForeground(Color.black);
            }
            setEnabled(false);
           }
           else {
            setEnabled(true);
            setText("Start "+truncateName(timer.getName()));
            if(frame.settings.useColor) {
               setForeground(timer.getColor());
            }
            listener.setTimer(timer);
          }
       }
       
       public void popupMenuWillBecomeVisible(PopupMenuEvent ev) {
          try {
             // An item with no project takes the project currently selected in the project list
             // when the popup opens.
             if(timer==null) {
                setTimer(frame.projectPanel.getSelectedProject());
             }
             if(timer != null) {
                // A running project shows "Stop" on the running row colour; otherwise "Start" with
                // the background cleared.
                if(timer.isRunning()) {
                   setText("Stop "+truncateName(timer.getName()));
                   setBackground(ProjectListPanel.runningRowColor);
                }
                else {
                   setText("Start "+truncateName(timer.getName()));
                   setBackground(null);
                }
             } 
          }
          catch (Throwable t) {
             InerTrak.reportErrorWithState(t, "MF.TMI.pMWBV", timer);
          }
       }
       
       // truncate very long project names to make sure popup menu
       // is not overly wide.
       private String truncateName(String name) {
          // Names of 30 characters or more keep their first 30 characters plus "...". A
          // 35-character name becomes 33 characters.
          if(name.length() < 30) {
             return name;
          }
          return name.substring(0,30)+"...";
       }
       
       
       public void popupMenuWillBecomeInvisible(PopupMenuEvent pEv) {
       }
       
       public void popupMenuCanceled(PopupMenuEvent ev) {
       }

    }   
}

/*
 * Tab panel that runs a two-way sync with the mobile app and shows its progress as a colored log.
 * Start Sync creates a new MobileCommThread with this panel and the shared data and starts it.
 * CommResult objects arrive through stateChanged, and handleCommResult both appends the message
 * and switches which of Start and Cancel is enabled. Cancel disconnects the thread in the
 * background and re-enables Start on the event thread. The limit-date and archive options write
 * straight into the shared TimeTrackerProperties as they change.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class MobileSyncPanel extends JPanel implements ChangeListener
{

  // Text attributes...

  private static final SimpleAttributeSet errorAttrs   = new SimpleAttributeSet();
  /**
   * The static block gives normalAttrs no color, so plain messages keep the pane's default
   * foreground.
   */
  private static final SimpleAttributeSet normalAttrs  = new SimpleAttributeSet();
  private static final SimpleAttributeSet warningAttrs = new SimpleAttributeSet();
  private static final SimpleAttributeSet successAttrs = new SimpleAttributeSet();
  private static final SimpleAttributeSet debugAttrs   = new SimpleAttributeSet();

  static {
    StyleConstants.setForeground(errorAttrs,   new Color(174,  19,  27));
    StyleConstants.setForeground(warningAttrs, new Color(242, 101,  34));
    StyleConstants.setForeground(successAttrs, new Color( 40, 108,  86));
    StyleConstants.setForeground(debugAttrs,   new Color(199, 120,  38));
  }

  // Internal components...

  private MainFrame parentFrame;
  private TimeTrackerData ttData;
  private TimeTrackerProperties ttProps;

  private JTextPane taStatus;
  /**
   * Held as a field so addStatusMsg can append to the end of the document directly.
   */
  private DefaultStyledDocument statusDoc = new DefaultStyledDocument();

  private ChangeableButton bFullSync;
  private ChangeableButton bCancel;
  private JButton bHelp;

  private JCheckBox cbLimitDates;
  private DateButton bLimitDate;

  private JCheckBox cbArchiveDones;

  /**
   * Set and cleared by handleTabChange according to whether this panel is the selected tab.
   */
  private boolean isActivePane = false;
  /**
   * Replaced at every sync start; cancelSync disconnects whichever thread was created last.
   */
  private MobileCommThread commThread = null;

  // Listeners...

  private ActionListener fullSyncListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      try {
        // Holding Shift while clicking turns on debug output for that sync: a set SHIFT_MASK bit
        // gives a nonzero value and so doFullSync(true).
        int shiftPressed = (e.getModifiers() & ActionEvent.SHIFT_MASK);
        MobileSyncPanel.this.doFullSync((shiftPressed != 0));
      }
      catch (Throwable th) {
        // Each listener catches Throwable and logs it under its own tag, so a failure in a handler
        // is recorded rather than thrown onto the event thread.
        InerTrak.logMajorError(th, "MSP.fSL", MobileSyncPanel.this);
      }
    }
  };

  private ActionListener cancelSyncListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      try {
        MobileSyncPanel.this.cancelSync();
      }
      catch (Throwable th) {
        InerTrak.logMajorError(th, "MSP.cSL", MobileSyncPanel.this);
      }
    }
  };

  private ActionListener limitDatesListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      try {
        MobileSyncPanel.this.settingChangedForLimitDates();
      }
      catch (Throwable th) {
        InerTrak.logMajorError(th, "MSP.lDL", MobileSyncPanel.this);
      }
    }
  };

  private ActionListener archiveDonesListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      try {
        MobileSyncPanel.this.settingChangedForArchiveDones();
      }
      catch (Throwable th) {
        InerTrak.logMajorError(th, "MSP.aDL", MobileSyncPanel.this);
      }
    }
  };

  private ActionListener showHelpListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      try {
        BrowserControl.openInerTrakFile("InerTrak_User_Guide.html#isync");
      }
      catch (Throwable th) {
        InerTrak.logMajorError(th, "MSP.sHL", MobileSyncPanel.this);
      }
    }
  };
  
  MobileSyncPanel(MainFrame parentFrame, TimeTrackerData ttData)
  {
    super();
    this.parentFrame = parentFrame;
    this.ttData = ttData;
    this.ttProps = ttData.getProperties();

    initComponents();
  }

  private void initComponents()
  {
    setLayout(new BorderLayout());
    setBorder(new EmptyBorder(5, 10, 0, 10));

    add(makeThePanel(), BorderLayout.CENTER);
  }

  private JPanel makeThePanel()
  {
    taStatus = new JTextPane(statusDoc);
    taStatus.setBackground(Color.white);
    taStatus.setEditable(false);
    taStatus.setMargin(new Insets(1, 1, 1, 1));
    taStatus.setFont(InerTrak.HEADER_FONT12);
    
    JScrollPane spClientStatus = new JScrollPane(taStatus,
      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
      JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    bFullSync = ttData.makeButton(
      "Start Sync",
      "iphone_two_way.gif",
      null);
    bFullSync.addActionListener(fullSyncListener);

    bCancel = ttData.makeButton(
      "Cancel Sync",
      "timer_stop.gif",
      null);
    bCancel.setEnabled(false); // Enable when sync starts
    bCancel.addActionListener(cancelSyncListener);

    bHelp = new JButton("Help");
    bHelp.addActionListener(showHelpListener);

    JPanel helpButtonPanel = new JPanel(new FlowLayout());
    helpButtonPanel.add(bHelp);

    JPanel panelForSyncButtons = new JPanel(new FlowLayout());
    panelForSyncButtons.add(bFullSync);
    panelForSyncButtons.add(bCancel);

    JPanel panelForSyncAndHelp = new JPanel(new BorderLayout());
    panelForSyncAndHelp.add(panelForSyncButtons, BorderLayout.WEST);
    panelForSyncAndHelp.add(helpButtonPanel, BorderLayout.EAST);

    JPanel msgPanel = null;

    JPanel optionsPanel = null;

    // The options panel _____________________________________________________

    cbLimitDates = new JCheckBox("Do not sync any dates earlier than");
    cbLimitDates.setSelected(ttProps.limitIphoneDates);
    cbLimitDates.addActionListener(limitDatesListener);

    // The DateButton is given this panel, and stateChanged treats a DateButton source as a change
    // of the limit date and stores it in the properties.
    bLimitDate = new DateButton(this, parentFrame, "");
    // The limit is kept in the properties as a year-month-day string; it is turned into a Date
    // here and back into a string in stateChanged.
    bLimitDate.setDate(TimeMgmt.ymdStringToDate(ttProps.iphoneLimitDate), false);
    // The date can be changed only while the limit checkbox is on; settingChangedForLimitDates
    // keeps the two in step.
    bLimitDate.setEnabled(ttProps.limitIphoneDates);

    // The message panel _____________________________________________________

    JTextArea msgArea = new JTextArea(1, 40);
    msgArea.setText("This page allows you to synchronize your data with the InerTrak app for the Apple iPhone/iPad. If you don't have InerTrak for iPhone/iPad, this page won't do anything.");
    msgArea.setMargin(new Insets(2, 5, 2, 5));
    msgArea.setLineWrap(true);
    msgArea.setWrapStyleWord(true);
    msgArea.setEditable(false);
    msgArea.setFont(InerTrak.HEADER_FONT);

    msgPanel = new JPanel(new BorderLayout());
    msgPanel.add(msgArea, BorderLayout.CENTER);
    msgPanel.setBorder(Utils.newUntitledBorder(2, 2, 2, 2));

    // The archive option _____________________________________________________

    cbArchiveDones = new JCheckBox("Archive completed projects");
    cbArchiveDones.setToolTipText("Projects marked \"Completed\" are not synced to the iPhone/iPad, and are not deleted locally if deleted on the iPhone/iPad.");
    cbArchiveDones.setSelected(ttProps.iphoneArchiveDones);
    cbArchiveDones.addActionListener(archiveDonesListener);

    // Layout _________________________________________________________________

    GridBagLayout2 gridbagForOptions = new GridBagLayout2();
    optionsPanel = new JPanel(gridbagForOptions);
    optionsPanel.setBorder(Utils.newTitledBorder("Options"));

    gridbagForOptions.northwest(optionsPanel, cbLimitDates, 0, 0);
    gridbagForOptions.northwest(optionsPanel, bLimitDate, 1, 0);
    gridbagForOptions.northwest_gr_h(optionsPanel, new JPanel(), 2, 0);
    
    gridbagForOptions.northwest(optionsPanel, cbArchiveDones, 0, 1);

    GridBagLayout2 gridbagForOuter = new GridBagLayout2();
    JPanel outerButtonPanel = new JPanel(gridbagForOuter);
    outerButtonPanel.setBorder(new EmptyBorder(0, 0, 6, 0));

    gridbagForOuter.northwest_gr_h(outerButtonPanel, panelForSyncAndHelp, 0, 0);
    gridbagForOuter.northwest_gr_h(outerButtonPanel, optionsPanel, 0, 1);

    JPanel upperPanel = new JPanel(new BorderLayout());
    upperPanel.setBorder(new EmptyBorder(6, 0, 6, 0));
    upperPanel.add(outerButtonPanel, BorderLayout.NORTH);
    upperPanel.add(msgPanel, BorderLayout.SOUTH);

    // The status log sits in the center, so it takes any extra height, with the controls and the
    // notice stacked above it.
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(upperPanel, BorderLayout.NORTH);
    mainPanel.add(spClientStatus, BorderLayout.CENTER);

    return mainPanel;
  }

  /**
   * Always returns true, so doFullSync always starts the new thread.
   */
  private boolean makeCommThread(boolean turnOnDebug)
  {
    commThread = new MobileCommThread(this, this.ttData, turnOnDebug);
    return true;
  }

  private void doFullSync(boolean turnOnDebug)
  {
    // Start is disabled while a sync runs so a second thread is not started over the first;
    // handleCommResult or cancelSync turns it back on.
    if (makeCommThread(turnOnDebug)) {
      commThread.start();
      bFullSync.setEnabled(false);
      bCancel.setEnabled(true);
    }
  }

  private void cancelSync()
  {
    // The cancel notice goes through handleCommResult, so its color and any button change follow
    // the same rules as results from the sync.
    handleCommResult(new CommResult("Cancelling sync...", -999));
    bCancel.setEnabled(false);

    // disconnect runs on its own thread so the event thread is not held while the connection
    // closes; the button changes are posted back with invokeLater because Swing components belong
    // to the event thread.
    new Thread(new Runnable() {
      public void run() {
        commThread.disconnect();
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            bCancel.setEnabled(false);
            bFullSync.setEnabled(true);
            MainFrame.setDefaultCursor();
          }
        });
      }
    }).start();
  }

  private void settingChangedForLimitDates()
  {
    // Only the in-memory properties are updated here; nothing in this panel saves them.
    ttProps.limitIphoneDates = cbLimitDates.isSelected();
    bLimitDate.setEnabled(ttProps.limitIphoneDates);
  }

  private void settingChangedForArchiveDones()
  {
    ttProps.iphoneArchiveDones = cbArchiveDones.isSelected();
  }


  private void addStatusMsg(String msg, SimpleAttributeSet attrs)
  {
    try {
      // Each message gets its own line; selecting an empty range at the new end moves the caret
      // there, so the pane scrolls to the latest line.
      statusDoc.insertString(statusDoc.getLength(), msg + "\n", attrs);
      taStatus.select(statusDoc.getLength(), statusDoc.getLength());
    }
    catch (BadLocationException e) {
      InerTrak.logMajorError(e, "MSP.aSM", this);
    }
  }


  private void handleTabChange(JTabbedPane tabbedPane)
  {
    if (tabbedPane.getSelectedComponent().equals(this)) {
      isActivePane = true;
    }
    else if (isActivePane) {
      isActivePane = false;
    }
  }

  private void handleCommResult(CommResult commResult)
  {
    SimpleAttributeSet attrs = normalAttrs;

    // Code 7 is tested before isSuccessCode, so it always ends the sync (Start on, Cancel off) and
    // is shown in the success color, whatever category it belongs to.
    if (commResult.getResultCode() == 7) {
      bCancel.setEnabled(false);
      bFullSync.setEnabled(true);
      attrs = successAttrs;
    }
    else if (commResult.isSuccessCode()) {
      // Among success codes, 8 ends the sync, while 9 and 10 keep it running with Cancel
      // available; these three keep the normal color, and any other success code changes only the
      // color.
      if (commResult.getResultCode() == 8) {
        bCancel.setEnabled(false);
        bFullSync.setEnabled(true);
      }
      else if (commResult.getResultCode() == 9) {
        bCancel.setEnabled(true);
        bFullSync.setEnabled(false);
      }
      else if (commResult.getResultCode() == 10) {
        bCancel.setEnabled(true);
        bFullSync.setEnabled(false);
      }
      else {
        attrs = successAttrs;
      }
    }
    else if (commResult.isWarningCode()) {
      // Warnings change only the color; the buttons stay as they were.
      attrs = warningAttrs;
    }
    else if (commResult.isFailureCode()) {
      // A failure ends the sync, so Start is enabled again for another attempt.
      bCancel.setEnabled(false);
      bFullSync.setEnabled(true);
      attrs = errorAttrs;
    }
    else if (commResult.getMessage().indexOf("DEBUG") >= 0) {
      // A message that falls in no category but contains "DEBUG" gets the debug color; everything
      // else stays normal.
      attrs = debugAttrs;
    }
    addStatusMsg(commResult.getMessage(), attrs);
  }

  // ChangeListener implementation _______________________________________________________________

  public void stateChanged(ChangeEvent evt)
  {
    // One method serves three sources, told apart by type: the tabbed pane, CommResult objects and
    // the limit-date button.
    Object obj = evt.getSource();

    if (obj instanceof JTabbedPane) {
      handleTabChange((JTabbedPane)obj);
    }
    else if (obj instanceof CommResult) {
      handleCommResult((CommResult)obj);
    }
    else if (obj instanceof DateButton) {
      // The limit date was changed.
      ttProps.iphoneLimitDate = TimeMgmt.dateToYmdString(bLimitDate.getDate());
    }
  }
}

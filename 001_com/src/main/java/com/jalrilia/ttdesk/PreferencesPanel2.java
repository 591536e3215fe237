/*
 * Builds the general preferences tab and moves values between its widgets and the shared
 * TimeTrackerProperties. The constructor lays out every group, then loadSettings copies the stored
 * values into the controls. saveSettings copies them back, and applyChanges also refreshes the
 * display. Time zone and look-and-feel choices take effect as soon as their combos fire, without
 * Apply. The panel also acts as ChangeListener for a tabbed pane: selecting it sets tabActive and
 * refreshes a few fields, and leaving it while tabActive applies every change.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Preferences tab with general settings.
 */
final class PreferencesPanel2 extends JPanel implements ChangeListener {

  private TimeTrackerData preferences;

  private MainFrame mainFrame;

  private TimeFormatComboBox timeFormatPanel;

  private DateFormatComboBox dateFormatPanel;

  private JComboBox timeZoneCombo;

  private JLabel currentTimeLabel;

  private JCheckBox useColorBox;

  private JCheckBox alwaysRoundUpBox;
  private JCheckBox includeDayBox;

  private JCheckBox allowMultipleBox;
  private JCheckBox oneClickBox;

  /**
   * Package-visible so MouseClickHandler can reveal it; buildUI hides it until a right click on
   * the Timers group.
   */
  JPanel lookAndFeelPanel;

  private JComboBox lookAndFeelCombo;

  private JCheckBox autoSaveBox;
  private JCheckBox autoStopBox;

  private JCheckBox allowNonbillableBox;
  private JCheckBox hideDoneBox;
  private JCheckBox sortDoneBox;
  private JCheckBox lightenDoneBox;

  private JTextField currencyField;

  private JTextField autoSaveIntervalField;
  private JLabel minutesLabel;

  private JLabel lastSaveLabel;

  /**
   * True from the moment this tab is selected until another tab is selected; guards the saves in
   * onTabChanged and saveIfVisible.
   */
  private boolean tabActive = false;
  private TimeTrackerProperties properties;

  /**
   * Attached to the Timers group in buildUI, where a single right click makes the hidden
   * look-and-feel panel visible.
   */
  private MouseListener mouseListener = new MouseClickHandler(this);

  /**
   * listeners
   */

  private ChangeListener autoSaveListener = new ChangeListener() {
    public void stateChanged(ChangeEvent evt) {
      try {
        // Keeps the interval field and its label usable only while automatic saving is ticked;
        // loadSettings sets the same state from doAutoSave.
        autoSaveIntervalField.setEnabled(autoSaveBox.isSelected());
        minutesLabel.setEnabled(autoSaveBox.isSelected());
      } catch (Throwable any) {
        InerTrak.logMajorError(any, "PP.aSL", PreferencesPanel2.this);
      }
    }
  };

  private ChangeListener timerOptionsListener = new ChangeListener() {
    public void stateChanged(ChangeEvent evt) {
      try {
        // Multiple timers and one-click switching exclude each other. Ticking multiple clears
        // allowToggleTimers in properties at once, before Apply, and locks the one-click box off;
        // unticking only re-enables the box.
        if (allowMultipleBox.isSelected()) {
          properties.allowToggleTimers = false;
          oneClickBox.setSelected(false);
          oneClickBox.setEnabled(false);
        } else {
          oneClickBox.setEnabled(true);
        }
      } catch (Throwable any) {
        InerTrak.logMajorError(any, "PP.mTL", PreferencesPanel2.this);
      }
    }
  };

  private ActionListener lookAndFeelListener = new ActionListener() {
    public void actionPerformed(ActionEvent evt) {
      try {
        applyLookAndFeel();
      } catch (Throwable any) {
        InerTrak.logMajorError(any, "PP.cLL", PreferencesPanel2.this);
      }
    }
  };

  private ActionListener applyListener = new ActionListener() {
    public void actionPerformed(ActionEvent evt) {
      try {
        applyChanges();
      } catch (Throwable any) {
        InerTrak.logMajorError(any, "PP.aL", PreferencesPanel2.this);
      }
    }
  };

  private ActionListener timeZoneListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
      try {
        applyTimeZone();
      } catch (Throwable t) {
        InerTrak.logMajorError(t, "PP.tzL", PreferencesPanel2.this);
      }
    }
  };

  PreferencesPanel2(MainFrame frame, TimeTrackerData coll) {
    super();

    mainFrame = frame;
    preferences = coll;

    // properties is fetched before buildUI because buildUI and loadSettings read it throughout.
    properties = preferences.getProperties();

    buildUI();
  }

  private void buildUI() {
    /*
     * Generate all the preference UI's here.
     */
    timeFormatPanel = new TimeFormatComboBox(properties);

    alwaysRoundUpBox = new JCheckBox("Always round up");

    includeDayBox = new JCheckBox("Include day of week on dates");

    JPanel timeFormatComps = new JPanel(new BorderLayout());
    timeFormatComps.add(timeFormatPanel, BorderLayout.NORTH);
    timeFormatComps.add(alwaysRoundUpBox, BorderLayout.SOUTH);

    // This local JPanel shadows the timeFormatPanel field for the rest of buildUI, so formatGrid
    // receives the bordered panel, while loadSettings and saveSettings still reach the combo
    // through the field.
    JPanel timeFormatPanel = new JPanel(new BorderLayout());
    timeFormatPanel.setBorder(AppUtils.createTitledPaddedBorder("Time Format",
                                                                5,  // top
                                                                10, // left
                                                                5,  // bottom
                                                                10) // right
                             );
    timeFormatPanel.add(timeFormatComps, BorderLayout.WEST);


    dateFormatPanel = new DateFormatComboBox();

    JPanel dateFormatComps = new JPanel(new BorderLayout());
    dateFormatComps.add(dateFormatPanel, BorderLayout.NORTH);
    dateFormatComps.add(includeDayBox, BorderLayout.SOUTH);

    JPanel actualDateFormatPanel = new JPanel(new BorderLayout());
    actualDateFormatPanel.setBorder
        (AppUtils.createTitledPaddedBorder("Date Format", 5, 10, 5, 10));
    actualDateFormatPanel.add(dateFormatComps, BorderLayout.WEST);

    JPanel colorPanel = new JPanel(new BorderLayout());

    useColorBox = new JCheckBox("Use Color");

    JPanel colorComps = new JPanel(new BorderLayout());
    colorComps.add(useColorBox, BorderLayout.NORTH);

    colorPanel.setBorder(AppUtils.createTitledPaddedBorder("Color", 5, 10, 5, 10));
    colorPanel.add(colorComps, BorderLayout.WEST);

    currencyField = new JTextField(5);
    currencyField.setFont(InerTrak.FIELD_FONT);

    JPanel currencyRow = new JPanel(new BorderLayout());
    currencyRow.add(currencyField, BorderLayout.NORTH);

    JPanel currencyPanel = new JPanel(new BorderLayout());
    currencyPanel.setBorder(AppUtils.createTitledPaddedBorder("Currency Symbol", 5, 10, 5, 10));
    currencyPanel.add(currencyRow, BorderLayout.WEST);

    // The combo's item order follows TimeZones' indexing, which loadSettings uses through
    // findZoneIndex and applyTimeZone through zoneIdAt.
    timeZoneCombo = new JComboBox(TimeZones.getTimeZoneIds());
    // Because the listener is attached before loadSettings runs, the setSelectedIndex there can
    // fire applyTimeZone and write the zone back to properties.
    timeZoneCombo.addActionListener(timeZoneListener);

    currentTimeLabel = new JLabel();
    updateCurrentTime();

    // Two rows and as many columns as needed, so the combo sits above the current-time label.
    JPanel zoneComps = new JPanel(new GridLayout(2,0));
    zoneComps.add(timeZoneCombo);
    zoneComps.add(currentTimeLabel);

    JPanel zonePanel = new JPanel(new BorderLayout());
    zonePanel.setBorder(AppUtils.createTitledPaddedBorder("Time Zone", 5, 10, 5, 10));
    zonePanel.add(zoneComps, BorderLayout.WEST);


    // Labels are taken from the look-and-feel list in order, so a combo index is also an index
    // into getLafs; properties.laf stores that index and setLaf receives it.
    UIManager.LookAndFeelInfo[] lafs = properties.getLafs();

    int numLafs = lafs.length;
    String[] lafLabels = new String[numLafs];

    for (int i = 0; i < numLafs; i++) {
      lafLabels[i] = lafs[i].getName();
    }

    lookAndFeelCombo = new JComboBox(lafLabels);
    lookAndFeelCombo.addActionListener(lookAndFeelListener);

    JPanel compsPanel = new JPanel(new BorderLayout());
    compsPanel.add(lookAndFeelCombo, BorderLayout.NORTH);

    lookAndFeelPanel = new JPanel(new BorderLayout());
    lookAndFeelPanel.setBorder
      (AppUtils.createTitledPaddedBorder("Look and Feel", 5, 10, 5, 10));
    lookAndFeelPanel.add(compsPanel, BorderLayout.WEST);

    // hidden by default
    lookAndFeelPanel.setVisible(false);

    autoSaveBox = new JCheckBox("Automatically save data every");
    autoSaveBox.addChangeListener(autoSaveListener);

    autoSaveIntervalField = new JTextField(4);
    // Uses the check box font so the field blends into the sentence "save data every N minutes."
    // that it completes.
    autoSaveIntervalField.setFont(autoSaveBox.getFont());

    minutesLabel = new JLabel("minutes.");
    minutesLabel.setForeground(Color.black);

    JPanel autoSaveComps = new JPanel(new FlowLayout());
    autoSaveComps.add(autoSaveBox);
    autoSaveComps.add(autoSaveIntervalField);
    autoSaveComps.add(minutesLabel);

    JLabel lastSaveTag = new JLabel("Last save:");
    lastSaveTag.setFont(InerTrak.TABLE_FONT);
    lastSaveTag.setForeground(Color.black);

    // Shows the stored last-save time when the panel is built; refreshFromProperties updates it
    // each time the tab is entered.
    lastSaveLabel = new JLabel(properties.getLastAutoSaveTime());
    lastSaveLabel.setFont(InerTrak.TABLE_FONT);
    lastSaveLabel.setForeground(Color.black);

    JPanel lastSaveComps = new JPanel(new FlowLayout());
    lastSaveComps.add(lastSaveTag);
    lastSaveComps.add(lastSaveLabel);

    JPanel lastSavePanel = new JPanel(new BorderLayout());
    lastSavePanel.add(lastSaveComps, BorderLayout.WEST);

    JPanel autoSaveFinal = new JPanel(new BorderLayout());
    autoSaveFinal.add(autoSaveComps, BorderLayout.NORTH);
    autoSaveFinal.add(lastSavePanel, BorderLayout.SOUTH);

    JPanel autoSavePanel = new JPanel(new BorderLayout());

    autoSavePanel.setBorder
      (AppUtils.createTitledPaddedBorder("Automatic Save", 5, 10, 5, 10));
    autoSavePanel.add(autoSaveFinal, BorderLayout.WEST);

    allowNonbillableBox = new JCheckBox("Allow dates to be marked as nonbillable");

    JPanel billableComps = new JPanel(new BorderLayout());
    billableComps.add(allowNonbillableBox, BorderLayout.NORTH);

    JPanel billablePanel = new JPanel(new BorderLayout());

    billablePanel.setBorder
      (AppUtils.createTitledPaddedBorder("Allow Nonbillable", 5, 10, 5, 10));
    billablePanel.add(billableComps, BorderLayout.WEST);

    // These labels embed properties.projMoniker, read once here, so a later change to the moniker
    // is not shown until the panel is rebuilt.
    hideDoneBox = new JCheckBox("Hide the \"Done\" column on the " +
                                 properties.projMoniker +
                                 " List table"
                                );

    sortDoneBox = new JCheckBox("Always sort completed " +
                                AppUtils.pluralize(properties.projMoniker) +
                                " to the end of the " +
                                properties.projMoniker +
                                " List table"
                               );

    lightenDoneBox = new JCheckBox("Lighten the color of completed " +
                                   AppUtils.pluralize(properties.projMoniker));

    JPanel completedComps = new JPanel(new BorderLayout());
    completedComps.add(sortDoneBox, BorderLayout.NORTH);
    completedComps.add(lightenDoneBox, BorderLayout.CENTER);
    completedComps.add(hideDoneBox, BorderLayout.SOUTH);

    JPanel completedPanel = new JPanel(new BorderLayout());

    completedPanel.setBorder(AppUtils.createTitledPaddedBorder("Completed " +
                                                               AppUtils.pluralize(properties.projMoniker),
                                                               5, 10, 5, 10));

    completedPanel.add(completedComps, BorderLayout.WEST);

    // format

    JPanel formatGrid = new JPanel(new GridLayout(0,2,10,10));
    // Rows grow as needed in two columns with 10-pixel gaps; each grid after this one uses the
    // same layout plus a 10-pixel top margin that separates it from the grid above.
    formatGrid.add(timeFormatPanel);
    formatGrid.add(actualDateFormatPanel);

    JPanel displayGrid = new JPanel(new GridLayout(0,2,10,10));
    displayGrid.setBorder(new EmptyBorder(10,0,0,0));

    JComponent currencyArea = currencyPanel;
    displayGrid.add(currencyArea);

    JComponent colorArea = colorPanel;
    displayGrid.add(colorArea);

    autoStopBox = new JCheckBox("Automatically stop timers when computer goes to sleep");
    JPanel autoStopComps = new JPanel(new BorderLayout());
    autoStopComps.add(autoStopBox, BorderLayout.NORTH);

    JPanel autoStopPanel = new JPanel(new BorderLayout());
    autoStopPanel.setBorder
      (AppUtils.createTitledPaddedBorder("Automatic Timer Stop", 5, 10, 5, 10));
    autoStopPanel.add(autoStopComps, BorderLayout.WEST);

    allowMultipleBox = new JCheckBox("Allow multiple simultaneous timers");
    allowMultipleBox.addChangeListener(timerOptionsListener);

    oneClickBox = new JCheckBox("One click to stop current timer and start new timer");

    JPanel timersComps = new JPanel(new BorderLayout());
    timersComps.add(allowMultipleBox, BorderLayout.NORTH);
    timersComps.add(oneClickBox, BorderLayout.SOUTH);

    JPanel timersPanel = new JPanel(new BorderLayout());
    timersPanel.setBorder(AppUtils.createTitledPaddedBorder("Timers", 5, 10, 5, 10));
    timersPanel.add(timersComps, BorderLayout.WEST);

    // Registers MouseClickHandler on the Timers group, so a single right click there reveals the
    // look-and-feel panel.
    timersPanel.addMouseListener(mouseListener);

    JPanel lafGrid = new JPanel(new GridLayout(0,2,10,10));
    lafGrid.setBorder(new EmptyBorder(10,0,0,0));
    lafGrid.add(autoStopPanel);
    lafGrid.add(timersPanel);

    JPanel miscGrid = new JPanel(new GridLayout(0,2,10,10));
    miscGrid.setBorder(new EmptyBorder(10,0,0,0));

    JComponent autoSaveArea = autoSavePanel;
    miscGrid.add(autoSaveArea);

    miscGrid.add(billablePanel);

    JPanel layoutGrid = new JPanel(new GridLayout(0,2,10,10));
    layoutGrid.setBorder(new EmptyBorder(10,0,0,0));

    JComponent donePanel = completedPanel;
    layoutGrid.add(donePanel);
    layoutGrid.add(zonePanel);

    // Stacks the format, display and timer grids in topScreen, places the auto-save and
    // completed/zone grids beneath it, and pins Apply to the bottom.
    JPanel topScreen = new JPanel(new BorderLayout());
    topScreen.add(formatGrid, BorderLayout.NORTH);
    topScreen.add(displayGrid, BorderLayout.CENTER);

    topScreen.add(lafGrid, BorderLayout.SOUTH);

    JPanel screen = new JPanel(new BorderLayout());
    screen.add(topScreen, BorderLayout.NORTH);
    screen.add(miscGrid, BorderLayout.CENTER);

    screen.add(layoutGrid, BorderLayout.SOUTH);

    JButton apply = new JButton("Apply");
    apply.addActionListener(applyListener);

    JPanel bottomPanel = new JPanel(new FlowLayout());
    bottomPanel.add(apply);

    setLayout(new BorderLayout());
    setBorder(new EmptyBorder(10, 10, 0, 10));

    add(screen, BorderLayout.NORTH);
    add(bottomPanel, BorderLayout.SOUTH);

    // Runs last, after every widget exists, because it writes into all of them.
    loadSettings();
  }

  private void updateCurrentTime() {
    boolean dst = DateTimeUtil.isDaylightTime();
    String txt = DateTimeUtil.formatDateAndTime(new Date());

    // Adds a note after the formatted time saying whether DateTimeUtil reports daylight time in
    // effect.
    String suffix = dst ? " (DST)" : " (Standard)";

    currentTimeLabel.setText("Current Time: " + txt + suffix);
  }

  private void loadSettings() {
    // Copies each stored value into its control; the one-click box is disabled whenever multiple
    // timers are allowed, matching timerOptionsListener.
    timeFormatPanel.setFormat(properties.timeFormat);

    alwaysRoundUpBox.setSelected(properties.alwaysRoundUp);

    includeDayBox.setSelected(properties.dateIncludeDay);

    dateFormatPanel.setFormatCode(properties.dateFormat);

    timeZoneCombo.setSelectedIndex(TimeZones.findZoneIndex(properties.timeZoneID));

    updateCurrentTime();

    useColorBox.setSelected(properties.useColor);

    allowMultipleBox.setSelected(properties.allowMultipleTimers);

    oneClickBox.setSelected(properties.allowToggleTimers);
    oneClickBox.setEnabled(!properties.allowMultipleTimers);

    // The interval is stored as a number and shown as text through formatMinutes; saveSettings
    // reverses this with parseMinutes.
    autoSaveIntervalField.setText(DateTimeUtil.formatMinutes(properties.autoSaveInterval));

    autoSaveBox.setSelected(properties.doAutoSave);
    autoSaveIntervalField.setEnabled(properties.doAutoSave);
    minutesLabel.setEnabled(properties.doAutoSave);

    autoStopBox.setSelected(properties.autoTimerOffAfterSleep);

    allowNonbillableBox.setSelected(properties.allowNonbillable);

    sortDoneBox.setSelected(properties.sortDoneProjectsToEnd);
    lightenDoneBox.setSelected(properties.lightenDoneProjectColor);
    hideDoneBox.setSelected(properties.hideDoneColumn);

    // The range check skips a stored index outside the current list and leaves the combo on its
    // first entry; for example, laf 5 with three entries fails 5 < 3.
    if (properties.laf >= 0 && properties.laf < lookAndFeelCombo.getItemCount()) {
      lookAndFeelCombo.setSelectedIndex(properties.laf);
    }

    // A null symbol leaves the field empty, and saveSettings then stores that empty text rather
    // than null.
    if (properties.currencySymbol != null) {
      currencyField.setText(properties.currencySymbol);
    }
  }

  void saveSettings() {
    // Each flag compares a box with properties before the value is overwritten, so every
    // assignment below must stay after its comparison.
    boolean allowNonbillableChanged = false;
    boolean sortDoneChanged = false;
    boolean lightenDoneChanged = false;

    properties.setTimeFormat(timeFormatPanel.getFormat());

    properties.alwaysRoundUp = alwaysRoundUpBox.isSelected();

    properties.setDateFormat(dateFormatPanel.getFormatCode());

    properties.currencySymbol = currencyField.getText();

    properties.useColor = useColorBox.isSelected();

    properties.allowMultipleTimers = allowMultipleBox.isSelected();

    properties.allowToggleTimers = oneClickBox.isSelected();

    properties.doAutoSave = autoSaveBox.isSelected();

    properties.autoTimerOffAfterSleep = autoStopBox.isSelected();

    // The interval text passes through DateTimeUtil.parseMinutes before setAutoSaveInterval stores
    // it.
    properties.setAutoSaveInterval(DateTimeUtil.parseMinutes(autoSaveIntervalField.getText()));

    if (allowNonbillableBox.isSelected() != properties.allowNonbillable) {
      allowNonbillableChanged = true;
    }
    properties.setAllowNonbillable(allowNonbillableBox.isSelected());

    properties.setHideDoneColumn(hideDoneBox.isSelected());

    // Sort and lighten changes are checked only when the nonbillable setting is unchanged, yet any
    // one change is enough to reach the block below; toggling nonbillable alone sets only the
    // first flag and still triggers dataChanged.
    if (allowNonbillableChanged == false &&
        properties.sortDoneProjectsToEnd != sortDoneBox.isSelected()) {
      sortDoneChanged = true;
    }
    properties.sortDoneProjectsToEnd = sortDoneBox.isSelected();
    
    if (allowNonbillableChanged == false &&
        properties.lightenDoneProjectColor != lightenDoneBox.isSelected()) {
      lightenDoneChanged = true;
    }
    properties.lightenDoneProjectColor = lightenDoneBox.isSelected();
    
    properties.dateIncludeDay = includeDayBox.isSelected();
    // Pushes the day-name choice into DateTimeUtil right away, not just into properties.
    DateTimeUtil.setShowDayName(properties.dateIncludeDay);

    // The data is marked changed and maybeResetNonbillables runs only when one of the three
    // tracked settings changed; other settings are written to properties only.
    if (allowNonbillableChanged || sortDoneChanged || lightenDoneChanged) {
      preferences.dataChanged();

      preferences.maybeResetNonbillables();
    }
  }

  private void applyLookAndFeel() {
    // getSelectedIndex returns -1 when nothing is selected, and the check below ignores that case.
    int selectedLAF = lookAndFeelCombo.getSelectedIndex();

    if (selectedLAF >= 0) {
      properties.setLaf(selectedLAF, mainFrame);
    }
  }

  private void applyTimeZone() {
    int index = timeZoneCombo.getSelectedIndex();
    // Turns the combo position into a zone id through TimeZones, the reverse of findZoneIndex in
    // loadSettings, and then refreshes the clock label for the new zone.
    String id = TimeZones.zoneIdAt(index);

    properties.setTimeZone(id);

    updateCurrentTime();
  }

  private void applyChanges() {
    try {
      // Settings are written before displayChanged so that the redisplay sees the new values.
      saveSettings();

      preferences.displayChanged();
    } catch (Throwable any) {
      InerTrak.logMajorError(any, "PP.dA", this);
    }
  }


  void saveIfVisible() {
    // Lets outside callers flush pending edits; when the tab is not active nothing is written,
    // since leaving the tab already applied the edits.
    if (tabActive) saveSettings();
  }

  void refreshFromProperties() {
    // Reloads only the time format, clock, auto-save interval and last-save time; the other
    // controls keep whatever they held.
    timeFormatPanel.setFormat(properties.timeFormat);

    updateCurrentTime();

    autoSaveIntervalField.setText(DateTimeUtil.formatMinutes(properties.autoSaveInterval));

    lastSaveLabel.setText(properties.getLastAutoSaveTime());
  }

  private void onTabChanged(JTabbedPane tabs) {
    // Entering this tab refreshes it. Leaving it applies changes only if it was active, so
    // switching between two other tabs does nothing because tabActive stays false.
    if (tabs.getSelectedComponent().equals(this)) {
      tabActive = true;

      refreshFromProperties();
    } else {
      if (tabActive) {
        tabActive = false;

        applyChanges();
      }
    }
  }

  /**
   * implement ChangeListener
   */
  public void stateChanged(ChangeEvent e) {
    Object source = e.getSource();

    // Change events from sources other than a tabbed pane are ignored.
    if (source instanceof JTabbedPane) {
      onTabChanged((JTabbedPane) source);
    }
  }

}

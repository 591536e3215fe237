/*
 * Builds the general preferences tab of a Swing dialog, loads every control from the shared
 * TimeTrackerProperties object and writes the edited values back into that same object. The
 * constructor lays out the controls and then fills them through setDialogFromProperties. Most
 * edits wait for Apply, or for the user to leave this tab, before saveDialogSettings copies them
 * back and the display is told to redraw. Look and feel and time zone choices are applied as soon
 * as they are picked. When the panel is registered with a JTabbedPane, stateChanged tracks whether
 * this tab is the selected one: entering the tab refreshes some fields, and leaving it applies the
 * edits.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Tab panel that is its own ChangeListener, so tab switches in the enclosing JTabbedPane reach
 * stateChanged, while its inner listeners handle events from its own controls.
 */
final class PrefsGeneralPanel extends JPanel implements ChangeListener {
    private TimeFormatDropDown cmTimeFormat;
    private DateFormatDropDown cmDateFormat;
    private JComboBox cmLafs;
    private JComboBox cmTimeZones;
    private JLabel lCurTime;
    private JCheckBox cbColor;
    private JCheckBox cbRoundUp;
    private JCheckBox cbDateIncludeDay;
    private JCheckBox cbMultipleTimers;
    private JCheckBox cbToggleTimers;
    private JCheckBox cbAutoSave;
    private JCheckBox cbAutoStopAfterSleep;
    private JCheckBox cbAllowNonbillable;
    private JCheckBox cbHideDoneCol;
    private JCheckBox cbSortDonesToEnd;
    private JCheckBox cbLightenDones;
    private JCheckBox cbUseTrayIcon;
    private JTextField tfCurrencySymbol;
    private JTextField tfAutoSave;
    private JLabel lAutoSaveMinutes;
    private JLabel lLastAutoSaveTime;
    /**
     * True only while this tab is the selected one; saveIfShowing checks it, and handleTabChange
     * uses it so that edits are applied only when the user leaves this tab.
     */
    private boolean isActivePane = false;
    private MainFrame parentFrame;
    private TimeTrackerData ttData;
    private TimeTrackerProperties ttProps;
    /**
     * Holds the look and feel chooser; it starts hidden and only the right-click listener on the
     * time zone group makes it visible.
     */
    private JPanel lafPanel;

    /**
     * Nothing in this class hides the look and feel group again once a right-click has shown it.
     */
    private MouseListener lafMouseListener = new MouseAdapter() {
        public void mouseClicked(MouseEvent e) {
            try {
                // The hidden look and feel panel is revealed by a right-click on the time zone panel.
                if (e.getClickCount() == 1) {
                    // A nonzero masked value means the right mouse button took part in the click,
                    // so a left click never reveals the panel.
                    int metaPressed = (e.getModifiers() & InputEvent.BUTTON3_MASK);
                    if (metaPressed != 0) // right-click used
                    {
                        lafPanel.setVisible(true);
                    }
                }
            } catch (java.lang.Throwable exp) {
                InerTrak.logMajorError(exp, "PP.lML", PrefsGeneralPanel.this);
            }
        }
    };

    /**
     * Keeps the interval field and its label enabled only while auto-save is ticked. A checkbox
     * ChangeListener also fires on rollover and press, but each call just reads the current
     * selection again, so extra calls do no harm.
     */
    private ChangeListener autoSaveListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            try {
                tfAutoSave.setEnabled(cbAutoSave.isSelected());
                lAutoSaveMinutes.setEnabled(cbAutoSave.isSelected());
            } catch (java.lang.Throwable th) {
                InerTrak.logMajorError(th, "PP.aSL", PrefsGeneralPanel.this);
            }
        }
    };

    /**
     * Keeps multiple timers and one-click toggling mutually exclusive. Ticking multiple timers
     * clears and disables the toggle box and writes false to ttProps.allowToggleTimers straight
     * away, before any Apply. Unticking only re-enables the box and does not restore its earlier
     * tick.
     */
    private ChangeListener multipleTimersListener = new ChangeListener() {
        public void stateChanged(ChangeEvent e) {
            try {
                if (cbMultipleTimers.isSelected()) {
                    ttProps.allowToggleTimers = false;
                    cbToggleTimers.setSelected(false);
                    cbToggleTimers.setEnabled(false);
                } else {
                    cbToggleTimers.setEnabled(true);
                }
            } catch (java.lang.Throwable th) {
                InerTrak.logMajorError(th, "PP.mTL", PrefsGeneralPanel.this);
            }
        }
    };

    /**
     * Applies the chosen look and feel at once, with no wait for Apply, and logs any failure
     * without letting it reach Swing.
     */
    private ActionListener cmLafListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            try {
                doLafChange();
            } catch (java.lang.Throwable th) {
                InerTrak.logMajorError(th, "PP.cLL", PrefsGeneralPanel.this);
            }
        }
    };

    private ActionListener applyListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            try {
                doApply();
            } catch (java.lang.Throwable th) {
                InerTrak.logMajorError(th, "PP.aL", PrefsGeneralPanel.this);
            }
        }
    };

    /**
     * This listener is attached before setDialogFromProperties selects the stored zone, so that
     * selection can run doTzChange during construction, which sets the stored zone ID back into
     * the properties.
     */
    private ActionListener tzListener = new ActionListener() {
        public void actionPerformed(ActionEvent e) {
            try {
                doTzChange();
            } catch (java.lang.Throwable th) {
                InerTrak.logMajorError(th, "PP.tzL", PrefsGeneralPanel.this);
            }
        }
    };

    /**
     * ttData must not be null, because its properties object is fetched once here and every later
     * read and write goes through that same reference.
     */
    PrefsGeneralPanel(MainFrame aParentFrame, TimeTrackerData ttData_p) {
        parentFrame = aParentFrame;
        ttData = ttData_p;
        ttProps = ttData.getProperties();
        initComponents();
    }

    /**
     * Each setting sits in a titled group, anchored WEST inside a BorderLayout so it keeps its
     * preferred width. Groups are paired in GridLayout(0, 2, 10, 10) rows, where zero rows means
     * as many rows as needed, two columns wide. Values are loaded only at the end, once every
     * control exists.
     */
    private void initComponents() {
        cmTimeFormat = new TimeFormatDropDown(ttProps);
        cbRoundUp = new JCheckBox("Always round up");
        cbDateIncludeDay = new JCheckBox("Include day of week on dates");

        JPanel leftTimePanel = new JPanel(new BorderLayout());
        leftTimePanel.add(cmTimeFormat, BorderLayout.NORTH);
        leftTimePanel.add(cbRoundUp, BorderLayout.SOUTH);

        JPanel timePanel = new JPanel(new BorderLayout());
        timePanel.setBorder(Utils.newTitledBorder("Time Format", 5, 10, 5, 10));
        timePanel.add(leftTimePanel, BorderLayout.WEST);

        cmDateFormat = new DateFormatDropDown();

        JPanel leftDatePanel = new JPanel(new BorderLayout());
        leftDatePanel.add(cmDateFormat, BorderLayout.NORTH);
        leftDatePanel.add(cbDateIncludeDay, BorderLayout.SOUTH);

        JPanel datePanel = new JPanel(new BorderLayout());
        datePanel.setBorder(Utils.newTitledBorder("Date Format", 5, 10, 5, 10));
        datePanel.add(leftDatePanel, BorderLayout.WEST);

        JPanel colorPanel = new JPanel(new BorderLayout());
        cbColor = new JCheckBox("Use Color");

        JPanel leftColorPanel = new JPanel(new BorderLayout());
        leftColorPanel.add(cbColor, BorderLayout.NORTH);

        colorPanel.setBorder(Utils.newTitledBorder("Color", 5, 10, 5, 10));
        colorPanel.add(leftColorPanel, BorderLayout.WEST);

        tfCurrencySymbol = new JTextField(5);
        tfCurrencySymbol.setFont(InerTrak.FIELD_FONT);

        JPanel leftCurrencyPanel = new JPanel(new BorderLayout());
        leftCurrencyPanel.add(tfCurrencySymbol, BorderLayout.NORTH);

        JPanel currencyPanel = new JPanel(new BorderLayout());
        currencyPanel.setBorder(Utils.newTitledBorder("Currency Symbol", 5, 10, 5, 10));
        currencyPanel.add(leftCurrencyPanel, BorderLayout.WEST);

        // Time zone display panel
        cmTimeZones = new JComboBox<String>(TimeZoneMgmt.getTzNames());
        cmTimeZones.addActionListener(tzListener);

        lCurTime = new JLabel();
        setTimezoneLabelText();

        // Two rows, with the column count worked out from the component count: the zone combo sits
        // above the current time line.
        JPanel leftTzPanel = new JPanel(new GridLayout(2, 0));
        leftTzPanel.add(cmTimeZones);
        leftTzPanel.add(lCurTime);

        JPanel tzPanel = new JPanel(new BorderLayout());
        tzPanel.setBorder(Utils.newTitledBorder("Time Zone", 5, 10, 5, 10));
        tzPanel.add(leftTzPanel, BorderLayout.WEST);
        tzPanel.addMouseListener(lafMouseListener);

        // LAF dropdown
        UIManager.LookAndFeelInfo[] lafInfos = ttProps.getLafs();
        int numLfs = lafInfos.length;
        String[] LafNames = new String[numLfs];
        for (int i = 0; i < numLfs; i++)
            LafNames[i] = lafInfos[i].getName();
        cmLafs = new JComboBox<String>(LafNames);
        cmLafs.addActionListener(cmLafListener);

        JPanel leftLafPanel = new JPanel(new BorderLayout());
        leftLafPanel.add(cmLafs, BorderLayout.NORTH);

        lafPanel = new JPanel(new BorderLayout());
        lafPanel.setBorder(Utils.newTitledBorder("Look and Feel", 5, 10, 5, 10));
        lafPanel.add(leftLafPanel, BorderLayout.WEST);

        // Hidden by default; lafMouseListener reveals it on a right-click in the time zone group.
        lafPanel.setVisible(false);

        cbAutoSave = new JCheckBox("Automatically save data every");
        cbAutoSave.addChangeListener(autoSaveListener);

        tfAutoSave = new JTextField(4);
        tfAutoSave.setFont(cbAutoSave.getFont());
        lAutoSaveMinutes = new JLabel("minutes.");
        lAutoSaveMinutes.setForeground(Color.black);

        JPanel topAutoSavePanel = new JPanel(new FlowLayout());
        topAutoSavePanel.add(cbAutoSave);
        topAutoSavePanel.add(tfAutoSave);
        topAutoSavePanel.add(lAutoSaveMinutes);

        JLabel lLastSave = new JLabel("Last save:");
        lLastSave.setFont(InerTrak.TABLE_FONT);
        lLastSave.setForeground(Color.black);
        // Filled now and refreshed by setChangeables each time the tab is entered.
        lLastAutoSaveTime = new JLabel(ttProps.getLastAutoSaveTime());
        lLastAutoSaveTime.setFont(InerTrak.TABLE_FONT);
        lLastAutoSaveTime.setForeground(Color.black);

        JPanel lastAutoSavePanel = new JPanel(new FlowLayout());
        lastAutoSavePanel.add(lLastSave);
        lastAutoSavePanel.add(lLastAutoSaveTime);

        JPanel lastAutoSavePanel2 = new JPanel(new BorderLayout());
        lastAutoSavePanel2.add(lastAutoSavePanel, BorderLayout.WEST);

        JPanel leftAutoSavePanel = new JPanel(new BorderLayout());
        leftAutoSavePanel.add(topAutoSavePanel, BorderLayout.NORTH);
        leftAutoSavePanel.add(lastAutoSavePanel2, BorderLayout.SOUTH);

        JPanel autoSavePanel = new JPanel(new BorderLayout());
        autoSavePanel.setBorder(Utils.newTitledBorder("Automatic Save", 5, 10, 5, 10));
        autoSavePanel.add(leftAutoSavePanel, BorderLayout.WEST);

        cbAllowNonbillable = new JCheckBox("Allow dates to be marked as nonbillable");

        JPanel leftNonbillablePanel = new JPanel(new BorderLayout());
        leftNonbillablePanel.add(cbAllowNonbillable, BorderLayout.NORTH);

        JPanel nonBillablePanel = new JPanel(new BorderLayout());
        nonBillablePanel.setBorder(Utils.newTitledBorder("Allow Nonbillable", 5, 10, 5, 10));
        nonBillablePanel.add(leftNonbillablePanel, BorderLayout.WEST);

        // These labels build in projMoniker and its plural, so their wording follows whatever noun
        // the properties use for projects.
        cbHideDoneCol = new JCheckBox("Hide the \"Done\" column on the " + ttProps.projMoniker + " List table");
        cbSortDonesToEnd = new JCheckBox("Always sort completed " + Utils.makePlural(ttProps.projMoniker) + " to the end of the " + ttProps.projMoniker + " List table");
        cbLightenDones = new JCheckBox("Lighten the color of completed " + Utils.makePlural(ttProps.projMoniker));

        JPanel leftDonePanel = new JPanel(new BorderLayout());
        leftDonePanel.add(cbSortDonesToEnd, BorderLayout.NORTH);
        leftDonePanel.add(cbLightenDones, BorderLayout.CENTER);
        leftDonePanel.add(cbHideDoneCol, BorderLayout.SOUTH);

        JPanel donePanel = new JPanel(new BorderLayout());
        donePanel.setBorder(Utils.newTitledBorder("Completed " + Utils.makePlural(ttProps.projMoniker), 5, 10, 5, 10));
        donePanel.add(leftDonePanel, BorderLayout.WEST);

        JPanel panelOne = new JPanel(new GridLayout(0, 2, 10, 10));
        panelOne.add(timePanel);
        panelOne.add(datePanel);

        JPanel panelTwo = new JPanel(new GridLayout(0, 2, 10, 10));
        panelTwo.setBorder(new EmptyBorder(10, 0, 0, 0));
        panelTwo.add(currencyPanel);
        panelTwo.add(colorPanel);

        JPanel panelThr = null;
        JPanel panelFor = null;
        JPanel panelSix = null;

        cbAutoStopAfterSleep = new JCheckBox("Automatically stop timers when computer goes to sleep");

        JPanel leftAutoStopPanel = new JPanel(new BorderLayout());
        leftAutoStopPanel.add(cbAutoStopAfterSleep, BorderLayout.NORTH);

        JPanel autoStopPanel = new JPanel(new BorderLayout());
        autoStopPanel.setBorder(Utils.newTitledBorder("Automatic Timer Stop", 5, 10, 5, 10));
        autoStopPanel.add(leftAutoStopPanel, BorderLayout.WEST);

        cbMultipleTimers = new JCheckBox("Allow multiple simultaneous timers");
        cbMultipleTimers.addChangeListener(multipleTimersListener);
        cbToggleTimers = new JCheckBox("One click to stop current timer and start new timer");

        JPanel leftTimersPanel = new JPanel(new BorderLayout());
        leftTimersPanel.add(cbMultipleTimers, BorderLayout.NORTH);
        leftTimersPanel.add(cbToggleTimers, BorderLayout.SOUTH);

        JPanel timersPanel = new JPanel(new BorderLayout());
        timersPanel.setBorder(Utils.newTitledBorder("Timers", 5, 10, 5, 10));
        timersPanel.add(leftTimersPanel, BorderLayout.WEST);

        panelThr = new JPanel(new GridLayout(0, 2, 10, 10));
        panelThr.setBorder(new EmptyBorder(10, 0, 0, 0));
        panelThr.add(autoStopPanel);
        panelThr.add(timersPanel);

        panelFor = new JPanel(new GridLayout(0, 2, 10, 10));
        panelFor.setBorder(new EmptyBorder(10, 0, 0, 0));
        panelFor.add(autoSavePanel);
        panelFor.add(nonBillablePanel);

        // The tray icon option exists only on Windows; elsewhere cbUseTrayIcon stays null, which
        // is why loading and saving check it for null. On Windows the look and feel group takes
        // the second column of this row, and elsewhere the first.
        if (InerTrak.IS_WINDOWS) {
            cbUseTrayIcon = new JCheckBox("Use System Tray icon, and show timer information in taskbar icon");

            JPanel leftTrayIconPanel = new JPanel(new GridLayout(4, 0));
            leftTrayIconPanel.add(cbUseTrayIcon);
            leftTrayIconPanel.add(new JLabel("If " + InerTrak.APPLICATION_NAME + " seems to be slowing down other programs when iconified,"));
            leftTrayIconPanel.add(new JLabel("try turning this option off."));
            leftTrayIconPanel.add(new JLabel("You must exit " + InerTrak.APPLICATION_NAME + " and relaunch it for this change to take effect."));

            JPanel trayIconPanel = new JPanel(new BorderLayout());
            trayIconPanel.setBorder(Utils.newTitledBorder("Icon Display", 5, 10, 5, 10));
            trayIconPanel.add(leftTrayIconPanel, BorderLayout.WEST);

            panelSix = new JPanel(new GridLayout(0, 2, 10, 10));
            panelSix.setBorder(new EmptyBorder(10, 0, 0, 0));
            panelSix.add(trayIconPanel);
            panelSix.add(lafPanel);
        } else {
            panelSix = new JPanel(new GridLayout(0, 2, 10, 10));
            panelSix.setBorder(new EmptyBorder(10, 0, 0, 0));
            panelSix.add(lafPanel);
        }

        // The time zone group sits in the right column here; right-clicking it reveals the look
        // and feel group in the row below.
        JPanel panelFiv = new JPanel(new GridLayout(0, 2, 10, 10));
        panelFiv.setBorder(new EmptyBorder(10, 0, 0, 0));
        panelFiv.add(donePanel);
        panelFiv.add(tzPanel);

        // The nested BorderLayouts stack the rows from top to bottom as panelOne, panelTwo,
        // panelThr, panelFor, panelFiv, panelSix. mainPanel goes NORTH so the rows keep their
        // preferred height, and Apply stays at the bottom.
        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(panelOne, BorderLayout.NORTH);
        topPanel.add(panelTwo, BorderLayout.CENTER);
        topPanel.add(panelThr, BorderLayout.SOUTH);

        JPanel middlePanel = new JPanel(new BorderLayout());
        middlePanel.add(topPanel, BorderLayout.NORTH);
        middlePanel.add(panelFor, BorderLayout.CENTER);
        middlePanel.add(panelFiv, BorderLayout.SOUTH);

        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(middlePanel, BorderLayout.NORTH);
        if (panelSix != null)
            mainPanel.add(panelSix, BorderLayout.SOUTH);

        JButton bApply = new JButton("Apply");
        bApply.addActionListener(applyListener);

        JPanel buttonPanel = new JPanel(new FlowLayout());
        buttonPanel.add(bApply);

        this.setLayout(new BorderLayout());
        this.setBorder(new EmptyBorder(10, 10, 0, 10));
        this.add(mainPanel, BorderLayout.NORTH);
        this.add(buttonPanel, BorderLayout.SOUTH);

        // Must come last because it writes into every control built above.
        setDialogFromProperties();
    }

    /**
     * Shows the time at the moment of the call, with a DST or Standard tag from TimeMgmt. Nothing
     * updates it on a timer; it changes only on load, on tab entry and on a time zone change.
     */
    private void setTimezoneLabelText() {
        String isDst = (TimeMgmt.isDst() ? " (DST)" : " (Standard)");
        lCurTime.setText("Current Time: " + TimeMgmt.dateToDateTimeString(new Date()) + isDst);
    }

    /**
     * Order matters here. Ticking cbMultipleTimers fires multipleTimersListener, which can set
     * ttProps.allowToggleTimers to false before the next line reads it. For example, a stored
     * multiple=true and toggle=true loads as toggle unticked and disabled. Setting cbAutoSave
     * fires its listener only if the tick changes, so the enabled states are also set explicitly.
     * A null currency symbol leaves the field's text as it was.
     */
    private void setDialogFromProperties() {
        cmTimeFormat.setSelectedIndexFromFormat(ttProps.timeFormat);
        cbRoundUp.setSelected(ttProps.alwaysRoundUp);
        cbDateIncludeDay.setSelected(ttProps.dateIncludeDay);
        cmDateFormat.setSelectedIndexFromFormat(ttProps.dateFormat);
        cmTimeZones.setSelectedIndex(TimeZoneMgmt.getIndexFromId(ttProps.timeZoneID));
        setTimezoneLabelText();
        cbColor.setSelected(ttProps.useColor);
        cbMultipleTimers.setSelected(ttProps.allowMultipleTimers);
        cbToggleTimers.setSelected(ttProps.allowToggleTimers);
        cbToggleTimers.setEnabled(!ttProps.allowMultipleTimers);
        tfAutoSave.setText(TimeMgmt.milliSecondsToMinuteStr(ttProps.autoSaveInterval));
        cbAutoSave.setSelected(ttProps.doAutoSave);
        tfAutoSave.setEnabled(ttProps.doAutoSave);
        lAutoSaveMinutes.setEnabled(ttProps.doAutoSave);
        cbAutoStopAfterSleep.setSelected(ttProps.autoTimerOffAfterSleep);
        cbAllowNonbillable.setSelected(ttProps.allowNonbillable);
        cbSortDonesToEnd.setSelected(ttProps.sortDoneProjectsToEnd);
        cbLightenDones.setSelected(ttProps.lightenDoneProjectColor);
        cbHideDoneCol.setSelected(ttProps.hideDoneColumn);
        if (cbUseTrayIcon != null)
            cbUseTrayIcon.setSelected(ttProps.useWindowsTrayIcon);
        if (ttProps.currencySymbol != null)
            tfCurrencySymbol.setText(ttProps.currencySymbol);
    }

    /**
     * Copies every control back into ttProps, except the time zone and look and feel, which were
     * applied when picked. doDataChange records whether the nonbillable, sort-done or lighten-done
     * setting differs from its stored value. Each comparison runs before that field is
     * overwritten, and once one differs the later comparisons are skipped. Example: stored
     * allowNonbillable false and the box ticked gives true at once. Only then are dataChanged and
     * maybeResetNonbillables run.
     */
    void saveDialogSettings() {
        boolean doDataChange = false;
        ttProps.setTimeFormat(cmTimeFormat.getFormatValue());
        ttProps.alwaysRoundUp = cbRoundUp.isSelected();
        ttProps.setDateFormat(cmDateFormat.getFormatValue());
        ttProps.currencySymbol = tfCurrencySymbol.getText();
        ttProps.useColor = cbColor.isSelected();
        ttProps.allowMultipleTimers = cbMultipleTimers.isSelected();
        ttProps.allowToggleTimers = cbToggleTimers.isSelected();
        ttProps.doAutoSave = cbAutoSave.isSelected();
        ttProps.autoTimerOffAfterSleep = cbAutoStopAfterSleep.isSelected();
        // The field holds minutes; TimeMgmt converts the text to milliseconds, the unit
        // autoSaveInterval is stored in and shown from.
        ttProps.setAutoSaveInterval(TimeMgmt.minuteStrToMillis(tfAutoSave.getText()));
        doDataChange = (cbAllowNonbillable.isSelected() != ttProps.allowNonbillable);
        ttProps.setAllowNonbillable(cbAllowNonbillable.isSelected());
        ttProps.setHideDoneColumn(cbHideDoneCol.isSelected());
        if (!doDataChange)
            doDataChange = (ttProps.sortDoneProjectsToEnd != cbSortDonesToEnd.isSelected());
        ttProps.sortDoneProjectsToEnd = cbSortDonesToEnd.isSelected();
        if (!doDataChange)
            doDataChange = (ttProps.lightenDoneProjectColor != cbLightenDones.isSelected());
        ttProps.lightenDoneProjectColor = cbLightenDones.isSelected();
        if (cbUseTrayIcon != null)
            ttProps.useWindowsTrayIcon = cbUseTrayIcon.isSelected();
        ttProps.dateIncludeDay = cbDateIncludeDay.isSelected();
        // Pushes the day-of-week choice into TimeMgmt as well, so date strings it formats follow
        // the new setting.
        TimeMgmt.setDateIncludeDay(ttProps.dateIncludeDay);

        if (doDataChange) {
            ttData.dataChanged();
            ttData.maybeResetNonbillables();
        }
    }

    /**
     * getSelectedIndex gives -1 when nothing is selected, and that case is skipped; parentFrame is
     * handed over together with the index into ttProps.getLafs().
     */
    private void doLafChange() {
        int whichLaf = cmLafs.getSelectedIndex();
        if (whichLaf >= 0) {
            ttProps.setLaf(whichLaf, parentFrame);
        }
    }

    /**
     * Turns the combo index back into a zone ID through TimeZoneMgmt, the reverse of
     * getIndexFromId used when loading. The clock label is then rebuilt so it reflects the new
     * zone at once.
     */
    private void doTzChange() {
        int whichTz = cmTimeZones.getSelectedIndex();
        ttProps.setTimeZone(TimeZoneMgmt.getTimeZoneId(whichTz));
        setTimezoneLabelText();
    }

    /**
     * Saves first so that displayChanged redraws with the new values. Errors are logged here
     * rather than thrown, because the Apply button and tab switching both call this.
     */
    private void doApply() {
        try {
            saveDialogSettings();
            ttData.displayChanged();
        } catch (java.lang.Throwable th) {
            InerTrak.logMajorError(th, "PP.dA", this);
        }
    }

    /**
     * Saves only while this tab is selected, and unlike doApply it does not ask the display to
     * redraw.
     */
    void saveIfShowing() {
        if (isActivePane)
            saveDialogSettings();
    }

    /**
     * Refreshes only the time format, the clock label, the auto-save interval and the last save
     * time; the other controls keep what they showed.
     */
    void setChangeables() // refresh the fields from the current properties
    {
        cmTimeFormat.setSelectedIndexFromFormat(ttProps.timeFormat);
        setTimezoneLabelText();
        tfAutoSave.setText(TimeMgmt.milliSecondsToMinuteStr(ttProps.autoSaveInterval));
        lLastAutoSaveTime.setText(ttProps.getLastAutoSaveTime());
    }  

    /**
     * Entering this tab refreshes fields, and leaving it applies the edits. Switches between other
     * tabs do nothing because isActivePane is false then. Example with tabs A, this and B: A to
     * this sets the flag, this to B applies and clears it, and B to A does nothing.
     */
    private void handleTabChange(JTabbedPane tabbedPane) {
        if (tabbedPane.getSelectedComponent().equals(this)) {
            isActivePane = true;
            setChangeables();
        } else if (isActivePane) {
            isActivePane = false;
            doApply();
        }
    }

    /**
     * Events from any source other than a JTabbedPane are ignored.
     */
    public void stateChanged(ChangeEvent evt) {
        Object obj = evt.getSource();
        if (obj instanceof JTabbedPane)
            handleTabChange((JTabbedPane) obj);
    }
}

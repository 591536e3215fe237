/*
 * A tab page that starts and cancels a sync with the iPhone app and shows a colored log of its
 * progress. Start creates a MobileCommThread that is given this panel. stateChanged accepts tab
 * changes, StatusMessage and CommResult sources, and date-picker changes, and it routes every
 * message to onLogMessage, where message codes pick a log color and toggle the Start and Cancel
 * buttons. The option controls write straight into the shared properties object. Cancel
 * disconnects on a separate thread and re-enables Start on the event thread.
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

//  this syncs the desktop data with the iPhone app and shows a log of the sync

public class IPhoneSyncPanel
    extends JPanel
    implements ChangeListener  {

    /**
     * Styles shared by all instances. plainStyle gets no attributes, so plain lines use the pane's
     * own font and color.
     */
    private static final SimpleAttributeSet errorStyle = new SimpleAttributeSet();
    private static final SimpleAttributeSet plainStyle = new SimpleAttributeSet();
    private static final SimpleAttributeSet warningStyle = new SimpleAttributeSet();
    private static final SimpleAttributeSet successStyle = new SimpleAttributeSet();
    private static final SimpleAttributeSet debugStyle = new SimpleAttributeSet();

    static  {
            StyleConstants.setForeground(errorStyle, new Color(174, 19, 27));
            StyleConstants.setForeground(warningStyle, new Color(128, 80, 0));
            StyleConstants.setForeground(successStyle, new Color(40, 108, 86));
            StyleConstants.setForeground(debugStyle, new Color(199, 120, 38));
    }

    private MainFrame mainFrame;
    private TimeTrackerData model;
    private TimeTrackerProperties settings;

    private JTextPane logPane;
    /**
     * Created with the field, before buildContentPanel attaches it to the pane; appendLog writes
     * to it directly.
     */
    private DefaultStyledDocument logDocument = new DefaultStyledDocument();

    private ChangeableButton startButton;
    private ChangeableButton cancelButton;
    private JButton helpButton;

    private JCheckBox limitDatesCheckBox;
    private DateButton limitDatePicker;
    private JCheckBox archiveCheckBox;

    /**
     * True while this panel is the selected tab; only onTabChanged changes it.
     */
    private boolean visible = false;

    /**
     * Null until the first Start. Each start replaces it with a new thread, and stopSync
     * disconnects whichever was created last.
     */
    private MobileCommThread syncTask = null;

    private ActionListener startListener =
        new ActionListener() {
        public void actionPerformed(ActionEvent pEvent)  {

            try  {
	            // A shift-click passes true to startSync, requesting a full sync instead of the
	            // default.
	            int tModifiers = pEvent.getModifiers();
	            // shift-click requests a full sync
	            boolean tFull = (tModifiers & ActionEvent.SHIFT_MASK) != 0;

	            startSync(tFull);
            }
            catch (Throwable tThrowable) {
                // Any failure is logged with this panel as context instead of escaping into
                // Swing's event dispatch.
                InerTrak.logMajorError(tThrowable, "MSP.fSL", IPhoneSyncPanel.this);
            }
        }};

    private ActionListener cancelListener =
        new ActionListener() {
        public void actionPerformed(ActionEvent pEvent) {

            try  {
	            stopSync();
            }
            catch (Throwable tThrowable) {
                InerTrak.logMajorError(tThrowable, "MSP.cSL", IPhoneSyncPanel.this);
            }
        }};

    private ActionListener limitDatesListener =
        new ActionListener() {
        public void actionPerformed(ActionEvent pEvent) {

            try  {
	            onLimitDatesChanged();
            }
            catch (Throwable tThrowable) {
                InerTrak.logMajorError(tThrowable, "MSP.lDL", IPhoneSyncPanel.this);
            }
        }};

    private ActionListener archiveListener =
        new ActionListener() {
        public void actionPerformed(ActionEvent pEvent) {

            try  {
              	onArchiveChanged();
            }
            catch (Throwable tThrowable) {
               InerTrak.logMajorError(tThrowable, "MSP.aDL", IPhoneSyncPanel.this);
           }
       }};


    private ActionListener helpListener =
        new ActionListener() {
        public void actionPerformed(ActionEvent pEvent) {

            try  {
                // Opens the user guide at its iPhone sync anchor.
                BrowserLauncher.openFile("InerTrak_User_Guide.html#isync");
            }
            catch (Throwable tThrowable) {
                InerTrak.logMajorError(tThrowable, "MSP.sHL", IPhoneSyncPanel.this);
            }
        }};

    //  CONSTRUCTOR   ----------------------------------

    IPhoneSyncPanel(MainFrame pMainFrame, TimeTrackerData pModel) {

    	super();

    	// settings must be set before initLayout, because buildContentPanel reads the stored
    	// options into the check boxes and the date picker.
    	mainFrame = pMainFrame;
    	model = pModel;
        settings = model.getProperties();

        initLayout();
    }

    //  BUILDERS   ----------------------------------

    private void initLayout()   {

        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(5,  10,  0, 10));

        add(buildContentPanel(), BorderLayout.CENTER);
    }

    private JPanel buildContentPanel() {

        // Create a scrolled text area.
        logPane = new JTextPane(logDocument);
        logPane.setBackground(Color.white);
        // Read-only, so appendLog is the only thing that adds text.
        logPane.setEditable(false);
        logPane.setMargin(new Insets(1, 1, 1, 1));
        logPane.setFont(InerTrak.HEADER_FONT12);

        JScrollPane logScroll = new JScrollPane(logPane, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Start button

        startButton = model.makeButton("Start iPhone Sync", "iphone_two_way.gif", null);
        startButton.addActionListener(startListener);

        cancelButton = model.makeButton("Cancel Sync", "timer_stop.gif", null);
        // Cancel starts disabled. startSync, stopSync and onLogMessage each set the two buttons to
        // opposite states.
        cancelButton.setEnabled(false);
        cancelButton.addActionListener(cancelListener);

        helpButton = new JButton("Help");
        helpButton.addActionListener(helpListener);

        JPanel tHelpPanel = new JPanel(new FlowLayout());
        tHelpPanel.add(helpButton);

        JPanel tButtonPanel = new JPanel(new FlowLayout());
        tButtonPanel.add(startButton);
        tButtonPanel.add(cancelButton);

		JPanel tTopPanel = new JPanel(new BorderLayout());
		tTopPanel.add(tButtonPanel, BorderLayout.WEST);
		tTopPanel.add(tHelpPanel, BorderLayout.EAST);

	    JPanel tOptionsPanel = null;
        JPanel tInfoPanel = null;

		limitDatesCheckBox = new JCheckBox("Do not sync any dates earlier than");
		// Both options start from the saved settings; the picker is enabled only while the limit
		// check box is on.
		limitDatesCheckBox.setSelected(settings.limitIphoneDates);
		limitDatesCheckBox.addActionListener(limitDatesListener);

        limitDatePicker = new DateButton(this, mainFrame, "");
        // The stored limit is an ISO date string, parsed here and written back in the same form by
        // stateChanged.
        limitDatePicker.setDate(DateTimeUtil.parseIsoDate(settings.iphoneLimitDate), false);
        limitDatePicker.setEnabled(settings.limitIphoneDates);

		JTextArea tFactsArea = new JTextArea(1, 40);
		tFactsArea.setText("This page allows you to synchronize your data with the InerTrak app for the Apple iPhone. If you don't have InerTrak for iPhone, this page won't do anything.");
		tFactsArea.setMargin(new Insets(2, 5, 2, 5));
		tFactsArea.setLineWrap(true);
		tFactsArea.setWrapStyleWord(true);
		tFactsArea.setEditable(false);
		tFactsArea.setFont(InerTrak.HEADER_FONT);

		JPanel tFactsPanel = new JPanel(new BorderLayout());
		tFactsPanel.add(tFactsArea, BorderLayout.CENTER);
		tFactsPanel.setBorder(AppUtils.createPaddedEtchedBorder(2, 2, 2, 2));

        boolean tArchiveDones = settings.iphoneArchiveDones;
		archiveCheckBox = new JCheckBox("Archive completed projects");
		archiveCheckBox.setToolTipText("Projects marked \"Completed\" are not synced to the iPhone, and are not deleted locally if deleted on the iPhone.");
		archiveCheckBox.setSelected(tArchiveDones);
		archiveCheckBox.addActionListener(archiveListener);

        GridBagHelper tLayout = new GridBagHelper();
        JPanel tPanel = new JPanel(tLayout);
        tPanel.setBorder(AppUtils.createTitledBorder("Options"));

        // Row 0 holds the check box, the picker and a filled spacer cell; row 1 holds the archive
        // option.
        tLayout.addWestCell(tPanel, limitDatesCheckBox, 0, 0);
        tLayout.addWestCell(tPanel, limitDatePicker, 1, 0);
        tLayout.addWestFilledCell(tPanel, new JPanel(), 2, 0);

        tLayout.addWestCell(tPanel, archiveCheckBox, 0, 1);

        tLayout = new GridBagHelper();
        tOptionsPanel = new JPanel(tLayout);
		tOptionsPanel.setBorder(new EmptyBorder(0,  0,  6, 0));

        // The buttons go on top and the titled options group below. The info panel then places
        // this above the description text, and the log scroll takes the centre of the result.
        tLayout.addWestFilledCell(tOptionsPanel, tTopPanel, 0, 0);
        tLayout.addWestFilledCell(tOptionsPanel, tPanel, 0, 1);

        tInfoPanel = new JPanel(new BorderLayout());
		tInfoPanel.setBorder(new EmptyBorder(6,  0,  6, 0));
		tInfoPanel.add(tOptionsPanel, BorderLayout.NORTH);
		tInfoPanel.add(tFactsPanel, BorderLayout.SOUTH);

		JPanel tResult = new JPanel(new BorderLayout());
		tResult.add(tInfoPanel, BorderLayout.NORTH);
		tResult.add(logScroll, BorderLayout.CENTER);

		return tResult;
    }

    //  ACTIONS   ----------------------------------

    private boolean createSyncTask(boolean pFullSync)   {

        // Always returns true, so startSync always starts the new thread.
        syncTask = new MobileCommThread(this, model, pFullSync);

        return true;
    }

    private void startSync(boolean pFullSync)   {

        if (createSyncTask(pFullSync)) {

        	// The thread is started before the buttons flip, all on the caller's thread.
        	syncTask.start();

        	startButton.setEnabled(false);
        	cancelButton.setEnabled(true);
        }
    }

    private void stopSync() {

    	// Writes a notice to the log right away, before the disconnect begins.
    	onLogMessage(new StatusMessage("Stopping sync...", -999));

    	Thread tUpdateThread;

        tUpdateThread =
        	new Thread(
        			new Runnable()  {
        				public void run() {
		                    // disconnect runs on its own thread so a slow shutdown does not freeze
		                    // the UI. The button swap is posted back with invokeLater because
		                    // Swing components must be changed on the event dispatch thread.
		                    syncTask.disconnect();

		                    SwingUtilities.invokeLater(new Runnable() {
		                        public void run() {
		                            cancelButton.setEnabled(false);
		                            startButton.setEnabled(true);
		                        }});
        		}});

        tUpdateThread.start();
    }

    //  EVENTS   ----------------------------------

    private void onLimitDatesChanged()  {

    	// Stores the choice in the shared settings and enables the picker to match.
    	settings.limitIphoneDates = limitDatesCheckBox.isSelected();
        limitDatePicker.setEnabled(settings.limitIphoneDates);
    }

    private void onArchiveChanged()  {

       	settings.iphoneArchiveDones = archiveCheckBox.isSelected();
    }

    private void appendLog(String pMessage, SimpleAttributeSet pStyle) {

        try {
            // Appends at the current end with a trailing newline, and the style covers the whole
            // line.
            logDocument.insertString(logDocument.getLength(), new StringBuffer().append(pMessage).append("\n").toString(), pStyle);
            // An empty selection at the end puts the caret after the newest line.
            logPane.select(logDocument.getLength(), logDocument.getLength());
        }
        catch (BadLocationException ble) {
            InerTrak.logMajorError(ble, "MSP.aSM", this);
        }
    }

    private void onTabChanged(JTabbedPane pPanel) {

		if (pPanel.getSelectedComponent().equals(this))  {
            visible = true;
		}
		else {
		    // The flag turns off only when another tab is selected after this one was showing.
		    if (visible)
		        visible = false;
		}
    }

    // picks the log style for a status message; some codes also switch the start and cancel buttons
    private void onLogMessage(StatusMessage pMessage) {

    	// Lines use the plain style unless a case below picks another.
    	SimpleAttributeSet tStyle = plainStyle;

        // Code 7 is checked before isPositive, so it always gets the success color and re-enables
        // Start, whatever the message's other flags.
        if (pMessage.getCode() == 7)	{

            cancelButton.setEnabled(false);
            startButton.setEnabled(true);

        	tStyle = successStyle;
        }
        else if (pMessage.isPositive()) {

            // Codes 8 and 9 only toggle the buttons and keep the plain style: 8 re-enables Start,
            // and 9 enables Cancel and disables Start.
            if (pMessage.getCode() == 8)	{

                cancelButton.setEnabled(false);
                startButton.setEnabled(true);
            }
            else if (pMessage.getCode() == 9)	{

                cancelButton.setEnabled(true);
                startButton.setEnabled(false);
            }
            else 
                tStyle = successStyle;
			}
        
        else if (pMessage.isException()) 
            tStyle = warningStyle;

        else if (pMessage.isError()) {

            // An error resets the controls: Start is enabled again and Cancel disabled.
            cancelButton.setEnabled(false);
            startButton.setEnabled(true);
            
        	tStyle = errorStyle;
        }
        else {
            String tMessage = pMessage.describe();

            // Messages with none of the flags are shown in the debug color when their text
            // contains "DEBUG".
            if (tMessage.indexOf("DEBUG") >= 0)
                tStyle = debugStyle;
        }

        appendLog(pMessage.describe(), tStyle);
    }

    public void stateChanged(ChangeEvent pEvent) {

		Object tSource = pEvent.getSource();

		// Sources are told apart by type. A CommResult is turned into a StatusMessage from its
		// message and result code, so it takes the same styling path.
		if (tSource instanceof JTabbedPane)
		    onTabChanged((JTabbedPane)tSource);
		else if (tSource instanceof StatusMessage)
		    onLogMessage((StatusMessage)tSource);
		else if (tSource instanceof CommResult)   // the sync thread's results
		    onLogMessage(new StatusMessage(((CommResult)tSource).getMessage(), ((CommResult)tSource).getResultCode()));
		else if (tSource instanceof DateButton) {
		    // The new date is read from the picker field, not from the event source, and stored as
		    // an ISO string.
		    settings.iphoneLimitDate = DateTimeUtil.formatIsoDate(limitDatePicker.getDate());
		}
    }
}

/*
 * A tab panel for reaching the server, either by finding it through a multicast search on the
 * local network or by typing an IP address that can be locked against edits. Four toolbar buttons
 * each go through a listener into a method that calls ensureClientReady first. That method settles
 * the address into the shared properties and creates or retargets a single ServerRequestThread,
 * and only then is the request sent. Results arrive in stateChanged as StatusMessage event sources
 * and are appended to a styled log. The same method also tracks whether this tab is selected, and
 * an inner dialog prompts for a new user name.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/**
	This tab panel is for configuring a network connection to the InerTrak ES (server).
 */
public class ServerSettingsPanel extends BaseTabPanel implements ChangeListener {
	/**
	 * These styles are shared by every instance. plainStyle never gets attributes, so plain text
	 * uses the pane's defaults, while the other two get their foreground colors in the static
	 * block at the end of the class.
	 */
	private static final SimpleAttributeSet errorStyle = new SimpleAttributeSet();
	private static final SimpleAttributeSet plainStyle = new SimpleAttributeSet();
	private static final SimpleAttributeSet successStyle = new SimpleAttributeSet();
	
	/**
	 * The lock button's tool tip doubles as state: onAutoFindChanged compares it with
	 * PREVENT_CHANGES_TIP to learn whether the field was unlocked before auto-find locked it.
	 */
	private static final String ALLOW_CHANGES_TIP = "Click to allow changes";
	private static final String PREVENT_CHANGES_TIP = "Click to prevent changes";
	
	private MainFrame mainFrame;
	private TimeTrackerData factory;
	private TimeTrackerProperties properties;
	private JTextField ipAddressField;
	private JTextPane logPane;
	private DefaultStyledDocument logDocument;
	private JRadioButton autoFindButton;
	private JRadioButton manualIpButton;
	private JToggleButton lockButton;
	private ChangeableButton testConnectionButton;
	private ChangeableButton requestJoinButton;
	private ChangeableButton uploadButton;
	private ChangeableButton fetchButton;
	/**
	 * True while this panel is the selected tab, so that onTabChanged can tell when the user
	 * leaves it.
	 */
	private boolean tabSelected = false;
	/**
	 * Stays null until ensureClientReady first has an address. After that the same object is
	 * reused and only its host is changed.
	 */
	private ServerRequestThread client = null;
	
	/**
	 * Builds its panel once in the constructor, so the old name shown is properties.ownerName at
	 * construction time.
	 */
	class UserNameDialog {
		private JPanel panel;
		JTextField newNameField;
		
		UserNameDialog() {
			Dimension gray_space = new Dimension(0, 12);
			Dimension separator	 = new Dimension(0, 3);
			// inner panel
			JLabel oldNameInfo = new JLabel("Old User Name: " + properties.ownerName);
			oldNameInfo.setAlignmentX(JLabel.LEFT_ALIGNMENT);
			JLabel promptLabel = new JLabel("New User Name:");
			promptLabel.setAlignmentX(JLabel.LEFT_ALIGNMENT);
			newNameField = new JTextField(20);
			newNameField.setFont(properties.getUserTableFont());
			JPanel namePanel = new JPanel();
			namePanel.setLayout(new BoxLayout(namePanel, BoxLayout.X_AXIS));
			namePanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
			namePanel.add(Box.createRigidArea(new Dimension(10, 0)));
			namePanel.add(newNameField);
			// outer panel
			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.add(oldNameInfo);
			panel.add(Box.createRigidArea(gray_space));
			panel.add(promptLabel);
			panel.add(Box.createRigidArea(separator));
			panel.add(namePanel);
			panel.add(Box.createRigidArea(gray_space));
		}
		
		
		/**
			Show the change user dialog and return a String containing the new name.
		 */
		String promptNewName() {
			// create a dialog and pop it up
			JOptionPane optionPane = new JOptionPane(panel, 
													JOptionPane.PLAIN_MESSAGE, 
													JOptionPane.OK_CANCEL_OPTION);
			// createDialog returns a modal dialog, so show() blocks until the user dismisses it,
			// and only then is getValue read.
			JDialog dialog = optionPane.createDialog(mainFrame, "Change User Name");
			dialog.addComponentListener(new ComponentAdapter() {
				public void componentShown(ComponentEvent e) {
					// Focus is requested once the dialog is visible, so typing goes straight into
					// the name field.
					newNameField.requestFocusInWindow();
				}
			});
			dialog.show();

			// read the user's buttonpress
			Object response = optionPane.getValue();
			String replacement = null;
			// getValue is an Integer only when a button was pressed, so closing the window counts
			// as cancel. The method returns null on cancel, on close or on empty text.
			if ((response instanceof Integer) && (((Integer) response).intValue() == JOptionPane.OK_OPTION)) {
				String userText = newNameField.getText();
				if ((userText != null) && (userText.length() > 0)) {
					replacement = userText;
				}
			}
			return replacement;
		}
	}
	
	
	
	
	/**
		Create a panel.
	 */
	ServerSettingsPanel(MainFrame mainFrame, TimeTrackerData factory) {
		this.mainFrame = mainFrame;
		this.factory = factory;
		// This must run before intitLayout, because buildPanel reads the properties throughout.
		properties = factory.getProperties();
		// The listener fields are initialized before this constructor body runs, so they are
		// non-null when buildPanel attaches them.
		intitLayout();
	}
	
	
	private void intitLayout() {
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(5,10, 0,10));
		JPanel center = buildPanel();
		add(center, BorderLayout.CENTER);
	}
	
	
	/**
		Build the main contents for the panel.  This consists of the server IP address settings,
		four toolbar buttons, and a scrolling log panel.
	 */
	private JPanel buildPanel() {
		JPanel out = new JPanel(new BorderLayout());
		
		// radio and server address line
		ButtonGroup settingsGroup = new ButtonGroup();
		autoFindButton = new JRadioButton("Automatically find InerTrak ES on the local network");
		autoFindButton.addActionListener(autoFindListener);
		manualIpButton = new JRadioButton("Enter IP address of the InerTrak ES computer:");
		manualIpButton.addActionListener(autoFindListener);
		settingsGroup.add(autoFindButton);
		settingsGroup.add(manualIpButton);
		// The ButtonGroup keeps exactly one of the two radios selected, and the saved flag picks
		// which one.
		autoFindButton.setSelected(properties.autoFindServer);
		manualIpButton.setSelected(!properties.autoFindServer);
		
		lockButton = factory.makeToggleButton("lock.gif", PREVENT_CHANGES_TIP);
		lockButton.addActionListener(lockListener);
		
		ipAddressField = new JTextField(14);
		if (properties.serverIpAddress != null && properties.serverIpAddress.length() > 0) {
			ipAddressField.setText(properties.serverIpAddress);
		}
		// The field starts locked when auto-find is on or an address was saved. In manual mode
		// with no saved address it stays editable for entry. In auto-find mode the lock button is
		// hidden because discovery fills the field.
		if ( properties.autoFindServer || 
				(properties.serverIpAddress != null && properties.serverIpAddress.length() > 0) ) {
			lockButton.setSelected(true);
			lockIpField(true);
			if (properties.autoFindServer) {
				lockButton.setVisible(false);
			}
		}
		
		GridBagHelper grid = new GridBagHelper();
		JPanel settings = new JPanel(grid);
		settings.setBackground(Color.white);
		settings.setOpaque(false);
		settings.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		grid.addNorthWestSpanning(settings, autoFindButton, 	0, 0, 3);
		grid.addEastCell(settings, 	manualIpButton, 0, 1);
		grid.addHorizontalWeighted(settings, ipAddressField, 	1, 1);
		grid.addWestCell(settings, Box.createVerticalStrut(40), 2, 1);
		grid.addWestCell(settings, lockButton, 3, 1);
		
		// middle scrolly log panel
		logDocument = new DefaultStyledDocument();
		logPane = new JTextPane(logDocument);
		logPane.setBackground(Color.white);
		logPane.setEditable(false);
		logPane.setMargin(new Insets(1,1, 1,1));
		logPane.setFont(InerTrak.HEADER_FONT12);
		JScrollPane logScroller = new JScrollPane(logPane,
												  JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
												  JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
	
		// toolbar of server actions
		testConnectionButton = factory.makeButton(	"Test Server Connection",
													"ask_server.gif",
													"Checks to see if you can communicate with the InerTrak ES server");
		testConnectionButton.addActionListener(testServerListener);
		requestJoinButton = factory.makeButton(	"Send Request to Join",
													"requestjoin.gif",
													"Ask the owner of the InerTrak ES server for permission to use it");
		requestJoinButton.addActionListener(requestJoinListener);
		uploadButton = factory.makeButton(		"Upload Data to InerTrak ES",
													"uploadtoserver.gif",
													"Upload your current data to the InerTrak ES server");
		uploadButton.addActionListener(uploadListener);
		// The label and tip are built from the monikers once, when the panel is built.
		fetchButton	 = factory.makeButton(		"Fetch "+properties.clntMoniker+" and "+properties.projMoniker+" names", 
													"downloadfromserver.gif", 
													"Get "+properties.clntMoniker+" names and "+properties.projMoniker+" names from the InerTrak ES server");
		fetchButton.addActionListener(fetchListener);
		JPanel toolbar = new JPanel(new FlowLayout());
		toolbar.add(testConnectionButton);
		toolbar.add(requestJoinButton);
		toolbar.add(fetchButton);
		toolbar.add(uploadButton);
		
		// stuff the toolbar next to the settings
		JPanel beneath = new JPanel(grid);
		grid.setInsets(6,0, 6,10);
		grid.addWestCell(beneath, toolbar, 0, 0);
		grid.addWestCell(beneath, settings, 0, 1);
		
		// get these in a container to flush left
		JPanel inner = new JPanel(new BorderLayout());
		inner.add(beneath, BorderLayout.WEST);

		out.add(inner, BorderLayout.NORTH);
		out.add(logScroller, BorderLayout.CENTER);
		return out;
	}
	
	
	/**
	 * Each listener catches Throwable and passes its own short tag to logMajorError, so a failure
	 * is reported instead of escaping into the event thread.
	 */
	private ActionListener testServerListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				testServer();
			}
			catch (Throwable t) {
				InerTrak.logMajorError(t, "UP.tSL", ServerSettingsPanel.this);
			}
		}
	};
		
		
	private ActionListener requestJoinListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				requestJoin();
			}
			catch (Throwable t) {
				InerTrak.logMajorError(t, "UP.rJL", ServerSettingsPanel.this);
			}
		}
	};
	
		
	private ActionListener uploadListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				uploadData();
			}
			catch (Throwable t) {
				InerTrak.logMajorError(t, "UP.uDL", ServerSettingsPanel.this);
			}
		}
	};
	
	
	private ActionListener fetchListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				fetchNames();
			}
			catch (Throwable t) {
				InerTrak.logMajorError(t, "UP.fCL", ServerSettingsPanel.this);
			}
		}
	};


	private ActionListener lockListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				onLockToggled();
			}
			catch (Throwable t) {
				InerTrak.logMajorError(t, "UP.sALL", ServerSettingsPanel.this);
			}
		}
	};
	
	
	private ActionListener autoFindListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			try {
				onAutoFindChanged();
			}
			catch (Throwable t) {
				InerTrak.logMajorError(t, "UP.aFSL", ServerSettingsPanel.this);
			}
		}
	};
	
	
	/**
	 * Switching to auto-find locks the field but passes false, which leaves the tool tip
	 * unchanged. Switching back reads that tip: PREVENT_CHANGES_TIP means the field had been
	 * unlocked, so it is made editable again. Any other tip leaves it locked.
	 */
	private void onAutoFindChanged() {
		properties.autoFindServer = autoFindButton.isSelected();
		if (properties.autoFindServer) {
			lockIpField(false);
			lockButton.setVisible(false);
		}
		else {
			lockButton.setVisible(true);
			if (PREVENT_CHANGES_TIP.equals(lockButton.getToolTipText())) {
				setIpFieldEditable(false);
			}
		}
	}
	
	
	/**
	 * Locking saves the field text into properties.serverIpAddress. Unlocking saves nothing, so
	 * edits take effect only on the next lock or in ensureClientReady.
	 */
	private void onLockToggled() {
		if (ipAddressField.isEditable()) {
			properties.serverIpAddress = ipAddressField.getText();
			lockIpField(true);
		}
		else
			setIpFieldEditable(true);
	}
	
	
	/**
	 * The flag chooses whether to update the tool tip. Passing false keeps the tip as a record of
	 * the lock state the user chose.
	 */
	private void setIpFieldEditable(boolean setTip) {
		ipAddressField.setEditable(true);
		ipAddressField.setBackground(Color.white);
		if (setTip)
			lockButton.setToolTipText(PREVENT_CHANGES_TIP);
	}
	
	
	private void lockIpField(boolean setTip) {
		ipAddressField.setEditable(false);
		ipAddressField.setBackground(BaseTableCellRenderer.ROW_BACKGROUND);
		if (setTip)
			lockButton.setToolTipText(ALLOW_CHANGES_TIP);
	}
	
	
	/**
		Make sure client variable is ready to send method calls.
		@return true iff successful
	 */
	private boolean ensureClientReady() {
		// In auto-find mode the address comes from the multicast reply. In manual mode an unlocked
		// field is read here, while a locked field's text was already saved when it was locked.
		if (properties.autoFindServer) {
			if (!findServerOnLan())
				return false;
		}
		else {
			if (ipAddressField.isEditable())
				properties.serverIpAddress = ipAddressField.getText();
		}
		
		// This check covers both modes, for example a manual field left empty or a saved address
		// that was never set.
		if (properties.serverIpAddress == null || properties.serverIpAddress.length() == 0) {
			MainFrame.showUserError("You must enter the IP address    \nof the InerTrak ES computer.", "No Server Address");
			return false;
		}
		else {
			// The first call creates the client with the address, such as a typed 10.0.0.5. Later
			// calls only retarget the same client, even when the address changed between clicks.
			if (client == null)
				client = new ServerRequestThread(this, properties.serverIpAddress, factory);
			else
				client.setHost(properties.serverIpAddress);
		}
	
		return true;
	}
	
	
	/**
		Verify connectivity to the server.
	 */
	private void testServer() {
		if (ensureClientReady())
			client.requestHello();
	}
	
	
	/**
		Ask the server to include this client in its list of authorized users.
	 */
	private void	requestJoin() {
		if (ensureClientReady())
			client.requestJoin();
	}
	
	
	/**
		Upload current data to ES.
	 */
	private void uploadData() {
		if (ensureClientReady())
			client.requestUpload();
	}
	
	
	private void fetchNames() {
		if (ensureClientReady())
			client.requestClientList();
	}
	
	
	/**
		Scan the LAN by multicast to find an InerTrak ES.
		@return true if the server found
	 */
	private boolean findServerOnLan() {							  
		// The search sends one greeting datagram to the multicast group on port 2358 from a socket
		// bound to 2359, then waits for one reply. It returns true only after a reply has been
		// parsed.
		MainFrame.setWaitCursor();
		MulticastSocket sock = null;
		InetAddress group = null;
		try {
            sock = new MulticastSocket(2359);
            // receive blocks for at most 2000 ms, then throws SocketTimeoutException, which the
            // InterruptedIOException handler catches.
            sock.setSoTimeout(2000);
            group = InetAddress.getByName("235.3.5.7");
            sock.joinGroup(group);
            byte[] hello = "hello InerTrak ES".getBytes();
            DatagramPacket office = new DatagramPacket(hello, hello.length, group, 2358);
            sock.send(office);

			byte[] buf = new byte[255];
			DatagramPacket replyFromWeb8000 = new DatagramPacket(buf, buf.length);
			sock.receive(replyFromWeb8000);
			byte[] answer = replyFromWeb8000.getData();
			// Only getLength bytes are decoded, because the 255-byte buffer may hold stale bytes
			// past the reply.
			String reply = new String(answer, 0, replyFromWeb8000.getLength());
			// The reply is split on commas: the first token becomes the server address and the
			// second the owner tag. A reply of "a,b" gives address "a" and tag "b".
			StringTokenizer texer = new StringTokenizer(reply, ",");
			properties.serverIpAddress = texer.nextToken();
			properties.serverOwnerTag  = texer.nextToken();
			
			// The found address is shown in the field so the user can see which server will be
			// used.
			ipAddressField.setText(properties.serverIpAddress);
			return true;
		}
		catch (InterruptedIOException teo) {
			MainFrame.debugOut("findServer, SocketTimeoutException:"+teo);
			appendLog("No InerTrak ES could be found on the local network.", errorStyle);
			return false;
		}
		catch (IOException ioe) {
			appendLog("An error ocurred while trying to find the InerTrak ES server.", errorStyle);
			appendLog("Most likely, this means that the IP Multicast feature is not enabled on this computer "+
						"and/or your local network.", errorStyle);
			appendLog("In order to connect to InerTrak ES, you will need to enter the IP address manually.", errorStyle);
			appendLog("To enable IP Multicast, please see your System or Network Adminstrator.", errorStyle);
			appendLog("Error details: "+ioe.getMessage()+"\n", errorStyle);
			// setSelected does not fire action events, so onAutoFindChanged is called directly to
			// clear the auto-find flag and show the lock button.
			autoFindButton.setSelected(false);
			manualIpButton.setSelected(true);
			onAutoFindChanged();
			return false;
		}
		finally {
			// This runs on every path. The group is left only when the socket exists and the
			// address resolved, and a failure to leave is only logged so that close still runs.
			MainFrame.setDefaultCursor();
			if (sock != null) {
				if (group != null) {
					try {
						sock.leaveGroup(group);
					}
					catch (IOException e) {
						MainFrame.debugOut("findServer, IOException (on leaveGroup):"+e);
					}
				}
				sock.close();
			}
		}
	}
	
	
	private void appendLog(String msg, SimpleAttributeSet style) {
		try {
			// Inserting at the document length keeps entries in arrival order, and each entry gets
			// its own newline.
			logDocument.insertString(logDocument.getLength(), msg+"\n", style);
		}
		catch (BadLocationException pos) {
			InerTrak.logMajorError(pos, "UP.aSM", this);
		}
	}
	
	
	private void onTabLeft() {
		// nothing to do here
	}
	
	/**
	 * onTabLeft runs only on the change from selected to not selected, not on every tab switch
	 * away from other tabs.
	 */
	private void onTabChanged(JTabbedPane tabs) {
		if (tabs.getSelectedComponent().equals(this)) {
			tabSelected = true;
		}
		else {
			if (tabSelected) {
				tabSelected = false;
				onTabLeft();
			}
		}
	}
	
	/**
		Append to the log, set color of font according to message status.
	 */
	private void showStatus(StatusMessage info) {
		// The positive check comes first, so a message that is both positive and an error is shown
		// in the success style.
		SimpleAttributeSet style = plainStyle;
		if (info.isPositive())
			style = successStyle;
		else if (info.isError())
			style = errorStyle;
		appendLog(info.describe(), style);
	}
	
	
	// implement ChangeListener
	public void stateChanged(ChangeEvent e) {
		// The event is dispatched by its source type, and sources of any other type are ignored.
		Object s = e.getSource();
		if (s instanceof JTabbedPane) {
			onTabChanged( (JTabbedPane) s);
		}
		else if (s instanceof StatusMessage) {
			showStatus( (StatusMessage) s);
		}
	}
	

 //-----------------------------------------------------------
 static {
 	// The static block runs when the class is initialized, before any instance exists, so the
 	// styles are ready before the first log entry.
 	StyleConstants.setForeground(errorStyle, new Color(174,19,27));
 	StyleConstants.setForeground(successStyle, new Color(40,108,86));
 }

}

/*
 * Swing panel for reaching the time-tracking server, either by multicast discovery on the local
 * network or by a typed IP address guarded by a lock toggle, and for running server operations
 * from four buttons. Each button listener calls a method that first runs makeCommThread, which
 * settles the address in ttProps and then creates or re-addresses one shared ClientCommThread
 * before starting the operation. Results come back through stateChanged as CommResult event
 * sources and are appended to a read-only status pane, colored by outcome. The same listener also
 * tracks tab selection. ttProps is shared state: it is read when the panel is built and written
 * when the address is locked, discovered or used.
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

public class UploadPanel 
extends ServerOrUploadPanel 
implements ChangeListener
{
	private static final SimpleAttributeSet errorAttrs = new SimpleAttributeSet();
	/**
	 * No attributes are set on this one, so neutral messages keep the status pane's default color.
	 */
	private static final SimpleAttributeSet normalAttrs = new SimpleAttributeSet();
	private static final SimpleAttributeSet successAttrs = new SimpleAttributeSet();
	static {
		StyleConstants.setForeground(errorAttrs, new Color(0xae, 0x13, 0x1b));
		StyleConstants.setForeground(successAttrs, new Color(0x28, 0x6c, 0x56));
	}
	
	/**
	 * The lock button's current tooltip also records its state: toggleAutoFindServer compares it
	 * with UNLOCKED_TOOLTIP to decide whether the field should become editable again.
	 */
	private static final String LOCKED_TOOLTIP = "Click to allow changes";
	private static final String UNLOCKED_TOOLTIP = "Click to prevent changes";
	
	private MainFrame parentFrame;
	private TimeTrackerData ttData;
	private TimeTrackerProperties ttProps;
	private JTextField tfServerAddress;
	private JTextPane taClientStatus;
	private DefaultStyledDocument clientStatusDoc = new DefaultStyledDocument();
	private JRadioButton rbServerAuto, rbServerManual;
	private JToggleButton bServerAddrLock;   
	private ChangeableButton bTestServer;
	private ChangeableButton bRequestJoin;
	private ChangeableButton bUploadData;
	private ChangeableButton bFetchClpr;
	/**
	 * True while this panel is the selected tab, so that doApply runs only on the change that
	 * leaves it.
	 */
	private boolean isActivePane = false;
	/**
	 * Created on first use by makeCommThread and reused afterwards, with only its address updated.
	 */
	private ClientCommThread commThread = null;	
	
	UploadPanel(MainFrame frame, TimeTrackerData data) {
		parentFrame = frame;
		ttData = data;
		ttProps = data.getProperties();
		initComponents();
	}

	private void initComponents() {
        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(5, 10, 0 ,10));
		add(makeUploadPanel(), BorderLayout.CENTER);
	}

	private JPanel makeUploadPanel() {
        JPanel uploadPanel = new JPanel(new BorderLayout());
        ButtonGroup bgServer = new ButtonGroup();
		rbServerAuto = new JRadioButton("Automatically find InerTrak ES on the local network");
		rbServerAuto.addActionListener(autoFindServerListener);
		rbServerManual = new JRadioButton("Enter IP address of the InerTrak ES computer:");
		rbServerManual.addActionListener(autoFindServerListener);
		bgServer.add(rbServerAuto);
		bgServer.add(rbServerManual);
        rbServerAuto.setSelected(ttProps.autoFindServer);
		rbServerManual.setSelected(!ttProps.autoFindServer);
        // The toggle starts with the unlocked tooltip, so a new setup with auto-find off and no
        // saved address leaves the field editable.
        bServerAddrLock = ttData.makeToggleButton("lock.gif", UNLOCKED_TOOLTIP);
        bServerAddrLock.addActionListener(serverAddrLockListener);
        tfServerAddress = new JTextField(14);
        if(ttProps.serverIpAddress != null
           && ttProps.serverIpAddress.length() > 0)
        {
            tfServerAddress.setText(ttProps.serverIpAddress);
        }
        // Locks the field when discovery will supply the address or one is already saved. In auto
        // mode the lock is hidden as well. Example: autoFindServer false and a saved address give
        // a read-only field with a visible, selected lock showing LOCKED_TOOLTIP.
        if(ttProps.autoFindServer 
           || (ttProps.serverIpAddress != null && ttProps.serverIpAddress.length() > 0))
        {
            bServerAddrLock.setSelected(true);
            disableAddressFields(true);
            if(ttProps.autoFindServer) {
                bServerAddrLock.setVisible(false);
            }
        }

        GridBagLayout2 gridbag = new GridBagLayout2();
		// IP address panel
        JPanel ipPanel = new JPanel(gridbag);
		ipPanel.setBackground(Color.white);
		ipPanel.setOpaque(false);
		ipPanel.setAlignmentX(0f);
        gridbag.northwest(ipPanel, rbServerAuto, 0, 0, 3);
        gridbag.west(ipPanel, rbServerManual, 0, 1);
        gridbag.centered_gr_h(ipPanel, tfServerAddress, 1, 1); 
		gridbag.northwest(ipPanel, Box.createVerticalStrut(40), 2, 1);
        gridbag.northwest(ipPanel, bServerAddrLock, 3, 1);

        // Client status text area
        // A text pane so that attributes can be applied to the text
		taClientStatus = new JTextPane(clientStatusDoc);
        taClientStatus.setBackground(Color.white);
        taClientStatus.setEditable(false);
        taClientStatus.setMargin(new Insets(1,1,1,1));
        taClientStatus.setFont(InerTrak.HEADER_FONT12);
		JScrollPane spClientStatus = new JScrollPane(taClientStatus,
                                                     JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                                     JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        // Upload buttons
		bTestServer = ttData.makeButton("Test Server Connection",
                                        "ask_server.gif",
                                        "Checks to see if you can communicate with the InerTrak ES server");
		bTestServer.addActionListener(testServerListener);
		bRequestJoin = ttData.makeButton("Send Request to Join",
                                         "requestjoin.gif",
                                         "Ask the owner of the InerTrak ES server for permission to use it");
		bRequestJoin.addActionListener(requestJoinListener);
		bUploadData = ttData.makeButton("Upload Data to InerTrak ES",
                                        "uploadtoserver.gif",
                                        "Upload your current data to the InerTrak ES server");
		bUploadData.addActionListener(uploadDataListener);
		bFetchClpr = ttData.makeButton("Fetch " + ttProps.clntMoniker
                                           + " and " + ttProps.projMoniker + " names",
                                       "downloadfromserver.gif",
                                       "Get " + ttProps.clntMoniker
                                           + " names and " + ttProps.projMoniker
                                           + " names from the InerTrak ES server");
		bFetchClpr.addActionListener(fetchClprListener);
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(bTestServer);
		buttonPanel.add(bRequestJoin);
		buttonPanel.add(bFetchClpr);
		buttonPanel.add(bUploadData);

        // Upper options pane
        JPanel upperPanel = new JPanel(gridbag);
        gridbag.setMargins(6, 0, 6, 10);
		gridbag.northwest(upperPanel, buttonPanel, 0, 0);
		gridbag.northwest(upperPanel, ipPanel, 0, 1);
        JPanel outerPanel = new JPanel(new BorderLayout());
        outerPanel.add(upperPanel, BorderLayout.WEST);

        // Put it all together
        uploadPanel.add(outerPanel, BorderLayout.NORTH);
        uploadPanel.add(spClientStatus, BorderLayout.CENTER);        
        return uploadPanel;
	}


	/**
	 * Each listener catches Throwable, so a failure in the action is logged under a short tag and
	 * does not escape into the event thread.
	 */
	private ActionListener testServerListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try { testServer(); }
                catch(Throwable th) { InerTrak.logMajorError(th, "UP.tSL", UploadPanel.this); }
            }
	};

	private ActionListener requestJoinListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try { requestJoin(); }
                catch(Throwable th) { InerTrak.logMajorError(th, "UP.rJL", UploadPanel.this); }
            }
	};

	private ActionListener uploadDataListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try { uploadData(); }
                catch(Throwable th) { InerTrak.logMajorError(th, "UP.uDL", UploadPanel.this); }
            }
	};
   
	private ActionListener fetchClprListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try { fetchClprList(); }
                catch(Throwable th) { InerTrak.logMajorError(th, "UP.fCL", UploadPanel.this); }
            }
	};

    private ActionListener serverAddrLockListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try { toggleServerAddrLock(); }
                catch(Throwable th) { InerTrak.logMajorError(th, "UP.sALL", UploadPanel.this); }
            }
        };
    
	private ActionListener autoFindServerListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                try { toggleAutoFindServer(); }
                catch(Throwable th) { InerTrak.logMajorError(th, "UP.aFSL", UploadPanel.this); }
            }
        };

    /**
     * Switching to auto disables the field without touching the tooltip, so the earlier lock state
     * is kept. Switching back re-enables the field only if that tooltip still reads unlocked.
     * Example: unlock, pick auto, then pick manual, and the field is editable again. Lock, pick
     * auto, then pick manual, and it stays read-only.
     */
    private void toggleAutoFindServer() {
        ttProps.autoFindServer = rbServerAuto.isSelected();
        if(ttProps.autoFindServer) {
            disableAddressFields(false);
            bServerAddrLock.setVisible(false);
        }
        else {
            bServerAddrLock.setVisible(true);
            if(UNLOCKED_TOOLTIP.equals(bServerAddrLock.getToolTipText())) {
                enableAddressFields(false);
            }
        }
    }

    /**
     * Locking commits the field text to ttProps.serverIpAddress. Unlocking leaves the saved value
     * as it is until the next lock or use.
     */
    private void toggleServerAddrLock() {
        if(tfServerAddress.isEditable()) {
            ttProps.serverIpAddress = tfServerAddress.getText();
            disableAddressFields(true);
        }
        else {
            enableAddressFields(true);
        }
    }

    private void enableAddressFields(boolean changeToolTip) {
        tfServerAddress.setEditable(true);
        tfServerAddress.setBackground(Color.white);
        if(changeToolTip) {
            bServerAddrLock.setToolTipText(UNLOCKED_TOOLTIP);
        }
    }

    private void disableAddressFields(boolean changeToolTip) {
        tfServerAddress.setEditable(false);
        tfServerAddress.setBackground(ColorStringCellRenderer.MY_MEDIUM_GRAY);
        if(changeToolTip) {
            bServerAddrLock.setToolTipText(LOCKED_TOOLTIP);
        }
    }

	/**
	 * Returns false, with no thread created, when discovery fails or no address is known. In auto
	 * mode findServer stores the discovered address. In manual mode an unlocked field is read
	 * afresh, while a locked one relies on the value saved when it was locked. An empty result
	 * shows an error dialog.
	 */
	private boolean makeCommThread() {
		// Handle IP address
		if(ttProps.autoFindServer) {
			if(!findServer()) {
				return false;
			}
		} else if(tfServerAddress.isEditable()) {
			ttProps.serverIpAddress = tfServerAddress.getText();
		}
		if(ttProps.serverIpAddress == null || ttProps.serverIpAddress.length() == 0) {
            MainFrame.showUserError(
                "You must enter the IP address    \n"
                + "of the InerTrak ES computer.",
                    "No Server Address");
			return false;
		}
		
		// Make the communication object
        if(commThread == null) {
            commThread = new ClientCommThread(this, ttProps.serverIpAddress, ttData);
        }
		else {
            commThread.setAddress(ttProps.serverIpAddress);
        }
		return true;
	}

	/**
	 * The four button operations share this guard, so each one resolves the address just before it
	 * talks to the server.
	 */
	private void testServer() {
		if(makeCommThread()) {
            commThread.testServer();
        }
	}

	private void requestJoin() {
		if(makeCommThread()) {
            commThread.sendRequestJoin();
        }
	}

	private void uploadData() {
		if(makeCommThread()) {
            commThread.uploadData();
        }
	}


	private void fetchClprList() {
		if(makeCommThread()) {
            commThread.fetchClprList();
        }
	}

	/**
	 * Shows the current owner name and asks for a new one. showMe gives the entered text, or null
	 * when it is cancelled or left empty.
	 */
	private class ChangeOwnerDialog {
		private JPanel mainPanel;
		private JTextField tfNewName;

		ChangeOwnerDialog() {
			Dimension bigVertSpace = new Dimension(0, 12);
			Dimension smallVertSpace = new Dimension(0, 3);

			JLabel lOldName = new JLabel("Old User Name: "+ttProps.ownerName);
			lOldName.setAlignmentX(0f);
			JLabel lNewName = new JLabel("New User Name:");
			lNewName.setAlignmentX(0f);
			tfNewName = new JTextField(20);
			tfNewName.setFont(ttProps.getUserTableFont());
			JPanel nameFieldPanel = new JPanel();
			nameFieldPanel.setLayout(new BoxLayout(nameFieldPanel, BoxLayout.X_AXIS));
			nameFieldPanel.setAlignmentX(0f);
			nameFieldPanel.add(Box.createRigidArea(new Dimension(10, 0)));
			nameFieldPanel.add(tfNewName);

			mainPanel = new JPanel();
			mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
			mainPanel.add(lOldName);
			mainPanel.add(Box.createRigidArea(bigVertSpace));
			mainPanel.add(lNewName);
			mainPanel.add(Box.createRigidArea(smallVertSpace));
			mainPanel.add(nameFieldPanel);
			mainPanel.add(Box.createRigidArea(bigVertSpace));
		}

		String showMe() {
			JOptionPane optionPane = new JOptionPane(mainPanel,
                                                     JOptionPane.PLAIN_MESSAGE, 
                                                     JOptionPane.OK_CANCEL_OPTION);
			// Calling requestFocusInWindow when the dialog is shown puts the cursor in the name
			// field, because the focus request only takes effect once the window is visible.
			JDialog dialog = optionPane.createDialog(parentFrame,"Change User Name"); 
			dialog.addComponentListener(new ComponentAdapter() {
                    public void componentShown(ComponentEvent ce) {
                        tfNewName.requestFocusInWindow();
                    }
				});
			// The dialog built by createDialog is modal, so this call blocks until the user closes
			// it.
			dialog.show();

			// Disposes automatically after button click
			Object retval = optionPane.getValue();
			// The value is an Integer only when a button was pressed. Closing the window, for
			// example, leaves a non-Integer value and so gives null.
			if(retval instanceof Integer
			   && ((Integer)retval).intValue() == JOptionPane.OK_OPTION) {
				String newName = tfNewName.getText();
				if(newName != null && newName.length()>0) {
					return newName;
				}
			}
			return null;
		}
	}

	// **** UDP Multicast methods *******************************************
	private boolean findServer() {
		MainFrame.setWaitCursor();
		MulticastSocket multicastSocket = null;
		InetAddress groupAddr = null;

		try {
			multicastSocket = new MulticastSocket(2359);
			// receive runs on the caller's thread, so when this starts from a button click the UI
			// waits for up to about two seconds before the timeout path is taken.
			multicastSocket.setSoTimeout(2000);

			// Join a multicast group
			groupAddr = InetAddress.getByName("235.3.5.7"); 
			multicastSocket.joinGroup(groupAddr);

			// Send UDP msg to the group (server)
			byte[] sendBuf = ("hello InerTrak ES").getBytes();
			DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length,
                                                           groupAddr, 2358);
			multicastSocket.send(sendPacket);

			// Wait for the ack  with the server IP address
			byte[] recvBuf = new byte[255];
            DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
			multicastSocket.receive(recvPacket);
			byte[] recvData = recvPacket.getData();
            // getLength limits the string to the bytes actually received, rather than the whole
            // buffer.
            String recvDataStr = new String(recvData, 0, recvPacket.getLength());
            StringTokenizer st = new StringTokenizer(recvDataStr, ",");
            ttProps.serverIpAddress = st.nextToken();
            ttProps.serverOwnerTag = st.nextToken(); 
            tfServerAddress.setText(ttProps.serverIpAddress);
			return true;
		}
		catch(InterruptedIOException exp) {
			MainFrame.debugOut("findServer, SocketTimeoutException:"+exp);
			addStatusMsg("No InerTrak ES could be found on the local network.", errorAttrs);
			return false;
		}
		catch(IOException e) {
			addStatusMsg("An error ocurred while trying to find the InerTrak ES server.", errorAttrs);
			addStatusMsg("Most likely, this means that the IP Multicast feature is not enabled on this computer and/or your local network.", errorAttrs);
			addStatusMsg("In order to connect to InerTrak ES, you will need to enter the IP address manually.", errorAttrs);
			addStatusMsg("To enable IP Multicast, please see your System or Network Adminstrator.", errorAttrs);
			addStatusMsg("Error details: "+e.getMessage()+"\n", errorAttrs);
			// setSelected does not fire the radio buttons' action listeners, so
			// toggleAutoFindServer is called directly to switch the panel into manual mode and
			// show the lock.
			rbServerAuto.setSelected(false);
			rbServerManual.setSelected(true);
			toggleAutoFindServer();
			return false;
		}
		finally {
			MainFrame.setDefaultCursor();
			if(multicastSocket != null) {
				if(groupAddr != null) {
					try {
						multicastSocket.leaveGroup(groupAddr); 
					}
					catch(IOException e) {
						MainFrame.debugOut("findServer, IOException (on leaveGroup):"+e);
					}
				}
				multicastSocket.close();
			}
		}
	}

	// **** Other Support Methods *******************************************

	private void addStatusMsg(String msg, SimpleAttributeSet attrs) {
        try {
            // Inserting at the current length appends to the document. Each message gets its own
            // line.
            clientStatusDoc.insertString(clientStatusDoc.getLength(), msg+"\n", attrs);
        }
        catch(BadLocationException e) {
            InerTrak.logMajorError(e, "UP.aSM", this);
        }
	}
		
	private void doApply() {
	}
	
	/**
	 * Entering this tab only sets the flag. Leaving it runs doApply once, and changes between two
	 * other tabs do nothing, because the flag is already false.
	 */
	private void handleTabChange(JTabbedPane tabbedPane) {
		if(tabbedPane.getSelectedComponent().equals(this)) {
			isActivePane = true;
		}
		else if(isActivePane) {
			isActivePane = false;
			doApply();
		}
	}

	/**
	 * A result that is neither a success nor a failure code is shown in the neutral style.
	 */
	private void handleCommResult(CommResult commResult) {
        SimpleAttributeSet attrs = normalAttrs;
        if(commResult.isSuccessCode()) {
            attrs = successAttrs;
        }
        else if(commResult.isFailureCode()) {
            attrs = errorAttrs;
        }
		addStatusMsg(commResult.getMessage(), attrs);
	}

    /**
     * One listener serves two sources, told apart by the type of the event source: the enclosing
     * tabbed pane and CommResult objects delivered as the source of the change event.
     */
    public void stateChanged(ChangeEvent evt) {
		Object obj = evt.getSource();
		if(obj instanceof JTabbedPane) {
			handleTabChange((JTabbedPane) obj);
		}
		else if(obj instanceof CommResult) {
			handleCommResult((CommResult) obj);
		}
	}	
	
}

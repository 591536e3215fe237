/*
 * Builds the server tab, showing this computer's IP address, whether the server is running, grant
 * and revoke buttons, and a table of users taken from ServerProperties. The panel listens to
 * ServerProperties, and stateChanged dispatches by event source: a tab change refreshes the labels
 * when this tab is shown, a ServerThread event updates the running label, and a ServerProperties
 * event reloads the table. The row picked in the table is held in curSelectedRow, which drives the
 * button states, the renderer's highlight and the grant and revoke calls. startStopServer toggles
 * the server by asking ServerThread for its static running state.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * The Server panel.
 */
final class ServerPanel extends ServerOrUploadPanel implements ChangeListener, ListSelectionListener
{
	/**
	 * Text colour of the status label while the server runs.
	 */
	private static final Color DARK_GREEN = new Color(0, 127, 0);
	
	private final Dimension bigVertSpace = new Dimension(0, 12);
	private final Dimension smallVertSpace = new Dimension(0, 3);

	private MainFrame parentFrame;
	private TimeTrackerData ttData;
	private TimeTrackerProperties ttProps;
	
	private JLabel labelIpAddress;
	private JLabel lRunning;
	private ChangeableButton bGrant;
	private ChangeableButton bRevoke;
	
	private ServerPanelUserListTableModel userListTableModel;
	private InerTrakTable taUserList;

	/**
	 * True while this tab is the selected one, so handleTabChange can tell the moment the user
	 * leaves it.
	 */
	private boolean isActivePane = false;
	/**
	 * Index into the serverProps user list for the last chosen row, or -1 for none; the renderer
	 * highlights it even after the table selection is cleared.
	 */
	private int curSelectedRow = -1;
	
	private ServerMulticastListener serverMulticastListener;
	private ServerThread serverThread = null;
	private ServerProperties serverProps;

	/**
	 * Renders user list strings, highlighting the currently selected row.
	 */
	private class UserListStringCellRenderer extends ColorStringCellRenderer
	{
		UserListStringCellRenderer(JTable table)
		{super(table);}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column)
		{
			JLabel lCell = makeCellLabel();
			
			// Values that are not strings get a blank label.
			if (value != null && value instanceof String)
			{
				setCellAlignment(lCell, true);
				Color textColor = Color.black;
				// A row is drawn highlighted when the table selects it or when it matches
				// curSelectedRow.
				setCellColors(lCell, textColor, isSelected || row == ServerPanel.this.curSelectedRow, false, row);
				lCell.setText((String)value);
			}
			
			return lCell;
		}
	}
	
	private ActionListener startServerListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				startStopServer();
			}
			catch (Throwable th)
			{
				InerTrak.logMajorError(th, "SP.sSL", ServerPanel.this);
			}
		}
	};
	
	private ActionListener grantPermissionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				// Buttons are flipped directly, since authorizing does not change the table
				// selection and so fires no selection event.
				serverProps.authorize(curSelectedRow);
				bGrant.setEnabled(false);
				bRevoke.setEnabled(true);
			}
			catch (Throwable th)
			{
				InerTrak.logMajorError(th, "SP.gPL", ServerPanel.this);
			}
		}
	};
	
	private ActionListener revokePermissionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				maybeRevokePermission();
			}
			catch (Throwable th)
			{
				InerTrak.logMajorError(th, "SP.rPL", ServerPanel.this);
			}
		}
	};
	
	ServerPanel(MainFrame parentFrame, TimeTrackerData ttData)
	{
		this.parentFrame = parentFrame;
		this.ttData = ttData;
		this.ttProps = ttData.getProperties();
		
		this.serverProps = ServerProperties.getInstance();
		// Registering here is what delivers ServerProperties change events to stateChanged.
		serverProps.addListener(this);
		
		initComponents();
	}

	private void initComponents()
	{
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(5, 10, 0, 10));
		add(makeServerPanel(), "Center");
	}
	
	private JPanel makeServerPanel()
	{
		JPanel serverPanel = new JPanel(new BorderLayout());

		labelIpAddress = new JLabel("This computer's IP address:" + InerTrak.getIpAddress());
		labelIpAddress.setAlignmentX(Component.LEFT_ALIGNMENT);
		lRunning = new JLabel(" ");
		lRunning.setAlignmentX(Component.LEFT_ALIGNMENT);

		//======== Buttons

		bGrant = ttData.makeButton("Grant Permission", "grantpermission.gif",
				"Allow the selected user to send data to this InerTrak ES");
		bGrant.setEnabled(false);
		bGrant.addActionListener(grantPermissionListener);

		bRevoke = ttData.makeButton("Revoke Permission", "refusepermission.gif",
				"Prevent the selected user from sending data to this InerTrak ES");
		bRevoke.setEnabled(false);
		bRevoke.addActionListener(revokePermissionListener);
		
		JPanel permissionButtonsPanel = new JPanel(new FlowLayout());
		permissionButtonsPanel.add(bGrant);
		permissionButtonsPanel.add(bRevoke);

		JPanel buttonPanel = new JPanel(new BorderLayout());
		buttonPanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
		buttonPanel.add("West", permissionButtonsPanel);

		// Called once lRunning exists; setServerIndicators returns early while it is still null.
		setServerIndicators();

		JPanel upperPanel = new JPanel();
		upperPanel.setLayout(new BoxLayout(upperPanel, BoxLayout.Y_AXIS));
		upperPanel.setBorder(new EmptyBorder(10, 0, 10, 0));
		upperPanel.add(labelIpAddress);
		upperPanel.add(Box.createRigidArea(bigVertSpace));
		upperPanel.add(lRunning);
		upperPanel.add(Box.createRigidArea(bigVertSpace));
		upperPanel.add(buttonPanel);

		userListTableModel = new ServerPanelUserListTableModel(serverProps);
		taUserList = new InerTrakTable(userListTableModel);
		taUserList.setDefaultRenderer(String.class, new UserListStringCellRenderer(taUserList));
		ListSelectionModel tableSelectionModel = taUserList.getSelectionModel();
		tableSelectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		tableSelectionModel.addListSelectionListener(this);
		JScrollPane spUserList = new JScrollPane(taUserList);
		spUserList.getViewport().setBackground(Color.white);

		serverPanel.add("North", upperPanel);
		serverPanel.add("Center", spUserList);
		return serverPanel;
	}
	
	void startServer()
	{
		try
		{
			serverMulticastListener = ServerMulticastListener.getInstance();
			// If ServerThread.getInstance throws, an error is shown and serverThread stays null,
			// which startStopServer tests.
			serverThread = ServerThread.getInstance(serverProps, this);
		}
		catch (IOException exp)
		{
			MainFrame.showUserError(
						"The server could not be started:\n" +
						exp.getMessage(),
					"Could Not Start Server");
		}
	}
	
	private void startStopServer()
	{
		// Stops a running server and drops the reference; otherwise tries to start one.
		if (ServerThread.isRunning())
		{
			serverThread.stopServer();
			serverThread = null;
		}
		else
		{
			boolean startIt = true; // assume OK
			if (startIt)
			{
				serverThread = null;
				startServer();
				// Server and owner column settings are saved only when a server thread was
				// actually obtained.
				if (serverThread != null)
				{
					ttProps.setServerEnabled(true);
					ttProps.setOwnerColumnShown(true);
				}
			}
		}
	}

	private void setServerIndicators()
	{
		if (lRunning == null)
			return;
		if (ServerThread.isRunning())
		{
			lRunning.setText("InerTrak ES server is running");
			lRunning.setForeground(DARK_GREEN);
		}
		else
		{
			lRunning.setText("InerTrak ES server is not running");
			lRunning.setForeground(Color.black);
		}
	}

	private void maybeRevokePermission()
	{
		// Name is read from the row before asking, so the dialog names the user who will lose
		// permission.
		String msg = "Are you sure you want to revoke permission\n" +
					 "for " + serverProps.getNameAt(curSelectedRow) +
					 "?";
		if (MainFrame.showConfirmDialog(msg, "Confirm Revoke Permission"))
		{
			taUserList.clearSelection();
			int curRow = curSelectedRow;
			// curSelectedRow is reset before deAuthorize, so the renderer drops the highlight and
			// a grant needs a fresh selection.
			curSelectedRow = -1;
			serverProps.deAuthorize(curRow);
			bRevoke.setEnabled(false);
		}
	}

	private void doApply()
	{
	}

	public void valueChanged(ListSelectionEvent e)
	{
		if (e.getSource() instanceof ListSelectionModel)
		{
			ListSelectionModel selectionModel = (ListSelectionModel)e.getSource();
			// Intermediate events while the user drags the selection are ignored; only the final
			// selection is handled.
			if (!selectionModel.getValueIsAdjusting())
			{
				int prevSelectedRow = curSelectedRow;
				curSelectedRow = selectionModel.getAnchorSelectionIndex();
				// A negative anchor means nothing is selected; the buttons are left as they were.
				if (curSelectedRow < 0)
					return;
				
				// Repaint the previously selected row so its highlight is removed
				if (prevSelectedRow > -1 && userListTableModel != null)
					userListTableModel.fireTableRowsUpdated(prevSelectedRow, prevSelectedRow);

				// Exactly one of the two buttons is enabled, matching the row's current
				// authorization.
				boolean isAuthorized = serverProps.getIsAuthorizedAt(curSelectedRow);
				bGrant.setEnabled(!isAuthorized);
				bRevoke.setEnabled(isAuthorized);
			}
		}
	}

	private void handleTabChange(JTabbedPane tabbedPane)
	{
		// Becoming the selected tab re-reads the IP address and refreshes the running label.
		if (tabbedPane.getSelectedComponent().equals(this))
		{
			isActivePane = true;
			labelIpAddress.setText("This computer's IP address:" + InerTrak.getIpAddress());
			setServerIndicators();
		}
		else
		if (isActivePane)
		{	// Means, we've just moved off the active tab
			isActivePane = false;
			// Runs only on the switch away from this tab, not on every tab change while another
			// tab is shown.
			doApply();
		}
	}
	
	public void stateChanged(ChangeEvent evt)
	{
		Object obj = evt.getSource();
		// One handler serves three sources; the type of the source decides which refresh runs.
		if (obj instanceof JTabbedPane)
			handleTabChange((JTabbedPane)obj);
		else
		if (obj instanceof ServerThread)
			setServerIndicators();
		else
		if (obj instanceof ServerProperties)
			userListTableModel.fireTableDataChanged();
	}
}

/*
 * Shows this computer's IP address, whether the server is running, and a single-selection table of
 * users from the shared ClientRegistry2 instance, with buttons to grant or revoke each user's
 * permission to send data. Selecting a row stores its index in selectedRow, which the grant and
 * revoke actions and the cell renderer all read. The panel receives change events from the
 * registry, the server listener and the tabbed pane: registry changes reload the table, server
 * changes update the status label, and showing the tab recomputes the address and status.
 * onActivate starts the server, handing it the registry and this panel.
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
 * <code>ServerPanel</code> provides a GUI that allows
 * you to start up InerTrak ES server, which
 * acts as a collector for InerTrak ES data.
 *
  */
final class ServerPanel extends BaseTabPanel implements
	ChangeListener,
	ListSelectionListener {

	/**
	 * Dark green used for the status text while the server runs. Otherwise the text is black.
	 */
	private final static Color RUNNING_COLOR=new Color(0,127,0); 
	private final Dimension smallGap=new Dimension(0,12); 
	private final Dimension tinyGap=new Dimension(0,3); 
	private MainFrame frame;
	private ProjectCollection settings;
	private TimeTrackerProperties properties;
	
	private MulticastListener serverSettings;
	private ServerListener server;
	
	private JLabel ipLabel;
	private JLabel statusLabel;
	private ToolbarButton grantButton;
	private ToolbarButton revokeButton;
	private PermissionTableModel tableModel;
	private BaseTable permissionTable;

	/**
	 * Index of the selected table row, or -1 when none is selected.
	 */
	private int selectedRow=-1;
	private ClientRegistry2 permissions;

	private boolean tabShown=false;
	
	/**
	 * Constructor.
	 * 
	 * @param frame The parent frame.
	 * @param settings The settings object.
	 */
	ServerPanel(MainFrame frame, ProjectCollection settings) {
		
		super();
				
		this.server=null;
        this.frame=frame;
		this.settings=settings;
		this.properties=settings.getProperties();
		// The registry is a shared instance. Registering here routes its permission changes to
		// stateChanged, which reloads the table.
		permissions=ClientRegistry2.getInstance();
		permissions.addChangeListener(this);
					
		buildUi();		

	}

    
	/**
	 * Lays out the contents of this panel.
	 *
	 */ 
	private void buildUi() {

		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(5,10,0,10));
				
		JPanel mainPanel=buildPanel();
		add(mainPanel,BorderLayout.CENTER);
		
	}
		
	/**
	 * Creates a new panel.
	 * 
	 * @return A new panel.
	 */
	private JPanel buildPanel() {
		JPanel panel=new JPanel(new BorderLayout());
		
		ipLabel=new JLabel("This computer's IP address:"+InerTrak.computeHostAddress());
		ipLabel.setAlignmentX(LEFT_ALIGNMENT);
		
		statusLabel=new JLabel(" ");
		statusLabel.setAlignmentX(LEFT_ALIGNMENT);
		
		grantButton=settings.createToolbarButtonWithTip(
				"Grant Permission", 
				"grantpermission.gif",
		      "Allow the selected user to send data to this InerTrak ES");
		// Both buttons stay disabled until valueChanged enables one of them for a selected user.
		grantButton.setEnabled(false);
		grantButton.addActionListener(grantListener);
		
		revokeButton=settings.createToolbarButtonWithTip(
				"Revoke Permission",
		      "refusepermission.gif",
		      "Prevent the selected user from sending data to this InerTrak ES");
		revokeButton.setEnabled(false);
		revokeButton.addActionListener(revokeListener);
		
		JPanel buttonPanel=new JPanel(new FlowLayout());
		buttonPanel.add(grantButton);
		buttonPanel.add(revokeButton);

		JPanel borderButtonPanel=new JPanel(new BorderLayout());
		borderButtonPanel.setAlignmentX(LEFT_ALIGNMENT);
		borderButtonPanel.add("West",buttonPanel);
		
		// Runs after statusLabel exists, so the initial running or stopped text is set before the
		// label is laid out.
		updateStatus();
				
		JPanel dataPanel=new JPanel();
		dataPanel.setLayout(new BoxLayout(dataPanel,BoxLayout.Y_AXIS));
		dataPanel.setBorder(new EmptyBorder(10,0,10,0));
		dataPanel.add(ipLabel);
		dataPanel.add(Box.createRigidArea(smallGap));
		dataPanel.add(statusLabel);
		dataPanel.add(Box.createRigidArea(smallGap));
		dataPanel.add(borderButtonPanel);

		// The table model reads from the same registry that the grant and revoke actions modify.
		tableModel=new PermissionTableModel(permissions);
		permissionTable=new BaseTable(tableModel);
		permissionTable.setDefaultRenderer(
				String.class,
				new ServerCellRenderer(permissionTable));

		ListSelectionModel lsm=permissionTable.getSelectionModel();
		// Single selection means the anchor index read in valueChanged identifies the one selected
		// user.
		lsm.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Tie it into the delegate
		lsm.addListSelectionListener(this);
		
		JScrollPane tableScroll=new JScrollPane(permissionTable);
		tableScroll.getViewport().setBackground(Color.white);
		
		panel.add(BorderLayout.NORTH, dataPanel);
		panel.add(BorderLayout.CENTER, tableScroll);
		
		return panel;
	}
	
	/**
	 * Starts up the server.
	 */
	void onActivate() {
		try {
			this.serverSettings = MulticastListener.getInstance();
			// The registry and this panel are passed to the server. A start failure is shown in an
			// error dialog instead of being thrown.
			this.server = ServerListener.start(this.permissions, this);
		} catch (IOException ex) {
			MainFrame.showError(
					"The server could not be started:\n" + ex.getMessage(),
					"Could Not Start Server");
		}
	}
	
	private ActionListener serverToggleListener=new ActionListener() {
	   
		public void actionPerformed(ActionEvent ev) {
			
			try {        
				toggleServer();
			} catch (Throwable ex) {
				InerTrak.reportErrorWithState(ex,"SP.sSL",ServerPanel.this);
			}	
		}

	};
	
	private void toggleServer() {
		// Stopping clears the server reference. Starting goes through onActivate and then sets two
		// display properties.
		if (ServerListener.isRunning()) {
			// Turn the server off
			this.server.stop();
			this.server = null;
		} else {
			// Turn the server on
			if (true) {
				this.onActivate();
				properties.ignoreFlag(true); 
				properties.setShowOwnerColumn(true); 
			}
		}
		
	}
	
	/**
	 * If InerTrak ES server is running, shows a
	 * message indicating its status.
	 */
	private void updateStatus() {
		// Guards against calls before buildPanel has created the label.
		if (statusLabel==null) return;
		if (ServerListener.isRunning()) {
			statusLabel.setText("InerTrak ES server is running");
			statusLabel.setForeground(RUNNING_COLOR);
		} else {
			statusLabel.setText("InerTrak ES server is not running");
			statusLabel.setForeground(Color.black);
		}
	}
	
	private ActionListener grantListener=new ActionListener() {

		public void actionPerformed(ActionEvent ev) {
			
			try {
				// Grants the currently selected row and disables the grant button so the same row
				// cannot be granted twice.
				permissions.authorize(selectedRow);
				grantButton.setEnabled(false);
			} catch (Throwable ex) {
				InerTrak.reportErrorWithState(ex,"SP.gPL",ServerPanel.this);
			}	
		}

	};
	
	private void confirmRevoke() {
		// Don't delete permission if the user says "No"
		if (MainFrame.confirm(
				"Are you sure you want to revoke permission\nfor "+
				permissions.getUserName(selectedRow)+"?","Confirm Revoke Permission") == false)
			return;
		
		// The row index is copied and selectedRow reset to -1 before removal, so the renderer
		// stops highlighting that index.
		permissionTable.clearSelection();
		int row=selectedRow;
		selectedRow=-1;
		permissions.removeEntry(row);
		revokeButton.setEnabled(false);
	}

	private ActionListener revokeListener=new ActionListener() {
		
		public void actionPerformed(ActionEvent ev) {
			
			try {
				confirmRevoke();
			} catch (Throwable ex) {
				InerTrak.reportErrorWithState(ex,"SP.rPL",ServerPanel.this);
			}	
		}
		
	};
		 
	//
	// Event Listeners
	//
	
	private void onHide()
	{
		// Nothing
	}

	 /*
     *  Listener for selection 
     */
    public void valueChanged(ListSelectionEvent e) {
        if (e.getSource() instanceof ListSelectionModel)
        {
        	ListSelectionModel sm=(ListSelectionModel)e.getSource();
            // Intermediate events during a drag are ignored; only the final selection is handled.
            if (sm.getValueIsAdjusting())
                return;
            
            // Store the previously selected row, so we can repaint it in the new state.
            int lastRow=selectedRow;
                        
		    // A negative anchor means no selection. The method then returns and leaves the buttons
		    // as they were.
		    selectedRow=sm.getAnchorSelectionIndex();
		    if (selectedRow<0) return;
		    
		    // fix color of rows that need it
		    if (lastRow>-1 && tableModel!=null) 
		    		tableModel.fireTableRowsUpdated(lastRow,lastRow);	    
		    // Enable grant or revoke depending on the selected user's permission
		    boolean granted=permissions.isAuthorized(selectedRow);
		    grantButton.setEnabled(!granted);
		    revokeButton.setEnabled(granted);
		}
    }

 
	private void onTabChanged(JTabbedPane pane)
	{
		if (pane.getSelectedComponent().equals(this)) {
			tabShown = true;
			// The address is recomputed each time the tab is shown, so a changed network address
			// appears.
			ipLabel.setText("This computer's IP address:"+InerTrak.computeHostAddress());
			updateStatus();
		} else {
			if (tabShown) {
				tabShown = false;
				onHide();
			}
		}
		
	}
	
	/**
	 * Reacts to tab selection changes, server state changes and
	 * changes to the permission list.
	 */
	public void stateChanged(ChangeEvent ev) {
		
	    Object src = ev.getSource();
		if (src instanceof JTabbedPane)
			onTabChanged((JTabbedPane)src);
		else if (src instanceof ServerListener) // server changed state!
			updateStatus();
		else if (src instanceof ClientRegistry2) // permissions changed
			tableModel.fireTableDataChanged();
	}
	
	private class ServerCellRenderer extends BaseTableCellRenderer {
		
		ServerCellRenderer(JTable table) {
			
			super(table);
		} 
		
		/**
		 * Called to render the cell in its current state.
		 */
		public Component getTableCellRendererComponent(JTable tbl, Object value, boolean isSelected, boolean hasFocus, 
				int row, int column) {
			JLabel label = this.createLabel();

			// Only non-null String values are styled and filled. Anything else yields a blank
			// label.
			if ((value != null) && (value instanceof String)) {
			  this.styleLabel(label, true);
			  // A row is highlighted when the table reports it selected or when it matches
			  // selectedRow.
			  this.styleCell(label, Color.black,
							 (isSelected || (row == selectedRow)),false, row);					
			  label.setText((String)value);
			}
			
			return label;
	
		 }
				
	}
	
}

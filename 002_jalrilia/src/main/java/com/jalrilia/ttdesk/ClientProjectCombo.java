/*
 * Builds and keeps in step a pair of Swing combo boxes, one listing clients and one listing the
 * projects of the chosen client. Item 0 of each box is a padded header, "Select ..." or "All ..."
 * by useForSelect, so data items start at index 1 and client item n maps to clientList[n - 1].
 * Choosing a client rebuilds the project box for that client and then tells the ComboBoxListener;
 * choosing a project only tells it. While either box is rebuilt, doingBlockChange makes both item
 * listeners ignore the events that the rebuild fires.
 */
package com.jalrilia.ttdesk;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public class
ClientProjectCombo
{
/**                INSTANCE VARIABLES                 **/

	private TimeTrackerData		ttData;
	private TimeTrackerProperties ttProps;
	
	private JComboBox				clientComboBox;
	private JComboBox				projectComboBox;
	
	/**
	 * Client entries behind items 1..n of the client box, in the same order; each
	 * makeClientComboBox call replaces it.
	 */
	private ClientInfo [ ]		clientList;
	
	private boolean				doingBlockChange			= false;

	private ComboBoxListener		listener;
	/**
	 * True gives a "Select ..." header and the client list without the none entry; false gives an
	 * "All ..." header and getClientListWithNone.
	 */
	private final boolean		useForSelect;

/**                END INSTANCE VARIABLES                **/
/********************************************************/


	public interface
	ComboBoxListener
	{
		/**
		 * The returned width is divided by 40 to get the longest name in characters, so a width of
		 * 800 allows 20.
		 */
		int getWidth();
		void handleComboBoxChange();
	}

	/**
	 * The project box is rebuilt before the listener is told, so the listener sees projects that
	 * match the new client.
	 */
	private ItemListener clientComboBoxChangeListener =
		new ItemListener()
		{	public void itemStateChanged(ItemEvent e)
			{	try
				{	if (!doingBlockChange  &&  (e.getStateChange() == ItemEvent.SELECTED))
					{	makeProjectComboBox(null);
						listener.handleComboBoxChange();
					}
				} catch (Throwable th) { InerTrak.logMajorError(th, "CPC.cBCL", ClientProjectCombo.this); }
			}
		};

	private ItemListener projectComboBoxChangeListener =
		new ItemListener()
		{	public void itemStateChanged(ItemEvent e)
			{	try
				{	if (!doingBlockChange  &&  (e.getStateChange() == ItemEvent.SELECTED))
						listener.handleComboBoxChange();
				} catch (Throwable th) {InerTrak.logMajorError(th, "CPC.cBCL", ClientProjectCombo.this);}
			}
		};


/**                INITIALIZATION                            **/
	
	ClientProjectCombo(TimeTrackerData ttData_p, ComboBoxListener listener_p, boolean useForSelect_p)
	{
		ttData	= ttData_p;
        ttProps		= ttData.getProperties();
		listener	= listener_p;
		useForSelect = useForSelect_p;

		clientComboBox	= new JComboBox();
        clientComboBox.setFont(ttProps.getUserHeaderFont());
		clientComboBox.addItemListener(clientComboBoxChangeListener);
		
		projectComboBox	= new JComboBox();
        projectComboBox.setFont(ttProps.getUserHeaderFont());
		projectComboBox.addItemListener(projectComboBoxChangeListener);
	}
	
/**                END INITIALIZATION                        **/


	JComboBox
	getClientComboBox()
	{	return clientComboBox; }
	
	JComboBox
	getProjectComboBox()
	{	return projectComboBox; }
	
	void
	resetFont()
	{
        clientComboBox.setFont(ttProps.getUserHeaderFont());
        projectComboBox.setFont(ttProps.getUserHeaderFont());
	}

	/**
	 * Lets callers ignore item events that arrive while a box is being rebuilt.
	 */
	boolean
	isDoingBlockChange()
	{	return doingBlockChange; }
	
	int
	getSelectedClientId()
	{
		// -2 marks the header, kept apart from the -1 that the none client carries.
		if (clientComboBox.getSelectedIndex() == 0)
			return -2;
			
		return clientList[clientComboBox.getSelectedIndex() - 1].getClientId();	// -1 in there to account for the leading "select" entry
	}

	int
	getSelectedProjectIndex()
	{	return projectComboBox.getSelectedIndex(); }
	
	String
	getClientSetting()
	{
		// Gives the displayed text, which may be the header or a truncated name.
		return (String)clientComboBox.getSelectedItem();
	}

	String
	getSelectedClientName()
	{
		if (clientComboBox.getSelectedIndex() > 0)
			return (String)clientComboBox.getSelectedItem();
		else
			return null;
	}

	String
	getProjectSetting()
	{
		// The header item is a plain String; every later item is a ProjectInfoSet.
		if (projectComboBox.getSelectedIndex() == 0)
			return projectComboBox.getSelectedItem().toString();
		else
			return getSelectedProjectName();
	}
	
	String
	getSelectedProjectName()
	{
		ProjectInfo projInfo = getSelectedProject();
		if (projInfo != null)
			return projInfo.getProjectName();
		else
			return null;
	}

	ProjectInfo
	getSelectedProject()
	{
		if (projectComboBox.getSelectedIndex() > 0)
			return ((ProjectInfoSet)projectComboBox.getSelectedItem()).getFirstProject();
		else
			return null;
	}
	
	ProjectInfoSet
	getSelectedProjectSet()
	{
		if (projectComboBox.getSelectedIndex() > 0)
			return (ProjectInfoSet)projectComboBox.getSelectedItem();
		else
			return null;
	}
	
	void
	makeComboBoxes()
	{
		// The client box goes first because the project box reads its selection and clientList.
		makeClientComboBox(null);
		makeProjectComboBox(null);
	}

	void
	makeClientComboBox(String curName)
	{
		if (ttData == null  ||  ttData.getClientData() == null)
			return;

		doingBlockChange = true;
		int maxNameWidth = listener.getWidth() / 40;
		// The current selection is remembered by its client id, or else by its displayed text,
		// and chosen again after the rebuild.
		boolean haveClientId = false;
		int curClientId = -1;
		if (curName == null)
		{
			// With no name passed in, the old selection is kept both by its text and, past the
			// header, by its client id.
			curName = (String)clientComboBox.getSelectedItem();
			if (clientComboBox.getSelectedIndex() > 0)
			{
				curClientId = getSelectedClientId();
				haveClientId = true;
			}
		}
		clientComboBox.removeAllItems();
		
		
		if (useForSelect)
		{
			clientComboBox.addItem(Utils.blankPad("Select " + ttProps.clntMoniker + "...", maxNameWidth));
			clientList = ttData.getClientData().getClientList();
		}
		else
		{
			clientComboBox.addItem(Utils.blankPad("All " + Utils.makePlural(ttProps.clntMoniker) + "   ", maxNameWidth));
			clientList = ttData.getClientData().getClientListWithNone();
		}
		
		for (int idx = 0;  idx < clientList.length;  idx++)
			clientComboBox.addItem( Utils.maybeTruncate(clientList[idx].getClientName(), maxNameWidth) );
		clientComboBox.setMaximumRowCount(30);
		boolean restored = false;
		// Matching by id first finds the same client even when its displayed text changed; for
		// example, a match at clientList[3] selects item 4.
		if (haveClientId)
			for (int idx = 0;  idx < clientList.length  &&  !restored;  idx++)
				if (clientList[idx].getClientId() == curClientId)
				{
					clientComboBox.setSelectedIndex(idx + 1);
					restored = true;
				}
		// Falls back to the text; if that text is no longer in the box, the selection does not
		// move.
		if (!restored  &&  curName != null)
			clientComboBox.setSelectedItem(curName);
		doingBlockChange = false;
	}
	
	void
	makeProjectComboBox(String curProjName)
	{
		if (ttData == null  ||  ttData.getProjectData() == null)
			return;

		doingBlockChange = true;
		// The finally clears doingBlockChange on both early returns as well.
		try
		{
			int maxNameWidth = listener.getWidth() / 40;
			ProjectInfoSet curProjInfoSet = null;
			// The old set is remembered only when no project name is passed in.
			if (curProjName == null  &&  projectComboBox.getSelectedIndex() > 0)
				curProjInfoSet = (ProjectInfoSet)projectComboBox.getSelectedItem();
		
			projectComboBox.removeAllItems();
			if (useForSelect)
			{
				projectComboBox.addItem(Utils.blankPad("Select " + ttProps.projMoniker + "...", maxNameWidth));
			}
			else
			{
				projectComboBox.addItem(Utils.blankPad("All " + Utils.makePlural(ttProps.projMoniker) + "   ", maxNameWidth));
			}

			// With the client header selected, the project box holds only its own header.
			if (clientComboBox.getSelectedIndex() == 0)
				return;
			
			int clientIndex = clientComboBox.getSelectedIndex() - 1;
			int clientId = -1;			// client ID of -1 is the (none) entry we add to the client list...
			if (clientIndex < 0)
			{
				if (useForSelect)
				{
				}
			}
			else
				clientId = clientList[clientIndex].getClientId();
			
			if (useForSelect)
				projectComboBox.setEnabled(true);

			// Each project in the client's cloned project data is wrapped in a ProjectInfoSet and
			// added after the header.
			ProjectData projData = ttData.getProjectData().getProjectDataCloneForClient(clientId);
			for (int idx = 0;  idx < projData.getNumProjects();  idx++)
				projectComboBox.addItem(new ProjectInfoSet(projData.getProjectAt(idx)));
			projectComboBox.setMaximumRowCount(30);

			// The name is compared with each set's toString from item 1 on, and the first match is
			// selected; with no match, the old set is not restored.
			if (curProjName != null)
			{
				for (int idx = 1;  idx < projectComboBox.getItemCount();  idx++)
				{
					curProjInfoSet = (ProjectInfoSet)projectComboBox.getItemAt(idx);
					if (curProjName.equals(curProjInfoSet.toString()))
					{
						projectComboBox.setSelectedItem(curProjInfoSet);
						return;
					}
				}
			}
			else if (curProjInfoSet != null)
				projectComboBox.setSelectedItem(curProjInfoSet);
		}
		finally
		{	doingBlockChange = false; }
	}

}

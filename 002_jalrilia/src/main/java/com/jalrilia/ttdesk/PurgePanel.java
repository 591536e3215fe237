/*
 * Provides a Swing tab where the user picks purge rules for projects and their dated time entries,
 * previews what would be removed, and then deletes it. Every checkbox or combo-box change calls
 * doPreview. doPreview scans all projects and rebuilds two shared lists plus four counters, then
 * refreshes the two preview tables that read those lists. "Run the Purge" calls doPurge, which
 * asks for confirmation, deletes exactly what the lists hold, and reports the counters. When the
 * panel's tab is selected, the preview is rebuilt from the current data.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

final class PurgePanel
	extends JPanel
	implements ChangeListener
{
	/**
	 * Choices for both age combo boxes; each selected index also indexes purgeBeforeSubs, so the
	 * two arrays must stay the same length and in the same order.
	 */
	private static final String[] OLDER_THAN_LABELS =
		{ "Now", "7 days", "30 days", "3 months", "6 months", "9 months", "1 year" };

		// these are milliseconds worth of time equivelant to "7 days ago", "30 days ago", "3 months ago", "6 months ago", "9 months ago", and "1 year ago"
	private static final long[] purgeBeforeSubs =
		{ 0, 604800000L, 2592000000L, 7776000000L, 15552000000L, 23328000000L, 31104000000L };
		
	/**
	 * Pairs a time entry with its owning project, because deletion goes through the project's
	 * softDeleteInstance and the dates table shows client and project names.
	 */
	private class InstanceToDelete
	{
		ProjectInfo projInfo;
		InstElement instance;
		
		InstanceToDelete(ProjectInfo projInfo, InstElement instance)
		{
			this.projInfo = projInfo;
			this.instance = instance;
		}
	}

	private JFrame parentFrame;
	private TimeTrackerData ttData;
	private TimeTrackerProperties ttProps;
	/**
	 * Refreshed from ttData on every preview; when it is null, the preview leaves the lists
	 * untouched.
	 */
	private ProjectData projData = null;
	
	/**
	 * ProjectInfo objects chosen by the last preview; doPurge deletes exactly these and the
	 * projects table renders them by row index.
	 */
	private ArrayList projectsToDelete = new ArrayList();
	/**
	 * InstanceToDelete entries chosen by the last preview, shown row by row in the dates table and
	 * soft-deleted by doPurge.
	 */
	private ArrayList instancesToDelete = new ArrayList();
	/**
	 * The four counters are filled by doPreview and shown in doPurge's summary message, so they
	 * describe the same selection as the lists.
	 */
	private int numDoneProjects = 0;
	private int numEmptyProjects = 0;
	private int numBilled = 0;
	private int numZeroes = 0;

	/**
	 * Parent component for the confirm and summary dialogs.
	 */
	private JPanel panelUnderDialogs;
	private JComboBox cmProjOlderThans;
	private JComboBox cmBilledOlderThans;
	private JCheckBox cbPurgeDoneProjects;
	private JCheckBox cbPurgeEmptyProjects;
	private JCheckBox cbPurgeBilledDates;
	private JCheckBox cbPurgeZeroDates;
	private JButton bDoPurge;

	private JTable taProjectsToDelete;
	private ProjectsPreviewTableModel projectsPreviewTableModel;
	private JTable taDatesToDelete;
	private DatesPreviewTableModel datesPreviewTableModel;
	
	/**
	 * Set by handleTabChange when this panel becomes or stops being the selected tab.
	 */
	private boolean isActivePane = false;
	private boolean isArchivingOn = false;
	/**
	 * Holds the archive written by the latest preview when archiving is on; each preview deletes
	 * it and creates a fresh one.
	 */
	private File tempArchiveFile = null;

	PurgePanel(JFrame parentFrame, TimeTrackerData ttData)
	{
		this.parentFrame = parentFrame;
		this.ttData = ttData;
		
		ttProps = ttData.getProperties();

		// Registers for data-change events, which stateChanged tells apart from tab-change events
		// by their source.
		ttData.addChangeListener(this);
		initComponents();
	}

	private void initComponents()
	{
		cmProjOlderThans = new JComboBox(OLDER_THAN_LABELS);
		cmProjOlderThans.setEditable(false);
		// Every purge control shares previewListener, so any change to a rule immediately
		// recomputes the preview tables.
		cmProjOlderThans.addActionListener(previewListener);

		cbPurgeDoneProjects = new JCheckBox("Delete completed " + Utils.makePlural(ttProps.projMoniker) + " older than:");
		cbPurgeDoneProjects.addActionListener(previewListener);

		JPanel leftDonePanel = new JPanel(new GridLayout(2, 0));
		JPanel leftInnerDonePanel = new JPanel(new BorderLayout());
		leftInnerDonePanel.add(cmProjOlderThans, BorderLayout.EAST);
		leftDonePanel.add(cbPurgeDoneProjects);
		leftDonePanel.add(leftInnerDonePanel);

		JPanel purgeDonesPanel = new JPanel(new BorderLayout());
		purgeDonesPanel.setBorder(Utils.newUntitledBorder(5, 10, 5, 10));
		purgeDonesPanel.add(leftDonePanel, BorderLayout.WEST);

		cbPurgeEmptyProjects = new JCheckBox("Delete empty " + Utils.makePlural(ttProps.projMoniker));
		cbPurgeEmptyProjects.addActionListener(previewListener);

		JPanel purgeEmptysPanel = new JPanel(new BorderLayout());
		purgeEmptysPanel.setBorder(Utils.newUntitledBorder(5, 10, 5, 10));
		purgeEmptysPanel.add(cbPurgeEmptyProjects, BorderLayout.WEST);

		cmBilledOlderThans = new JComboBox(OLDER_THAN_LABELS);
		cmBilledOlderThans.setEditable(false);
		cmBilledOlderThans.addActionListener(previewListener);

		cbPurgeBilledDates = new JCheckBox("Delete dates marked as billed and older than:");
		cbPurgeBilledDates.addActionListener(previewListener);

		JPanel leftBilledPanel = new JPanel(new GridLayout(2, 0));
		JPanel leftInnerBilledPanel = new JPanel(new BorderLayout());
		leftInnerBilledPanel.add(cmBilledOlderThans, BorderLayout.EAST);
		leftBilledPanel.add(cbPurgeBilledDates);
		leftBilledPanel.add(leftInnerBilledPanel);

		JPanel purgeBilledPanel = new JPanel(new BorderLayout());
		purgeBilledPanel.setBorder(Utils.newUntitledBorder(5, 10, 5, 10));
		purgeBilledPanel.add(leftBilledPanel, BorderLayout.WEST);

		cbPurgeZeroDates = new JCheckBox("Delete all dates with less than 30 seconds of time");
		cbPurgeZeroDates.addActionListener(previewListener);

		JPanel purgeZeroPanel = new JPanel(new BorderLayout());
		purgeZeroPanel.setBorder(Utils.newUntitledBorder(5, 10, 5, 10));
		purgeZeroPanel.add(cbPurgeZeroDates, BorderLayout.WEST);

		bDoPurge = new JButton("Run the Purge");
		bDoPurge.addActionListener(doPurgeListener);
		
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(bDoPurge);
		
		JPanel actionPanel = new JPanel(new GridLayout(0, 1, 10, 10));
		actionPanel.setBorder(new EmptyBorder(20, 10, 0, 10));
		actionPanel.add(purgeDonesPanel);
		actionPanel.add(purgeEmptysPanel);
		actionPanel.add(purgeBilledPanel);
		actionPanel.add(purgeZeroPanel);
		actionPanel.add(buttonPanel);
		panelUnderDialogs = actionPanel;
		
		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.add(actionPanel, BorderLayout.NORTH);

		projectsPreviewTableModel = new ProjectsPreviewTableModel();
		taProjectsToDelete = new InerTrakTable(projectsPreviewTableModel);
		taProjectsToDelete.setDefaultRenderer(String.class, new ProjectsPreviewStringCellRenderer(taProjectsToDelete));
		
		JPanel projectsToDeletePanel = new JPanel(new BorderLayout());
		projectsToDeletePanel.setBorder(Utils.newTitledBorder(Utils.makePlural(ttProps.projMoniker) + " to be Deleted"));
		JScrollPane spProjectsToDelete = new JScrollPane(taProjectsToDelete);
		spProjectsToDelete.getViewport().setBackground(Color.white);
		projectsToDeletePanel.add(spProjectsToDelete, BorderLayout.CENTER);
		
		datesPreviewTableModel = new DatesPreviewTableModel();
		taDatesToDelete = new InerTrakTable(datesPreviewTableModel);
		taDatesToDelete.setDefaultRenderer(String.class, new DatesPreviewStringCellRenderer(taDatesToDelete));

		JPanel datesToDeletePanel = new JPanel(new BorderLayout());
		datesToDeletePanel.setBorder(Utils.newTitledBorder("Dates to be Deleted"));
		JScrollPane spDatesToDelete = new JScrollPane(taDatesToDelete);
		spDatesToDelete.getViewport().setBackground(Color.white);
		datesToDeletePanel.add(spDatesToDelete, BorderLayout.CENTER);
		
		JPanel previewPanel = new JPanel(new GridLayout(2, 0, 10, 10));
		previewPanel.add(projectsToDeletePanel);
		previewPanel.add(datesToDeletePanel);
		
		setLayout(new BorderLayout());
		setBorder(new EmptyBorder(5, 5, 5, 5));	// inset 5 all around
		add(leftPanel, BorderLayout.WEST);
		add(previewPanel, BorderLayout.CENTER);
	}

	/**
	 * Reruns the preview on a control change; any Throwable is logged against this panel instead
	 * of escaping into the Swing event thread.
	 */
	private ActionListener previewListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				doPreview();
			}
			catch (Throwable th)
			{
				InerTrak.logMajorError(th, "PuP.pL", PurgePanel.this);
			}
		}
	};

	/**
	 * Runs the purge on a button click and logs any Throwable the same way the preview listener
	 * does.
	 */
	private ActionListener doPurgeListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			try
			{
				doPurge();
			}
			catch (Throwable th)
			{
				InerTrak.logMajorError(th, "PuP.dPL", PurgePanel.this);
			}
		}
	};
	
	private class ProjectsPreviewStringCellRenderer
		extends ColorStringCellRenderer
	{
		ProjectsPreviewStringCellRenderer(JTable table)
		{
			super(table);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JLabel lCell = makeCellLabel();

			if (value != null && value instanceof String)
			{
				// The row index maps straight into projectsToDelete, because the table model reads
				// rows from the same list in the same order.
				ProjectInfo projInfo = (ProjectInfo)projectsToDelete.get(row);

				Color textColor = (projInfo == null) ? Color.black : projInfo.getTextColor();

				// Compares against the view position of model column 2, so the right alignment and
				// highlighting stay with the unbilled-time column if the user reorders columns.
				if (column == table.convertColumnIndexToView(2))	// Unbilled time
				{
					lCell.setHorizontalAlignment(SwingConstants.RIGHT);
					lCell.setBorder(new EmptyBorder(0, 0, 0, 40));
					// Unbilled time above zero turns the text bold red, so projects that still
					// carry unbilled time stand out before deletion.
					if (projInfo.getUnbilledTime(true) > 0)
					{
						textColor = Color.red;
						lCell.setFont(ttProps.getUserTableFont().deriveFont(Font.BOLD));
					}
				}
				else
				{
					lCell.setHorizontalAlignment(SwingConstants.LEFT);
					lCell.setBorder(InerTrak.LEFT_PAD_BORDER);
				}

				setCellColors(lCell, textColor, false, false, row);
				lCell.setText((String) value);
			} //if value

			return lCell;
		} //getTableCellRendererComponent
	}; //ProjectsPreviewStringCellRenderer

	private class ProjectsPreviewTableModel
		extends AbstractTableModel
	{
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;
		}

		public int getRowCount()
		{
			// Returns zero rows for a null list; otherwise the row count follows the size of the
			// list the last preview built.
			if (projectsToDelete == null)
			{
				return 0;
			}

			return projectsToDelete.size();
		}

		public Class getColumnClass(int columnIndex)
		{
			return (java.lang.String.class);
		}

		public int getColumnCount()
		{
			return 3;
		}

		public String getColumnName(int column)
		{
			switch (column)
			{
				case 0:
					return ttProps.clntMoniker;

				case 1:
					return ttProps.projMoniker;

				case 2:
					return "Unbilled Time";
			}

			return "??";
		}

		/**
		 * Column 0 is the client name, 1 the project name and 2 the unbilled time string, matching
		 * getColumnName.
		 */
		public Object getValueAt(int row, int column)
		{
			ProjectInfo projInfo = (ProjectInfo) projectsToDelete.get(row);

			switch (column)
			{
				case 0:
					return projInfo.getClientName();

				case 1:
					return projInfo.getProjectName();

				case 2:
					return projInfo.getUnbilledTimeStr(false);
			}

			return " ???";
		}
	}; //ProjectsPreviewTableModel

	private class DatesPreviewStringCellRenderer
		extends ColorStringCellRenderer
	{
		DatesPreviewStringCellRenderer(JTable table)
		{
			super(table);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JLabel lCell = makeCellLabel();

			if (value != null && value instanceof String)
			{
				// Looks up the row's entry in instancesToDelete to get the project whose text
				// color the row uses.
				InstanceToDelete instToDelete = (InstanceToDelete)instancesToDelete.get(row);
				ProjectInfo projInfo = instToDelete.projInfo;
				
				boolean rightJustify = true;
				setCellAlignment(lCell, rightJustify);

				Color textColor = (projInfo == null) ? Color.black : projInfo.getTextColor();
				setCellColors(lCell, textColor, false, false, row);
				lCell.setText((String) value);
			} //if value

			return lCell;
		} //getTableCellRendererComponent
	}; //DatesPreviewStringCellRenderer

	private class DatesPreviewTableModel
		extends AbstractTableModel
	{
		public boolean isCellEditable(int rowIndex, int columnIndex)
		{
			return false;
		}

		public int getRowCount()
		{
			if (instancesToDelete == null)
			{
				return 0;
			}

			return instancesToDelete.size();
		}

		public Class getColumnClass(int columnIndex)
		{
			return (java.lang.String.class);
		}

		public int getColumnCount()
		{
			return 4;
		}

		public String getColumnName(int column)
		{
			switch (column)
			{
				case 0:
					return ttProps.clntMoniker;

				case 1:
					return ttProps.projMoniker;

				case 2:
					return "Date";

				case 3:
					return "Time";
			}

			return "??";
		}

		/**
		 * Columns give client, project, start date and the duration formatted by
		 * TimeMgmt.secondsToTimeStr.
		 */
		public Object getValueAt(int row, int column)
		{
			InstanceToDelete instToDelete = (InstanceToDelete) instancesToDelete.get(row);

			switch (column)
			{
				case 0:
					return instToDelete.projInfo.getClientName();

				case 1:
					return instToDelete.projInfo.getProjectName();

				case 2:
					return instToDelete.instance.getStartDateMedium();

				case 3:
					return TimeMgmt.secondsToTimeStr(instToDelete.instance.getDuration(), false, true, true);
			}

			return " ???";
		}
	}; //DatesPreviewTableModel

	private void doArchiving()
	{
	}
	
	private boolean confirmDelete()
	{
		// The message tells the user the deletion covers everything currently in the preview
		// tables.
		String msg = "Are you sure you want to delete all the\n" + ttProps.projMoniker + " and dates shown in the preview?";
		return MainFrame.showConfirmDialog(panelUnderDialogs, msg, "Confirm Purge");
	}

	/**
	 * Deletes the previewed projects as one batch, then soft-deletes each previewed entry through
	 * its own project. It reports the counts and then rebuilds the preview from the changed data.
	 * Declining the confirmation leaves everything unchanged.
	 */
	private void doPurge()
	{
		if (!confirmDelete())
		{
			return;
		}
		
		MainFrame.setWaitCursor();
		try
		{
			ttData.deleteProjects(projectsToDelete);
			
			for (int idx = 0; idx < instancesToDelete.size(); idx++)
			{
				InstanceToDelete instToDelete = (InstanceToDelete) instancesToDelete.get(idx);
				instToDelete.projInfo.softDeleteInstance(instToDelete.instance);
			}
			
			if (isArchivingOn)
			{
				doArchiving();
			}
			
			// Builds the singular or plural wording from each counter; these are read before the
			// reset further down, so the message describes what was just deleted.
			String doneProjectsWere = null;
			if (numDoneProjects == 1)
			{
				doneProjectsWere = " completed " + ttProps.projMoniker + " was deleted.";
			}
			else
			{
				doneProjectsWere = " completed " + Utils.makePlural(ttProps.projMoniker) + " were deleted.";
			}
			String emptyProjectsWere = null;
			if (numEmptyProjects == 1)
			{
				emptyProjectsWere = " empty " + ttProps.projMoniker + " was deleted.";
			}
			else
			{
				emptyProjectsWere = " empty " + Utils.makePlural(ttProps.projMoniker) + " were deleted.";
			}
			String billedDatesWere = (numBilled == 1) ? " billed date was deleted." : " billed dates were deleted.";
			String zeroDatesWere = (numZeroes == 1) ? " date with no time was deleted." : " dates with no time were deleted.";
			
			MainFrame.showMessage(panelUnderDialogs,
				"" + numDoneProjects + doneProjectsWere + "\n" +
				"" + numEmptyProjects + emptyProjectsWere + "\n" +
				"" + numBilled + billedDatesWere + "\n" +
				"" + numZeroes + zeroDatesWere,
				"Purge Completed");
				
			// Clears the selection so nothing can be deleted twice, and the following doPreview
			// refills the tables from the post-purge data.
			projectsToDelete = new ArrayList();
			instancesToDelete = new ArrayList();
			numDoneProjects = 0;
			numEmptyProjects = 0;
			numBilled = 0;
			numZeroes = 0;
			
			doPreview();
		}
		finally
		{
			// Restores the cursor even if a deletion or the dialog throws.
			MainFrame.setDefaultCursor();
		}
	}
	
	/**
	 * Rebuilds the delete lists and counters from the checkboxes and age combos, and writes an
	 * archive copy of each selected item when archiving is on.
	 */
	private void doPreview()
	{
		projData = ttData.getProjectData();
		if (projData == null)
		{
			return;
		}

		boolean deleteDoneProjects = cbPurgeDoneProjects.isSelected();
		boolean deleteEmptyProjects = cbPurgeEmptyProjects.isSelected();
		boolean deleteBilledDates = cbPurgeBilledDates.isSelected();
		boolean deleteZeroDates = cbPurgeZeroDates.isSelected();

		int numProjects = projData.getNumProjects();
		
		// Starts from empty lists and zero counters so a preview reflects only the current
		// settings.
		projectsToDelete = new ArrayList();
		instancesToDelete = new ArrayList();
		numDoneProjects = 0;
		numEmptyProjects = 0;
		numBilled = 0;
		numZeroes = 0;
		
		PrintWriter writer = null;
		try
		{
			if (isArchivingOn)
			{
				if (tempArchiveFile != null)
				{
					tempArchiveFile.delete();
				}
				// The archive starts with the client data, followed by each selected project and
				// entry in scan order.
				tempArchiveFile = File.createTempFile("inertrak", ".nrt");
				writer = new PrintWriter(new FileWriter(tempArchiveFile));
				ttData.getClientData().writeToArchiveFile(writer);
			}
		
			// Both cutoffs are computed once per preview. With "Now" (index 0), the subtraction is
			// zero, so any end or start date before this moment qualifies.
			Date purgeProjBeforeDate = new Date(System.currentTimeMillis() - purgeBeforeSubs[cmProjOlderThans.getSelectedIndex()]);
			Date purgeBilledBeforeDate = new Date(System.currentTimeMillis() - purgeBeforeSubs[cmBilledOlderThans.getSelectedIndex()]);
		
			for (int idx = 0; idx < numProjects; idx++)
			{
				ProjectInfo projInfo = projData.getProjectAt(idx);
				Date projEndDate = projInfo.getEndDate();
				// The else-if chain places each project in at most one category, and empty
				// projects are checked first. A project already chosen for deletion is never
				// scanned for individual dates, so its entries are neither listed nor counted
				// separately.
				if (deleteEmptyProjects && projInfo.getNumInstances() == 0)
				{
					numEmptyProjects++;
					projectsToDelete.add(projInfo);
					if (isArchivingOn)
					{
						projInfo.writeToArchiveFile(writer);
					}
				}
				else if (deleteDoneProjects && projEndDate != null && projEndDate.before(purgeProjBeforeDate))
				{
					numDoneProjects++;
					projectsToDelete.add(projInfo);
					if (isArchivingOn)
					{
						projInfo.writeToArchiveFile(writer);
					}
				}
				else if (deleteBilledDates || deleteZeroDates)
				{
					boolean projInfoHasBeenWritten = false;
					Enumeration instances = projInfo.getInstances();
					while(instances.hasMoreElements())
					{
						InstElement instance = (InstElement)instances.nextElement();
						boolean deleteThisOne = false;
						// The billed rule is tested before the zero-time rule, so an entry that
						// matches both is counted once, as billed.
						if (deleteBilledDates && instance.isBilled() && instance.getStartTime().before(purgeBilledBeforeDate))
						{
							deleteThisOne = true;
							numBilled++;
						}
						else if (deleteZeroDates && instance.getDuration() < 30)
						{
							deleteThisOne = true;
							numZeroes++;
						}
						if (deleteThisOne)
						{
							instancesToDelete.add(new InstanceToDelete(projInfo, instance));
							if (isArchivingOn)
							{
								// Writes the owning project to the archive before its first
								// selected entry, and only once per project.
								if (!projInfoHasBeenWritten)
								{
									projInfoHasBeenWritten = true;
									projInfo.writeToArchiveFile(writer);
								}
								instance.writeToArchiveFile(writer);
							}
						}
					}
				}
			} //foreach projInfo for...
		}
		catch (Exception exp)
		{
			// A failure is logged, and the lists keep whatever had been collected up to that
			// point.
			InerTrak.logMajorError(exp, "pUp.dP", this);
		}
		finally
		{
			// Closes the archive writer and refreshes both tables whether or not the scan
			// finished, so the tables always match the current lists.
			if (writer != null)
			{
				writer.close();
			}
			projectsPreviewTableModel.fireTableDataChanged();
			datesPreviewTableModel.fireTableDataChanged();
		}

	} //doPreview

	private void handleDataChange()
	{
		if (isActivePane)
		{
		}
	} //handleDataChange

	private void handleTabChange(JTabbedPane tabbedPane)
	{
		// Selecting this tab recomputes the preview, so the lists reflect data changed elsewhere
		// since the last visit.
		if (tabbedPane.getSelectedComponent().equals(this))
		{
			isActivePane = true;
			doPreview();
		}
		else
		{
			isActivePane = false;
		}

	} //handleTabChange

	/**
	 * Handles both event sources this panel sees: data changes from TimeTrackerData and tab
	 * switches from a JTabbedPane. Any other source is ignored.
	 */
	public void stateChanged(ChangeEvent evt)
	{
		Object obj = evt.getSource();
		if (obj instanceof TimeTrackerData)
		{
			handleDataChange();
		}
		else if (obj instanceof JTabbedPane)
		{
			handleTabChange((JTabbedPane) obj);
		}
	} //stateChanged
	
} //PurgePanel

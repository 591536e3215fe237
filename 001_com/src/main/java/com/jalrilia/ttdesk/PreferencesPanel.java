package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Class PreferencesPanel holds the preference tabs.
 */
final class PreferencesPanel extends JPanel implements ChangeListener
{
	private JTabbedPane tabbedPane;
	private GeneralPreferencesPanel generalPanel;
	private MergeOptionsPanel mergePanel;
	private TerminologyPanel customizePanel;
	private boolean visible = false;
	private MainFrame mainFrame;
	private ProjectTableModel properties;
	
	/**
	 * Constructor for the PreferencesPanel object.
	 *
	 * @param mainFrame the parent frame.
	 * @param properties the active data table.
	 */
	PreferencesPanel(MainFrame mainFrame, ProjectTableModel properties)
	{
		super();
		this.mainFrame = mainFrame;
		this.properties = properties;
		buildPanels();
	}
	
	private void buildPanels()
	{
		generalPanel =
			new GeneralPreferencesPanel(mainFrame, properties);
		customizePanel =
			new TerminologyPanel(mainFrame, properties);
		mergePanel =
			new MergeOptionsPanel(mainFrame, properties);
		tabbedPane = new JTabbedPane();
		tabbedPane.addTab("General Preferences", generalPanel);
		tabbedPane.addTab("Customize", customizePanel);
		tabbedPane.addTab("Merge Preferences", mergePanel);
		// Each page also listens for tab changes on the inner pane.
		tabbedPane.addChangeListener(generalPanel);
		tabbedPane.addChangeListener(customizePanel);
		tabbedPane.addChangeListener(mergePanel);
		setLayout(new BorderLayout());
		add(tabbedPane, BorderLayout.CENTER);
	}
	
	/**
	 * Applies the settings of the general and merge panels.
	 */
	private void applyChanges()
	{
		generalPanel.saveSettings();
		mergePanel.applyChanges();
	}
	
	private void commitChanges()
	{
		try
		{
			applyChanges();
			properties.refreshTable();
		}
		catch(Throwable thr)
		{
			// The error is reported rather than thrown, so a failed save does not escape the
			// change listener.
			InerTrak.reportErrorWithState(thr, "PP.dA", this);
		}
	}
	
	/**
	 * Applies pending changes while the preferences panel is shown.
	 */
	void refreshPanels()
	{
		// Does nothing unless this panel is currently shown.
		if(visible)
			applyChanges();
	}
	
	private void onTabChanged(JTabbedPane tabPane)
	{
		Component active = tabPane.getSelectedComponent();
		// Selecting this panel reloads the general page from the properties. Leaving it after it
		// was shown commits the edits once; the visible flag keeps later tab changes from
		// committing again.
		if(active.equals(this))
		{
			/**
			 * Initialize the editing pages before the panel becomes active.
			 */
			visible = true;
			generalPanel.refreshFromProperties();
		}
		else if(visible)
		{
			/**
			 * If the pane was displayed and then user selected a tab then
			 * commit the edit settings.
			 */
			visible = false;
			commitChanges();
		}
	}
	
	public void stateChanged(ChangeEvent e)
	{
		Object source = e.getSource();
		// Change events from other sources are ignored.
		if(source instanceof JTabbedPane)
			onTabChanged((JTabbedPane)source);
	}
}

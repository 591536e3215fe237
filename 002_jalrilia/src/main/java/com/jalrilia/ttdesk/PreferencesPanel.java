package com.jalrilia.ttdesk;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
   Here's where we put all the code that is ordinarily visible within the "Prefernces" dialog.
 */

final class PreferencesPanel extends JPanel implements ChangeListener
{
	private JTabbedPane    tabbedPane;
	private PrefsGeneralPanel   prefsGeneral;
	private PrefsMergePanel   prefsMerge;
	private PrefsCustomizePanel   customizePanel;

	// Have we clicked on the "Preferences" tab yet?  (We want to know if we're really showing) 
 	private boolean        isActivePane = false;
    private MainFrame            parentFrame;	// parent frame
    private TimeTrackerData      ttData;

    PreferencesPanel(MainFrame parentFrame, TimeTrackerData ttData)
    {
 	   this.parentFrame = parentFrame;
 	   this.ttData = ttData;
 	   initComponents();
    }

    private void initComponents()
    {
 	   prefsGeneral  = new PrefsGeneralPanel(parentFrame, ttData);
 	   customizePanel  = new PrefsCustomizePanel(parentFrame, ttData);
 	   prefsMerge  = new PrefsMergePanel(parentFrame, ttData);

 	   tabbedPane = new JTabbedPane();
 	   tabbedPane.addTab("General Preferences", prefsGeneral);
 	   tabbedPane.addTab("Customize", customizePanel);
 	   tabbedPane.addTab("Merge Preferences", prefsMerge);
 	   // The sub-panels listen to the inner tab pane so each can tell when it is the selected tab.
 	   tabbedPane.addChangeListener(prefsGeneral);
 	   tabbedPane.addChangeListener(customizePanel);
 	   tabbedPane.addChangeListener(prefsMerge);

 	   setLayout(new BorderLayout());
 	   add(tabbedPane, BorderLayout.CENTER);
    }

    private void saveDialogSettings()
    {
 	   // Only the general and merge tabs are saved here. The customize tab stores its settings
 	   // through its own Apply button and font listener.
 	   prefsGeneral.saveDialogSettings();
 	   prefsMerge.saveDialogSettings();
    }

    private void doApply()
    {
 	   // Failures are logged rather than thrown, so the tab switch that triggered the apply still
 	   // completes.
 	   try {
 		   saveDialogSettings();
 		   ttData.displayChanged();
 	   }
 	   catch (Throwable th) {
 		   InerTrak.logMajorError(th, "PP.dA", this);
 	   }
    }

    /**
       If we're currently showing, remember to save anything the user has changed here.  The
       check is because this function is called no matter which tab is active whns someone
       hits "OK", so we just want to make certain we're not incorrectly saving unchanged data
       when someone else's dialog settings are being closed.  Not an issue if "applied" directly
       here, that doesn't close the prefernces dialog.
     */
    void saveIfShowing()
    {
 	   if (isActivePane)
 		   saveDialogSettings();
    }

    private void handleTabChange(JTabbedPane tabbedPane)
    {
 	  // The comparison with this panel means it acts as one tab of the pane that sent the event.
 	  // Switching among other tabs while this one was not active saves nothing.
 	  if (tabbedPane.getSelectedComponent().equals(this)) {
 		  isActivePane = true;
 		  prefsGeneral.setChangeables();
 	  }
 	  else if (isActivePane) {
 		  isActivePane = false;
 		  // Changes are applied only when leaving this tab after it was shown.
 		  doApply();	// leaving this tab, so apply the changes
 	  }
    }
 
    public void stateChanged(ChangeEvent evt)
    {
        Object obj = evt.getSource();
 
        if (obj instanceof JTabbedPane)
        	handleTabChange((JTabbedPane) obj);
    }

}

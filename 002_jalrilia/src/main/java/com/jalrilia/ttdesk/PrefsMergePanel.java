/*
 * Builds a preferences tab where the user chooses, field by field, whether the local copy or the
 * incoming copy wins when both changed during a merge. There is one column of choices for each
 * merge source, and the upload column is added only when the server is enabled. The constructor
 * lays out the columns of radio-button pairs, then loads each pair from the properties object. The
 * panel listens to its tabbed pane. Selecting the tab marks it active; leaving it writes the
 * buttons back into the same properties object and asks the data to refresh the display.
 * saveIfShowing lets a caller force that write-back while the tab is still selected.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** merge prefs pane  */
final class PrefsMergePanel
    extends javax.swing.JPanel
    implements ChangeListener
{
    /**
     * True while this tab is the selected one. Leaving the tab saves only when this was true, so
     * switching between two other tabs triggers no save.
     */
    private boolean isActivePane = false;
    /**
     * Shared data model. Its properties are read here, and it is told to refresh after a save.
     */
    private TimeTrackerData ttData;
    /**
     * Properties object whose merge flags feed the buttons when loading and receive the button
     * states in saveDialogSettings.
     */
    private TimeTrackerProperties ttProps;

    /**
     * Loaded from and saved to matchProjectsByNameAndClient.
     */
    private javax.swing.JCheckBox cbMatchProjByName;
    
    /**
     * Database-source pairs. Each Local button shares a ButtonGroup with its Merge twin, so once
     * loaded exactly one of the two is selected and only the Local state needs storing. This
     * source has no billable pair.
     */
    private javax.swing.JRadioButton pdbLocalProjName;
    private javax.swing.JRadioButton pdbMergeProjName;
    private javax.swing.JRadioButton pdbLocalClntName;
    private javax.swing.JRadioButton pdbMergeClntName;
    private javax.swing.JRadioButton pdbLocalDuration;
    private javax.swing.JRadioButton pdbMergeDuration;
    private javax.swing.JRadioButton pdbLocalIsBilled;
    private javax.swing.JRadioButton pdbMergeIsBilled;
    private javax.swing.JRadioButton pdbLocalNote;
    private javax.swing.JRadioButton pdbMergeNote;
    
    /**
     * File-source pairs: six fields including billable, grouped the same way.
     */
    private javax.swing.JRadioButton fileLocalProjName;
    private javax.swing.JRadioButton fileMergeProjName;
    private javax.swing.JRadioButton fileLocalClntName;
    private javax.swing.JRadioButton fileMergeClntName;
    private javax.swing.JRadioButton fileLocalDuration;
    private javax.swing.JRadioButton fileMergeDuration;
    private javax.swing.JRadioButton fileLocalIsBillable;
    private javax.swing.JRadioButton fileMergeIsBillable;
    private javax.swing.JRadioButton fileLocalIsBilled;
    private javax.swing.JRadioButton fileMergeIsBilled;
    private javax.swing.JRadioButton fileLocalNote;
    private javax.swing.JRadioButton fileMergeNote;

    /**
     * Upload-source pairs. Only makeUploadPanel creates them, so they stay null unless the server
     * was enabled when the panel was built, and every use sits behind the same isServerEnabled
     * check.
     */
    private javax.swing.JRadioButton uploadLocalProjName;
    private javax.swing.JRadioButton uploadMergeProjName;
    private javax.swing.JRadioButton uploadLocalClntName;
    private javax.swing.JRadioButton uploadMergeClntName;
    private javax.swing.JRadioButton uploadLocalDuration;
    private javax.swing.JRadioButton uploadMergeDuration;
    private javax.swing.JRadioButton uploadLocalIsBillable;
    private javax.swing.JRadioButton uploadMergeIsBillable;
    private javax.swing.JRadioButton uploadLocalIsBilled;
    private javax.swing.JRadioButton uploadMergeIsBilled;
    private javax.swing.JRadioButton uploadLocalNote;
    private javax.swing.JRadioButton uploadMergeNote;


    /**
     * ttProps must be set before initComponents, because building the layout reads isServerEnabled
     * and ends by loading the buttons from the properties.
     */
    PrefsMergePanel(MainFrame parentFrame_p, TimeTrackerData ttData_p)
    {
        ttData = ttData_p;
        ttProps = ttData.getProperties();
        initComponents();
    }
    
    
    /**
     * Stacks the explanatory text, the grid of source columns and the single-user checkbox from
     * top to bottom. Loading the buttons from the properties comes last, after every button
     * exists.
     */
    private void initComponents()
    {
        String msg = "If an item has been changed both locally and in the data being merged, the settings here control ";
        msg += 
            "which version will take precedence.";
         msg += 
            "";
        // A non-editable, word-wrapping text area. It gets the label font and, below, the panel
        // background, so it reads like a label that wraps within the panel's width.
        JTextArea msgArea = new JTextArea(msg);
        msgArea.setMargin (new Insets(2,5,2,5));
        msgArea.setLineWrap(true);
        msgArea.setWrapStyleWord(true);
        msgArea.setEditable(false);
        msgArea.setFont((new JLabel()).getFont());
        JPanel msgPanel = new JPanel(new BorderLayout());
        msgPanel.setBorder(new EmptyBorder(1,50,20,50));
        msgPanel.add(msgArea, BorderLayout.NORTH);
        msgArea.setBackground(msgPanel.getBackground());

        cbMatchProjByName = new javax.swing.JCheckBox(
            "Single-user mode (incoming projects will be combined with local projects when name and client match)");
        JLabel mpbnLabel = new JLabel(
            "This box should not be checked if you are merging data from more than one user.");

        // The inner panel sits at WEST, which keeps the checkbox and its note at their preferred
        // width, left-aligned rather than stretched across the row.
        JPanel matchProjInnerPanel = new JPanel(new BorderLayout());
        matchProjInnerPanel.add(cbMatchProjByName, BorderLayout.NORTH);
        matchProjInnerPanel.add(mpbnLabel, BorderLayout.CENTER);

        JPanel matchProjPanel = new JPanel(new BorderLayout());
        matchProjPanel.setBorder(new EmptyBorder(15,0,20,0));
        matchProjPanel.add(matchProjInnerPanel, BorderLayout.WEST);

        JPanel topPanel = new JPanel(new BorderLayout());
        topPanel.add(msgPanel, BorderLayout.CENTER);
        
        // The database and file columns are always present, and uploads add a third when the
        // server is enabled. GridLayout with zero rows derives the row count, giving one row of
        // two or three equal-width columns 20 pixels apart.
        int numColumns = (ttProps.isServerEnabled() ? 3 : 2);
        
        JPanel optionsPanel = new JPanel(new GridLayout(0,numColumns, 20, 0));
        optionsPanel.add(makePdbPanel());
        optionsPanel.add(makeFilePanel());
        if (ttProps.isServerEnabled())
            optionsPanel.add(makeUploadPanel());

        JPanel midPanel = new JPanel(new BorderLayout());
        midPanel.add(topPanel, BorderLayout.NORTH);
        midPanel.add(optionsPanel, BorderLayout.CENTER);
        midPanel.add(matchProjPanel, BorderLayout.SOUTH);

        // Placing the content at WEST here and NORTH on this panel keeps it at its preferred size
        // in the top-left corner instead of stretching to fill the tab.
        JPanel mid2Panel = new JPanel(new BorderLayout());
        mid2Panel.add(midPanel, BorderLayout.WEST);

        setLayout(new java.awt.BorderLayout());
        setBorder(new javax.swing.border.EmptyBorder(new java.awt.Insets(5, 5, 5, 5)));

        add(mid2Panel, java.awt.BorderLayout.NORTH);

        setDialogFromProperties();
    }
    

    /**
     * Joins the two buttons in a new ButtonGroup so that selecting one clears the other. It then
     * lays them side by side in a two-column grid under a titled border.
     */
    private JPanel makeTwoButtonPanel(
        final String title, final JRadioButton bOne, final JRadioButton bTwo)
    {
        ButtonGroup bg = new ButtonGroup();
        bg.add(bOne);
        bg.add(bTwo);

        JPanel panel = new JPanel(new GridLayout(0, 2));
        panel.setBorder(Utils.newTitledBorder(title, 
            0, 10, 0, 10));
        panel.add(bOne);
        panel.add(bTwo);
        return panel;
    }

    /**
     * Builds the database-source column. Every source column is a one-column grid of six rows in
     * the same field order, so the rows line up across sources.
     */
    private JPanel makePdbPanel()
    {
        pdbLocalClntName = new javax.swing.JRadioButton("Local");
        pdbMergeClntName = new javax.swing.JRadioButton("PicoTrak");
        JPanel clntNamePanel = makeTwoButtonPanel("Client Name", 
            pdbLocalClntName, pdbMergeClntName);
        
        pdbLocalProjName = new javax.swing.JRadioButton("Local");
        pdbMergeProjName = new javax.swing.JRadioButton("PicoTrak");
        JPanel projNamePanel = makeTwoButtonPanel("Project Name", 
            pdbLocalProjName, pdbMergeProjName);

        pdbLocalDuration = new javax.swing.JRadioButton("Local");
        pdbMergeDuration = new javax.swing.JRadioButton("PicoTrak");
        JPanel durationPanel = makeTwoButtonPanel("Time", 
            pdbLocalDuration, pdbMergeDuration);

        // Empty filler in the billable row. This source has no billable choice, but keeping six
        // rows aligns Is Billed and Note with the other columns.
        JPanel billablePanel = new JPanel();

        pdbLocalIsBilled = new javax.swing.JRadioButton("Local");
        pdbMergeIsBilled = new javax.swing.JRadioButton("PicoTrak");
        JPanel billedPanel = makeTwoButtonPanel("Is Billed", 
            pdbLocalIsBilled, pdbMergeIsBilled);

        pdbLocalNote = new javax.swing.JRadioButton("Local");
        pdbMergeNote = new javax.swing.JRadioButton("PicoTrak");
        JPanel notePanel = makeTwoButtonPanel("Note", pdbLocalNote, pdbMergeNote);

        JPanel pdbPanel = new JPanel(new GridLayout(0, 1));
        pdbPanel.setBorder(Utils.newTitledBorder(
            "Merging PicoTrak Database", 
            0, 10, 10, 10));
        pdbPanel.add(clntNamePanel);
        pdbPanel.add(projNamePanel);
        pdbPanel.add(durationPanel);
        pdbPanel.add(billablePanel);
        pdbPanel.add(billedPanel);
        pdbPanel.add(notePanel);

        return pdbPanel;
    }

    
    /**
     * Builds the file-source column, with the same six rows as the other columns, all of them real
     * choices.
     */
    private JPanel makeFilePanel()
    {
        fileLocalClntName = new javax.swing.JRadioButton("Local");
        fileMergeClntName = new javax.swing.JRadioButton("File");
        JPanel clntNamePanel = makeTwoButtonPanel("Client Name", 
            fileLocalClntName, fileMergeClntName);

        fileLocalProjName = new javax.swing.JRadioButton("Local");
        fileMergeProjName = new javax.swing.JRadioButton("File");
        JPanel projNamePanel = makeTwoButtonPanel("Project Name", 
            fileLocalProjName, fileMergeProjName);

        fileLocalDuration = new javax.swing.JRadioButton("Local");
        fileMergeDuration = new javax.swing.JRadioButton("File");
        JPanel durationPanel = makeTwoButtonPanel("Time", 
            fileLocalDuration, fileMergeDuration);

        fileLocalIsBillable = new javax.swing.JRadioButton("Local");
        fileMergeIsBillable = new javax.swing.JRadioButton("File");
        JPanel billablePanel = makeTwoButtonPanel("Is Billable", 
            fileLocalIsBillable, fileMergeIsBillable);

        fileLocalIsBilled = new javax.swing.JRadioButton("Local");
        fileMergeIsBilled = new javax.swing.JRadioButton("File");
        JPanel billedPanel = makeTwoButtonPanel("Is Billed", 
            fileLocalIsBilled, fileMergeIsBilled);

        fileLocalNote = new javax.swing.JRadioButton("Local");
        fileMergeNote = new javax.swing.JRadioButton("File");
        JPanel notePanel = makeTwoButtonPanel("Note", fileLocalNote, fileMergeNote);

        JPanel filePanel = new JPanel(new GridLayout(0, 1));
        filePanel.setBorder(Utils.newTitledBorder(
            "Merging from InerTrak File", 
            0, 10, 10, 10));
        filePanel.add(clntNamePanel);
        filePanel.add(projNamePanel);
        filePanel.add(durationPanel);
        filePanel.add(billablePanel);
        filePanel.add(billedPanel);
        filePanel.add(notePanel);

        return filePanel;
    }


    /**
     * Builds the upload column and, in doing so, creates the upload fields. It is called only when
     * the server is enabled.
     */
    private JPanel makeUploadPanel()
    {
        uploadLocalClntName = new javax.swing.JRadioButton("Local");
        uploadMergeClntName = new javax.swing.JRadioButton("Uploaded");
        JPanel clntNamePanel = makeTwoButtonPanel("Client Name", 
            uploadLocalClntName, uploadMergeClntName);

        uploadLocalProjName = new javax.swing.JRadioButton("Local");
        uploadMergeProjName = new javax.swing.JRadioButton("Uploaded");
        JPanel projNamePanel = makeTwoButtonPanel("Project Name", 
            uploadLocalProjName, uploadMergeProjName);

        uploadLocalDuration = new javax.swing.JRadioButton("Local");
        uploadMergeDuration = new javax.swing.JRadioButton("Uploaded");
        JPanel durationPanel = makeTwoButtonPanel("Time", 
            uploadLocalDuration, uploadMergeDuration);

        uploadLocalIsBillable = new javax.swing.JRadioButton("Local");
        uploadMergeIsBillable = new javax.swing.JRadioButton("Uploaded");
        JPanel billablePanel = makeTwoButtonPanel("Is Billable", 
            uploadLocalIsBillable, uploadMergeIsBillable);

        uploadLocalIsBilled = new javax.swing.JRadioButton("Local");
        uploadMergeIsBilled = new javax.swing.JRadioButton("Uploaded");
        JPanel billedPanel = makeTwoButtonPanel("Is Billed", 
            uploadLocalIsBilled, uploadMergeIsBilled);

        uploadLocalNote = new javax.swing.JRadioButton("Local");
        uploadMergeNote = new javax.swing.JRadioButton("Uploaded");
        JPanel notePanel = makeTwoButtonPanel("Note", 
            uploadLocalNote, uploadMergeNote);

        JPanel uploadPanel = new JPanel(new GridLayout(0, 1));
        uploadPanel.setBorder(Utils.newTitledBorder(
            "Merging from Upload", 
            0, 10, 10, 10));

        uploadPanel.add(clntNamePanel);
        uploadPanel.add(projNamePanel);
        uploadPanel.add(durationPanel);
        uploadPanel.add(billablePanel);
        uploadPanel.add(billedPanel);
        uploadPanel.add(notePanel);

        return uploadPanel;
    }


    /**
     * Copies each stored flag into its pair: the Local button gets the flag and the Merge button
     * its inverse. A true flag selects Local and a false flag selects the incoming side. For
     * example, a false mergeFileLocalNote selects the File note button, and the group deselects
     * the Local one.
     */
    private void setDialogFromProperties()
    {
        //Projects
        cbMatchProjByName.setSelected(ttProps.matchProjectsByNameAndClient);

        pdbLocalClntName.setSelected(ttProps.mergePdbLocalClntName);
        pdbMergeClntName.setSelected(!ttProps.mergePdbLocalClntName);

        pdbLocalProjName.setSelected(ttProps.mergePdbLocalProjName);
        pdbMergeProjName.setSelected(!ttProps.mergePdbLocalProjName);

        pdbLocalDuration.setSelected(ttProps.mergePdbLocalDuration);
        pdbMergeDuration.setSelected(!ttProps.mergePdbLocalDuration);

        pdbLocalIsBilled.setSelected(ttProps.mergePdbLocalIsBilled);
        pdbMergeIsBilled.setSelected(!ttProps.mergePdbLocalIsBilled);

        pdbLocalNote.setSelected(ttProps.mergePdbLocalNote);
        pdbMergeNote.setSelected(!ttProps.mergePdbLocalNote);


        fileLocalClntName.setSelected(ttProps.mergeFileLocalClntName);
        fileMergeClntName.setSelected(!ttProps.mergeFileLocalClntName);

        fileLocalProjName.setSelected(ttProps.mergeFileLocalProjName);
        fileMergeProjName.setSelected(!ttProps.mergeFileLocalProjName);

        fileLocalDuration.setSelected(ttProps.mergeFileLocalDuration);
        fileMergeDuration.setSelected(!ttProps.mergeFileLocalDuration);

        fileLocalIsBillable.setSelected(ttProps.mergeFileLocalIsBillable);
        fileMergeIsBillable.setSelected(!ttProps.mergeFileLocalIsBillable);

        fileLocalIsBilled.setSelected(ttProps.mergeFileLocalIsBilled);
        fileMergeIsBilled.setSelected(!ttProps.mergeFileLocalIsBilled);

        fileLocalNote.setSelected(ttProps.mergeFileLocalNote);
        fileMergeNote.setSelected(!ttProps.mergeFileLocalNote);


        // The upload buttons exist only when the server was enabled at construction, so they are
        // loaded under the same check.
        if (ttProps.isServerEnabled())
        {
            uploadLocalClntName.setSelected(ttProps.mergeUploadLocalClntName);
            uploadMergeClntName.setSelected(!ttProps.mergeUploadLocalClntName);

            uploadLocalProjName.setSelected(ttProps.mergeUploadLocalProjName);
            uploadMergeProjName.setSelected(!ttProps.mergeUploadLocalProjName);

            uploadLocalDuration.setSelected(ttProps.mergeUploadLocalDuration);
            uploadMergeDuration.setSelected(!ttProps.mergeUploadLocalDuration);

            uploadLocalIsBillable.setSelected(ttProps.mergeUploadLocalIsBillable);
            uploadMergeIsBillable.setSelected(!ttProps.mergeUploadLocalIsBillable);

            uploadLocalIsBilled.setSelected(ttProps.mergeUploadLocalIsBilled);
            uploadMergeIsBilled.setSelected(!ttProps.mergeUploadLocalIsBilled);

            uploadLocalNote.setSelected(ttProps.mergeUploadLocalNote);
            uploadMergeNote.setSelected(!ttProps.mergeUploadLocalNote);
        }
    }


    /** Save all panel settings */
    void saveDialogSettings()
    {
        //Projects
        ttProps.matchProjectsByNameAndClient = cbMatchProjByName.isSelected();

        // Only the Local buttons are read, because the group makes each Merge button their
        // complement. A stored false therefore means the incoming version takes precedence for
        // that field.
        ttProps.mergePdbLocalClntName = pdbLocalClntName.isSelected();
        ttProps.mergePdbLocalProjName = pdbLocalProjName.isSelected();
        ttProps.mergePdbLocalDuration = pdbLocalDuration.isSelected();
        ttProps.mergePdbLocalIsBilled = pdbLocalIsBilled.isSelected();
        ttProps.mergePdbLocalNote = pdbLocalNote.isSelected();

        ttProps.mergeFileLocalClntName = fileLocalClntName.isSelected();
        ttProps.mergeFileLocalProjName = fileLocalProjName.isSelected();
        ttProps.mergeFileLocalDuration = fileLocalDuration.isSelected();
        ttProps.mergeFileLocalIsBillable = fileLocalIsBillable.isSelected();
        ttProps.mergeFileLocalIsBilled = fileLocalIsBilled.isSelected();
        ttProps.mergeFileLocalNote = fileLocalNote.isSelected();

        // Skipped when the server is disabled, which leaves the stored upload flags untouched.
        if (ttProps.isServerEnabled())
        {
            ttProps.mergeUploadLocalClntName = uploadLocalClntName.isSelected();
            ttProps.mergeUploadLocalProjName = uploadLocalProjName.isSelected();
            ttProps.mergeUploadLocalDuration = uploadLocalDuration.isSelected();
            ttProps.mergeUploadLocalIsBillable = uploadLocalIsBillable.isSelected();
            ttProps.mergeUploadLocalIsBilled = uploadLocalIsBilled.isSelected();
            ttProps.mergeUploadLocalNote = uploadLocalNote.isSelected();
        }
    }


    /** saves the settings and refreshes the display; called when this pane is left */
    private void doApply()
    {
        // Any failure while saving or refreshing is caught and logged here, so it does not escape
        // into the tabbed pane's change notification.
        try
        {
            saveDialogSettings();
            ttData.displayChanged();
        }
        catch (Throwable th)
        {
            InerTrak.logMajorError(th, "MPP.dA", this);
        }
    }

    
    /** saves the settings if this pane is the active one */
    void saveIfShowing()
    {
        // Writes the properties without refreshing the display. When the tab isn't selected, its
        // buttons were either already written on leaving or never shown.
        if (isActivePane)
            saveDialogSettings();
    }


    /** called when this tab (pane) is activated or left.  */
    private void handleTabChange(final JTabbedPane tabbedPane)
    {
        // Runs on every tab switch. Selecting this tab only marks it active; the save happens
        // once, on the way out, when another tab is chosen after this one.
        if (tabbedPane.getSelectedComponent().equals(this))
        {
            isActivePane = true;
        }
        else if (isActivePane)
        {
            isActivePane = false;
            doApply(); 
        }
    }


    // ChangeListener implementation

    public void stateChanged(ChangeEvent evt)
    {
        // Only tabbed-pane events act. The panel must be added as a ChangeListener to the pane
        // that holds it, or saving on tab exit never happens.
        Object obj = evt.getSource();
        if (obj instanceof JTabbedPane)
            handleTabChange((JTabbedPane)obj);
    }

}

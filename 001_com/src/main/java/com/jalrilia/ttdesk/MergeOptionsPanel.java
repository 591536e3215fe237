/*
 * Builds a settings panel of paired Local/incoming radio buttons that decide which side's value
 * wins when the same item was changed on both sides of a merge. There are pairs for three sources:
 * a PicoTrak database, an InerTrak file and, only when the server is enabled, uploads. The
 * constructor builds the layout and then copies the shared settings object into the buttons.
 * applySelections copies the buttons back into that same object. As a ChangeListener on a
 * JTabbedPane, the panel tracks whether it is the selected tab and writes its choices back, then
 * signals a display change, when the user leaves it.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class MergeOptionsPanel extends JPanel implements ChangeListener {

  /**
   * Shared application state; its displayChanged() is called after selections are written so other
   * views can react.
   */
  private TimeTrackerData appState;

  /**
   * The same properties object held by appState, so writes in applySelections change the in-memory
   * settings directly; this class does not save them to disk.
   */
  private TimeTrackerProperties settings;
  
  private JCheckBox matchByNameBox;
  
  /**
   * True iff this panel is currently active.
   */
  private boolean panelActive = false;
  
  /**
   * In each pair below, the "Local" button's selected state is what gets stored (true means keep
   * the local value). The partner button is never read; createRadioRow puts both in one
   * ButtonGroup, so after loadFromSettings exactly one of them is selected.
   */
  private JRadioButton clntNameLocal;
  
  private JRadioButton projNameLocal;  
  
  private JRadioButton projNamePicoTrak;
  
  private JRadioButton clntNamePicoTrak;

  private JRadioButton timeLocal;
  
  private JRadioButton timePicoTrak;  
  
  private JRadioButton isBilledLocal;
  
  private JRadioButton isBilledPicoTrak; 
  
  private JRadioButton noteLocal;
  
  private JRadioButton noteRemote;  
  
  private JRadioButton fileProjNameLocal;
  
  private JRadioButton fileProjNameFile;  
  
  private JRadioButton fileTimeLocal;
  
  private JRadioButton fileTimeFile;
  
  private JRadioButton fileClntNameLocal;
  
  private JRadioButton fileClntNameFile;  
  
  private JRadioButton isBillableLocal;
  
  private JRadioButton isBillableFile;  
  
  private JRadioButton fileIsBilledLocal;
  
  private JRadioButton fileIsBilledFile; 
  
  private JRadioButton fileNoteLocal;
  
  private JRadioButton fileNoteFile;  

  /**
   * The upload buttons are created only when settings.isServerEnabled() is true during
   * buildLayout. Otherwise they stay null, which is why loadFromSettings and applySelections
   * repeat the same check before touching them.
   */
  private JRadioButton uploadProjNameLocal;
  
  private JRadioButton uploadProjNameUploaded;  
  
  private JRadioButton uploadClntLocal;
  
  private JRadioButton uploadClntUploaded;  
  
  private JRadioButton uploadTimeLocal;
  
  private JRadioButton uploadTimeUploaded;  

  private JRadioButton uploadIsBillableLocal;
  
  private JRadioButton uploadIsBillableUploaded; 
  
  private JRadioButton uploadIsBilledLocal;
  
  private JRadioButton uploadIsBilledUploaded; 
  
  private JRadioButton uploadNoteLocal;
  
  private JRadioButton uploadNoteUploaded;    
  
    
  /**
   * Constructs the panel, builds its layout and loads the current settings.
   */
  MergeOptionsPanel(MainFrame mainFrame, TimeTrackerData appState) {
    // settings must be assigned before buildLayout, which reads isServerEnabled() and ends by
    // loading values from settings.
    this.appState = appState;
    settings = this.appState.getProperties();
    
    buildLayout();
  }  
  
  private void buildLayout() {

    String overviewText = 
      "If an item has been changed both locally and in the data being merged, the settings here control "
      + "which version will take precedence."
    ;

    String textLine1 = overviewText
    ;
    
    String textLine2 = "";  
    
    JTextArea mainText = new JTextArea(textLine1 + textLine2);

    Insets labelInsets = new Insets(2, 5, 2, 5);
    mainText.setMargin(labelInsets);
    mainText.setLineWrap(true);
    mainText.setWrapStyleWord(true);
    mainText.setEditable(false);
    //Use the default label font.
    JLabel sample = new JLabel();
    // Takes the font from a freshly created JLabel so the read-only text area looks like ordinary
    // label text instead of using the text-area font.
    mainText.setFont(sample.getFont());
    
    
    JPanel introPanel = new JPanel(new BorderLayout());
    introPanel.setBorder(new EmptyBorder(1, 50, 20, 50));
    introPanel.add(mainText, BorderLayout.NORTH);
	  // Copying the panel background makes the non-editable text area blend in rather than
	  // appearing as an input box.
	  mainText.setBackground(introPanel.getBackground());
    


	 // This checkbox maps to settings.matchProjectsByNameAndClient in both loadFromSettings and
	 // applySelections.
	 matchByNameBox = new JCheckBox("Single-user mode (incoming projects will be combined with local projects when name and client match)");
	JLabel singleUserText = new JLabel("This box should not be checked if you are merging data from more than one user.");
	JPanel matchByNamePanel = new JPanel(new BorderLayout()); 

	matchByNamePanel.add(matchByNameBox, BorderLayout.NORTH);
	matchByNamePanel.add(singleUserText, BorderLayout.CENTER);
	JPanel leftPanel = new JPanel(new BorderLayout());
	leftPanel.setBorder(new EmptyBorder(15, 0, 20, 0));
	leftPanel.add(matchByNamePanel, BorderLayout.WEST);




	    JPanel northPanel = new JPanel(new BorderLayout());
	    northPanel.add(introPanel, BorderLayout.CENTER);

	    // One grid column per source panel: 2 columns (PicoTrak, file), or 3 when the server is
	    // enabled and the upload panel is added. Rows are 0, so GridLayout derives them; with 3
	    // panels and 3 columns that is a single row.
	    int gridcols = 2;
	    if (settings.isServerEnabled()) {
	      gridcols = 3;
	    }
	    JPanel tabPanel = new JPanel(new GridLayout(0, gridcols, 20, 0));
	    tabPanel.add(buildPicoTrakPanel());
	    tabPanel.add(buildFilePanel());
	    if (settings.isServerEnabled()) {
	      tabPanel.add(buildUploadPanel());
	    }

	    // Layout of the main panel: intro text on top, the source columns in the middle and the
	    // single-user checkbox underneath.
	    JPanel mainPanel = new JPanel(new BorderLayout());
	    mainPanel.add(northPanel, BorderLayout.NORTH);

	    mainPanel.add(tabPanel, BorderLayout.CENTER);
	    mainPanel.add(leftPanel, BorderLayout.SOUTH);


	// Placing mainPanel WEST inside topPanel, and topPanel NORTH in this panel, keeps the content
	// at its preferred size instead of stretching it to fill the window.
	JPanel topPanel = new JPanel(new BorderLayout());
    topPanel.add(mainPanel, BorderLayout.WEST);
    

    setLayout(new BorderLayout());
    setBorder(new EmptyBorder(5, 5, 5, 5));
    add(topPanel, BorderLayout.NORTH);
    
    // Must run last, because it sets every radio button and the checkbox, which exist only after
    // the build methods above have run.
    loadFromSettings();

  }
  
  /**
   * Groups two buttons so that selecting one deselects the other, and lays them side by side under
   * a titled, padded border carrying the field name.
   */
  private JPanel createRadioRow(String name, JRadioButton option1, 
      JRadioButton option2) {

    ButtonGroup bgroup = new ButtonGroup();
    bgroup.add(option1);
    bgroup.add(option2);
    
    int cols = 2;
    JPanel buttonPanel = new JPanel(new GridLayout(0, cols));
    buttonPanel.setBorder(AppUtils.createTitledPaddedBorder(
        name, 0, 10, 0, 10));
    buttonPanel.add(option1); 
    buttonPanel.add(option2);

    return buttonPanel;
  }  
  
  /**
   * The PicoTrak column has no "Is Billable" pair; correspondingly, the settings only have
   * mergePdbLocal* flags for client name, project name, duration, is-billed and note.
   */
  private JPanel buildPicoTrakPanel() {

    clntNameLocal = new JRadioButton("Local");
    clntNamePicoTrak = new JRadioButton("PicoTrak");
    JPanel clntNamePanel = createRadioRow("Client Name", clntNameLocal, clntNamePicoTrak);
    
    projNameLocal = new JRadioButton("Local");
    projNamePicoTrak = new JRadioButton("PicoTrak");
    JPanel projNamePanel = createRadioRow("Project Name", projNameLocal, projNamePicoTrak);

    timeLocal = new JRadioButton("Local");
    timePicoTrak = new JRadioButton("PicoTrak");
    JPanel timePanel = createRadioRow("Time", timeLocal, timePicoTrak);

    JPanel allButtonsPanel = new JPanel();
    isBilledLocal = new JRadioButton("Local");
    isBilledPicoTrak = new JRadioButton("PicoTrak");
    JPanel billPanel = createRadioRow("Is Billed", isBilledLocal, isBilledPicoTrak);

    noteLocal = new JRadioButton("Local");
    noteRemote = new JRadioButton("PicoTrak");
    JPanel notePanel = createRadioRow("Note", noteLocal, noteRemote);
    
    // A single-column grid stacks the pairs vertically, one row per field, each row the same
    // height.
    JPanel allOptions = new JPanel(new GridLayout(0,1));
    allOptions.setBorder(AppUtils.createTitledPaddedBorder("Merging PicoTrak Database", 0, 10, 10, 10));
    allOptions.add(clntNamePanel);
    allOptions.add(projNamePanel);  
    allOptions.add(timePanel);
    allOptions.add(allButtonsPanel);
    allOptions.add(billPanel);    
    allOptions.add(notePanel);   
    return allOptions;
  }
  
  private JPanel buildFilePanel() {

    fileClntNameLocal = new JRadioButton("Local");
    fileClntNameFile = new JRadioButton("File");
    JPanel fileClntNamePanel = createRadioRow("Client Name", fileClntNameLocal, fileClntNameFile);
    
    fileProjNameLocal = new JRadioButton("Local");
    fileProjNameFile = new JRadioButton("File");
    JPanel fileProjNamePanel = createRadioRow("Project Name", fileProjNameLocal, fileProjNameFile);
    
    fileTimeLocal = new JRadioButton("Local");
    fileTimeFile = new JRadioButton("File");
    JPanel fileTimePanel = createRadioRow("Time", fileTimeLocal, fileTimeFile);
    
    isBillableLocal = new JRadioButton("Local");
    isBillableFile = new JRadioButton("File");
    JPanel isBillablePanel = createRadioRow("Is Billable", isBillableLocal, isBillableFile);

    fileIsBilledLocal = new JRadioButton("Local");
    fileIsBilledFile = new JRadioButton("File");
    JPanel isBilledPanel = createRadioRow("Is Billed", fileIsBilledLocal, fileIsBilledFile);
    
    fileNoteLocal = new JRadioButton("Local");
    fileNoteFile = new JRadioButton("File");
    JPanel noteFilePanel = createRadioRow("Note", fileNoteLocal, fileNoteFile);
    
    JPanel allFileOptions = new JPanel(new GridLayout(0,1));    
    allFileOptions.setBorder(AppUtils.createTitledPaddedBorder("Merging from InerTrak File", 0, 10, 10, 10));
    
    allFileOptions.add(fileClntNamePanel);
    allFileOptions.add(fileProjNamePanel); 
    allFileOptions.add(fileTimePanel);
    allFileOptions.add(isBillablePanel);
    allFileOptions.add(isBilledPanel);    
    allFileOptions.add(noteFilePanel);     
    return allFileOptions;
  }
  
  private JPanel buildUploadPanel() {

    uploadClntLocal = new JRadioButton("Local");
    uploadClntUploaded = new JRadioButton("Uploaded");
    JPanel clntUpPanel = createRadioRow("Client Name", uploadClntLocal, uploadClntUploaded);
    
    uploadProjNameLocal = new JRadioButton("Local");
    uploadProjNameUploaded = new JRadioButton("Uploaded");
    JPanel uploadProjPanel = createRadioRow("Project Name", uploadProjNameLocal, uploadProjNameUploaded);

    uploadTimeLocal = new JRadioButton("Local");
    uploadTimeUploaded = new JRadioButton("Uploaded");
    JPanel uploadTimePanel = createRadioRow("Time", uploadTimeLocal, uploadTimeUploaded);

    uploadIsBillableLocal = new JRadioButton("Local");
    uploadIsBillableUploaded = new JRadioButton("Uploaded");    
    JPanel uploadIsBillablePanel = createRadioRow("Is Billable", uploadIsBillableLocal, uploadIsBillableUploaded);
    
    uploadIsBilledLocal = new JRadioButton("Local");
    uploadIsBilledUploaded = new JRadioButton("Uploaded");
    JPanel uploadIsBilledPanel = createRadioRow("Is Billed", uploadIsBilledLocal, uploadIsBilledUploaded);

    uploadNoteLocal = new JRadioButton("Local");
    uploadNoteUploaded = new JRadioButton("Uploaded");
    JPanel uploadNotePanel = createRadioRow("Note", uploadNoteLocal, uploadNoteUploaded);
    
    JPanel uploadOptions = new JPanel(new GridLayout(0,1));    
    uploadOptions.setBorder(AppUtils.createTitledPaddedBorder("Merging from Upload", 0, 10, 10, 10));
    
    uploadOptions.add(clntUpPanel);
    uploadOptions.add(uploadProjPanel); 
    uploadOptions.add(uploadTimePanel);
    uploadOptions.add(uploadIsBillablePanel);
    uploadOptions.add(uploadIsBilledPanel);    
    uploadOptions.add(uploadNotePanel);     
    return uploadOptions;
  }  
  
  /**
   * For each pair, the Local button gets the setting and the other button its negation. Within a
   * ButtonGroup a call that passes false does not clear a selection, so the call that passes true
   * decides which button ends up selected. Example: mergePdbLocalDuration false leaves
   * timePicoTrak selected.
   */
  private void loadFromSettings() {
    matchByNameBox.setSelected(settings.matchProjectsByNameAndClient);
    clntNameLocal.setSelected(settings.mergePdbLocalClntName);
    clntNamePicoTrak.setSelected(!settings.mergePdbLocalClntName);
    projNameLocal.setSelected(settings.mergePdbLocalProjName);
    projNamePicoTrak.setSelected(!settings.mergePdbLocalProjName);
    timeLocal.setSelected(settings.mergePdbLocalDuration);
    timePicoTrak.setSelected(!settings.mergePdbLocalDuration);
    isBilledLocal.setSelected(settings.mergePdbLocalIsBilled);
    isBilledPicoTrak.setSelected(!settings.mergePdbLocalIsBilled);
    noteLocal.setSelected(settings.mergePdbLocalNote);
    noteRemote.setSelected(!settings.mergePdbLocalNote);
    
    fileClntNameLocal.setSelected(settings.mergeFileLocalClntName);
    fileClntNameFile.setSelected(!settings.mergeFileLocalClntName);
    fileProjNameLocal.setSelected(settings.mergeFileLocalProjName);
    fileProjNameFile.setSelected(!settings.mergeFileLocalProjName);
    fileTimeLocal.setSelected(settings.mergeFileLocalDuration);
    fileTimeFile.setSelected(!settings.mergeFileLocalDuration);
    isBillableLocal.setSelected(settings.mergeFileLocalIsBillable);
    isBillableFile.setSelected(!settings.mergeFileLocalIsBillable);
    fileIsBilledLocal.setSelected(settings.mergeFileLocalIsBilled);
    fileIsBilledFile.setSelected(!settings.mergeFileLocalIsBilled);
    fileNoteLocal.setSelected(settings.mergeFileLocalNote);
    fileNoteFile.setSelected(!settings.mergeFileLocalNote);

    // Same guard as in buildLayout, since the upload buttons do not exist without the server
    // option.
    if (settings.isServerEnabled()) {
      uploadClntLocal.setSelected(settings.mergeUploadLocalClntName);
      uploadClntUploaded.setSelected(!settings.mergeUploadLocalClntName);
      uploadProjNameLocal.setSelected(settings.mergeUploadLocalProjName);
      uploadProjNameUploaded.setSelected(!settings.mergeUploadLocalProjName);
      uploadTimeLocal.setSelected(settings.mergeUploadLocalDuration);
      uploadTimeUploaded.setSelected(!settings.mergeUploadLocalDuration);
      uploadIsBillableLocal.setSelected(settings.mergeUploadLocalIsBillable);
      uploadIsBillableUploaded.setSelected(!settings.mergeUploadLocalIsBillable);
      uploadIsBilledLocal.setSelected(settings.mergeUploadLocalIsBilled);
      uploadIsBilledUploaded.setSelected(!settings.mergeUploadLocalIsBilled);
      uploadNoteLocal.setSelected(settings.mergeUploadLocalNote);
      uploadNoteUploaded.setSelected(!settings.mergeUploadLocalNote);
    }
  }

  /**
   * Gets the current values from the UI and sets the properties so that
   * they can be saved to disk.
   */
  void applySelections() {
    // Reads only the Local side of each pair. Because the pair is grouped, an unselected Local
    // button means the incoming source (PicoTrak, File or Uploaded) wins.
    settings.matchProjectsByNameAndClient = matchByNameBox.isSelected();
    settings.mergePdbLocalClntName = clntNameLocal.isSelected();
    settings.mergePdbLocalProjName = projNameLocal.isSelected();
    settings.mergePdbLocalDuration = timeLocal.isSelected();
    settings.mergePdbLocalIsBilled = isBilledLocal.isSelected();
    settings.mergePdbLocalNote = noteLocal.isSelected();

    settings.mergeFileLocalClntName = fileClntNameLocal.isSelected();
    settings.mergeFileLocalProjName = fileProjNameLocal.isSelected();
    settings.mergeFileLocalDuration = fileTimeLocal.isSelected();
    settings.mergeFileLocalIsBillable = isBillableLocal.isSelected();
    settings.mergeFileLocalIsBilled = fileIsBilledLocal.isSelected();
    settings.mergeFileLocalNote = fileNoteLocal.isSelected();
    
    if (settings.isServerEnabled()) {
      settings.mergeUploadLocalClntName = uploadClntLocal.isSelected();
      settings.mergeUploadLocalProjName = uploadProjNameLocal.isSelected();
      settings.mergeUploadLocalDuration = uploadTimeLocal.isSelected();
      settings.mergeUploadLocalIsBillable = uploadIsBillableLocal.isSelected();
      settings.mergeUploadLocalIsBilled = uploadIsBilledLocal.isSelected();
      settings.mergeUploadLocalNote = uploadNoteLocal.isSelected();
    }
  }
  
  /**
   * Runs when the user leaves this tab. Any Throwable from writing the settings or from
   * displayChanged is logged instead of escaping the change listener.
   */
  private void saveAndNotify() {
    try {
      applySelections();
      appState.displayChanged();
    } catch (Throwable exc) {
      InerTrak.logMajorError(exc, "MPP.dA", this);
    }
  }
  
  /**
   * Lets a caller capture selections made on the currently visible tab without waiting for a tab
   * switch. Unlike saveAndNotify, it does not call displayChanged and does nothing while the panel
   * is inactive.
   */
  void saveIfActive() {
    if (panelActive) {
      applySelections();
    }
  }  
  
  /**
   * The panel becomes active when it is the selected tab, and saves once when the selection moves
   * away from it. Example: moving from this tab to another sets panelActive false and saves;
   * switching between two other tabs does nothing, because panelActive is already false.
   */
  private void onTabSelected(JTabbedPane tabbedPane) {
    if (tabbedPane.getSelectedComponent().equals(this)) {
      // this panel just became active
      panelActive = true;
    } else { // no longer active
      if (panelActive) {
        panelActive = false;
        saveAndNotify();
      }
    }    
  }

  /**
   * Only JTabbedPane sources are handled; change events from any other source are ignored.
   */
  public void stateChanged(ChangeEvent e) {
    Object source = e.getSource();
    if (source instanceof JTabbedPane) {
      onTabSelected((JTabbedPane) source);
    }
    // ignore change to other sources
  }  
}

package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
   Here's where we put all the code that is ordinarily visible within the "Customize" dialog.
 */

final class PrefsCustomizePanel extends JPanel implements ChangeListener 
{
	private JTextField    tfClntMoniker;
	private JTextField    tfProjMoniker;

	// Have we clicked on the "Customize" tab yet?  (We want to know if we're really showing) 
	private boolean isActive = false;

    private final static int[] FONT_SIZES = { 8, 9, 10, 11, 12, 14, 16 };
    private JComboBox        cmFontNames;
    private JComboBox        cmFontSizes;
    private JLabel           lExampleText;	// set to sample text to be displayed  w/font selected above
    private Font []          allFonts = null;	// set when tab clicked, once only

    private TimeTrackerData ttData;
    private TimeTrackerProperties ttProps;

    PrefsCustomizePanel(MainFrame parentFrame, TimeTrackerData ttData)
    {
    	this.ttData = ttData;
    	ttProps = ttData.getProperties();
    	initComponents();
    }

    private void initComponents()
    {
 	   // message area
	   String msg = "Here you can change the terms that are used throughout the program to designate the two types of entities. ";
	   msg += "The default terms are \"Client\" for the top level and \"Project\" for the second level. ";
	   msg += "\n\nYou must quit " + InerTrak.APPLICATION_NAME + " and relaunch it before the name changes will take effect.";

	   JTextArea msgArea = new JTextArea(msg);
	   msgArea.setMargin(new Insets(2, 5, 2, 5));
	   msgArea.setLineWrap(true);
	   msgArea.setWrapStyleWord(true);
	   msgArea.setEditable(false);
	   msgArea.setFont(new JLabel().getFont());	// use default font in case set otherwise

	   JPanel msgPanel = new JPanel(new BorderLayout());
	   msgPanel.setBorder(new EmptyBorder(1, 50, 20, 50));	// top, left, bottom, right
	   msgPanel.add(msgArea, BorderLayout.NORTH);
	   msgArea.setBackground(msgPanel.getBackground());	// text area blends in with the panel background

	   // panel to hold moniker fields
	   tfClntMoniker = new JTextField(15);
	   tfClntMoniker.setFont(InerTrak.FIELD_FONT);
	   JLabel lClntLimit = new JLabel(" (15 character limit)");
	   lClntLimit.setFont(InerTrak.TABLE_FONT);
	   lClntLimit.setForeground(Color.black);
	   JPanel innerClntMonikerPanel = new JPanel(new BorderLayout());
	   innerClntMonikerPanel.add(tfClntMoniker, BorderLayout.WEST);
	   innerClntMonikerPanel.add(lClntLimit, BorderLayout.CENTER);
	   JPanel leftClntMonikerPanel = new JPanel(new GridLayout(0, 1));
	   leftClntMonikerPanel.add(innerClntMonikerPanel);
	   // The empty label adds a second grid row of equal height, so the field takes only the top
	   // half.
	   leftClntMonikerPanel.add(new JLabel());
	   JPanel clntMonikerPanel = new JPanel(new BorderLayout());
	   clntMonikerPanel.setBorder(Utils.newTitledBorder("Top Level Designation (Default is \"Client\")", 5, 10, 5, 10));	// top, left, bottom, right
	   clntMonikerPanel.add(leftClntMonikerPanel, BorderLayout.WEST);

	   tfProjMoniker = new JTextField(15);
	   tfProjMoniker.setFont(InerTrak.FIELD_FONT);
	   JLabel lProjLimit = new JLabel(" (15 character limit)");
	   lProjLimit.setFont(InerTrak.TABLE_FONT);
	   lProjLimit.setForeground(Color.black); 
	   JPanel innerProjMonikerPanel = new JPanel(new BorderLayout());
	   innerProjMonikerPanel.add(tfProjMoniker, BorderLayout.WEST);
	   innerProjMonikerPanel.add(lProjLimit, BorderLayout.CENTER);
	   JPanel leftProjMonikerPanel = new JPanel(new GridLayout(0, 1));
	   leftProjMonikerPanel.add(innerProjMonikerPanel);
	   leftProjMonikerPanel.add(new JLabel());
	   JPanel projMonikerPanel = new JPanel(new BorderLayout());
	   projMonikerPanel.setBorder(Utils.newTitledBorder("Second Level Designation (Default is \"Project\")", 5, 10, 5, 10));	// top, left, bottom, right
	   projMonikerPanel.add(leftProjMonikerPanel, BorderLayout.WEST);

	   // button panel
	   JButton bApply = new JButton("Apply");
	   bApply.addActionListener(applyListener);
	   JButton bRestoreDefaults = new JButton("Restore Defaults");
	   bRestoreDefaults.addActionListener(restoreDefaultsListener);
	   JPanel buttonPanel = new JPanel(new FlowLayout());
	   buttonPanel.add(bApply);
	   buttonPanel.add(bRestoreDefaults);

	   // the two term panels side by side
	   JPanel innerNamePanel = new JPanel(new GridLayout(0, 2, 10, 10));	// rows, columns, hgap, vgap
	   innerNamePanel.add(clntMonikerPanel);
	   innerNamePanel.add(projMonikerPanel);
	   JPanel namePanel = new JPanel(new BorderLayout());
	   namePanel.add(msgPanel, BorderLayout.NORTH);
	   namePanel.add(innerNamePanel, BorderLayout.CENTER);
	   namePanel.add(buttonPanel, BorderLayout.SOUTH);
	   namePanel.setBorder(Utils.newTitledBorder("Terms", 5, 10, 5, 10));	// top, left, bottom, right

	   // panel to hold font choices; font names are filled in when the tab is first shown
	   cmFontNames = new JComboBox();
	   cmFontNames.setMaximumRowCount(20);
	   // The listener is attached while the combo is still empty. handleTabChange detaches it
	   // while it adds the font names.
	   cmFontNames.addItemListener(fontChangeListener);

	   int curFontSize = ttProps.getUserTableFont().getSize();

	   cmFontSizes = new JComboBox();
	   for (int idx = 0; idx < FONT_SIZES.length; idx++) {
		   cmFontSizes.addItem("" + FONT_SIZES[idx]);
		   if (curFontSize == FONT_SIZES[idx])
			   cmFontSizes.setSelectedIndex(idx);
	   }
	   // Added after the loop so selecting the current size does not fire the listener. If the
	   // current size is not in FONT_SIZES, the first item added stays selected, so 8 is shown and
	   // the selected index is never -1.
	   cmFontSizes.addItemListener(fontChangeListener);

	   JPanel fontNameSizePanel = new JPanel(new FlowLayout());
	   fontNameSizePanel.add(cmFontNames);
	   fontNameSizePanel.add(cmFontSizes);

	   lExampleText = new JLabel(" The quick brown fox jumps over the lazy dog");
	   lExampleText.setBackground(Color.white);
	   lExampleText.setForeground(Color.black);
	   // A JLabel paints its white background only when it is opaque.
	   lExampleText.setOpaque(true);
	   lExampleText.setFont(ttProps.getUserTableFont());

	   JPanel innerFontPanel = new JPanel(new BorderLayout());
	   innerFontPanel.add(fontNameSizePanel, BorderLayout.WEST);
	   innerFontPanel.add(lExampleText, BorderLayout.CENTER);
	   JPanel fontPanel = new JPanel(new BorderLayout());
	   fontPanel.add(innerFontPanel, BorderLayout.NORTH);
	   fontPanel.setBorder(Utils.newTitledBorder("Font", 10, 10, 20, 10));	// top, left, bottom, right

	   // layout the entire dialog
	   JPanel mainPanel = new JPanel();
	   mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
	   mainPanel.add(namePanel);
	   mainPanel.add(Box.createRigidArea(new Dimension(0, 20)));
	   mainPanel.add(fontPanel);

	   setLayout(new BorderLayout());
	   setBorder(new EmptyBorder(20, 10, 0, 10));	// top, left, bottom, right
	   add(mainPanel, BorderLayout.NORTH);

	   // The fields are filled from the properties last, once all components exist.
	   setDialogFromProperties();
   }

   private void setDialogFromProperties()
   {
	   tfClntMoniker.setText(ttProps.clntMoniker);
	   tfProjMoniker.setText(ttProps.projMoniker);
   }

   /**
    * This only resets the fields; the properties change when Apply is pressed.
    */
   private void restoreDefaults()
   {
	   tfClntMoniker.setText("Client");
	   tfProjMoniker.setText("Project");
   }

   private void doApply()
   {
	   String newClnt = tfClntMoniker.getText();
	   // An empty field leaves the stored term unchanged. Text longer than 15 characters is cut to
	   // the first 15 and written back into the field.
	   if (newClnt.length() > 0) {
		   if (newClnt.length() > 15) {
			   newClnt = newClnt.substring(0, 15);
			   tfClntMoniker.setText(newClnt);
		   }
		   ttProps.clntMoniker = newClnt;
	   }

	   String newProj = tfProjMoniker.getText();
	   if (newProj.length() > 0) {
		   if (newProj.length() > 15) {
			   newProj = newProj.substring(0, 15);
			   tfProjMoniker.setText(newProj);
		   }
		   ttProps.projMoniker = newProj;
	   }

	   String msg = "You must quit and relaunch the program\n"
		+ "in order for your changes to take effect.\n"
		+ "Your data will be automatically\n"
		+ "saved if you select \"Quit Now\".";

	   // put up message telling user to quit and relaunch
	   Object[] buttonStrings = {"OK", "Quit Now"};
	   int retVal = JOptionPane.showOptionDialog(this, msg, "Relaunch Required",
	 		JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
	 		null, buttonStrings, buttonStrings[0]);

	   // Index 1 is "Quit Now". Closing the dialog returns -1, which is treated like "OK".
	   if (retVal == 1)
		   MainFrame.exitProgram();
   }

   /**
    * Errors from apply are logged so they do not escape the Swing event handler.
    */
   private ActionListener applyListener = new ActionListener()
   {
	   public void actionPerformed(ActionEvent e)
	   {
		   try {
			   doApply();
		   }
		   catch (Throwable th) {
			   InerTrak.logMajorError(th, "CP.aL", PrefsCustomizePanel.this);
		   }
	   }
   };

   private ActionListener restoreDefaultsListener = new ActionListener()
   {
	   public void actionPerformed(ActionEvent e)
	   {
		   try {
			   restoreDefaults();
		   }
		   catch (Throwable th) {
			   InerTrak.logMajorError(th, "CP.rDL", PrefsCustomizePanel.this);
		   }
	   }
   };

   private ItemListener fontChangeListener = new ItemListener()
   {
	   public void itemStateChanged(ItemEvent e) 
       {
	 	   try {
	 		   // cmFontSizes holds FONT_SIZES in the same order, and cmFontNames holds allFonts in
	 		   // the same order, so both indexes map directly.
	 		   ttProps.setUserTableFont(allFonts[cmFontNames.getSelectedIndex()], FONT_SIZES[cmFontSizes.getSelectedIndex()]);
	 		   // if we change the font update the font metrics as well
	 		   ttProps.setUserTableFontMetrics(getFontMetrics(ttProps.getUserTableFont()));
	 		   lExampleText.setFont(ttProps.getUserTableFont());
               lExampleText.repaint();
	 	   }
	 	   catch (Throwable th) {
	 		   InerTrak.logMajorError(th, "CP.fCL", PrefsCustomizePanel.this);
	 	   }
       }
   };

   private void handleTabChange(JTabbedPane tabbedPane)
   {
	  if (tabbedPane.getSelectedComponent().equals(this)) {
		  // Fonts are listed only once, the first time this tab is selected, under a wait cursor.
		  if (allFonts == null) {
			  // this is the first time we've clicked on this tab so populate the combo box with the system font names
			  MainFrame.setWaitCursor();
			  try {
				  GraphicsEnvironment  gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
				  // fontChangeListener is detached while the names are added, so adding the first
				  // name, which selects it, does not change the table font.
				  allFonts = gEnv.getAllFonts();
				  cmFontNames.removeItemListener(fontChangeListener);
				  String curTableFontName = ttProps.getUserTableFont().getFontName();
				  for (int idx = 0; idx < allFonts.length; idx++) {
					  String thisFontName = allFonts[idx].getFontName();
					  // allFonts and cmFontNames are kept in the same order, so a combo index
					  // picks the matching Font. Selection changes made here are not applied to
					  // the table font; if the current name is not found the first font is only
					  // shown.
					  cmFontNames.addItem(thisFontName);
					  if (curTableFontName.equals(thisFontName))
						  cmFontNames.setSelectedIndex(idx);
				  }
			  }
			  finally {
				  // The listener and the normal cursor are restored even if listing the fonts throws.
				  cmFontNames.addItemListener(fontChangeListener);
				  MainFrame.setDefaultCursor();
			  }
		  }
		  isActive = true;
	  }
	  else if (isActive) {
		  isActive = false;
	  }
   }

   public void stateChanged(ChangeEvent evt)
   {
	   Object obj = evt.getSource();

	   if (obj instanceof JTabbedPane)
		   handleTabChange((JTabbedPane) obj);
   }
}

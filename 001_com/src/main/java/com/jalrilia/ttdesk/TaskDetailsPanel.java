/*
 * Swing panel for the selected project: a tab pane with the date list and expenses panels above
 * two note areas, one for the project and one for the selected date or expense item.
 * layoutComponents builds the borders, tabs and note areas that the other methods use, so it has
 * to run before them. showTask loads a project into both sub-panels and the project note. Document
 * listeners write each edit back: project-note text to the selected ProjectInfo, item-note text to
 * whichever tab's panel is showing. Switching tabs retitles the item note and asks the now visible
 * panel to show its selection's note.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TaskDetailsPanel extends DetailsPanel
									implements ChangeListener
	{

	private TitledBorder detailsBorder;
	private ProjectListPanel taskContainer;
	private DateDetailsPanel dateListPanel;
	private ExpensesPanel expenseListPanel;
	private JTabbedPane tabs;
	private JPanel notesPanel;
	private JTextArea projectNoteArea;
	private JTextArea dateNoteArea;
	
	private TitledBorder dateNoteBorder;
	private TimeTrackerData projectStore;
	private TimeTrackerProperties properties;
	private ProjectInfo selectedTask;
	
	/**
	 * These indexes match the order of the addTab calls in layoutComponents.
	 */
	static final int DATE_TAB = 0;
	static final int EXPENSE_TAB = 1;
		
		
	static final int DEFAULT_TAB = 0;
	static final int ITEM_TAB = 1;
	
	/**
	 * Writes edits of the project note back to the selected project.
	 */
	private class NoteDocumentListener implements DocumentListener
		{
		public void insertUpdate( DocumentEvent e )
			{
			if (selectedTask != null)
				selectedTask.setNoteText(getProjectNote());
			}

		/**
		 * Only forwards when the area is editable: clearNotes makes it read-only before emptying
		 * it, so clearing the view does not wipe the project's stored note.
		 */
		public void removeUpdate(DocumentEvent e)
			{
			if ((selectedTask != null) && (projectNoteArea.isEditable()))
				selectedTask.setNoteText(getProjectNote());
			}
	
		public void changedUpdate(DocumentEvent e)
			{
			if (selectedTask != null)
				selectedTask.setNoteText(getProjectNote());
			}
		}

	private NoteDocumentListener projectNoteListener = new NoteDocumentListener();
	
	/**
	 * Writes edits of the item note back to the panel of the selected tab.
	 */
	private class ItemNoteDocumentListener implements DocumentListener
		{
		public void insertUpdate( DocumentEvent e )
			{
			if (tabs.getSelectedIndex() == DATE_TAB)
				dateListPanel.setItemNoteText(getDateNote());
			else
				expenseListPanel.setItemNoteText(getDateNote());
			}

		/**
		 * Same editable guard as the project note, so emptying a read-only item note is not pushed
		 * into the date or expense panel.
		 */
		public void removeUpdate(DocumentEvent e)
			{
			if ((dateNoteArea.isEditable()) )
				if (tabs.getSelectedIndex() == DATE_TAB)
					dateListPanel.setItemNoteText(getDateNote());
				else
					expenseListPanel.setItemNoteText(getDateNote());

			}

	
		public void changedUpdate(DocumentEvent e)
			{
			if (tabs.getSelectedIndex() == DATE_TAB)
				dateListPanel.setItemNoteText(getDateNote());
			else
				expenseListPanel.setItemNoteText(getDateNote());			
			}
		}


	private ItemNoteDocumentListener dateNoteListener = new ItemNoteDocumentListener();

	/**
	 * The sub-panels are created here, but their components are built only in layoutComponents.
	 */
	TaskDetailsPanel( JFrame f, ProjectListPanel taskLists, TimeTrackerData projectPeer)
		{
		projectStore = projectPeer; 
		properties = projectStore.getProperties();
		taskContainer = taskLists;
		dateListPanel = new DateDetailsPanel( f, this, projectPeer );
		expenseListPanel = new ExpensesPanel( f, this, projectPeer );
		}

	void layoutComponents()
		{
		GridBagHelper helper;

		detailsBorder = AppUtils.createTitledBorderWithFont(
					properties.projMoniker
					+" Details",
					properties.getUserHeaderFont());
					
		setBorder( detailsBorder );
		dateListPanel.initComponents();
		
		expenseListPanel.initComponents();
		
		tabs = new JTabbedPane();
		tabs.addTab("Date List", dateListPanel);
		tabs.addTab("Expenses", expenseListPanel);
		tabs.addChangeListener(this);
		
		//Build the notes 
		JScrollPane scroll;
		JTextArea ta;
		JPanel p;
		JPanel datePanel;
		        
		ta = null;
		// Starts read-only; setProjectNote makes it editable once a project's note is loaded.
		projectNoteArea = ta = new JTextArea( 8, 10 );
		ta.getDocument().addDocumentListener(projectNoteListener);
		ta.setBackground(Color.white);
		ta.setEditable(false);
		ta.setMargin(new Insets(1,1,1,1));
		ta.setFont(properties.getUserTableFont());
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		

		scroll = new JScrollPane(ta);
	    scroll.setVerticalScrollBarPolicy(
	            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		p = new JPanel( new BorderLayout() );
		p.add( scroll, BorderLayout.CENTER );
				
		p.setBorder( AppUtils.createTitledBorderWithFont(properties.projMoniker+" Note", properties.getUserHeaderFont()) );
		
		ta = dateNoteArea = new JTextArea( 8, 10 );
		ta.getDocument().addDocumentListener(dateNoteListener);
		ta.setBackground(Color.white);
		ta.setEditable(false);
		ta.setMargin(new Insets(1,1,1,1));
		ta.setFont(properties.getUserTableFont());
		ta.setLineWrap(true);
		ta.setWrapStyleWord(true);
		

		scroll = new JScrollPane(ta);
	    scroll.setVerticalScrollBarPolicy(
	            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

		datePanel = new JPanel( new BorderLayout() );
		datePanel.add( scroll, BorderLayout.CENTER );

		dateNoteBorder = AppUtils.createTitledBorderWithFont("Date Note", properties.getUserHeaderFont());
				
		datePanel.setBorder( dateNoteBorder );
		
		notesPanel = new JPanel( new GridLayout(1,2) );
		notesPanel.add(p);
		notesPanel.add(datePanel);
		
		helper = new GridBagHelper();
		setLayout( helper );
		// Tabs take 0.9 of the extra vertical space and the notes row 0.1.
		helper.addWeighted(this, tabs, 0, 0, 1d, 0.9 );
		helper.addWeighted( this, notesPanel, 0, 1, 1d, 0.1d );
		}

	
	boolean isDateTabSelected()
		{
		return tabs.getSelectedIndex() == DATE_TAB;
		}

	void showTask( int task )
		{ 		
		showTask( task, false );
		}

	/**
	 * A project that isn't found gets the generic title, and its note area is left as it was. The
	 * forceReload flag is passed on to both sub-panels.
	 */
	void showTask( int task, boolean forceReload )
		{
		selectedTask =  projectStore.getProjectInfo( task );
		if ( selectedTask == null )
			detailsBorder.setTitle(properties.projMoniker+" Details");
		else
			detailsBorder.setTitle(selectedTask.getProjectName());

		repaint();
		dateListPanel.setProject( task, forceReload );
		expenseListPanel.setProject( task, forceReload );
		if(selectedTask != null)
			setProjectNote(selectedTask.getNoteText());
		}

	/**
	 * Reads the list panel's current project, not the selectedTask field that showTask sets.
	 */
	ProjectInfo getSelectedTask()
		{
		return taskContainer.getCurProjectInfo();
		}

	String getProjectNote()
		{
		return projectNoteArea.getText();
		}
		
	String getDateNote()
		{
		return dateNoteArea.getText();
		}
	
	void onTaskUpdated( int i )
		{

		}

	/**
	 * The caret goes back to the start so long notes open at the top.
	 */
	void setProjectNote(String note)
		{
		projectNoteArea.setEditable(true);
		if (note == null)
			projectNoteArea.setText("");
		else
			{
			projectNoteArea.setText(note);
			projectNoteArea.setCaretPosition(0);
			}
		notesPanel.repaint();

		}

	/**
	 * With a null item name, the area is emptied and made read-only, and the title follows the
	 * active tab. Otherwise the text is replaced only when it differs. For example, note "abc"
	 * with "abc" already shown is left alone and the caret stays where it is, while an empty note
	 * over "abc" clears it.
	 */
	void setDateNote( String note, String itemName )
		{
		if ( itemName == null  )
			{
			dateNoteArea.setText( "" );
			dateNoteArea.setEditable(false);
			if(isDateTabSelected())
				dateNoteBorder.setTitle( "Date Note");
			else
				dateNoteBorder.setTitle( "Item Note");
			}
		else
			{
			dateNoteBorder.setTitle( "Note for " + itemName );
			dateNoteArea.setEditable(true);
			
			String currentNote = getDateNote();
			if (currentNote == null)
				currentNote = "";
				
			if ((note == null) || (note.length() == 0))
				{
				if (currentNote.length() > 0)
					dateNoteArea.setText("");
				}
			else if (!note.equals(currentNote))
				{
				dateNoteArea.setText(note);
				dateNoteArea.setCaretPosition(0);
				}
			}

		notesPanel.repaint();
		}

	void clearNotes()
		{
		dateNoteArea.setEditable(false);
		dateNoteArea.setText("");		

		projectNoteArea.setEditable(false);
		projectNoteArea.setText("");	
		
		
		notesPanel.repaint();
		}
	
	
	void resetDetails()
		{
		dateListPanel.clearTable();
		expenseListPanel.clearTable();
		detailsBorder.setTitle( properties.projMoniker+" Details" );
		repaint();
		}

	void refreshDateList()
		{
		dateListPanel.refreshTimeForTodaysInst();
		}


	void refreshFonts()
		{
		detailsBorder.setTitleFont( properties.getUserHeaderFont() );
		dateListPanel.setFontAgain();
		expenseListPanel.setFontAgain();
		dateNoteArea.setFont(properties.getUserTableFont());
		projectNoteArea.setFont(properties.getUserTableFont());
		}

		
	void refreshLists()
		{
		dateListPanel.saveMyColumnInfo();
		expenseListPanel.saveMyColumnInfo();
		}
		

		
	/**
	 * Any error during the switch is logged instead of being thrown back into the Swing event
	 * loop.
	 */
	public void stateChanged(ChangeEvent e)
		{
		try
			{
			if (e.getSource().equals(tabs))
				{
				// 	Switch to the other note.
				if (isDateTabSelected())
					{
					dateNoteBorder.setTitle( "Date Note");
					dateListPanel.showNoteTextForSelection();
					}
				else
					{
					dateNoteBorder.setTitle("Item Note");
					expenseListPanel.showNoteTextForSelection();
					}
				}
			}
		catch(Throwable t)
			{
			InerTrak.logMajorError(t, "DP.sC", this);
			}
		}
		
			// The date and expense panels call back under DetailsPanel's names.
	boolean isDatesTabActive()
		{
		return isDateTabSelected();
		}

	ProjectInfo getCurProjectInfo()
		{
		return getSelectedTask();
		}

	/**
	 * Callbacks from the date and expense panels land here and are routed to this panel's note
	 * methods.
	 */
	void setItemNoteText( String note, String itemName )
		{
		setDateNote( note, itemName );
		}

	void setNotesTabIndex( int i )
		{
		onTaskUpdated( i );
		}

	void clearInstanceSelection()
		{
		clearNotes();
		}
		}

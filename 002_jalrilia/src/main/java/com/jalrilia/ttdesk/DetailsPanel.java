/*
 * Builds the right side of the main window: a tabbed pane with a date list panel and an expenses
 * panel, above a row holding a project note area and an item note area. setProject looks up the
 * project, retitles the outer border, passes the index and force flag to both sub-panels, then
 * loads the project note. Two document listeners copy typed edits back: project note text goes to
 * curProjInfo, and item note text goes to the sub-panel whose tab is selected. The constructor
 * only creates the sub-panels, so initComponents must run before any method that touches the
 * borders, text areas or tabs.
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

/**
 * The details panel is the right side of
 * the main program window.
 * 
 */
public class DetailsPanel extends JPanel implements ChangeListener {
	/**
	 * Tab indexes to simplify things.
	 */
	final static int MAIN_TAB_DATES_INDEX = 0;
	/**
	 * Matches the order of addTab calls in initComponents: Date List at 0, Expenses at 1.
	 */
	final static int MAIN_TAB_EXPENSES_INDEX = 1;
	final static int NOTES_TAB_PROJECT_INDEX = 0;
	final static int NOTES_TAB_ITEM_INDEX = 1;
	private TitledBorder detailsTitleBorder;
	private ProjectListPanel parentProjectListPanel;
    private DateDetailsPanel dateDetailsPanel;
    private ExpensesPanel expensesPanel;
    private JTabbedPane datesExpensesPane;
	private JPanel tabbedNotesPane;
	private JTextArea taProjectNote;
	private JTextArea taDateNote;
	private TitledBorder dateNoteBorder;
	private TimeTrackerData ttData;
	private TimeTrackerProperties ttProps;
	/**
	 * Set on every setProject call; null when the index has no project, which stops
	 * ProjectNoteListener from writing.
	 */
	private ProjectInfo curProjInfo;
		
	/**
	 * Listener for Project Note changes.
	 */
	private class ProjectNoteListener implements DocumentListener {
		public void insertUpdate(DocumentEvent e) {
			if (curProjInfo != null) {
				curProjInfo.setNoteText(getProjectNoteText());
			}
		}
		public void removeUpdate(DocumentEvent e) {
			// The editable check means removals made while the area is read-only leave the
			// project's note untouched; inserts are only gated on a current project.
			if ((curProjInfo != null) && (taProjectNote.isEditable())) {
				curProjInfo.setNoteText(getProjectNoteText());
			}
		}
		public void changedUpdate(DocumentEvent e) {
			if (curProjInfo != null) {
				curProjInfo.setNoteText(getProjectNoteText());
			}
		}
	}
	private ProjectNoteListener taProjectNoteListener = new ProjectNoteListener();
	
	private class DateNoteListener implements DocumentListener {
		public void insertUpdate(DocumentEvent e) {
			// Any tab index other than the dates index, including -1, routes the note to the
			// expenses panel.
			if (datesExpensesPane.getSelectedIndex() == MAIN_TAB_DATES_INDEX) {
				dateDetailsPanel.setItemNoteText(getItemNoteText());
			} else {
				expensesPanel.setItemNoteText(getItemNoteText());
			}
		}
		public void removeUpdate(DocumentEvent e) {
			// Removals while the area is read-only are not pushed to a sub-panel;
			// clearInstanceSelection relies on this by going read-only before it clears.
			if (taDateNote.isEditable()) {
				if (datesExpensesPane.getSelectedIndex() == MAIN_TAB_DATES_INDEX) {
					dateDetailsPanel.setItemNoteText(getItemNoteText());
				} else {
					expensesPanel.setItemNoteText(getItemNoteText());
				}					
			}
		}
		public void changedUpdate(DocumentEvent e) {
			if (datesExpensesPane.getSelectedIndex() == MAIN_TAB_DATES_INDEX) {
				dateDetailsPanel.setItemNoteText(getItemNoteText());
			} else {
				expensesPanel.setItemNoteText(getItemNoteText());
			}			
		}
	}
	private DateNoteListener taDateNoteListener = new DateNoteListener();

	/** For a details panel that brings its own date and expense panels (TaskDetailsPanel). */
	DetailsPanel() {
	}
	
	/**
	 * Create, but do not init, the details panel.
	 * @param parentFrame parent frame of the main window
	 * @param projectListPanel subcomponent that has the project list
	 * @param timeTrackerData the program data
	 */
	DetailsPanel(JFrame parentFrame,
				 ProjectListPanel projectListPanel,
				 TimeTrackerData timeTrackerData) {
		ttData = timeTrackerData;
		ttProps = timeTrackerData.getProperties();
		parentProjectListPanel = projectListPanel;
		// Both sub-panels get this panel and the shared data, but stay uninitialized until
		// initComponents.
		dateDetailsPanel = new DateDetailsPanel(parentFrame, this, timeTrackerData);
		expensesPanel = new ExpensesPanel(parentFrame, this, timeTrackerData);
	}
	
	/**
	 * Initialize the components and lay out the panel..
	 */
	void initComponents() {
		detailsTitleBorder = Utils.newTitledBorder(ttProps.projMoniker + " Details", ttProps.getUserHeaderFont());
		setBorder(detailsTitleBorder);
		// Need to initComponents sub-components before we lay things out.
		dateDetailsPanel.initComponents();
		expensesPanel.initComponents();

		// Tab order fixes the index constants, and registering this panel as change listener
		// drives stateChanged on every tab switch.
		datesExpensesPane = new JTabbedPane();
		datesExpensesPane.addTab("Date List", dateDetailsPanel);
		datesExpensesPane.addTab("Expenses", expensesPanel);
		datesExpensesPane.addChangeListener(this);
		
		JPanel projectNotePanel = null;
		taProjectNote = new JTextArea(8,10);
		// The listener is attached before the area goes read-only; it stays read-only until
		// setProjectNoteText is first called.
		taProjectNote.getDocument().addDocumentListener(taProjectNoteListener);
		taProjectNote.setBackground(Color.white);
		taProjectNote.setEditable(false);
		taProjectNote.setMargin(new Insets(1,1,1,1));
		taProjectNote.setFont(ttProps.getUserTableFont());
		taProjectNote.setLineWrap(true);   
		taProjectNote.setWrapStyleWord(true);
		JScrollPane spProjectNote = new JScrollPane(taProjectNote); 
		spProjectNote.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		projectNotePanel = new JPanel(new BorderLayout());
		projectNotePanel.add(spProjectNote, BorderLayout.CENTER);
		TitledBorder projectNoteBorder = Utils.newTitledBorder(ttProps.projMoniker + " Note", ttProps.getUserHeaderFont());
		projectNotePanel.setBorder(projectNoteBorder);
		
		taDateNote = new JTextArea(8,10);
		// Read-only until setItemNoteText receives a non-null date name.
		taDateNote.getDocument().addDocumentListener(taDateNoteListener);
		taDateNote.setBackground(Color.white);
		taDateNote.setEditable(false);
		taDateNote.setMargin(new Insets(1,1,1,1));
		taDateNote.setFont(ttProps.getUserTableFont());
		taDateNote.setLineWrap(true);   
		taDateNote.setWrapStyleWord(true);
		JScrollPane spDateNote = new JScrollPane(taDateNote); 
		spDateNote.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		JPanel dateNotePanel = new JPanel(new BorderLayout());
		dateNotePanel.add(spDateNote, BorderLayout.CENTER);
		dateNoteBorder = Utils.newTitledBorder("Date Note", ttProps.getUserHeaderFont());
		dateNotePanel.setBorder(dateNoteBorder);
		// Despite its name, a one-row two-column grid: project note on the left, item note on the
		// right.
		tabbedNotesPane = new JPanel(new GridLayout(1,2));
		tabbedNotesPane.add(projectNotePanel);
		tabbedNotesPane.add(dateNotePanel);

		// now lay it all out
        GridBagLayout2 gridbag = new GridBagLayout2();
        setLayout(gridbag);
        gridbag.centered_gr(this, datesExpensesPane, 0, 0, 1.0, 0.9);
        gridbag.centered_gr(this, tabbedNotesPane , 0, 1, 1.0, 0.1);
	}
	
	/**
	 * Return true if the dates tab is active and false if the
	 * expenses tab is active. Note: we never return anything other
	 * than one of the two.
	 */
	boolean isDatesTabActive() {
		// Only index 0 counts as dates, so -1 (no tab selected) reads as the expenses tab.
		return (datesExpensesPane.getSelectedIndex() == MAIN_TAB_DATES_INDEX);
	}
	
	/**
	 * See setProject(int, boolean)
	 * @param which the project index
	 */
	void setProject(int which) {
		setProject(which, false);
	}
	
	/**
	 * Show the new project and reload the table.
	 * @param which +ve project index, or -ve for specials
	 * @param forceUpdate passed on to the sub-panels to force a refresh.
	 */
	void setProject(int which, boolean forceUpdate) {
		curProjInfo = ttData.getProjectInfo(which);
		if (curProjInfo == null) {
			// Falls back to the generic title; TitledBorder does not repaint itself, hence the
			// explicit repaint below.
			detailsTitleBorder.setTitle(ttProps.projMoniker + " Details");
		} else {
			detailsTitleBorder.setTitle(curProjInfo.getProjectName());
		}
		repaint();
		dateDetailsPanel.setProject(which, forceUpdate);
		expensesPanel.setProject(which, forceUpdate);
		// With no project the note area keeps its previous text and editable state.
		if (curProjInfo != null) {
			setProjectNoteText(curProjInfo.getNoteText());
		}
	}
	
	ProjectInfo getCurProjectInfo() {
		// Asks the project list panel rather than returning curProjInfo set by setProject.
		return parentProjectListPanel.getCurProjectInfo();
	}
	
	String getProjectNoteText() {
		return taProjectNote.getText();
	}
	
	String getItemNoteText() {
		return taDateNote.getText();
	}
	
	void setNotesTabIndex(int index) {
		;
	}
	
	void setProjectNoteText(String noteText) {
		// Editable is switched on before setText, so the remove and insert events setText fires
		// both pass the listener checks and store the text back into curProjInfo; a null note
		// therefore ends up stored as an empty string.
		taProjectNote.setEditable(true);
		if (noteText == null) {
			taProjectNote.setText("");
		} else {
			taProjectNote.setText(noteText);
			// Caret to the start so a long note shows from its first line instead of its end.
			taProjectNote.setCaretPosition(0);
		}
		tabbedNotesPane.repaint();
	}
	
	void setItemNoteText(String noteText, String dateName) {
		// A null date name means no item is selected: the area is cleared, made read-only, and
		// titled after the active tab.
		if (dateName == null) {
			taDateNote.setText("");
			taDateNote.setEditable(false);
			if (isDatesTabActive()) {
				dateNoteBorder.setTitle("Date Note");
			} else {
				dateNoteBorder.setTitle("Item Note");
			}
		} else {
			// For a dateName of X the title becomes "Note for X".
			dateNoteBorder.setTitle("Note for " + dateName);
			taDateNote.setEditable(true);
			String curTaNoteText = getItemNoteText();
			if (curTaNoteText == null) {
				curTaNoteText = "";
			}
			// setText is called only when the text really differs: a null or empty note clears a
			// non-empty area, and equal text is left alone, so no document events reach the
			// sub-panel and the caret stays put.
			if ((noteText == null) || (noteText.length() == 0)) {
				if (curTaNoteText.length() > 0) {
					taDateNote.setText("");
				}
			} else {
				if (!noteText.equals(curTaNoteText)) {
					taDateNote.setText(noteText);
					taDateNote.setCaretPosition(0);				
				}
			}
		}
		tabbedNotesPane.repaint();
	}
	
	void clearInstanceSelection() {
		// Read-only first, so the removal from the clear is not forwarded to a sub-panel by
		// DateNoteListener.
		taDateNote.setEditable(false);
		taDateNote.setText("");
		tabbedNotesPane.repaint();
	}
	
	/**
	 * Clear the table. This might happen if the new project doesn't
	 * exist.
	 */
	void clearTable() {
		// Only the tables and outer title are reset; both note areas keep their contents.
		dateDetailsPanel.clearTable();
		expensesPanel.clearTable();
		detailsTitleBorder.setTitle(ttProps.projMoniker + " Details");
		repaint();
	}
	
	void refreshTimeForTodaysInst() {
		// Only the date panel takes part; the expenses panel is not refreshed here.
		dateDetailsPanel.refreshTimeForTodaysInst();
	}
	
	void setFontAgain() {
		// Only the outer border is refreshed; the two note borders keep the header font set in
		// initComponents.
		detailsTitleBorder.setTitleFont(ttProps.getUserHeaderFont());
		dateDetailsPanel.setFontAgain();
		expensesPanel.setFontAgain();
		taDateNote.setFont(ttProps.getUserTableFont());
		taProjectNote.setFont(ttProps.getUserTableFont());
	}
	
	void saveMyColumnInfo() {
		dateDetailsPanel.saveMyColumnInfo();
		expensesPanel.saveMyColumnInfo();
	}
	
	/**
	 * When the selected tab changes, display the note that we have saved for the newly
	 * selected panel.
	 */
	public void stateChanged(ChangeEvent evt) {
		try {
			Object obj = evt.getSource();
			// Events from any other source are ignored.
			if (obj.equals(datesExpensesPane)) {
				if (isDatesTabActive()) {
					dateNoteBorder.setTitle("Date Note");
					// The border title is reset before the sub-panel shows its selection's note,
					// which may then set a "Note for" title through setItemNoteText.
					dateDetailsPanel.showNoteTextForSelection();
				} else {
					dateNoteBorder.setTitle("Item Note");
					expensesPanel.showNoteTextForSelection();
				}
			}
		} catch (Throwable th) {
            // Any Throwable is logged under the tag "DP.sC" instead of propagating into the Swing
            // event thread.
            InerTrak.logMajorError(th, "DP.sC", this);
		}
	}
}

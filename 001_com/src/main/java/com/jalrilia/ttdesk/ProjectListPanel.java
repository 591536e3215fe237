/*
 * A Swing panel that lists projects in a sortable table, with a toolbar above it to add or delete
 * projects and to start and stop their timers, and a task details panel on its right. Selecting a
 * row goes through the table's selection model to valueChanged and then selectRow, which updates
 * selectedRow, the button states and the details panel. Timer ticks, font, owner-column and
 * hide-done property changes and tab switches all come in through stateChanged. Column widths and
 * column order are read from the shared properties object when the UI is built, and
 * saveColumnLayout writes them back. selectedRow is the shared state that most actions read, and
 * the header sort handler re-finds the selected project after the rows are reordered.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import com.app.print.PrintPreview;

/**
 * The main project table and buttons
 */
final class ProjectListPanel extends JPanel implements ListSelectionListener, ChangeListener, PreferenceSection {
    /**
     * Returned as the header tooltip for model columns 4 to 7. A null tooltip makes Swing show no
     * tip there.
     */
    static final String emptyTooltip = null;
    /**
     * Background used by ProjectCellRenderer for model column 4 of a project whose timer is
     * running.
     */
    static final Color runningRowColor = new Color(196, 255, 196);

    private MainFrame mainFrame;
    private ToolbarButton newButton;
    private ToolbarButton deleteButton;
    private ToolbarButton startTimerButton;
    private ToolbarButton stopTimerButton;
    private ToolbarButton stopAllTimersButton;

    BaseTable projectTable;
    TaskDetailsPanel detailPanel;
    ProjectTableModel projectModel;
    TimeTrackerProperties properties;
    /**
     * Raised while the header click handler re-sorts the model, so that valueChanged does not call
     * selectRow with a row index that the reordering has made stale.
     */
    boolean ignoreSelectionEvents = false;
    /**
     * Set true when this panel's tab is selected and false when another tab is selected;
     * onTabChanged is the only code that reads it.
     */
    private boolean refreshOnTabSelect = true;
    /**
     * Row index of the selected project, or -1 when nothing is selected; most actions pass it
     * straight to projectModel.getProject.
     */
    int selectedRow = -1;
    /**
     * Created in the constructor after buildUi; it reports timer changes back to this panel
     * through stateChanged.
     */
    private TimerThread timerThread;
    /**
     * Page format and its setup dialog are created lazily the first time save or reset needs them,
     * and are then reused.
     */
    private PrintPreview settings;
    private PageSetupDialog settingsDialog;

    /**
     * Each toolbar listener wraps its action in a catch of Throwable and passes the error, a short
     * tag and this panel to reportErrorWithState, so a failing action is reported instead of being
     * thrown into the event dispatch thread.
     */
    private ActionListener newActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
            try {
                addProject();
            } catch (Throwable t) {
                InerTrak.reportErrorWithState(t, "PLP.nPL", ProjectListPanel.this);
            }
        }
    };

    private ActionListener deleteActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
            try {
                deleteProject();
            } catch (Throwable t) {
                InerTrak.reportErrorWithState(t, "PLP.dPL", ProjectListPanel.this);
            }
        }
    };

    private ActionListener startTimerActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
            try {
                startTimer();
            } catch (Throwable t) {
                InerTrak.reportErrorWithState(t, "PLP.sTL", ProjectListPanel.this);
            }
        }
    };

    private ActionListener stopTimerActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
            try {
                stopTimer();
            } catch (Throwable t) {
                InerTrak.reportErrorWithState(t, "PLP.spTL", ProjectListPanel.this);
            }
        }
    };

    private ActionListener stopAllActionListener = new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
            try {
                stopAllTimers(true);
            } catch (Throwable t) {
                InerTrak.reportErrorWithState(t, "PLP.sATL", ProjectListPanel.this);
            }
        }
    };

    /** this will handle sorting the table */
    private MouseListener headerMouseListener = new MouseAdapter() {
        // Sorts on a single header click. A second click on the current sort column flips the
        // direction, and a click on any other column starts ascending. For example, if column 2 is
        // sorted ascending, clicking column 2 makes it descending and clicking column 5 sorts
        // column 5 ascending.
        @Override
        public void mouseClicked(MouseEvent mouseEvent) {
            // The busy cursor is put back to the default in the finally block, even when sorting
            // throws.
            projectTable.setCursor(InerTrak.busyCursor);

            try {
                if (properties != null && mouseEvent.getClickCount() == 1) {
                    // Re-order the table
                    TableColumnModel colModel = projectTable.getColumnModel();
                    // getColumnIndexAtX gives -1 to the right of the last column, and JTable
                    // passes a negative view index through unchanged, so the modCol check below
                    // ignores such clicks.
                    int index = colModel.getColumnIndexAtX(mouseEvent.getX());
                    int modCol = projectTable.convertColumnIndexToModel(index);

                    if (modCol > -1) {
                        boolean ascending = true;
                        if (properties.mainSortColumn == modCol) {
                            ascending = !properties.mainSortAscending;
                        }

                        // The selected project is captured before sorting because its row index
                        // will change; its new index is found again afterwards.
                        Project selectedProj = projectModel.getProject(selectedRow);
                        ignoreSelectionEvents = true;
                        projectModel.setSortOrder(modCol, ascending);
                        ignoreSelectionEvents = false;
                        // When the project is no longer found in the model, indexOfProject gives a
                        // negative index and the selection is cleared. Otherwise the row is
                        // redrawn and the details panel follows it to its new position.
                        selectedRow = projectModel.indexOfProject(selectedProj);
                        if (selectedRow < 0) {
                            clearSelection();
                        } else {
                            projectModel.fireTableRowsUpdated(selectedRow, selectedRow);
                            detailPanel.showTask(selectedRow, false);
                        }

                        // The header is repainted so that HeaderCellRenderer draws the sort marker
                        // on the new column and direction.
                        projectTable.getTableHeader().repaint();
                    }
                }
            } catch (Throwable t) {
                InerTrak.reportErrorWithState(t, "PLP.tHML", ProjectListPanel.this);
            } finally {
                projectTable.setCursor(InerTrak.defaultCursor);
            }
        }
    };

    /**
     * Cached String class used as the key for the table's default cell renderer; buildUi fills it
     * the first time it is needed.
     */
    static Class stringClass;

    // Constructor
    ProjectListPanel(MainFrame owner, ProjectTableModel model) {
        // The properties come from the model before the listeners are registered, so font,
        // owner-column and hide-done changes all reach stateChanged. The timer thread is built
        // after buildUi, and the panel is registered on it so that timer changes trigger
        // updateButtons.
        mainFrame = owner;
        projectModel = model;
        properties = projectModel.getProperties();
        // Add listeners
        properties.addFontListener(this);
        properties.addOwnerColumnListener(this);
        properties.addHideDoneListener(this);
        buildUi();
        timerThread = new TimerThread(projectModel, this);
        timerThread.addChangeListener(this);
    }

    /**
     * Hands the calendar panel to the timer thread as its persistor.
     */
    void handleTimerEvent(CalendarPanel calPanel) {
        timerThread.setPersistor(calPanel);
    }

    /**
     * Builds two button groups: new and delete in one, and start, stop and stop-all in the other.
     * It then builds the table with its cell and header renderers, the single-selection listener,
     * a scroll pane and the details panel, and finally applies the saved column widths and column
     * order.
     */
    private void buildUi() {
        // Configure the toolbar
        newButton = projectModel.createToolbarButtonWithTip("New " + properties.projMoniker,
                "new_project.gif", "Add a new " + properties.projMoniker);
        newButton.addActionListener(newActionListener);
        deleteButton = projectModel.createToolbarButtonWithTip("Delete " + properties.projMoniker,
                "delete_paper.gif", "Delete the highlighted " + properties.projMoniker);
        deleteButton.addActionListener(deleteActionListener);
        // Delete and start stay disabled until selectRow enables them for a selected project. Stop
        // and stop-all stay disabled until updateButtons sees running timers.
        deleteButton.setEnabled(false);

        JPanel buttPane1 = new JPanel(new GridLayout(0, 2, 5, 0));
        buttPane1.add(newButton);
        buttPane1.add(deleteButton);

        startTimerButton = projectModel.createToolbarButtonWithTip("Start Timer",
                "timer_start.gif", "Start timer on the highlighted " + properties.projMoniker);
        startTimerButton.addActionListener(startTimerActionListener);
        startTimerButton.setEnabled(false);
        stopTimerButton = projectModel.createToolbarButtonWithTip("Stop Timer",
                "timer_stop.gif", "Stop timer on the highlighted " + properties.projMoniker);
        stopTimerButton.addActionListener(stopTimerActionListener);
        stopTimerButton.setEnabled(false);
        stopAllTimersButton = projectModel.createToolbarButtonWithTip("Stop All Timers",
                "timer_stop_all.gif", null);
        stopAllTimersButton.addActionListener(stopAllActionListener);
        stopAllTimersButton.setToolTipText("Stop All Timers");
        stopAllTimersButton.setEnabled(false);

        JPanel buttPane2 = new JPanel(new GridLayout(0, 3, 5, 0));
        buttPane2.add(startTimerButton);
        buttPane2.add(stopTimerButton);
        buttPane2.add(stopAllTimersButton);

        // Create a toolbar panel that goes above the list
        JPanel buttPane = new JPanel(new FlowLayout());
        buttPane.add(buttPane1);
        // The blank label works as a spacer between the two button groups in the flow layout.
        buttPane.add(new JLabel(" "));
        buttPane.add(buttPane2);

        JPanel tablePanel = new JPanel(new BorderLayout());
        tablePanel.add(buttPane, BorderLayout.WEST);

        // Create the table displaying projects
        projectTable = new ProjectTable(this, projectModel);
        // The renderer is the default for String-valued columns. ProjectCellRenderer returns an
        // empty label for any value that is not a String.
        projectTable.setDefaultRenderer((stringClass == null ? stringClass = classForName("java.lang.String"):
                stringClass), new ProjectCellRenderer(projectTable));
        JTableHeader tableHeader = projectTable.getTableHeader();
        tableHeader.addMouseListener(headerMouseListener);
        // Clicking the header sorts the rows, and the header renderer draws the sort state held in
        // the properties.
        tableHeader.setDefaultRenderer(new HeaderCellRenderer(this));

        // Install row listener & controller
        ListSelectionModel listModel = projectTable.getSelectionModel();
        // With single selection, the anchor index that valueChanged reads is the one selected row.
        listModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        listModel.addListSelectionListener(this);
        // The model receives the table's column model.
        projectModel.setColumnModel(projectTable.getColumnModel());

        JScrollPane sp = new JScrollPane(projectTable);
        // A white viewport makes the empty area below the last row match the table.
        sp.getViewport().setBackground(Color.white);

        // Task Details Panel
        detailPanel = new TaskDetailsPanel(mainFrame, this, projectModel);

        // Layout the UI components
        detailPanel.layoutComponents();
        setLayout(new BorderLayout());
        add(tablePanel, BorderLayout.NORTH);
        add(sp, BorderLayout.CENTER);
        add(detailPanel, BorderLayout.EAST);

        // Both applyDefaultColumnWidths() and loadColumnWidths() use projectTable
        applyDefaultColumnWidths();
        restoreColumnOrder();
    }

    /**
     * Tries the saved widths first. If any saved width is rejected, the defaults are applied to
     * every column, overwriting whatever loadColumnWidths managed to set before it failed. For
     * example, a saved mainTotlColWidth of 0 fails setColumnWidth and so causes the full default
     * layout.
     */
    private void applyDefaultColumnWidths() {
        if (loadColumnWidths()) {
            return;
        } else {
            if (properties.hideDoneColumn) {
                hideColumn(0);
            } else {
                setColumnWidth(0, 40);
            }
            setColumnWidth(1, 111);
            setColumnWidth(2, 115);
            setColumnWidth(3, 50);
            setColumnWidth(4, 70);
            setColumnWidth(5, 45);
            setColumnWidth(6, 65);
            setColumnWidth(7, 65);
            if (properties.isShowOwnerColumn()) {
                setColumnWidth(8, 40);
            }
        }
    }

    /**
     * Pins the column to zero width by setting its minimum and maximum to 0, so the user cannot
     * drag it open. Returns false for an index outside the table's column count.
     */
    private boolean hideColumn(int column) {
        if (column >= 0 && column < projectTable.getColumnCount()) {
            TableColumn col = projectTable.getColumnModel().getColumn(column);
            if (col == null) {
                return false;
            }
            col.setPreferredWidth(0);
            col.setMinWidth(0);
            col.setMaxWidth(0);
            return true;
        }
        return false;
    }

    /**
     * Sets only the preferred width, leaving the minimum and maximum width as they are. It returns
     * false, and changes nothing, when the width is not positive or the column index is out of
     * range.
     */
    private boolean setColumnWidth(int column, int width) {
        if (column >= 0 && width > 0 && column < projectTable.getColumnCount()) {
            TableColumn col = projectTable.getColumnModel().getColumn(column);
            if (col == null) {
                return false;
            }
            col.setPreferredWidth(width);
            if (width == 0) {
                col.setMinWidth(0);
                col.setMaxWidth(0);
            }
            return true;
        }
        return false;
    }

    /**
     * Applies each saved width in turn and returns false at the first one that setColumnWidth
     * rejects. Any exception is logged and also counts as failure.
     */
    private boolean loadColumnWidths() {
        try {
            if (!setColumnWidth(1, properties.mainProjColWidth)) {
                return false;
            }
            if (!setColumnWidth(2, properties.mainClntColWidth)) {
                return false;
            }
            if (!setColumnWidth(3, properties.mainRateColWidth)) {
                return false;
            }

            // Set DONE column
            if (properties.hideDoneColumn) {
                hideColumn(0);
            } else {
                // A stored done width below 10 is replaced with 40 in the properties. For example,
                // adjustHeaderColumns stores 0 when it hides the column, and this turns that into
                // 40 if the column is later shown.
                if (properties.mainDoneColWidth < 10) {
                    properties.mainDoneColWidth = 40;
                }
                if (!setColumnWidth(0, properties.mainDoneColWidth)) {
                    return false;
                }
            }

            if (!setColumnWidth(4, properties.mainTdayColWidth)) {
                return false;
            }
            if (!setColumnWidth(5, properties.mainTotlColWidth)) {
                return false;
            }
            if (!setColumnWidth(6, properties.mainUnblColWidth)) {
                return false;
            }
            if (!setColumnWidth(7, properties.mainExpnColWidth)) {
                return false;
            }

            // The owner column width is applied and checked only while that column is shown.
            if (properties.isShowOwnerColumn()) {
                if (!setColumnWidth(8, properties.mainOwnrColWidth)) {
                    return false;
                }
            }
        } catch (Exception exc) {
            MainFrame.debugLog("Exception in setColsFromProps: " + exc);
            return false;
        }
        return true;
    }

    /**
     * Builds a comma-separated list of model indexes in view order. For example, if columns 1 and
     * 2 have been swapped, the list starts "0,2,1,3". Any exception is swallowed, so a partial
     * string can be returned.
     */
    private String getColumnOrder() {
        String retVal = "";

        try {
            for (int i=0; i<projectModel.getColumnCount(); i++) {
                if (i > 0) {
                    retVal += ",";
                }
                retVal += projectTable.convertColumnIndexToModel(i);
            }
        } catch (Exception e) {
        }
        return retVal;
    }

    /**
     * Stores the column order and the current width of each model column, looking each one up
     * through its current view position so that reordered columns are read correctly. It also
     * refreshes the details panel's lists, and reads the owner column only while it is shown.
     */
    void saveColumnLayout() {
        properties.mainColOrder = getColumnOrder();
        detailPanel.refreshLists();
        TableColumnModel cols = projectTable.getColumnModel();

        if (cols == null) {
            return;
        }

        TableColumn col;
        col = cols.getColumn(projectTable.convertColumnIndexToView(1));
        if (col != null) {
            properties.mainProjColWidth = col.getWidth();
        }
        col = cols.getColumn(projectTable.convertColumnIndexToView(2));
        if (col != null) {
            properties.mainClntColWidth = col.getWidth();
        }
        col = cols.getColumn(projectTable.convertColumnIndexToView(3));
        if (col != null) {
            properties.mainRateColWidth = col.getWidth();
        }
        col = cols.getColumn(projectTable.convertColumnIndexToView(0));
        if (col != null) {
            properties.mainDoneColWidth = col.getWidth();
        }
        col = cols.getColumn(projectTable.convertColumnIndexToView(4));
        if (col != null) {
            properties.mainTdayColWidth = col.getWidth();
        }
        col = cols.getColumn(projectTable.convertColumnIndexToView(5));
        if (col != null) {
            properties.mainTotlColWidth = col.getWidth();
        }
        col = cols.getColumn(projectTable.convertColumnIndexToView(6));
        if (col != null) {
            properties.mainUnblColWidth = col.getWidth();
        }
        col = cols.getColumn(projectTable.convertColumnIndexToView(7));
        if (col != null) {
            properties.mainExpnColWidth = col.getWidth();
        }
        if (properties.isShowOwnerColumn()) {
            col = cols.getColumn(projectTable.convertColumnIndexToView(8));
            if (col != null) {
                properties.mainOwnrColWidth = col.getWidth();
            }
        }
    }

    /** This sets the order of the table columns based on the saved column order */
    private void restoreColumnOrder() {
        // For each saved position, moves the saved model column into place when a different column
        // is there. For example, with saved "1,0,2", position 0 holds model 0, so model 1 is moved
        // there, giving 1,0,2; position 1 then already holds 0. A token that is not a number stops
        // the loop but keeps the moves already made.
        try {
            StringTokenizer colOrder = new StringTokenizer(properties.mainColOrder, ",");
            int index = 0;
            while (colOrder.hasMoreTokens()) {
                int curVal = Integer.parseInt(colOrder.nextToken());
                if (curVal != projectTable.convertColumnIndexToModel(index)) {
                    projectTable.moveColumn(projectTable.convertColumnIndexToView(curVal), index);
                }
                index++;
            }
        } catch (Exception e) {
            MainFrame.debugLog("Exception caught in ProjectListPanel.setColumnOrder: " + e);
        }
    }

    /**
     * Resets the table selection, selectedRow and the details panel, and disables delete and
     * start. The stop buttons are left to updateButtons.
     */
    void clearSelection() {
        projectTable.clearSelection();
        selectedRow = -1;
        detailPanel.resetDetails();
        deleteButton.setEnabled(false);
        startTimerButton.setEnabled(false);
    }

    /**
     * Returns whatever the model gives for selectedRow, including when selectedRow is -1.
     */
    Project getSelectedProject() {
        return projectModel.getProject(selectedRow);
    }

    /**
     * The old row is redrawn because ProjectCellRenderer highlights any row equal to selectedRow.
     * Delete and start are disabled while the selected project is running.
     */
    void selectRow(int row) {
        int oldRow = selectedRow;
        selectedRow = row;
        if (oldRow > -1) {
            projectModel.fireTableRowsUpdated(oldRow, oldRow);
        }

        boolean isSelRunning = false;
        if (projectModel != null) {
            Project selProj = projectModel.getProject(selectedRow);
            if (selProj != null) {
                isSelRunning = selProj.isRunning();
                // Update tray popup
                mainFrame.updateTrayPopup(selProj);
            }
        }
        deleteButton.setEnabled(!isSelRunning);
        // In toggle mode, start stays enabled even while other timers run, because tryStartTimer
        // stops them all first. Otherwise start needs multiple timers to be allowed or no timer
        // running. For example, with both flags off and one timer running on another project,
        // start is disabled.
        if (properties.allowToggleTimers) {
            startTimerButton.setEnabled(!isSelRunning);
        } else {
            startTimerButton.setEnabled(!isSelRunning &&
                    (properties.allowMultipleTimers ||
                            timerThread.getTimerCount() == 0));
        }
        refreshRowAt(selectedRow, false);
    }

    /**
     * Redraws the project's column 4 cell. It refreshes the details panel's date list only when
     * that project is the selected row, and can set the window title to the project name and its
     * trimmed elapsed text.
     */
    void refreshRow(Project proj, boolean updateTitle) {
        if (proj != null) {
            MainFrame.debugLog("ProjectListPanel: firing update");
            // The project's current position in the model is used as the row. Only column 4, whose
            // width is kept as mainTdayColWidth, is refreshed.
            int row = projectModel.indexOfProject(proj);
            if (row >= 0) {
                projectModel.fireTableCellUpdated(row, 4);
            }

            if (row >= 0 && selectedRow == row) {
                MainFrame.debugLog("ProjectListPanel: calling refreshTimeForTodaysInst");
                detailPanel.refreshDateList();
                MainFrame.debugLog("ProjectListPanel: after refreshTimeForTodaysInst");
            }
            if (updateTitle) {
                MainFrame.debugLog("ProjectListPanel: setting title");
                mainFrame.updateTitle(proj.getName() + " : " + proj.getElapsedText().trim());
                MainFrame.debugLog("ProjectListPanel: after setting title");
            }
        }
    }

    /**
     * Does nothing when the model has no project at the row; otherwise the details panel shows
     * that row.
     */
    private void refreshRowAt(int row, boolean updateTitle) {
        if (projectModel != null) {
            Project proj = projectModel.getProject(row);
            if (proj == null) {
                return;
            }
            detailPanel.showTask(row, updateTitle);
        }
    }

    /** Request a Project name & create it. */
    private void addProject() {
        // The dialog gives null or an empty name when no project should be created. The new
        // project's index is looked up after it is added, because the model decides where it is
        // placed.
        NewProjectPanel npp = new NewProjectPanel(mainFrame, projectModel);
        String name = npp.showDialog();

        if (name != null && name.length() > 0) {
            Project newProj = projectModel.addProject(name, npp.getSelectedId(), npp.getRate(), npp.isFlatRate());
            int index = projectModel.indexOfProject(newProj);
            selectRow(index);
            // Setting the table selection also fires valueChanged, which calls selectRow again
            // with the same index. The cell rectangle is then scrolled into view so that the new
            // row is visible.
            projectTable.setRowSelectionInterval(index, index);
            Rectangle selRect = projectTable.getCellRect(index, 0, true);
            projectTable.scrollRectToVisible(selRect);
        }
    }

    /**
     * Reads the selected project's name, so it relies on deleteProject having already checked that
     * a row is selected.
     */
    private boolean confirmDelete() {
        return MainFrame.confirm("Are you sure you want to delete the\n" +
                properties.projMoniker + " \"" + projectModel.getProject(selectedRow).getName() + "\"?  ",
                "Confirm Delete");
    }

    /** If a timer is running, warn the user. */
    boolean confirmExit() {
        // Returns true at once when no timer runs; otherwise it asks the user. The wording follows
        // the count: with two timers it reads "There are timers running. They will be stopped if
        // you exit."
        if (timerThread.getTimerCount() == 0) {
            return true;
        }
        String message = "There is a timer running. It ";
        if (timerThread.getTimerCount() > 1) {
            message = "There are timers running. They ";
        }
        int response = JOptionPane.showConfirmDialog(this, message +
                "will be stopped if you exit.\nAre you sure you want to exit?",
                "Confirm Exit", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        boolean retVal = (response == JOptionPane.YES_OPTION);
        return retVal;
    }

    /** Delete a project */
    private void deleteProject() {
        // Deletion needs a selected row and a project not marked done. After a confirmed delete
        // the selection is cleared, because the deleted row index no longer refers to the same
        // project.
        if (selectedRow < 0) {
            MainFrame.showErrorDialog("You must first select a " + properties.projMoniker +
                    ".", "Select " + properties.projMoniker);
            return;
        }

        Project currentProj = projectModel.getProject(selectedRow);
        if (currentProj.isEnded()) {
            MainFrame.showErrorDialog("The " + properties.projMoniker + " \"" + currentProj.getName() +
                    "\"\nhas been marked as completed.\n" +
                    "You cannot delete it unless you first\n" +
                    "uncheck the \"Done\" checkbox.", properties.projMoniker + " is completed");
            return;
        }

        if (confirmDelete()) {
            projectModel.deleteProject(selectedRow);
            clearSelection();
        }
    }

    /** Start the timer for the current selected Project. */
    private void startTimer() {
        // When the timer starts, the row is refreshed with a title update, so the window title
        // shows the newly timed project.
        if (selectedRow < 0) {
            MainFrame.showErrorDialog("You must first select a " + properties.projMoniker + ".",
                    "Select " + properties.projMoniker);
            return;
        }

        Project selectedProj = projectModel.getProject(selectedRow);
        if (startTimerFor(selectedProj)) {
            refreshRowAt(selectedRow, true);
        }
    }

    /** Start the timer for the specified Project. */
    boolean startTimerFor(Project proj) {
        // Always warns the user with a dialog when the project cannot be started.
        return tryStartTimer(proj, true);
    }

    /** Actual timer start */
    boolean tryStartTimer(Project proj, boolean warn) {
        // Refuses a null project, a project already running, a project marked done, and a project
        // whose current task is billed. The warn flag only controls whether the refusal is shown
        // in a dialog. The billed message offers the nonbillable choice only when the properties
        // allow it.
        if (proj == null) {
            return false;
        }

        boolean retVal = false;
        // When the project has no current task, the billed check is skipped and the timer can
        // start.
        TimerInstance todayInst = proj.getCurrentTask();
        // If timer is running on this proj, do nothing,
        // else try to start the timer
        if (proj.isRunning()) {
            return false;
        } else if (proj.isEnded()) {
            if (warn) {
                MainFrame.showErrorDialog("The " + properties.projMoniker + " \"" +
                        proj.getName() + "\"\nhas been marked as completed.\n" +
                        "You must uncheck the \"Done\" checkbox before\n" +
                        "you can start the timer.", properties.projMoniker + " is completed");
            }
            return false;
        } else if (todayInst != null && todayInst.isBilled()) {
            if (warn) {
                MainFrame.showErrorDialog("Today's date for " + properties.projMoniker +
                        " \"" + proj.getName() + "\" has been marked as billed.\n" +
                        (properties.allowNonbillable ? "You must set it to \"unbilled\" or \"nonbillable\" before\n" :
                        "You must uncheck the \"Billed\" checkbox before\n") +
                        "you can start the timer.", properties.projMoniker + " date is billed");
            }
            return false;
        }
        // In toggle mode all running timers are stopped first, so starting one timer replaces the
        // others. The result is whatever timerThread.startTimer reports.
        if (properties.allowToggleTimers) {
            timerThread.stopAll();
        }
        if (timerThread.startTimer(proj)) {
            retVal = true;
        }
        return retVal;
    }

    /** Stop the timer for the current selected Project. */
    private void stopTimer() {

        // With no timers, nothing happens. With exactly one, that timer is stopped whatever is
        // selected, and the details are refreshed only if its project is the selected row. With
        // several, the selected project's timer is stopped, or an error is shown if nothing is
        // selected or the selected project has no running timer.
        if (timerThread.getTimerCount() == 0) {
            return;
        } else if (timerThread.getTimerCount() == 1) {
            // Get the first (only) one
            Project zProject = timerThread.removeFirstTimer();
            // The project's model row is compared with the selected row here, as in refreshRow.
            if (selectedRow == projectModel.indexOfProject(zProject)) {
                refreshRowAt(selectedRow, true);
            }
        } else {
            // Multiple timers running; get selected one and stop it
            if (selectedRow < 0) {
                MainFrame.showErrorDialog("You must first select the " + properties.projMoniker +
                        " to be stopped\nby clicking on its row.", "Select " +
                        properties.projMoniker);
                return;
            }

            Project selectedProject = projectModel.getProject(selectedRow);
            if (timerThread.stopTimer(selectedProject)) {
                refreshRowAt(selectedRow, true);
            } else {
                MainFrame.showErrorDialog("The selected " + properties.projMoniker +
                        " does not have a timer running.", "No Timer");
            }
        }
    }

    void stopAllTimers(boolean updSelRow) {
        // Whether the selected project was running is recorded before the timers stop, because
        // afterwards isRunning no longer tells. Only in that case is the selected row refreshed
        // with a title update.
        if (timerThread == null) {
            MainFrame.debugLog("PLP.stopAllTimers called when timerThread is null!");
            return;
        }

        boolean isSelRunning = false;
        if (updSelRow) {
            Project selectedProject = projectModel.getProject(selectedRow);
            if (selectedProject != null) {
                isSelRunning = selectedProject.isRunning();
            }
        }

        // Now stop all timers
        timerThread.stopAll();

        if (updSelRow && isSelRunning) {
            refreshRowAt(selectedRow, true);
        }
    }

    /** Interface action to allow the user to set page format (margins, etc.) */
    public void save() {
        // Creates the page format and its setup dialog on first use and reuses them later. The
        // dialog receives the same format object that reset applies to the table.
        if (settings == null) {
            settings = AppUtils.createFormatter();
        }

        if (settingsDialog == null) {
            settingsDialog = new PageSetupDialog(mainFrame, settings, properties);
        }
        settingsDialog.setVisible(true);
    }

    /** Interface action to use the user's saved page format (margins, etc.) */
    public void reset() {
        // Applies the page format to the table, creating it first if save has not already done so.
        if (settings == null) {
            settings = AppUtils.createFormatter();
        }
        projectTable.setFormatter(settings);
    }

    /** ListSelectionListener method.
     * Called whenever the value of the selection changes.
     * @param lse the event that characterizes the change.
     */
    public void valueChanged(ListSelectionEvent lse) {
        // Ignores events while a selection is still adjusting, events raised during a header sort,
        // and index -1 from a cleared selection. Everything else selects the anchor row.
        if (lse.getSource() instanceof ListSelectionModel) {
            ListSelectionModel selModel = (ListSelectionModel) lse.getSource();
            if (!selModel.getValueIsAdjusting()) {
                if (!ignoreSelectionEvents) {
                    int index = selModel.getAnchorSelectionIndex();
                    if (index > -1) {
                        selectRow(index);
                    }
                }
            }
        }
    }

    /**
     * Runs on a font change: the model rebuilds its owner editor and other editors, and the
     * details panel picks up the new fonts.
     */
    private void refreshAll() {
        projectModel.setupOwnerEditor();
        projectModel.setupEditors();
        detailPanel.refreshFonts();
    }

    /**
     * Runs on every timer change and whenever this panel's tab is shown. A running selected
     * project has its details refreshed with a title update, and delete and start are disabled.
     * Stop needs at least one timer and stop-all at least two; with exactly one timer running,
     * stop is enabled and stop-all disabled.
     */
    private void updateButtons() {
        Project selProj = projectModel.getProject(selectedRow);
        if (selProj != null) {
            if (selProj.isRunning()) {
                refreshRowAt(selectedRow, true);
                deleteButton.setEnabled(false);
                startTimerButton.setEnabled(false);
            } else {
                deleteButton.setEnabled(true);
                startTimerButton.setEnabled(
                        properties.allowToggleTimers ||
                                properties.allowMultipleTimers ||
                                timerThread.getTimerCount() == 0);
            }
        }

        stopTimerButton.setEnabled(timerThread.getTimerCount() > 0);
        stopAllTimersButton.setEnabled(timerThread.getTimerCount() > 1);
    }

    /**
     * Compares the newly selected tab's component with this panel. The buttons are updated only
     * when this panel becomes visible.
     */
    private void onTabChanged(JTabbedPane source) {
        Component panel = source.getSelectedComponent();
        if (panel.equals(this)) {
            refreshOnTabSelect = true;
            updateButtons();
        } else if (refreshOnTabSelect) {
            refreshOnTabSelect = false;
        }
    }

    /** Adjust columns based on whether the done column
     * is hidden or shown.
     */
    private void adjustHeaderColumns() {
        // Moves width between the done column and the project column. Hiding adds the done width
        // to the project width, so 111 and 40 become 151 and 0. Showing gives the done column a
        // fixed 50 taken from the project column, so 151 becomes 101. Both widths are stored in
        // the properties.
        TableColumnModel cols = projectTable.getColumnModel();

        if (cols == null) {
            return;
        }

        TableColumn doneCol = cols.getColumn(projectTable.convertColumnIndexToView(0));
        TableColumn projCol = cols.getColumn(projectTable.convertColumnIndexToView(1));
        if (properties.hideDoneColumn) {
            // Hide the done column and give its
            // width to the project column
            properties.mainProjColWidth = projCol.getWidth() + doneCol.getWidth();
            properties.mainDoneColWidth = 0;
            doneCol.setPreferredWidth(0);
            doneCol.setMinWidth(0);
            doneCol.setMaxWidth(0);
            projCol.setPreferredWidth(properties.mainProjColWidth);
        } else {
            // Show the done column and take its
            // width from the project column
            properties.mainDoneColWidth = 50;
            properties.mainProjColWidth = projCol.getWidth() - properties.mainDoneColWidth;

            // The minimum and maximum are reset here because hiding the column pinned both of them
            // to 0.
            doneCol.setMinWidth(20);
            doneCol.setMaxWidth(200);
            doneCol.setPreferredWidth(properties.mainDoneColWidth);
            projCol.setPreferredWidth(properties.mainProjColWidth);
        }

        // doLayout makes the table apply the new preferred widths at once.
        projectTable.doLayout();
    }

    private void refreshModel() {
        // Fired on an owner column change so the table rebuilds its columns.
        projectModel.fireStructureChanged();
    }

    /* (non-Javadoc)
     * @see javax.swing.event.ChangeListener#stateChanged(javax.swing.event.ChangeEvent)
     */
    public void stateChanged(ChangeEvent e) {
        // Routes each change by the type of its source: font changes, tab switches, timer changes,
        // owner-column toggles and done-column toggles each go to their own handler. Changes from
        // any other source are ignored.
        Object source = e.getSource();
        if (source instanceof TimeTrackerProperties.FontChangeSource) {
            refreshAll();
        } else if (source instanceof JTabbedPane) {
            onTabChanged((JTabbedPane)source);
        } else if (source instanceof TimerThread.TimerChange) {
            updateButtons();
        } else if (source instanceof TimeTrackerProperties.OwnerColumnChangeSource) {
            refreshModel();
        } else if (source instanceof TimeTrackerProperties.HideDoneChangeSource) {
            adjustHeaderColumns();
        }
    }

    /** A convenience method for getting the Class object
     * for a named class.
     * @param name  The fully qualified name of the class.
     * @return the Class object for the named class.
     */
    static Class classForName(String name) {
        // Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so
        // callers such as buildUi can use this inside an expression without a try block.
        try {
            return Class.forName(name);
        } catch(ClassNotFoundException cnfe) {
            NoClassDefFoundError ncdfe = new NoClassDefFoundError(cnfe.getMessage());
            throw ncdfe;
        }
    }

    /**
     * Builds a fresh label on each call. The view column is converted to a model index, so the
     * styling follows each column after the user reorders them.
     */
    private class ProjectCellRenderer extends BaseTableCellRenderer {
        ProjectCellRenderer(JTable table) {
            super(table);
        }

        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // Create and configure generic cell
            JLabel label = createLabel();

            // Any value that is not a String, null included, gets the empty label.
            if (value == null || !(value instanceof String)) {
                return label;
            }

            column = table.convertColumnIndexToModel(column);

            // Model columns 1, 2 and 8 get the true flag from styleLabel. The styleCell flag is
            // true for model columns 0 to 3, and a row is drawn as selected either by the table or
            // when it equals selectedRow.
            styleLabel(label, (column == 1 || column == 2 || column == 8));

            // Set colors and borders
            Project proj = projectModel.getProject(row);
            styleCell(label, proj.getColor(),
                    isSelected || row == selectedRow,
                    (column == 1 || column == 2 || column == 3 || column == 0),
                    row);

            label.setText((String) value);
            // A running project's model column 4, the one that refreshRow updates, is drawn on the
            // running colour with black text.
            if (proj.isRunning() && column == 4) {
                label.setBackground(runningRowColor);
                label.setForeground(Color.black);
            }

            return label;
        }
    }

    private static class HeaderCellRenderer extends SortHeaderRenderer {
        private final ProjectListPanel listPanel;
        /**
         * Reads the sort column and direction from the panel's properties on each paint, so a
         * header repaint after sorting shows the new state.
         */
        HeaderCellRenderer(ProjectListPanel clp) {
            listPanel = clp;
        }

        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            column = table.convertColumnIndexToModel(column);
            boolean isSortCol = (column == listPanel.properties.mainSortColumn);
            boolean isAscending = listPanel.properties.mainSortAscending;

            // Init with properties of superclass and configure as necessary
            configure(table, value, isSortCol, isAscending,
                    (column == 1 || column == 2 || column == 3 || column == 0));

            return this;
        }
    }

    /**
     * The header tooltips are chosen by model index, so each tip stays with its column after
     * reordering.
     */
    static class ProjectTable extends BaseTable {
        final ProjectListPanel listPanel;
        ProjectTable(ProjectListPanel clp, TableModel dm) {
            super(dm);
            listPanel = clp;
        }
        /** Override BaseTable to provide our own std. header */
        protected JTableHeader createDefaultTableHeader() {
            return new JTableHeader(columnModel) {

                /** Override to provide a column-specific tip.
                 */
                public String getToolTipText(MouseEvent e) {
                    // Returns no tip when the pointer is past the last column, where the column
                    // index is -1.
                    Point p = e.getPoint();
                    int index = columnModel.getColumnIndexAtX(p.x);
                    if (index < 0) {
                        return null;
                    }
                    TableColumn col = columnModel.getColumn(index);
                    int realIndex = col.getModelIndex();
                    switch (realIndex) {
                    case 0:
                        return "Indicates that the " + listPanel.properties.projMoniker + " has been completed";
                    case 1:
                        return "Double-click on a " + listPanel.properties.projMoniker + " name to edit it";
                    case 2:
                        return "Double-click on a " + listPanel.properties.clntMoniker + " name to change it";
                    case 3:
                        return "Double-click on a rate to edit it";
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        return emptyTooltip;     // clear the tooltip text
                    default:
                        return null;
                    }
                }
            };
        }
    }
}

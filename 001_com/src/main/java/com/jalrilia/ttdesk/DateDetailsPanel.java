/*
 * Shows the time entries of the project picked in the main project table, lets the user add,
 * delete and retime entries, and for flat-rate projects edits the charge date, billed flag and
 * recurrence. The constructor subscribes to the main model and to the nonbillable setting, but
 * buildUi must run before any other method, because it creates the table, buttons and panels they
 * use. When the main model changes, stateChanged leads to updateDetails, which rebuilds the header
 * and restores the selection. EntryTableModel reads entries through toModelRow, which reverses row
 * order when sorting descends. The selection drives the notes panel and the Delete/Edit buttons.
 */
package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseListener;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

/**
 * The DateDetailsPanel displays the selected project's time tracking 
 * entries in a table.  The table shows the date, time, billed state
 * and note flag of each entry.
 */
final class DateDetailsPanel
    extends JPanel
    implements ListSelectionListener, ChangeListener, DateHolder
{
    /**
     * Model column indices; COL_SUMMARY equals the column count and bounds the loop in
     * serializeColumnOrder.
     */
    private static final int COL_DATE=0; 
    private static final int COL_TIME=1;
    private static final int COL_BILLED=2;
    private static final int COL_NOTE=3;
    private static final int COL_SUMMARY=4;
    /** The title to use for the note column. */
    private static final String NOTE_TITLE="Note"; 
    /**
     * Text colour of the date cell for an entry whose isOnDay is true.
     */
    private static final Color HIGHLIGHT_COLOR=new Color(64,127,64);
    /**
     * A project's recurrence period is stored as an index into this array, through the combo box's
     * selected index.
     */
    private static final String[] RECUR_PERIODS=new String[] {
        "Week", "Month", "Year"
    };

    /**
     * Parent for the dialogs and base for getPreferredSize.
     */
    private JFrame ownerFrame;
    /**
     * Shows and edits the note of the selected entry; updateNotes and clearSelectedEntry keep it
     * in step with the selection.
     */
    private TaskDetailsPanel notesPanel;
    JTable table;
    EntryTableModel tableModel;
    TableColumnModel columnModel;
    private JPanel headerPanel;
    private JPanel buttonPanel;
    private JPanel flatRatePanel;
    private JLabel chargeDateLabel;
    private JLabel chargeDateValue;
    private JButton chargeDateButton;
    private JCheckBox billedBox;
    private JCheckBox recursBox;
    private JComboBox recurPeriodBox;
    private JLabel nextRecurLabel;
    private JLabel nextRecurValue;
    private JButton nextRecurButton;
    private ToolbarButton addTodayButton;
    private ToolbarButton addDateButton;
    private ToolbarButton deleteDateButton;
    private ToolbarButton editTimeButton;
    /**
     * Main project table model; it supplies settings and toolbar buttons, and it is told to
     * refresh the summary columns after edits.
     */
    private ProjectTableModel mainPanel;
    private TimeTrackerProperties settings;
    Project currentTask;
    /**
     * Row of currentTask in the main project table; -1 after resetPanel. Used to refresh that
     * row's columns 4 to 6.
     */
    private int currentRow;
    /**
     * Entry behind the highlighted row; null when nothing is selected. It is kept across rebuilds
     * so that updateDetails can find it again.
     */
    private TimerInstance selectedEntry;
    /**
     * View row of selectedEntry, or -1; the renderer also paints this row as selected.
     */
    int selectedRow=-1;
    /**
     * Display order of entries; false reverses the model order in toRowIndex.
     */
    boolean sortAscending=true;

    private ActionListener nextRecurListener=new RecurDateChooser();

    private ActionListener chargeDateListener=new ChargeDateChooser();

    /**
     * Writes the chosen period index into the project; fires on programmatic setSelectedIndex too,
     * such as in updateDetails.
     */
    private ActionListener recurPeriodListener=
        new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            try {
                if (currentTask!=null) {
                    currentTask.setPeriod(recurPeriodBox.getSelectedIndex());
                }
            } catch (Throwable ex) {
                // Every listener catches Throwable and reports it with its own tag and this
                // panel's state, so a failure does not escape into the Swing event thread.
                InerTrak.reportErrorWithState(ex,"DDP.sRIL",DateDetailsPanel.this);
            }
        }
    };

    private ActionListener billedListener=
        new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            try {
                if (currentTask!=null) {
                    currentTask.setCompleted(billedBox.isSelected());
                }
            } catch (Throwable ex) {
                InerTrak.reportErrorWithState(ex,"DDP.sIFRBL",DateDetailsPanel.this);
            }
        }
    };

    /**
     * Enables the four recurrence controls to match the checkbox before it stores the flag, so the
     * controls follow the box even when no project is shown.
     */
    private ActionListener recursListener=new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
            try {
                boolean state=recursBox.isSelected();
                recurPeriodBox.setEnabled(state);
                nextRecurValue.setEnabled(state);
                nextRecurLabel.setEnabled(state);
                nextRecurButton.setEnabled(state);
                if (currentTask!=null) {
                    currentTask.setRepeating(state);
                }
            } catch (Throwable ex) {
                InerTrak.reportErrorWithState(ex,"DDP.sIRL",DateDetailsPanel.this);
            }
        }
    };

    private ActionListener addTodayListener=
        new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
            try {
                addTodayEntry();
            } catch (Throwable ex) {
                InerTrak.reportErrorWithState(ex,"DDP.nTL",DateDetailsPanel.this);
            }
        }
    };

    private ActionListener addDateListener=new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
            try {
                showAddDateDialog();
            } catch (Throwable ex) {
                InerTrak.reportErrorWithState(ex,"DDP.nDL",DateDetailsPanel.this);
            }
        }
    };

    private ActionListener deleteDateListener=
        new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
            try {
                deleteEntry();
            } catch (Throwable ex) {
                InerTrak.reportErrorWithState(ex,"DDP.dDL",DateDetailsPanel.this);
            }
        }
    };

    private ActionListener editTimeListener=
        new ActionListener() {
        public void actionPerformed(ActionEvent ae) {
            try {
                editTime();
            } catch (Throwable ex) {
                InerTrak.reportErrorWithState(ex,"DDP.aTL",DateDetailsPanel.this);
            }
        }
    };


    private MouseListener headerClickListener=
        new HeaderClickListener(this);

    /**
     * Registers this panel with the main model and the nonbillable setting, and reads the saved
     * sort direction; no components exist until buildUi.
     */
    DateDetailsPanel(JFrame owner,TaskDetailsPanel notes,
                     ProjectTableModel main) {
        ownerFrame=owner;
        notesPanel=notes;
        mainPanel=main;

        settings=mainPanel.getProperties();
        mainPanel.addChangeListener(this);
        settings.addAllowNonbillableListener(this);
        sortAscending=settings.detailsPanelSortAscending;
    }

    /**
     * Builds the toolbar, table and scroll pane. The order matters: identifiers are assigned
     * before columns are reordered or looked up by findColumn, and editors are installed after
     * reordering.
     */
    void buildUi() {
        buildChargePanel();
        headerPanel=new JPanel(new BorderLayout());

        addTodayButton=mainPanel.createToolbarButtonWithTip("Add Today","new_today.gif","Add today's date");
        addTodayButton.addActionListener(addTodayListener);
        // All four buttons start disabled; updateDetails and selectEntry enable them once a
        // project or an entry is present.
        addTodayButton.setEnabled(false);

        addDateButton=mainPanel.createToolbarButtonWithTip("Add Date","new_date.gif","Add a new date");
        addDateButton.addActionListener(addDateListener);
        addDateButton.setEnabled(false);

        deleteDateButton=mainPanel.createToolbarButtonWithTip("Delete Date","delete_date.gif","Delete the highlighted date");
        deleteDateButton.addActionListener(deleteDateListener);
        deleteDateButton.setEnabled(false);

        editTimeButton=mainPanel.createToolbarButtonWithTip("Edit Time","add_time.gif","Edit the time on the highlighted date");
        editTimeButton.addActionListener(editTimeListener);
        editTimeButton.setEnabled(false);

        // Five columns with a filler in the last cell, so the four buttons keep a fifth-width each
        // instead of spreading over the row.
        JPanel toolbar=new JPanel(new GridLayout(0,5,5,0));
        toolbar.setBorder(new EmptyBorder(5,5,3,5));
        toolbar.add(addTodayButton);
        toolbar.add(addDateButton);
        toolbar.add(deleteDateButton);
        toolbar.add(editTimeButton);
        JPanel filler=new JPanel();
        toolbar.add(filler);
        buttonPanel=new JPanel(new BorderLayout());
        buttonPanel.add(toolbar,BorderLayout.WEST);

        headerPanel.add(buttonPanel,BorderLayout.CENTER);

        tableModel=new EntryTableModel(this);
        table=new DetailsTable(tableModel,settings);
        // The custom renderer is registered for String cells only, so a Boolean billed column
        // keeps the JTable checkbox renderer.
        table.setDefaultRenderer(stringClass==null?(stringClass=classForName("java.lang.String")):stringClass,
                                 new DetailCellRenderer(table));
        table.getTableHeader().addMouseListener(headerClickListener);
        table.getTableHeader()
             .setDefaultRenderer(new HeaderRenderer(this));

        ListSelectionModel rowSM = table.getSelectionModel();
        // Single selection, because selectEntry and the buttons work on one entry.
        rowSM.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        rowSM.addListSelectionListener(this);

        columnModel = table.getColumnModel();
        assignColumnIdentifiers(columnModel);
        restoreColumnOrder();
        applyColumnWidths();

        setupTimeEditor();
        // The billed combo editor is installed only when nonbillable entries are allowed;
        // otherwise the column uses the Boolean checkbox or is read-only.
        if (settings.allowNonbillable) {
            setupBilledEditor();
        }

        JScrollPane tableScroller=new JScrollPane(table,
                                                  ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                                                  ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        tableScroller.getViewport().setBackground(Color.white);

        // The table's preferred width is kept, but never below 250 pixels; for example, a table
        // preferring 180 gets a 250-pixel scroller.
        tableScroller.setPreferredSize(table.getPreferredSize());
        Dimension dim=tableScroller.getPreferredSize();
        if (dim.width<250) {
            dim.width=250;
            tableScroller.setPreferredSize(dim);
        }

        setLayout(new BorderLayout());
        add(headerPanel,BorderLayout.NORTH);
        add(tableScroller,BorderLayout.CENTER);
    }

    /**
     * Lays out the flat-rate controls in a three-column grid. In order, the fifteen cells give
     * five rows: charge date label, value and button; billed box and two fillers; three 10-pixel
     * struts; recur box, period and filler; next-date label, value and button. Adding or removing
     * a cell shifts every cell after it.
     */
    private void buildChargePanel() {
        GridBagHelper helper=new GridBagHelper();
        JPanel chargePanel=new JPanel(helper);
        chargeDateLabel=new JLabel("Charge Date:",SwingConstants.LEFT);
        chargeDateValue=new JLabel((currentTask!=null?
                                    currentTask.getStartDateText():
                                    DateTimeUtil.formatDateWithDay(new Date())));
        chargeDateValue.setBorder(new EmptyBorder(0,0,0,10));
        // With the Mac menu bar, a 5-pixel bottom inset on the icon buttons lifts them by that
        // amount.
        int vOffset=(InerTrak.useMacMenuBar?5:0);
        chargeDateButton=mainPanel.createIconButton("date.gif",
                                                    "Set the charge date for this project");
        chargeDateButton.addActionListener(chargeDateListener);
        chargeDateButton.setBorder(new EmptyBorder(0,0,vOffset,0));
        chargeDateButton.setBorderPainted(false);
        billedBox=new JCheckBox("Billed");
        billedBox.addActionListener(billedListener);
        recursBox=new JCheckBox("Recurs Every: ");
        recursBox.addActionListener(recursListener);
        recurPeriodBox=new JComboBox(RECUR_PERIODS);
        recurPeriodBox.setFont(settings.getTableFont());
        recurPeriodBox.addActionListener(recurPeriodListener);
        nextRecurLabel=new JLabel("Next Recur Date:");
        nextRecurValue=new JLabel(DateTimeUtil.formatDateWithDay(new Date()));
        nextRecurValue.setBorder(new EmptyBorder(0,0,0,10));
        nextRecurButton=mainPanel.createIconButton("date.gif",
                                                   "Set the date for the next recurrence");
        nextRecurButton.addActionListener(nextRecurListener);
        nextRecurButton.setBorder(new EmptyBorder(0,0,vOffset,0));
        nextRecurButton.setBorderPainted(false);
        // The recurrence controls start disabled; recursListener and updateDetails enable them
        // when the project repeats.
        recurPeriodBox.setEnabled(false);
        nextRecurValue.setEnabled(false);
        nextRecurLabel.setEnabled(false);
        nextRecurButton.setEnabled(false);

        helper.startGrid(chargePanel,3);
        helper.addEast(chargeDateLabel);
        helper.addEast(chargeDateValue);
        helper.addEast(chargeDateButton);
        helper.addEast(billedBox);
        helper.addEast(new JPanel());
        helper.addEast(new JPanel());
        helper.addEast(Box.createVerticalStrut(10));
        helper.addEast(Box.createVerticalStrut(10));
        helper.addEast(Box.createVerticalStrut(10));
        helper.addEast(recursBox);
        helper.addEast(recurPeriodBox);
        helper.addEast(new JPanel());
        helper.addEast(nextRecurLabel);
        helper.addEast(nextRecurValue);
        helper.addEast(nextRecurButton);

        // This panel is not added here; updateDetails inserts it above the toolbar only for
        // flat-rate projects.
        flatRatePanel=new JPanel(new BorderLayout());

        flatRatePanel.add(chargePanel,BorderLayout.WEST);
        flatRatePanel.setBorder(new CompoundBorder(new EmptyBorder(5,5,5,0),
                                                   AppUtils.createTitledPaddedBorderWithFont("Flat Rate",
                0,
                10,
                0,
                10,
                settings
                .getSmallFont())));
    }

    private void buildTodayPanel() {
        JPanel todayPanel=new JPanel();
        todayPanel.setBorder(AppUtils.createTitledBorderWithFont("Today",settings.getSmallFont()));
        SummaryTable.Model model=new SummaryTable.Model();
        JTable todayTable=new JTable(model);
        setupSummaryTable(todayTable,model,false);
        todayPanel.add(new JScrollPane(todayTable));
    }

    /**
     * Removes the header and gives the two columns preferred widths of 75 and 25, a 3:1 split.
     */
    private void setupSummaryTable(JTable summaryTable,SummaryTable.Model model,boolean flag) {
        summaryTable.setTableHeader(null);
        summaryTable.setFont(InerTrak.plainFont);
        summaryTable.setDefaultRenderer(stringClass==null?(stringClass=classForName("java.lang.String")):stringClass,
                                        new SummaryTable.Renderer(summaryTable,model));
        summaryTable.setIntercellSpacing(new Dimension(0,0));
        summaryTable.getColumnModel().getColumn(0).setPreferredWidth(75);
        summaryTable.getColumnModel().getColumn(1).setPreferredWidth(25);
    }

    /**
     * Styles each String cell by column, month boundary, selection and running state. Entries are
     * looked up through toModelRow so that the sort order is respected.
     */
    private class DetailCellRenderer extends BaseTableCellRenderer {
        DetailCellRenderer(JTable table) {
            super(table);
        }
            
        public Component getTableCellRendererComponent(JTable table,
                                                       Object value,
                                                       boolean isSelected,
                                                       boolean hasFocus,
                                                       int row, int column) {
            JLabel rend=createLabel();

            // Non-String values get a blank label from createLabel.
            if (value!=null&&(value instanceof String)) {
                TimerInstance task=currentTask.getTask(toModelRow(row));
                Color color=Color.black;
                int col=table.convertColumnIndexToModel(column);
                // A row that starts a new month gets a top line border. The date and other text
                // cells use the left or right compound borders so that the line runs across the
                // row.
                boolean newGroup=tableModel.isNewDateGroup(row);
                if (col==COL_BILLED||col==COL_NOTE) {
                    rend.setHorizontalAlignment(SwingConstants.CENTER);
                    if (newGroup) {
                        rend.setBorder(new SimpleLineBorder());
                    }
                } else {
                    styleLabel(rend,col==COL_DATE);
                    if (col==COL_DATE&&task.isOnDay()) {
                        color=HIGHLIGHT_COLOR;
                    }
                    if (newGroup) {
                        if (col==COL_DATE) {
                            rend.setBorder(InerTrak.leftCompoundBorder);
                        } else {
                            rend.setBorder(InerTrak.rightCompoundBorder);
                        }
                    }
                }
                // A cell counts as selected when JTable says so or when it is on selectedRow, so
                // the highlight survives the selection model being cleared.
                styleCell(rend,color,isSelected||row==selectedRow,
                          table
                          .getModel()
                          .isCellEditable(row,col),row);
                rend.setText((String)value);

                // Today's time cell of a running project gets the running-row colours, overriding
                // styleCell.
                if (task.isOnDay()&&currentTask.isRunning()
                        && col==COL_TIME) {
                    rend.setBackground(ProjectListPanel.runningRowColor);
                    rend.setForeground(Color.black);
                }
            }
            return rend;
        }
    }

    /**
     * Reports which columns can be edited and the current sort direction to the shared sort
     * header. Billed is editable unless the shown project is flat rate.
     */
    private static class HeaderRenderer extends SortHeaderRenderer {
        private final DateDetailsPanel detailsPanel;

        HeaderRenderer(DateDetailsPanel detailsPanel) {
            this.detailsPanel=detailsPanel;
        }

        public Component getTableCellRendererComponent(JTable table,
                Object value,
                boolean isSelected,
                boolean hasFocus,
                int row,int column) {

            boolean editable = false;

            int col=table.convertColumnIndexToModel(column);
            if (col==COL_TIME) {
                editable=true;
            } else if (col==COL_BILLED) {
                editable=
                    (detailsPanel.currentTask==null||!detailsPanel.currentTask.isFlatRate());
            }
            configure(table,value,col==COL_DATE,detailsPanel.sortAscending,editable);
            return this;
        }
    }

    /**
     * Set up cell controls for the time column.
     */
    private void setupTimeEditor() {
        // Each call makes a fresh editor, so refreshColumnEditors picks up a changed table font.
        // Editing starts on a double click.
        JTextField edit=new JTextField(10);
        edit.setFont(settings.getTableFont());
        DefaultCellEditor dce=new DefaultCellEditor(edit);
        dce.setClickCountToStart(2);
        findColumn(columnModel,COL_TIME).setCellEditor(dce);
    }

    /**
     * Set up cell controls for the billed column.
     */
    private void setupBilledEditor() {
        // Looks the column up by identifier rather than position, so this still works after the
        // user reorders columns. With nonbillable disabled a null editor is set, leaving JTable's
        // default editor for the column class.
        DefaultCellEditor dce=null;

        if (settings.allowNonbillable) {
            JComboBox box=new JComboBox(TimerInstance.BILLED_CHOICES);
            box.setFont(settings.getTableFont());
            dce=new DefaultCellEditor(box);
            dce.setClickCountToStart(2);
        }
        findColumn(columnModel,COL_BILLED).setCellEditor(dce);
    }


    /**
     * Refresh controls used for editing cells.
     */
    void refreshColumnEditors() {
        setupTimeEditor();
        if (settings.allowNonbillable) {
            setupBilledEditor();
        }
    }

    /**
     * Refresh the row of the project's current entry.
     */
    void refreshSelectedEntry() {
        // Repaints only the time cell of the project's current entry, searching from the end of
        // the entry list; nothing happens when there is no project, no table or no current entry.
        if (currentTask==null||tableModel==null) return;

        TimerInstance activeTask=currentTask.getCurrentTask();
        if (activeTask==null) return;
        for (int i=currentTask.getTasks().size()-1;i>=0;i--) {
            if (activeTask.equals(currentTask.getTask(i))) {
                MainFrame.debugLog("DateDetailsPanel: firing update");
                // The model index of the match goes through toModelRow, which, as a reversal, also
                // maps a model index to a view row.
                tableModel.fireTableCellUpdated(toModelRow(i), 1);
                MainFrame.debugLog("DateDetailsPanel: after update");
                break;
            }
        }
    }

    /**
     * Adapts the project's entries to four columns. Every row index it receives is a view row and
     * is mapped with toModelRow before getTask.
     */
    static class EntryTableModel extends AbstractTableModel {
        private final DateDetailsPanel detailsPanel;

        EntryTableModel(DateDetailsPanel detailsPanel) {
            this.detailsPanel=detailsPanel;
        }

        /**
         * Completed projects are read-only. Only time and billed can be edited, never on a running
         * entry, and billed never on a flat-rate project.
         */
        public boolean isCellEditable(int row,int col) {
            if (detailsPanel.currentTask!=null&&detailsPanel.currentTask.isEnded()) {
                return false;
            }
            if (col==COL_TIME||col==COL_BILLED) {
                TimerInstance task=detailsPanel.currentTask.
                                   getTask(detailsPanel.toModelRow(row));
                if (task==null) {
                    return false;
                }
                if (col==COL_BILLED&&detailsPanel.currentTask!=null&&detailsPanel.currentTask.isFlatRate()) {
                    return false;
                } else {
                    return !task.isRunning();
                }
            } else {
                return false;
            }
        }

        public int getRowCount() {
            return detailsPanel.currentTask==null?0:detailsPanel.currentTask.getTaskCount();
        }

        /**
         * Billed is Boolean, and so shown as a checkbox, only when the project is not flat rate
         * and nonbillable is disabled; in every other case the column holds text labels.
         */
        public Class getColumnClass(int c) {
            if (c==COL_BILLED) {
                if (detailsPanel.currentTask!=null&&detailsPanel.currentTask.isFlatRate()) {
                    return stringClass==null?(stringClass=classForName("java.lang.String")):stringClass;
                } else if (detailsPanel.settings.allowNonbillable) {
                    return stringClass==null?(stringClass=classForName("java.lang.String")):stringClass;
                } else {
                    return booleanClass==null?(booleanClass=classForName("java.lang.Boolean")):booleanClass;
                }
            } else {
                return stringClass==null?(stringClass=classForName("java.lang.String")):stringClass;
            }
        }


        public int getColumnCount() {
            return 4;
        }

        public String getColumnName(int c) {
            switch (c) {
                case COL_DATE:
                    return "Date";

                case COL_TIME:
                    return "Time";

                case COL_BILLED:
                    return "Billed";

                case COL_NOTE:

                    return NOTE_TITLE;
            }
            return "??";
        }

        /**
         * A time edit is parsed with the configured format. A result of -1 means it did not parse,
         * and the edit is dropped. On success the main table's columns 5 and 6 for this project
         * are refreshed, and column 4 too when the entry is today's.
         */
        public void setValueAt(Object value,int row,int col) {
            int realRow=detailsPanel.toModelRow(row);

            if (col==COL_TIME) {
                if (value instanceof String) {
                    int result=DateTimeUtil
                               .parseDuration((String)value,detailsPanel.settings.timeFormat);
                    if (result>-1) {
                        TimerInstance task=detailsPanel.currentTask.getTask(realRow);
                        task.setSecondsForced(result);
                        detailsPanel.currentTask.markChanged();
                        fireTableCellUpdated(row,col);
                        detailsPanel.mainPanel.refreshRows(false);
                        detailsPanel.mainPanel.fireTableCellUpdated(detailsPanel.
                                currentRow,
                                5);
                        detailsPanel.mainPanel.fireTableCellUpdated(detailsPanel.
                                currentRow,
                                6);
                        if (task.isOnDay()) {
                            detailsPanel.mainPanel.fireTableCellUpdated(detailsPanel.
                                    currentRow,
                                    4);
                        }
                    }
                }
            } else if (col==COL_BILLED) {
                TimerInstance task=detailsPanel.currentTask.getTask(realRow);
                if (value instanceof Boolean) {
                    task.setBilled(((Boolean)value).booleanValue());
                } else if (value instanceof String) {
                    // The combo strings are matched case-insensitively. An unknown string changes
                    // nothing, but the cells are still refreshed.
                    String str=((String)value).trim().toLowerCase();
                    if (str.equalsIgnoreCase("nonbillable")) {
                        task.setBillable(false);
                    } else if (str.equalsIgnoreCase("billed")) {
                        task.setBilled(true);
                    } else if (str.equalsIgnoreCase("unbilled")) {
                        task.setBilled(false);
                    }
                }
                detailsPanel.mainPanel.fireTableCellUpdated(detailsPanel.currentRow,
                        6);
                fireTableCellUpdated(row,col);
                detailsPanel.mainPanel.refreshRows(false);
            }
        }

        /**
         * Note shows the affirmative or negative setting string depending on whether the entry has
         * notes. Billed shows the n/a string for flat-rate projects, a label when nonbillable is
         * allowed, and a Boolean otherwise.
         */
        public Object getValueAt(int row,int col) {
            TimerInstance task=detailsPanel.currentTask.
                               getTask(detailsPanel.toModelRow(row));
            switch (col) {
                case COL_DATE:
                    return task.getTimeString();

                case COL_TIME:

                    return DateTimeUtil.formatDurationFull(task.getDuration(),true,
                            false,true);

                case COL_BILLED:
                    if (detailsPanel.currentTask!=null&&detailsPanel.currentTask.isFlatRate()) {
                        return detailsPanel.settings.naString;
                    } else if (detailsPanel.settings.allowNonbillable) {
                        return task.getBillingLabel();
                    } else {
                        return new Boolean(task.isBilled());
                    }

                case COL_NOTE:
                    return task.getNotes()==null?
                           detailsPanel.settings.negative:
                           detailsPanel.settings.affirmative;
            }
            return " ???";
        }

        /**
         * True when this row's month differs from that of the row shown above it. The neighbour is
         * model row-1 when ascending and model row+1 when descending; for example, with 10 entries
         * descending, view row 3 is model 6 and is compared with model 7. It is false when either
         * lookup yields null.
         */
        boolean isNewDateGroup(int row) {
            int realRow=detailsPanel.toModelRow(row);
            int change=detailsPanel.sortAscending?-1:1;
            TimerInstance curInstance=detailsPanel.currentTask.getTask(realRow);
            TimerInstance previousInstance=
                detailsPanel.currentTask.getTask(realRow+change);
            if (curInstance!=null&&previousInstance!=null) {
                return !DateTimeUtil.getMonth(curInstance.getLocalDate())
                        .equals(DateTimeUtil.getMonth(previousInstance.getLocalDate()));
            } else {
                return false;
            }
        }
    }

    /**
     * Maps a view row to an entry index in currentTask.
     */
    private int toModelRow(int row) {
        return toRowIndex(row,false);
    }


    /**
     * Convert a view row to a model row, clamped to the valid range.
     * @param interpretIndex not used
     */
    private int toRowIndex(int row,boolean interpretIndex) {
        // Descending reverses the index: with 5 entries, view row 0 is model 4 and view row 4 is
        // model 0. Results are clamped to 0..size-1, so an out-of-range row reads the first or
        // last entry; with no entries, ascending row 0 gives -1.
        int retVal=(sortAscending?row:currentTask.getTasks().size()-1-row);
        if (retVal<0) {
            retVal=0;
        } else if (retVal>=currentTask.getTasks().size()) {
            retVal=currentTask.getTasks().size()-1;
        }
        return retVal;
    }

    /**
     * Repaints the previously selected row so its highlight goes away. It then records the new
     * entry, enables Delete and Edit Time only for a stopped entry, and refreshes the notes panel.
     */
    private void selectEntry(int row,boolean updateTable) {
        int oldRow=selectedRow;
        selectedRow=row;
        if (oldRow>-1&&tableModel!=null) {
            tableModel.fireTableRowsUpdated(oldRow,oldRow);
        }
        selectedEntry=currentTask.getTask(toRowIndex(selectedRow,true));
        deleteDateButton.setEnabled(!selectedEntry.isRunning());
        editTimeButton.setEnabled(!selectedEntry.isRunning());
        notesPanel.onTaskUpdated(1);
        updateNotes();
    }

    /**
     * Pushes the entry's note to the notes panel only while its date tab is showing, or clears it
     * when there is no selection.
     */
    void updateNotes() {
        if (notesPanel.isDateTabSelected()) {
            if (selectedEntry==null) {
                notesPanel.setDateNote(null,null);
            } else {
                notesPanel.setDateNote(selectedEntry.getNotes(),
                        selectedEntry.getTypeNote());
            }
        }
    }

    void showEntry(int row) {
        showEntry(row,false);
    }

    /**
     * Switches to the project at the main-table row; the same project is ignored unless
     * forceRebuild. samePanelKind stays false when nothing was shown before, so the header is
     * built on the first display.
     */
    void showEntry(int row,boolean forceRebuild) {
        Project task=mainPanel.getProject(row);
        if (task==null) return;
        boolean sameTask=task.isSameProject(currentTask);

        if (sameTask&&!forceRebuild) return;
        boolean samePanelKind=false;
        if (currentTask!=null) {
            samePanelKind=(task.isFlatRate()==currentTask.isFlatRate());
        }

        notesPanel.onTaskUpdated(0);
        currentRow=row;
        currentTask=task;

        updateDetails(sameTask,samePanelKind);
    }

    /**
     * Returns the panel to its no-project state: selection cleared, add buttons disabled and the
     * table emptied, since getRowCount reports 0 for a null project.
     */
    void resetPanel() {
        clearSelectedEntry(true);
        addTodayButton.setEnabled(false);
        addDateButton.setEnabled(false);
        currentRow=-1;
        currentTask=null;
        tableModel.fireTableDataChanged();
        repaint();
    }

    /**
     * Set the note of the selected entry.
     */
    void setNote(String note) {
        if (selectedEntry!=null) {
            selectedEntry.setNotes(note);
        }
    }

    /**
     * Refresh the table contents.
     */
    void refreshTable() {
        tableModel.fireTableDataChanged();
    }

    /**
     * Brings every control into line with currentTask. The header is rebuilt only when the
     * project's flat-rate kind changed. For the same project the old selection is found again by
     * its new index. Otherwise the project's current entry is selected, or the selection is
     * cleared.
     */
    private void updateDetails(boolean sameTask,boolean samePanelKind) {
        if (currentTask!=null) {
            if (!samePanelKind) {
                headerPanel.removeAll();
                headerPanel.add(buttonPanel,BorderLayout.CENTER);
                if (currentTask.isFlatRate()) {
                    headerPanel.add(flatRatePanel,BorderLayout.NORTH);
                }
                validate();
            }
            if (currentTask.isFlatRate()) {
                chargeDateValue.setText(currentTask.getStartDateText());
                billedBox.setSelected(currentTask.isCompleted());
                recursBox.setSelected(currentTask.isRepeating());
                recurPeriodBox.setEnabled(currentTask.isRepeating());
                nextRecurLabel.setEnabled(currentTask.isRepeating());
                nextRecurValue.setEnabled(currentTask.isRepeating());
                nextRecurButton.setEnabled(currentTask.isRepeating());
                recurPeriodBox
                .setSelectedIndex(currentTask.getPeriod());
                nextRecurValue.setText(currentTask.getDueDateText());
            }
        }

        // Add Today is offered only when the project has no current entry.
        addTodayButton
        .setEnabled(currentTask!=null&&currentTask.getCurrentTask()==null);
        if (sameTask&&currentTask!=null&&selectedEntry!=null) {
            // indexOfTask gives a model index; toModelRow turns it into the view row, since
            // reversal is its own inverse.
            selectedRow=toModelRow(currentTask.indexOfTask(selectedEntry));
            tableModel.fireTableDataChanged();
            selectEntry(selectedRow,true);
        } else {
            addDateButton.setEnabled(currentTask!=null);

            if (currentTask==null) {
                selectedEntry=null;
            } else {
                selectedEntry=currentTask.getCurrentTask();
            }
            if (selectedEntry!=null) {
                tableModel.fireTableDataChanged();
                selectEntry(toModelRow(currentTask.indexOfTask(selectedEntry)),false);
            } else {
                clearSelectedEntry(false);
                updateNotes();
                tableModel.fireTableDataChanged();
            }
        }
        repaint();
    }

    /**
     * Resets the selection state and disables the entry buttons. The selection-model changes are
     * wrapped in a value-is-adjusting block and the anchor is set to -1, so valueChanged does not
     * select a row again.
     */
    private void clearSelectedEntry(boolean updateNote) {
        selectedEntry=null;
        selectedRow=-1;
        deleteDateButton.setEnabled(false);
        editTimeButton.setEnabled(false);

        table.getSelectionModel().setValueIsAdjusting(true);
        table.clearSelection();
        table.getSelectionModel().setAnchorSelectionIndex(-1);
        table.getSelectionModel().setValueIsAdjusting(false);

        notesPanel.clearNotes();
    }

    /**
     * Opens the date picker with this panel as its DateHolder; setDate below adds an entry for a
     * chosen date. Completed projects refuse the action.
     */
    private void showAddDateDialog() {
        if (currentTask!=null&&currentTask.isEnded()) {
            MainFrame.showErrorDialog("The "+settings.projMoniker+" \""+currentTask.getName()+"\"\n"+
                                      "has been marked as completed.\n"+
                                      "You cannot add a new date unless you first\n"+
                                      "uncheck the \"Done\" checkbox for this "+settings.projMoniker+".",
                                      settings.projMoniker+" is completed");
        } else {
            new EntryDialog(ownerFrame,this,"Select Date to Add");
        }
    }

    /**
     * Adds an entry dated today at midnight, so it compares equal to any entry already made for
     * today. A negative index from addTask means the date exists, and the user is told so.
     */
    public void addTodayEntry() {
        if (currentTask!=null&&currentTask.isEnded()) {
            MainFrame.showErrorDialog("The "+settings.projMoniker+" \""+currentTask.getName()+"\"\n"+
                                      "has been marked as completed.\n"+
                                      "You cannot add a new date unless you first\n"+
                                      "uncheck the \"Done\" checkbox for this "+settings.projMoniker+".",
                                      settings.projMoniker+" is completed");
            return;
        }
        if (currentTask!=null) {
            Calendar cal=DateTimeUtil.getCalendar();
            cal.setTime(new Date());
            cal.set(Calendar.HOUR_OF_DAY,0);
            cal.clear(Calendar.MINUTE);
            cal.clear(Calendar.SECOND);
            cal.clear(Calendar.MILLISECOND);
            int index=currentTask.addTask(new TimerInstance(currentTask,
                                                            cal.getTime()));
            if (index>=0) {
                selectEntry(toModelRow(index),true);
                tableModel.fireTableDataChanged();
                mainPanel.refreshView();
                addTodayButton.setEnabled(false);
            } else {
                MainFrame.showMessage(ownerFrame,
                                      "An entry already exists for today's date.",
                                      "Date Exists");
            }
        }
    }
    /**
     * Lets the user retime the selected entry through a dialog. Running or billed entries are
     * refused first, and on confirmation the time cell and the main table's columns 5 and 6 are
     * refreshed.
     */
    private void editTime() {
        if (currentTask!=null&&currentTask.isEnded()) {
            MainFrame.showErrorDialog("The "+settings.projMoniker+" \""+currentTask.getName()+"\"\n"+
                                      "has been marked as completed.\n"+
                                      "You cannot edit the time unless you first\n"+
                                      "uncheck the \"Done\" checkbox for this "+settings.projMoniker+".",
                                      settings.projMoniker+" is completed");
        } else if (currentTask!=null&&selectedEntry!=null) {
            if (selectedEntry.isRunning()) {
                MainFrame.showMessage(ownerFrame,
                                      "That entry is currently being timed,\n"+
                                      "you must stop the timer before you can edit the time.",
                                      "Entry Being Timed");
                return;
            } else if (selectedEntry.isBilled()) {
                MainFrame.showMessage(ownerFrame,
                                      "That entry is marked as billed,\n"+
                                      "you must set it to unbilled before you can edit the time.",
                                      "Entry Has Been Billed");
                return;
            }
            TimeEditDialog dlg=new TimeEditDialog(ownerFrame,selectedEntry);
            if (dlg.confirmed()) {
                selectedEntry.setSecondsForced(dlg.getSeconds());
                tableModel.fireTableCellUpdated(selectedRow,1);
                mainPanel.refreshView();
                mainPanel.fireTableCellUpdated(currentRow,5);
                mainPanel.fireTableCellUpdated(currentRow,6);
            }
        }
    }

    private boolean confirmDelete() {
        return MainFrame.confirm("Are you sure you want to delete\n"+
                                 "the entry for "+
                                 selectedEntry.getDateString()+"?  ",
                                 "Confirm Delete");
    }

    /**
     * Removes the selected entry after confirmation. updateDetails(false, true) then selects the
     * project's current entry or clears the selection, without rebuilding the header.
     */
    private void deleteEntry() {
        if (currentTask!=null&&currentTask.isEnded()) {
            MainFrame.showErrorDialog("The "+settings.projMoniker+" \""+currentTask.getName()+"\"\n"+
                                      "has been marked as completed.\n"+
                                      "You cannot delete a date unless you first\n"+
                                      "uncheck the \"Done\" checkbox for this "+settings.projMoniker+".",
                                      settings.projMoniker+" is completed");
        } else if (currentTask!=null&&selectedEntry!=null) {
            if (selectedEntry.isRunning()) {
                MainFrame.showMessage(ownerFrame,
                                      "That entry is currently being timed,\n"+
                                      "you must stop the timer before you can delete it.",
                                      "Entry Being Timed");
                return;
            } else if (confirmDelete()) {
                currentTask.removeTask(selectedEntry);
                updateDetails(false,true);
                mainPanel.refreshView();

                mainPanel.fireTableCellUpdated(currentRow,5);
                mainPanel.fireTableCellUpdated(currentRow,6);
            }
        }
    }

    /**
     * Uses the saved widths when all four apply; otherwise it falls back to fixed widths of 78,
     * 50, 35 and 53 pixels.
     */
    private void applyColumnWidths() {
        if (applyStoredColumnWidths()) {
            return;
        }
        int dCol=COL_DATE;
        int bCol=COL_BILLED;
        int nCol=COL_NOTE;
        setColumnWidth(columnModel,dCol,78);
        setColumnWidth(columnModel,COL_TIME,50);
        setColumnWidth(columnModel,nCol,35);
        setColumnWidth(columnModel,bCol,53);
    }

    /**
     * Returns false for an index out of range or a width of zero or less, for example a width
     * never saved. getColumn takes a view position.
     */
    private boolean setColumnWidth(TableColumnModel columnModel,int col,int width) {
        if (col<0||width<=0||col>=columnModel.getColumnCount()) return false;
        TableColumn column = columnModel.getColumn(col);
        if (column==null) return false;
        column.setPreferredWidth(width);
        return true;
    }

    /**
     * Stops at the first width that cannot be applied and reports false; widths set before that
     * remain until applyColumnWidths overwrites them.
     */
    private boolean applyStoredColumnWidths() {
        try {
            int dCol=COL_DATE;
            int bCol=COL_BILLED;
            int nCol=COL_NOTE;

            if (!setColumnWidth(columnModel,dCol,settings.detailsDateColWidth)) return false;
            if (!setColumnWidth(columnModel,COL_TIME,settings.detailsTimeColWidth)) return false;
            if (!setColumnWidth(columnModel,nCol,settings.detailsNoteColWidth)) return false;
            if (!setColumnWidth(columnModel,bCol,settings.detailsBillColWidth)) return false;
        } catch (Exception ex) {
            MainFrame.debugLog("Exception in DateDetailsPanel.setColsFromProps: "+ex);
            return false;
        }
        return true;
    }

    /**
     * The saved order lists a model index for each view position; for example, "1,0,2,3" moves
     * model column 1 to view 0. A malformed token stops the loop silently, leaving the columns
     * moved so far in place.
     */
    private void restoreColumnOrder() {
        try {
            StringTokenizer tok=new StringTokenizer(settings.detailsColOrder,",");
            int modelIndex=0;
            int viewIndex=0;
            while (tok.hasMoreTokens()) {
                modelIndex=Integer.parseInt(tok.nextToken());
                if (modelIndex!=table.convertColumnIndexToModel(viewIndex)) {
                    table.moveColumn(table.convertColumnIndexToView(modelIndex),viewIndex);
                }
                viewIndex++;
            }
        } catch (Exception ex) {
            //ignore
        }
    }

    /**
     * Writes a model index for each of the four view positions, comma separated, in the same form
     * that restoreColumnOrder reads back; for example "1,0,2,3".
     */
    private String serializeColumnOrder() {
        String colOrder="";
        for (int index=0; index<COL_SUMMARY; index++) {
            colOrder+=(index>0?",":"");
            colOrder+=table.convertColumnIndexToModel(index);
        }
        return colOrder;
    }

    /**
     * Finds a column by the Integer identifier from assignColumnIdentifiers, which equals its
     * model index wherever the column now sits.
     */
    private TableColumn findColumn(TableColumnModel cols,int index) {
        return cols.getColumn(cols.getColumnIndex(new Integer(index)));
    }

    /**
     * Must run before any column is moved, so that identifier i is given to model column i.
     */
    private void assignColumnIdentifiers(TableColumnModel cols) {
        int count=cols.getColumnCount();
        for (int i=0; i<count; i++) {
            cols.getColumn(i).setIdentifier(new Integer(i));
        }
    }

    /**
     * Copies the column order, sort direction and four widths into the settings object. The widths
     * are read by view position, as applyStoredColumnWidths also applies them.
     */
    void saveColumnSettings() {
        settings.detailsColOrder=serializeColumnOrder();
        settings.detailsPanelSortAscending=sortAscending;

        TableColumn column;
        column=columnModel.getColumn(COL_DATE);
        if (column!=null) {
            settings.detailsDateColWidth=column.getPreferredWidth();
        }
        column=columnModel.getColumn(COL_TIME);
        if (column!=null) {
            settings.detailsTimeColWidth=column.getPreferredWidth();
        }
        column=columnModel.getColumn(COL_NOTE);
        if (column!=null) {
            settings.detailsNoteColWidth=column.getPreferredWidth();
        }

        column=columnModel.getColumn(COL_BILLED);
        if (column!=null) {
            settings.detailsBillColWidth=column.getPreferredWidth();
        }

    }

    /**
     * Width is 30% of the owner frame's width, for example 300 for a 1000-pixel frame; height
     * comes from the layout.
     */
    public Dimension getPreferredSize() {
        Dimension basePref=super.getPreferredSize();
        basePref.width=(ownerFrame.getSize().width*3)/10;
        return basePref;
    }

    /**
     * Initial date for the add-date dialog: now.
     */
    public Date getDate() {
        return new Date();
    }

    /**
     * Adds an entry for the chosen date and selects it, or reports a duplicate when addTask
     * returns a negative index.
     */
    public void setDate(Date date) {
        if (currentTask!=null) {
            int index=currentTask.addTask(new TimerInstance(currentTask,date));
            if (index>=0) {
                selectEntry(toModelRow(index),true);
                tableModel.fireTableDataChanged();
                mainPanel.refreshView();
            } else {
                MainFrame.showMessage(ownerFrame,
                                      "An entry already exists for that date.",
                                      "Date Exists");
            }
        }
    }

    //Table row selection change handler
    public void valueChanged(ListSelectionEvent evt) {
        // Ignores intermediate events and reacts only to a real anchor row, so
        // clearSelectedEntry's anchor of -1 selects nothing.
        if (evt.getSource() instanceof ListSelectionModel) {
            ListSelectionModel model=(ListSelectionModel)evt.getSource();
            if (!model.getValueIsAdjusting()) {
                int row=model.getAnchorSelectionIndex();
                if (row>-1) {
                    selectEntry(row,true);
                }
            }
        }
    }

    /**
     * Date source for the charge-date dialog: it starts at the project's start date or today, and
     * a chosen date is stored and shown in the label.
     */
    private class ChargeDateChooser implements ActionListener,DateHolder {
        public void actionPerformed(ActionEvent evt) {
            try {
                new EntryDialog(ownerFrame,this,"Select Charge Date");
            } catch (Throwable ex) {
                InerTrak.reportErrorWithState(ex,"DDP.CDALADH",DateDetailsPanel.this);
            }
        }

        public Date getDate() {
            if (currentTask!=null) {
                Date date=currentTask.getStartDate();
                if (date==null) {
                    return new Date();
                } else {
                    return date;
                }
            } else {
                return new Date();
            }
        }

        public void setDate(Date d) {
            if (currentTask!=null) {
                currentTask.setStartDate(d);
                chargeDateValue.setText(currentTask.getStartDateText());
            }
        }
    }

    /**
     * Date source for the next-recurrence dialog, working like ChargeDateChooser but on the
     * project's due date.
     */
    private class RecurDateChooser implements ActionListener,DateHolder {
        public void actionPerformed(ActionEvent evt) {
            try {
                new EntryDialog(ownerFrame,this,"Select Next Recur Date");
            } catch (Throwable ex) {
                InerTrak.reportErrorWithState(ex,"DDP.RDALADH",DateDetailsPanel.this);
            }
        }

        public Date getDate() {
            if (currentTask!=null) {
                Date date=currentTask.getDueDate();
                if (date==null) {
                    return new Date();
                } else {
                    return date;
                }
            } else {
                return new Date();
            }
        }

        public void setDate(Date d) {
            if (currentTask!=null) {
                currentTask.setDueDate(d);
                nextRecurValue.setText(currentTask.getDueDateText());
            }
        }
    }

    /**
     * Installs ToolTipTableHeader so that the column headers show editing hints.
     */
    static class DetailsTable extends EditableTable {
        TimeTrackerProperties settings;

        DetailsTable(TableModel model,TimeTrackerProperties settings) {
            super(model);
            this.settings=settings;
        }

        protected JTableHeader createDefaultTableHeader() {
            return new ToolTipTableHeader(this,columnModel);
        }


    }

    /**
     * Handles a change in the main model. It compares the project selected in the notes panel with
     * the one shown. With no selection both flags stay false and the header is rebuilt.
     */
    private void onTableChanged() {
        boolean sameTask=false;
        boolean samePanelKind=false;
        Project selectedTask=notesPanel.getSelectedTask();
        if (selectedTask!=null) {
            sameTask=(selectedTask.isSameProject(currentTask));
            samePanelKind=(selectedTask.isFlatRate()==currentTask.isFlatRate());
        }
        updateDetails(sameTask,samePanelKind);
        
        // While the main model has a refresh pending, Add Today is enabled regardless of what
        // updateDetails decided.
        if (mainPanel.isRefreshPending()) {
            addTodayButton.setEnabled(true);
        }
    }

    /**
     * A change of the nonbillable setting swaps the billed editor; a main-model change refreshes
     * the whole panel.
     */
    public void stateChanged(ChangeEvent evt) {
        Object source=evt.getSource();
        if (source instanceof TimeTrackerProperties.AllowNonbillableChangeSource) {
            setupBilledEditor();
        } else if (source instanceof ProjectTableModel) {
            onTableChanged();
        }
    }

    /**
     * Looks up a class by name, rethrowing a missing class
     * as a NoClassDefFoundError.
     * @param className the name of the class to search for
     * @return the class object for the class
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * Cached lazily by the `stringClass == null ? ...` expressions and shared by every instance.
     */
    static Class stringClass = null;
    static Class booleanClass = null;
}

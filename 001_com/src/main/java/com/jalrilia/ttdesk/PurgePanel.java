/*
 * Offers four purge rules over the host's project data, previews what each rule would remove, and
 * applies the removal on request. Any change to a checkbox or period box, and each switch onto
 * this panel's tab, calls refreshPreview. That method rebuilds two shared lists and four counters:
 * m_removeList holds whole projects, and m_removeItemList holds PurgeItem pairs of a project and
 * one of its dates. The two table models and their cell renderers read those lists straight from
 * the panel by row, and fireTableDataChanged makes the tables reread them. runPurge acts on the
 * lists exactly as last previewed, reports the counters, then clears everything and previews
 * again.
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

/**
 * Registers itself as a ChangeListener on the host in the constructor. stateChanged also handles
 * JTabbedPane events, from which it tracks whether its tab is showing.
 */
final class PurgePanel extends JPanel implements ChangeListener
{
    private JFrame m_frame;
    private ProjectCollection m_host;
    private TimeTrackerProperties m_props;
    private ProjectList m_charges = null;
    /**
     * Both lists are replaced with new ArrayLists rather than cleared. The table models cope with
     * this because they fetch the lists through the owner field on every call.
     */
    private ArrayList m_removeList = new ArrayList();
    private ArrayList m_removeItemList = new ArrayList();
    /**
     * The counters mirror the lists as refreshPreview fills them: wholes plus empties equal
     * m_removeList's size, and billed plus no-time equal m_removeItemList's size.
     */
    private int m_purgeWholeCount = 0;
    private int m_purgeEmptyCount = 0;
    private int m_purgeBilledCount = 0;
    private int m_purgeNoTimeCount = 0;
    private JPanel m_mainBox;
    private JComboBox m_periodBox;
    private JComboBox m_billedPeriodBox;
    private JCheckBox m_purgeWholes;
    private JCheckBox m_purgeEmpties;
    private JCheckBox m_purgeBilled;
    private JCheckBox m_purgeNoTime;
    private JButton m_purgeButton;
    private JTable m_removeTable;
    private RemoveModel m_removeModel;
    private JTable m_removeItemTable;
    private RemoveItemModel m_removeItemModel;
    /**
     * True only while this panel is the selected tab.
     */
    private boolean m_visible = false;
    /**
     * When true, refreshPreview writes the client store and everything previewed to m_logFile.
     */
    private boolean m_log = false;
    private File m_logFile = null;


    /**
     * build needs m_props already set, since the checkbox and table labels use its project
     * moniker.
     */
    PurgePanel(JFrame frame, ProjectCollection host)
    {
        m_frame = frame;
        m_host = host;
        m_props = m_host.getProperties();
        m_host.addChangeListener(this);
        build();
    }

    private static final String[] s_periodLabels =
    {
        "Now",
        "7 days",
        "30 days",
        "3 months",
        "6 months",
        "9 months",
        "1 year"
    };

    /**
     * Parallel to s_periodLabels by index, in milliseconds; a month counts as 30 days and a year
     * as 360. The leading (long) cast keeps the whole product in long: 360 days is 31,104,000,000
     * ms, well past the int limit of 2,147,483,647.
     */
    private static final long[] s_periodMillis =
    {
        0L,
        (long) 1000 * 60L * 60L * 24L * 7L,
        (long) 1000 * 60L * 60L * 24L * 30L,
        (long) 1000 * 60L * 60L * 24L * 90L,
        (long) 1000 * 60L * 60L * 24L * 180L,
        (long) 1000 * 60L * 60L * 24L * 270L,
        (long) 1000 * 60L * 60L * 24L * 360L,
    };

    /**
     * Both period boxes share the same labels, and every control except the purge button triggers
     * refreshPreview, so the preview follows the current settings.
     */
    private void build()
    {
        m_periodBox = new JComboBox(s_periodLabels);
        m_periodBox.setEditable(false);
        m_periodBox.addActionListener(m_refreshListener);

        m_purgeWholes = new JCheckBox("Delete completed "+StringUtil.pluralize(m_props.projMoniker)+" older than:");
        m_purgeWholes.addActionListener(m_refreshListener);

        JPanel subPanel = new JPanel(new GridLayout(2, 0));
        JPanel countPanel = new JPanel(new BorderLayout());
        countPanel.add(m_periodBox, BorderLayout.EAST);
        subPanel.add(m_purgeWholes);
        subPanel.add(countPanel);
        JPanel purgeWholesPanel = new JPanel(new BorderLayout());
        purgeWholesPanel.setBorder(StringUtil.createPaddedEtchedBorder(5, 10, 5, 10));
        purgeWholesPanel.add(subPanel, BorderLayout.WEST);

        m_purgeEmpties = new JCheckBox("Delete empty "+StringUtil.pluralize(m_props.projMoniker));
        m_purgeEmpties.addActionListener(m_refreshListener);
        JPanel purgeEmptiesPanel = new JPanel(new BorderLayout());
        purgeEmptiesPanel.setBorder(StringUtil.createPaddedEtchedBorder(5, 10, 5, 10));
        purgeEmptiesPanel.add(m_purgeEmpties, BorderLayout.WEST);

        // Billed periods
        m_billedPeriodBox = new JComboBox(s_periodLabels);
        m_billedPeriodBox.setEditable(false);
        m_billedPeriodBox.addActionListener(m_refreshListener);

        // Purge billed entries
        m_purgeBilled = new JCheckBox("Delete dates marked as billed and older than:");
        m_purgeBilled.addActionListener(m_refreshListener);

        subPanel = new JPanel(new GridLayout(2, 0));
        countPanel = new JPanel(new BorderLayout());
        countPanel.add(m_billedPeriodBox, BorderLayout.EAST);
        subPanel.add(m_purgeBilled);
        subPanel.add(countPanel);
        JPanel purgeBilledPanel = new JPanel(new BorderLayout());
        purgeBilledPanel.setBorder(StringUtil.createPaddedEtchedBorder(5, 10, 5, 10));
        purgeBilledPanel.add(subPanel, BorderLayout.WEST);

        // Purge no-time entries
        m_purgeNoTime = new JCheckBox("Delete all dates with less than 30 seconds of time");
        m_purgeNoTime.addActionListener(m_refreshListener);
        JPanel purgeNoTimePanel = new JPanel(new BorderLayout());
        purgeNoTimePanel.setBorder(StringUtil.createPaddedEtchedBorder(5, 10, 5, 10));
        purgeNoTimePanel.add(m_purgeNoTime, BorderLayout.WEST);

        // Purge
        m_purgeButton = new JButton("Run the Purge");
        m_purgeButton.addActionListener(m_purgeListener);

        JPanel countPanels = new JPanel(new FlowLayout());
        countPanels.add(m_purgeButton);

        // One column of rule panels with the purge button last. m_mainBox keeps this box as the
        // parent for the confirm and result dialogs.
        JPanel countBox = new JPanel(new GridLayout(0, 1, 10, 10));
        countBox.setBorder(new EmptyBorder(20, 10, 0, 10));
        countBox.add(purgeWholesPanel);
        countBox.add(purgeEmptiesPanel);
        countBox.add(purgeBilledPanel);
        countBox.add(purgeNoTimePanel);
        countBox.add(countPanels);
        m_mainBox = countBox;

        JPanel leftBox = new JPanel(new BorderLayout());
        leftBox.add(countBox, BorderLayout.NORTH);

        // removed projects
        m_removeModel = new RemoveModel(this);
        // Each table's renderer reads the same list as its model, using the row as an index, so
        // the two stay in step only while rows map one to one.
        m_removeTable = new BaseTable(m_removeModel);
        m_removeTable.setDefaultRenderer(String.class, new EntriesCellRenderer(m_removeTable));

        JPanel whitewallPanel = new JPanel(new BorderLayout());
        whitewallPanel.setBorder(StringUtil.createTitledBorder(StringUtil.pluralize(m_props.projMoniker)+" to be Deleted"));
        JScrollPane scroller = new JScrollPane(m_removeTable);
        scroller.getViewport().setBackground(Color.white);
        whitewallPanel.add(scroller, BorderLayout.CENTER);

        // removed charges
        m_removeItemModel = new RemoveItemModel(this);
        m_removeItemTable = new BaseTable(m_removeItemModel);
        m_removeItemTable.setDefaultRenderer(String.class, new DatesCellRenderer(m_removeItemTable));

        JPanel removeItemPanel = new JPanel(new BorderLayout());
        removeItemPanel.setBorder(StringUtil.createTitledBorder("Dates to be Deleted"));
        JScrollPane itemScroller = new JScrollPane(m_removeItemTable);
        itemScroller.getViewport().setBackground(Color.white);
        removeItemPanel.add(itemScroller, BorderLayout.CENTER);

        JPanel previewPanel = new JPanel(new GridLayout(2, 0, 10, 10));
        previewPanel.add(whitewallPanel);
        previewPanel.add(removeItemPanel);

        setLayout(new BorderLayout());
        setBorder(new EmptyBorder(5, 5, 5, 5));
        add(leftBox, BorderLayout.WEST);
        add(previewPanel, BorderLayout.CENTER);
    }

    /**
     * Called when a purge has completed if purge logging is on.
     */
    private void onPurgeDone()
    {
    }

    /**
     * Returns false when the user declines, and runPurge then stops before anything changes.
     */
    private boolean confirmPurge()
    {
        String message = "Are you sure you want to delete all the\n"
            +m_props.projMoniker+" and dates shown in the preview?";
        	return MainFrame.confirmDialog(m_mainBox, message, "Confirm Purge");
    }

    /**
     * Works from the lists built by the last refreshPreview, not from a fresh scan, so it acts on
     * exactly what the tables show.
     */
    private void runPurge()
    {
        if (!confirmPurge())
            return;

        // endBusy sits in finally, so the busy state ends even if a removal throws.
        MainFrame.beginBusy();
        try
        {
            // Delete the previewed projects and dates.
            m_host.addProjects(m_removeList);
            // The collected projects go to the host's addProjects in one call; the dates are
            // removed one by one through their owning project's removeTask.
            for (int i = 0; i < m_removeItemList.size(); i++)
            {
                PurgeItem rem = (PurgeItem) m_removeItemList.get(i);
                rem.entry.removeTask(rem.charge);
            }

            if (m_log)
                onPurgeDone();

            // Each counter gets singular or plural wording. With a moniker of "job", a count of 1
            // reads "1 completed job was deleted.", and a count of 2 uses the pluralized moniker
            // with "were".
            String wholesLabel = null;
            if (m_purgeWholeCount == 1)
                wholesLabel = " completed "+m_props.projMoniker+" was deleted.";
            else
                wholesLabel = " completed "+StringUtil.pluralize(m_props.projMoniker)+" were deleted.";

            String emptiesLabel = null;
            if (m_purgeEmptyCount == 1)
                emptiesLabel = " empty "+m_props.projMoniker+" was deleted.";
            else
                emptiesLabel = " empty "+StringUtil.pluralize(m_props.projMoniker)+" were deleted.";

            // generate message
            String wines = (m_purgeBilledCount == 1)
                ? " billed date was deleted." : " billed dates were deleted.";
            String whines = (m_purgeNoTimeCount == 1)
                ? " date with no time was deleted." : " dates with no time were deleted.";
            MainFrame.showInfoDialog(
                m_mainBox,
                ""+m_purgeWholeCount+wholesLabel+"\n"+m_purgeEmptyCount+emptiesLabel
                +"\n"+m_purgeBilledCount+wines+"\n"
                +m_purgeNoTimeCount+whines,
                "Purge Completed");

            // refreshPreview resets these too, but it returns early without touching them when the
            // host has no project data. Clearing them here keeps the tables from listing items
            // that were just acted on.
            m_removeList = new ArrayList();
            m_removeItemList = new ArrayList();
            m_purgeWholeCount = 0;
            m_purgeEmptyCount = 0;
            m_purgeBilledCount = 0;
            m_purgeNoTimeCount = 0;
            refreshPreview();
        } finally
        {
            MainFrame.endBusy();
        }
    }

    /**
     * Catches Throwable so a failure while previewing is reported through reportErrorWithState
     * together with this panel, instead of escaping into Swing's event dispatch.
     */
    private ActionListener m_refreshListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent evt)
        {
            try { refreshPreview(); }
            catch (Throwable t)
            { InerTrak.reportErrorWithState(t, "PuP.pL", PurgePanel.this); }
        }
    };

    private ActionListener m_purgeListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent evt)
        {
            try { runPurge(); }
            catch (Throwable t)
            { InerTrak.reportErrorWithState(t, "PuP.dPL", PurgePanel.this); }
        }
    };

    /**
     * Rebuilds the preview from scratch. Each project falls into at most one bucket, checked in
     * order: empty (no tasks), then completed with an end date before the cutoff, then date by
     * date for billed or short entries. An empty project that also ended long ago therefore counts
     * only as empty, and its dates are never listed separately.
     */
    private void refreshPreview()
    {
        m_charges = m_host.getProjectData();
        // With no project data, the lists and counters keep their previous contents and the tables
        // are not told to refresh.
        if (m_charges == null)
            return;

        boolean purgeWholes = m_purgeWholes.isSelected();
        boolean purgeEmpties = m_purgeEmpties.isSelected();
        boolean purgeBilledCharges = m_purgeBilled.isSelected();
        boolean purgeNoTime = m_purgeNoTime.isSelected();

        int count = m_charges.size();

        // initialize purgation table

        m_removeList = new ArrayList();
        m_removeItemList = new ArrayList();

        m_purgeWholeCount = 0;
        m_purgeEmptyCount = 0;
        m_purgeBilledCount = 0;
        m_purgeNoTimeCount = 0;

        PrintWriter log = null;
        try
        {
            // Any earlier log file is deleted first, so only the latest preview's log exists. The
            // client store is written before any project records.
            if (m_log)
            {
                if (m_logFile != null)
                    m_logFile.delete();

                m_logFile = File.createTempFile("inertrak", ".nrt");
                log = new PrintWriter(new FileWriter(m_logFile));
                m_host.getClientStore().write(log);
            }

            // The cutoff is now minus the chosen period. "7 days" picked at 12:00 gives a cutoff
            // of 12:00 seven days back; "Now" (0) makes the cutoff the present moment.
            Date wholesPeriod = new Date(System.currentTimeMillis() - s_periodMillis[
                m_periodBox.getSelectedIndex()]);
            Date chargesPeriod = new Date(System.currentTimeMillis() - s_periodMillis[
                m_billedPeriodBox.getSelectedIndex()]);
            for (int i = 0; i < count; i++)
            {
                Project charge = m_charges.getProject(i);
                Date endDate = charge.getEndDate();
                // A null end date keeps a project out of the completed rule, so only projects with
                // an end date are removed whole by age.
                if (purgeEmpties && charge.getTaskCount() == 0)
                {
                    m_purgeEmptyCount++;
                    m_removeList.add(charge);
                    if (m_log)
                        charge.write(log);
                }
                else if (purgeWholes && endDate != null
                         && endDate.before(wholesPeriod))
                {
                    m_purgeWholeCount++;
                    m_removeList.add(charge);
                    if (m_log)
                        charge.write(log);
                }
                else if (purgeBilledCharges || purgeNoTime)
                {
                    // logged makes sure the owning project is written to the log once, ahead of
                    // its first listed date.
                    boolean logged = false;
                    Enumeration dates = charge.taskEnumeration();
                    while (dates.hasMoreElements())
                    {
                        TimerInstance date = (TimerInstance) dates.nextElement();
                        // Billed is tested first, so an old billed date that is also short is
                        // counted once, as billed.
                        if (purgeBilledCharges && date.isBilled()
                            && date.getLocalDate().before(chargesPeriod))
                        {
                            m_purgeBilledCount++;
                            m_removeItemList.add(new PurgeItem(charge, date));
                            if (m_log)
                            {
                                if (!logged)
                                {
                                    logged = true;
                                    charge.write(log);
                                }
                                date.write(log);
                            }
                        }
                        else if (purgeNoTime && date.getDuration() < 30)
                        {
                            // A duration below 30 qualifies regardless of the date's age or billed
                            // state.
                            m_purgeNoTimeCount++;
                            m_removeItemList.add(new PurgeItem(charge, date));
                            if (m_log)
                            {
                                if (!logged)
                                {
                                    logged = true;
                                    charge.write(log);
                                }
                                date.write(log);
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The error is reported, not thrown; whatever was collected before it stays in the
            // lists.
            InerTrak.reportErrorWithState(e, "pUp.dP", this);
        }
        finally
        {
            // The tables are told to reload in finally, so they match the lists even after an
            // error.
            if (log != null)
                log.close();

            m_removeModel.fireTableDataChanged();
            m_removeItemModel.fireTableDataChanged();
        }
    }

    private void refreshIfVisible()
    {
        if (m_visible)
        {
        }
    }

    /**
     * Only when the selected tab is this panel is the preview recomputed, so switching to it
     * always shows current data.
     */
    private void onTabChanged(JTabbedPane tabs)
    {
        if (tabs.getSelectedComponent().equals(this))
        {
            m_visible = true;
            refreshPreview();
        }
        else
        {
            m_visible = false;
        }
    }

    /**
     * Dispatches by event source: host changes go to refreshIfVisible and tab changes to
     * onTabChanged; any other source is ignored.
     */
    public void stateChanged(ChangeEvent event)
    {
        Object owner = event.getSource();
        if (owner instanceof ProjectCollection)
            refreshIfVisible();
        else if (owner instanceof JTabbedPane)
            onTabChanged((JTabbedPane) owner);
    }

    /**
     * Reads m_removeList through the owner on each call, with one row per project to be removed
     * whole.
     */
    private static class RemoveModel extends AbstractTableModel
    {
        private final PurgePanel m_owner;

        RemoveModel(PurgePanel owner)
        {
            m_owner = owner;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }

        public int getRowCount()
        {
            if (m_owner.m_removeList == null)
                return 0;
            else
                return m_owner.m_removeList.size();
        }

        public Class getColumnClass(int columnIndex)
        {
            return String.class;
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
                // The first two headings come from the configurable client and project monikers.
                return m_owner.m_props.clntMoniker;

              case 1:
                return m_owner.m_props.projMoniker;

              case 2:
                return "Unbilled Time";

              default:
                return "??";
            }
        }

        /**
         * Column 0 shows the project's type label under the client heading; column 2 shows
         * getOpenTimeText(false) under Unbilled Time.
         */
        public Object getValueAt(int row, int column)
        {
            Project charge =
                (Project) m_owner.m_removeList.get(row);
            switch (column)
            {
              case 0:
                return charge.getTypeLabel();

              case 1:
                return charge.getName();

              case 2:
            	return charge.getOpenTimeText(false);

              default:
                return " ???";
            }
        }
    }


    /**
     * Same pattern as RemoveModel, but over m_removeItemList, with one row per PurgeItem date.
     */
    private static class RemoveItemModel extends AbstractTableModel
    {
        private final PurgePanel m_owner;

        RemoveItemModel(PurgePanel owner)
        {
            m_owner = owner;
        }

        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return false;
        }

        public int getRowCount()
        {
            if (m_owner.m_removeItemList == null)
                return 0;
            else
                return m_owner.m_removeItemList.size();
        }

        public Class getColumnClass(int columnIndex)
        {
            return String.class;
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
                return m_owner.m_props.clntMoniker;

              case 1:
                return m_owner.m_props.projMoniker;

              case 2:
                return "Date";

              case 3:
                return "Time";

              default:
                return "??";
            }
        }

        public Object getValueAt(int row, int column)
        {
            PurgeItem removeItem =
                (PurgeItem) m_owner.m_removeItemList.get(row);
            switch (column)
            {
              case 0:
                return removeItem.entry.getTypeLabel();

              case 1:
                return removeItem.entry.getName();

              case 2:
                // Columns 0 and 1 describe the owning project; columns 2 and 3 describe the date
                // itself.
                return removeItem.charge.getDateString();

              case 3:
                return DateTimeUtil.formatDurationFull(removeItem.charge.getDuration(),
                    false, true, true);

              default:
                return " ???";
            }
        }
    }

    private class EntriesCellRenderer extends BaseTableCellRenderer
    {
        EntriesCellRenderer(JTable table)
        {
            super(table);
        }

        /**
         * Fetches the project for the row from m_removeList to pick the text color, using the row
         * directly as a list index.
         */
        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected, boolean hasFocus,
            int row, int column)
        {
            JLabel result = createLabel();
            if (value != null && value instanceof String)
            {
                Project charge =
                    (Project) m_removeList.get(row);
                Color color;
                if (charge == null)
                {
                    color = Color.black;
                }
                else
                    color = charge.getColor();

                // column is a view index, so the model's column 2 is converted to its view
                // position. This keeps the right alignment on the time column if the columns are
                // moved.
                if (column == table.convertColumnIndexToView(2))
                {
                    result.setHorizontalAlignment(SwingConstants.RIGHT);
                    result.setBorder(new EmptyBorder(0, 0, 0, 40));
                    // A project whose getTotalTimeSafe(true) is above zero has its time cell drawn
                    // in bold red.
                    if (charge.getTotalTimeSafe(true) > 0)
                    {
                        color = Color.red;
                        result.setFont(m_props.getTableFont().deriveFont(
                            Font.BOLD));
                    }
                }
                else
                {
                    result.setHorizontalAlignment(SwingConstants.LEFT);
                    result.setBorder(InerTrak.leftPadBorder);
                }

                styleCell(result, color, false, false, row);
                result.setText((String) value);
            }

            return result;
        }
    }

    private class DatesCellRenderer extends BaseTableCellRenderer
    {
        DatesCellRenderer(JTable table)
        {
            super(table);
        }

        public Component getTableCellRendererComponent(
            JTable table,
            Object value,
            boolean isSelected, boolean hasFocus,
            int row, int column)
        {
            JLabel result = createLabel();
            if (value != null && value instanceof String)
            {
                // Colors each row by the owning project's color, or black when the entry is null.
                PurgeItem removed = (PurgeItem) m_removeItemList.get(row);
                Project charge = removed.entry;

                styleLabel(result, true);
                styleCell(result, charge == null ? Color.black : charge.getColor(),
                    false, false, row);

                result.setText((String) value);
            }

            return result;
        }
    }

    /**
     * Pairs a project (entry) with one of its dates (charge). runPurge hands charge back to
     * entry.removeTask, and RemoveItemModel reads both for its columns.
     */
    private class PurgeItem
    {
        Project entry;
        TimerInstance charge;

        PurgeItem(Project entry, TimerInstance charge)
        {
            this.entry = entry;
            this.charge = charge;
        }
    }
}

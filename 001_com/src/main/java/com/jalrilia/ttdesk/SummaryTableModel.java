package com.jalrilia.ttdesk;

import java.awt.Color;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.table.AbstractTableModel;

/**
 * Class SummaryTableModel implements the read-only TableModel for the project
 * summary table. Rows are sorted indirectly through an index array.
 * The calculations for the summary appear in the accumulateProject method.
 */
final class SummaryTableModel extends AbstractTableModel
{
	// Constants used to identify fixed table columns.
	static final int COL_PROJECT = 0; 
	static final int COL_CLIENT = 1; 
	static final int COL_TOTAL_TIME = 2; 
	static final int COL_BILLED_TIME = 3; 
	static final int COL_UNBILLED_TIME = 4; 
	static final int COL_RATE = 5; 
	static final int COL_TOTAL_MONEY = 6; 
	static final int COL_BILLED_MONEY = 7; 
	static final int COL_UNBILLED_MONEY = 8; 
	static final int COL_TOTAL_EXPENSES = 9; 
	static final int COL_BILLED_EXPENSES = 10; 
	static final int COL_UNBILLED_EXPENSES = 11; 
	static final int COL_OWNER = 12; 
	static final int COL_NONBILLABLE = 13; 
	static final int COL_OWNER_ALT = 12; 
	static final int COL_NONBILLABLE_ALT = 13; 

	private ProjectTableModel props;
	private TimeTrackerProperties settings = null;
	
	private int sortColumn = 0; // Column used when sort last made.
	private boolean sortAscending = true; // Direction last sort was made.
	/**
	 * Maps each displayed row to its slot in rows. Sorting permutes only this array, so the
	 * RowData objects never move.
	 */
	private int[] rowIndices = null;
	/**
	 * Number of projects that passed the filters. The rows array can be longer; slots at rowCount
	 * and beyond are unused.
	 */
	private int rowCount = 0;
	private int totalExpenses = 0;
	private int totalBilledTime = 0;
	private int totalUnbilledExpenses = 0;
	private int nonbillableTime = 0;
	private int billedExpensesDelta = 0;
	private int unbilledTimeDelta = 0;
	private int billedExpenses = 0;
	private int totalTime = 0;
	private int billedTime = 0;
	private int unbilledExpenses = 0;
	/**
	 * Date filter as a half-open range in epoch milliseconds: an item counts when rangeStart <=
	 * time < rangeEnd.
	 */
	private long rangeStart = 0;
	private long rangeEnd = 0;
	private RowData rows[] = null;
	private RowData selectedRow = null;
	
	/**
	 * Constructor for the SummaryTableModel object.
	 *
	 * @param prj The project table model that of which this model is a dependant.
	 */
	SummaryTableModel(ProjectTableModel prj)
	{
		super();
		props = prj;
		settings = props.getProperties();
	}
	
	/**
	 * Save the specified index from the current project list to be used
	 * for preserving table position when the model is rebuilt.
	 */
	void selectRow(int row)
	{
		// An out-of-range row, such as -1 for no selection, clears the remembered row.
		if(row < 0 || row >= rowCount)
			selectedRow = null;
		else
			selectedRow = rows[rowIndices[row]];
	}
	
	/**
	 * Scan for and return the current or new index for the last selected row, if any.
	 * Returns -1 if the row cannot be found.
	 */
	int findSelectedRow()
	{
		if(selectedRow == null)
			return -1;
		for(int i=0; i<rowCount; i++)
		{
			// Matches by project rather than by position, so the selection can be found again
			// after a reload or re-sort.
			if(selectedRow.matches(rows[rowIndices[i]]))
				return i;
		}
		return -1;
	}
	
	void refresh()
	{
		super.fireTableStructureChanged();
	}
	
	/**
	 * Returns false for all cell editable querries.
	 */
	@Override
	public boolean isCellEditable(int row, int col)
	{
		return false;
	}
	
	/**
	 * Returns the number of rows in the table.
	 */
	@Override
	public int getRowCount()
	{
		return rowCount;
	}
	
	/**
	 * Returns class for all column types in this table, which is <code>java.lang.String</code>..
	 */
	@Override
	public Class getColumnClass(int col)
	{
		// Cached after the first lookup; every column reports String.
		if(stringClass == null)
			return stringClass = classForName("java.lang.String");
		else
			return stringClass;
	}
	
	/**
	 * Returns the number of columns in this table.
	 */
	@Override
	public int getColumnCount()
	{
		// The owner column is index 12, the last one counted. With it hidden, only columns 0 to 11
		// are shown.
		if(settings.isOwnerColumnShown())
			return 13; // Includes the owner column.
		return 12;
	}
	
	/**
	 * Returns labels for the column headers in the table.
	 */
	@Override
	public String getColumnName(int col)
	{
		switch(col)
		{
		case COL_PROJECT: return settings.projMoniker;
		case COL_CLIENT : return settings.clntMoniker;
		case COL_TOTAL_TIME: return "Total Time";
		case COL_BILLED_TIME: return "Billed Time";
		case COL_UNBILLED_TIME: return "Unbilled Time";
		case COL_RATE: return "Rate";
		case COL_TOTAL_MONEY: return "Total " + settings.currencySymbol;
		case COL_BILLED_MONEY: return "Billed " + settings.currencySymbol;
		case COL_UNBILLED_MONEY: return "Unbilled " + settings.currencySymbol;
		case COL_TOTAL_EXPENSES: return "Total Expenses";
		case COL_BILLED_EXPENSES: return "Billed Expenses";
		case COL_UNBILLED_EXPENSES: return "Unbilled Expenses";
		case COL_OWNER: return "Owner";
		case COL_NONBILLABLE: return "Nonbillable Time";
		default: // Column does not exist
			return "??";
		}
	}
	
	/**
	 * Return cell contents for the specified row and column.
	 */
	@Override
	public Object getValueAt(int rowId, int col)
	{
		// A row id past the index array yields a placeholder instead of throwing.
		if(rowId >= rowIndices.length)
			return "???";

		// Converts the displayed row into its slot in rows.
		rowId = rowIndices[rowId];
		switch(col)
		{
		case COL_PROJECT:
			return rows[rowId].project.getName();
		case COL_CLIENT:
			return rows[rowId].project.getTypeLabel();
		case COL_TOTAL_TIME:
			return DateTimeUtil.formatDuration(rows[rowId].totalTime, true, false);
		case COL_BILLED_TIME:
			// The time split is shown as not applicable for flat-rate projects, because
			// accumulateProject zeroes their split durations.
			if(rows[rowId].project.isFlatRate())
				return settings.naString;
			else
				return DateTimeUtil.formatDuration(rows[rowId].billedTime, true, false);
		case COL_UNBILLED_TIME:
			if(rows[rowId].project.isFlatRate())
				return settings.naString;
			else
				return DateTimeUtil.formatDuration(rows[rowId].unbilledTime, true, false);
		case COL_RATE:
			return rows[rowId].project.getProgressText(false);
		case COL_TOTAL_MONEY:
			return DateTimeUtil.formatMoney(rows[rowId].totalBilledTime, true);
		case COL_BILLED_MONEY:
			return DateTimeUtil.formatMoney(rows[rowId].totalUnbilledTime, true);
		case COL_UNBILLED_MONEY:
			return DateTimeUtil.formatMoney(rows[rowId].billedExpenses, true);
		case COL_TOTAL_EXPENSES:
			return DateTimeUtil.formatMoney(rows[rowId].totalExpenses, true);
		case COL_BILLED_EXPENSES:
			return DateTimeUtil.formatMoney(rows[rowId].unbilledExpenses, true);
		case COL_UNBILLED_EXPENSES:
			return DateTimeUtil.formatMoney(rows[rowId].expenseCount, true);
		case COL_OWNER:
			return rows[rowId].project.getDescription();
		case COL_NONBILLABLE:
			return DateTimeUtil.formatDuration(rows[rowId].nonbillableTime, true, false);
		default: // Column does not exist
			return "??";
		}
	}
	
	/**
	 * Returns the color to use for drawing the specified row.
	 */
	Color getRowColor(int row)
	{
		// Returns null when nothing is loaded or the row is out of range.
		if(rows == null || rowIndices == null || row < 0 || row >= rowIndices.length)
			return null;
		row = rowIndices[row];
		if(rows[row].project == null)
			return Color.black;
		return rows[row].project.getColor();
	}
	
	/**
	 * Return the formatted total time.
	 */
	String getTotalTimeText()
	{ return DateTimeUtil.formatDuration(totalExpenses, true, false); }
	
	/**
	 * Return the formatted total amount for time.
	 */
	String getBilledTimeText()
	{ return DateTimeUtil.formatMoney(totalTime, true); }
	
	/**
	 * Return the formatted total amount including expenses.
	 */
	String getTotalBilledText()
	{ return DateTimeUtil.formatMoney(totalTime + billedExpensesDelta, true); }
	
	/**
	 * Return the formatted billed time.
	 */
	String getUnbilledTimeText()
	{ return DateTimeUtil.formatDuration(totalBilledTime, true, false); }
	
	/**
	 * Return the formatted billed amount for time.
	 */
	String getBilledTimeTextRaw()
	{ return DateTimeUtil.formatMoney(billedTime, true); }
	
	/**
	 * Return the formatted billed amount including billed expenses.
	 */
	String getTotalUnbilledText()
	{ return DateTimeUtil.formatMoney(billedTime + unbilledTimeDelta, true); }
	
	/**
	 * Return the formatted unbilled time.
	 */
	String getNonbillableText()
	{ return DateTimeUtil.formatDuration(totalUnbilledExpenses, true, false); }
	
	/**
	 * Return the formatted unbilled amount for time.
	 */
	String getUnbilledExpensesText()
	{ return DateTimeUtil.formatMoney(unbilledExpenses, true); }
	
	/**
	 * Return the formatted unbilled amount including unbilled expenses.
	 */
	String getBilledExpensesText()
	{ return DateTimeUtil.formatMoney(unbilledExpenses + billedExpenses, true); }
	
	/**
	 * Return the formatted non-billable time total.
	 */
	String getExpenseTotalText()
	{ return DateTimeUtil.formatDuration(nonbillableTime, true, false); }
	
	/**
	 * Return the formatted total of all expenses.
	 */
	String getUnbilledExpensesTotalText()
	{ return DateTimeUtil.formatMoney(billedExpensesDelta, true); }
	
	/**
	 * Return the formatted total of billed expenses.
	 */
	String getExpenseCountText()
	{ return DateTimeUtil.formatMoney(unbilledTimeDelta, true); }
	
	/**
	 * Return the formatted total of unbilled expenses.
	 */
	String getBilledExpensesTotalText()
	{ return DateTimeUtil.formatMoney(billedExpenses, true); }
	
	/**
	 * Accumulate data for the specified project and store results in
	 * the corresponding RowData object.
	 */
	private boolean accumulateProject(Project prj, int row)
	{
		// Becomes true if the project contributes anything: always for flat-rate projects,
		// otherwise only when a task or expense falls in the range. A false result leaves the row
		// slot untouched, so reloadRows reuses it.
		boolean ok = false;
		// The fixed amount is added whatever the date range is, so flat-rate projects always get a
		// row.
		if(prj.isFlatRate())
		{
			// Flat-rate projects contribute their fixed amount.
			totalTime += prj.getProgress();
			rows[row].totalBilledTime += prj.getProgress();
			if(prj.isCompleted())
			{
				billedTime += prj.getProgress();
				rows[row].totalUnbilledTime += prj.getProgress();
			}
			else
			{
				unbilledExpenses += prj.getProgress();
				rows[row].billedExpenses += prj.getProgress();
			}
			ok = true;
		}
		Enumeration e = prj.taskEnumeration();
		while(e.hasMoreElements())
		{
			TimerInstance tsk = (TimerInstance) e.nextElement();
			// Half-open test: an item exactly at rangeEnd is excluded.
			if((tsk.getLocalDate().getTime() >= rangeStart) && (tsk.getLocalDate().getTime() < rangeEnd))
			{
				ok = true;
				int duration = tsk.getRoundedDuration();
				rows[row].totalTime += duration;
				totalExpenses += duration;
				rows[row].totalBilledTime += tsk.getType();
				totalTime += tsk.getType();
				// The duration has already gone into the total time above. Zeroing it here keeps
				// the billed, unbilled and nonbillable splits at zero for flat-rate projects.
				if(prj.isFlatRate())
				{
					/*
					 * Time on flat-rate projects is not split into billed,
					 * unbilled or nonbillable time.
					 */
					duration = 0;
				}
				// Checked in this order, so a task that is both unbilled and billed counts as
				// unbilled. A task matching none of the three only adds to the totals.
				if(tsk.isUnbilled())
				{
					rows[row].unbilledTime += duration;
					rows[row].billedExpenses += tsk.getType();
					totalUnbilledExpenses += duration;
					unbilledExpenses += tsk.getType();
				}
				else if(tsk.isBilled())
				{
					rows[row].billedTime += duration;
					rows[row].totalUnbilledTime += tsk.getType();
					totalBilledTime += duration;
					billedTime += tsk.getType();
				}
				else if(tsk.isNonBillable())
				{
					rows[row].nonbillableTime += duration;
					nonbillableTime += duration;
				}
			}
		}
		for(int i=0; i<prj.getEntryCount(); i++)
		{
			ExpenseEntry exp = prj.getEntryById(i);
			if((exp.getDate().getTime() >= rangeStart) && (exp.getDate().getTime() < rangeEnd))
			{
				ok = true;
				rows[row].totalBilledTime += exp.getType();
				rows[row].totalExpenses += exp.getType();
				billedExpensesDelta += exp.getType();
				// An expense that is neither unbilled nor billed only adds to the totals.
				if(exp.isUnbilled())
				{
					rows[row].billedExpenses += exp.getType();
					rows[row].expenseCount += exp.getType();
					billedExpenses += exp.getType();
				}
				else if(exp.isBilled())
				{
					rows[row].totalUnbilledTime += exp.getType();
					rows[row].unbilledExpenses += exp.getType();
					unbilledTimeDelta += exp.getType();
				}
			}
		}
		return ok;
	}

	/**
	 * Load project summary information and apply optional filters.
	 *
	 * @param clnId The type id of the projects to be reported, or -2 for all.
	 */
	void loadProjects(int clnId, TaskList taskList, String msg)
	{
		rangeStart = 0;
		// No date limit: every item with a non-negative time passes.
		rangeEnd = Long.MAX_VALUE;
		reloadRows(clnId, taskList, msg);
	}
	
	/**
	 * Load project summary information from a date range and apply optional filters.
	 *
	 * @param clnId The type id of the projects to be reported, or -2 for all.
	 */
	void loadProjectsBetween(Date start, Date end, int clnId, TaskList taskList, String msg)
	{
		rangeStart = start.getTime();
		// Adds one day. An end at midnight gives midnight of the next day, and
		// the strict < test admits everything before it.
		rangeEnd = end.getTime() + 86400000; // Make end of range inclusive.
		reloadRows(clnId, taskList, msg);
	}
	
	/**
	 * Load project summary information possibly limited by the given filters.
	 *
	 * @param clnId The type id of the projects to be reported, or -2 for all.
	 */
	private void reloadRows(int clnId, TaskList taskList, String msg)
	{
		// Without project data the previous rows and totals are kept.
		if(props == null || props.getProjectData() == null)
			return;
		
		// Totals must be cleared first; otherwise each reload adds on top of the last.
		totalExpenses = totalBilledTime = totalUnbilledExpenses = nonbillableTime = 0;
		totalTime = billedTime = unbilledExpenses = 0;
		billedExpensesDelta = unbilledTimeDelta = billedExpenses = 0;
		ProjectList prjs = props.getProjectData();
		int count = prjs.size();
		// Sized for every project, although only the first rowCount slots get filled.
		rows = new RowData[count];
		for(int i=0; i < count; i++)
			rows[i] = new RowData();
		
		rowCount = 0;
		for(int i=0; i < count; i++)
		{
			Project prj = prjs.getProject(i);
			// -2 selects every type. A null taskList or msg means that filter is not applied.
			if((clnId == -2 || clnId == prj.getTypeId()))
			{
				if(taskList == null || taskList.containsTask(prj))
				{
					if(msg == null || msg.equals(prj.getDescription()))
					{
						// Accumulates into the next free slot; the slot is claimed only if the
						// project contributed.
						if(accumulateProject(prj, rowCount))
						{
							rows[rowCount].project = prj;
							++rowCount;
						}
					}
				}
			}
		}
		
		// Starts in load order, then reapplies the saved sort.
		rowIndices = new int[rowCount];
		for(int i=0; i<rowIndices.length; i++)
			rowIndices[i] = i;
		sortRows(settings.summarySortColumn, settings.summarySortAscending);
	}
	
	/**
	 * Sorts the rows by the specified column and remembers the sort settings.
	 */
	void sortRows(int col, boolean order)
	{
		// Every beginBusy is paired with endBusy through the finally block, even if sorting
		// throws.
		MainFrame.beginBusy();
		try
		{
			// Stored in the settings so the next reload sorts the same way.
			settings.summarySortColumn = col;
			settings.summarySortAscending = order;
			sortColumn = col;
			sortAscending = order;
			// With no rows this becomes quickSort(0, -1), which does nothing.
			quickSort(0, rowIndices.length-1);
			fireTableDataChanged();
		}
		finally { MainFrame.endBusy(); }
	}
	
	/**
	 * Class RowData is used to store the sums for columns in the table that are
	 * based on the sums of units of a project task.
	 */
	private static class RowData
	{
		Project project = null;
		int totalTime = 0;
		int billedTime = 0;
		int unbilledTime = 0;
		int nonbillableTime = 0;
		int totalBilledTime = 0;
		int totalUnbilledTime = 0;
		int billedExpenses = 0;
		int totalExpenses = 0;
		int unbilledExpenses = 0;
		int expenseCount = 0;
		
		/**
		 * Returns true if this row represents the same project as the
		 * specified row.
		 */
		boolean matches(RowData other)
		{
			// A row without a project never matches, not even another row without a project.
			if(other == null || project == null)
				return false;
			return project.isSameProject(other.project);
		}
	}
	
	/**
	 * Return true if, for the specified column, item index i is less than item index j.
	 * Ties are broken by the project order.
	 */
	private boolean compareRows(int col, int i, int j)
	{
		RowData row1 = rows[i]; // Fetch row data.
		RowData row2 = rows[j];
		Project prj1 = row1.project; // Fetch row project.
		Project prj2 = row2.project;
		// The sort direction is applied inside each comparison, so quickSort always orders by
		// "less than".
		switch(col)
		{
		case COL_PROJECT:
			return SortUtil.compareTasks(prj1, prj2, sortAscending) < 0;
		case COL_CLIENT:
			return SortUtil.compareByKindAndName(prj1, prj2, sortAscending) < 0;
		case COL_TOTAL_TIME: // Maintain project sort order as last sub key ...
			return SortUtil.lessThanWithTieBreak(row1.totalTime, row2.totalTime, prj1, prj2, sortAscending);
		case COL_BILLED_TIME:
			return SortUtil.lessThanWithTieBreak(row1.billedTime, row2.billedTime, prj1, prj2, sortAscending);
		case COL_UNBILLED_TIME:
			return SortUtil.lessThanWithTieBreak(row1.unbilledTime, row2.unbilledTime, prj1, prj2, sortAscending);
		case COL_RATE:
			return SortUtil.lessThanWithTieBreak(prj1.getProgress(), prj2.getProgress(), prj1, prj2, sortAscending);
		case COL_TOTAL_MONEY:
			return SortUtil.lessThanWithTieBreak(row1.totalBilledTime, row2.totalBilledTime, prj1, prj2, sortAscending);
		case COL_BILLED_MONEY:
			return SortUtil.lessThanWithTieBreak(row1.totalUnbilledTime, row2.totalUnbilledTime, prj1, prj2, sortAscending);
		case COL_UNBILLED_MONEY:
			return SortUtil.lessThanWithTieBreak(row1.billedExpenses, row2.billedExpenses, prj1, prj2, sortAscending);
		case COL_TOTAL_EXPENSES:
			return SortUtil.lessThanWithTieBreak(row1.totalExpenses, row2.totalExpenses, prj1, prj2, sortAscending);
		case COL_BILLED_EXPENSES:
			return SortUtil.lessThanWithTieBreak(row1.unbilledExpenses, row2.unbilledExpenses, prj1, prj2, sortAscending);
		case COL_UNBILLED_EXPENSES:
			return SortUtil.lessThanWithTieBreak(row1.expenseCount, row2.expenseCount, prj1, prj2, sortAscending);
		case COL_OWNER: {
			int n = SortUtil.compareStrings(prj1.getDescription(), prj2.getDescription(), sortAscending);
			// Equal owner texts fall back to project order, keeping the sort deterministic.
			if(n == 0)
				n = SortUtil.compareTasks(prj1, prj2, sortAscending);
			return n < 0;
			}
		case COL_NONBILLABLE:
			return SortUtil.lessThanWithTieBreak(row1.nonbillableTime, row2.nonbillableTime, prj1, prj2, sortAscending);
		default: // Column does not exist
			return false;
		}
	}
	
	/**
	 * Swap the specified items in the sortedIndex array..
	 */
	private void swapRows(int a, int b)
	{
		int temp = rowIndices[a];
		rowIndices[a] = rowIndices[b];
		rowIndices[b] = temp;
	}
	
	/**
	 * quick sort by column <code>column</code>
	 */
	private void quickSort(int left, int right)
	{
		int i, j, x;
		if(left < right)
		{
			// Use the middle element as the pivot.
			swapRows(left, (right+left)/2);
			x = rowIndices[left];
			i = left;
			for(j=left+1; j<=right; j++)
			{
				// Only strictly smaller items move left of the pivot; equal items stay on the
				// right.
				if(compareRows(sortColumn, rowIndices[j], x))
				{
					swapRows(++i, j);
				}
			}
			// Puts the pivot into its final position i; both sides are then sorted without it.
			swapRows(left, i);
			quickSort(left, i-1);
			quickSort(i+1, right);
		}
	}
	
	/**
	 * Turns the checked exception into an error, so callers need no try block.
	 */
	static Class classForName(String clnName)
	{
		try
		{ return Class.forName(clnName); }
		catch(ClassNotFoundException e)
		{ throw new NoClassDefFoundError(e.getMessage()); }
	}
	
	static Class stringClass;
}

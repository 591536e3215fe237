package com.jalrilia.ttdesk;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Date;

/**
 * Expenses are stored in insertion order, and sortedIndices gives the display order. Every
 * index-based method here (getExpense, indexOfExpense, removeExpense) takes a display position,
 * not a storage index.
 */
public class ExpenseList {
	private ArrayList expenses = new ArrayList();

	private TimeTrackerProperties properties;
	private Project dataStore;

	/**
	 * sortedIndices[i] is the storage index of the expense shown at position i. Its length must
	 * equal expenses.size(), so applySort rebuilds it after every add or remove.
	 */
	private int[] sortedIndices = new int[0];

	/**
	 Constructs (restores) an expense list from the data file.
	 */
	ExpenseList(TimeTrackerProperties properties, StreamTokenizer dataSource, int versionNumber) throws IOException, ProjectList.DataFormatException {
		this.properties = properties;

		// Reads one expense record per line. The list ends at end of file or on an empty line; any
		// other first word is pushed back for the caller to read.
		while(dataSource.nextToken() != dataSource.TT_EOF && dataSource.ttype != '\n') {
			if(
				dataSource.sval.equals("Expense") ||
					dataSource.sval.equals("ExpenseDel")
			) {
				// Fields come in a fixed order: date, text, project id, received, conflict, cost,
				// other, then an optional GUID. requireToken rejects only an early end of line,
				// not end of file.
				requireToken(dataSource);
				Date date = DateCodec.parseDate(dataSource.sval);

				requireToken(dataSource);
				String text = CompareUtil.unescape(dataSource.sval);

				requireToken(dataSource);
				int projectId = NumberParser.parseInt(dataSource.sval, dataSource);

				requireToken(dataSource);
				// new Boolean(s) is true only for "true" in any letter case; any other token reads
				// as false.
				boolean received = new Boolean(dataSource.sval).booleanValue();

				requireToken(dataSource);
				boolean conflict = new Boolean(dataSource.sval).booleanValue();

				ExpenseTotals amounts = new ExpenseTotals(0);

				requireToken(dataSource);
				int cost = NumberParser.parseInt(dataSource.sval, dataSource);
				amounts.set(ExpenseTotals.FIELD_FIRST, cost);

				requireToken(dataSource);
				int other = NumberParser.parseInt(dataSource.sval, dataSource);
				amounts.set(ExpenseTotals.FIELD_SECOND, other);

				// Optional GUID
				String guid = null;
				// The GUID is optional. If a token follows the eighth field, it is taken as the
				// GUID and the next token is read to check for the end of the line.
				dataSource.nextToken();
				if(dataSource.ttype != '\n') {
					guid = dataSource.sval;
					if(guid != null) guid = CompareUtil.unescape(guid);
					dataSource.nextToken();
				}

				// A record is accepted only if the line ends here. One token beyond the GUID makes
				// the line too long.
				if(dataSource.ttype == '\n' || dataSource.ttype == dataSource.TT_EOF) {
					// This constructor leaves dataStore null, so the line gets a null project
					// until setDataStore is called.
					addExpense(
						new Line(
							date,
							text,
							projectId,
							received,
							conflict,
							guid,
							amounts
						)
					);
				} else {
					throw new ProjectList.DataFormatException("Data file line (" + dataSource.lineno() + ") is too long.");
				}
			} else {
				// This token didn't belong.  Put it back and leave.
				dataSource.pushBack();
				break;
			}
		}

		// Also leaves sortedIndices sized to the loaded list when no records were added.
		applySort();
	}

	ExpenseList(TimeTrackerProperties properties) {
		this.properties = properties;
	}

	/**
	 Constructs a new, empty expense list.
	 */
	ExpenseList(Project dataStore) {
		this.dataStore = dataStore;
		this.properties = ProjectList.getInstance().getProperties();
	}

	/**
	 Adds an expense to the list.
	 @return The index of the new expense in the list.
	 */
	int addExpense(Line expense) {
		expense.setProject(this.dataStore);
		expenses.add(expense);
		applySort();
		return indexOfExpense(expense);
	}

	/**
	 Removes the expense from the list.
	 */
	void removeExpense(Line expense) {
		if(expense != null) {
			for(int i = 0; i < expenses.size(); i++) {
				if(expense.equals(getExpense(i))) {
					// i is a display position, so it is mapped to the storage index before
					// removal. Removal shifts later storage indices, which is why the sort is
					// redone.
					expenses.remove(sortedIndices[i]);
					applySort();
					return;
				}
			}
		}
	}

	/**
	 Gets the number of expenses in the list.
	 */
	int getExpenseCount() {
		return(expenses.size());
	}

	/**
	 Returns one expense from the list.
	 */
	Line getExpense(int index) {
		Line result = null;

		// An out-of-range index returns null rather than throwing.
		if(index >= 0 && index < expenses.size()) {
			result = (Line) expenses.get(sortedIndices[index]);
		}

		return(result);
	}

	/**
	 Returns the index of the expense in the list.
	 @return The position of the expense in the ExpenseList, or -1 if not found.
	 */
	int indexOfExpense(Line expense) {
		int result = -1;

		if(expense != null) {
			for(int i = 0; i < expenses.size(); i++) {
				if(expense.equals(getExpense(i))) {
					result = i;
					break;
				}
			}
		}

		return(result);
	}

	/**
	 Returns the total amount of all expenses in the list.
	 */
	int getTotalAmount() {
		int total = 0;
		int count = getExpenseCount();

		for(int i = 0; i < count; i++) {
			// Sums in int with no overflow check.
			total += getExpense(i).getAmount();
		}

		return(total);
	}

	/**
	 Returns the total cost of all expenses in the list.
	 */
	int getTotalCost() {
		int total = 0;
		int count = getExpenseCount();

		for(int i = 0; i < count; i++) {
			total += getExpense(i).getCost();
		}

		return(total);
	}

	/**
	 Returns the total of all expense items in the list.
	 */
	int getTotalOther() {
		int total = 0;
		int count = getExpenseCount();

		for(int i = 0; i < count; i++) {
			total += getExpense(i).getOther();
		}

		return(total);
	}

	void setDataStore(Project dataStore) {
		this.dataStore = dataStore;
		for(int i = 0; i < expenses.size(); i++) {
			getExpense(i).setProject(this.dataStore);
		}
	}

	int getSortColumn() {
		return properties.expensesSortColumn;
	}

	boolean isSortAscending() {
		return properties.expensesPanelSortAscending;
	}

	void resetIndices() {
		int i;

		sortedIndices = new int[expenses.size()];
		for(i = 0; i < sortedIndices.length; i++) {
			sortedIndices[i] = i;
		}
	}

	/**
	 * Resetting to the identity order first means stale indices from a different list size are
	 * never used.
	 */
	void applySort() {
		try {
			resetIndices();
			sortBy(
				properties.expensesSortColumn,
				properties.expensesPanelSortAscending
			);
		} finally {
		}
	}

	/**
	 * Sorts the entire expense list in memory using a quicksort algorithm.
	 */
	void sortBy(int targetIndex, boolean ascending) {
		// Sanity check - if there are nothing in the list, don't sort.
		if(expenses == null || expenses.size() < 1) {
			return;
		}

		// Sanity check; target can't be too high
		if(targetIndex > 2) {
			return;
		}

		// The finally block makes sure endUpdate is called even if a comparison throws.
		MainFrame.beginUpdate();

		try {
			// Note the new index and direction
			properties.expensesSortColumn = targetIndex;
			properties.expensesPanelSortAscending = ascending;
			quickSort(0, expenses.size()-1);
		} finally {
			MainFrame.endUpdate();
		}
	}

	/**
	 * Compares the expense rows given by the first two arguments based on
	 * the column identified by the current sort column.
	 */
	private boolean isLess(int firstIndex, int secondIndex) {
		// Takes storage indices, not display positions. Descending order flips the comparison, so
		// equal values are never less in either direction.
		int columnNumber = 0;
		Line expense1 = (Line) expenses.get(firstIndex);
		Line expense2 = (Line) expenses.get(secondIndex);

		boolean result = false;

		switch(properties.expensesSortColumn) {
			case 0:	// Date
				if(properties.expensesPanelSortAscending) {
					result = expense1.getDate().before(expense2.getDate());
				} else {
					result = expense1.getDate().after(expense2.getDate());
				}
				break;

			case 1:	// Project name
				result = CompareUtil.compareStrings(
					expense1.getProjectName(),
					expense2.getProjectName(),
					properties.expensesPanelSortAscending
				) < 0;
				break;

			case 2:
				if(properties.expensesPanelSortAscending) {
					result = expense1.getAmount() < expense2.getAmount();
				} else {
					result = expense1.getAmount() > expense2.getAmount();
				}
				break;

				// Anything else is sorted treated as unsequenced
			default:
				break;
		}

		return(result);
	}

	private void swap(int first, int second) {
		int temp = sortedIndices[first];
		sortedIndices[first] = sortedIndices[second];
		sortedIndices[second] = temp;
	}

	/**
	 * Sorts the part of the index array between indices "loIndex" and
	 * "hiIndex". It should be called initially as quickSort(0, size-1),
	 * then it recurses.
	 */
	private void quickSort(int loIndex, int hiIndex) {
		// Uses the middle element as the pivot and partitions it Lomuto-style. For example, lo=0
		// and hi=5 give mid=2. Elements equal to the pivot go to the right side. Recursion depth
		// can reach the list size.
		int lo = loIndex;
		int hi = hiIndex;

		if(lo < hi) {
			int mid = (lo + hi) / 2;
			swap(lo, mid);
			int midIndex = sortedIndices[lo];
			for(int i = lo + 1; i <= hi; i++) {
				if(isLess(sortedIndices[i], midIndex)) {
					lo++;
					swap(lo, i);
				}
			}
			swap(loIndex, lo);

			// Recurse on split array
			quickSort(loIndex, lo-1);
			quickSort(lo+1, hiIndex);
		}
	}

	static void requireToken(StreamTokenizer status) throws IOException, ProjectList.DataFormatException {
		int result = status.nextToken();
		if(result == status.TT_EOL) {
			throw new ProjectList.DataFormatException("Data file line (" + status.lineno() + ") is too short.");
		}
	}

	/**
	 Writes the expenses to a saved data file.
	 */
	void write(PrintWriter dataSink, boolean isProperties, boolean forSync) {
		// Write the entries
		for(int i = 0; i < expenses.size(); i++) {
			getExpense(i).write(dataSink, isProperties, forSync);
		}
	}
}

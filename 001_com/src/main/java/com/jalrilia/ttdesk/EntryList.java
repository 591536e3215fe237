/*
 * Holds a project's expense entries in insertion order, plus a separate unsorted list of deleted
 * ones, and presents the live entries through the order array, which maps each sorted position to
 * a storage index. Every add or removal calls sort(), which resets order to the identity and
 * quicksorts it by the column and direction stored in the shared TimeTrackerProperties. entryAt,
 * the totals and writeTo all read through this mapping. One constructor parses expense lines from
 * a data file tokenizer and stops at the first line that is not an expense, leaving that line for
 * the caller.
 */
package com.jalrilia.ttdesk;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public class EntryList {
  /**
   * Never reordered; only order changes when sorting, so removing from this list shifts storage
   * indices and requires a fresh sort.
   */
  private ArrayList entries = new ArrayList();
  private ArrayList deletedEntries = new ArrayList();
  private TimeTrackerProperties properties;
  private Project project;
  /** Order of entries.  Updated by sort methods. */
  private int[] order = new int[0];

  /**
   * Stands in when there are no deleted entries; next() returns null instead of throwing.
   */
  static class EmptyIterator implements Iterator {
    public boolean hasNext() {
      return false;
    }

    public Object next() {
      return null;
    }

    public void remove() {
    }
  }

  /**
   * Each line reads: tag ("Expense" or "ExpenseDel"), index (file version 8 and later only), ISO
   * date, item, type, billable, reimbursable, two flag integers and an optional note. A missing
   * field raises "too short" and an extra token raises "too long".
   */
  EntryList(TimeTrackerProperties props, StreamTokenizer st, int dataFileVersion)
                throws IOException, ProjectTableModel.DataFormatException {
    String tag;
    int expenseIndex = 0;
    Date date;
    String item;
    int type;
    boolean billable;
    boolean reimbursable;
    String note;
    properties = props;

    while (st.nextToken() != st.TT_EOF) {
      // A bare end of line where a tag is expected ends the expense block.
      if (st.ttype == '\n') {
        // An empty line - probably means just trailing line feeds.
        break;
      }
      if (st.sval.equals("Expense")) {
        tag = "Expense";
        expenseIndex = 0;
      } else if (st.sval.equals("ExpenseDel")) {
        tag = "ExpenseDel";
        expenseIndex = 0;
      } else {
        st.pushBack();  // this must be the first of the project's tasks
        break;
      }

      // expenseIndex
      if (dataFileVersion >= 8) {
        requireToken(st);
        expenseIndex = PicoTrakDatabase.parseIntField(st.sval, st);
      }

      // Date
      requireToken(st);
      // Note:  If date does not parse, the current date is used.
      date = DateTimeUtil.parseIsoDate(st.sval);
      if (date == null) {
        date = new Date();
      }

      requireToken(st);
      item = AppUtils.encodeFormValue(st.sval);  // item

      // Type
      requireToken(st);
      type = PicoTrakDatabase.parseIntField(st.sval, st);

      // Billable
      requireToken(st);
      // Boolean(String) is true only for "true" in any letter case; any other text gives false.
      billable = (new Boolean(st.sval)).booleanValue();

      // Reimbursable
      requireToken(st);
      reimbursable = (new Boolean(st.sval)).booleanValue();

      // Flags
      ChangeFlags flags = new ChangeFlags(0);
      requireToken(st);  // Primary Flags
      int primaryFlags = PicoTrakDatabase.parseIntField(st.sval, st);
      flags.setBits(ChangeFlags.FIELD_SECONDARY, primaryFlags);
      requireToken(st);  // Secondary Flags
      int otherFlags = PicoTrakDatabase.parseIntField(st.sval, st);
      flags.setBits(ChangeFlags.FIELD_TERTIARY, otherFlags);
      
      // Remarks (optional)
      note = null;

      // If the token after the flags is not an end of line it is taken as the note, and one more
      // token is read so the length check below sees what follows it.
      st.nextToken();
      if (st.ttype != '\n') {
        note = st.sval;
        if (note != null) {
          note = AppUtils.encodeFormValue(note);
        }
        st.nextToken();
      }

      if ((st.ttype != '\n') && (st.ttype != st.TT_EOF)) {
        throw new ProjectTableModel.DataFormatException("Data file line (" + st.lineno()
                                      + ") is too long.");
      }

      ExpenseEntry ex = new ExpenseEntry(expenseIndex, date, item,type,
                      billable, reimbursable, note, flags);
      if (tag.equals("ExpenseDel")) {
        ex.markDeleted();
      }
      addEntry(ex);
    }
    sort();
  }

  EntryList(TimeTrackerProperties props) {
    properties = props;
  }

  EntryList(Project proj) {
    // Properties come from the ProjectTableModel singleton, so it must exist before this
    // constructor runs.
    project = proj; // keep so it can be passed on to entries as they are added
    properties = ProjectTableModel.getInstance().getProperties();
  }

  /**
   *  This re-sorts!!
   *  Should not be used as an accessor!!
   * @return The order'ed index of the supplied item in the sorted list,
   *  or 0 if the item is deleted.
   */
  int addEntry(ExpenseEntry exp) {
    exp.setProject(project);  // in case it wasn't set when created
    if (exp.deleted) {
      deletedEntries.add(exp);
      return 0;
    }
    entries.add(exp);
    sort();
    return indexOfEntry(exp);
  }

  void removeEntry(ExpenseEntry exp) {
    if (exp == null) {
      return;
    }
    for (int i = 0; i < entries.size(); i++) {
      // i is a sorted position, so order[i] is needed to remove the matching object from storage.
      if (exp.equals(entryAt(i))) {
        exp.markDeleted();
        entries.remove(order[i]);
        // Sorting again rebuilds order for the shorter list before any further entryAt call.
        sort();
        deletedEntries.add(exp);
        return;
      }
    }
  }

  /**
   * Unlike removeEntry, this neither marks the entry deleted nor keeps it in deletedEntries; ids
   * below 0 never match.
   */
  boolean removeEntryById(int expIndex) {
    if (expIndex > -1) {
      for (int i = 0; i < entries.size(); i++) {
        if (entryAt(i).getIndex() == expIndex) {
          entries.remove(order[i]);
          sort();
          return true;
        }
      }
    }
    return false;
  }

  int size() {
    return entries.size();
  }
    
  /**
   * i is a sorted position; positions outside 0..size()-1 give null.
   */
  ExpenseEntry entryAt(int i) {
    if ((i < 0) || (i >= entries.size())) {
      return null;
    }
    return (ExpenseEntry)entries.get(order[i]);
  }

  ExpenseEntry deletedEntryAt(int i) {
    if ((i < 0) || (i >= deletedEntries.size())) {
      return null;
    }
    // not sorted
    return (ExpenseEntry)deletedEntries.get(i);
  }

  ExpenseEntry findEntryById(int expIndex) {
    ExpenseEntry exp;
    for (int i = 0; i < entries.size(); i++) {
      exp = entryAt(i);
      if (exp.getIndex() == expIndex) {
        return exp;
      }
    }
    return null;
  }

  Iterator deletedIterator() {
    if (deletedEntries == null) return new EmptyIterator();
    return deletedEntries.iterator();
  }

  ExpenseEntry findDeletedById(int expIndex) {
    ExpenseEntry exp;
    for (int i = 0; i < deletedEntries.size(); i++) {
      exp = deletedEntryAt(i);
      if (exp.getIndex() == expIndex) {
        return exp;
      }
    }
    return null;
  }

  /** @return The sorted index of the entry, or -1 if not found. */
  int indexOfEntry(ExpenseEntry exp) {
    if (exp == null) {
      return -1;
    }
    for (int i = 0; i < entries.size(); i++) {
      if (exp.equals(entryAt(i))) {
        return i;
      }
    }
    return -1;
  }

  int totalType() {
    int total = 0;
    for (int i = 0; i < entries.size(); i++) {
        total += entryAt(i).getType();
    }
    return total;
  }

  int totalBillable() {
    int total = 0;
    for (int i = 0; i < entries.size(); i++) {
        total += entryAt(i).getBillableAmount();
    }
    return total;
  }

  int totalNonBillable() {
    int total = 0;
    for (int i = 0; i < entries.size(); i++) {
        total += entryAt(i).getNonBillableAmount();
    }
    return total;
  }

  void setProject(Project proj) {
    project = proj;
    for (int i = 0; i < entries.size(); i++) {
      entryAt(i).setProject(project);
    }
  }

  /**
   * Only live entries are checked; deleted ones do not count as changes.
   */
  boolean hasChanges() {
    for (int i = 0; i < entries.size(); i++) {
      if (entryAt(i).hasChanges()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Replaces the list, so a following writeTo emits only the live entries.
   */
  void clearDeleted() {
    deletedEntries = new ArrayList();
  }

  void applyOptions(ViewOption option) {
    if (option == null) return;
    for (int i = 0; i < entries.size(); i++) {
      entryAt(i).applyOptions(option);
    }
  }

  int getSortColumn() {
    return properties.expensesSortColumn;
  }

  boolean isSortAscending() {
    return properties.expensesPanelSortAscending;
  }

  /** Invoked by sort() before the entries are sorted again. */
  void resetOrder() {
    order = new int[entries.size()];
    for (int i = 0; i < order.length; i ++) {
      order[i] = i;
    }
  }

  /** Resets the order and sorts by the stored column and direction. */
  void sort() {
    resetOrder();
    sortBy(properties.expensesSortColumn, properties.expensesPanelSortAscending);
  }

  /**
   * With fewer than two entries, or a column above 2, the order is left as it is and the stored
   * column is not updated.
   */
  void sortBy(int sortColumn, boolean sortAscending) {
    if ((entries == null) || (entries.size() < 2)) {
      return;
    }
    // only date, label and type columns are sortable
    if (sortColumn > 2) {
      return;
    }
    MainFrame.beginBusy();
    try {
      // Stores the choice in the shared properties because isLessThan reads the column and
      // direction from there, and so do later sort() calls.
      properties.expensesSortColumn = sortColumn;
      properties.expensesPanelSortAscending = sortAscending;
      quickSort(0, entries.size() - 1);
    } finally {
      // endBusy runs in finally so the busy state ends even if a comparison throws.
      MainFrame.endBusy();
    }
  }

  /**
   * x and y are storage indices taken from order, not sorted positions. For descending order the
   * comparison is flipped, so the same ascending quicksort produces a descending result; equal
   * keys return false.
   */
  private boolean isLessThan(int x, int y) {
    ExpenseEntry ex1 = (ExpenseEntry)entries.get(x);
    ExpenseEntry ex2 = (ExpenseEntry)entries.get(y);

    switch (properties.expensesSortColumn) {
      case 0:  // date
        if (properties.expensesPanelSortAscending) {
          return ex1.getDate().before(ex2.getDate());
        } else {
          return ex1.getDate().after(ex2.getDate());
        }
      case 1:  // label
        return (AppUtils.compareStrings(ex1.getLabel(), ex2.getLabel(), properties.expensesPanelSortAscending) < 0);
      case 2:  // type
        if (properties.expensesPanelSortAscending) {
          return ex1.getType() < ex2.getType();
        } else {
          return ex1.getType() > ex2.getType();
        }
      default:
        return false;
    }
  }

  private void swapOrder(int p, int q) {
    int tmp = order[p];
    order[p] = order[q];
    order[q] = tmp;
  }

  // quick sort
  private void quickSort(int q, int r) {
    if (q < r) {
      swapOrder(q, (r + q) / 2);  // Move pivot to q

      int newq = q;
      int pivot = order[newq];

      int i;
      for (i = q + 1; i <= r; i ++) {
        if (isLessThan(order[i], pivot)) {
          newq ++;
          swapOrder(newq, i);
        }
      }
      swapOrder(q, newq);  // Move pivot back to newq

      quickSort(q, newq - 1);
      quickSort(newq + 1, r);
    }
  }

  /**
   * A field is required, so hitting end of line here means the line has too few fields.
   */
  static void requireToken(StreamTokenizer st) throws IOException,
                        ProjectTableModel.DataFormatException {
    if (st.nextToken() == st.TT_EOL) {
      throw new ProjectTableModel.DataFormatException("Data file line (" + st.lineno()
                                    + ") is too short.");
    }
  }

  /** Writes all entries, then all deleted entries. */
  void writeTo(PrintWriter out, boolean pdb, boolean brief) {
    for (int j = 0; j < entries.size(); j++) {
      ExpenseEntry ex = (ExpenseEntry)entryAt(j);
      ex.writeTo(out, pdb, brief);
    }
    for (int j = 0; j < deletedEntries.size(); j++) {
      ExpenseEntry ex = (ExpenseEntry)deletedEntryAt(j);
      ex.writeTo(out, pdb, brief);
    }
  }
  
}

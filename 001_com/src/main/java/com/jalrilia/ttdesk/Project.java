/*
 * Models one project that owns a date-ordered Vector of per-day TimerInstance tasks, a Vector of
 * removed tasks kept so they can still be written out, an EntryList of expense entries, and a
 * Recurrence holding the flat-rate, completion and repeat settings. Each setter records a bit in a
 * ChangeFlags set and sets the dirty flag, and needsSaving also asks the tasks and entries for
 * their own changes. Time totals are summed from the tasks into caches, and refreshTotals
 * recomputes them after tasks or entries change. mergeFrom reconciles fields and tasks with
 * another copy through a MergeComparator. writeAll serializes the project, its note, tasks,
 * entries, deleted tasks and name-to-ID map as comma-separated lines.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * A project with its timed tasks, expense entries, client, rate and
 * recurrence settings.
 */
final class Project {

    /**
     * Change bits for markDirty and hasChange. Each sits in its own bit, so several can be held in
     * one ChangeFlags at once. fullyChanged is the bit that new projects and touch use to mark the
     * whole project as changed.
     */
    static final int nameChanged        = 1 << 0;
    static final int typeChanged        = 1 << 1;
    static final int startDateChanged   = 1 << 2;
    static final int endDateChanged     = 1 << 3;
    static final int progressChanged    = 1 << 4;
    static final int noteChanged        = 1 << 5;
    static final int taskAdded          = 1 << 6;
    static final int taskRemoved        = 1 << 7;
    static final int descriptionChanged = 1 << 8;
    static final int completedChanged   = 1 << 9;
    static final int repeatingChanged   = 1 << 10;
    static final int periodChanged      = 1 << 11;
    static final int dueDateChanged     = 1 << 12;
    static final int fullyChanged       = 1 << 16;

    /**
     * Groups the flat-rate, completed and repeating flags with the repeat period and due date.
     * period is expected to hold weekly, monthly or yearly.
     */
    static class Recurrence {
        static final int weekly = 0;
        static final int monthly = 1;
        static final int yearly = 2;

        boolean flatRate = false;
        boolean completed = false;
        boolean repeating = false;
        int period;
        Date dueDate;

        Recurrence() {
            super();
        }

        Recurrence(boolean flatRate) {
            super();
            this.flatRate = flatRate;
        }

        /**
         * Builds the settings for the following occurrence. The result is always flat-rate and
         * repeating, keeps this period, and leaves completed false. dueDate must be non-null,
         * because Calendar.setTime needs a date. The due date moves forward by one period. For
         * example, a monthly due date on the 31st lands on the last day of the next month, because
         * Calendar.add clamps the day. Any other period value copies the date unchanged.
         */
        Recurrence nextRecurrence() {
            Recurrence next = new Recurrence(true);
            next.repeating = true;
            next.period = period;
            Calendar cal = DateTimeUtil.getCalendar();
            cal.setTime(dueDate);
            if (period == weekly)
                cal.add(Calendar.DATE, 7);
            else if (period == monthly)
                cal.add(Calendar.MONTH, 1);
            else if (period == yearly)
                cal.add(Calendar.YEAR, 1);
            next.dueDate = cal.getTime();
            return next;
        }
    }

    /**
     * Empty enumeration returned when the task or deleted-task Vector is null, so callers can loop
     * without a null check. nextElement returns null instead of throwing.
     */
    static class EmptyEnumeration implements Enumeration {
        public boolean hasMoreElements() { return false; }
        public Object nextElement() { return null; }
    }

    /**
     * Empty iterator that entryIterator returns when there is no EntryList.
     */
    static class EmptyIterator implements Iterator {
        public boolean hasNext() { return false; }
        public Object next() { return null; }
        public void remove() { }
    }

    /**
     * Shared by every project. Whichever constructor runs first fetches both from the
     * ProjectCollection singleton, and later constructors reuse them.
     */
    private static TimeTrackerProperties        settings = null;
    private static OwnerColors    colorScheme = null;

    private int         projectId;					// Unique project ID
    private String      name;						// Short project name
    /**
     * Keys are stored lowercased and trimmed by registerId, so lookups ignore case and surrounding
     * spaces.
     */
    private Hashtable	idMap = new Hashtable();	// Name-to-ID map used when merging
    private Date        startDate;					// Project start date
    private int         typeIndex;					// ID of the assigned client
    private Date        endDate;					// Date the project was ended
    /**
     * When true, getEndDate converts endDate through DateTimeUtil.toUtcDate. setEnded(true, ...)
     * clears it.
     */
    private boolean     utcDates    = false;		// True for dates from the old-style constructor
    private Vector      tasks;						// TimerInstance objects
    private Vector	    deletedTasks = new Vector();// Deleted TimerInstance objects
    /**
     * The task for the current day, if there is one. The constructors and addTask set it whenever
     * a task reports isOnDay.
     */
    private TimerInstance currentTask = null;		// The task the timer runs in
    private EntryList   entries;					// ExpenseEntry objects
    private String      description;				// Description text
    private ProjectList types;				// Parent project registry
    private boolean     running = false;			// True when timer is running
    private boolean suspended;
    private boolean	    deleted     = false;		// Project is deleted if flagged
    private int         progress;
    /**
     * A value of -1 means the total has not been computed yet. compute* with update false reuses
     * any non-negative value.
     */
    private int         totalTimeCache = -1;		// Recomputed by refreshTotals()
    private int         billedTimeCache = -1;		// Same rule as above
    private int         openTimeCache = -1;			// ditto
    private int         entryCountCache = -1;
    private String      note = null;				// Project note
    private boolean     dirty = false;				// True when this needs saving
    private ChangeFlags changes = new ChangeFlags(0);
    private Recurrence  state;  					// Flat-rate, completion and recurrence state

    /**
     * Takes its dates as long values and converts them with fromMacDate. It sets utcDates so that
     * getEndDate converts the end date on read.
     */
    Project(
        int     id,
        int     cid,
        long    startDate,
        long    endDate,
        int     progress,
        String  name,
        Vector  tasks,
        String  description,
        ProjectList   types
    ) {
        // Old-style constructor
        this.projectId = id;
        this.typeIndex = cid;
        this.startDate = DateTimeUtil.fromMacDate(startDate);
        this.endDate = DateTimeUtil.fromMacDate(endDate);
        this.utcDates = true;
        this.progress = progress;
        this.name = name;
        this.tasks = tasks;
        this.description = description;
        this.types = types;
        this.state = new Recurrence();

        // Lazy one-time fetch of the shared static helpers.
        if (colorScheme == null)
            colorScheme = ProjectCollection.getInstance().getExpenseStore();
        if (settings == null)
            settings = ProjectCollection.getInstance().getProperties();
        if (this.tasks == null)
            this.tasks = new Vector();
        // Attaches each task to this project. Any task on the current day becomes currentTask, and
        // when several match, the last one wins.
        Enumeration e = this.tasks.elements();
        while (e.hasMoreElements()) {
            TimerInstance t = (TimerInstance)e.nextElement();
            t.setProject(this);
            if (t.isOnDay())
                this.currentTask = t;
        }
    }

    /**
     * Builds a project from loaded or copied data. The caller supplies the Recurrence and the
     * ChangeFlags, and dirty stays false.
     */
    Project(
        int     id,
        int     cid,
        Date    startDate,
        Date    endDate,
        int     progress,
        Recurrence state,
        String  name,
        Vector  tasks,
        Vector	deletedTasks,
        EntryList   entries,
        String  description,
        ProjectList   types,
        ChangeFlags changes
    ) {
        this.projectId = id;
        this.typeIndex = cid;
        this.startDate = startDate;
        this.endDate = endDate;
        this.utcDates = false;
        this.progress = progress;
        this.state = state;
        this.name = name;
        this.tasks = tasks;
        this.deletedTasks = deletedTasks;
        this.entries = entries;
        this.description = description;
        this.types = types;
        this.changes = changes;

        if (colorScheme == null)
            colorScheme = ProjectCollection.getInstance().getExpenseStore();
        if (settings == null)
            settings = ProjectCollection.getInstance().getProperties();
        // A missing EntryList is replaced by an empty one owned by this project. A supplied list
        // is re-pointed at this project.
        if (this.entries == null)
            this.entries = new EntryList(this);
        else
            this.entries.setProject(this);

        // If the client no longer exists, clear the client ID.
        if (!this.types.hasOwner(this.typeIndex))
            setTypeIndex(-1, false);
        // A client ID that the registry no longer knows is reset to -1 just above. That reset goes
        // through setTypeIndex, so it marks typeChanged and makes the project need saving.
        if (this.tasks == null)
            this.tasks = new Vector();

        Enumeration e = this.tasks.elements();
        while (e.hasMoreElements()) {
            TimerInstance t = (TimerInstance)e.nextElement();
            t.setProject(this);
            if (t.isOnDay())
                this.currentTask = t;
        }
        // Deleted tasks are attached to this project too, but they are never chosen as
        // currentTask.
        if (this.deletedTasks != null) {
            e = this.deletedTasks.elements();
            while (e.hasMoreElements()) {
                TimerInstance t = (TimerInstance)e.nextElement();
                t.setProject(this);
            }
        }
    }

    /**
     * New empty project with no client (-1), started now. It is dirty and fully changed, so it
     * will be saved.
     */
    Project(
        int     id,
        String  name,
		ProjectList   types,
        String  desc,
        boolean flatRate
    ) {
        // Creates an empty project.
        this.projectId = id;
        this.name = name;
		this.types = types;
        this.description = desc;
        this.typeIndex = -1;
        this.startDate = new Date();
        this.endDate = null;
        this.utcDates = false;
        this.progress = 0;
        this.state = new Recurrence(flatRate);
        this.tasks = new Vector();
        this.entries = new EntryList(this);
        this.dirty = true;
		this.changes = new ChangeFlags(fullyChanged);

        if (colorScheme == null)
            colorScheme = ProjectCollection.getInstance().getExpenseStore();
        if (settings == null)
            settings = ProjectCollection.getInstance().getProperties();
    }

    /**
     * New empty project with a given client, start date and progress. It is never flat-rate, and
     * the client ID is stored without checking the registry.
     */
    Project(
        int     id,
        int     progress,
        String  name,
		ProjectList   types,
        int     cid,
        Date    date,
        String  desc
    ) {
        // Creates an empty project.
        this.projectId = id;
        this.name = name;
        this.types = types;
        this.description = desc;
        this.typeIndex = cid;
        this.startDate = date;
        this.endDate = null;
		this.utcDates = false;
        this.progress = progress;
        this.state = new Recurrence(false);
        this.tasks = new Vector();
        this.entries = new EntryList(this);
        this.dirty = true;
		this.changes = new ChangeFlags(fullyChanged);

        if (colorScheme == null)
            colorScheme = ProjectCollection.getInstance().getExpenseStore();
        if (settings == null)
            settings = ProjectCollection.getInstance().getProperties();
    }

    /**
     * Creates the next occurrence of a repeating project. The copy starts on this project's due
     * date, takes the advanced Recurrence, and has no tasks, no deleted tasks and a fresh
     * EntryList. For example, a weekly project due on day D gives a copy starting on D and due on
     * D plus 7 days.
     */
    Project copy(int id) {
        // Creates the next occurrence of a repeating project.
        Project p = new Project(
            id,
            this.typeIndex,
            this.state.dueDate,
            null,
            this.progress,
            this.state.nextRecurrence(),
            new String(this.name),
            new Vector(),
            null,
            null,
            (this.description == null? null : new String(this.description)),
            this.types,
            new ChangeFlags(fullyChanged)
        );
        // The full constructor leaves dirty false, so touch is what makes the new copy need
        // saving.
        p.touch();
        // This project stops repeating and loses its due date, so only the new copy carries the
        // recurrence forward.
        this.setRepeating(false);
        this.setDueDate(null);
        return p;
    }

    boolean isSuspended() { return suspended; }

    /**
     * Clearing the suspended state also sets every current task inactive.
     */
    void setSuspended(boolean state) {
        this.suspended = state;
        if (!suspended) {
            Enumeration e = taskEnumeration();
            while (e.hasMoreElements()) {
                TimerInstance t = (TimerInstance) e.nextElement();
                t.setActive(false);
            }
        }
    }

    void setTasks(Vector v) { this.tasks = v; }

    String getNoneLabel() { return settings.naString; }

    void registerDescription() {
        registerId(description, projectId);
    }

    void registerName(String n) {
        registerId(n, projectId);
    }

    /**
     * Stores a name-to-ID pair for merging. The name must be non-null, and a later call with the
     * same normalized name replaces the earlier ID.
     */
    void registerId(String name, int id) {
        name = name.toLowerCase().trim();
        idMap.put(name, new Integer(id));
    }

    /**
     * Returns -1 when the normalized name was never registered.
     */
    int lookupId(String name) {
        name = name.toLowerCase().trim();
        Integer in = (Integer)idMap.get(name);
        if (in == null)
            return -1;

        return in.intValue();
    }

    /**
     * Registers the copy's name-to-ID pair first. It then compares name, description, client and
     * progress in turn, passing both sides' change flags for the comparator's mode. Each setter
     * call marks the matching change bit. Tasks are matched by calendar day: an unmatched task is
     * inserted by addTask, and a matched one is merged into the existing TimerInstance.
     */
    void mergeFrom(
        Project         copy,
        String          copyName,
		ClientRecord          copyClient,
        MergeComparator comparator
    ) {
        registerId(copyName, copy.getProjectId());
        // A result of 1 means the copy's value is taken
        int cmp =
            comparator.compareField(
                this.getName(),
                copy.getName(),
                MergeComparator.PROJECT_FIELD,
                this.hasChange(nameChanged, comparator.mode),
                copy.hasChange(nameChanged, comparator.mode)
            );
        if (cmp == 1)
            this.setName(copy.getName());

        cmp = comparator.compareField(
            this.getDescription(),
            copy.getDescription(),
            MergeComparator.EXTRA_FIELD,
            this.hasChange(descriptionChanged, comparator.mode),
            copy.hasChange(descriptionChanged, comparator.mode)
        );
        if (cmp == 1)
            this.setDescription(copy.getDescription());

        // The client is compared by name, not by ID
        cmp = comparator.compareField(
            this.getTypeShortLabel(),
			copyClient.getDisplayName(),
            MergeComparator.CLIENT_FIELD,
            this.hasChange(typeChanged, comparator.mode),
            copy.hasChange(typeChanged, comparator.mode)
        );
        // Uses the copied client's ID with useDefault true, so a project whose progress is still 0
        // also takes that client's default.
        if (cmp == 1)
            this.setTypeIndex(copyClient.getId(), true);

        cmp = comparator.compareField(
            new Integer(this.getProgress()),
            new Integer(copy.getProgress()),
            MergeComparator.LAST_FIELD,
            this.hasChange(progressChanged, comparator.mode),
            copy.hasChange(progressChanged, comparator.mode)
        );
        if (cmp == 1)
            this.setProgress(copy.getProgress());

        // Tasks from the copy whose day already exists here are merged into the existing task
        // instead of being duplicated.
        Enumeration e = copy.getTasks().elements();
        while (e.hasMoreElements()) {
            TimerInstance t = (TimerInstance)e.nextElement();
            TimerInstance m = this.findTask(t.getLocalDate());
            if (m == null) {
                this.addTask(t);
                continue;
            }
            m.mergeWith(t, comparator, settings);
        }
    }

    /**
     * Linear search that returns the first task on the same calendar day as d, or null.
     */
    TimerInstance findTask(Date d) {
        Enumeration e = taskEnumeration();
        while (e.hasMoreElements()) {
            TimerInstance t = (TimerInstance)e.nextElement();
            if (DateTimeUtil.isSameDay(t.getLocalDate(), d))
                return t;
        }
        return null;
    }

    /**
     * Compares with equals rather than identity. A null task or no match gives -1.
     */
    int indexOfTask(TimerInstance t) {
        if (t == null)
            return -1;
        for (int i = 0; i < tasks.size(); i++)
            if (((TimerInstance)tasks.elementAt(i)).equals(t))
                return i;
        return -1;
    }

    int indexOfEntry(ExpenseEntry e) {
        return entries.indexOf(e);
    }

    void touch() {
        markDirty(Project.fullyChanged);
    }

    /**
     * Dropping the task Vector makes every task enumeration empty, so writeAll then writes a
     * ProjectDel line with no task lines.
     */
    void markDeleted() {
        deleted = true;
        tasks = null;
    }

    private void markDirty(int flag) {
        dirty = true;
        changes.markChanged(flag);
    }

    /**
     * A null mode clears nothing. Otherwise the clear cascades to every task and to the entries.
     */
    void clearChanges(ViewOption mode) {
        if (mode == null)
            return;
        changes.clearChanged(mode);
        Enumeration e = taskEnumeration();
        while (e.hasMoreElements()) {
            TimerInstance t = (TimerInstance)e.nextElement();
            t.clearChanges(mode);
        }
        entries.clearChanges(mode);
    }

    boolean hasChange(int flag, ViewOption mode) {
        return changes.isMarked(mode, flag);
    }

    /**
     * True when this project is dirty, when any task reports changes, or when the entries report
     * changes.
     */
    boolean needsSaving() {
        if (dirty)
            return true;
        Enumeration e = taskEnumeration();
        while (e.hasMoreElements()) {
            TimerInstance t = (TimerInstance)e.nextElement();
            if (t.hasChanges())
                return true;
        }
        return entries.hasChanges();
    }

    /**
     * Recomputes the three time caches. The entry-count cache is not refreshed here.
     */
    void refreshTotals() {
        computeTotalTime(true);
        computeBilledTime(true);
        computeOpenTime(true);
    }

    void setStartDate(Date d) { startDate = d; markDirty(Project.startDateChanged); }

    Date getStartDate() { return startDate; }

    String getStartDateText() { return DateTimeUtil.formatDateWithDay(startDate); }


    /**
     * Always recomputes, so the cache only helps callers of computeTotalTime(false).
     */
    int getTotalTime() { return computeTotalTime(true); }

    /**
     * Sums getRoundedDuration over all tasks. For example, tasks of 30 and 45 give 75.
     */
    int computeTotalTime(boolean update) {
        if (update || totalTimeCache < 0) {
            // Total time spent in all tasks
            int total = 0;

            Enumeration e = taskEnumeration();
            while (e.hasMoreElements()) {
                TimerInstance t = (TimerInstance)e.nextElement();
                total += t.getRoundedDuration();
            }
            totalTimeCache = total;
        }
        return totalTimeCache;
    }

    String getTotalTimeText() {
        return formatTotalTime(true);
    }

    /**
     * The headers flag is passed as the third formatDuration argument.
     */
    String formatTotalTime(boolean headers) {
        return DateTimeUtil.formatDuration(getTotalTime(), true, headers);
    }

    /**
     * Bubble sort by local date, ascending. Each outer pass moves the latest remaining task to the
     * end. Tasks with equal dates are never swapped, so their order is kept.
     */
    void sortTasks() {
        if (tasks == null)
            return;
        for (int i = tasks.size() - 1; i > 0; --i) {
            for (int p = 0; p < i; p++) {
                TimerInstance a = (TimerInstance)tasks.elementAt(p),
                              b = (TimerInstance)tasks.elementAt(p+1);
                if (a.getLocalDate().after(b.getLocalDate())) {
                    // Wrong order - swap elements
                    tasks.setElementAt(b, p);
                    tasks.setElementAt(a, p+1);
                }
            }
        }
    }

    void setEntryFlag(int flag, boolean value) {
        if (entries != null)
            entries.setFlag(flag, value);
    }

    /**
     * Allows at most one task per calendar day: a second task for an existing day returns -1 and
     * is not added. Otherwise the task goes in before the first later task, which keeps the Vector
     * date-ordered, and the method returns its index. For example, with tasks on days 1 and 3,
     * adding day 2 returns 1. Totals are not refreshed here.
     */
    int addTask(TimerInstance ti) {
        if (tasks == null)
            tasks = new Vector();
        // Drops any deleted task for the same day before adding, so the deleted list holds no
        // entry for a live day. This happens even when the add is then refused.
        removeDeletedByDate(ti.getLocalDate());
        for (int i = 0; i < tasks.size(); i++) {
            TimerInstance t = (TimerInstance)tasks.elementAt(i);
            if (DateTimeUtil.isSameDay(t.getLocalDate(), ti.getLocalDate()))
                return -1;
            if (t.getLocalDate().after(ti.getLocalDate())) {
                // Keep tasks ordered by date
                tasks.insertElementAt(ti, i);
                if (ti.isOnDay())
                    currentTask = ti;
                markDirty(Project.taskAdded);
                return i;
            }
        }
        tasks.addElement(ti);
        if (ti.isOnDay())
            currentTask = ti;
        markDirty(Project.taskAdded);
        return tasks.size() - 1;
    }

    /**
     * Acts only when the task is actually in the Vector. The task is marked removed and kept in
     * deletedTasks so the removal can be written out. Totals are refreshed.
     */
    void removeTask(TimerInstance ti) {
        if (tasks == null)
            return;
        if (tasks.remove(ti)) {
            if (currentTask != null)
            if (ti.equals(currentTask))
                currentTask = null;
            ti.markRemoved();
            if (deletedTasks == null)
                deletedTasks = new Vector();
            deletedTasks.addElement(ti);

            markDirty(Project.taskRemoved);
            refreshTotals();
        }
    }

    /**
     * A task running on that day blocks deletion and gives false. A live match is removed outright
     * without going to deletedTasks, unlike removeTask. Only when no live task matches does the
     * method look in the deleted list.
     */
    boolean deleteTaskByDate(Date locale) {
        for (int i = 0; i < tasks.size(); i++) {
            TimerInstance t = (TimerInstance)tasks.elementAt(i);
            if (DateTimeUtil.isSameDay(t.getLocalDate(), locale)) {
				if (t.isRunning())
					return false;		// A running task is not deleted
                if (tasks.remove(t)) {
                    if (currentTask != null)
                    if (t.equals(currentTask))
                        currentTask = null;
                    markDirty(Project.taskRemoved);
                    refreshTotals();
                    return true;
                }
            }
        }
        // Try the deleted list instead
        if (deletedTasks != null) {
            for (int i = 0; i < deletedTasks.size(); i++) {
                TimerInstance t = (TimerInstance)deletedTasks.elementAt(i);
                if (DateTimeUtil.isSameDay(t.getLocalDate(), locale))
                    if (deletedTasks.remove(t))
                        return true;
            }
        }
		return true;
    }

    /**
     * The index advances only when nothing is removed, because a removal shifts later elements
     * down. This way every deleted task on that day is dropped.
     */
    private void removeDeletedByDate(Date d) {
        if (deletedTasks != null) {
            for (int i = 0; i < deletedTasks.size();) {
                TimerInstance t = (TimerInstance)deletedTasks.elementAt(i);
                if (DateTimeUtil.isSameDay(t.getLocalDate(), d))
                    deletedTasks.remove(t);
                else
                    ++i;
            }
        }
    }

    /**
     * Returns the first deleted task on the same day as d, skipping null elements.
     */
    TimerInstance findDeletedTask(Date d) {
        if (deletedTasks != null) {
            Enumeration e = deletedTasks.elements();
            while (e.hasMoreElements()) {
                TimerInstance t = (TimerInstance)e.nextElement();
                if (t != null)
                if (DateTimeUtil.isSameDay(d, t.getLocalDate()))
                    return t;
            }
        }
        return null;
    }

    /**
     * Returns the live Vector, so a caller's changes skip dirty marking and date ordering.
     */
    Vector getTasks() { return tasks; }

    int getTaskCount() {
        if (tasks == null)
            return 0;
        return tasks.size();
    }

    Enumeration taskEnumeration() {
        if (tasks == null)
            return new EmptyEnumeration();
        return tasks.elements();
    }

    Enumeration deletedEnumeration() {
        if (deletedTasks == null)
            return new EmptyEnumeration();
        return deletedTasks.elements();
    }

    void clearDeleted() { deletedTasks = new Vector(); }

    void resetEntries() { if (entries != null) entries.reset(); }

    /**
     * Returns null for a missing Vector or an index out of range instead of throwing.
     */
    TimerInstance getTask(int idx) {
        if (tasks == null)
            return null;
        if (idx < 0 || idx >= tasks.size())
            return null;
        return (TimerInstance)tasks.elementAt(idx);
    }

    /**
     * Entry changes reuse the taskAdded bit. The return value is whatever EntryList.add returns.
     */
    int addEntry(ExpenseEntry ei) {
        markDirty(Project.taskAdded);
        int id = entries.add(ei);
        refreshTotals();
        return id;
    }

    void removeEntry(ExpenseEntry ei) {
        markDirty(Project.taskRemoved);
        entries.remove(ei);
        refreshTotals();
    }

    /**
     * The project is marked dirty even when removeAt finds nothing. Totals are refreshed only on
     * success.
     */
    boolean deleteEntry(int id) {
        markDirty(Project.taskRemoved);
        if (entries.removeAt(id)) {
            refreshTotals();
            return true;
        }
        return false;
    }

    Iterator entryIterator() {
        if (entries == null)
            return new EmptyIterator();
        return entries.iterator();
    }

    ExpenseEntry getEntry(int idx) { return entries.get(idx); }

    int getEntryCount() {
        if (entries == null)
            return 0;
        return entries.size();
    }

    EntryList getEntryList() {
        return entries;
    }

    ExpenseEntry getEntryById(int recordId) {
        return entries.getById(recordId);
    }

    boolean isRunning() { return running; }

    /**
     * Needs currentTask to be non-null, as it is after startTimer.
     */
    void stopTimer() {
        running = false;
        currentTask.stop();
        refreshTotals();
    }

    TimerInstance getCurrentTask() { return currentTask; }

    /**
     * Reuses currentTask when it belongs to the current day. Otherwise it creates a task stamped
     * now and inserts it in date order. In both cases the task is started.
     */
    TimerInstance startTimer() {
        if (currentTask == null || !currentTask.isOnDay()) {
            currentTask = new TimerInstance(this, new Date());
            addTask(currentTask);
        }
        running = true;
        currentTask.start();
        return currentTask;
    }

    /**
     * A flat-rate project shows the flat-rate label instead of a duration.
     */
    String getElapsedText() {
        if (state.flatRate)
            return settings.flatRateName;

        // Nullify currentTask if it's a stale reference
        if (currentTask != null)
        if (!currentTask.isOnDay())
            if (!running)
            currentTask = null;

        if (currentTask != null)
            return DateTimeUtil.formatDurationLabel(currentTask.getDuration());
        return DateTimeUtil.formatDurationLabel(0);
    }

    /**
     * Same stale-task rule as getElapsedText. It returns 0 when no task remains.
     */
    int getElapsed() {
        if (currentTask != null)
        if (!currentTask.isOnDay())
            if (!running)
            currentTask = null;

        if (currentTask != null)
            return currentTask.getDuration();

        return 0;
    }

    /**
     * With hideFlat set, a flat-rate project reports 0. Otherwise the billed time is always
     * recomputed.
     */
    int getBilledTime(boolean hideFlat) {
        if (hideFlat)
            if (state.flatRate)
                return 0;
        return computeBilledTime(true);
    }

    /**
     * Like computeTotalTime, but counts only tasks that report isBilled.
     */
    int computeBilledTime(boolean update) {
        // Return the total amount of time spent in all *billed* tasks
        if (update || billedTimeCache < 0) {
            int total = 0;

            Enumeration e = taskEnumeration();
            while (e.hasMoreElements()) {
                TimerInstance t = (TimerInstance)e.nextElement();
                if (t.isBilled())
                    total += t.getRoundedDuration();
            }
            billedTimeCache = total;
        }
        return billedTimeCache;
    }

    String getBilledTimeText(boolean hideFlat) {
        return formatBilledTime(hideFlat, true);
    }

    /**
     * With hideFlat set, a flat-rate project shows the shared not-applicable label instead of a
     * time.
     */
    String formatBilledTime(boolean hideFlat, boolean removeZeros) {
        if (hideFlat)
            if (state.flatRate)
                return settings.naString;
        return DateTimeUtil.formatDuration(getBilledTime(false), true, removeZeros);
    }

    /**
     * With hourly set, the total starts from the entries' totalAmount. The getType value of each
     * billed task is then added. For example, entries of 500 and billed tasks of 100 and 200 give
     * 800.
     */
    int getBilledTotal(boolean hourly, boolean hideFlat) {
        if (hideFlat)
            if (state.flatRate)
                return 0;

        int total = 0;
        if (hourly)                 // Entry amounts count too
            total = entries.totalAmount();
        Enumeration e = taskEnumeration();
        while (e.hasMoreElements()) {
            TimerInstance t = (TimerInstance)e.nextElement();
            if (t.isBilled())
                total += t.getType();
        }
        return total;
    }

    String getBilledTotalText(boolean hourly, boolean hideFlat) {
        return DateTimeUtil.formatMoney(getBilledTotal(hourly, hideFlat), true);
    }

    /**
     * Despite the name, this returns the open-task time from computeOpenTime. With hideFlat set, a
     * flat-rate project gets 0.
     */
    int getTotalTimeSafe(boolean hideFlat) {
        if (hideFlat)
            if (state.flatRate)
                return 0;
        return computeOpenTime(true);
    }

    /**
     * Like computeTotalTime, but counts only tasks that report isOpen.
     */
    int computeOpenTime(boolean update) {
        if (update || openTimeCache < 0) {
            // Sums the time of all open tasks
            int total = 0;

            Enumeration e = taskEnumeration();
            while (e.hasMoreElements()) {
                TimerInstance t = (TimerInstance)e.nextElement();
                if (t.isOpen())
                    total += t.getRoundedDuration();
            }
            openTimeCache = total;
        }
        return openTimeCache;
    }

    String getOpenTimeText(boolean hideFlat) {
        return formatOpenTime(hideFlat, true);
    }

    /**
     * Formats the open time from getTotalTimeSafe. With hideFlat set, a flat-rate project gets the
     * not-applicable label.
     */
    String formatOpenTime(boolean hideFlat, boolean removeZeros) {
        if (hideFlat)
            if (state.flatRate)
                return settings.naString;
        return DateTimeUtil.formatDuration(getTotalTimeSafe(false), true, removeZeros);
    }

    /**
     * Like getBilledTotal, but with hourly set it starts from totalUnits instead of totalAmount,
     * and it adds only tasks that report isOpen.
     */
    int getOpenTotal(boolean hourly, boolean hideFlat) {
        if (hideFlat)
            if (state.flatRate)
                return 0;

        // Sums the amounts of all open tasks
        int total = 0;
        if (hourly)                 // Entry units count too
            total = entries.totalUnits();
        Enumeration e = taskEnumeration();
        while (e.hasMoreElements()) {
            TimerInstance t = (TimerInstance)e.nextElement();
            if (t.isOpen())
                total += t.getType();
        }
        return total;
    }

    String getOpenTotalText(boolean hourly, boolean hideFlat) {
        return DateTimeUtil.formatMoney(getOpenTotal(hourly, hideFlat), true);
    }

    /**
     * For a flat-rate project, progress counts as done when completed and as pending otherwise, so
     * exactly one of the two methods returns it. A project that is not flat-rate returns 0 from
     * both.
     */
    int getDoneProgress() {
        if (state.flatRate && state.completed)
            return this.progress;
        return 0;
    }

    String getDoneProgressText() {
        return DateTimeUtil.formatMoney(getDoneProgress(), true);
    }

    int getPendingProgress() {
        if (state.flatRate && !state.completed)
            return this.progress;
        return 0;
    }

    String getPendingProgressText() {
        return DateTimeUtil.formatMoney(getPendingProgress(), true);
    }

    /**
     * Only the entry count is cached here. Callers that pass update true always recount.
     */
    int computeEntryCount(boolean update) {
        if (update || entryCountCache < 0)
            entryCountCache = entries.count();
        return entryCountCache;
    }

    String getEntryCountText() {
        return DateTimeUtil.formatMoney(computeEntryCount(true), true);
    }

    int getEntryAmount() {
        return entries.totalAmount();
    }

    int getEntryUnits() {
        return entries.totalUnits();
    }

    String getEntryAmountText() {
        return DateTimeUtil.formatMoney(getEntryAmount(), true);
    }

    String getEntryUnitsText() {
        return DateTimeUtil.formatMoney(getEntryUnits(), true);
    }


    /*
    --------------------------------------------------------------------
    | The following routines allow access to data in sub elements and/or
    | helpers to retrieve formatted data as strings.
    --------------------------------------------------------------------
    */

    ClientRecord getProjectType() {
        // Falls back to ClientRegistry.NONE_CLIENT when the registry has no client for typeIndex,
        // for example -1.
        ClientRecord k = types.getOwnerSet(typeIndex);
        if (k != null)
            return k;
        return ClientRegistry.NONE_CLIENT;
    }

    /**
     * Lower components get larger boosts. For example, 100 becomes 190, 200 becomes 230, and 230
     * stays as it is. The largest possible result is 249, so a valid 0 to 255 input stays valid
     * for Color.
     */
    private int lightenComponent(int c) {
        if (c < 80)
            return c + 130;
        if (c < 120)
            return c + 90;
        if (c < 180)
            return c + 60;
        if (c < 220)
            return c + 30;
        return c;
    }

    private Color lighten(Color c) {
        int r = lightenComponent(c.getRed()),
            g = lightenComponent(c.getGreen()),
            b = lightenComponent(c.getBlue());
        return new Color(r, g, b);
    }

    /**
     * The flat-rate color wins when it is enabled. Next comes a color looked up by description,
     * when custom colors by description are on. Otherwise the client's color is used, or black
     * with no client. An ended project's color is then lightened if that setting is on.
     */
    Color getColor() {
        Color newColor = null;
        if (settings.useFlatRateColor)
            if (state.flatRate)
                return settings.flatRateColor;
        if (settings.useCustomColors() && settings.colorByDescription() && colorScheme != null)
            newColor = colorScheme.getColor(description);
        else {
            ClientRecord k = getProjectType();
            newColor = (k == null)? Color.black: k.getColor();
        }
        if (settings.lightenDoneProjectColor)
        if (isEnded())
            newColor = lighten(newColor);
        return newColor;
    }

    void setProjectId(int id) { projectId = id; }

    int getProjectId() { return projectId; }

    void setName(String n) {
        name = n;
        markDirty(Project.nameChanged);
    }

    String getName() { return name; }

    void setTypes(ProjectList  types) { this.types = types; }

    /**
     * The two label methods differ only in the text used when there is no client. mergeFrom
     * compares clients through the short label.
     */
    String getTypeLabel() {
        ClientRecord co = types.getOwnerSet(typeIndex);
        if (co != null)
            return co.getName();
        return "-none-";
    }

    String getTypeShortLabel() {
        ClientRecord co = types.getOwnerSet(typeIndex);
        if (co != null)
            return co.getName();
        return "~~~~";
    }

    int getTypeId() { return typeIndex; }

    /**
     * Always marks typeChanged. With a valid ID, useDefault set and progress still 0, the client's
     * getType value becomes the progress. For example, a client default of 50 gives progress 50.
     */
    void setTypeIndex(int cid, boolean useDefault) {
        typeIndex = cid;
        markDirty(Project.typeChanged);
        if (cid >= 0 && useDefault)
        if (progress == 0) {
            ClientRecord cm = types.getOwnerSet(typeIndex);
            if (cm != null)
                setProgress(cm.getType());
        }
    }

    String getProgressText(boolean hideFlat) {
        if (hideFlat)
            if (state.flatRate)
                return settings.naString;

        return DateTimeUtil.formatMoney(progress, true);
    }

    int getProgress() { return progress; }

    /**
     * Applies the client's default only when this project is assigned to that client and has no
     * progress yet.
     */
    void applyType(ClientRecord co) {
        // Apply the client's default if no value is set yet
        if (typeIndex == co.getId()) {
            if (progress == 0)
                setProgress(co.getType());
        }
    }

    void setProgress(int progress) {
        this.progress = progress;
        markDirty(Project.progressChanged);
    }

    boolean isFlatRate() { return state.flatRate; }

    boolean isCompleted() { return state.completed; }

    void setCompleted(boolean b) {
        state.completed = b;
        markDirty(Project.completedChanged);
    }

    boolean isRepeating() { return state.repeating; }

    void setRepeating(boolean b) {
        state.repeating = b;
        markDirty(Project.repeatingChanged);
    }

    int getPeriod() { return state.period; }

    void setPeriod(int p) {
        state.period = p;
        markDirty(Project.periodChanged);
    }

    Date getDueDate() { return state.dueDate; }

    /**
     * Shows a fixed placeholder when formatting the due date returns null.
     */
    String getDueDateText() {
        String result = DateTimeUtil.formatDateWithDay(state.dueDate);
        if (result == null)
            return "<select>";
        return result;
    }

    void setDueDate(Date d) {
        state.dueDate = d;
        markDirty(Project.dueDateChanged);
    }

    String getNote() {
        return note;
    }

    String getEscapedNote() {
        // Escapes the note for writing
        return AppUtils.encodeUrl(note);
    }

    /**
     * For editing, a null note becomes an empty string and each CR or LF becomes a space, which
     * gives single-line text. Otherwise the raw note, possibly null, is returned.
     */
    String getNoteText(boolean allowEdits) {
        String s = null;
        s = getNote();
        if (allowEdits) {
            if (s == null)
                s = "";
            else
                s = s.replace('\n', ' ').replace('\r', ' ');
        }
        return s;
    }

    /**
     * Sets the note without marking it changed, unlike setNote.
     */
    void setNoteRaw(String newValue) { this.note = newValue; }

    /**
     * A null or empty value removes the note. noteChanged is marked only when the stored value
     * actually changes: removing an existing note, setting a first note, or replacing a different
     * one.
     */
    void setNote(String newNote) {
        if (newNote == null || newNote.length() == 0) {
            if (note != null)
                markDirty(Project.noteChanged);
            note = null;
            return;
        }

        if (note == null) {
            markDirty(Project.noteChanged);
            note = newNote;
            return;
        }

        if (note.equals(newNote))
            return;

        markDirty(Project.noteChanged);
        note = newNote;
    }

    boolean isEnded() { return endDate != null; }

    void setEndedNow(boolean b) { setEnded(b, new Date()); }

    /**
     * A new end date is local, so utcDates is cleared. Ending the project and reopening it both
     * mark endDateChanged.
     */
    void setEnded(boolean b, Date d) {
        if (b) {
            endDate = d;
            utcDates = false;
        }
        else {
            endDate = null;
        }
        markDirty(Project.endDateChanged);
    }

    Date getEndDate() {
        if (utcDates)
            return DateTimeUtil.toUtcDate(endDate);
        return endDate;
    }

    String getDescription() { return description; }

    void setDescription(String desc) {
        description = desc;
        markDirty(Project.descriptionChanged);
    }

    int getRegistryIndex() {
        return types.indexInOrder(this);
    }

    void refreshTasks() {
        Enumeration e = taskEnumeration();
        while (e.hasMoreElements()) {
            TimerInstance t = (TimerInstance)e.nextElement();
            t.setVisible(true);
        }
    }

    /**
     * Writes without purging or clearing change flags, so dirty and FLAG_TWO survive.
     */
    void write(PrintWriter os) {
        writeAll(os, false, false);
    }

    /**
     * One line with the client label, progress and name. The label and name are URL-encoded.
     */
    void writeSummary(PrintWriter os) {
        // Compact writing of project summary
        StringBuffer sb = new StringBuffer();
        sb.append("Project");
        sb.append(",");
        sb.append(AppUtils.encodeUrl(getTypeLabel()));
        sb.append(",");
        sb.append(progress);
        sb.append(",");
        sb.append(AppUtils.encodeUrl(name));
        os.println(sb.toString());
    }

    /**
     * The main line keeps a fixed comma-separated field order, and name comes last. Then come an
     * optional ProjectNote line, each task, the entries, the deleted tasks, and the IdMapProject
     * line. purge and ccf are passed on to tasks and entries.
     */
    void writeAll(PrintWriter os, boolean purge, boolean ccf) {
        // Write this Project with line terminator
        StringBuffer sb = new StringBuffer();

        if (deleted)
            sb.append("ProjectDel");
        else
            sb.append("Project");
        sb.append(",");
        sb.append(projectId);
        sb.append(",");
        sb.append(typeIndex);
        sb.append(",");
        sb.append(DateTimeUtil.formatIsoDate(startDate));
        sb.append(",");
        sb.append(DateTimeUtil.formatIsoDate(endDate));
        sb.append(",");
        sb.append(progress);
        sb.append(",");
        sb.append(state.flatRate);
        sb.append(",");
        sb.append(state.completed);
        sb.append(",");
        sb.append(state.repeating);
        sb.append(",");
        sb.append(state.period);
        sb.append(",");
        sb.append(DateTimeUtil.formatIsoDate(state.dueDate));
        sb.append(",");
        sb.append(AppUtils.encodeUrl(description));
        sb.append(",");
        // The three ChangeFlags bits are written as boolean fields, before FLAG_TWO may be cleared
        // at the end.
        sb.append(changes.isSet(ChangeFlags.FLAG_ONE));
        sb.append(",");
        sb.append(changes.isSet(ChangeFlags.FLAG_TWO));
        sb.append(",");
        sb.append(changes.isSet(ChangeFlags.FLAG_THREE));
        sb.append(",");
        sb.append(AppUtils.encodeUrl(name));
        os.println(sb.toString());

        if (note != null) {
            sb = new StringBuffer();
            sb.append("ProjectNote");
            sb.append(",");
            sb.append(getEscapedNote());
            os.println(sb.toString());
        }

        Enumeration e = taskEnumeration();
        while (e.hasMoreElements()) {
            TimerInstance t = (TimerInstance)e.nextElement();
            if (t != null)
                t.writeTo(os, purge, ccf);
        }

        entries.writeAll(os, purge, ccf);

        // Deleted tasks are written only when the collection has lastModifiedText, and always with
        // purge and ccf off.
        if (ProjectCollection.getInstance().lastModifiedText != null)
        if (deletedTasks != null) {
            e = deletedTasks.elements();
            while (e.hasMoreElements()) {
                TimerInstance t = (TimerInstance)e.nextElement();
                if (t != null)
                    t.writeTo(os, false, false);
            }
        }

        // Pairs are appended as encoded name and ID, so the line reads
        // IdMapProject,name,id,name,id. Hashtable gives no fixed key order, and a deleted project
        // skips this line.
        if (!deleted)
        if (idMap.size() > 0) {
            String out = "";
            Enumeration keys = idMap.keys();
            while (keys.hasMoreElements()) {
                String k = (String)keys.nextElement();
                Integer ival = (Integer)idMap.get(k);
                out = out + "," + AppUtils.encodeUrl(k) +
                    "," + ival.intValue();
            }
            os.println("IdMapProject" + out);
        }

        // Purging clears only this project's dirty flag. Tasks and entries handle their own state
        // through the purge argument.
        if (purge)
            dirty = false;

        if (ccf)
            changes.clearChanged(ChangeFlags.FLAG_TWO);
    }

    /**
     * Projects count as the same when their IDs are equal. Null is never the same project.
     */
    boolean isSameProject(Project p) {
        // Return true if p is considered "equal to this one"
        if (p == null)
            return false;
        return this.getProjectId() == p.getProjectId();
    }

	/**
	 * Lists the name and client label, then one indented line per task, showing a placeholder for
	 * null tasks.
	 */
	public String toString() {
		String dt = "";
		String res = "Project[" + this.name + ", " + this.getTypeLabel() + "]";
		Enumeration en = this.taskEnumeration();
		while (en.hasMoreElements()) {
			TimerInstance t = (TimerInstance)en.nextElement();
			if (t == null)
				res += "\n    [null instance]";
			else {
				dt = t.toString();
				res += "\n    " + dt;
			}
		}
		return res;
	}
}

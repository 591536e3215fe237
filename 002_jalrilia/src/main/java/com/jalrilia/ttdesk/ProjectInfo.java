/*
 * Holds one tracked project: its own fields, a list of per-day time instances, a list of
 * soft-deleted instances, and an ExpenseData of expense items. When instances go through
 * addInstance, the list stays in ascending start-time order with at most one instance per calendar
 * day. The setters for name, client, dates, rate, owner, note and flat-rate settings all go
 * through setIsChanged, which raises the changed-since-save flag and one bit in a SyncChangeFlags.
 * mergeProject reads those bits for each sync type so a SyncChangeResolver can choose between the
 * local and a remote copy of each field. The constructors bind every instance back to this
 * project, pick out today's instance, and fill the shared static properties and owner data from
 * the TimeTrackerData singleton on first use. writeToDataStream emits the project as
 * comma-separated text lines, followed by its note, instances, expenses and remote-id map.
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

/** This is the data for a project. */

final class ProjectInfo 
{
    /**
     * Change bits handed to setIsChanged by the matching setters. Each is a distinct power of two,
     * so several can be combined in one int inside SyncChangeFlags. mergeProject tests them one at
     * a time for each sync type to tell which side edited a field.
     */
    static final int NAME_CHANGED_BIT = 0x01;
    static final int CLIENT_CHANGED_BIT = 0x02;
    static final int BEGIN_DATE_CHANGED_BIT = 0x04;
    static final int END_DATE_CHANGED_BIT = 0x08;
    static final int HOURLY_RATE_CHANGED_BIT = 0x10;
    static final int NOTE_CHANGED_BIT = 0x20;
    static final int INSTANCE_ADDED_BIT = 0x40;
    static final int INSTANCE_DELETED_BIT = 0x80;
    static final int OWNER_NAME_CHANGED_BIT = 0x100;
    static final int FLAT_RATE_BILLED_CHANGED_BIT = 0x200;
    static final int FLAT_RATE_RECURRING_CHANGED_BIT = 0x400;
    static final int FLAT_RATE_RECUR_INTERVAL_CHANGED_BIT = 0x800;
    static final int FLAT_RATE_RECUR_NEXT_DATE_CHANGED_BIT = 0x1000;
    /**
     * Marks a project created locally rather than loaded. It is set by the creating constructors
     * and by setIsNew, and sits well above the per-field bits so it never overlaps them.
     */
    static final int NEW_PROJECT_INFO_BIT = 0x10000;

    /**
     * Shared by every ProjectInfo and left null until the first constructor fetches it from
     * TimeTrackerData. Getters such as getNaString and getTextColor read it directly, so they rely
     * on some instance having been constructed already.
     */
    private static TimeTrackerProperties ttProps = null; 
    private static OwnerData ownerData = null;

    private int projectId;
    private String projectName;
    /**
     * Holds at most one Integer per normalized owner name, so a later addRemoteId for the same
     * owner replaces the earlier id.
     */
    private Hashtable remoteProjectIds = new Hashtable();

    private Date beginDate;
    private Date endDate;
    /**
     * True only for the constructor that converts palm-format longs, where getEndDate then applies
     * a time-zone adjustment before truncating to midnight. setDone(true, ...) clears it because
     * the new end date is already a local Date.
     */
    private boolean endDateIsPdb = false;
    private int clientId;
    /**
     * Constructors and setInstanceList take the caller's Vector as given. Only addInstance inserts
     * in start-time order and rejects a second instance on the same day.
     */
    private Vector instanceList;
    /**
     * Holds instances removed by softDeleteInstance until removeDeletedInstances discards them.
     * addInstance drops any entry for the same day, so a re-added day no longer counts as deleted.
     */
    private Vector deletedInstanceList = new Vector();
    /**
     * Cached reference to the instance for the current day, used for timing. It can outlive
     * midnight; getTodaysTime and getTodaysTimeStr drop it once it is no longer today, unless
     * timing is still running.
     */
    private InstElement todaysInst = null;
    private ExpenseData expenseData;
    private String ownerName;
    private ProjectData myProjData;
    private boolean isBeingTimed = false;  //transient
    private boolean isOnIphone;
    private boolean isDeleted = false;
    
    private int hourlyRate;
    /**
     * The time caches below, and the expense cache, use -1 to mean not computed yet. The
     * ...MaybeRecompute methods rebuild a cache when asked to or when it is still negative.
     */
    private int theTotalTime = -1;  // all billables and nonbillables
    private int theBilledTime = -1;
    private int theUnbilledTime = -1;
    private int theExpenseTotal = -1;
    private String noteText = null;
    /**
     * Cleared only by writeToDataStream when it is called with resetChangedSinceSave true.
     */
    private boolean isChangedSinceSave = false;    // counts project fields, instances and expenses
    /**
     * Keeps a separate set of change bits per sync type. writeToDataStream writes the PDB, upload
     * and iPhone values. It starts at 0 for loaded projects and with NEW_PROJECT_INFO_BIT for
     * created ones.
     */
    private SyncChangeFlags syncChangeFlags = new SyncChangeFlags(0);
    private FlatRateInfo flatRateInfo;           // flat rate, billed, recurring, interval and next recur date
    
    /**
     * Groups the flat-rate settings of a project. When isFlatRate is true, the project's
     * hourlyRate field is read as the whole flat amount by getFlatRateBilledMoney and
     * getFlatRateUnbilledMoney. The recurrence fields drive cloneForNewFlatRate.
     */
    static class FlatRateInfo
    {
        static final int RECUR_EVERY_WEEK = 0;
        static final int RECUR_EVERY_MONTH = 1;
        static final int RECUR_EVERY_YEAR = 2;
        boolean isFlatRate = false;
        boolean isFlatRateBilled = false;
        boolean isRecurring = false;
        /**
         * Expected to be one of the RECUR_EVERY_* constants. makeNextRecurrence leaves the date
         * unchanged for any other value.
         */
        int recurInterval;
        Date nextRecurDate;

        FlatRateInfo()
        {
        }
        
        FlatRateInfo(boolean aIsFlatRate)
        {
            isFlatRate = aIsFlatRate;
        }
        
        /**
         * Builds the settings for the next period: a recurring flat rate with the same interval
         * and nextRecurDate advanced by one interval. isFlatRateBilled stays false, so the new
         * period starts unbilled. nextRecurDate must already be set, because Calendar.setTime
         * needs a Date. With the monthly interval on the 31st, Calendar.add clamps the day, so the
         * next date falls on the last day of a shorter month.
         */
        FlatRateInfo makeNextRecurrence()
        {
            FlatRateInfo newGuy = new FlatRateInfo(true);
            newGuy.isRecurring = true;
            newGuy.recurInterval = recurInterval;
            Calendar cal = TimeMgmt.getCalendarInstance();
            cal.setTime(nextRecurDate);
            if (recurInterval == RECUR_EVERY_WEEK) {
                cal.add(Calendar.DAY_OF_MONTH, 7);
            }
            else if (recurInterval == RECUR_EVERY_MONTH) {
                cal.add(Calendar.MONTH, 1);
            }
            else if (recurInterval == RECUR_EVERY_YEAR) {
                cal.add(Calendar.YEAR, 1);
            }            
            newGuy.nextRecurDate = cal.getTime();
            return newGuy;
        }
        
    } // end FlatRateInfo
    
    /************************************************************************************************************************************/
        
    static class EmptyEnumeration implements Enumeration 
    {
        public boolean hasMoreElements() 
        {
            return false;
        }

        public Object nextElement() 
        {
            return null;
        }
    } //end EmptyEnumeration
    
    /************************************************************************************************************************************/
    
    static class EmptyIterator implements Iterator 
    {
        public boolean hasNext()
        {
            return false;
        }
        
        public Object next()
        {
            return null;
        }
        
        public void remove()
        {
        }        
    } // end EmptyIterator
    
    /************************************************************************************************************************************/

    ProjectInfo(int projectId_p, int clientId_p, long beginDate_p, long endDate_p, int hourlyRate_p, String projectName_p, 
                Vector instanceList_p, String ownerName_p, ProjectData projData_p)
    {
        // Builds a project from palm-format values. beginDate and endDate are converted from palm
        // longs, the flat-rate info defaults to not flat rate, and the project starts with no
        // change bits and not changed since save.
        projectId = projectId_p;
        clientId = clientId_p;
        beginDate = TimeMgmt.palmDateToJavaDate(beginDate_p);
        endDate = TimeMgmt.palmDateToJavaDate(endDate_p);
        // Makes getEndDate apply the time-zone adjustment that palm-origin end dates need.
        endDateIsPdb = true;
        hourlyRate = hourlyRate_p;
        projectName = projectName_p;
        instanceList = instanceList_p;
        ownerName = ownerName_p;
        myProjData = projData_p;
        flatRateInfo = new FlatRateInfo(); 
        if (expenseData == null) {
            expenseData = new ExpenseData(this);
        }
        else {
            expenseData.setProjectInfo(this);
        }
        // Fills the shared statics on first use only, so every later instance reuses the same
        // owner data and properties objects.
        if (ownerData == null) {
            ownerData = TimeTrackerData.getInstance().getOwnerData();
        }
        if (ttProps == null) {
            ttProps = TimeTrackerData.getInstance().getProperties();
        }
        if (instanceList == null) {
            instanceList = new Vector();
        }
        // Points each instance back at this project. When several instances report isToday, the
        // last one in list order becomes todaysInst.
        Enumeration e = instanceList.elements();
        while (e.hasMoreElements()) {
            InstElement inst = (InstElement)e.nextElement();
            inst.setProjectInfo(this);
            if (inst.isToday()) {
                todaysInst = inst;
            }
        }
    }
    
    ProjectInfo(int projectId_p, int clientId_p, Date beginDate_p, Date endDate_p, int hourlyRate_p, FlatRateInfo flatRateInfo_p, String projectName_p, 
                Vector instanceList_p, Vector delInstanceList_p, ExpenseData expenseData_p, String ownerName_p, ProjectData projData_p, SyncChangeFlags syncChangeFlags_p)
    {
        // Builds a project from already-parsed fields. It is used by cloneForNewFlatRate and takes
        // the caller's flags, lists and ExpenseData as they are. myProjData and delInstanceList_p
        // must be non-null, because both are dereferenced below.
        projectId = projectId_p;
        clientId = clientId_p;
        beginDate = beginDate_p;
        endDate = endDate_p;
        endDateIsPdb = false;
        hourlyRate = hourlyRate_p;
        flatRateInfo = flatRateInfo_p;
        projectName = projectName_p;
        instanceList = instanceList_p;
        deletedInstanceList = delInstanceList_p;
        expenseData = expenseData_p;
        ownerName = ownerName_p;
        myProjData = projData_p;
        syncChangeFlags = syncChangeFlags_p;
        
        if (ownerData == null) {
            ownerData = TimeTrackerData.getInstance().getOwnerData();
        }
        if (ttProps == null) {
            ttProps = TimeTrackerData.getInstance().getProperties();
        }
        // A supplied ExpenseData is re-pointed at this project. A null one is replaced by an empty
        // ExpenseData, which is how cloneForNewFlatRate gets fresh expenses.
        if (expenseData == null) {
            expenseData = new ExpenseData(this);
        }
        else {
            expenseData.setProjectInfo(this);
        }
        // A client id unknown to ProjectData is reset to -1, meaning no client. Because this goes
        // through setClientId, it also raises CLIENT_CHANGED_BIT and marks the project changed
        // since save. Passing false leaves the hourly rate alone.
        if (!myProjData.doesClientIdExist(clientId)) {
            setClientId(-1, false);
        }
        if (instanceList == null) {
            instanceList = new Vector();
        }
        Enumeration e = instanceList.elements();
        while (e.hasMoreElements()) {
            InstElement inst = (InstElement)e.nextElement();
            inst.setProjectInfo(this);
            if (inst.isToday()) {
                todaysInst = inst;
            }
        }
        // Deleted instances are also rebound to this project, but they are never considered for
        // todaysInst.
        Enumeration deletedEnum = deletedInstanceList.elements();
        while (deletedEnum.hasMoreElements()) {
            InstElement inst = (InstElement)deletedEnum.nextElement();
            inst.setProjectInfo(this);
        }        
    }

    ProjectInfo(int aProjectId, String aProjectName, ProjectData aProjData, String aOwnerName, boolean aIsFlatRate)
    {
        // Creates a brand-new project with no client, a zero rate, no end date and a begin date of
        // now. It is marked changed and new, so the next save and sync pick it up.
        projectId = aProjectId;
        projectName = aProjectName;
        myProjData = aProjData;
        ownerName = aOwnerName;
        clientId = -1;
        beginDate = new Date();
        endDate = null;
        endDateIsPdb = false;
        hourlyRate = 0;
        flatRateInfo = new FlatRateInfo(aIsFlatRate);
        instanceList = new Vector();
        expenseData = new ExpenseData(this);
        isChangedSinceSave = true;
        syncChangeFlags = new SyncChangeFlags(NEW_PROJECT_INFO_BIT);
        if (ownerData == null) {
            ownerData = TimeTrackerData.getInstance().getOwnerData();
        }        
        if (ttProps == null) {
            ttProps = TimeTrackerData.getInstance().getProperties();
        }        
    }

    ProjectInfo(int aProjectId, int aHourlyRate, String aProjectName, ProjectData aProjData, int aClientId, Date aBeginDate, String aOwnerName)
    {
        // Creates a brand-new, non-flat-rate project with a given client, rate and begin date. As
        // with the constructor above, it starts changed and flagged new.
        projectId = aProjectId;
        projectName = aProjectName;
        myProjData = aProjData;
        ownerName = aOwnerName;
        clientId = aClientId;
        beginDate = aBeginDate;
        endDate = null;
        endDateIsPdb = false;
        hourlyRate = aHourlyRate;
        flatRateInfo = new FlatRateInfo(false);
        instanceList = new Vector();
        expenseData = new ExpenseData(this);
        isChangedSinceSave = true;
        syncChangeFlags = new SyncChangeFlags(NEW_PROJECT_INFO_BIT);
        if (ownerData == null) {
            ownerData = TimeTrackerData.getInstance().getOwnerData();
        }        
        if (ttProps == null) {
            ttProps = TimeTrackerData.getInstance().getProperties();
        }        
    }
    
    /************************************************************************************************************************************/

    ProjectInfo cloneForNewFlatRate(int newProjectId) 
    {
    	// Spawns the next period of a recurring flat-rate project. The copy begins on this
    	// project's nextRecurDate and gets a recurrence advanced one interval, for example from
    	// day D to D plus 7 days for weekly. It starts with empty instance lists, fresh expenses
    	// and the new-project flag. nextRecurDate must be set, because makeNextRecurrence reads
    	// it.
    	ProjectInfo newGuy = new ProjectInfo(newProjectId, 
    					                     this.clientId,
    					                     this.flatRateInfo.nextRecurDate,
    					                     null,      // endDate
    					                     this.hourlyRate,
    					                     this.flatRateInfo.makeNextRecurrence(),
    					                     new String(this.projectName),
    					                     new Vector(),      // instance vector
    					                     new Vector(),      // deleted instance vector
    					                     null,      // expense data
    					                     this.ownerName==null ? null : new String(ownerName),
    					                     this.myProjData,
    					                     new SyncChangeFlags(NEW_PROJECT_INFO_BIT));
    	newGuy.setIsNew();    	
    	// Turning recurrence off here, and clearing the date, leaves the new copy as the only
    	// project that carries the recurrence forward. Both setters also raise this project's
    	// change bits.
    	this.setIsRecurring(false);
    	this.setNextRecurDate(null);
    	
        return newGuy;
    }

    /************************************************************************************************************************************/

    boolean isOnIphone() 
    {
        return isOnIphone;
    }

    void setOnIphone(boolean state) 
    {
        // Clearing the flag cascades false to every active instance. Setting it true leaves the
        // instances as they are. Neither case marks the project as changed.
        isOnIphone = state;
        if (!isOnIphone) {
            Enumeration e = getInstances();
            while (e.hasMoreElements()) {
                InstElement inst = (InstElement)e.nextElement();
                inst.setOnIphone(false);
            }
        }
    }

    void setInstanceList(Vector instanceList_p) 
    {
        // Replaces the list without rebinding instances, sorting, updating todaysInst, or marking
        // any change.
        instanceList = instanceList_p;
    }
    
    /************************************************************************************************************************************/

    String getNaString()
    {
        return ttProps.naString;
    }

    /************************************************************************************************************************************/
    // for getting and storing remote project Ids, keyed by lowercased owner name.  Saved
    // to the data file as IdMapProject.
        
    void addRemoteIdFromCurrentOwnerAndId()
    {
    	// Records this project's own id under its current owner. This needs a non-null ownerName,
    	// because addRemoteId calls toLowerCase on it.
    	addRemoteId(ownerName, projectId);
    }
    
    void addRemoteIdFromCurrentId(String remoteOwnerName)
    {
        addRemoteId(remoteOwnerName, projectId);
    }

    void addRemoteId(String ownerName_p, int remoteId)
    {
        // Lowercasing and trimming make lookups ignore case and surrounding spaces. For example,
        // an owner written with a leading space and a capital letter matches the same entry as its
        // lowercase form.
        ownerName_p = ownerName_p.toLowerCase().trim();
        remoteProjectIds.put(ownerName_p, new Integer(remoteId));
    }

    int getRemoteIdForOwner(String ownerName_p)
    {
        // Normalized the same way as addRemoteId. It returns -1 when no id is stored for that
        // owner.
        ownerName_p = ownerName_p.toLowerCase().trim();
        Integer remoteId = (Integer)remoteProjectIds.get(ownerName_p);
        if (remoteId == null) {
            return -1;
        }
        else {
            return remoteId.intValue();
        }
    }

    /************************************************************************************************************************************/
    
    void mergeProject(ProjectInfo newProjInfo, String ownerName_p, ClientInfo clientForNewProj,
    				  SyncChangeResolver syncResolver) 
    {
        // Remembers the remote copy's id under the remote owner, so later syncs can find this
        // project by that id.
        addRemoteId(ownerName_p, newProjInfo.getProjectId());
        
        // Each field goes through the resolver with both values and both sides' change bits for
        // the current sync type. Only a result of 1 copies the remote value; any other result
        // keeps the local one. Only name, owner, client and hourly rate are reconciled here.
        int changeResult = syncResolver.resolvePossibleChanges(this.getProjectName(), newProjInfo.getProjectName(), SyncChangeResolver.PROJ_NAME, 
                                                                this.hasChangedSinceSync(NAME_CHANGED_BIT, syncResolver.syncType), 
                                                                newProjInfo.hasChangedSinceSync(NAME_CHANGED_BIT, syncResolver.syncType));
        if (changeResult == 1) {
            this.setProjectName(newProjInfo.getProjectName());
        }
        changeResult = syncResolver.resolvePossibleChanges(this.getOwnerName(), newProjInfo.getOwnerName(), SyncChangeResolver.OWNER_NAME, 
                                                                this.hasChangedSinceSync(OWNER_NAME_CHANGED_BIT, syncResolver.syncType), 
                                                                newProjInfo.hasChangedSinceSync(OWNER_NAME_CHANGED_BIT, syncResolver.syncType));
        if (changeResult == 1) {
            this.setOwnerName(newProjInfo.getOwnerName());
        }
        // Clients are compared by name, with "~~~~" standing for no client, rather than by id.
        // When the remote side wins, the id stored is the one from clientForNewProj.
        changeResult = syncResolver.resolvePossibleChanges(this.getClientNameForCompare(), clientForNewProj.getClientNameForCompare(), SyncChangeResolver.CLIENT_NAME, 
                                                                this.hasChangedSinceSync(CLIENT_CHANGED_BIT, syncResolver.syncType), 
                                                                newProjInfo.hasChangedSinceSync(CLIENT_CHANGED_BIT, syncResolver.syncType));
        if (changeResult == 1) {
            // Passing true lets a zero local rate take the new client's rate. The hourly-rate
            // merge that follows can then still replace it.
            this.setClientId(clientForNewProj.getClientId(), true);
        }
        changeResult = syncResolver.resolvePossibleChanges(new Integer(this.getHourlyRate()), new Integer(newProjInfo.getHourlyRate()),  
                                                            SyncChangeResolver.HOURLY_RATE, 
                                                            this.hasChangedSinceSync(HOURLY_RATE_CHANGED_BIT, syncResolver.syncType), 
                                                            newProjInfo.hasChangedSinceSync(HOURLY_RATE_CHANGED_BIT, syncResolver.syncType));
        if (changeResult == 1) {
            this.setHourlyRate(newProjInfo.getHourlyRate());
        }
        
        // Remote instances are matched to local ones by calendar day of their start time. A day
        // with no local match has its instance moved into this project, which raises
        // INSTANCE_ADDED_BIT and clears any deleted record for that day. A matched day is merged
        // field by field inside InstElement.
        Enumeration e = newProjInfo.getInstanceList().elements();
        while (e.hasMoreElements()) {
            InstElement newInst = (InstElement)e.nextElement();
            InstElement existingInst = findInstanceWithThisDate(newInst.getStartTime());
            if (existingInst == null) {
                newInst.setProjectInfo(this);
                addInstance(newInst);
            }
            else {
                existingInst.mergeInstElement(newInst, syncResolver, ttProps);
            }
                    
        }
    }

    /************************************************************************************************************************************/
    
    InstElement findInstanceWithThisDate(Date testDate)
    {
        // Linear scan that returns the first active instance whose start falls on the same
        // calendar day as testDate, or null if none does. Deleted instances are not searched.
        Enumeration e = getInstances();
        while (e.hasMoreElements()) {
            InstElement inst = (InstElement)e.nextElement();
            if (TimeMgmt.areSameDay(inst.getStartTime(), testDate)) {
                return inst;
            }                    
        }
        return null;
    }
 
    /************************************************************************************************************************************/
    
    int findIndexOfThisInstance(InstElement instToFind)
    {        
        // Matches with InstElement.equals, so the result depends on how that class defines
        // equality. A null argument or no match gives -1.
        if (instToFind != null) {
            for (int instIdx = 0; instIdx < instanceList.size(); ++instIdx) {
                InstElement inst = (InstElement)instanceList.elementAt(instIdx);
                if (inst.equals(instToFind)) {
                    return instIdx;
                }
            }
        }
        return -1;
    }

    /************************************************************************************************************************************/
        
    int findIndexOfThisExpenseItem(ExpenseItem itemToFind)
    {
        return expenseData.findIndexOfThisItem(itemToFind);
    }

    /************************************************************************************************************************************/
    
    void setIsNew()
    {
        // Marks the project new for sync and changed since save.
        setIsChanged(NEW_PROJECT_INFO_BIT);
    }
    
    void setIsDeleted()
    {
        // Only changes how writeToDataStream labels the record, as ProjectDel, and suppresses its
        // IdMapProject line. It raises no change bit.
        isDeleted = true;
    }
    
    /**
     * Single place where field edits are recorded. It sets the save flag and the given bit, and
     * the SyncChangeFlags decides which sync types keep that bit.
     */
    private void setIsChanged(int bit) 
    {
        isChangedSinceSave = true;  
        syncChangeFlags.setBit(bit);
    }
    
    void resetSyncFlags(SyncType whatToReset) 
    {
        // A null sync type is ignored. Otherwise the reset cascades to the project, every active
        // instance and the expenses, but not to deleted instances.
        if (whatToReset == null) {
            return;
        }
        syncChangeFlags.reset(whatToReset);
        Enumeration e = getInstances();
        while (e.hasMoreElements()) {
            InstElement inst = (InstElement)e.nextElement();
            inst.resetSyncFlags(whatToReset);
        }
        expenseData.resetSyncFlags(whatToReset);
    }
    
    boolean hasChangedSinceSync(int bit, SyncType syncType) 
    {
        return syncChangeFlags.isBitSet(syncType, bit);
    }
    
    boolean hasChangedSinceSave() 
    {
        // The project's own flag is checked first, then each active instance, then the expenses.
        // Deleted instances are not consulted.
        if (isChangedSinceSave) {
            return true;
        }
        Enumeration e = getInstances();
        while (e.hasMoreElements()) {
            InstElement inst = (InstElement)e.nextElement();
            if (inst.hasChangedSinceSave()) {
                return true;
            }
        }
        return expenseData.hasChangedSinceSave();
    }
    
    /************************************************************************************************************************************/
    
    void recomputeTotals()
    {
        // Forces the three time caches to be rebuilt from the instances. The expense cache in
        // theExpenseTotal is not refreshed here.
        getTotalTime(true);
        getBilledTimeMaybeRecompute(true);
        getUnbilledTimeMaybeRecompute(true);
    }

    /************************************************************************************************************************************/
    
    void setBeginDate(Date date)
    {
        // Also raises BEGIN_DATE_CHANGED_BIT and marks the project changed since save.
        beginDate = date;
        setIsChanged(BEGIN_DATE_CHANGED_BIT);
    }
    
    Date getBeginDate()
    {
        return beginDate;
    }
    
    String getBeginDateString()
    {
        return TimeMgmt.dateToDayDateString(beginDate);
    }
    
    /************************************************************************************************************************************/

    int getTotalTime()
    {
        // Always recomputes, so the cache only helps callers that pass false to
        // getTotalTime(boolean).
        return getTotalTime(true);
    }

    int getTotalTime(boolean recompute)
    {
        // Sums the rounded duration of each active instance, in seconds as getTotalTimeStr formats
        // it. For example, instances of 3600 and 1800 rounded seconds give 5400. With recompute
        // false, a cached non-negative value is returned as it is.
        if (recompute || theTotalTime < 0) {
            int totalTime = 0;
            Enumeration e = getInstances();
            while (e.hasMoreElements()) {
                InstElement inst = (InstElement)e.nextElement();
                totalTime += inst.getRoundedDuration();
            }
            theTotalTime = totalTime;
        }
        return theTotalTime;
    }

    /************************************************************************************************************************************/
  
    String getTotalTimeStr()
    {
        return getTotalTimeStr(true);
    }
    
    /************************************************************************************************************************************/

    String getTotalTimeStr(boolean padLeft)
    {
        // Pads the formatted total on the left by default through getTotalTimeStr().
        return TimeMgmt.secondsToTimeStr(getTotalTime(), true, padLeft);
    }

    /************************************************************************************************************************************/
    // sort instances in ascending date order.
    // This is a Bubble Sort and should only be used on small datasets.
    
    void sortInstances()
    {
        // Each outer pass moves the latest start time to the end of the unsorted range. Equal
        // start times are never swapped, because after is strict, so their relative order is kept.
        // addInstance already inserts in order, so this matters for lists placed by a constructor
        // or by setInstanceList.
        if (instanceList == null) {
            return;
        }
        for (int idx = instanceList.size()-1; idx > 0; --idx) {
            for (int jdx = 0; jdx < idx; ++jdx) {
                InstElement instj = (InstElement)instanceList.elementAt(jdx);
                InstElement instj1 = (InstElement)instanceList.elementAt(jdx+1);
                if (instj.getStartTime().after(instj1.getStartTime())) {
                    // swap
                    instanceList.setElementAt(instj1, jdx);
                    instanceList.setElementAt(instj, jdx+1);
                }
            }
        }
    }

    /************************************************************************************************************************************/
    
    void sortExpensesByColumn(int column, boolean ascending)
    {
        // Sorting is delegated to ExpenseData. When no ExpenseData exists, nothing happens.
        if (expenseData != null) {
            expenseData.sortByColumn(column, ascending);
        }
    }
    
    /************************************************************************************************************************************/
    
    int addInstance(InstElement newInstance) 
    {
        if (instanceList == null) {
            instanceList = new Vector();
        }
        // Any deleted record for the same day is dropped before the duplicate check, so it is
        // cleared even when this add is then rejected.
        removeFromDeletedInstanceList(newInstance.getStartTime());
        // The same-day test runs before the later-start test at each index, so an existing
        // instance on the same day is caught even if it starts later in that day. In a sorted
        // list, everything past the insertion point falls on later days.
        for (int idx = 0; idx < instanceList.size(); ++idx) {
            InstElement inst = (InstElement)instanceList.elementAt(idx);
            if (TimeMgmt.areSameDay(inst.getStartTime(), newInstance.getStartTime())) {
                // tried to add an instance that already exists
                return -1;
            }
            // Inserts before the first instance that starts later and returns that index. For
            // example, with instances on days 1, 3 and 5, adding day 4 inserts and returns 2, and
            // adding day 3 returns -1. Totals are not recomputed here.
            if (inst.getStartTime().after(newInstance.getStartTime())) {
                instanceList.insertElementAt(newInstance, idx);
                if (newInstance.isToday()) {
                    todaysInst = newInstance;
                }
                setIsChanged(INSTANCE_ADDED_BIT);
                return idx;
            }
        }
        // No later instance was found, so the new one goes at the end. For example, adding day 6
        // to days 1, 3 and 5 returns 3.
        instanceList.addElement(newInstance);
        if (newInstance.isToday()) {
            todaysInst = newInstance;
        }
        setIsChanged(INSTANCE_ADDED_BIT);
        return instanceList.size()-1;
    }
  
    /************************************************************************************************************************************/

    void softDeleteInstance(InstElement instToDelete)
    {
        if (instanceList == null) {
            return;
        }
        // Only an instance actually present in the active list, by Vector equality, is moved.
        // Otherwise nothing changes.
        if (instanceList.remove(instToDelete)) {
            if (todaysInst != null && instToDelete.equals(todaysInst)) {
                todaysInst = null;
            }
            // The instance is flagged deleted and kept in deletedInstanceList rather than dropped,
            // so it can still be written out and found by getDeletedInstance.
            instToDelete.setIsDeleted();
            if (deletedInstanceList == null) {
                deletedInstanceList = new Vector();
            }
            
            deletedInstanceList.addElement(instToDelete);
            setIsChanged(INSTANCE_DELETED_BIT);
            // Recomputing drops the removed instance's time from the cached totals.
            recomputeTotals();
        }
    }
  
    /************************************************************************************************************************************/
    
    boolean permDeleteInstance(Date iStartDate)
    {        
        // Searches the active list by calendar day first. A match that is being timed is refused
        // with false. Otherwise it is removed outright, without going to deletedInstanceList.
        for (int instIdx = 0; instIdx < instanceList.size(); ++instIdx) {
            InstElement instance = (InstElement)instanceList.elementAt(instIdx);
            if (TimeMgmt.areSameDay(instance.getStartTime(), iStartDate)) {
                if (instance.isBeingTimed()) {
                    return false;
                }
                if (instanceList.remove(instance)) {
                    if (todaysInst != null && instance.equals(todaysInst)) {
                        todaysInst = null;
                    }
                    setIsChanged(INSTANCE_DELETED_BIT);
                    recomputeTotals();
                    return true;
                }
            }
        }
        // With no active match, a same-day entry in the deleted list is dropped instead. The
        // method returns true in every case except the timed refusal, including when nothing
        // matches.
        if (deletedInstanceList != null) {
            for (int instIdx = 0; instIdx < deletedInstanceList.size(); ++instIdx) {
                InstElement inst = (InstElement)deletedInstanceList.elementAt(instIdx);
                if (TimeMgmt.areSameDay(inst.getStartTime(), iStartDate)) {
                    if (deletedInstanceList.remove(inst)) {
                        return true;
                    }
                }
            }            
        }
        return true;
    }
    
    private void removeFromDeletedInstanceList(Date iStartDate)
    {
        if (deletedInstanceList != null) {
            int instIdx = 0;
            // The index advances only when nothing was removed, because removing shifts the later
            // elements down into the current slot. This way every same-day entry goes, not just
            // the first.
            while (instIdx < deletedInstanceList.size()) {
                InstElement inst = (InstElement)deletedInstanceList.elementAt(instIdx);
                if (TimeMgmt.areSameDay(inst.getStartTime(), iStartDate)) {
                    deletedInstanceList.remove(inst);
                }
                else {
                    ++instIdx;
                }
            }     
        }        
    }
    
    /************************************************************************************************************************************/
     
    InstElement getDeletedInstance(Date iStartDate)
    {
        // Returns the first deleted instance on the same calendar day as iStartDate. Null entries
        // are skipped, and the result is null if nothing matches.
        if (deletedInstanceList != null) {
            Enumeration delInstances = deletedInstanceList.elements();
            while (delInstances.hasMoreElements()) {
                InstElement instance = (InstElement)delInstances.nextElement();
                if (instance != null) {
                    if (TimeMgmt.areSameDay(iStartDate, instance.getStartTime())) {
                        return instance;
                    }
                }
            }
        }
        return null;
    }
    
    /************************************************************************************************************************************/
    
    Vector getInstanceList() 
    {
        // Returns the live Vector, so edits made through it bypass addInstance ordering and the
        // change flags.
        return instanceList;
    }
    
    /************************************************************************************************************************************/
    
    int getNumInstances()
    {
        if (instanceList == null) {
            return 0;
        }
        return instanceList.size();
    }
  
    /************************************************************************************************************************************/
    
    Enumeration getInstances()
    {
        // Never returns null; a null list becomes an EmptyEnumeration.
        if (instanceList == null) {
            return new EmptyEnumeration();
        }
        return instanceList.elements();
    }

    /************************************************************************************************************************************/
    
    Enumeration getDeletedInstances()
    {
        if (deletedInstanceList == null) {
            return new EmptyEnumeration();
        }
        return deletedInstanceList.elements();
    }
    
    /************************************************************************************************************************************/

    void removeDeletedInstances()
    {
        // Discards every deleted record. After this, writeToDataStream has no deleted instances
        // left to write.
        deletedInstanceList = new Vector();
    }
    
    /************************************************************************************************************************************/
    
    void removeDeletedExpenses()
    {
        if (expenseData != null) {
            expenseData.removeDeletedExpenses();
        }
    }
    
    /************************************************************************************************************************************/
    
    InstElement getInstElement(int instIdx) 
    {
        // An index that is out of range, or a missing list, yields null rather than an exception.
        if (instanceList != null && instIdx >= 0 && 
            instIdx < instanceList.size()) {
            return (InstElement)instanceList.elementAt(instIdx);
        }
        return null;
    }
    
    /************************************************************************************************************************************/

    int addExpenseItem(ExpenseItem item)
    {
        // Expense additions share INSTANCE_ADDED_BIT with instance additions, and the bit is
        // raised before the item is handed to ExpenseData. Returns the index reported by
        // ExpenseData.addItem.
        setIsChanged(INSTANCE_ADDED_BIT);
        int idx = expenseData.addItem(item);
        recomputeTotals();
        return idx;
    }
    
    /************************************************************************************************************************************/
    
    void softDeleteExpenseItem(ExpenseItem item)
    {
        // Raises INSTANCE_DELETED_BIT before ExpenseData handles the soft delete, then refreshes
        // the time caches.
        setIsChanged(INSTANCE_DELETED_BIT);
        expenseData.softDeleteItem(item);
        recomputeTotals();
    }
    
    /************************************************************************************************************************************/
    
    boolean permDeleteExpenseItem(int iExpenseId)
    {
        // The deleted bit is raised even when ExpenseData finds nothing to delete and this returns
        // false. Totals are recomputed only on success.
        setIsChanged(INSTANCE_DELETED_BIT);
        if(expenseData.permDeleteItem(iExpenseId)) {
            recomputeTotals();
            return true;            
        }
        else {
            return false;
        }
    }
    
        /************************************************************************************************************************************/
    
    Iterator getDeletedExpenses()
    {
        // Never returns null; a missing ExpenseData yields an EmptyIterator.
        if (expenseData == null) {
            return new EmptyIterator();
        }
        return expenseData.getDeletedExpenses();
    }

    /************************************************************************************************************************************/
    
    ExpenseItem getDeletedExpenseItem(int iExpenseId)
    {
        return expenseData.getDeletedExpenseItem(iExpenseId);
    }
    
    /************************************************************************************************************************************/

    int getNumExpenseItems()
    {
        if (expenseData == null) {
            return 0;
        }
        return expenseData.getNumItems();
    }
  
    /************************************************************************************************************************************/
    
    ExpenseData getExpenseData()
    {
    	return expenseData;
    }
    
    ExpenseItem getExpenseItem(int idx) 
    {
        return expenseData.getItemAt(idx);
    }

    /************************************************************************************************************************************/

    boolean isBeingTimed()
    {
        // Flags timing of this project. It is kept only in memory and is never written by
        // writeToDataStream.
        return isBeingTimed;
    }
    
    /************************************************************************************************************************************/
    
    void stopBeingTimed()
    {
        // Requires todaysInst to be set, as it is after getTodaysInstanceAndStartBeingTimed.
        // Recomputing afterwards folds the timed duration into the cached totals.
        isBeingTimed = false;
        todaysInst.stopBeingTimed();
        recomputeTotals();
    }

    /************************************************************************************************************************************/

    InstElement getTodaysInstance()
    {
        return todaysInst;
    }
    
    /************************************************************************************************************************************/
    
    InstElement getTodaysInstanceAndStartBeingTimed()
    {
        // A fresh instance dated now is created when none is cached, or when the cached one is
        // from an earlier day, for example when a timer starts just after midnight. It is then
        // added to the list and its change bit is raised.
        if (todaysInst == null || !todaysInst.isToday()) {
            // create a new instance for today
            todaysInst = new InstElement(this, new Date());
            addInstance(todaysInst);
        }
        isBeingTimed = true;
        todaysInst.startBeingTimed();
        return todaysInst;
    }

    /************************************************************************************************************************************/
    
    String getTodaysTimeStr()
    {
        // Flat-rate projects show the configured flat-rate label instead of a duration.
        if (flatRateInfo.isFlatRate) {
            return ttProps.flatRateName;
        }
        // A cached instance from an earlier day is dropped unless timing is still running, so a
        // timer that runs past midnight keeps showing its instance. This uses the raw getDuration,
        // not the rounded duration used by the totals.
        if (todaysInst != null && !todaysInst.isToday()	&& !isBeingTimed) {
            todaysInst = null;
        }
        if (todaysInst != null) {
            return TimeMgmt.secondsToTimeWithSecondsStr(todaysInst.getDuration());
        }
        return TimeMgmt.secondsToTimeWithSecondsStr(0);
    }
    
    /************************************************************************************************************************************/
    
    int getTodaysTime()
    {
        // Same stale-instance rule as getTodaysTimeStr. It returns 0 when there is no instance for
        // today.
        if (todaysInst != null && !todaysInst.isToday() && !isBeingTimed) {
            todaysInst = null;
        }
        if (todaysInst != null) {
            return todaysInst.getDuration();
        }
        return 0;
    }
    
    /************************************************************************************************************************************/
    
    int getBilledTime(boolean honorFlatRate)
    {
        // With honorFlatRate true, a flat-rate project reports 0 because its time is not billed by
        // the hour. Otherwise the total is always recomputed.
        if (honorFlatRate && flatRateInfo.isFlatRate) {
            return 0;
        }
        return getBilledTimeMaybeRecompute(true);
    }

    int getBilledTimeMaybeRecompute(boolean recompute)
    {
        // Sums the rounded durations of instances whose isBilled is true, and caches the result in
        // theBilledTime.
        if (recompute || theBilledTime < 0) {
	        int billedTime = 0;
	        Enumeration e = getInstances();
	        while (e.hasMoreElements()) {
	            InstElement inst = (InstElement)e.nextElement();
	            if (inst.isBilled()) {
	                billedTime += inst.getRoundedDuration();
	            }
	        }
	        theBilledTime = billedTime;
        }
        return theBilledTime;
    }

    /************************************************************************************************************************************/
    
    String getBilledTimeStr(boolean honorFlatRate)
    {
        return getBilledTimeStr(honorFlatRate, true);
    }
    
    /************************************************************************************************************************************/
    
    String getBilledTimeStr(boolean honorFlatRate, boolean padLeft)
    {
        // A flat-rate project shows the configured n/a text when honorFlatRate is true. Passing
        // false below skips that check, since it was just made.
        if (honorFlatRate && flatRateInfo.isFlatRate) {
            return ttProps.naString;
        }
        return TimeMgmt.secondsToTimeStr(getBilledTime(false), true, padLeft);
    }
    
    /************************************************************************************************************************************/

    int getBilledMoney(boolean includeExpenses, boolean honorFlatRate)
    {
        // Not cached. The result starts from the billed expense total when includeExpenses is
        // true, then adds getMoney of each billed instance. A flat-rate project gives 0 when
        // honorFlatRate is true.
        if (honorFlatRate && flatRateInfo.isFlatRate) {
            return 0;
        }
        int billedMoney = 0;
        if (includeExpenses) {
            billedMoney = expenseData.getBilledTotal();
        }
        Enumeration e = getInstances();
        while (e.hasMoreElements()) {
            InstElement inst = (InstElement)e.nextElement();
            if (inst.isBilled()) {
                billedMoney += inst.getMoney();
            }
        }
        return billedMoney;
    }

    /************************************************************************************************************************************/
    
    String getBilledMoneyStr(boolean includeExpenses, boolean honorFlatRate)
    {
        return TimeMgmt.moneyNumToStr(getBilledMoney(includeExpenses, honorFlatRate), true);
    }

    /************************************************************************************************************************************/
    
    int getUnbilledTime(boolean honorFlatRate)
    {
        if (honorFlatRate && flatRateInfo.isFlatRate) {
            return 0;
        }
        return getUnbilledTimeMaybeRecompute(true);
    }

    int getUnbilledTimeMaybeRecompute(boolean recompute) 
    {
        // Sums the rounded durations of instances whose isUnbilled is true, and caches the result
        // in theUnbilledTime.
        if (recompute || theUnbilledTime < 0) {
	        int unbilledTime = 0;
	        Enumeration e = getInstances();
	        while (e.hasMoreElements()) {
	            InstElement inst = (InstElement)e.nextElement();
	            if (inst.isUnbilled()) {
	                unbilledTime += inst.getRoundedDuration();
	            }
	        }
	        theUnbilledTime = unbilledTime;        
        }
        return theUnbilledTime;
    }

    /************************************************************************************************************************************/
    
    String getUnbilledTimeStr(boolean honorFlatRate)
    {
        return getUnbilledTimeStr(honorFlatRate, true);
    }
    
    /************************************************************************************************************************************/
    
    String getUnbilledTimeStr(boolean honorFlatRate, boolean padLeft)
    {
        // Same n/a rule as getBilledTimeStr, applied to unbilled time.
        if (honorFlatRate && flatRateInfo.isFlatRate) {
            return ttProps.naString;
        }
        return TimeMgmt.secondsToTimeStr(getUnbilledTime(false), true, padLeft);
    }
    
    /************************************************************************************************************************************/

    int getUnbilledMoney(boolean includeExpenses, boolean honorFlatRate)
    {
        // Mirrors getBilledMoney using unbilled expenses and unbilled instances. The flat-rate
        // rule matches too.
        if (honorFlatRate && flatRateInfo.isFlatRate) {
            return 0;
        }
        int unbilledMoney = 0;
        if (includeExpenses) {
            unbilledMoney = expenseData.getUnbilledTotal();
        }
        Enumeration e = getInstances();
        while (e.hasMoreElements()) {
            InstElement inst = (InstElement)e.nextElement();
            if (inst.isUnbilled()) {
                unbilledMoney += inst.getMoney();
            }
        }
        return unbilledMoney;
    }

    /************************************************************************************************************************************/
    
    String getUnbilledMoneyStr(boolean includeExpenses, boolean honorFlatRate)
    {
        return TimeMgmt.moneyNumToStr(getUnbilledMoney(includeExpenses, honorFlatRate), true);
    }
    
    /************************************************************************************************************************************/
    
    int getFlatRateBilledMoney()
    {
    	// For a flat-rate project, hourlyRate is the whole amount. It counts as billed only when
    	// isFlatRateBilled is true, so exactly one of this and getFlatRateUnbilledMoney is nonzero
    	// for a flat-rate project. Both are 0 otherwise.
    	if (flatRateInfo.isFlatRate && flatRateInfo.isFlatRateBilled) {
    		return hourlyRate;
    	}
    	return 0;
    }
    
    /************************************************************************************************************************************/
    
    String getFlatRateBilledMoneyStr()
    {
        return TimeMgmt.moneyNumToStr(getFlatRateBilledMoney(), true);
    }
    
    /************************************************************************************************************************************/
    
    int getFlatRateUnbilledMoney()
    {
    	// The unbilled half of the flat-rate split. It returns hourlyRate while the flat amount is
    	// not yet billed.
    	if (flatRateInfo.isFlatRate && !flatRateInfo.isFlatRateBilled) {
    		return hourlyRate;
    	}
    	return 0;
    }

    /************************************************************************************************************************************/
    
    String getFlatRateUnbilledMoneyStr()
    {
        return TimeMgmt.moneyNumToStr(getFlatRateUnbilledMoney(), true);
    }

    /************************************************************************************************************************************/
    
    int getTotalExpenses(boolean recompute)
    {
        // Caches ExpenseData's total in theExpenseTotal. getTotalExpensesStr always refreshes it.
        if (recompute || theExpenseTotal < 0) {
        	theExpenseTotal = expenseData.getTotal();
        }
        return theExpenseTotal;
    }
    
    /************************************************************************************************************************************/
    
    String getTotalExpensesStr()
    {
        return TimeMgmt.moneyNumToStr(getTotalExpenses(true), true);
    }
    
    /************************************************************************************************************************************/
    
    int getBilledExpenses()
    {
    	// Read straight from ExpenseData on each call, with no cache.
    	return expenseData.getBilledTotal();
    }
    
    /************************************************************************************************************************************/
    
    int getUnbilledExpenses()
    {
    	return expenseData.getUnbilledTotal();
    }

    /************************************************************************************************************************************/
    
    String getBilledExpensesStr()
    {
        return TimeMgmt.moneyNumToStr(getBilledExpenses(), true);
    }
    
    /************************************************************************************************************************************/
    
    String getUnbilledExpensesStr()
    {
        return TimeMgmt.moneyNumToStr(getUnbilledExpenses(), true);
    }
    
    /************************************************************************************************************************************/

    ClientInfo getClientInfo()
    {
        // Falls back to the shared ClientData.noClient when the id is -1 or unknown, so the result
        // is never null.
        ClientInfo clientInfo = myProjData.getClientForId(clientId);
        if (clientInfo != null) {
            return clientInfo;
        }
        return ClientData.noClient;
    }
    
    /************************************************************************************************************************************/
      
    private int lighten(int color)
    {
        // Raises a color channel by a larger step the darker it is. For example, 50 becomes 180,
        // 100 becomes 190, 150 becomes 210, 200 becomes 230, and 240 is left unchanged. Every
        // result stays within 0 to 255, which Color requires.
        if (color < 80) return color + 130;
        if (color < 120) return color + 90;
        if (color < 180) return color + 60;
        if (color < 220) return color + 30;
        return color;
    }
    
    /************************************************************************************************************************************/
    
    private Color makeGray(Color color)
    {
        // Lightens each channel on its own. For example, pure red (255, 0, 0) becomes (255, 130,
        // 130).
        int red = lighten(color.getRed());
        int green = lighten(color.getGreen());
        int blue = lighten(color.getBlue());
        return new Color(red, green, blue);
    }
   
    /************************************************************************************************************************************/

    Color getTextColor()
    {
    	Color retVal = null;
        // Priority order: the flat-rate color when enabled, then the owner color when the owner
        // column is shown and owner colors are used, then the client color. The flat-rate branch
        // returns at once, so it is never lightened for done projects.
        if (ttProps.useFlatRateColor && flatRateInfo.isFlatRate) {
        	return ttProps.flatRateColor;
        }
        else if (ttProps.isOwnerColumnShown() && ttProps.isOwnerColorUsed() && ownerData != null) {
            retVal = ownerData.getColorFor(this.ownerName);
        }
        else {
            ClientInfo clientInfo = getClientInfo();
            retVal = (clientInfo == null) ? Color.black : clientInfo.getColor();
        }
        // Projects with an end date are lightened when the property asks for it.
        if (ttProps.lightenDoneProjectColor && this.isDone()) {
            retVal = makeGray(retVal);
        }
        return retVal;
    }
    
    /************************************************************************************************************************************/
    
    void setProjectId(int projectId_p)
    {
        // Changes the id without raising any change bit. The remote-id map keeps whatever ids it
        // already holds.
        projectId = projectId_p;
    }

    /************************************************************************************************************************************/

    int getProjectId()
    { 
        return projectId;
    }

    /************************************************************************************************************************************/

    void setProjectName(String projectName_p)
    {
        // Raises NAME_CHANGED_BIT even when the new name equals the old one.
        projectName = projectName_p;
        setIsChanged(NAME_CHANGED_BIT);
    }
    
    String getProjectName()
    {
        return projectName;
    }
    
    /************************************************************************************************************************************/

    void setProjectData(ProjectData aProjectData)
    {
    	// Replaces the ProjectData used for client lookups and table rows. It marks no change.
    	myProjData = aProjectData;
    }

    /************************************************************************************************************************************/

    String getClientName()
    {
        // Display name, with "-none-" when there is no matching client. Sorting uses
        // getClientNameForCompare instead.
        ClientInfo clientInfo = myProjData.getClientForId(clientId);
        if (clientInfo != null) {
            return clientInfo.getClientName();
        }
        return "-none-";
    }
    
    /************************************************************************************************************************************/
    // without a client, ~~~~ is used so the project sorts after named clients.
    
    String getClientNameForCompare()
    {
        ClientInfo clientInfo = myProjData.getClientForId(clientId);
        if (clientInfo != null) {
            return clientInfo.getClientName();
        }
        return "~~~~";
    }
    
    /************************************************************************************************************************************/
    
    int getClientId()
    {
        return clientId;
    }
    
    /************************************************************************************************************************************/
    
    void setClientId(int newClientId, boolean checkHourlyRate)
    {
        // Always raises CLIENT_CHANGED_BIT, even for the same id. The client's rate is copied only
        // when checkHourlyRate is true, the id is non-negative and the current rate is 0. For
        // example, a rate of 0 and a client with rate R leave the project at R, with
        // HOURLY_RATE_CHANGED_BIT raised as well.
        clientId = newClientId;
        setIsChanged(CLIENT_CHANGED_BIT);
        if (newClientId >= 0 && checkHourlyRate && hourlyRate == 0) {
            ClientInfo clientInfo = myProjData.getClientForId(clientId);
            if (clientInfo != null) {
                setHourlyRate(clientInfo.getHourlyRate());
            }
        }
    }

    /************************************************************************************************************************************/
    
    String getHourlyRateStr(boolean honorFlatRate)
    {
        // A flat-rate project shows n/a for its hourly rate when honorFlatRate is true, since the
        // field then holds the flat amount.
        if (honorFlatRate && flatRateInfo.isFlatRate) {
            return ttProps.naString;
        }
        return TimeMgmt.moneyNumToStr(hourlyRate, true);
    }
    
    /************************************************************************************************************************************/
 
    int getHourlyRate()
    {
        return hourlyRate;
    }
    
    /************************************************************************************************************************************/

    void setHourlyRateIfThisClient(ClientInfo clientInfo)
    {
        // Fills in a zero rate from the given client when this project belongs to it. A nonzero
        // rate is left untouched.
        if (clientId == clientInfo.getClientId()) {
            if (hourlyRate == 0) {
                setHourlyRate(clientInfo.getHourlyRate());
            }
        }
    }
    
    /************************************************************************************************************************************/
    
    void setHourlyRate(int newRate)
    {
        // Raises HOURLY_RATE_CHANGED_BIT even when the rate is unchanged.
        hourlyRate = newRate;
        setIsChanged(HOURLY_RATE_CHANGED_BIT);
    }

    /************************************************************************************************************************************/
    
    boolean isFlatRate()
    {
        return flatRateInfo.isFlatRate;
    }
    
    /************************************************************************************************************************************/
    
    boolean isFlatRateBilled()
    {
        return flatRateInfo.isFlatRateBilled;
    }
    
    /************************************************************************************************************************************/
    
    void setIsFlatRateBilled(boolean aIsFlatRateBilled)
    {
    	// The flat-rate setters below edit the shared FlatRateInfo in place, and each raises its
    	// own change bit.
    	flatRateInfo.isFlatRateBilled = aIsFlatRateBilled;
        setIsChanged(FLAT_RATE_BILLED_CHANGED_BIT);
    }
    // auto-recur flat rates
        
    boolean isRecurring()
    {
        return flatRateInfo.isRecurring;
    }
    
    /************************************************************************************************************************************/
    
    void setIsRecurring(boolean aIsRecurring)
    {
    	flatRateInfo.isRecurring = aIsRecurring;
        setIsChanged(FLAT_RATE_RECURRING_CHANGED_BIT);
    }
    
    /************************************************************************************************************************************/
    
    int getRecurInterval()
    {
        return flatRateInfo.recurInterval;
    }
    
    /************************************************************************************************************************************/

    void setRecurInterval(int aRecurInterval)
    {
    	flatRateInfo.recurInterval = aRecurInterval;
        setIsChanged(FLAT_RATE_RECUR_INTERVAL_CHANGED_BIT);
    }

    /************************************************************************************************************************************/
    
    Date getNextRecurDate()
    {
        return flatRateInfo.nextRecurDate;
    }
    
    /************************************************************************************************************************************/
    
    String getNextRecurDateString()
    {
    	// Shows the placeholder "<select>" whenever TimeMgmt returns null for the next recurrence
    	// date.
    	String dateStr = TimeMgmt.dateToDayDateString(flatRateInfo.nextRecurDate);
        if (dateStr == null) {
            return "<select>";
        }
        return dateStr;
    }
    
    /************************************************************************************************************************************/
    
    void setNextRecurDate(Date aNextRecurDate)
    {
        flatRateInfo.nextRecurDate = aNextRecurDate;
        setIsChanged(FLAT_RATE_RECUR_NEXT_DATE_CHANGED_BIT);
    }

    /************************************************************************************************************************************/

    String getNoteText()
    {
        return noteText;
    }

    /************************************************************************************************************************************/

    String getEncodedNoteText()
    {
        // Encoded with Utils.encodeForFile before being written as the ProjectNote line.
        return Utils.encodeForFile(noteText);
    }
    
    /************************************************************************************************************************************/

    String getNoteText(boolean stripCrs)
    {
        // With stripCrs true, a null note becomes the empty string and each CR or LF becomes a
        // space, so a CRLF pair turns into two spaces. With stripCrs false, the note is returned
        // as stored, null included.
        String note = getNoteText();
        if (stripCrs) {
            if (note == null) {
                note = "";
            }
            else {
                note = note.replace('\n', ' ');
                note = note.replace('\r', ' ');
            }
        }
        return note;
    }
    
    /************************************************************************************************************************************/

    void setNoteTextInternal(String newText) 
    {
        // Stores the note with no change bit. setNoteText is the flagged path.
        noteText = newText;
    }
    
    void setNoteText(String newText)
    {
        // An empty string is treated the same as null. NOTE_CHANGED_BIT is raised only when the
        // stored note actually changes, so setting the same text twice leaves the flags alone.
        if (newText == null || newText.length() == 0) {
            // any change to remove note
            if (noteText != null) {
                setIsChanged(NOTE_CHANGED_BIT);
            }
            noteText = null;
        }
        else if (noteText == null) {
            setIsChanged(NOTE_CHANGED_BIT);
            noteText = newText;
        }
        else if (noteText.equals(newText)) { 
            // no change
        }
        else {
            // new note changed from original
            setIsChanged(NOTE_CHANGED_BIT);
            noteText = newText;
        }
    }

    /************************************************************************************************************************************/
    
    boolean isDone()
    {
        // Done means an end date is present.
        return endDate != null;
    }
    
    /************************************************************************************************************************************/

    void setDone(boolean setToDone)
    {
        // Stamps the end date with the current moment when marking the project done.
        setDone(setToDone, new Date());
    }

    /************************************************************************************************************************************/

    void setDone(boolean setToDone, Date aEndDate)
    {
        // Clearing done removes the end date. Either way END_DATE_CHANGED_BIT is raised.
        if (setToDone) {
            endDate = aEndDate;
            endDateIsPdb = false;
        }
        else {
            endDate = null;
        }
        setIsChanged(END_DATE_CHANGED_BIT);
    }

    /************************************************************************************************************************************/

    Date getEndDate()
    {
        // Palm-origin end dates are adjusted for time zone before being truncated to midnight.
        // Other end dates are only truncated.
        if (endDateIsPdb) {
            return TimeMgmt.dateToMidnight(TimeMgmt.adjustDateForTz(endDate));
        }
        else {
            return TimeMgmt.dateToMidnight(endDate);
        }
    }

    /************************************************************************************************************************************/
    
    String getOwnerName()
    {
        return ownerName;
    }

    /************************************************************************************************************************************/

    void setOwnerName(String newOwnerName)
    {
        ownerName = newOwnerName;
        setIsChanged(OWNER_NAME_CHANGED_BIT);
    }
    
    /************************************************************************************************************************************/
    
    int getMyTableRow()
    {
        // Looks up this project's row through ProjectData.getRowForInfo.
        return myProjData.getRowForInfo(this);
    }
   
    /************************************************************************************************************************************/
    // marks all instances billable again
    
    void resetNonbillables()
    {
        // Calls setBillable(true) on each active instance. No project-level change bit is raised
        // here.
        Enumeration e = getInstances();
        while (e.hasMoreElements()) {
            InstElement inst = (InstElement)e.nextElement();
            inst.setBillable(true);
        }
    }
    
    /************************************************************************************************************************************/
    // writing to an archive file or a name list
    
    void writeToArchiveFile(PrintWriter writer) 
    {
    	// Writes the full record but resets neither the save flag nor any sync bits.
    	writeToDataStream(writer, false, false);
    }

    /************************************************************************************************************************************/

    void writeNameList(PrintWriter writer) 
    {
        // One line: Project, client name, hourly rate, project name, with both names encoded for
        // the file.
        writer.println("Project," + Utils.encodeForFile(getClientName()) + "," + hourlyRate + "," + Utils.encodeForFile(projectName));
    }

    /************************************************************************************************************************************/
    
    void writeToDataStream(PrintWriter writer, boolean resetChangedSinceSave, boolean resetChangedSinceSync) 
    {
        // The record line lists, in order: type, id, client id, begin date, end date, rate, the
        // four flat-rate fields and next recur date, owner, the PDB, upload and iPhone flag
        // values, and finally the project name. Flags are written before the resets at the end, so
        // the file records the pre-reset state.
        String typeName = isDeleted ? "ProjectDel" : "Project";
    	writer.println(typeName + "," + projectId + "," + clientId + "," + TimeMgmt.dateToYmdString(beginDate) + "," + 
                       TimeMgmt.dateToYmdString(endDate) + "," + hourlyRate + "," + flatRateInfo.isFlatRate + "," + flatRateInfo.isFlatRateBilled + "," + 
                       flatRateInfo.isRecurring + "," + flatRateInfo.recurInterval	+ "," + TimeMgmt.dateToYmdString(flatRateInfo.nextRecurDate) + "," +
                       Utils.encodeForFile(ownerName) + "," + syncChangeFlags.getValue(SyncChangeFlags.PDB_TYPE) + "," +
                       syncChangeFlags.getValue(SyncChangeFlags.UPLOAD_TYPE) + "," + syncChangeFlags.getValue(SyncChangeFlags.IPHONE_TYPE) + "," + Utils.encodeForFile(projectName));
        
    	if (noteText != null) {
            writer.println("ProjectNote," + getEncodedNoteText());
        }
        Enumeration instances = getInstances();
        while (instances.hasMoreElements()) {
            InstElement instance = (InstElement)instances.nextElement();
            // Active instances pass the reset options through. Deleted ones below always get
            // false, so their own flags are never reset here.
            if (instance != null) {
                instance.writeToDataStream(writer, resetChangedSinceSave, resetChangedSinceSync);
            }
        }
        // deleted instances are written only once there has been an iPhone sync
        if (TimeTrackerData.getInstance().iPhoneLastSyncRemoteName != null && deletedInstanceList != null) {
	        Enumeration delInstances = deletedInstanceList.elements();
	        while (delInstances.hasMoreElements()) {
	            InstElement instance = (InstElement)delInstances.nextElement();
	            if (instance != null) {
                    instance.writeToDataStream(writer, false, false);
	            }
	        }
        }
        // Expenses follow all instance lines, deleted ones included, as readDataFile reads them.
        expenseData.writeToDataStream(writer, resetChangedSinceSave, resetChangedSinceSync);
        // Emits owner and id pairs on one line. For example, two owners give
        // "IdMapProject,ownerA,12,ownerB,40", in whatever order Hashtable returns its keys.
        if (!isDeleted && remoteProjectIds.size() > 0) {
            String idList = "";
            Enumeration keys = remoteProjectIds.keys();
            while (keys.hasMoreElements()) {
                String ownerName_l = (String)keys.nextElement();
                Integer projectId_l = (Integer)remoteProjectIds.get(ownerName_l);
                idList += "," + Utils.encodeForFile(ownerName_l) + "," + projectId_l.intValue();
            }
            writer.println("IdMapProject" + idList);
        }
        if (resetChangedSinceSave) {
            isChangedSinceSave = false;
        }
        // Only the upload flags are cleared. The PDB and iPhone bits stay until resetSyncFlags is
        // called for those types.
        if (resetChangedSinceSync) {
            syncChangeFlags.reset(SyncChangeFlags.UPLOAD_TYPE);
        }
    }
    
    /************************************************************************************************************************************/

    boolean equals(ProjectInfo projInfo_p)
    {
        // Two projects match when their ids are equal, whatever their other fields hold. A null
        // argument gives false.
        if (projInfo_p == null) {
            return false;
        }
        return this.getProjectId() == projInfo_p.getProjectId();
    }
    
    /************************************************************************************************************************************/
    
    public String toString() 
    {
        // Lists the project name and client name, then one indented line per active instance. Null
        // entries are shown as a marker.
        String ret = "Project[" + projectName + ", " + getClientName() + "]";
        Enumeration instances = getInstances();
        while (instances.hasMoreElements()) {
            InstElement instance = (InstElement)instances.nextElement();
            if (instance == null) {
                ret += "\n    [null instance]";  
            }
            else {
                ret += "\n    " + instance.toString();
            }
        }
        return ret;
    }
    
    /************************************************************************************************************************************/
 
} // end ProjectInfo

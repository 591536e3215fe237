/*
 * A raw ArrayList holding Project objects, with two in-place sorts and summary helpers for
 * display. One constructor gathers every project from a ProjectCollection whose type equals a
 * given client record. Each total method loops over the list, sums one integer figure per project
 * and formats it with DateTimeUtil as a duration or a money amount. The lookup and total methods
 * cast every element to Project, so any other element type makes them throw ClassCastException.
 */
package com.jalrilia.ttdesk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

//  a list of tasks with sorting and totalling helpers
final class TaskList extends ArrayList {

    TaskList() {
    }
    /**
     * Starts the list with a single entry.
     */
    TaskList(Project tProjectOrTask) {
        super();
        add(tProjectOrTask);
    }

    private static class TaskComparator implements Comparator    {
        public int compare (Object o1, Object o2)  {
        	// Pairs that are not both Projects compare as equal instead of throwing; Projects sort
        	// ascending by name, client, then begin date.
        	if ((o1 instanceof Project) && (o2 instanceof Project))
        		return AppUtils.compareTasks( (Project)o1, (Project)o2, true);
        	else
        		return 0;
        }
    }

    private static class DateComparator implements Comparator     {
    	public int compare (Object o1, Object o2) {
           // Ascending by start date with the time of day included; projects without a start date
           // go last.
           if ((o1 instanceof Project) && (o2 instanceof Project))
        		return AppUtils.compareDates(((Project)o1).getStartDate(), ((Project)o2).getStartDate(), true, false);
            else
           		return 0;
        }
    }
    
    /**
     * Stateless, so one instance of each per list serves every sort.
     */
    private TaskComparator taskComparator = new TaskComparator(); 
    private DateComparator dateComparator = new DateComparator(); 
    
    void sortByTask() {
        Collections.sort(this, taskComparator);
    }

    void sortByDate() {
        Collections.sort(this, dateComparator);
    }

    // collects the tasks that belong to the given client
    TaskList(ClientRecord pClient, ProjectCollection tasks) {

    	int tTaskCount = tasks.getProjectCount();

        for (int tIndex = 0;  tIndex < tTaskCount;  ++tIndex)   {
        	Project tTask = tasks.getProject(tIndex);
        	
            // Matches with equals on the project's type, so a project whose type is null throws
            // NullPointerException.
            if (tTask.getProjectType().equals(pClient))
                 add(tTask);
        }
    }

    // this returns the first project in the group, or null if the group is empty

    Project first()  {
    	if (size() > 0)
    		return (Project)get(0);
    	else
    		return null;
    }

    boolean containsTask(Project pTask) {
    	// Matches on getProjectId() rather than on the Project objects themselves, so a different
    	// object carrying the same id counts as contained.
    	for (int index=0; index < size(); index++)
    	    if (((Project)get(index)).getProjectId() == pTask.getProjectId())
    		return true;
    	return false;
    }

    boolean hasFlagged()   {
    	// True as soon as any project reports isRunning; an empty list gives false.
    	for (int index=0; index < size(); index++)
    	    if (((Project)get(index)).isRunning())
    	    	return true;
    	return false;
    }

    String totalTimeText(boolean pHideSeconds)   {
        // Sums getBilledTime(true) in seconds across the list; an empty list formats zero. The
        // totals below follow the same loop, and only the Project getter, its flags and the
        // formatter differ.
        int tTotalSeconds = 0;
        
        int tCount = size();

        for (int tIndex=0;  tIndex < tCount;  ++tIndex)  {
        	Project tTask = (Project) get(tIndex);
            
            tTotalSeconds += tTask.getBilledTime(true);
        }

        return DateTimeUtil.formatDuration(tTotalSeconds, true, pHideSeconds);
    }

    String totalDurationText(boolean pHideSeconds)   {
        int tTotalSeconds = 0;
        
        int tCount = size();

        for (int tIndex=0;  tIndex < tCount;  ++tIndex)   {
        	Project tTask = (Project) get(tIndex);
            
            tTotalSeconds += tTask.getTotalTimeSafe(true);
        }

        return DateTimeUtil.formatDuration(tTotalSeconds, true, pHideSeconds);
    }

    String totalCostText() {
        int tTotalAmount = 0;
        
        int tCount = size();

        for (int tIndex=0;  tIndex < tCount;  ++tIndex)   {
        	Project tTask = (Project) get(tIndex);
            tTotalAmount += tTask.getBilledTotal(false, true);
        }

        return DateTimeUtil.formatMoney(tTotalAmount, true);
    }

    String totalTimeDefault()   {
        int tTotalAmount = 0;
        
        int tCount = size();

        for (int tIndex=0;  tIndex < tCount;  ++tIndex)   {
        	Project tTask = (Project) get(tIndex);
            tTotalAmount += tTask.getOpenTotal(false, true);
        }

        return DateTimeUtil.formatMoney(tTotalAmount, true);
    }

    String totalElapsed()   {
        int tTotalAmount = 0;
        
        int tCount = size();

        for (int tIndex = 0;  tIndex < tCount;  ++tIndex)  {
        	Project tTask = (Project) get(tIndex);
            tTotalAmount += tTask.getEntryAmount();
	}

        return DateTimeUtil.formatMoney(tTotalAmount, true);
    }

    String totalEstimate()   {
        int tTotalAmount = 0;
        
        int tCount = size();

        for (int tIndex=0;  tIndex < tCount;  ++tIndex)   {
            Project tTask = (Project) get(tIndex);
            tTotalAmount += tTask.getEntryUnits();
        }

        return DateTimeUtil.formatMoney(tTotalAmount, true);
    }

    String totalBillable()   {
        int tTotalAmount = 0;
        
        int tCount = size();

        for (int tIndex = 0;  tIndex < tCount;  ++tIndex)   {
        	Project tTask = (Project) get(tIndex);
            tTotalAmount += tTask.getBilledTotal(true, true);
        }

        return DateTimeUtil.formatMoney(tTotalAmount, true);
    }

    String totalWithOptions()   {
        int tTotalAmount = 0;
        
        int tCount = size();

        for (int tIndex = 0;  tIndex < tCount;  ++tIndex)   {
        	Project tTask = (Project) get(tIndex);
            tTotalAmount += tTask.getOpenTotal(true, true);
        }

        return DateTimeUtil.formatMoney(tTotalAmount, true);
    }

 
    /**
     * Shows the first project's name, or "?" for an empty list, so the group displays as its first
     * entry.
     */
    public String toString() {
    	Project tTask = first();
    	
    	if (tTask != null)
    		return tTask.getName();
    	else
    		return "?";
    }
 
}

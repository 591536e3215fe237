/*
 * Holds ProjectInfo objects in a raw ArrayList and adds project-level helpers. These cover sorting
 * by name or begin date, lookup by project id, and totals across members of time, hourly money,
 * expenses and both combined. The client constructor fills the set from the shared data in its
 * index order; the other constructors start empty or with one project. Each total walks the whole
 * list, adds one int per project and hands the sum to a TimeMgmt formatter, so an empty set
 * formats zero.
 */
package com.jalrilia.ttdesk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** collection of ProjectInfo objects */
final class ProjectInfoSet extends ArrayList
{

    /**
     * Orders by project, then client, through Utils. Any pair where either side isn't a
     * ProjectInfo compares as equal.
     */
    private static class NameComparator implements Comparator 
    {
        public int compare(Object projOne, Object projTwo) 
        {
            if (   (projOne instanceof ProjectInfo)
                 && 
                   (projTwo instanceof ProjectInfo) )
            {
                return Utils.compareByProjThenClient(
                            (ProjectInfo)projOne,
                            (ProjectInfo)projTwo,
                            true);
            }
            return 0;
        }
    }    
    
    
    /**
     * Orders by begin date through Utils.dateCompare, with the same equal result when either
     * element isn't a ProjectInfo.
     */
    private static class DateComparator implements Comparator 
    {
        public int compare(Object projOne, Object projTwo) 
        {
            if (   (projOne instanceof ProjectInfo)
                && 
                   (projTwo instanceof ProjectInfo) )
            {
                return Utils.dateCompare(
                    ((ProjectInfo)projOne).getBeginDate(),
                    ((ProjectInfo)projTwo).getBeginDate(),
                    true, false);
            }
            return 0;
        }
    }
    
    /**
     * One comparator instance per set, reused by every sort.
     */
    private NameComparator nameComparator = new NameComparator();
    private DateComparator dateComparator = new DateComparator();


    ProjectInfoSet()
    {
    }

    
    ProjectInfoSet(ProjectInfo projInfo)
    {
        add(projInfo);
    }


    /**
     * Collects the projects whose client equals clientInfo by walking the data by index, so they
     * keep the data's order until sorted.
     */
    ProjectInfoSet(ClientInfo clientInfo, TimeTrackerData ttData)
    {
        for (int idx = 0; idx < ttData.getNumProjects(); idx++)
        {
            ProjectInfo projInfo = ttData.getProjectInfo(idx);
            if (projInfo.getClientInfo().equals(clientInfo))
                add(projInfo);
        }
    }


    void sortByProjectName()
    {
        // Collections.sort is stable, so projects that compare equal keep their previous relative
        // order.
        Collections.sort(this, nameComparator);
    }


    void sortByProjectDate()
    {
        Collections.sort(this, dateComparator);
    }


    /** returns the first ProjectInfo in the set */
    ProjectInfo getFirstProject()
    {
        // Returns null for an empty set, which toString checks for.
        if (size() > 0)
            return ((ProjectInfo)get(0));
        else
            return null;
    }


    /** returns true if a project with the same id is in this collection */
    boolean contains(final ProjectInfo projInfo_p)
    {
        // Matches on project id with ==, so a different object with the same id counts as present.
        // This overload is chosen only when the argument's static type is ProjectInfo; a call
        // through an Object reference reaches ArrayList.contains, which uses equals instead.
        for (int projIdx = 0; projIdx < size(); projIdx++)
        {
            ProjectInfo projInfo = (ProjectInfo)get(projIdx);
            if (projInfo.getProjectId() == projInfo_p.getProjectId())
                return true;
        }
        return false;
    }


    boolean isBeingTimed()
    {
        for (int projIdx = 0; projIdx < size(); projIdx++)
        {
            ProjectInfo projInfo = (ProjectInfo)get(projIdx);
            // Returns at the first timed project, so an empty set is never being timed.
            if (projInfo.isBeingTimed())
                return true;
        }
        return false;
    }    
    

    String getBilledTimeStr(boolean padLeft)
    {
        int billedTime = 0;
        for (int projIdx = 0; projIdx < size(); projIdx++)
        {
            ProjectInfo projInfo = (ProjectInfo)get(projIdx);
            // Each project's billed time is summed into an int and formatted once at the end.
            // getUnbilledTimeStr does the same with unbilled time.
            billedTime += projInfo.getBilledTime(true);
        }
        return TimeMgmt.secondsToTimeStr(billedTime, true, padLeft);
    }


    String getUnbilledTimeStr(boolean padLeft)
    {
        int unbilledTime = 0;
        for (int projIdx = 0; projIdx < size(); projIdx++)
        {
            ProjectInfo projInfo = (ProjectInfo)get(projIdx);
            unbilledTime += projInfo.getUnbilledTime(true);
        }
        return TimeMgmt.secondsToTimeStr(unbilledTime, true, padLeft);
    }

    String getBilledHourlyMoneyStr()
    {
        int billedMoney = 0;
        for (int projIdx = 0; projIdx < size(); projIdx++)
        {
            ProjectInfo projInfo = (ProjectInfo)get(projIdx);
            // The first flag is false here and true in the combined totals below. That flag alone
            // separates the hourly sums from the combined sums.
            billedMoney += projInfo.getBilledMoney(false, true);
        }
        return TimeMgmt.moneyNumToStr(billedMoney, true);
    }

    String getUnbilledHourlyMoneyStr()
    {
        int unbilledMoney = 0;
        for (int projIdx = 0; projIdx < size(); projIdx++)
        {
            ProjectInfo projInfo = (ProjectInfo)get(projIdx);
            unbilledMoney += projInfo.getUnbilledMoney(false, true);
        }
        return TimeMgmt.moneyNumToStr(unbilledMoney, true);
    }

    String getBilledExpenseMoneyStr()
    {
        int billedMoney = 0;
        for (int projIdx = 0; projIdx < size(); projIdx++)
        {
            ProjectInfo projInfo = (ProjectInfo)get(projIdx);
            // Expenses come from their own getters, which take no flags.
            billedMoney += projInfo.getBilledExpenses();
        }
        return TimeMgmt.moneyNumToStr(billedMoney, true);
    }


    String getUnbilledExpenseMoneyStr()
    {
        int unbilledMoney = 0;
        for (int projIdx = 0; projIdx < size(); projIdx++)
        {
            ProjectInfo projInfo = (ProjectInfo)get(projIdx);
            unbilledMoney += projInfo.getUnbilledExpenses();
        }
        return TimeMgmt.moneyNumToStr(unbilledMoney, true);
    }


    String getBilledCombinedMoneyStr()
    {
        int billedMoney = 0;
        for (int projIdx = 0; projIdx < size(); projIdx++)
        {
            ProjectInfo projInfo = (ProjectInfo)get(projIdx);
            billedMoney += projInfo.getBilledMoney(true, true);
        }
        return TimeMgmt.moneyNumToStr(billedMoney, true);
    }

    String getUnbilledCombinedMoneyStr()
    {
        int unbilledMoney = 0;
        for (int projIdx = 0; projIdx < size(); projIdx++)
        {
            ProjectInfo projInfo = (ProjectInfo)get(projIdx);
            unbilledMoney += projInfo.getUnbilledMoney(true, true);
        }
        return TimeMgmt.moneyNumToStr(unbilledMoney, true);
    }

    /** returns the name of the first project, or "?" if the set is empty. */
    public String toString()
    {
        // Labels the set by its first project, so sort first to control which project that is.
        ProjectInfo projInfo = getFirstProject();
        if (projInfo != null)
            return projInfo.getProjectName();
        else
            return "?";
    }

}

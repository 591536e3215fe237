/*
 * Builds a read-only, sortable table of per-project time, money and expense totals for the
 * projects that pass a client, project-set and owner filter, and keeps grand totals alongside it.
 * makeSummary sets a date window and calls localMakeSummary, which sums each matching project into
 * a ProjectTotals slot through sumThisProject and then sorts. Sorting reorders only sortedIndexes,
 * which maps each display row to a slot, so getValueAt and getTextColorAt read through that map
 * while projectTotals stays in summing order. saveRow and getIndexOfSavedRow let a caller remember
 * a project across a rebuild or re-sort and find its new row.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.table.AbstractTableModel;

final class SummaryTableModel extends AbstractTableModel
{
   /**
    * Accumulates one project's totals. projInfo stays null until localMakeSummary keeps the slot
    * for a project that had something to sum.
    */
   private static class ProjectTotals
   {
      ProjectInfo projInfo       = null;
      int         totalTimes     = 0;
      int         billedTimes    = 0;
      int         unbilledTimes  = 0;
      int         nonbillableTimes  = 0;
      int         totalMoney     = 0;
      int         billedMoney    = 0;
      int         unbilledMoney  = 0;
      int         totalExpenses  = 0;
      int         billedExpenses = 0;
      int         unbilledExpenses = 0;

      ProjectTotals()
      {
         super();
      }

      /**
       * Matches by project rather than by identity, so a row saved before a rebuild still finds
       * the freshly made totals for the same project. Returns false when either side has no
       * project.
       */
      boolean equals(ProjectTotals projectTotals_p)
      {
         if (projectTotals_p == null || projInfo == null)
            return false;
         return projInfo.equals(projectTotals_p.projInfo);
      }
   }

// These should be in the order in which they are shown by default (ie,
// unless the user moves a column).
   static final int PROJ_COL   = 0;
   static final int CLNT_COL   = 1;
   static final int TOTL_COL   = 2;
   static final int BILD_COL   = 3;
   static final int UNBL_COL   = 4;
   static final int RATE_COL   = 5;
   static final int MTOTL_COL  = 6;
   static final int MBILD_COL  = 7;
   static final int MUNBL_COL  = 8;
   static final int XTOTL_COL  = 9;
   static final int XBILD_COL  = 10;
   static final int XUNBL_COL  = 11;
   /**
    * With the owner column hidden, getColumnCount reports 12 columns with indices 0 to 11, so
    * OWNR_COL is the first index past them and appears only when the count rises to 13.
    */
   static final int OWNR_COL   = 12;
   static final int NONBLBL_COL = 13;

   static final int NUM_COLUMNS_WITHOUT_OWNER = 12; // number of columns shown when the owner column is hidden
   static final int NUM_COLUMNS_WITH_OWNER = 13; // number of columns shown when the owner column is shown

   private TimeTrackerData   ttData            = null;
   /**
    * Column titles, the currency symbol, the owner-column flag and the persisted sort choice are
    * all read from or written to this shared object.
    */
   private TimeTrackerProperties ttProps           = null;
   /**
    * This is the key and direction that quickSort and comparesLess use. sortByColumn sets them
    * together with their persisted copies in ttProps.
    */
   private int               sortColumn        = PROJ_COL;
   private boolean           sortAscending     = true;
   /**
    * Entry r is the projectTotals index shown at table row r. After a summary is built, its length
    * equals numProjectsInSummary.
    */
   private int               sortedIndexes[]   = null;
   /**
    * Only the first numProjectsInSummary slots of projectTotals hold included projects; any later
    * slots stay empty.
    */
   private int               numProjectsInSummary = 0;

   /**
    * These are grand totals over the included projects for the current date window. Time values
    * are formatted with secondsToTimeStr and money with moneyNumToStr. Time money and expense
    * money are kept apart here, unlike a row's totalMoney.
    */
   private int               sTotalTime        = 0;
   private int               sBilledTime       = 0;
   private int               sUnbilledTime     = 0;
   private int               sNonbillableTime  = 0;
   private int               sTotalExpenseMoney   = 0;
   private int               sBilledExpenseMoney  = 0;
   private int               sUnbilledExpenseMoney= 0;
   private int               sTotalMoney          = 0;
   private int               sBilledMoney         = 0;
   private int               sUnbilledMoney       = 0;
   /**
    * Window bounds are in epoch milliseconds: an instance or expense counts when its time is at
    * least sLoDate and below sHiDate.
    */
   private long              sLoDate           = 0;
   private long              sHiDate           = 0;

   private ProjectTotals     projectTotals[]= null;
   /**
    * Holds the totals object of a remembered row, matched later by its project.
    */
   private ProjectTotals     savedDisplayRow = null;

// constructors
// ------------

   SummaryTableModel(TimeTrackerData ttData_p)
   {
      super();
      ttData = ttData_p;
      // Keeps the properties object itself, so titles and the owner-column flag are read at query
      // time rather than copied here.
      ttProps = ttData.getProperties();
   }

// getters and setters

   void saveRow(int rowToSave)
   {
      // An out-of-range row, such as -1 for no selection, clears the saved row, so
      // getIndexOfSavedRow then returns -1.
      if (rowToSave >= 0 && rowToSave < numProjectsInSummary)
         savedDisplayRow = projectTotals[sortedIndexes[rowToSave]];
      else
         savedDisplayRow = null;
   }

   int getIndexOfSavedRow()
   {
      if (savedDisplayRow == null)
         return -1;

      // Searches linearly in display order, so the result is the row where the project sits now
      // after any re-sort. If the project is no longer in the summary, the loop ends and returns
      // -1.
      for (int idx = 0; idx < numProjectsInSummary; ++idx)
      {
         if (savedDisplayRow.equals(projectTotals[sortedIndexes[idx]]))
            return idx;
      }
      return -1; // shouldn't ever get here.
   }

   void showOwnerColChanged()
   {
      // A structure change makes the table call getColumnCount again, which reads the owner-column
      // flag, so the owner column appears or disappears.
      super.fireTableStructureChanged();
   }

   public boolean isCellEditable(int rowIndex, int columnIndex)
   {
      return false;
   }

   public int getRowCount()
   {
      return numProjectsInSummary;
   }

   public Class getColumnClass(int columnIndex)
   {
      // Every value from getValueAt, including times and money, is a preformatted string.
      return String.class;
   }

   public int getColumnCount()
   {
      if (ttProps.isOwnerColumnShown())
         return NUM_COLUMNS_WITH_OWNER;
      else
         return NUM_COLUMNS_WITHOUT_OWNER;
   }

   public String getColumnName(int column)
   {
      switch(column)
      {
          case PROJ_COL:  return ttProps.projMoniker;
          case CLNT_COL:  return ttProps.clntMoniker;
          case TOTL_COL:  return "Total Time";
          case BILD_COL:  return "Billed Time";
          case UNBL_COL:  return "Unbilled Time";
          case RATE_COL:  return "Rate";
          case MTOTL_COL: return "Total " + ttProps.currencySymbol;
          case MBILD_COL: return "Billed " + ttProps.currencySymbol;
          case MUNBL_COL: return "Unbilled " + ttProps.currencySymbol;
          case XTOTL_COL: return "Total Expenses";
          case XBILD_COL: return "Billed Expenses";
          case XUNBL_COL: return "Unbilled Expenses";
          case OWNR_COL: return "Owner";
          case NONBLBL_COL: return "Nonbillable Time";
      }
      // This is the fallback title for an index outside the known columns.
      return "??";
   }

   public Object getValueAt(int row, int column)
   {
      // Maps the display row to its totals slot. A row past the summary yields a placeholder
      // instead of an index error.
      if (row >= sortedIndexes.length)
         return "???";
      else
         row = sortedIndexes[row];

      switch (column)
      {
          case PROJ_COL:
             return projectTotals[row].projInfo.getProjectName();
          case CLNT_COL:
             return projectTotals[row].projInfo.getClientName();
          case TOTL_COL:
             return TimeMgmt.secondsToTimeStr(projectTotals[row].totalTimes,true,false);
          case BILD_COL:
             // sumThisProject zeroes billed and unbilled time for flat-rate projects, so these
             // cells show the not-applicable text.
             if (projectTotals[row].projInfo.isFlatRate())
                return ttProps.naString;
             else
                return TimeMgmt.secondsToTimeStr(projectTotals[row].billedTimes,true,false);
          case UNBL_COL:
             if (projectTotals[row].projInfo.isFlatRate())
                return ttProps.naString;
             else
                return TimeMgmt.secondsToTimeStr(projectTotals[row].unbilledTimes,true,false);
          case RATE_COL:
             return projectTotals[row].projInfo.getHourlyRateStr(false);
          case MTOTL_COL:
             // Row money columns include expenses: totalMoney is time money plus any flat fee plus
             // in-window expense money.
             return TimeMgmt.moneyNumToStr(projectTotals[row].totalMoney,true);
          case MBILD_COL:
             return TimeMgmt.moneyNumToStr(projectTotals[row].billedMoney,true);
          case MUNBL_COL:
             return TimeMgmt.moneyNumToStr(projectTotals[row].unbilledMoney,true);
          case XTOTL_COL:
             return TimeMgmt.moneyNumToStr(projectTotals[row].totalExpenses,true);
          case XBILD_COL:
             return TimeMgmt.moneyNumToStr(projectTotals[row].billedExpenses,true);
          case XUNBL_COL:
             return TimeMgmt.moneyNumToStr(projectTotals[row].unbilledExpenses,true);
          case OWNR_COL:
             return projectTotals[row].projInfo.getOwnerName();
          case NONBLBL_COL:
             return TimeMgmt.secondsToTimeStr(projectTotals[row].nonbillableTimes,true,false);
      }
      return "??";
   }

   Color getTextColorAt(int row)
   {
      // Returns no colour for rows outside the summary or before any summary exists. A slot
      // without a project falls back to black.
      if (projectTotals == null || sortedIndexes == null || row < 0 || row >= sortedIndexes.length)
         return null;

      row = sortedIndexes[row];
      if (projectTotals[row].projInfo == null)
         return Color.black;

      return projectTotals[row].projInfo.getTextColor();
   }

   String getTotalTime()
   {
      return TimeMgmt.secondsToTimeStr(sTotalTime,true,false);
   }

   String getTotalTimeMoney()
   {
      return TimeMgmt.moneyNumToStr(sTotalMoney,true);
   }

   String getTotalMoney()
   {
      // The grand totals keep time money and expense money apart, so they are combined here; for
      // example, 1500 of time money and 250 of expenses give 1750. The billed and unbilled
      // combined getters below add the same two parts.
      return TimeMgmt.moneyNumToStr(sTotalMoney+sTotalExpenseMoney,true);
   }

   String getBilledTime()
   {
      return TimeMgmt.secondsToTimeStr(sBilledTime,true,false);
   }

   String getBilledTimeMoney()
   {
      return TimeMgmt.moneyNumToStr(sBilledMoney,true);
   }

   String getBilledMoney()
   {
      return TimeMgmt.moneyNumToStr(sBilledMoney+sBilledExpenseMoney,true);
   }

   String getUnbilledTime()
   {
      return TimeMgmt.secondsToTimeStr(sUnbilledTime,true,false);
   }

   String getUnbilledTimeMoney()
   {
      return TimeMgmt.moneyNumToStr(sUnbilledMoney,true);
   }

   String getUnbilledMoney()
   {
      return TimeMgmt.moneyNumToStr(sUnbilledMoney+sUnbilledExpenseMoney,true);
   }

   String getNonbillableTime()
   {
      return TimeMgmt.secondsToTimeStr(sNonbillableTime,true,false);
   }

   String getTotalExpenseMoney()
   {
      return TimeMgmt.moneyNumToStr(sTotalExpenseMoney,true);
   }

   String getBilledExpenseMoney()
   {
      return TimeMgmt.moneyNumToStr(sBilledExpenseMoney,true);
   }

   String getUnbilledExpenseMoney()
   {
      return TimeMgmt.moneyNumToStr(sUnbilledExpenseMoney,true);
   }

   /**
    * Adds one project's flat fee, in-window work instances and in-window expense items into slot
    * projIdx and into the grand totals. It returns true if any of those contributed. A false
    * result means nothing was added, so the slot is still all zero and localMakeSummary can reuse
    * it for the next project.
    */
   private boolean sumThisProject(ProjectInfo projInfo,
                                  int         projIdx)
   {
      boolean gotOne = false;
// if this is a flat rate project, add its flat fee to the total and to
// either the billed or unbilled total (and to the overall totals).
      if (projInfo.isFlatRate())
      {
         // For flat-rate projects the hourly-rate value holds the fee. It is added once per
         // summary whatever the date window.
         sTotalMoney += projInfo.getHourlyRate();
         projectTotals[projIdx].totalMoney += projInfo.getHourlyRate();

         if (projInfo.isFlatRateBilled())
         {
            sBilledMoney += projInfo.getHourlyRate();
            projectTotals[projIdx].billedMoney += projInfo.getHourlyRate();
         }
         else
         {
            sUnbilledMoney += projInfo.getHourlyRate();
            projectTotals[projIdx].unbilledMoney += projInfo.getHourlyRate();
         }
         gotOne = true;
      }

// now step through the instances within the summary dates and add up
// their time and money.
      Enumeration instances = projInfo.getInstances();
      while (instances.hasMoreElements())
      {
         InstElement instance = (InstElement)instances.nextElement();

         // The start time decides membership, so an instance starting inside the window counts in
         // full even if it runs past sHiDate.
         if ((instance.getStartTime().getTime() >= sLoDate) &&
             (instance.getStartTime().getTime() < sHiDate))
         {
            gotOne = true;
            int duration = instance.getRoundedDuration();

            projectTotals[projIdx].totalTimes += duration;
            sTotalTime += duration;

            // Money reaches the total before the billing-state checks. Money of a nonbillable
            // instance, or of one in none of the three states, therefore counts in totalMoney but
            // not in billed or unbilled money.
            projectTotals[projIdx].totalMoney += instance.getMoney();
            sTotalMoney += instance.getMoney();

            if (projInfo.isFlatRate())
            {
// don't accumulate billed/unbilled time for flat rate projects.
               duration = 0;
            }

            // States are tested in the order unbilled, billed, nonbillable, and the first match
            // wins; nonbillable adds time only. For flat-rate projects the duration is zero here,
            // so only money moves into a bucket, while totalTimes already holds the full time.
            if (instance.isUnbilled())
            {
               projectTotals[projIdx].unbilledTimes += duration;
               projectTotals[projIdx].unbilledMoney += instance.getMoney();
               sUnbilledTime += duration;
               sUnbilledMoney += instance.getMoney();
            }
            else if (instance.isBilled())
            {
               projectTotals[projIdx].billedTimes += duration;
               projectTotals[projIdx].billedMoney += instance.getMoney();
               sBilledTime += duration;
               sBilledMoney += instance.getMoney();
            }
            else if (instance.isNonbillable())
            {
               projectTotals[projIdx].nonbillableTimes += duration;
               sNonbillableTime += duration;
            }
         } // instance is within summary dates
      } // while there are still more instances

// now go through the expense items for this project and sum them up as well
      for (int idx = 0; idx < projInfo.getNumExpenseItems(); ++idx)
      {
         // An expense item counts only in the totals if it is neither unbilled nor billed.
         ExpenseItem item = projInfo.getExpenseItem(idx);
         if ((item.getDate().getTime() >= sLoDate) &&
             (item.getDate().getTime() < sHiDate))
         {
            gotOne = true;
            // Expense money goes into the row's totalMoney too, but its grand total is
            // sTotalExpenseMoney, not sTotalMoney.
            projectTotals[projIdx].totalMoney += item.getMoney();
            projectTotals[projIdx].totalExpenses += item.getMoney();
            sTotalExpenseMoney += item.getMoney();

            if (item.isUnbilled())
            {
               projectTotals[projIdx].unbilledMoney += item.getMoney();
               projectTotals[projIdx].unbilledExpenses += item.getMoney();
               sUnbilledExpenseMoney += item.getMoney();
            }
            else if (item.isBilled())
            {
               projectTotals[projIdx].billedMoney += item.getMoney();
               projectTotals[projIdx].billedExpenses += item.getMoney();
               sBilledExpenseMoney += item.getMoney();
            }
         } // expense item is within summary dates
      } // for all expense items

      return gotOne;
   } // sumThisProject


   void makeSummary(int              clientId,
                    ProjectInfoSet   projInfoSet,
                    String           ownerName)
   {
      // A window from 0 to Long.MAX_VALUE admits every item with a non-negative time, so the
      // summary covers all dates.
      sLoDate   = 0;
      sHiDate   = Long.MAX_VALUE;

      localMakeSummary(clientId, projInfoSet, ownerName);
   }

   void makeSummary(Date             loDate,
                    Date             hiDate,
                    int              clientId,
                    ProjectInfoSet   projInfoSet,
                    String           ownerName)
   {
      sLoDate   = loDate.getTime();
      // Adds one day less a millisecond so that hiDate's day is included. With hiDate at midnight,
      // an item at 23:59 that day is below sHiDate, while one at the next midnight is not.
      sHiDate   = hiDate.getTime() + 86399999;

      localMakeSummary(clientId, projInfoSet, ownerName);
   }

   /**
    * Rebuilds all summary state from the current project data: it resets the grand totals, makes
    * fresh slots, filters and sums each project, rebuilds the display map and sorts by the
    * persisted column and direction. sLoDate and sHiDate must already be set, as both makeSummary
    * overloads do before calling here.
    */
   private void localMakeSummary(int              clientId,
                                 ProjectInfoSet   projInfoSet,
                                 String           ownerName)
   {
      // With no data, this returns before touching anything, so any previous summary stays in
      // place.
      if (ttData == null || ttData.getProjectData() == null)
         return;

      sTotalTime           = 0;
      sBilledTime          = 0;
      sUnbilledTime        = 0;
      sNonbillableTime     = 0;
      sTotalMoney          = 0;
      sBilledMoney         = 0;
      sUnbilledMoney       = 0;
      sTotalExpenseMoney   = 0;
      sBilledExpenseMoney  = 0;
      sUnbilledExpenseMoney= 0;

      ProjectData    projData     = ttData.getProjectData();
      int            numProjects  = projData.getNumProjects();

      // The array is sized for every project, though only included ones are filled. Fresh objects
      // keep totals from an earlier run out of this one.
      projectTotals = new ProjectTotals[numProjects];
      for (int idx = 0; idx < numProjects; ++idx)
         projectTotals[idx] = new ProjectTotals();

      numProjectsInSummary = 0;

      for (int idx = 0; idx < numProjects; ++idx)
      {
         ProjectInfo projInfo = projData.getProjectAt(idx);

// a client id of -2 means all clients
         if ((clientId != -2 &&
              clientId !=projInfo.getClientId()) ||
              (projInfoSet != null && !projInfoSet.contains(projInfo)) ||
              (ownerName != null && !ownerName.equals(projInfo.getOwnerName())))
         {
            continue;
         }

         // numProjectsInSummary is both the next free slot and the count, and it advances only
         // when a project contributed. For example, with projects A, B and C where B has nothing
         // in the window, A fills slot 0 and C fills slot 1.
         if (sumThisProject(projInfo,numProjectsInSummary))
         {
            projectTotals[numProjectsInSummary].projInfo = projInfo;
            ++numProjectsInSummary;
         }
      } // for all projects

      // Sorting starts from identity order, display row r showing slot r.
      sortedIndexes = new int[numProjectsInSummary];
      for (int idx = 0; idx < sortedIndexes.length; ++idx)
         sortedIndexes[idx] = idx;

// Set the "sort by" properties to their proper values.  Then sort by
// those values.
      sortByColumn(ttProps.summarySortColumn,ttProps.summarySortAscending);
   } // localMakeSummary

   /**
    * A summary must have been built first, since this sorts sortedIndexes. The choice is saved
    * into ttProps so the next rebuild sorts the same way. Sorting runs under a wait cursor, which
    * the finally block restores even if sorting throws; the table is then told that all rows
    * changed.
    */
   void sortByColumn(int     column,
                     boolean ascending)
   {
      MainFrame.setWaitCursor();
      try
      {
         ttProps.summarySortColumn = column;
         ttProps.summarySortAscending = ascending;
         sortColumn = column;
         sortAscending = ascending;
         // An empty summary gives an upper bound of -1, so quickSort does nothing.
         quickSort(0,sortedIndexes.length - 1);
         super.fireTableDataChanged();
      }
      finally
      {
         MainFrame.setDefaultCursor();
      }
   }

   /**
    * Reports whether slot one belongs before slot two. The direction is passed into the Utils
    * helpers, so quickSort always puts the "less" entry first whichever way the sort runs. An
    * unknown column yields false for every pair.
    */
   private boolean comparesLess(int sortByColumn,
                                int one,
                                int two)
   {
      ProjectTotals  rowOne    = projectTotals[one];
      ProjectTotals  rowTwo    = projectTotals[two];

      ProjectInfo    projOne = rowOne.projInfo;
      ProjectInfo    projTwo = rowTwo.projInfo;
      int            compareVal;

      switch (sortByColumn)
      {
      case PROJ_COL:
         compareVal = Utils.compareByProjThenClient(projOne,projTwo,sortAscending);
         return compareVal < 0;
      case CLNT_COL:
         compareVal = Utils.compareByClientThenProj(projOne,projTwo,sortAscending);
         return compareVal < 0;
      case TOTL_COL:
         return Utils.compareIntegers(rowOne.totalTimes,rowTwo.totalTimes,projOne,projTwo,sortAscending);
      case BILD_COL:
         return Utils.compareIntegers(rowOne.billedTimes,rowTwo.billedTimes,projOne,projTwo,sortAscending);
      case UNBL_COL:
         return Utils.compareIntegers(rowOne.unbilledTimes,rowTwo.unbilledTimes,projOne,projTwo,sortAscending);
      case RATE_COL:
         // Rate sorts by the project's hourly-rate value, which for flat-rate projects is the fee.
         return Utils.compareIntegers(projOne.getHourlyRate(),projTwo.getHourlyRate(),projOne,projTwo,sortAscending);
      case MTOTL_COL:
         return Utils.compareIntegers(rowOne.totalMoney,rowTwo.totalMoney,projOne,projTwo,sortAscending);
      case MBILD_COL:
         return Utils.compareIntegers(rowOne.billedMoney,rowTwo.billedMoney,projOne,projTwo,sortAscending);
      case MUNBL_COL:
         return Utils.compareIntegers(rowOne.unbilledMoney,rowTwo.unbilledMoney,projOne,projTwo,sortAscending);
      case XTOTL_COL:
         return Utils.compareIntegers(rowOne.totalExpenses,rowTwo.totalExpenses,projOne,projTwo,sortAscending);
      case XBILD_COL:
         return Utils.compareIntegers(rowOne.billedExpenses,rowTwo.billedExpenses,projOne,projTwo,sortAscending);
      case XUNBL_COL:
         return Utils.compareIntegers(rowOne.unbilledExpenses,rowTwo.unbilledExpenses,projOne,projTwo,sortAscending);
      case OWNR_COL:
         compareVal = Utils.stringCompare(projOne.getOwnerName(),projTwo.getOwnerName(),sortAscending);
         // Equal owners fall back to project-then-client order.
         if (compareVal == 0)
            compareVal = Utils.compareByProjThenClient(projOne,projTwo,sortAscending);
         return compareVal < 0;
      case NONBLBL_COL:
         return Utils.compareIntegers(rowOne.nonbillableTimes,rowTwo.nonbillableTimes,projOne,projTwo,sortAscending);
      default:
         return false;
      }
   } // comparesLess

   private void quickSortSwap(int idx,int odx)
   {
      int temp = sortedIndexes[idx];
      sortedIndexes[idx] = sortedIndexes[odx];
      sortedIndexes[odx] = temp;
   }

   /**
    * Sorts sortedIndexes between lower and upper inclusive. The middle entry is swapped to lower
    * and used as the pivot. Each entry that compares less than the pivot is moved to the run just
    * after lower, whose end is m, and both sides are then sorted recursively.
    */
   private void quickSort(int lower, int upper)
   {
      int i;
      int m;

      if (lower < upper)
      {
          quickSortSwap(lower, (int)(upper+lower) / 2);
          // The pivot holds a slot number, not a position, so it stays valid while entries around
          // it are swapped.
          int pivot = sortedIndexes[lower];
          m = lower;
          for (i = lower + 1; i <= upper; i++)
          {
              if (comparesLess(sortColumn,sortedIndexes[i],pivot))
              {
                  m += 1;
                  quickSortSwap(m,i);
              }
          }
          // Puts the pivot between the smaller entries and the rest. It is then in its final place
          // and is left out of both recursive calls.
          quickSortSwap(lower,m);
          quickSort(lower,m-1);
          quickSort(m+1,upper);
      }
   } // quickSort

}

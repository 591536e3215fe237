/*
 * Static helpers for the desk app: they build preset print objects, compare dates, strings and
 * projects for sorting, pad, truncate and pluralise text, format colours as hex, encode text for
 * files, and build Swing borders. The project comparisons chain into each other: project name
 * first, then client name, then a date with its time dropped. The class holds no mutable state,
 * and the printer settings are read from TimeTrackerProperties on each call.
 */
package com.jalrilia.ttdesk;

import com.app.print.ScaledComponentPanel;
import com.app.print.PrintPreview;
import com.app.print.TablePrinter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

final class Utils {

/** Creates a printer with the user's header font and half-inch margins. */
   static PrintPreview getPrinter() {
      PrintPreview printer = new PrintPreview("XXX-XXX-XXX-XXX");
      // Printing is set to run in the foreground rather than in the background.
      printer.setPrintInBackground(false);
      printer.resetTextPair();
      printer.clearTextPair();
      printer.setHeaderFonts(TimeTrackerProperties.getInstance().getUserHeaderFont());
      printer.setDefaultFont(TimeTrackerProperties.getInstance().getUserHeaderFont());
      printer.setIntPair(0);
      printer.setIntPairOther(0);
      printer.setDoubleC(0.5);
      printer.setDoubleA(0.5);
      printer.setDoubleD(0.5);
      printer.setDoubleB(0.5);
      printer.setJobName(TimeTrackerProperties.getInstance().ownerName);
      return printer;
   }

   static ScaledComponentPanel getPanelPrinter(Component comp) {
      ScaledComponentPanel panelPrinter = new ScaledComponentPanel(comp);
      panelPrinter.fitToPages(1, 0); // Limit the output to one page across so the
                                          // content gets scaled to fit.
      return panelPrinter;
   }

   /** See comment in getPanelPrinter. */
   static TablePrinter getTablePrinter(JTable jTable) {
      TablePrinter tablePrinter = new TablePrinter(jTable);
      tablePrinter.fitToPages(1, 0); // see comment in getPanelPrinter
      return tablePrinter;
   }

   /** Used for making additive plural nouns. */
   static String makePlural(String str) {
      if (str.toLowerCase().endsWith("s")) return str + "es";
      return str + "s";
   }

   /** Null-friendly date comparison */
   static int dateCompare(Date one, Date two, boolean sortAscending, boolean useJustDate) {
      // A null date sorts after a non-null date when sorting ascending and before it when sorting
      // descending; two nulls compare equal.
      int loVal = sortAscending ? -1 : 1;
      int hiVal = sortAscending ? 1 : -1;
      if (one == null && two == null) return 0;
      if (one == null) return hiVal;
      if (two == null) return loVal;
      // When only the date matters, both values pass through TimeMgmt.dateToJustDate, so two times
      // on the same day return 0.
      if (useJustDate) {
         one = TimeMgmt.dateToJustDate(one);
         two = TimeMgmt.dateToJustDate(two);
      }
      if (one.before(two)) return loVal;
      if (one.after(two)) return hiVal;
      return 0;
   }

   /**
    * Compares ignoring case; descending order swaps the operands rather than negating the result.
    * A null argument throws NullPointerException.
    */
   static int stringCompare(String one, String two, boolean sortAscending) {
      if (sortAscending) return one.toLowerCase().compareTo(two.toLowerCase());
      return two.toLowerCase().compareTo(one.toLowerCase());
   }

   /** Case-insensitive comparison of client names */
   static int clientNameCompare(String one, String two, boolean sortAscending) {
      String onelc = one.toLowerCase();
      String twolc = two.toLowerCase();
      int retval;
      if (sortAscending) retval = onelc.compareTo(twolc);
      else retval = twolc.compareTo(onelc);
      return retval;
   }

   /*
    * The boolean methods below return true if the first project compares as less
    */

   static boolean comparesLessByDone(ProjectInfo projOne, ProjectInfo projTwo, boolean sortAscending) {
      int compareVal = 0;
      if (projOne.isDone() && projTwo.isDone()) {
         compareVal = dateCompare(projOne.getEndDate(), projTwo.getEndDate(), sortAscending, false);
         if (compareVal == 0) {
            return compareByProjThenClientThenDates(projOne, projTwo, projOne.getBeginDate(), projTwo.getBeginDate(), sortAscending) < 0;
         } 
         return compareVal < 0;
      } else if (projOne.isDone() == projTwo.isDone()) {
         return compareByProjThenClientThenDates(projOne, projTwo, projOne.getBeginDate(), projTwo.getBeginDate(), sortAscending) < 0;
      } else if (sortAscending) return projTwo.isDone();
      return projOne.isDone();
   }

   /**
    * Returns true when the first project sorts first: by the two integers when they differ,
    * otherwise by project name, client name and begin date.
    */
   static boolean compareIntegers(int intOne, int intTwo, ProjectInfo projOne, ProjectInfo projTwo,
                                  boolean sortAscending) {
      if (intOne == intTwo) {
         int compareVal = compareByProjThenClient(projOne, projTwo, sortAscending);
         return compareVal < 0;
      } else if (sortAscending) return intOne < intTwo;
      return intTwo < intOne;
   }

   static int compareByProjThenClient(ProjectInfo projOne, ProjectInfo projTwo, boolean sortAscending) {
      return compareByProjThenClientThenDates(projOne, projTwo, projOne.getBeginDate(),
                                              projTwo.getBeginDate(), sortAscending);
   }

   /**
    * The dates are passed in separately so callers can choose which date breaks a tie on both
    * names; they are compared by day only.
    */
   static int compareByProjThenClientThenDates(ProjectInfo projOne, ProjectInfo projTwo, Date dateOne,
                                               Date dateTwo, boolean sortAscending) {
      int compareVal = stringCompare(projOne.getProjectName(), projTwo.getProjectName(), sortAscending);
      if (compareVal == 0) {
         compareVal = clientNameCompare(projOne.getClientNameForCompare(), projTwo.getClientNameForCompare(),
                                        sortAscending);
         if (compareVal == 0) {
            // If we are here, then project and client are the same, so we will sort by date.
            compareVal = dateCompare(dateOne, dateTwo, sortAscending, true);
         }
      }
      return compareVal;
   }

   /**
    * Unlike the project-first order, equal client and project names end the comparison with 0,
    * because no date tiebreak is applied.
    */
   static int compareByClientThenProj(ProjectInfo projOne, ProjectInfo projTwo, boolean sortAscending) {
      int compareVal = clientNameCompare(projOne.getClientNameForCompare(), projTwo.getClientNameForCompare(),
                                         sortAscending);
      if (compareVal == 0) {
         compareVal = stringCompare(projOne.getProjectName(), projTwo.getProjectName(), sortAscending);
      }
      return compareVal;
   }

   /** Pad out a string with spaces */
   static String blankPad(String str, int padLen) {
      if (str == null) str = "";
      StringBuffer sb = new StringBuffer(padLen);
      sb.append(str);
      for (int i = str.length(); i <= padLen; i++)
         sb.append(' ');
      return sb.toString();
   }

   /**
    * The ellipsis is added after maxLen characters, so "abcdef" with maxLen 4 becomes "abcd...",
    * which is 7 characters.
    */
   static String maybeTruncate(String str, int maxLen) {
      if (str.length() <= maxLen) return str;
      return str.substring(0, maxLen) + "...";
   }

   /**
    * Gives two lowercase hex digits per channel with no '#' sign, so Color(255, 128, 0) gives
    * "ff8000"; a null colour falls back to black.
    */
   static String getColorHexString(Color color) {
      if (color == null) return "000000";
      return String.format("%02x%02x%02x", color.getRed(), color.getGreen(), color.getBlue());
   }

   static final String ENCODING = "UTF-8";

   /**
    * Encodes a string for writing to a file and catches the UnsupportedEncodingException.
    * Null or empty strings are written as "+", which decodes to a blank.
    */
   static String encodeForFile(String str) {
      if (str == null || str.length() == 0) return "+";
      try {
         // If the UTF-8 encoding is not supported, the error is logged and the raw string is
         // written instead.
         return UrlEncoder.encode(str, ENCODING);
      } catch (UnsupportedEncodingException exp) {
         InerTrak.logMajorError(exp, "IT.eFF");
         return str;
      }
   }

   static String decodeFromFile(String str) {
      // A null value decodes to a single space. If decoding fails, the error is logged and the
      // input is returned as it is.
      if (str == null) return " ";
      try {
         return UrlDecoder.decode(str, ENCODING);
      } catch (UnsupportedEncodingException exp) {
         InerTrak.logMajorError(exp, "IT.dFF");
         return str;
      }
   }

/**
		Helpers for creating titled and untitled borders, optionally with fonts and margins.
*/

static TitledBorder newTitledBorder(String title)
{
    // The title is drawn on an etched line.
    return new TitledBorder(new EtchedBorder(), title);
}

static TitledBorder newTitledBorder(String title, Font font)
{
    TitledBorder titledBorder = newTitledBorder(title);
    
    titledBorder.setTitleFont(font);
    
    return titledBorder;
}

static Border newTitledBorder(String title, int top, int left, int bottom, int right)
  /**
		NOTE -> margins are given in top, left, bottom, right order
	*/
	{
    // CompoundBorder puts its first border outside, so the empty margins lie between the etched
    // title line and the content.
    return new CompoundBorder(newTitledBorder(title), new EmptyBorder(top, left, bottom, right));
  }

static Border newTitledBorder(String title, int top, int left, int bottom, int right, Font font)
  /**
		NOTE -> margins are given in top, left, bottom, right order
	*/
	{
    // Same as the font-less margin version, except that the title font is set before the
    // TitledBorder is wrapped.
    TitledBorder titledBorder = newTitledBorder(title);
    
    titledBorder.setTitleFont(font);
    
    return new CompoundBorder( titledBorder, new EmptyBorder(top, left, bottom, right));
  }

static Border newUntitledBorder()
{
    return new EtchedBorder();
}

static Border newUntitledBorder(int top, int left, int bottom, int right)
  /** 
		NOTE -> margins are given in top, left, bottom, right order
	*/
	{
    // The etched line stays on the outside, and the margins are added inside it.
    return new CompoundBorder( newUntitledBorder(), new EmptyBorder(top, left, bottom, right) );
}

}

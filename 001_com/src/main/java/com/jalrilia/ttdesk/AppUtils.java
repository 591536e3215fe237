/*
 * Static helpers shared by the desktop UI: a print-preview factory configured from the user's
 * properties, wrappers that prepare a component or table for printing, task ordering, string
 * padding and truncation, color-to-hex conversion, UTF-8 URL encoding and decoding, and border
 * builders. The task ordering forms a chain: isBefore and lessThanWithTieBreak call compareTasks
 * or compareTasksFull, which compare project name, then client name, then a date, through
 * compareStrings, compareStringsIgnoreCase and compareDates. Every comparator folds the sort
 * direction into its sign, so callers use the result as is and never reverse it again.
 */
package com.jalrilia.ttdesk;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import com.app.print.PrintPreview;
import com.app.print.ScaledComponentPanel;
import com.app.print.TablePrinter;

import javax.swing.JTable;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

//  shared helpers for printing, sorting, string formatting and borders
final class AppUtils {

    /**
     * Charset name handed to UrlEncoder.encode and UrlDecoder.decode by encodeUrl and
     * encodeFormValue.
     */
    final static String UTF8_NAME = "UTF-8";

    /**
     * Builds a new preview on each call, so settings changed on one instance never carry into the
     * next. The header and default fonts both come from the user's header font, and the job name
     * is the owner name from the shared properties.
     */
    static PrintPreview createFormatter()  {

        PrintPreview tFormatter = new PrintPreview("YOUR-LICENSE-KEY");

        // Printing runs on the calling thread rather than in the background.
        tFormatter.setPrintInBackground(false);
        
        tFormatter.resetTextPair();
        tFormatter.clearTextPair();
        
        tFormatter.setHeaderFonts(TimeTrackerProperties.getInstance().getUserHeaderFont());

        tFormatter.setDefaultFont(TimeTrackerProperties.getInstance().getUserHeaderFont());

        tFormatter.setIntPair(0);
        tFormatter.setIntPairOther(0);
        
        tFormatter.setDoubleC(0.5);
        tFormatter.setDoubleA(0.5);
        tFormatter.setDoubleD(0.5);
        tFormatter.setDoubleB(0.5);
        
        tFormatter.setJobName(TimeTrackerProperties.getInstance().ownerName);

        return tFormatter;
    }

    static ScaledComponentPanel wrapComponent(Component pComp)  {
        ScaledComponentPanel tPanel = new ScaledComponentPanel(pComp);
        tPanel.fitToPages(1, 0);
        return tPanel;
    }

    static TablePrinter wrapTable(JTable pTable)    {
        TablePrinter tPanel = new TablePrinter(pTable);
        tPanel.fitToPages(1, 0);
        return tPanel;
    }

    /**
     * Appends "es" when the word ends in s in either case and "s" otherwise, keeping the original
     * case: "Class" gives "Classes", "BUS" gives "BUSes", "Task" gives "Tasks". A null item throws
     * NullPointerException.
     */
    static String pluralize(String pItem)   {
        if (pItem.toLowerCase().endsWith ( "s"))
        	return new StringBuffer(pItem).append("es").toString();
        else	
        	return new StringBuffer(pItem).append("s").toString();
    }
 
    static int compareDates(Date pDate1, Date pDate2, boolean pAscending, boolean pZeroTimes) {
        // Ascending maps "less" to -1; descending swaps the two signs, so every branch below
        // yields the reversed order with no later negation.
        int tLesser = (pAscending ? -1 : 1);
        int tGreater = (pAscending ? 1 : -1);
        
        // Two missing dates are equal; a single missing date counts as larger than any real date,
        // so it sorts last when ascending and first when descending.
        if (pDate1 == null && pDate2 == null)
            return 0;

        else if (pDate1 == null)
        // if going up, a missing date is bigger
            return tGreater;
        else if (pDate2 == null)
            return tLesser;
        else {
            // With pZeroTimes false the time of day takes part, so two dates on the same day can
            // still differ.
            if (pZeroTimes) {
                // we're not interested in the time
                pDate1 = DateTimeUtil.normalizeIsoDate(pDate1);
                pDate2 = DateTimeUtil.normalizeIsoDate(pDate2);
            }

            if (pDate1.before(pDate2))
                return tLesser;
            else if (pDate1.after(pDate2))
                return tGreater;
            else
                return 0;
        }
    }

    // this compares by toLowerCase, but doesn't change the actual string
    static int compareStrings(String pString1, String pString2, boolean pAscending ) {
        // Descending swaps the arguments instead of negating the result. Null strings throw
        // NullPointerException.
        if (pAscending)
            return pString1.toLowerCase().compareTo(pString2.toLowerCase());
        else
            return pString2.toLowerCase().compareTo(pString1.toLowerCase());
    }
    
    /**
     * Same ordering as compareStrings: both strings are lowercased before compareTo, and
     * descending swaps the arguments. Reassigning the parameters leaves the caller's strings
     * untouched.
     */
    static int compareStringsIgnoreCase(String pString1, String pString2, boolean pAscending ) {
        pString1 = pString1.toLowerCase();
        pString2 = pString2.toLowerCase();
        int tCompareResult;
        if (pAscending)
            tCompareResult = pString1.compareTo(pString2);
        else
            tCompareResult = pString2.compareTo(pString1);

        return tCompareResult;
    }

    
    /**
     * Returns true when the first task should come before the second. Finished tasks are ordered
     * by end date, unfinished ones by name, client and begin date, and a finished task never ties
     * with an unfinished one.
     */
    static boolean isBefore(ProjectInfo pFirstTask, ProjectInfo pSecondTask, boolean pAscending) {
        boolean tLessThan = false;
        
        if (pFirstTask.isDone() && pSecondTask.isDone()) {
	            // End dates keep their time of day here; only when they are exactly equal do name,
	            // client and begin date decide.
	            int tDateComparison = AppUtils.compareDates(pFirstTask.getEndDate(), pSecondTask.getEndDate(), pAscending, false);

	            if (tDateComparison == 0) {
	                Date tFirstDate = pFirstTask.getBeginDate();
	                Date tSecondDate = pSecondTask.getBeginDate();
	                int tCompareResult = compareTasksFull(pFirstTask, pSecondTask, tFirstDate, tSecondDate, pAscending) ;

	                tLessThan  = (tCompareResult < 0);
	            }
            else 
                tLessThan  = (tDateComparison < 0);
            	
        }
        else if (pFirstTask.isDone() != pSecondTask.isDone()) {
		        // Ascending puts unfinished tasks first: the first task is "before" only when the
		        // second is the finished one. For example, ascending with the first unfinished and
		        // the second done gives true. Descending puts finished tasks first.
		        if (pAscending)
		            tLessThan = pSecondTask.isDone();
		        else
		            tLessThan = pFirstTask.isDone();
        }
        else {
            // Neither task is finished, so the begin date is used only as the last tie-break after
            // name and client.
            Date tFirstDate = pFirstTask.getBeginDate();
            Date tSecondDate = pSecondTask.getBeginDate();
        	int tCompareResult = compareTasksFull(pFirstTask, pSecondTask, tFirstDate, tSecondDate,pAscending ) ;

        	tLessThan  = (tCompareResult < 0);
        }

        return tLessThan;
    }
    
    /**
     * Orders two precomputed values in the requested direction: ascending, 3 and 5 gives true,
     * while 5 and 3 gives false. Equal values fall back to compareTasks, so they still get a
     * consistent order by name, client and begin date.
     */
    static boolean lessThanWithTieBreak(int firstValue, int secondValue, ProjectInfo pFirstTask, ProjectInfo pSecondTask, boolean pAscending)   {
        if (firstValue == secondValue)
            return compareTasks(pFirstTask, pSecondTask, pAscending) < 0;

        else if (pAscending)

            return firstValue < secondValue;
        
        else
            return secondValue < firstValue;
    }

    /**
     * Shortcut for compareTasksFull that uses each task's begin date as the final tie-break.
     */
    static int compareTasks(ProjectInfo pFirstTask, ProjectInfo pSecondTask, boolean pAscending)  {
        return compareTasksFull( pFirstTask, pSecondTask,pFirstTask.getBeginDate(), pSecondTask.getBeginDate(), pAscending ) ;
    }

    /**
     * The dates are passed in separately so the caller chooses which date breaks ties; they are
     * compared with times zeroed, so only the day matters at that last step.
     */
    static int compareTasksFull(ProjectInfo pFirstTask, ProjectInfo pSecondTask, Date pFirstDate, Date pSecondDate, boolean pAscending )  {
        String tTaskDisplayLabel1 = pFirstTask.getProjectName();
        String tTaskDisplayLabel2 = pSecondTask.getProjectName();

        int tCompareResult = compareStrings(tTaskDisplayLabel1, tTaskDisplayLabel2, pAscending);

        if (tCompareResult == 0) 	{

        	// if the tasks are equivalent by name check the kind of tasks for equivalency.
        	tTaskDisplayLabel1 = pFirstTask.getClientNameForCompare();
        	tTaskDisplayLabel2 = pSecondTask.getClientNameForCompare();

            // Client names come from getClientNameForCompare and are compared case-insensitively,
            // the same way as project names.
            tCompareResult = compareStringsIgnoreCase(tTaskDisplayLabel1, tTaskDisplayLabel2, pAscending);

            if (tCompareResult == 0 ) {
                //  still equal, so fall back to the dates
                tCompareResult = compareDates(pFirstDate, pSecondDate, pAscending, true);
            }
        }

        return tCompareResult;
    }

    /**
     * Reverses the priority of compareTasksFull: client first, then project name, with no date
     * tie-break, so two tasks with the same client and name compare as 0.
     */
    static int compareByKindAndName(ProjectInfo pFirstTask, ProjectInfo pSecondTask, boolean pAscending )  {
    	String tTaskDisplayLabel1 = pFirstTask.getClientNameForCompare();
    	String tTaskDisplayLabel2 = pSecondTask.getClientNameForCompare();
        int tCompareResult = compareStringsIgnoreCase(tTaskDisplayLabel1, tTaskDisplayLabel2, pAscending);

        if (tCompareResult == 0 ) {
            //  equal by kind, so fall back to the names
        	tTaskDisplayLabel1 = pFirstTask.getProjectName();
        	tTaskDisplayLabel2 = pSecondTask.getProjectName();
            tCompareResult = compareStrings(tTaskDisplayLabel1, tTaskDisplayLabel2, pAscending);
        }

        return tCompareResult;
    }

    /**
     * Pads with spaces until the text holds one more character than pLength: "abc" with pLength 5
     * gives "abc" plus three spaces, six characters. A value of exactly pLength characters still
     * gets one space, a longer value is returned unchanged, and null becomes spaces only.
     */
    static String padRight(String pValue, int pLength) {
        if (pValue == null)
            pValue = "";

        // pLength is only the starting capacity and does not cap the result; a negative pLength
        // throws NegativeArraySizeException.
        StringBuffer tResult = new StringBuffer(pLength);
        tResult.append(pValue);

        for (int tCounter = pValue.length(); tCounter <= pLength; ++tCounter)
            tResult.append(' ');

        return tResult.toString();
    }
  
    /**
     * Strings shorter than pLimit are returned as is. From pLimit characters on, the first pLimit
     * are kept and "..." is appended, so "abcdef" with limit 4 becomes "abcd..." and "abcd" with
     * limit 4 also becomes "abcd...". Null throws NullPointerException.
     */
    static String truncate(String pValue, int pLimit) {
        if (pValue.length() < pLimit)
            return pValue;
        else 
            return new StringBuffer().append(pValue.substring(0, pLimit)).append("...").toString();
    }
    
    //specialized for the java.awt.Color object, also returns a string without leading "#"
    static String toHex(Color pColor)   {
        // A null color yields black's digits rather than failing.
        if (pColor == null)
            return "000000";

        StringBuffer tBuffer = new StringBuffer();
        // The order is red, green, blue, and Integer.toHexString gives lowercase, so Color(10,
        // 200, 255) becomes "0ac8ff".
        tBuffer.append(toHexPair(pColor.getRed()));
        tBuffer.append(toHexPair(pColor.getGreen()));
        tBuffer.append(toHexPair(pColor.getBlue()));

        return tBuffer.toString();
    }

    // two hex digits for one color component
    private static String toHexPair(int pValue)   {
        String tHex = Integer.toHexString(pValue);
        // Color components lie in 0..255, so at most one leading zero is needed: 10 gives "a",
        // padded to "0a".
        return (tHex.length() < 2) ? "0" + tHex : tHex;
    }

    // UTF-8 equivalent to URLEncoder
    static String  encodeUrl(String string) {
        // Null becomes the empty string. If the charset lookup fails, the error is logged and the
        // input is returned unencoded.
        if (string == null)
            return "";

       try {
            return UrlEncoder.encode(string, UTF8_NAME);
        }

       catch (UnsupportedEncodingException uee) {
            InerTrak.logMajorError(uee, "IT.eFF");
            return string;
        }
      }

    // UTF-8 equivalent to URLDecoder
    static String  encodeFormValue(String pValue) {
        // Decodes percent-encoded text with UrlDecoder in UTF-8. Null becomes the empty string,
        // and on a charset failure the error is logged and the value is returned unchanged.
        if (pValue == null)
            return "";

        try {
            return UrlDecoder.decode(pValue, UTF8_NAME);
        }
        catch (UnsupportedEncodingException uee)  {
            InerTrak.logMajorError(uee, "IT.dFF");
            return pValue;
        }
    }

    // border helpers
    static TitledBorder createTitledBorder(String pTitle) {
        return new TitledBorder(new EtchedBorder(), pTitle);
    }

    static TitledBorder createTitledBorderWithFont(String pTitle, Font pFont) {
        TitledBorder tBorder = createTitledBorder(pTitle);
        tBorder.setTitleFont(pFont);
        return tBorder;
    }

    static Border createTitledPaddedBorder(String pTitle, int pTop, int pLeft, int pBottom, int pRight){
        // CompoundBorder draws the titled etched border outside and the empty padding inside, so
        // the insets separate the framed title from the content.
        return new CompoundBorder(createTitledBorder(pTitle), new EmptyBorder(pTop, pLeft, pBottom, pRight));
    }

    static Border createTitledPaddedBorderWithFont(String pTitle, int pTop, int pLeft, int pBottom, int pRight, Font pFont){
        TitledBorder tBorder = createTitledBorder(pTitle);
        tBorder.setTitleFont(pFont);
        return new CompoundBorder(tBorder, new EmptyBorder(pTop, pLeft, pBottom, pRight));
    }

        static Border createEtchedBorder() {
        return new EtchedBorder();
    }

    static Border createPaddedEtchedBorder(int pTop, int pLeft, int pBottom, int pRight){
        // Same layering without a title: the etched line is outside and the padding inside.
        return new CompoundBorder(createEtchedBorder(), new EmptyBorder(pTop, pLeft, pBottom, pRight));
    }
}

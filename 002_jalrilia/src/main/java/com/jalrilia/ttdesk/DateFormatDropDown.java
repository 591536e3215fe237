package com.jalrilia.ttdesk;

import java.util.Date;

import javax.swing.JComboBox;

/**
    Shows a dropdown list of date formats, allowing MM-DD or DD-MM, with 2 or 4 digit years,
    each labelled with an example of the current date.
*/
final class DateFormatDropDown extends JComboBox
{
    private static final int PAD_LEN = 26;
    private static final Date NOW = new Date();
    
    /**
     * Built once when the class loads, so every example shows the date of that moment.
     */
    private static final String [] DATE_FORMAT_LABELS = {
        blankPad("mm/dd/yy ("+TimeMgmt.formatDate(NOW, 12)+")"),
        blankPad("mm/dd/yyyy ("+TimeMgmt.formatDate(NOW, 15)+")"),
        blankPad("dd-MMM-yy ("+TimeMgmt.formatDate(NOW, 11)+")"),
        blankPad("dd-MMM-yyyy ("+TimeMgmt.formatDate(NOW, 14)+")"),
        blankPad("dd.mm.yy ("+TimeMgmt.formatDate(NOW, 13)+")"),
        blankPad("dd.mm.yyyy ("+TimeMgmt.formatDate(NOW, 16)+")")
    };
    // TimeMgmt date format constants, in the order of DATE_FORMAT_LABELS
    private static final int [] FORMAT_INDEX_TO_CONSTANT = {
        12, 15, 11, 14, 13, 16
    };
    
    private static String blankPad(String text) { return Utils.blankPad(text, PAD_LEN); }
    
    DateFormatDropDown() {
        super(DATE_FORMAT_LABELS);
        setEditable(false);
    }
    
    void setSelectedIndexFromFormat(int dateFormat) { setSelectedIndex(formatConstantToIndex(dateFormat)); }
    int getFormatValue() { return FORMAT_INDEX_TO_CONSTANT[getSelectedIndex()]; }
    
    private int formatConstantToIndex(int constant) {
        for (int idx=0; idx < FORMAT_INDEX_TO_CONSTANT.length; ++idx) {
            if (constant == FORMAT_INDEX_TO_CONSTANT[idx]) return idx;
        }
        // An unknown constant selects the first entry, mm/dd/yy.
        return 0;
    }

} // end of DateFormatDropDown

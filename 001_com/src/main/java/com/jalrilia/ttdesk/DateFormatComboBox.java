/*
 * A non-editable drop-down of six date formats, each label padded and showing today's date in that
 * format, mapped to the integer format codes DateTimeUtil accepts. The labels and codes are
 * parallel arrays, so both must change together; setFormatCode and getFormatCode translate between
 * a code and the selected index.
 */
package com.jalrilia.ttdesk;

import java.util.Date;

import javax.swing.JComboBox;

final class DateFormatComboBox
    extends JComboBox {

	private static final int FORMAT_WIDTH = 26;

    /**
     * Captured once when the class loads, so the sample dates in the labels stay the same for the
     * whole run.
     */
    private static final Date today = new Date();
    private static final String[] formatOptions = new String[] {
    	        padLabel("mm/dd/yy (" + DateTimeUtil.formatDateByFormat(today, 12) + ")"),
    	        padLabel("mm/dd/yyyy (" + DateTimeUtil.formatDateByFormat(today, 15) + ")"),
    	        padLabel("dd-MMM-yy (" + DateTimeUtil.formatDateByFormat(today, 11) + ")"),
    	        padLabel("dd-MMM-yyyy (" + DateTimeUtil.formatDateByFormat(today, 14) + ")"),
    	        padLabel("dd.mm.yy (" + DateTimeUtil.formatDateByFormat(today, 13) + ")"),
    	        padLabel("dd.mm.yyyy (" + DateTimeUtil.formatDateByFormat(today, 16) + ")")
            };
    // format codes, in the same order as the labels above
    private static final int[] formatCodes = new int[] {
    	        12, 15,
    	        11, 14,
    	        13, 16
            };

    DateFormatComboBox() {

        super(formatOptions);

        setEditable(false);
    }

    private static String padLabel(String pLabel) {

        return AppUtils.padRight(pLabel, FORMAT_WIDTH);
    }

    void setFormatCode(int pCode) {

    	setSelectedIndex(indexOfCode(pCode));
    }

    int getFormatCode() {

        return formatCodes[getSelectedIndex()];
    }

    private int indexOfCode(int pCode) {

        int tCount = formatCodes.length;

        for (int tIndex = 0;  tIndex < tCount; ++tIndex)
        {
            if (pCode == formatCodes[tIndex])
                return tIndex;
        }

        // Unknown codes fall back to the first entry, code 12.
        return 0;
    }

}

package com.jalrilia.ttdesk;

import java.util.Enumeration;
import java.util.Vector;

/**
 * CSV file exporter.  Generates CSV file as a String
 * using the project list and configuration settings
 * passed in.
 */
final class CsvExporter {
    private static final String dateHeader = "Date";
    private static final String hoursHeader = "Hours";
    private static final String rateHeader = "Rate";
    private static final String totalHeader = "Total";
    private static final String notesHeader = "Notes";
    private static final String billedHeader = "Billed?";
    private static final String totalLabel = "Total:";
    private static final String billedLabel = "Billed:";
    private static final String unbilledLabel = "Unbilled:";
    private static final String yesValue = "yes";
    private static final String noValue = "no";

    private SortedRowList rows = new SortedRowList();
    private CsvRow currentRow;
    private int maxColumns;
    private ProjectList projects;
    private TimeTrackerProperties settings;

    private String projectName;     // current project name
    private String clientName;      // current project/client type label
    private int unbilledHours;      // current project unbilled hours
    private int totalHours;         // current project total hours
    private long rangeStart = 0;    // export date range start
    private long rangeEnd = 0;      // export date range end
    private boolean hasEntries = false; // current project has work and/or expense entries

    /**
     * Holds a single row of work and/or expense data
     * and associated style information.
     */
    private static class CsvRow {
        String sortKey;     // optional key to help order sort
        int hours;
        int rate;
        int fieldCount;     // used to track number of columns in the row
        StringBuffer text;  // the fully formatted text for the row
        boolean empty = true; // prevents empty rows from being added to the report

        CsvRow() {
            sortKey = null;
            hours = 0;
            rate = 0;
            // Starts at 1 because the first field has no delimiter before it. Each delimiter adds
            // one, so a row with 3 delimiters has a fieldCount of 4.
            fieldCount = 1;
            text = new StringBuffer();
        }

        /**
         * Append text to the row without starting a new field.
         */
        void append2(String text) {
            appendText(text, false);
        }

        /**
         * Append text to the row, optionally counting it as a new field.
         */
        void appendText(String toAppend, boolean appendField) {
            empty = false;
            text.append(toAppend);
            if (appendField) {
                fieldCount++;
            }
        }

        int getHours() {
            return DateTimeUtil.roundDuration(hours);
        }
    }

    /**
     * Maintains a list of CsvRow objects appended in
     * ascending order of their sort keys.
     */
    private static class SortedRowList extends Vector {
        /**
         * Inserts new element into vector in proper ascending
         * sort key position.
         */
        void insertSorted(CsvRow row) {
            // Rows without a sort key go to the end, and when the list is empty the row simply
            // becomes the first. The header row has a null key, so it always lands at index 0.
            if (size() == 0 || row.sortKey == null) {
                super.addElement(row);
                return;
            }

            // find the first larger key and insert ahead of it
            for (int i = 0; i < size(); i++) {
                CsvRow orig = (CsvRow) elementAt(i);
                if (orig.sortKey != null) {
                    // The strict less-than places a row after existing rows with an equal key, so
                    // rows for the same date keep their insertion order.
                    if (row.sortKey.compareTo(orig.sortKey) < 0) {
                        super.insertElementAt(row, i);
                        return;
                    }
                }
            }
            // no larger key found, append at the end
            super.addElement(row);
        }
    }

    /**
     * Constructs instance with list of Projects to
     * export and configuration settings.
     */
    CsvExporter(ProjectList projectList, TimeTrackerProperties config) {
        projects = projectList;
        settings = config;
        initDateRange();
    }

    /**
     * Initializes date range millisecond values used for
     * checking date before exporting entry to CSV.
     */
    private void initDateRange() {
        if (settings.exportFromDate != null)
            rangeStart = DateTimeUtil.startOfDay(
                settings.exportFromDate).getTime();
        if (settings.exportToDate != null)
            rangeEnd = (DateTimeUtil.startOfDay(settings.exportToDate)).
                getTime() + (24 * 60 * 60 * 1000) - 1;
    }

    /**
     * Apply entry date to row sort key, if
     * sorting by entry date.
     */
    private void applySortKey(BillableItem item) {
        if (settings.exportSortBy == 2) {
            currentRow.sortKey = DateTimeUtil.formatIsoDate(item.getDate());
        }
    }

    /**
     * Append single field value to export.  If cell is not part of current
     * row, starts a new current row.
     */
    private void appendField(String value, boolean sameRow) {
        // A same-row field needs an existing currentRow. The first call for any row must pass
        // false.
        if (sameRow) {
            currentRow.appendText(settings.delimiter, true);
        } else {
            // The previous row is flushed only when a new row starts, and empty rows are dropped.
            // maxColumns is updated here and when the final row is flushed.
            if (currentRow != null && !currentRow.empty) {
                rows.insertSorted(currentRow);
                maxColumns = Math.max(maxColumns, currentRow.fieldCount);
            }
            currentRow = new CsvRow();
        }

        // The value must not be null. It is trimmed before it is quoted.
        String field = value.trim();
        boolean quoted = settings.exportUseQuotes || field.indexOf('"') >= 0
            || (settings.delimiter.length() > 0 && field.indexOf(settings.delimiter) >= 0);

        // append value with optional quotes
        if (quoted) {
            currentRow.append2("\"");
            field = field.replace("\"", "\"\"");
        }

        currentRow.append2(field);
            
        if (quoted) {
            currentRow.append2("\"");
        }
    }

    /**
     * Append hours, rate and amount fields
     * for current row.
     */
    private void appendAmounts(int hours, boolean isTotal, int rate,
        boolean isFlatRate) {

        currentRow.hours = hours;
        currentRow.rate = rate;

        appendField(
            DateTimeUtil.formatDurationOptional(hours, isTotal), true);
        if (settings.includeBilling) {
            // Flat-rate rows fill the rate and total columns with the n/a text so later columns
            // stay aligned with the header.
            if (isFlatRate) {
                appendField(settings.naString, true);
                appendField(settings.naString, true);
            } else {
                appendField(
                    DateTimeUtil.formatMoney(rate,
                                             settings.includeCurrencySymbol), true);
                appendField(
                    DateTimeUtil.formatMoney(
                        DateTimeUtil.computeAmount(hours, rate, true),
                        settings.includeCurrencySymbol), true);
            }
        }
    }

    /**
     * Append work or expense entry notes to current
     * row.  Replaces newline characters with spaces.
     */
    private void appendNotes(String notes) {
        if (notes != null && settings.includeNotes) {
            StringBuffer tmpNotes = new StringBuffer(notes);
            // replace all newlines
            for (int i = 0; i < tmpNotes.length(); i++) {
                // Newlines are replaced so that each entry's notes stay on one output line.
                if (tmpNotes.charAt(i) == '\n' || tmpNotes.charAt(i) == '\r')
                    tmpNotes.setCharAt(i, ' ');
            }
            appendField(tmpNotes.toString(), true);
        }
    }

    /**
     * Appends work entries from enumeration onto CSV export.
     */
    private void appendEnumEntries(Enumeration entries,
        boolean isFlatRate) {

        boolean firstRow = true;

        while (entries.hasMoreElements()) {
            TimerInstance task = (TimerInstance) entries.nextElement();
            boolean export = true;

            if (settings.exportDateRange) {
                long time = task.getLocalDate().getTime();
                export = (time >= rangeStart && time < rangeEnd);
            }

            if (export) {
                // Non-billable is checked first, so a non-billable entry follows
                // includeNonbillable even if it is also billed. Entries that are neither are
                // always exported when in range.
                if (task.isNonBillable())
                    export = settings.includeNonbillable;
                else if (task.isBilled())
                    export = settings.includeBilled;
            }

            if (export) {
                hasEntries = true;
                // in linear mode only the first row starts with client and project fields
                if (!settings.exportLinear || firstRow) {
                    firstRow = false;
                    appendField(clientName, false);
                    appendField(projectName, true);
                    // The sort key is set only when a row starts, so a linear row is sorted by its
                    // first entry's date.
                    applySortKey(task);
                }

                appendField(task.getTimeText(), true);

                // increment totals for project
                totalHours += task.getSecondsOrZero(true);

                if (task.isUnbilled())
                    unbilledHours += task.getSecondsOrZero(true);

                appendAmounts(task.getDuration(), true,
                    task.getSecondsFor(true), isFlatRate);

                if (settings.includeBilled) {
                    if (task.isBilled())
                        appendField(yesValue, true);
                    else
                        appendField(noValue, true);
                }

                appendNotes(task.getNotes());
            }
        }
    }

    /**
     * Appends expense entries from indexed entry list onto CSV export.
     */
    private void appendIndexedEntries(EntryList entries) {
        boolean firstRow = true;

        for (int i = 0; i < entries.getEntryCount(); i++) {
            ExpenseEntry entry = entries.getEntry(i);
            boolean export = true;
            
            if (settings.exportDateRange) {
                long time = entry.getDate().getTime();
                export = (time >= rangeStart && time < rangeEnd);
            }

            if (export) {
                if (entry.isNonBillable())
                    export = settings.includeNonbillable;
                else if (entry.isBilled())
                    export = settings.includeBilled;
            }

            if (export) {
                hasEntries = true;
                // in linear mode only the first row starts with client and project fields
                if (!settings.exportLinear || firstRow) {
                    firstRow = false;
                    appendField(clientName, false);
                    appendField(projectName, true);
                    applySortKey(entry);
                }

                // The expense label goes in the Hours column and the n/a text in the Rate column,
                // so the amount lines up under Total.
                appendField(entry.getDateText(), true);
                appendField(entry.getLabel(), true);
                
                if (settings.includeBilling) {
                    appendField(settings.naString, true);
                    appendField(
                        DateTimeUtil.formatMoney(
                            entry.getBillableAmount(),
                            settings.includeCurrencySymbol),
                        true);
                }

                if (settings.includeBilled) {
                    if (entry.isBilled())
                        appendField(yesValue, true);
                    else
                        appendField(noValue, true);
                }

                appendNotes(entry.getNotes());
            }
        }
    }

    /**
     * Post-processes export to add optional daily totals
     * subtotals.
     */
    private String buildOutput(String endOfLine, boolean padOutput) {
        // check for option to compute daily totals
        if (settings.exportSortBy == 2 &&
            settings.includeTotals) {

            String quote = "";
            if (settings.exportUseQuotes)
                quote = "\"";

            int dailyHours = 0;
            String lastDate = null;
            CsvRow newRow;

            // Rows arrive here ordered by date key. A change of key marks the end of a day.
            for (int i = 0; i < rows.size(); i++) {
                CsvRow row = (CsvRow) rows.elementAt(i);
                // A leading header row has a null key and adds zero hours, so lastDate is only
                // fixed by the first dated row.
                if (lastDate == null) {
                    lastDate = row.sortKey;
                    dailyHours += row.getHours();
                } else if (lastDate.equals(row.sortKey)) {
                    dailyHours += row.getHours();
                } else {
                    // insert daily total row ahead of the next date
                    newRow = new CsvRow();
                    // A daily total row has two blank fields, then the label in the Date column
                    // and the hours in the Hours column. It has no sort key.
                    newRow.append2(
                        quote + " " + quote + settings.delimiter +
                        quote + " " + quote + settings.delimiter +
                        quote + "Daily Total:" + quote + settings.delimiter +
                        quote + DateTimeUtil.formatDurationOptional(dailyHours, true).trim() +
                        quote);
                    // Inserting at i shifts the current row to i + 1. The next iteration revisits
                    // it as the first row of the new date, so its hours are counted there after
                    // dailyHours is reset to 0.
                    rows.insertElementAt(newRow, i);

                    lastDate = row.sortKey;
                    dailyHours = 0;
                }
            }

            if (lastDate != null) {
                // insert daily totals for last date
                newRow = new CsvRow();
                newRow.append2(
                    quote + " " + quote + settings.delimiter + quote + " " +
                    quote + settings.delimiter +
                    quote + "Daily Total:" + quote + settings.delimiter +
                    quote + DateTimeUtil.formatDurationOptional(dailyHours, true).trim() +
                    quote);
                // The row's null key means insertSorted appends it, so the last day's total
                // follows that day's rows.
                rows.insertSorted(newRow);
            }
        }

        // build output string with each row and end of line
        StringBuffer buff = new StringBuffer();
        Enumeration i = rows.elements();
        while (i.hasMoreElements()) {
            CsvRow row = (CsvRow) i.nextElement();
            buff.append(row.text + endOfLine);
        }
        
        return buff.toString();
    }

    /**
     * Returns maximum number of columns used by export.
     */
    int getMaxColumns() {
        return maxColumns;
    }

    int getRowCount() {
        if (rows == null)
            return 0;
        else
            return rows.size();
    }

    /**
     * Generates the CSV export as a string, ending each
     * row with the given end of line symbol.
     */
    String generate(String endOfLine, boolean padOutput) {
        if (projects == null)
            return "";

        // The range is recomputed on every call so that changed export dates in the settings take
        // effect.
        initDateRange();
        rows = new SortedRowList();
        currentRow = null;
        maxColumns = 0;

        // No header in linear mode, since linear rows do not follow a fixed column layout.
        if (!settings.exportLinear && settings.includeHeader) {
            appendField(settings.clntMoniker, false);
            appendField(settings.projMoniker, true);
            appendField(dateHeader, true);
            appendField(hoursHeader, true);
            // Client, project, date and hours are the 4 fixed columns. The others are counted as
            // they are added.
            maxColumns = 4;
            if (settings.includeBilling) {
                appendField(rateHeader, true);
                appendField(totalHeader, true);
                maxColumns += 2;
            }
            if (settings.includeBilled) {
                appendField(billedHeader, true);
                maxColumns++;
            }
            if (settings.includeNotes) {
                appendField(notesHeader, true);
                maxColumns++;
            }
        }

        for (int i = 0; i < projects.size(); i++) {
            Project project = projects.getProject(i);

            // Ended projects are skipped unless includeDones is set.
            if (settings.includeDones ||
                !project.isEnded()) {

                projectName = project.getName();
                clientName = project.getTypeLabel();
                // Per-project state is reset before each project's entries are appended, because
                // the entry methods add to these fields.
                hasEntries = false;
                unbilledHours = 0;
                totalHours = 0;

                appendEnumEntries(
                    project.taskEnumeration(),
                    project.isFlatRate());

                appendIndexedEntries(project.getEntryList());

                if (settings.includeTotals && hasEntries) {
                    // Sort mode 2 orders rows by date, so per-project totals are left out and
                    // buildOutput adds daily totals instead.
                    if (settings.exportSortBy != 2) {

                        if (!settings.exportLinear) {
                            appendField(clientName, false);
                            appendField(projectName, true);
                            appendField(totalLabel, true);
                        }

                        if (settings.includeBilled) {
                            // In linear mode, the total, billed and unbilled amounts are appended
                            // to the project's current row rather than to separate labelled rows.
                            appendAmounts(totalHours, true,
                                project.getProgress(),
                                project.isFlatRate());

                            if (!settings.exportLinear) {
                                appendField(clientName, false);
                                appendField(projectName, true);
                                appendField(billedLabel, true);
                            }
                            
                            appendAmounts(totalHours - unbilledHours, true,
                                project.getProgress(),
                                project.isFlatRate());

                            if (!settings.exportLinear) {
                                appendField(clientName, false);
                                appendField(projectName, true);
                                appendField(unbilledLabel, true);
                            }
                        }

                        appendAmounts(unbilledHours, true,
                            project.getProgress(),
                            project.isFlatRate());
                    }
                }
            }
        }

        // add any remaining row in progress to the row list
        if (currentRow != null && !currentRow.empty) {
            rows.insertSorted(currentRow);
            maxColumns = Math.max(maxColumns, currentRow.fieldCount);
        }

        if (rows.size() == 0)
            return "";
        else
            return buildOutput(endOfLine, padOutput);
    }
}

/*
 * Exercises the window's views and the classes behind them (Purge, Summary, Time Card, Invoice,
 * Calendar, Date List and Export) on one running program, started from a data file with two
 * clients, five projects, dated entries and expenses. The tests share the static ttData, ttProps
 * and website and change them as they go, so the fixed name order matters. The purge runs before
 * the summary and the template tests, and the time card test, which bills dates, runs last. Tests
 * that open a modal dialog answer it through Gui.
 */
package com.jalrilia.ttdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Invoices and exports in the program as it is started, on data that the test writes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the time card test, last, bills the dates
public class ViewsIT {
    static TimeTrackerData ttData;
    static TimeTrackerProperties ttProps;
    /**
     * Looked up once after the start. The purge and billing tests change this same object, and
     * later tests read it.
     */
    static ProjectInfo website;

    @BeforeClass
    public static void start() throws Exception {
        Gui.clearWorkingFolder();
        Files.write(new File("inertrak_data.nrt").toPath(), Arrays.asList(
            "InerTrakHeader,8,tester,2026.12.01 09:00 AM",
            "Client,1,7500,1,-16777216,65618,65618,65618,Acme",
            "Client,2,7500,1,-16777216,65618,65618,65618,Birch",
            "Project,32769,1,2026.12.01,null,5000,false,false,false,0,null,tester,65618,65618,65618,Website",
            "Instance,2026.12.01,7200,5000,true,false,65536,65536,65536",
            "Instance,2026.12.02,1800,5000,true,true,65536,65536,65536",
            "Expense,-1,2026.11.20,Test devices,25000,true,true,65536,65536",
            "Expense,-1,2026.11.21,App Store fee,9950,false,false,65536,65536",
            "Project,32770,1,2026.12.01,null,5000,false,false,false,0,null,tester,65618,65618,65618,Empty",
            "Project,32771,1,2026.12.01,null,5000,false,false,false,0,null,tester,65618,65618,65618,Tiny",
            "Instance,2026.12.01,10,5000,true,false,65536,65536,65536",
            "Instance,2026.12.02,3600,5000,true,false,65536,65536,65536",
            "Project,32772,2,2026.12.01,null,7500,false,false,false,0,null,tester,65618,65618,65618,Server Upgrade",
            "Instance,2026.12.09,7200,7500,true,false,65536,65536,65536",
            "Instance,2026.12.16,5400,7500,true,false,65536,65536,65536",
            "Project,32773,2,2026.12.01,null,7500,false,false,false,0,null,tester,65618,65618,65618,Backup",
            "Instance,2026.12.10,1800,7500,true,false,65536,65536,65536",
            "Expense,-1,2026.12.10,Cables,2000,true,false,65536,65536"));
        InerTrak.main(new String[0]);
        Gui.click("Continue Evaluation");
        ttData = TimeTrackerData.getInstance();
        ttProps = ttData.getProperties();
        website = Gui.project("Website");
    }


    @Test(timeout = 60000)
    public void purgesEmptyProjectsAndDatesWithoutTime() throws Exception {
        JTabbedPane tabs = Gui.all(JTabbedPane.class).get(0);
        // Index 8 is the Purge tab. With both options ticked, the purge must remove Empty, which
        // has no dates, and Tiny's 10-second date, while Tiny's one-hour date and both of
        // Website's dates stay.
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(8));
        Gui.click("Delete empty Projects");
        Gui.click("Delete all dates with less than 30 seconds of time");
        Gui.clickInto("Run the Purge", "Yes");
        Gui.clickInto("Yes", "OK");
        Gui.click("OK");
        assertEquals(null, Gui.project("Empty"));
        assertEquals(1, Gui.project("Tiny").getNumInstances());
        assertEquals(2, website.getNumInstances());
    }

    @Test(timeout = 60000)
    public void summarisesADateRangeForOneProject() throws Exception {
        java.util.Date firstDec = new java.text.SimpleDateFormat("yyyy.MM.dd").parse("2026.12.01");
        SummaryTableModel summary = new SummaryTableModel(ttData);
        // After the purge, Website has 7200 seconds on Dec 1 and 1800 on Dec 2. The one-day range
        // therefore gives 2:00, and the all-dates form (-2) gives 2:30.
        summary.makeSummary(firstDec, firstDec, 1, new ProjectInfoSet(website), null);
        assertEquals(1, summary.getRowCount());
        assertEquals("2:00", summary.getTotalTime().trim());
        summary.makeSummary(-2, new ProjectInfoSet(website), null);
        assertEquals("all dates", "2:30", summary.getTotalTime().trim());
    }

    @Test(timeout = 60000)
    public void theTimeCardMarksItsDatesAsBilled() throws Exception {
        // charges.nrt adds two Acme projects that have no dated entries. Once they are merged into
        // the running data, a card for Dec 1 is expected to list Domain and not Setup Fee.
        Files.write(new File("charges.nrt").toPath(), Arrays.asList("InerTrakHeader,8,tester,2026.12.01 09:00 AM",
            "Client,1,7500,1,-16777216,65618,65618,65618,Acme",
            "Project,32780,1,2026.10.01,null,20000,true,true,false,0,null,tester,65618,65618,65618,Setup Fee",
            "Project,32781,1,2026.12.01,null,15000,true,false,false,0,null,tester,65618,65618,65618,Domain"));
        assertTrue(ttData.readAndMerge(new File("charges.nrt")));
        ttProps.timeCardCmClientName = "Acme"; // as the settings file gives it at the start
        java.util.Date firstDec = new java.text.SimpleDateFormat("yyyy.MM.dd").parse("2026.12.01");
        JTabbedPane tabs = Gui.all(JTabbedPane.class).get(0);
        // The Summary tab is selected before the Time Card tab at index 5. Every DateButton is
        // then set to Dec 1, so the card covers that one day.
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(4));
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(5));
        for (DateButton range : Gui.all(DateButton.class)) {
            SwingUtilities.invokeAndWait(() -> range.setDate(firstDec, true));
        }
        assertEquals("Acme", String.valueOf(ttProps.timeCardCmClientName).trim());
        javax.swing.JTable card = Gui.all(javax.swing.JTable.class).get(0);
        String rows = "";
        for (int row = 0; row < card.getRowCount(); row++) {
            for (int column = 0; column < card.getColumnCount(); column++) {
                rows += card.getValueAt(row, column) + " ";
            }
        }
        assertTrue(rows, rows.contains("Domain") && !rows.contains("Setup Fee"));
        // Selecting row 0 before the through date is set again checks that curSelectedRow survives
        // the card being built anew.
        SwingUtilities.invokeAndWait(() -> card.setRowSelectionInterval(0, 0));
        DateButton thru = Gui.all(DateButton.class).get(1);
        SwingUtilities.invokeAndWait(() -> thru.setDate(firstDec, true)); // the card is rebuilt
        assertEquals("the selected entry stays selected", 0, Gui.all(TimeCardPanel.class).get(0).curSelectedRow);
        Gui.clickInto("Mark Dates as Billed...", "Yes");
        Gui.click("Yes");
        // The test takes Website's first instance as its Dec 1 date and waits up to 50 × 100 ms
        // for that date to become billed.
        InstElement firstDecDate = (InstElement) website.getInstances().nextElement();
        for (int i = 0; i < 50 && !firstDecDate.isBilled(); i++) {
            Thread.sleep(100); // the dialog returns to the panel after the click
        }
        assertTrue(firstDecDate.isBilled());
        assertTrue(Gui.project("Domain").isFlatRateBilled());
    }

    @Test(timeout = 60000)
    public void fillsTheShippedProjectTemplate() throws Exception {
        // Runs before the time card test bills Dec 1, so Website's 7200 seconds at 5000, shown as
        // $50.00, are still unbilled: 2 hours × $50.00 gives $100.00. A literal ? in the output
        // would mark a keyword the parser did not know.
        ttProps.templateFile = new File("templates/project_template.text").getAbsolutePath();
        String invoice = new TemplateParser(ttData, ttProps, InerTrak.getMainFrame())
            .makeProjectPreview(website, website.getClientInfo());
        assertTrue(invoice, invoice.contains("Project: Website"));
        assertTrue("two unbilled hours at $50.00", invoice.contains("$100.00"));
        assertFalse("a billed expense is not listed", invoice.contains("Test devices"));
        assertFalse("a nonbillable expense is not charged", invoice.contains("99.50"));
        assertFalse("every keyword is known", invoice.contains("?"));
    }

    @Test(timeout = 60000)
    public void theShippedClientTemplateListsEachHourlyProjectAndMarksItsItemsBilled() throws Exception {
        JTabbedPane tabs = Gui.all(JTabbedPane.class).get(0);
        // Index 6 is the Invoice tab. Every combo box in the window that lists Birch is set to it
        // within one event-thread task, and Show Invoice then fills the first JEditorPane.
        SwingUtilities.invokeAndWait(() -> {
            tabs.setSelectedIndex(6);
            for (javax.swing.JComboBox<?> clients : Gui.all(javax.swing.JComboBox.class)) {
                for (int i = 0; i < clients.getItemCount(); i++) {
                    if ("Birch".equals(String.valueOf(clients.getItemAt(i)).trim())) {
                        clients.setSelectedIndex(i);
                    }
                }
            }
        });
        Gui.click("Show Invoice");
        String invoice = Gui.all(javax.swing.JEditorPane.class).get(0).getText();
        // $320.00 fits Birch's items. Server Upgrade's 12600 seconds and Backup's 1800 make 4
        // hours, which at 7500 (shown as $75.00) gives $300.00, and Cables adds $20.00.
        for (String shown : new String[] {"Server Upgrade", "09-Dec-26", "16-Dec-26", "Backup", "10-Dec-26", "Cables", "$320.00"}) {
            assertTrue(shown + " in " + invoice, invoice.contains(shown));
        }
        Gui.clickInto("Mark Dates as Billed...", "Yes");
        Gui.click("Yes");
        // Polls for up to 5 seconds until Server Upgrade has no unbilled money left, and then both
        // of Birch's projects must show 0.
        for (int i = 0; i < 50 && Gui.project("Server Upgrade").getUnbilledMoney(true, true) > 0; i++) {
            Thread.sleep(100); // the dialog returns to the panel after the click
        }
        for (String name : new String[] {"Server Upgrade", "Backup"}) {
            assertEquals(name, 0, Gui.project(name).getUnbilledMoney(true, true));
        }
    }

    static boolean labelShows(String text) {
        // Compares each label's trimmed text exactly. String.valueOf turns a null label text into
        // "null", so the check never throws.
        return Gui.all(javax.swing.JLabel.class).stream().anyMatch(l -> text.equals(String.valueOf(l.getText()).trim()));
    }

    @Test(timeout = 60000)
    public void aCalendarMovesBetweenMonths() throws Exception {
        JTabbedPane tabs = Gui.all(JTabbedPane.class).get(0);
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(2));
        // The calendar is expected to open on the current month. One step back and two forward end
        // one month ahead. The expected month is computed from day 1, and its year must show too,
        // which covers a move from December into January.
        String thisMonth = new java.text.SimpleDateFormat("MMMM").format(new java.util.Date());
        assertTrue(labelShows(thisMonth));
        Gui.click("Previous Month");
        Gui.click("Next Month");
        Gui.click("Next Month");
        java.util.Calendar next = java.util.Calendar.getInstance();
        next.set(java.util.Calendar.DAY_OF_MONTH, 1);
        next.add(java.util.Calendar.MONTH, 1);
        assertTrue(labelShows(new java.text.SimpleDateFormat("MMMM").format(next.getTime())));
        assertTrue(labelShows(String.valueOf(next.get(java.util.Calendar.YEAR))));
    }

    @Test(timeout = 60000)
    public void dateListShowsEveryDate() throws Exception {
        // A date read with a time zone chosen in Preferences shows on its own day.
        ttProps.setTimeZone("Pacific/Kiritimati");
        // The finally block restores the JVM's default zone, so the later tests read dates as
        // before.
        try {
            Files.write(new File("kiritimati.nrt").toPath(), Arrays.asList("InerTrakHeader,8,tester,2026.12.01 09:00 AM",
                "Project,32782,-1,2026.11.01,null,5000,false,false,false,0,null,tester,65618,65618,65618,Atoll",
                "Instance,2026.11.18,3600,5000,true,false,65536,65536,65536"));
            assertTrue(ttData.readAndMerge(new File("kiritimati.nrt")));
            JTabbedPane tabs = Gui.all(JTabbedPane.class).get(0);
            SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(3));
            javax.swing.JTable dates = Gui.all(javax.swing.JTable.class).get(0);
            int count = 0;
            String atoll = null;
            for (int row = 0; row < dates.getRowCount(); row++) {
                // Column 1 holds the project name and column 0 the date. Website should take four
                // rows: its two dates left after the purge and its two expenses.
                count += "Website".equals(String.valueOf(dates.getValueAt(row, 1)).trim()) ? 1 : 0;
                if ("Atoll".equals(String.valueOf(dates.getValueAt(row, 1)).trim())) {
                    atoll = String.valueOf(dates.getValueAt(row, 0));
                }
            }
            assertEquals("two dates and two expenses", 4, count);
            assertTrue(atoll, atoll.startsWith("18-Nov-26"));
        } finally {
            ttProps.setTimeZone(java.util.TimeZone.getDefault().getID());
        }
    }

    @Test(timeout = 60000)
    public void aListKeywordWithoutItsPartnerLosesNoText() throws Exception {
        // One parser serves both previews while ttProps.templateFile changes, and the test expects
        // each preview to use the file named at the time of the call.
        TemplateParser parser = new TemplateParser(ttData, ttProps, InerTrak.getMainFrame());
        ttProps.templateFile = new File("unclosed.text").getAbsolutePath();
        // startDateList has no closing endDateList here, yet the text before it must still come
        // out, with the project name filled in.
        Files.write(new File(ttProps.templateFile).toPath(), Arrays.asList("For $(projectName):$(startDateList) $(date)"));
        String invoice = parser.makeProjectPreview(website, website.getClientInfo());
        assertTrue(invoice, invoice.contains("For Website:"));
        ttProps.templateFile = new File("unopened.text").getAbsolutePath();
        // A lone endDateList is expected to print as ?, and an unknown keyword inside a closed
        // list as [?], with none of the surrounding text lost.
        Files.write(new File(ttProps.templateFile).toPath(), Arrays.asList("$(endDateList)Due $(unbilledMoneyTotal) $(startDateList)[$(noSuchKeyword)]$(endDateList)"));
        invoice = parser.makeProjectPreview(website, website.getClientInfo());
        assertTrue(invoice, invoice.startsWith("?Due $"));
        assertTrue(invoice, invoice.contains("[?]"));
    }

    @Test(timeout = 60000)
    public void aMissingTemplateIsReportedAndGivesNoInvoice() throws Exception {
        // The missing file is expected to be reported in a dialog that holds up the preview, so
        // the preview runs on its own thread. This thread polls for the dialog's label, clicks OK,
        // joins, and expects no invoice.
        ttProps.templateFile = new File("templates/no_such_template.text").getAbsolutePath();
        String[] invoice = {"not run"};
        Thread t = new Thread(() -> invoice[0] = new TemplateParser(ttData, ttProps, InerTrak.getMainFrame())
            .makeProjectPreview(website, website.getClientInfo()));
        t.start();
        while (t.isAlive() && !labelShows("does not exist.")) {
            Thread.sleep(100);
        }
        Gui.click("OK");
        t.join();
        assertEquals(null, invoice[0]);
    }

    @Test(timeout = 60000)
    public void exportsAsTextAndHtml() throws Exception {
        ttProps.delimiter = "\t";
        // With a tab as the delimiter, each project date is expected on one line of client,
        // project, date, time, rate and amount, so Website's 7200 seconds show as 2:00 and
        // $100.00.
        String tabbed = new Exporter(ttData.getProjectData(), ttProps).makeExport("\n", false);
        assertTrue(tabbed, tabbed.contains("Acme\tWebsite\t01-Dec-26\t2:00\t$50.00\t$100.00"));
        String html = new Exporter(ttData.getProjectData(), ttProps).makeExport("\n", true);
        assertTrue(html, html.toLowerCase().contains("<table"));
        // Splitting on "<tr" gives one more piece than there are rows, hence the - 1. The HTML
        // table must have one row per text line.
        assertEquals(tabbed.split("\n").length, html.toLowerCase().split("<tr").length - 1);

        // A quote inside a quoted field is doubled.
        ProjectInfo quoted = ttData.addNewProject("The \"Big\" One", -1, 5000, false);
        quoted.addInstance(new InstElement(quoted, new java.util.Date(1764580000000L), 3600, true, false, ""));
        ttProps.exportUseQuotes = true;
        try {
            String csv = new Exporter(ttData.getProjectData(), ttProps).makeExport("\n", false);
            assertTrue(csv, csv.contains("\"The \"\"Big\"\" One\""));
        } finally {
            ttProps.exportUseQuotes = false;
        }
    }
}

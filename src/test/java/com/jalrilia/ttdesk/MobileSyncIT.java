/*
 * Seeds a desktop data file and a phone data file, starts the phone program in its own folder,
 * then starts the desktop program and opens its sync tab. Each test plays a case by rewriting
 * PHONE_DATA, runs a sync through the button, and checks both the desktop data and the phone file
 * afterwards. The tests run in name order, so the a_ tests have a running phone, and the one that
 * rewrites the file for failures writes the synced data back. The b_ test stops the phone last.
 */
package com.jalrilia.ttdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.swing.JTabbedPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The iPhone Sync tab against the phone stand-in, in the test namespace (mDNS on loopback). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the last test stops the phone
public class MobileSyncIT {
    /**
     * Shared by every test. stop() is called twice on it: once by the last test and once after the
     * class.
     */
    static Process phone;
    static final File PHONE_DIR = new File("phone");
    /**
     * Tab-separated records that the phone program reads and rewrites, so the tests use this file
     * both as input and as the result to check.
     */
    static final File PHONE_DATA = new File(PHONE_DIR, "phone-data.txt");

    @BeforeClass
    public static void start() throws Exception {
        Gui.clearWorkingFolder();
        Files.write(new File("inertrak_data.nrt").toPath(), Arrays.asList(
            "InerTrakHeader,8,tester,2026.12.01 09:00 AM",
            "Project,32769,-1,2026.12.01,null,5000,false,false,false,0,null,tester,65618,65618,65618,Website",
            "Instance,2026.12.01,3600,5000,true,false,65536,65536,65536"));
        PHONE_DIR.mkdirs();
        Files.write(PHONE_DATA.toPath(), Arrays.asList(
            "phone\tABC123\tpat\tnull\tnull",
            "client\t1\tAcme\t5000\t0",
            "project\t1\t1\tRoof\t2026-12-01 00:00:00\tnull\t5000\t0",
            "instance\t1\t2026-12-10 09:00:00\t5400\t0\t1\t0\tfixed tiles",
            "expense\t1\t1\t2026-12-10 00:00:00\tNails\t1250\t0\t1\t0\tbox"));
        // Started before main. The start helper polls up to 300 times at 100 ms for its log to
        // report serving, so the first sync does not race the phone's start-up.
        phone = Gui.startStandIn(PHONE_DIR, "standin.PhoneStandIn");
        InerTrak.main(new String[0]);
        Gui.click("Continue Evaluation");
        // The first tabbed pane found is taken as the main window's. The tab is picked by its
        // title, so its position does not matter.
        JTabbedPane tabs = Gui.all(JTabbedPane.class).get(0);
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("iPhone Sync")));
    }

    @AfterClass
    public static void stop() throws Exception {
        phone.destroy();
        phone.waitFor(30, TimeUnit.SECONDS);
    }

    /** Clicks Start Sync and waits until the status shows the line given. */
    static void sync(String until) throws Exception {
        JTextPane status = Gui.all(JTextPane.class).get(0);
        // Cleared first, so the wait below can match only text written by this sync.
        SwingUtilities.invokeAndWait(() -> status.setText(""));
        Gui.click("Start Sync");
        // No limit of its own; the test's timeout ends a sync that never shows the line.
        while (!status.getText().contains(until)) {
            Thread.sleep(200);
        }
        // Also waits for Start Sync to be enabled again, so the next call's click starts a new
        // sync.
        while (!Gui.button("Start Sync").isEnabled()) {
            Thread.sleep(200);
        }
    }

    @Test(timeout = 200000)
    public void a_changesOnEachSideReachTheOther() throws Exception {
        sync("Sync with \"pat\" completed");
        ProjectInfo roof = Gui.project("Roof");
        assertEquals("Acme", roof.getClientName());
        assertEquals(1, roof.getNumInstances());
        assertEquals(1, roof.getNumExpenseItems());
        String phoneData = new String(Files.readAllBytes(PHONE_DATA.toPath()));
        // The desktop's Website project and its one date must have been written into the phone's
        // file by the first sync.
        assertTrue(phoneData, phoneData.contains("project\t2\t-1\tWebsite\t"));
        assertTrue(phoneData, phoneData.contains("instance\t2\t2026-12-01 00:00:00\t3600\t"));

        // A rate edited on the phone, and one edited here; a date deleted on the phone.
        Files.write(PHONE_DATA.toPath(), phoneData.replace("client\t1\tAcme\t5000\t0", "client\t1\tAcme\t6000\t16")
            .replace("5400\t0\t1\t0\tfixed tiles", "5400\t0\t1\t-1\tfixed tiles").getBytes());
        // Changed on this side after the phone file is edited, so the second sync carries a change
        // each way.
        Gui.project("Website").setHourlyRate(7000);
        sync("Sync with \"pat\" completed");
        assertEquals(6000, roof.getClientInfo().getHourlyRate());
        // The date removed on the phone leaves Roof with none of its one instance.
        assertEquals(0, roof.getNumInstances());
        phoneData = new String(Files.readAllBytes(PHONE_DATA.toPath()));
        // (?s) lets .* cross line ends, so the pattern finds the Website record anywhere in the
        // multi-line file, now with 7000.
        assertTrue(phoneData, phoneData.matches("(?s).*project\t2\t-1\tWebsite\t[^\t]*\tnull\t7000\t0.*"));
        assertTrue(phoneData, !phoneData.contains("fixed tiles"));
    }

    @Test(timeout = 200000)
    public void a_endsWhenThePhoneTurnsDownOrDropsTheConnection() throws Exception {
        // Saved as raw bytes and written back at the end, so later tests see the synced data
        // again.
        byte[] phoneData = Files.readAllBytes(PHONE_DATA.toPath());
        // A file with only the phone line and a busy line, and later a reset line, drives the two
        // failures. Each sync waits for that failure's status text.
        Files.write(PHONE_DATA.toPath(), Arrays.asList("phone\tABC123\tpat\tnull\tnull", "busy"));
        sync("Could not connect to iPhone");
        Files.write(PHONE_DATA.toPath(), Arrays.asList("phone\tABC123\tpat\tnull\tnull", "reset"));
        sync("Connection reset");
        Files.write(PHONE_DATA.toPath(), phoneData);
    }

    @Test(timeout = 120000)
    public void b_saysSoWhenNoPhoneIsFound() throws Exception {
        // Stops the phone here so no phone answers the sync. The class's after-hook calls stop
        // again.
        stop();
        sync("No InerTrak iPhone was found, stopping.");
    }
}

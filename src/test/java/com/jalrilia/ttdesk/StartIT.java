/*
 * Starts the program in this JVM on a one-project data file and checks what the main window shows
 * once the splash is passed. InerTrak.main reads inertrak_data.nrt from the working folder,
 * Continue Evaluation dismisses the splash, and the test then reads the tab titles and the first
 * table.
 */
package com.jalrilia.ttdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.junit.Test;

/**
 * Starts the program from the folder that holds InerTrak.jar, as its users do, on a data file
 * that the test writes, and goes past the splash with Continue Evaluation.
 */
public class StartIT {

    @Test(timeout = 60000)
    public void startsThroughSplashIntoMainWindowWithTheDataFile() throws Exception {
        // Every relative path below resolves against the working folder, the data file included,
        // so the test only means something when it runs from the folder that holds InerTrak.jar.
        assertTrue("runs beside InerTrak.jar", new File("InerTrak.jar").isFile());
        Gui.clearWorkingFolder();
        // The folder is cleared first so that only this file is read. Its single Project line and
        // that project's Instance are why the table below must have exactly one row.
        Files.write(new File("inertrak_data.nrt").toPath(), Arrays.asList(
            "InerTrakHeader,8,tester,2026.12.01 09:00 AM",
            "Project,32769,-1,2026.12.01,null,5000,false,false,false,0,null,tester,65618,65618,65618,Website",
            "Instance,2026.12.01,3600,5000,true,false,65536,65536,65536"));

        InerTrak.main(new String[0]);
        Gui.click("Continue Evaluation");

        assertTrue(InerTrak.getMainFrame().isVisible());
        JTabbedPane tabs = Gui.all(JTabbedPane.class).get(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(tabs.getTitleAt(i));
        }
        // The tab order is fixed here, and the other tests select tabs by these positions, such as
        // 10 for Upload and 8 for Purge.
        assertEquals(Arrays.asList("Project List", "Client List", "Calendar", "Date List", "Summary",
            "Time Card", "Invoice", "Export Data", "Purge", "iPhone Sync", "Upload", "Preferences"), titles);
        JTable projects = Gui.all(JTable.class).get(0);
        assertEquals(1, projects.getRowCount());
        // Wrapping the cell in an array lets Arrays.toString print a null cell as "null" instead
        // of throwing, so a missing name fails on the assertion.
        assertTrue(Arrays.toString(new Object[] {projects.getValueAt(0, 1)}).contains("Website"));
    }
}

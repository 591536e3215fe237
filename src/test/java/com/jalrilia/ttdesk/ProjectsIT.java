/*
 * Seeds a data file with a client and a Website project, starts the program past the evaluation
 * screen, and works on the shared TimeTrackerData. The tests use its save, read, merge and
 * recurrence calls and a few buttons. One helper writes text data files; two others pack binary
 * pdb files and their records. State carries from test to test: merged projects stay in the data,
 * and Website must survive the bad-file and newer-version tests.
 */
package com.jalrilia.ttdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;

import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Projects, dates, expenses and data files, in the program as it is started. */
public class ProjectsIT {
    static TimeTrackerData ttData;

    @BeforeClass
    public static void start() throws Exception {
        Gui.clearWorkingFolder();
        write("inertrak_data.nrt", "InerTrakHeader,8,tester,2026.12.01 09:00 AM",
            "Client,1,7500,1,-16777216,65618,65618,65618,Acme Corp",
            "Project,32769,-1,2026.12.01,null,5000,false,false,false,0,null,tester,65618,65618,65618,Website");
        InerTrak.main(new String[0]);
        Gui.click("Continue Evaluation");
        ttData = TimeTrackerData.getInstance();
    }

    /**
     * Writes each string as a line with the platform line ending, replacing any file of that name
     * in the working folder.
     */
    static void write(String name, String... lines) throws Exception {
        Files.write(new File(name).toPath(), Arrays.asList(lines));
    }


    @Test(timeout = 60000)
    public void savesAProjectWithTwoDatesAndAnExpenseAndReadsItBack() throws Exception {
        ProjectInfo design = ttData.addNewProject("Design", -1, 6000, false);
        // Three dates and an expense are added, then the third date is soft-deleted, so reading
        // back must give two dates and one expense.
        design.addInstance(new InstElement(design, new Date(1764580000000L), 3600, true, false, "sketches"));
        design.addInstance(new InstElement(design, new Date(1764670000000L), 1800, true, true, ""));
        design.addExpenseItem(new ExpenseItem(design, new Date(1764580000000L), "Taxi", 1250));
        design.addInstance(new InstElement(design, new Date(1764760000000L), 600, true, false, ""));
        ttData.addNewProject("Later", -1, 6000, false);
        // After an iPhone sync, a deleted date is written too.
        ttData.iPhoneLastSyncRemoteName = "phone";
        ttData.iPhoneLastSyncTime = new Date();
        design.softDeleteInstance(design.findInstanceWithThisDate(new Date(1764760000000L)));
        try {
            // The save must report that it wrote the file. The read that follows replaces the data
            // in memory with what was saved.
            assertTrue(ttData.maybeDoAutoSave(false));
            assertTrue("the previous file is kept as a backup", new File("inertrak_data_a.bak").exists());
            assertTrue(ttData.readAndCreate(new File("inertrak_data.nrt"), null));
        } finally {
            ttData.iPhoneLastSyncRemoteName = null;
        }
        ProjectInfo read = Gui.project("Design");
        assertNotNull(read);
        assertEquals(2, read.getNumInstances());
        assertEquals(1, read.getNumExpenseItems());
        assertEquals("Taxi", read.getExpenseItem(0).getExpenseName());
        assertNotNull(Gui.project("Website"));
        // Later was written after the deleted date, so finding it shows the read went on past that
        // record.
        assertNotNull("the project after the deleted date", Gui.project("Later"));
    }

    @Test(timeout = 60000)
    public void savesACopyUnderItsNameAndLeavesTheDataToBeSaved() throws Exception {
        ttData.addNewProject("Copied", -1, 5000, false);
        // Found by its text inside the first menu's popup, which need not be showing.
        javax.swing.JMenuItem saveCopy = Gui.within(InerTrak.getMainFrame().getJMenuBar().getMenu(0).getPopupMenu(), javax.swing.JMenuItem.class)
            .stream().filter(m -> "Save a Copy of Data As...".equals(m.getText())).findFirst().get();
        // invokeLater, because the click opens a modal chooser that would block an invokeAndWait
        // until it closes.
        SwingUtilities.invokeLater(saveCopy::doClick);
        while (Gui.all(javax.swing.JFileChooser.class).isEmpty()) {
            Thread.sleep(100);
        }
        javax.swing.JFileChooser chooser = Gui.all(javax.swing.JFileChooser.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(new File("copy1.nrt").getAbsoluteFile());
            chooser.approveSelection();
        });
        // An empty task queued after the approval runs only after the events before it, so the
        // save is done when this returns.
        SwingUtilities.invokeAndWait(() -> { }); // the save runs on once the chooser closes
        assertTrue(new String(Files.readAllBytes(new File("copy1.nrt").toPath())).contains("Copied"));
        assertTrue("the data file itself is still to be saved", ttData.hasAnythingChangedSinceSave());
    }

    @Test(timeout = 60000)
    public void mergesAnotherDataFile() throws Exception {
        write("other.nrt", "InerTrakHeader,8,tester,2026.12.01 09:00 AM",
            "Project,32770,-1,2026.12.02,null,7000,false,false,false,0,null,tester,65618,65618,65618,Research");
        // Counted before the merge, so the merge can be checked to add exactly one project.
        int before = ttData.getNumProjects();
        assertTrue(ttData.readAndMerge(new File("other.nrt")));
        assertEquals(before + 1, ttData.getNumProjects());
        assertNotNull(Gui.project("Research"));
    }

    @Test(timeout = 60000)
    public void anIncomingProjectWithNoClientStaysWithoutOne() throws Exception {
        write("errands.nrt", "InerTrakHeader,8,colleague,2026.12.01 09:00 AM",
            "Project,2,-1,2026.12.02,null,7000,false,false,false,0,null,colleague,65618,65618,65618,Errands");
        assertTrue(ttData.readAndMerge(new File("errands.nrt")));
        // The merged project must hold the shared noClient value rather than a client from the
        // seeded data.
        assertEquals(ClientData.noClient, Gui.project("Errands").getClientInfo());
    }

    @Test(timeout = 60000)
    public void singleUserModeCombinesProjectsOfTheSameNameAndClient() throws Exception {
        write("website.nrt", "InerTrakHeader,8,colleague,2026.12.01 09:00 AM",
            "Project,7,-1,2026.12.01,null,3000,false,false,false,0,null,colleague,65618,65618,65618,Website",
            "Instance,2026.12.03,3600,5000,true,false,65536,65536,65536");
        // Turned on only for this merge and reset in finally, so later merges match projects as
        // before.
        ttData.getProperties().matchProjectsByNameAndClient = true;
        try {
            assertTrue(ttData.readAndMerge(new File("website.nrt")));
        } finally {
            ttData.getProperties().matchProjectsByNameAndClient = false;
        }
        int websites = 0;
        for (int row = 0; row < ttData.getNumProjects(); row++) {
            websites += ttData.getProjectInfo(row).getProjectName().equals("Website") ? 1 : 0;
        }
        assertEquals(1, websites);
        InstElement merged = Gui.project("Website").findInstanceWithThisDate(
            new java.text.SimpleDateFormat("yyyy.MM.dd").parse("2026.12.03"));
        // Expects 5000, the figure in the seeded Website line, rather than the 3000 on the
        // incoming one.
        assertEquals("an hour at this project's rate", 5000, merged.getMoney());
    }

    @Test(timeout = 60000)
    public void aRecurringFlatRateAddsItsChargeOnce() throws Exception {
        // 86400000 ms is one day, so the first project carries yesterday's date. The second
        // carries null in that place.
        String yesterday = new java.text.SimpleDateFormat("yyyy.MM.dd").format(new Date(System.currentTimeMillis() - 86400000L));
        write("hosting.nrt", "InerTrakHeader,8,tester,2026.12.01 09:00 AM",
            "Project,32771,-1,2026.11.01,null,20000,true,false,true,1," + yesterday + ",tester,65618,65618,65618,Hosting",
            "Project,32799,-1,2026.11.01,null,9000,true,false,true,1,null,tester,65618,65618,65618,Next date not picked");
        assertTrue(ttData.readAndMerge(new File("hosting.nrt")));
        ProjectData projects = ttData.getProjectData();
        // The first call must add something. Calling again at once must add nothing.
        assertTrue(projects.checkForRecurringFlatRates());
        assertFalse("the next charge is a month away", projects.checkForRecurringFlatRates());
        int charges = 0;
        for (int row = 0; row < ttData.getNumProjects(); row++) {
            ProjectInfo p = ttData.getProjectInfo(row);
            if (p.getProjectName().equals("Hosting")) {
                charges++;
                // For each Hosting project, isRecurring must agree with having a next date after
                // now.
                assertEquals(p.isRecurring(), p.getNextRecurDate() != null && p.getNextRecurDate().after(new Date()));
            }
        }
        // Two projects named Hosting: the merged one and one more added by the single charge.
        assertEquals(2, charges);
    }

    @Test(timeout = 60000)
    public void aNewDayLetsTodayBeAddedAgain() throws Exception {
        javax.swing.JTable projects = Gui.all(javax.swing.JTable.class).get(0);
        // Selects the first row, so Add Today acts on it.
        SwingUtilities.invokeAndWait(() -> projects.setRowSelectionInterval(0, 0));
        Gui.click("Add Today");
        assertFalse("today is there already", Gui.button("Add Today").isEnabled());
        // Run on the event thread and waited on, so the button state is read after dayChanged has
        // finished.
        SwingUtilities.invokeAndWait(ttData::dayChanged);
        assertTrue(Gui.button("Add Today").isEnabled());
    }

    /** A Palm database file: header with version and record list, then the records. */
    static void pdb(File file, int version, byte[]... records) throws Exception {
        // Sized as 80 header bytes, 8 list bytes per record, then the records. For example, two
        // 16-byte records take 80 + 16 + 32 = 128 bytes.
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(80 + 8 * records.length
            + Arrays.stream(records).mapToInt(r -> r.length).sum());
        // Absolute puts leave the position at 0. Every header byte not set here stays zero.
        buf.putShort(34, (short) version).putShort(76, (short) records.length);
        int offset = 80 + 8 * records.length;
        for (int i = 0; i < records.length; i++) {
            // Each list entry gets the record's offset in its first 4 bytes at 78 + 8*i. The first
            // record starts right after the list, at 88 for one record.
            buf.putInt(78 + 8 * i, offset);
            buf.position(offset);
            buf.put(records[i]);
            offset += records[i].length;
        }
        Files.write(file.toPath(), buf.array());
    }

    /**
     * Packs the fields in order, big-endian as ByteBuffer does by default, and writes any other
     * object as its text plus a 0 byte. Unused bytes up to size stay zero, and fields past size
     * throw BufferOverflowException.
     */
    static byte[] record(int size, Object... fields) {
        java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(size);
        for (Object f : fields) {
            if (f instanceof Short) {
                buf.putShort((Short) f);
            } else if (f instanceof Integer) {
                buf.putInt((Integer) f);
            } else if (f instanceof Byte) {
                buf.put((Byte) f);
            } else {
                buf.put((f + "\0").getBytes());
            }
        }
        return buf.array();
    }

    @Test(timeout = 60000)
    public void mergesPicoTrakPalmFiles() throws Exception {
        File folder = new File("palm");
        folder.mkdirs();
        int dec1 = (int) (1796083200L + 2082844800L); // 2026-12-01 in Palm seconds
        pdb(new File(folder, "PoTr-Client.pdb"), 2, new byte[0],
            record(16, (short) 1, 4000, (short) 1, (byte) 0, (byte) 0, "Parks"));
        pdb(new File(folder, "PoTr-Project.pdb"), 4,
            record(31, (short) 5, (short) 1, dec1, 0, 0, 0, 4000, "Garden"));
        pdb(new File(folder, "PoTr-Instance.pdb"), 0,
            record(30, 5, 0, (short) 0, dec1, 3600, (short) -1, dec1 + 86400, 1800, (short) -1));
        pdb(new File(folder, "PoTr-Note.pdb"), 0);

        // Only the project file is named. The client name and two dates checked below must come
        // from the other files in the same folder.
        assertTrue(ttData.readAndMerge(new File(folder, "PoTr-Project.pdb")));
        ProjectInfo garden = Gui.project("Garden");
        assertNotNull(garden);
        assertEquals("Parks", garden.getClientName());
        assertEquals(2, garden.getNumInstances());
    }

    @Test(timeout = 60000)
    public void theClientColumnKeepsItsListWhenTheOwnerColumnIsShown() throws Exception {
        // Run on the event thread, because it changes the columns of a shown table.
        SwingUtilities.invokeAndWait(() -> ttData.getProperties().setOwnerColumnShown(true));
        // The project table is the one whose model is the shared data itself.
        javax.swing.JTable table = Gui.all(javax.swing.JTable.class).stream().filter(t -> t.getModel() == ttData).findFirst().get();
        javax.swing.table.TableCellEditor editor = table.getColumnModel().getColumn(
            table.convertColumnIndexToView(TimeTrackerData.CLNT_COL)).getCellEditor();
        assertTrue(editor instanceof javax.swing.DefaultCellEditor
            && ((javax.swing.DefaultCellEditor) editor).getComponent() instanceof javax.swing.JComboBox);
    }

    @Test(timeout = 60000)
    public void aFileThatFailsToReadLeavesTheDataAsItWas() throws Exception {
        write("bad.nrt", "InerTrakHeader,8,tester,2026.12.01 09:00 AM",
            "Client,2,7500,1,-16777216,65618,65618,65618,Other Corp",
            "Project,x32790,-1,2026.12.02,null,7000,false,false,false,0,null,tester,65618,65618,65618,Bad");
        try {
            // The x in the project line's first field makes that section fail after a valid client
            // line has been read.
            ttData.readAndCreate(new File("bad.nrt"), null);
            fail("a project section that fails is reported");
        } catch (TimeTrackerData.InvalidDataFileException expected) {
            // The client read before the failing line must not remain in the data.
            assertNull(ttData.getClientData().getClientByName("Other Corp", true));
            assertNotNull(Gui.project("Website"));
        }
        // A file cut off at the end of its header line opens as an empty one.
        File current = new File(ttData.getProperties().getTextDataFilePath(true));
        // Saved first, so reading the current file at the end gives back what was in memory.
        ttData.maybeDoAutoSave(false);
        Files.write(new File("cut.nrt").toPath(), "InerTrakHeader,8,tester,2026.12.01 09:00 AM".getBytes());
        assertTrue(ttData.readAndCreate(new File("cut.nrt"), null));
        // Restores the saved data, so later tests still find the seeded projects.
        assertTrue(ttData.readAndCreate(current, null));
    }

    @Test(timeout = 60000)
    public void refusesADataFileOfANewerVersion() throws Exception {
        // A header alone with 9 where the other files have 8. Reading it must throw and leave
        // Website in place.
        write("newer.nrt", "InerTrakHeader,9,tester,2026.12.01 09:00 AM");
        try {
            ttData.readAndCreate(new File("newer.nrt"), null);
            fail("a newer file version is refused");
        } catch (DbVersionTooHighException expected) {
            assertNotNull(Gui.project("Website"));
        }
        // This time with a project, so the failed merge can be checked to have added nothing.
        write("newer.nrt", "InerTrakHeader,9,tester,2026.12.01 09:00 AM",
            "Project,32790,-1,2026.12.02,null,7000,false,false,false,0,null,tester,65618,65618,65618,Newer");
        try {
            ttData.readAndMerge(new File("newer.nrt"));
            fail("a newer file version is not merged");
        } catch (DbVersionTooHighException expected) {
            assertNull(Gui.project("Newer"));
        }
    }
}

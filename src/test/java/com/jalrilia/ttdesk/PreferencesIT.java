/*
 * Starts the program on a cleared folder with a showdebug.txt marker, past the evaluation screen.
 * It checks settings, auto-save, error logging and the debug window against one shared
 * TimeTrackerProperties. Tests change that object directly or through Preferences tab buttons,
 * then read its fields, the data or the files written. Changes made by one test, such as the
 * auto-save interval, stay in force for the tests after it.
 */
package com.jalrilia.ttdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Settings, the error log and the debug window, with the program started. */
public class PreferencesIT {
    static TimeTrackerProperties ttProps;

    @BeforeClass
    public static void start() throws Exception {
        Gui.clearWorkingFolder();
        // Created before main, so it is present when the program starts. stop() deletes it, so
        // later classes start without it.
        new File("showdebug.txt").createNewFile();
        InerTrak.main(new String[0]);
        Gui.click("Continue Evaluation");
        ttProps = TimeTrackerData.getInstance().getProperties();
    }

    @AfterClass
    public static void stop() {
        new File("showdebug.txt").delete();
    }

    @Test(timeout = 60000)
    public void theFirstStartWithoutASettingsFileSettlesTheDefaults() throws Exception {
        String clientTemplate = new File("templates/client_template.html").getAbsolutePath();
        // A field in the main window must show the absolute path of the client template under the
        // working folder.
        assertTrue(Gui.within(InerTrak.getMainFrame(), javax.swing.JTextField.class).stream().anyMatch(f -> clientTemplate.equals(f.getText())));

        TimeTrackerData.getInstance().addNewProject("Hosting", -1, 20000, true);
        javax.swing.JTable projects = Gui.all(javax.swing.JTable.class).get(0);
        SwingUtilities.invokeAndWait(() -> {
            for (int row = 0; row < projects.getRowCount(); row++) {
                // The row is found by the text in column 1, since the test does not fix the row
                // order.
                if (String.valueOf(projects.getValueAt(row, 1)).contains("Hosting")) {
                    projects.setRowSelectionInterval(row, row);
                    // Renders the selected Hosting cell before the colour is read, so the check
                    // below follows a real paint of that row.
                    projects.prepareRenderer(projects.getCellRenderer(row, 1), row, 1);
                }
            }
        });
        // Hosting was added with true as its last argument. Its text colour must equal the
        // flat-rate colour held in the settings.
        assertEquals(new java.awt.Color(ttProps.flatRateColorRGB), Gui.project("Hosting").getTextColor());

        javax.swing.JTabbedPane tabs = Gui.all(javax.swing.JTabbedPane.class).get(0);
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(1));
        // One click must leave the box false, so it has to have been ticked by default.
        Gui.click("Use special color for flat rate projects");
        assertFalse(ttProps.useFlatRateColor);
    }

    @Test(timeout = 60000)
    public void applyingGeneralPreferencesLeavesBilledDatesBilled() throws Exception {
        ProjectInfo billed = TimeTrackerData.getInstance().addNewProject("Billed", -1, 5000, false);
        // Built billed, so Apply can be checked not to clear it.
        InstElement date = new InstElement(billed, new java.util.Date(1764580000000L), 3600, true, true, "");
        billed.addInstance(date);
        javax.swing.JTabbedPane tabs = Gui.all(javax.swing.JTabbedPane.class).get(0);
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(tabs.indexOfTab("Preferences")));
        Gui.click("Lighten the color of completed Projects");
        Gui.click("Apply");
        assertTrue(ttProps.lightenDoneProjectColor);
        assertTrue(date.isBilled());
    }

    @Test(timeout = 60000)
    public void theTimerAutoSavesOnlyWhileAutoSaveIsTicked() throws Exception {
        TimeTrackerData ttData = TimeTrackerData.getInstance();
        ttProps.doAutoSave = false;
        ttProps.autoSaveInterval = 1000;
        // Tells the timer thread about the changed settings, with a null event.
        TimerThread.getInstance().stateChanged(null);
        ttData.addNewProject("Unsaved", -1, 5000, false);
        // Three seconds pass with auto-save off, and the change must still be unsaved after them.
        Thread.sleep(3000);
        assertTrue("not saved while unticked", ttData.hasAnythingChangedSinceSave());
        ttProps.doAutoSave = true;
        // Once auto-save is ticked, polls up to five seconds for the timer to save.
        for (int i = 0; i < 50 && ttData.hasAnythingChangedSinceSave(); i++) {
            Thread.sleep(100);
        }
        assertFalse(ttData.hasAnythingChangedSinceSave());
    }

    @Test(timeout = 60000)
    public void savedSettingsAreInForceAtTheNextStart() throws Exception {
        ttProps.currencySymbol = "EUR";
        ttProps.projMoniker = "Job";
        ttProps.savePropertiesFile();

        // The properties as the next start reads them from inertrak.properties.
        Constructor<TimeTrackerProperties> next = TimeTrackerProperties.class.getDeclaredConstructor();
        next.setAccessible(true);
        TimeTrackerProperties atNextStart = next.newInstance();
        assertEquals("EUR", atNextStart.currencySymbol);
        assertEquals("Job", atNextStart.projMoniker);
    }

    @Test(timeout = 60000)
    public void anUnexpectedErrorIsLoggedInTheHomeFolder() throws Exception {
        File log = new File(System.getProperty("user.home"), "inertrak_error.txt");
        log.getParentFile().mkdirs();
        log.delete();
        // Runs on a thread of its own, because the call shows an OK dialog. The loop ends when OK
        // shows or the thread ends.
        Thread t = new Thread(() -> InerTrak.logMajorError(new IllegalStateException("broken"), "PIT.t"));
        t.start();
        while (t.isAlive() && !Gui.all(javax.swing.JButton.class).stream().anyMatch(b -> "OK".equals(b.getText()))) {
            Thread.sleep(100);
        }
        Gui.click("OK");
        // Joined after OK is clicked, so the log is finished before it is read.
        t.join();
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text, text.contains("Caught in: PIT.t") && text.contains("IllegalStateException: broken"));
    }

    @Test(timeout = 60000)
    public void theDebugWindowShowsWhenShowdebugTxtIsThere() {
        // Called from the test thread; the text must already be in a shown text area when the call
        // returns.
        MainFrame.debugOut("hello from the test");
        boolean shown = false;
        for (JTextArea area : Gui.all(JTextArea.class)) {
            shown |= area.getText().contains("hello from the test");
        }
        assertTrue(shown);
    }
}

/*
 * Seeds a data file with one client, one project and two dates, starts the program past the
 * evaluation screen, and finds its MainFrame. It then builds screen panels outside the main window
 * against the same TimeTrackerData. Each test mounts a panel, drives it through its table model or
 * its listeners on the event thread, and checks that the shared data or properties changed. All
 * tests share that data, so an edit made by one, such as a client's rate, stays for the others.
 */
package com.jalrilia.ttdesk;

import static org.junit.Assert.assertEquals;

import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.JTableHeader;

import org.junit.BeforeClass;
import org.junit.Test;

/** The other version's screens, built against this version's data in the running program. */
public class OtherVersionIT {
    static TimeTrackerData ttData;
    static MainFrame mainFrame;

    @BeforeClass
    public static void start() throws Exception {
        Gui.clearWorkingFolder();
        Files.write(new File("inertrak_data.nrt").toPath(), Arrays.asList(
            "InerTrakHeader,8,tester,2026.12.01 09:00 AM",
            "Client,1,7500,1,-16777216,65618,65618,65618,Acme",
            "Project,32769,1,2026.12.01,null,0,false,false,false,0,null,tester,65618,65618,65618,Website",
            "Instance,2026.12.01,7200,5000,true,false,65536,65536,65536",
            "Instance,2026.12.02,1800,5000,true,true,65536,65536,65536"));
        InerTrak.main(new String[0]);
        Gui.click("Continue Evaluation");
        ttData = TimeTrackerData.getInstance();
        // Scans every open frame and keeps the last MainFrame found. The panels below take it as
        // their owner.
        for (Frame f : Frame.getFrames()) {
            if (f instanceof MainFrame) {
                mainFrame = (MainFrame) f;
            }
        }
    }

    /** Shows the screen as the selected tab of a window of its own, as the other version did. */
    static JTable show(JComponent screen) throws Exception {
        // Builds the window on the event thread and waits, so the panel's tables exist when the
        // lookup below runs.
        SwingUtilities.invokeAndWait(() -> {
            JTabbedPane tabs = new JTabbedPane();
            // A placeholder first tab makes selecting index 1 a real change, so the panel gets a
            // change event.
            tabs.addTab("first", new javax.swing.JPanel());
            tabs.addTab("other", screen);
            // The cast throws unless the panel is a ChangeListener, so only such panels can be
            // passed to show.
            tabs.addChangeListener((javax.swing.event.ChangeListener) screen);
            JFrame frame = new JFrame();
            frame.add(tabs);
            frame.setSize(900, 500);
            frame.setVisible(true);
            tabs.setSelectedIndex(1);
        });
        return Gui.within(screen, JTable.class).get(0);
    }

    @Test(timeout = 60000)
    public void dateViewListsTheDatesAndSortsOnAHeaderClick() throws Exception {
        JTable table = show(new DateViewPanel(mainFrame, ttData));
        // The two dates, and a totals row when the settings ask for one.
        assertEquals(ttData.getProperties().detailsIncludeTotals ? 3 : 2, table.getRowCount());
        JTableHeader header = table.getTableHeader();
        // Model column 0 is converted to its view position, then 5 is added to the header cell's
        // left edge, so the click lands inside that column wherever it was moved.
        int dateColumnX = header.getHeaderRect(table.convertColumnIndexToView(0)).x + 5;
        List<Object> firstDates = new ArrayList<>();
        for (int click = 0; click < 2; click++) {
            SwingUtilities.invokeAndWait(() -> {
                // The event is handed only to HeaderClickListener instances, so no other header
                // listener sees it.
                MouseEvent e = new MouseEvent(header, MouseEvent.MOUSE_CLICKED, 0, 0, dateColumnX, 5, 1, false);
                for (java.awt.event.MouseListener l : header.getMouseListeners()) {
                    if (l instanceof HeaderClickListener) {
                        l.mouseClicked(e);
                    }
                }
            });
            // Each click must leave column 0 stored as the sort column in the properties.
            assertEquals(0, ttData.getProperties().detailsSortColumn);
            // Both passes read the first row of the model, leaving two values to compare.
            firstDates.add(table.getModel().getValueAt(0, 0));
        }
        // The second click on the same column turns the order round.
        assertEquals(false, firstDates.get(0).equals(firstDates.get(1)));
    }

    @Test(timeout = 60000)
    public void clientScreenEditsThisVersionsClients() throws Exception {
        JTable clients = show(new ColorSettingsPanel(mainFrame, ttData));
        assertEquals("Acme", clients.getModel().getValueAt(0, 0));
        // Set as text with two decimals. The check below expects 8000, a hundred times the figure
        // typed.
        SwingUtilities.invokeAndWait(() -> clients.getModel().setValueAt("80.00", 0, 1));
        ClientInfo acme = ttData.getClientData().getClientByName("Acme");
        assertEquals(8000, acme.getHourlyRate());
        // A project without a rate of its own takes its client's.
        assertEquals(8000, Gui.project("Website").getHourlyRate());
    }

    @Test(timeout = 60000)
    public void projectDetailsShowTheSelectedProjectsDatesAndNote() throws Exception {
        // Uses the main window's project list, so the details panel selects from the list the
        // program shows.
        ProjectListPanel projectList = Gui.all(ProjectListPanel.class).get(0);
        // Set before the panel is built, so the note shown must come from the project itself.
        Gui.project("Website").setNoteText("call the client");
        TaskDetailsPanel details = new TaskDetailsPanel(mainFrame, projectList, ttData);
        SwingUtilities.invokeAndWait(() -> {
            // layoutComponents runs before showTask in the same event-thread call, so the panel is
            // laid out before it is filled.
            details.layoutComponents();
            details.showTask(ttData.findRowForProject(Gui.project("Website")), true);
        });
        assertEquals("call the client", details.getProjectNote());
        // Two rows, one for each seeded date of Website.
        assertEquals(2, Gui.within(details, JTable.class).get(0).getRowCount());
    }
}

/*
 * Drives the Upload tab's client side against an EsServerStandIn process started in its own
 * es-server folder. The panel finds the server by multicast, then a ClientCommThread steps through
 * test, join, upload and name fetch. Each step's result code reaches the results queue through the
 * thread's listener, and next() takes the codes one at a time, so the asserted order is the order
 * in which they arrive. The server is started once for the class, and both tests share the static
 * ttData read from the test's data file.
 */
package com.jalrilia.ttdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Upload tab against the ES server stand-in, in the test namespace (multicast on loopback). */
public class UploadIT {
    static Process server;
    static final File SERVER_DIR = new File("es-server");
    static TimeTrackerData ttData;
    final BlockingQueue<Integer> results = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void start() throws Exception {
        Gui.clearWorkingFolder();
        Files.write(new File("inertrak_data.nrt").toPath(), Arrays.asList(
            "InerTrakHeader,8,tester,2026.12.01 09:00 AM",
            "Project,32769,-1,2026.12.01,null,5000,false,false,false,0,null,tester,65618,65618,65618,Website",
            "Instance,2026.12.01,3600,5000,true,false,65536,65536,65536"));
        SERVER_DIR.mkdirs();
        // Empties the server folder so that its user list and data start fresh, which the later
        // check on lastUpdateTime.0, the first user's entry, depends on.
        for (File f : SERVER_DIR.listFiles()) {
            f.delete();
        }
        server = Gui.startStandIn(SERVER_DIR, "com.jalrilia.ttdesk.EsServerStandIn");
        InerTrak.main(new String[0]);
        Gui.click("Continue Evaluation");
        ttData = TimeTrackerData.getInstance();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.destroy();
        server.waitFor(30, TimeUnit.SECONDS);
    }

    /**
     * Waits up to 30 seconds for the next code and gives 0 when none came, so a silent server
     * fails the equality assertions with a readable value instead of a null unboxing error.
     */
    int next() throws InterruptedException {
        Integer code = results.poll(30, TimeUnit.SECONDS);
        return code == null ? 0 : code;
    }

    @Test(timeout = 120000)
    public void findsTheServerJoinsUploadsAndFetchesNames() throws Exception {
        JTabbedPane tabs = Gui.all(JTabbedPane.class).get(0);
        // Index 10 is the Upload tab, in the order StartIT checks, and it is selected on the event
        // thread before the UploadPanel is looked up.
        SwingUtilities.invokeAndWait(() -> tabs.setSelectedIndex(10));
        UploadPanel upload = Gui.all(UploadPanel.class).get(0);
        Method findServer = UploadPanel.class.getDeclaredMethod("findServer");
        findServer.setAccessible(true);
        assertEquals(true, findServer.invoke(upload));
        assertEquals("127.0.0.1", ttData.getProperties().serverIpAddress);

        ClientCommThread comm = new ClientCommThread(
            e -> results.add(((CommResult) e.getSource()).getResultCode()), "127.0.0.1", ttData);
        comm.testServer();
        assertEquals("server on", 1, next());
        // The first join request only asks and gets 2. EsServerStandIn's listener authorizes every
        // unauthorized user, so asking again is granted with 3.
        comm.sendRequestJoin();
        assertEquals("asked to join", 2, next());
        comm.sendRequestJoin();
        assertEquals("granted", 3, next());
        // One upload gives two codes, 4 and then 5, read in that order.
        comm.uploadData();
        assertEquals(4, next());
        assertEquals("sent", 5, next());
        comm.fetchClprList();
        assertEquals("names fetched", 6, next());

        // The server records the upload's time once it has merged the data.
        File users = new File(SERVER_DIR, "inertrak_es.properties");
        // Polls at most 200 times at 100 ms, about 20 seconds, until the server's users file holds
        // a numeric lastUpdateTime.0. The (?s) flag lets .* cross the line breaks of the
        // properties file.
        for (int i = 0; i < 200 && !new String(Files.readAllBytes(users.toPath())).matches("(?s).*lastUpdateTime.0=[0-9].*"); i++) {
            Thread.sleep(100);
        }
        // Stopping the process runs its shutdown hook, which saves the merged data, so the
        // server's inertrak_data.nrt is read only after waitFor has returned.
        stop();
        String serverData = new String(Files.readAllBytes(new File(SERVER_DIR, "inertrak_data.nrt").toPath()));
        assertTrue(serverData, serverData.contains("Website"));
    }

    @Test(timeout = 60000)
    public void saysSoWhenNoServerIsAtTheAddress() throws Exception {
        ClientCommThread comm = new ClientCommThread(
            e -> results.add(((CommResult) e.getSource()).getResultCode()), "127.0.0.2", ttData);
        comm.testServer();
        assertTrue(next() < 0);
    }
}

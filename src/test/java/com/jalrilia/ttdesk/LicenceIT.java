/*
 * Starts the program once for the whole class on a working folder cleared of earlier data,
 * settings and registration, and checks the licence paths while it is still in evaluation. One
 * test gives a wrong code straight to the properties. One clicks through the purchase dialogs and
 * reads the log that the browser launch writes. One runs the purchase loader against a local store
 * server on port 80. All three read the properties object fetched at start.
 */
package com.jalrilia.ttdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lorrofen.checkout.KrmException;
import com.lorrofen.checkout.KrmInitStringMaker;
import com.lorrofen.checkout.KrmListener;
import com.lorrofen.checkout.KrmLoader;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.StoreServer;

/** The licence screens' jobs, with the program started and still in its evaluation. */
public class LicenceIT {
    /**
     * Fetched once after start-up, so the tests read registration from the same object the program
     * uses.
     */
    static TimeTrackerProperties ttProps;

    @BeforeClass
    public static void start() throws Exception {
        // Cleared before main, so the program starts as on a first run and shows the evaluation
        // screens that the click test needs.
        Gui.clearWorkingFolder();
        InerTrak.main(new String[0]);
        ttProps = TimeTrackerData.getInstance().getProperties();
    }

    @Test(timeout = 60000)
    public void aWrongRegistrationCodeIsRefused() {
        assertFalse(ttProps.setUserNameAndCode("tester", "1234567"));
        assertFalse(ttProps.isRegistered());
    }

    @Test(timeout = 60000)
    public void goToWebSiteWithinTheTrialOpensTheStoreAndThenTheMainWindow() throws Exception {
        // The path comes from the BROWSER_LOG environment variable. The file is deleted first, so
        // the check below can pass only on what this run wrote.
        java.io.File browserLog = new java.io.File(System.getenv("BROWSER_LOG"));
        browserLog.delete();
        // Each clickInto waits until a button of the next modal dialog shows, so the next lookup
        // finds it: purchase, then web site, then OK.
        Gui.clickInto("Purchase Now...", "Go to Web Site");
        Gui.clickInto("Go to Web Site", "OK");
        Gui.click("OK");
        // Polls up to 50 times at 100 ms, about five seconds, for the main window that the dialogs
        // lead to.
        for (int i = 0; i < 50 && !InerTrak.getMainFrame().isVisible(); i++) {
            Thread.sleep(100);
        }
        assertTrue(InerTrak.getMainFrame().isVisible());
        assertTrue(new String(java.nio.file.Files.readAllBytes(browserLog.toPath())).contains("order.lorrofen.com"));
    }

    @Test(timeout = 120000)
    public void aPurchaseAgainstTheStoreEndsUnpaid() throws Exception {
        // Started before the loader and stopped in finally, so a failed assertion does not leave
        // port 80 held.
        StoreServer store = new StoreServer(80);
        store.start();
        try {
            // The calls SplashScreen.doKrmPurchase makes.
            KrmInitStringMaker initMaker = new KrmInitStringMaker();
            initMaker.setProductDbName("PRODUCT_DB_NAME");
            initMaker.setVendorId("VENDOR_ID");
            initMaker.addDisplayName("en", InerTrak.APPLICATION_NAME);
            initMaker.addPrice("USD", "45.00");
            // The listener completes this future from whatever thread calls onComplete, so the
            // test can wait on it with a limit.
            CompletableFuture<Integer> status = new CompletableFuture<>();
            KrmLoader loader = new KrmLoader(initMaker.build(), new KrmListener() {
                public void onStart() {
                }

                public void onComplete(int code, KrmException e) {
                    status.complete(code);
                }
            });
            loader.setLogging(true);
            loader.setSecure(false);
            loader.start2();
            // Waits at most 90 seconds, inside the 120-second test timeout, for the code the
            // listener received.
            assertEquals("the start-up ends in an init failure", -20, (int) status.get(90, TimeUnit.SECONDS));
            assertFalse(ttProps.isRegistered());
            net.jalvovia.HttpClient client = new net.jalvovia.HttpClient(1000); // as the store's requests use it
            assertEquals(net.jalvovia.HttpClient.DONE, client.fetchUrl("http://krm.lorrofen.com/KRM/init"));
            // After a pause, checks that the status of the finished request is still DONE.
            Thread.sleep(1500);
            assertEquals("a request that ended stays done", net.jalvovia.HttpClient.DONE, client.getStatus());
        } finally {
            store.stop();
        }
    }
}

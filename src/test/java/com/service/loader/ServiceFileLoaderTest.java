package com.service.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.Test;

import zeroconf.service.ServiceRegistry;

/** Runs in the test namespace, where mDNS stays on loopback. */
public class ServiceFileLoaderTest {

    @Test(timeout = 60000)
    public void registersRecordsAfterCommentsAndStopsAtABadPort() throws Exception {
        File file = File.createTempFile("services", ".txt");
        Files.write(file.toPath(), Arrays.asList(
            "# printers", "", "Office Printer", "_ipp._tcp", "local.", "631",
            "Broken", "_http._tcp.local", "local.", "eighty",
            "Never Read", "_ftp._tcp.", "local.", "21"));
        try {
            // The constructor is expected to throw NumberFormatException on "eighty", after Office
            // Printer has been registered and before Never Read is read.
            new ServiceFileLoader(ServiceRegistry.getInstance(), file.getPath());
            fail("a port that is no number ends the file");
        } catch (NumberFormatException expected) {
            // the records before it stay registered
        }

        JmDNS browser = JmDNS.create(InetAddress.getByName("127.0.0.1"));
        try {
            // The browse waits up to 6 seconds. Exactly one _ipp service must answer, with the
            // name and port from the file, and no _ftp service may answer within 3 seconds.
            ServiceInfo[] found = browser.list("_ipp._tcp.local.", 6000);
            assertEquals(1, found.length);
            assertEquals("Office Printer", found[0].getName());
            assertEquals(631, found[0].getPort());
            assertEquals(0, browser.list("_ftp._tcp.local.", 3000).length);
        } finally {
            browser.close();
        }
    }
}

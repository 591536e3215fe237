package com.jalrilia.ttdesk;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.UpdateSite;

/** Help > Check for New Version against the update site's stand-in (HTTPS), in the test namespace. */
public class UpdateCheckIT {

    @Test(timeout = 60000)
    public void comparesTheSiteVersionWithThisBuild() throws Exception {
        File folder = Files.createTempDirectory("update").toFile();
        File version = new File(folder, "version.txt");
        // The site's key, for its name, which the program trusts as a real site's would be
        String keys = new File(folder, "site.p12").getPath();
        // A nonzero exit code means keytool made no certificate, so the test stops here rather
        // than failing later in the TLS handshake.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "site", "-keyalg", "RSA", "-dname", "CN=www.vendor.example", "-ext",
            "SAN=dns:www.vendor.example", "-keystore", keys, "-storepass", "changeit").inheritIO().start().waitFor());
        // These javax.net.ssl properties are JVM-wide and are read when the default SSL context is
        // first built, so they are set before the site starts or any query runs.
        for (String store : new String[] {"keyStore", "trustStore"}) {
            System.setProperty("javax.net.ssl." + store, keys);
            System.setProperty("javax.net.ssl." + store + "Password", "changeit");
        }
        UpdateSite site = new UpdateSite(folder, 443);
        site.start();
        try {
            // version.txt does not exist yet, so the first query finds no file. The test then
            // expects 30507 to equal this build's version and 30600 to be newer.
            assertEquals(AutoUpdateHandler.VERSION_FILE_NOT_FOUND, new AutoUpdateHandler().getRemoteVersionStatus());
            Files.write(version.toPath(), "version=30507\n".getBytes());
            assertEquals(AutoUpdateHandler.IS_UP_TO_DATE, new AutoUpdateHandler().getRemoteVersionStatus());
            Files.write(version.toPath(), "version=30600\n".getBytes());
            assertEquals(AutoUpdateHandler.NEW_VERSION_AVAILABLE, new AutoUpdateHandler().getRemoteVersionStatus());
        } finally {
            site.stop();
        }
        assertEquals("no server at the address", AutoUpdateHandler.UNKNOWN_PROBLEM,
            new AutoUpdateHandler().getRemoteVersionStatus());
    }
}

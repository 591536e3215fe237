package com.jalrilia.ttdesk;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import standin.UpdateSite;

/** Help > Check for New Version against the update site's stand-in, in the test namespace. */
public class UpdateCheckIT {

    @Test(timeout = 60000)
    public void comparesTheSiteVersionWithThisBuild() throws Exception {
        File folder = Files.createTempDirectory("update").toFile();
        File version = new File(folder, "version.txt");
        UpdateSite site = new UpdateSite(folder, 80);
        site.start();
        try {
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

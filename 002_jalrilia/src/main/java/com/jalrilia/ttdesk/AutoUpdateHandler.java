package com.jalrilia.ttdesk;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/**
 * Downloads an update to InerTrak if it is found. It downloads a properties
 * file on the server and compares the version number to the current one.
 * 
 * <br>
 * <br>
 * If the current version is the same as the latest build, nothing happens. If
 * the server's version is newer, it attempts to download and replace the
 * existing files.
 * 
 * 
 */

public class AutoUpdateHandler implements ActionListener {

    /**
     * Value returned by getRemoteVersionStatus() when the version status file
     * is not found.
     */
    static final int VERSION_FILE_NOT_FOUND = -1;

    /**
     * Value returned by getRemoteVersionStatus() when there is a problem with
     * the version status file other than that it is not found.
     */
    static final int UNKNOWN_PROBLEM = 0;

    /**
     * Value returned by getRemoteVersionStatus() when the version on the server
     * is not later than the version of the current InerTrak program.
     */
    static final int IS_UP_TO_DATE = 1;

    /**
     * Value returned by getRemoteVersionStatus() when the version on the server
     * is later than the version of the current InerTrak program.
     */
    static final int NEW_VERSION_AVAILABLE = 2;

    private static final int FAILURE = -1;

    private static final int SUCCESS = 0;

    /**
     * The name of the property in the version file that gives the version of
     * the program that is the latest build. When this is greater than the
     * current version, a new version is available for download.
     */
    private static final String VERSION_PROP = "version";

    /**
     * The name of the Mac OS version of the list of files to download and
     * decompress in the version file
     */
    private static final String MAC_FILE_PROP = "macFileList";

    /**
     * The name of the MS Windows version of the list of files to download and
     * decompress in the version file
     */
    private static final String WIN_FILE_PROP = "winFileList";

    /**
     * The name of the Mac OS version of the list of checksums in the version
     * file
     */
    private static final String MAC_CHECKSUM_PROP = "macChecksum";

    /**
     * The name of the MS Windows version of the list of checksums in the
     * version file
     */
    private static final String WIN_CHECKSUM_PROP = "winChecksum";

    /**
     * The base URL to be prepended to everything in the version file
     */
    private static final String BASE_URL =
        "https://www.vendor.example/app/update/";

    private static final int BUFFER_SIZE = 2048;

    /**
     * Stores the latest build version number that is downloaded from the
     * webserver
     */
    private int retrievedVersion = 0;

    /**
     * The properties parsed from the version file downloaded from the update
     * server.
     */
    private Properties properties = null;

    /**
     * The message popup that is displayed when the application is downloading
     * the zip file.
     */
    private MessagePopup waitDialog = null;

    /**
     * The load progress bar that shows the downloaded progress.
     */
    private JProgressBar progressBar = null;

    /**
     * The text line that is displayed above the progress bar
     */
    private JLabel waitLabel = null;

    /**
     * When the user cancels during the download, this is set to TRUE, and the
     * download process should stop.
     */
    private volatile boolean cancelDownload = false;

    /**
     * Create an AutoUpdateHandler.
     */
    AutoUpdateHandler() {
    }

    /**
     * Download a metadata file from the update server to determine whether a
     * newer version of the InerTrak program is available. Returns one of:
     * <ul>
     * <li>VERSION_FILE_NOT_FOUND - if the version file is not found</li>
     * <li>UNKNOWN_PROBLEM - if there is a problem other than the version file
     * not being found (connection failure, etc).</li>
     * <li>IS_UP_TO_DATE - if the server's version is not newer</li>
     * <li>NEW_VERSION_AVAILABLE - if the server's version is newer</li>
     * </ul>
     * 
     * The correct way to call this is to call it it its own thread, like this:
     * 
     * <code>
     *       new Thread(new Runnable() { public void run() 
     *       { int status = autoUpdateHandler.getRemoteVersionStatus(); ...; } }).start(); 
     * </code>
     * 
     * @return the status of a new version being available. If there is a new
     *         version available, this will return NEW_VERSION_AVAILABLE.
     */
    int getRemoteVersionStatus() {
        try {
            URL url = new URL(BASE_URL + "version.txt");
            URLConnection connection = url.openConnection();
            InputStream inStream = connection.getInputStream();
            properties = new Properties();
            try {
                properties.load(inStream);
            } finally {
                inStream.close();
            }
            String versionStr = properties.getProperty(VERSION_PROP);
            if (versionStr == null)
                retrievedVersion = 0;
            else
                retrievedVersion = Integer.parseInt(versionStr);
            // compare against the version of this build
            if (retrievedVersion <= 30507)
                return IS_UP_TO_DATE;
            else
                return NEW_VERSION_AVAILABLE;
        } catch (FileNotFoundException exp) {
            return VERSION_FILE_NOT_FOUND;
        } catch (Exception exp) {
            return UNKNOWN_PROBLEM;
        }
    }

    /**
     * On mac, make a copy of the InerTrak program, spawn an external update
     * program to manage the download and asynchronous update of InerTrak, and
     * then quit.<br>
     * <br>
     * This functionality is not implemented yet.
     */
    void spawnUpdater() {

    }

    /**
     * Initiate the thread that download and installs the new version
     */
    void startTheUpdateThread() {
        new Thread(new Runnable() {
            public void run() {

                getTheUpdate();
            }
        }).start();
    }

    /**
     * Invoked when the update has been installed successfully into InerTrak and
     * user is informed that they have to quit and restart.
     */
    private void showSuccessMsg() {
        if (waitDialog != null) {
            waitDialog.hideMe();
            waitDialog = null;
        }
        String msg = "The update was successfully downloaded!   \n"
            + "You must quit and relaunch "
            + InerTrak.APPLICATION_NAME
            + "\n"
            + "in order to use the new version.\n"
            + "Program data will be automatically\n"
            + "saved if you select \"Quit Now\".";
        Object[] buttonStrings = { "OK", "Quit Now" };
        int retVal =
            JOptionPane.showOptionDialog(
                MainFrame.getFrame(),
                msg,
                "Relaunch Required",
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.INFORMATION_MESSAGE,
                null,
                buttonStrings,
                buttonStrings[0]);
        if (retVal == 1) {
            MainFrame.exitProgram();
        }
    }

    private void showCorruptedFileMessage() {
        showUserError(
            "The file was downloaded, but it appears to be corrupted.  \n"
                + "Please try again. If the problem persists, contact\n"
                + "support@vendor.example.",
            "Download Failed");
    }

    private void showUserError(String msg, String title) {
        if (waitDialog != null) {
            waitDialog.hideMe();
            waitDialog = null;
        }
        MainFrame.showUserError(msg, title);
    }

    /**
     * Download and install the files listed in the version file, and tell the
     * user to relaunch when this succeeds.
     */
    private void getTheUpdate() {

        try {
            cancelDownload = false;
            boolean success = false;

            if (InerTrak.IS_MAC_OSX) {
                success = doUpdate(MAC_FILE_PROP, MAC_CHECKSUM_PROP);
                if (success)
                    showSuccessMsg();
            } else if (InerTrak.IS_WINDOWS) {
                success = doUpdate(WIN_FILE_PROP, WIN_CHECKSUM_PROP);
                if (success)
                    showSuccessMsg();
            } else {
                // not mac or win, just treat like Windows...
                success = doUpdate(WIN_FILE_PROP, WIN_CHECKSUM_PROP);
                if (success)
                    showSuccessMsg();
            }

        } catch (Throwable th) {
            InerTrak.logMajorError(th, "AUH.gTU", this);
            return;
        } finally {
            if (waitDialog != null) {
                waitDialog.hideMe();
                waitDialog = null;
            }
        }
    }

    private boolean hasWritePermission() {
        boolean hasPermission = true;

        File file = new File("zzz.tmp");

        try {
            if (file.exists() == true) {
                // if file already exists, delete the file...
                hasPermission = file.delete();
                if (!hasPermission)
                    return false;
            }

            // file does not exist, or it has been deleted...
            hasPermission = file.createNewFile();
            return hasPermission;

        } catch (Exception exp) {
            return false;
        } finally {
            file.delete();
        }
    }

    private boolean doUpdate(String fileListProp, String checksumProp) {
        String zipFileList = properties.getProperty(fileListProp);
        String checksumList = properties.getProperty(checksumProp);
        if ((zipFileList == null) || (checksumList == null)) {
            showUserError(
                "The information needed to do the update\n"
                    + "was not found on the server. Please report  \n"
                    + "this problem to support@vendor.example.",
                "Update Information Not Found");
            return false;
        }

        // before we get too far, make sure we have permission in the
        // current directory to change the files...
        if (InerTrak.IS_MAC_OSX && (!hasWritePermission())) {
            showUserError(
                "You do not have write permission in the \n"
                    + "InerTrak directory, so the automatic update\n"
                    + "cannot be performed.",
                "No Write Permission");
            return false;
        }

        StringTokenizer fileTokenizer = new StringTokenizer(zipFileList, ",");
        int numFiles = fileTokenizer.countTokens();
        StringTokenizer checksumTokenizer =
            new StringTokenizer(checksumList, ",");
        int fileCount = 0;
        while (fileTokenizer.hasMoreTokens() == true) {
            String zipFileName = fileTokenizer.nextToken().trim();
            fileCount++;
            String checksumStr = checksumTokenizer.nextToken().trim();
            long readCheckSum = Long.parseLong(checksumStr);

            // download the current file...
            if (downloadFile(zipFileName, fileCount, numFiles) == false)
                return false;

            long zipCheckSum = unZipAFile(zipFileName);
            if (zipCheckSum != readCheckSum) {
                // file has been corrupted!
                File zipFile = new File(zipFileName);
                zipFile.delete();
                showCorruptedFileMessage();
                return false;
            }

            String tarFileName = null;
            String fileName = null;
            // zip file was unzipped and we can now get the core file name
            // need to strip off the .zip...
            String nextFileName =
                zipFileName.substring(0, zipFileName.lastIndexOf("."));
            // if we need to, we may need to untar the file
            if (InerTrak.IS_MAC_OSX && nextFileName.endsWith(".tar")) {
                tarFileName = nextFileName;
                if (unTarByCommand(tarFileName) != 0) {
                    return false;
                }
                fileName =
                    tarFileName.substring(0, tarFileName.lastIndexOf("."));
            } else {
                fileName = nextFileName;
            }

            String baseFileName =
                fileName.substring(0, fileName.lastIndexOf("."));
            String fileExtension = fileName.substring(fileName.lastIndexOf("."));
            File curFile = new File(fileName);
            File oldFile = new File(baseFileName + "_old" + fileExtension);
            File newFile = new File(baseFileName + "_new" + fileExtension);

            if (oldFile.exists() == true) {
                if (oldFile.delete() == false)
                    return false;
            }

            if (curFile.exists() == true) {
                if (curFile.renameTo(oldFile) == false)
                    return false;
            }

            if (newFile.renameTo(curFile) == false)
                return false;

            File zipFile = new File(zipFileName);
            if (! zipFile.delete()) {
				// TODO: display some message when this fails...
			}

            if (tarFileName != null) {
                File tarFile = new File(tarFileName);
                if (! tarFile.delete()) {
					// TODO: display some message when this fails...
				}
            }

        }  // end of WHILE loop for going through the list of files...

        return true;

    }

    private void makeProgressWindow(int maxValue, int fileCount, int numFiles) {
        if (waitDialog == null) {
            progressBar = new JProgressBar(0, maxValue);
            progressBar.setValue(0);
            progressBar.setStringPainted(true);
            JPanel progressPanel = new JPanel(new BorderLayout());
            progressPanel.setOpaque(false);

            // wait message
            waitLabel =
                new JLabel(
                    "Downloading file "
                        + fileCount
                        + " of "
                        + numFiles
                        + "         ",
                    SwingConstants.CENTER);
            progressPanel.add(waitLabel, BorderLayout.NORTH);
            progressPanel.add(progressBar, BorderLayout.CENTER);

            waitDialog =
                new MessagePopup(
                    MainFrame.getFrame(),
                    progressPanel,
                    "Please Wait",
                    this);
            waitDialog.showMe();
        } else {
            waitLabel.setText(
                "Downloading file "
                    + fileCount
                    + " of "
                    + numFiles
                    + "         ");
            progressBar.setValue(0);
            progressBar.setMaximum(maxValue);
        }
    }

    private boolean downloadFile(String fileName, int fileCount, int numFiles) {
        BufferedOutputStream destStream = null;
        InputStream inStream = null;
        try {
            URL url = new URL(BASE_URL + fileName);
            URLConnection connection = url.openConnection();
            int downloadSize = connection.getContentLength();
            makeProgressWindow(Math.max(downloadSize, 0), fileCount, numFiles);

            inStream = connection.getInputStream();
            FileOutputStream outputStream = new FileOutputStream(fileName);
            // Set up stream pipeline.
            destStream =
                new BufferedOutputStream(outputStream, BUFFER_SIZE);
            // Read the file in BUFFER_SIZE blocks and save to local file.
            int total = 0;
            byte[] data = new byte[BUFFER_SIZE];
            int count;
            while ((count = inStream.read(data, 0, BUFFER_SIZE))
                != -1) {
                destStream.write(data, 0, count);
                total += count;
                progressBar.setValue(total);
                // check if the user cancelled the download...
                if (cancelDownload == true) {
                    return false;
                }
            }

            // at this point, the file has been downloaded...
            return true;
        } catch (Exception e) {
            showUserError(
                "An error occurred while downloading the update:\n"
                    + e.getMessage()
                    + "\n"
                    + "Please try again later. If the problem persists,  \n"
                    + "contact support@vendor.example.",
                "Could Not Download Update File");
            return false;
        } finally {
            if (destStream != null) {
                try {
                    destStream.flush();
                    destStream.close();
                } catch (IOException ignored) {
                }
            }
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void actionPerformed(ActionEvent e) {

        // the user cancelled from the progress window
        cancelDownload = true;

    }

    static int unTarByCommand(String tarFileName) {

        String command = "tar -xf " + tarFileName;

        try {
            Process process = Runtime.getRuntime().exec(command);
            int exitCode = process.waitFor();
            exitCode = process.exitValue();
            return exitCode;

        } catch (Exception exp) {
            InerTrak.logMajorError(exp, "AUH.uTBC");
            return FAILURE;
        }
    }

    static long unZipAFile(String zipFileName) {
        CheckedInputStream checkedInStream;
        ZipInputStream zipInputStream = null;
        try {
            FileInputStream fileInputStream =
                new FileInputStream(zipFileName);
            checkedInStream =
                new CheckedInputStream(fileInputStream, new Adler32());
            zipInputStream =
                new ZipInputStream(new BufferedInputStream(checkedInStream));
            ZipEntry entry;
            while ((entry = zipInputStream.getNextEntry()) != null) {
                File entryFile = new File(entry.getName());
                if (entry.isDirectory() == true) {
                    entryFile.mkdirs();
                } else {
                    // Uncompress the file.
                    FileOutputStream outputStream =
                        new FileOutputStream(entryFile);
                    BufferedOutputStream destStream =
                        new BufferedOutputStream(
                            outputStream,
                            BUFFER_SIZE);
                    try {
                        int count;
                        byte[] data = new byte[BUFFER_SIZE];
                        while ((count =
                            zipInputStream.read(
                                data,
                                0,
                                BUFFER_SIZE))
                            != -1) {
                            destStream.write(data, 0, count);
                        }
                        destStream.flush();
                    } finally {
                        destStream.close();
                    }
                }
            }
            zipInputStream.close();
            return checkedInStream.getChecksum().getValue();

        } catch (Exception e) {
            InerTrak.logMajorError(e, "AUH.uZAF");
            return FAILURE;
        } finally {
            if (zipInputStream != null) {
                try {
                    zipInputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

}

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

public class AppUpdater implements ActionListener {
  
  /**
   * Constant indicating that the updater status was not checked for some
   * reason, such as an IO error.
   */
  static final int STATUS_UNKNOWN = 0;

  /**
   * Constant indicating that the updater is running the latest version.
   */
  static final int STATUS_UP_TO_DATE = 1;

  /**
   * Constant indicating that a newer version of InerTrak has been released
   * on the update server.
   */
  static final int STATUS_UPDATE_AVAILABLE = 2;

  /**
   * Constant indicating that the update information was not found on the
   * server.
   */
  static final int STATUS_MISSING = -1;
  
  /**
   * This is the status that is returned when the update information
   * is not found on the remote server.
   */
  private static final int STATUS_NOT_FOUND = -1;  
  
  /**
   * Status that is returned if the status check failed for any reason,
   * such as an IO error.
   */
  private static final int STATUS_CHECK_FAILED = 0;
  
  /**
   * The name of the version information from the properties file on
   * the server.
   */
  private static final String VERSION_KEY = "version";

  /**
   * The name of the list of Mac files from the properties file on
   * the server.
   */
  private static final String MAC_FILE_LIST_KEY = "macFileList";

  /**
   * The name of the list of Windows files from the properties file on
   * the server.
   */
  private static final String WIN_FILE_LIST_KEY = "winFileList";

  /**
   * The key for the list of Mac checksums in the properties file.
   */
  private static final String MAC_CHECKSUM_KEY = "macChecksum";

  /**
   * The key for the list of Windows checksums in the properties file.
   */
  private static final String WIN_CHECKSUM_KEY = "winChecksum";

  /**
   * Base URL of update files on the Web.
   */
  private static final String BASE_URL = "https://updates.example/update/";

  /**
   * The buffer size for downloading and unzipping files.
   */
  private static final int BUFFER_SIZE = 2048;

  /**
   * The version number of the remote app, as stored on the server and
   * as determined from the remote properties file.
   */
  private int remoteVersion = 0;
  
  /**
   * The java properties object containing the remote update properties.
   */
  private Properties remoteProperties = null;
  
  /**
   * Dialog showing the download progress and a Cancel button.
   */
  private WaitDialog progressDialog = null;

  /**
   * The progress bar for showing download progress of update.
   */
  private JProgressBar progressBar = null;

  /**
   * The label telling which file is being downloaded.
   */
  private JLabel progressLabel = null;

  /**
   * True iff user has pressed the Cancel button.
   */
  private volatile boolean cancelled = false;
    
  AppUpdater () { }

  /**
   * Requests the version info from the remote server and returns an int
   * indicating the status. See the STATUS_* constants for possible return
   * values.
   */
  int fetchRemoteStatus() {

    try {

      String propertiesFileUrl = BASE_URL + "version.txt";
      URL verURL = new URL(propertiesFileUrl);

      URLConnection verCon = verURL.openConnection();

      InputStream verInput = verCon.getInputStream();
      try {
        remoteProperties = new Properties();
        remoteProperties.load(verInput);
      } finally {
        verInput.close();
      }
      
      String verStr = remoteProperties.getProperty(VERSION_KEY);
      if (verStr == null) {
        remoteVersion = 0;
      } else {
        remoteVersion = Integer.parseInt(verStr);
      }
      
      // compare with the version of this build
      if (remoteVersion <= 30501) {
        return STATUS_UP_TO_DATE;
      } else {
        return STATUS_UPDATE_AVAILABLE;
      }

    } catch (FileNotFoundException exc) {
      return STATUS_MISSING;
    } catch (Exception exc) {
      return STATUS_CHECK_FAILED;
    }    
  }

  /**
   * Does nothing.
   */
  void finish() {
  }

  /**
   * Begins the update process.
   */
  void startUpdate() {
    Thread myThread = new Thread(new Runnable() {
      public void run() {
        runUpdate();
      }
    });
    myThread.start();
  }
  
  private void showRelaunchDialog() {

    // hide the wait dialog if it is still visible
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }

    String message = "The update was successfully downloaded!   \n"
      + "You must quit and relaunch " + InerTrak.APPLICATION_NAME + "\n"
      + "in order to use the new version.\n"
      + "Program data will be automatically\n"
      + "saved if you select \"Quit Now\".";

    Object[] options = {"OK", "Quit Now"};
    int answer = JOptionPane.showOptionDialog(
      MainFrame.getFrame(), message, "Relaunch Required",
      JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE,
        null, options, options[0]);

    if (answer == 1) {
      MainFrame.exitProgram();
      return;
    }
  }

  private void showDownloadFailed() {
    String message = "The file was downloaded, but it appears to be corrupted.  \n"
      + "Please try again. If the problem persists, contact\n"
      + "support@updates.example.";
    showErrorAndCleanup(message, "Download Failed");
  }
  
  /**
   * Displays the specified message and removes the wait dialog if it is
   * currently displayed.
   */
  private void showErrorAndCleanup(String message, String title) {

    // dismiss the progress dialog if it is still visible
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }

    MainFrame.showUserError(message, title);
  }  

  private void runUpdate() {
    try {
      cancelled = false;

        if (InerTrak.IS_MAC) {
          if (applyUpdate(MAC_FILE_LIST_KEY, MAC_CHECKSUM_KEY)) {
            showRelaunchDialog();
          }          
        } else if (InerTrak.IS_WINDOWS) {
          if (applyUpdate(WIN_FILE_LIST_KEY, WIN_CHECKSUM_KEY)) {
            showRelaunchDialog();            
          }           
        } else {
          if (applyUpdate(WIN_FILE_LIST_KEY, WIN_CHECKSUM_KEY)) {
            showRelaunchDialog();
          }          
        }
    } catch (Throwable exc) {
      InerTrak.logMajorError(exc, "AUH.gTU", this);
    } finally {
      if (progressDialog != null) {
        progressDialog.dismiss();
        progressDialog = null;
      }
    }
  }

  /**
   * Try to create and delete a file in the current directory.
   */
  private boolean canWriteDirectory() {
    boolean success = true;
    File tmpFile = new File("zzz.tmp");
    try {
      if (tmpFile.exists()) {
        success = tmpFile.delete();
      }
      if (!success) {
        return false;
      }
      success = tmpFile.createNewFile();
      return success;
    } catch (Exception exc) {
      return false;
    } finally {
      tmpFile.delete();
    }
  }


  /**
   * Determines which files need updating, downloads the updated files,
   * and replaces the installed files with the updated files. Returns
   * true iff all files were installed.
   */
  private boolean applyUpdate(String fileListKey, String checksumKey) {

    String fileList = remoteProperties.getProperty(fileListKey);
    String checksums = remoteProperties.getProperty(checksumKey);

    if (fileList == null || checksums == null) {
      String message = "The information needed to do the update\n"
        + "was not found on the server. Please report  \n"
        + "this problem to support@updates.example.";
      showErrorAndCleanup(message, "Update Information Not Found");      
      return false;
    }

    // first, make sure we can write to the directory
    if (InerTrak.IS_MAC) {
      if (!canWriteDirectory()) {
        String message = "You do not have write permission in the \n"
          + "InerTrak directory, so the automatic update\n"
          + "cannot be performed.";
        showErrorAndCleanup(message, "No Write Permission");
        return false;
      }
    }

    StringTokenizer files = new StringTokenizer(fileList, ",");
    int totalFiles = files.countTokens();    
    StringTokenizer sums = new StringTokenizer(checksums, ",");

    int count = 0;
    while (files.hasMoreTokens()) {
      String fileName = files.nextToken().trim();
      ++count;
      String checksumStr = sums.nextToken().trim();
      long checksum = Long.parseLong(checksumStr);
      boolean success = downloadFile(fileName, count, totalFiles);
      if (!success) {
        return false;
      }
      
      // check the integrity of the download
      long fileSum = computeChecksum(fileName);
      if (fileSum != checksum) {
        // file was corrupt, delete it without installing the part
        File oldFile = new File(fileName);
        oldFile.delete();
        showDownloadFailed();
        return false;
      }    

      // if on Mac, un-tar it
      String untardFileName = null;
      String unzippedName = null;
      String fullFileName = fileName.substring(0,
        fileName.lastIndexOf("."));
      if (InerTrak.IS_MAC && fullFileName.endsWith(".tar")) {
        untardFileName = fullFileName;
        int exitVal = extractTar(untardFileName);
        if (exitVal != 0) {
          // could not extract archive
          return false;
        }
        // strip .tar from name
        unzippedName = untardFileName.substring(0,
          untardFileName.lastIndexOf("."));
      } else {
        unzippedName = fullFileName;
      }

      String baseName = unzippedName.substring(0, unzippedName.lastIndexOf("."));
      String extension = unzippedName.substring(unzippedName.lastIndexOf("."));
      File installedFile = new File(unzippedName); 
      File oldFile = new File(baseName + "_old" + extension); 
      File inputFile = new File(baseName + "_new" + extension);


      if (oldFile.exists()) {
        if (!oldFile.delete()) { // get rid of old old file
          return false;
        }
      }

      if (installedFile.exists()) {
        if (!installedFile.renameTo(oldFile)) {  // move installed to old
          return false;
        }
      } // else installed file doesn't exist

      if (!inputFile.renameTo(installedFile)) {  // move downloaded to installed
        return false;
      }

      // remove the downloaded archives; failures are ignored
      new File(fileName).delete();
      if (untardFileName != null) {
        new File(untardFileName).delete();
      }

    }

    return true;
  }

  /**
   * Shows the progress dialog, or updates it if it is already shown.
   */
  private void showProgress(final int totalBytes, final int fileNum,
    final int totalFiles) {
    if (progressDialog == null) {
      progressBar = new JProgressBar(0, totalBytes);
      progressBar.setValue(0);
      progressBar.setStringPainted(true);
      JPanel progPanel = new JPanel(new BorderLayout());
      progPanel.setOpaque(false);
      progressLabel = new JLabel("Downloading file " + fileNum
        + " of " + totalFiles + "         ",
        SwingConstants.CENTER);
      progPanel.add(progressLabel, BorderLayout.NORTH);
      progPanel.add(progressBar, BorderLayout.CENTER);
      progressDialog = new WaitDialog(MainFrame.getFrame(), progPanel,
        "Please Wait", this);
      progressDialog.showAndWait();
    } else {
      progressLabel.setText("Downloading file " + fileNum
        + " of " + totalFiles + "         ");
      progressBar.setValue(0);
      progressBar.setMaximum(totalBytes);
    }
  }

  /**
   * Downloads the specified file from the remote server.
   */
  private boolean downloadFile(String fileName, int fileNum, int totalFiles) {

    BufferedOutputStream dest = null;
    InputStream input = null;
    try {
      URL fileURL = new URL(BASE_URL + fileName);
      URLConnection connection = fileURL.openConnection();

      int totalBytes = connection.getContentLength();

      showProgress(Math.max(totalBytes, 0), fileNum, totalFiles);

      input = connection.getInputStream();
      FileOutputStream outStream = new FileOutputStream(fileName);   
      dest = new BufferedOutputStream(outStream, BUFFER_SIZE);

      int offset = 0;
      int readStatus = 0;

      byte data[] = new byte[BUFFER_SIZE];
      while (true) {

        readStatus = input.read(data, 0, BUFFER_SIZE);

        if (readStatus == -1) {
          /* reached the end of the stream */
          break;
        }

        dest.write(data, 0, readStatus);

        offset += readStatus;
        progressBar.setValue(offset);

        if (cancelled) {
          return false;
        }
      }

    } catch (Exception exc) {
      String message = "An error occurred while downloading the update:\n"
        + exc.getMessage() + "\n"
        + "Please try again later. If the problem persists,  \n"
        + "contact support@updates.example.";
      showErrorAndCleanup(message, "Could Not Download Update File");
      return false;
    } finally {
      if (dest != null) {
        try {
          dest.flush();
          dest.close();
        } catch (IOException exc) {
          // if the close fails, there is not much we can do
        }
      }
      if (input != null) {
        try {
          input.close();
        } catch (IOException exc) {
          // if the close fails, there is not much we can do
        }
      }
    }

    return true;
  }


  /**
   * Listener for Cancel button on progress dialog.
   */
  public void actionPerformed(ActionEvent e) {
    cancelled = true;
  }

  final static int extractTar(String tarName) {    
    Process process = null;
    try {
      Runtime runtime = Runtime.getRuntime();      
      process = runtime.exec(new String[] {"tar", "-xf", tarName});
      process.waitFor();
      int exitVal = process.exitValue();
      return exitVal;
    } catch (Exception exc) {
      InerTrak.logMajorError(exc, "AUH.uTBC");
      return -1;
    }    
  }
  
  final static long computeChecksum(String zipName) {
    FileInputStream fileIn = null;
    ZipInputStream zipIn = null;
    BufferedOutputStream dest = null;
    try {
      fileIn = new FileInputStream(zipName);
      CheckedInputStream checksum
        = new CheckedInputStream(fileIn, new Adler32());

      zipIn = new ZipInputStream(
        new BufferedInputStream(checksum)
        );
      File baseDir = new File(".").getCanonicalFile();
      ZipEntry zipEntry;
      while ((zipEntry = zipIn.getNextEntry()) != null) {    
        File archivedFile = new File(zipEntry.getName()); 
        checkInsideDirectory(baseDir, archivedFile, zipEntry.getName());
        if (zipEntry.isDirectory()) {
          archivedFile.mkdirs();
          continue;
        }    

        FileOutputStream fileOut = new FileOutputStream(
          archivedFile);
        dest = new BufferedOutputStream(
          fileOut, BUFFER_SIZE);
        byte data[] = new byte[BUFFER_SIZE];
        int count;  
        while ((count = zipIn.read(data, 0, BUFFER_SIZE)) != -1) {
          dest.write(data, 0, count);     
        }          
        dest.flush();
        dest.close();
        dest = null;
      }
      zipIn.close();  
      return checksum.getChecksum().getValue();
    } catch (Exception exc) {
      InerTrak.logMajorError(exc, "AUH.uZAF");
      return -1;
    } finally {
      try {
        if (dest != null) {
          dest.close();
        }
      } catch (IOException exc) {
        // if the close fails, there is not much we can do
      }
      try {
        if (zipIn != null) {
          zipIn.close();
        }
      } catch (IOException exc) {
        // if the close fails, there is not much we can do
      }
      try {
        if (fileIn != null) {
          fileIn.close();
        }
      } catch (IOException exc) {
        // if the close fails, there is not much we can do
      }
    }
  }  

  /**
   * Throws an IOException if the given file does not lie within baseDir.
   */
  private static void checkInsideDirectory(File baseDir, File file,
    String entryName) throws IOException {
    String basePath = baseDir.getPath();
    if (!basePath.endsWith(File.separator)) {
      basePath = basePath + File.separator;
    }
    String filePath = file.getCanonicalPath();
    if (!filePath.startsWith(basePath)) {
      throw new IOException("Archive entry is outside the target directory: "
        + entryName);
    }
  }
  
}

package com.jalrilia.ttdesk;

import com.apple.mrj.MRJFileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * This class includes tools for opening the default browser and
 * showing files in HTML.
 */
final class BrowserControl
{
    /**
     * WIN_9_CMD is the Windows-style command that runs the 'start' command.
     * This is only intended for versions of Windows before NT (i.e. 9x and ME).
     */
    private static final String WIN_9_CMD = "command.com";
    private static final String WIN_NT_CMD = "cmd.exe";
    private static final String WIN_PARMS = " /c start \"\"";
    /**
     * UNIX_CMD is the Unix-style command that executes or sends a command to netscape.
     */
    private static final String UNIX_CMD = "netscape";
    private static final String UNIX_PARMS = "-remote openURL";
	
	// supported OS Types...  if it is none of these, we treat it as some unix...
	private static final int WINDOWS_9x = 1;
	private static final int WINDOWS_NT = 2;
	private static final int MAC_OS9 = 9;
	private static final int MAC_OSX = 10;
	private static final int UNIX = 11;
	private static int osVersion;
	
	private static boolean isWindows = false;
	private static boolean isMac = false;
	
	static {
		// static initializer will set OS and version for later use...
		String osName = System.getProperty("os.name");
		if (osName.startsWith("Mac OS")) {
			isMac = true;
			if (osName.indexOf("X") > -1) {
				osVersion = MAC_OSX;
			} else {
				osVersion = MAC_OS9;
			}
		} else if (osName.startsWith("Windows")) {
			isWindows = true;
			// pre-NT is designated by a '95,'98,'98SE,'ME or industry standard
			if (osName.startsWith("Windows 9") || osName.startsWith("Windows Me")) {
				osVersion = WINDOWS_9x;
			} else {
				osVersion = WINDOWS_NT;
			}
		} else {
			osVersion = UNIX;
		}
		
	}
    /**
     * Display a file in the system browser.  If you want to display a
     * file, you must include the absolute path name.
     *
     * @param url the file's url (the url must start with either "http://"
     * or "file://").
     */
    static void openURL(String url) throws IOException 
    {	
		if (osVersion == MAC_OS9) {
			doMac9(url);
		} else if (osVersion == MAC_OSX) {
			doMacX(url);
		} else if (osVersion == WINDOWS_9x) {
			doWindows(WIN_9_CMD, url);
		} else if (osVersion == WINDOWS_NT) {
			doWindows(WIN_NT_CMD, url);
		} else {
			// we assume that what does not match is probably unix (covers linux)
			doUnix(url);
		}
    }

    /**
     * Writes the passed in string to a temporary HTML file and shows it
     * in the system browser.
     */
    static void showString(String str)
    {
		try {
			File file;
		    file = File.createTempFile("inertrak",".html");
		    file.deleteOnExit();
		    PrintWriter writer = new PrintWriter(new FileWriter(file));
		    writer.println(str);
		    writer.close();
			if (isWindows) {
				openURL("file://"+file.getAbsolutePath());
			} else if (isMac) {
		    	openURL("file://localhost/"+convertBlanks(file.getAbsolutePath()));
			} else {
				openURL("file://"+convertBlanks(file.getAbsolutePath()));
			}
		} catch (IOException e) {
 			InerTrak.logMajorError(e,"BC.sS");
		}
    }

    /**
     * this is only good for files in inertrak's root dir
     * @param fileName
     */
    static void openInerTrakFile(String fileName) throws IOException
    {
		if (isWindows) {
			openURL("file://"+InerTrak.getProgFileDir()+"\\"+fileName);
		} else if (isMac) {
	    	openURL("file://localhost/"+convertBlanks((new File(fileName)).getAbsolutePath()));
		} else {
			openURL("file://"+convertBlanks((new File(fileName)).getAbsolutePath()));
		}
    }
    private static String convertBlanks(String inStr)
    {
    	for (int idx=0; idx < inStr.length(); idx++)
    	{
    		if (inStr.charAt(idx) == ' ')
    			inStr = inStr.substring(0,idx)+"%20"+inStr.substring(idx+1);
    	}
    	return inStr;
    }
    private static void doMac9(String url) throws IOException
    {
    	MRJFileUtils.openURL(url);
    }
    private static void doMacX(String url) throws IOException
    {
    	MRJFileUtils.openURL(url);
    }
    
    /**
     * This method is for launching the browser on
     * Windows platforms. 
     *
     * @param command command for Windows.  this should be either
     *                WIN_9_CMD or WIN_NT_CMD.
     * @param url the url to show.
     * @throws IOException if process throws an error or the operation does not
     * finish.
     */
    private static void doWindows(String command, String url) throws IOException
    {
		// the url is quoted
		String cmd = command + WIN_PARMS + " \"" + url + "\"";

 		try {
 			Process process = Runtime.getRuntime().exec(cmd);
 			int exitCode = process.waitFor();  //just does same as exitValue in a try...
 			exitCode = process.exitValue();
 		} catch (InterruptedException exp) {
 			throw new IOException(exp.getMessage());
 		}
    }

    /**
     * This method is for launching the browser on (I guess) *nix platforms.
     *
     * @param url the url to show.
     * @throws IOException if process throws an error or the operation does not
     * finish.
     */
    private static void doUnix(String url) throws IOException 
    {
		String cmd = UNIX_CMD + " " + UNIX_PARMS + "(" + url + ")";
 		
 		Process process = Runtime.getRuntime().exec(cmd);
 		try {
 			int exitCode = process.waitFor();  //just does same as exitValue in a try...
 			if (exitCode != 0) {
 				cmd = UNIX_CMD + " " + url;
 				process = Runtime.getRuntime().exec(cmd);
 			}
		} catch (InterruptedException exp) {
 			throw new IOException(exp.getMessage());
 		}
    }
}

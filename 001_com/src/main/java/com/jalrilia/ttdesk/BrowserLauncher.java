package com.jalrilia.ttdesk;

import com.apple.mrj.MRJFileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

final class BrowserLauncher {

	private static final String WIN9X_SHELL = "command.com";
	private static final String WINNT_SHELL = "cmd.exe";
	private static final String START_ARGS = " /c start \"\"";
	private static final String NETSCAPE_COMMAND = "netscape";
	private static final String NETSCAPE_REMOTE_ARGS = "-remote openURL";

	private static final int OS_WIN9X = 1;
	private static final int OS_WINNT = 2;
	private static final int OS_MAC_OS9 = 9;
	private static final int OS_MAC_OSX = 10;
	private static final int OS_OTHER = 11;
	private static int osType;
	private static boolean isWindows = false, isMacOs = false;
	
	static {
		String os = System.getProperty("os.name");

		if (os.startsWith("Mac OS")) {
			isMacOs = true;
			// Mac names containing "X" take the OS X path; any other Mac name counts as Mac OS 9
			// or older.
			if (os.indexOf("X") > -1)
				osType = OS_MAC_OSX;
			else
				osType = OS_MAC_OS9; // 9 or older
		}
		else if (os.startsWith("Windows")) {
			isWindows = true;
			// Any Windows name with a "9" in it uses command.com; all others use cmd.exe.
			if (os.indexOf("9") != -1)
				osType = OS_WIN9X;
			else
				osType = OS_WINNT;
		} else
			osType = OS_OTHER;
	}

	static void openUrl(String url) throws IOException {

		if (osType == OS_MAC_OS9) {
			openUrlMacOs9(url);
		}
		else if (osType == OS_MAC_OSX) {
			openUrlMacOsX(url);
		}
		else if (osType == OS_WIN9X) {
			openWithCmdShell (WIN9X_SHELL, url);
		}
		else if (osType == OS_WINNT) {
			openWithCmdShell (WINNT_SHELL, url);
		}
		else {
			openUrlNetscape(url);
		}
	}
	
	static void openHtml(String html) {
		try {
			// The page goes to a temp file that is deleted when the JVM exits, so it stays
			// readable while the browser loads it.
			File temp = File.createTempFile("inertrak", ".html");
			temp.deleteOnExit();

			PrintWriter writer = new PrintWriter(new FileWriter(temp));
			writer.println(html);
			writer.close();
			
			if (isWindows) {
				openUrl("file://" + temp.getAbsolutePath());
			} else if (isMacOs) {
				openUrl("file://localhost/" + encodeSpaces(temp.getAbsolutePath()));
			} else {
				openUrl("file://" + encodeSpaces(temp.getAbsolutePath()));
			}
		}
		catch(IOException ioe) {
			// Failures are logged, not thrown, so callers learn nothing when the page fails to
			// open.
			InerTrak.logMajorError(ioe, "BC.sS");
		}
	}
	
	static void openFile(String filename) throws IOException {
		if (isWindows) {
				// Windows resolves the name against the program directory; the other branches use
				// the working directory.
				openUrl("file://" + InerTrak.getProgFileDir() + "\\" + filename);
		} else if (isMacOs) {
				openUrl("file://localhost/" + encodeSpaces(new File(filename).getAbsolutePath()));
		} else {
				openUrl("file://" + encodeSpaces(new File(filename).getAbsolutePath()));
		}
	}
	
	private static String encodeSpaces(String path) {
		// Each space becomes "%20", and the inserted characters are not spaces, so "a b" gives
		// "a%20b".
		for (int i=0; i<path.length(); i++)
			if (path.charAt(i) == ' ')
				path = path.substring(0, i) + "%20" + path.substring(i+1);
		return path;
	}

	private static void openUrlMacOs9(String url) throws IOException {
		MRJFileUtils.openURL(url);
	}
	
	private static void openUrlMacOsX(String url) throws IOException {
		MRJFileUtils.openURL(url);
	}

	private static void openWithCmdShell(String shell, String url) throws IOException {
		String cmd = shell + START_ARGS + " \"" + url + "\"";
		try {
			Process p = Runtime.getRuntime().exec(cmd);
			// Blocks until the shell exits; an interrupt is rethrown as IOException to match the
			// signature.
			p.waitFor();
			p.exitValue();
		}
		catch(InterruptedException ie) {
			throw new IOException(ie.getMessage());
		}
	}

	private static void openUrlNetscape(String url) throws IOException {
		String cmd = (NETSCAPE_COMMAND + " "
			+ NETSCAPE_REMOTE_ARGS
			+ "(" + url + ")");
		Process p = Runtime.getRuntime().exec(cmd);
		try {
			int exit = p.waitFor();
			// A non-zero exit from the remote call falls back to starting netscape with the URL,
			// without waiting.
			if (exit != 0) {
				cmd = (NETSCAPE_COMMAND + " " + url);
				Runtime.getRuntime().exec(cmd);
			}
		}
		catch(InterruptedException ie) {
			throw new IOException(ie.getMessage());
		}
	}
}

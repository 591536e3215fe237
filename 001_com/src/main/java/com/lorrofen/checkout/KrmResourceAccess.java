package com.lorrofen.checkout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Provides access to resource files such as icons and text files.
 */
final class KrmResourceAccess
{
	private final static String RESOURCE_DIR = "resourcefiles/";
	
	/** Classloader used to load resource files in the current classloader. */
	private final ClassLoader classLoader;
	
	KrmResourceAccess()
	{
		classLoader = this.getClass().getClassLoader();
	}

	/**
	 * Load an icon file.
	 * 
	 * @param fileName the name of the icon file, relative to the <code>resourcefiles</code> directory
	 * @return the newly-loaded ImageIcon
	 * @throws KrmException if the icon could not be loaded.
	 */
	ImageIcon loadIcon(String fileName)
		throws KrmException
	{
		try
		{
			KrmLoader.logDebug("KrmResourceAccess.loadIcon, fileName=" + fileName);
			// Any failure here, including a missing resource, is rethrown as KrmException.
			return new ImageIcon(classLoader.getResource(RESOURCE_DIR + fileName));
		}
		catch (Exception e)
		{
			KrmLoader.logError("KrmResourceAccess.loadIcon: ", e);
			throw new KrmException("Could not load icon file resourcefiles/" + fileName, e);
		}
	}

	String readTextFile(String fileName)
	{
		// With no encoding given, US-ASCII is used.
		return readTextFile(fileName, "US-ASCII");
	}

	/**
	 * Read a resource text file; lines are joined without separators.
	 */
	String readTextFile(String fileName, String encoding)
	{
		// Null is returned for a null name, a missing resource, or a read failure, including an
		// unsupported encoding; an empty file gives "".
		if (fileName == null)
			return null;

		URL fileUrl = classLoader.getResource(RESOURCE_DIR + fileName);
		KrmLoader.logDebug("KrmResourceAccess.readTextFile: fileUrl=" + fileUrl);
		
		if (fileUrl == null) 
		{
			KrmLoader.logDebug("KrmResourceAccess.readTextFile: Path for resource [" + fileName + "] is null.");
			return null;
		}

		String readString = "";		

		BufferedReader in = null;
		
		try
		{
			// Starting from "" makes the first append a no-op. Line breaks are dropped, so "a\nb"
			// reads as "ab".
			String line = "";
			in = new BufferedReader(new InputStreamReader(fileUrl.openStream(), encoding));
			
			while (line != null)
			{
				readString += line;
				line = in.readLine();
			}
			
			return readString;
		}
		catch (IOException e)
		{
			KrmLoader.logError("KrmResourceAccess.readTextFile: Failed to read from [" + fileName + "]: ", e);
			return null;
		}
		finally
		{
			// Failures while closing are ignored, so they cannot replace the result already
			// returned.
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException e)
			{
			}
		}
	}
}

package com.jalrilia.ttdesk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ClientRegistry2
{
	private static final String PROPERTIES_FILE_NAME = "inertrak_es.properties";

	private static final String VERSION_VALUE = "1";
	private static final String USER_NAME_KEY = "userName.";
	private static final String LAST_UPDATE_KEY = "lastUpdateTime.";
	private static final String AUTHORIZED_KEY = "isAuthorized.";
	private static final String TRUE_STRING = "true";
	private static final String FALSE_STRING = "false";

	private static class ClientEntry
	{
		private String userName;
		private Date lastUpdate;
		private boolean authorized;

		ClientEntry(final String userName)
		{
			this.userName = userName; this.lastUpdate = null; authorized = true;
		}

		ClientEntry(final String userName, final boolean authorized)
		{
			this.userName = userName; this.lastUpdate = null; this.authorized = authorized;
		}

		ClientEntry(final String userName, final Date lastUpdate, final boolean authorized)
		{
			this.userName = userName; this.lastUpdate = lastUpdate; this.authorized = authorized;
		}
	}

	private static ClientRegistry2 instance = null;
	private Properties properties = null;
	private ArrayList listeners = new ArrayList();
	private ArrayList entries = new ArrayList();

	private ClientRegistry2()
	{
		loadFromFile();
	}

	private synchronized void loadFromFile()
	{
		try
		{
			final String fileName = TimeTrackerProperties.getDataFilePath(PROPERTIES_FILE_NAME);
			final File propsFile = new File(fileName);
			if (!propsFile.exists()) return;
			properties = new Properties();
			final FileInputStream fis = new FileInputStream(propsFile);
			try
			{
				properties.load(fis);
			}
			finally
			{
				fis.close();
			}
			parseEntries();
		}
		catch (IOException ioe)
		{
			InerTrak.logMajorError(ioe, "SP.c", this);
		}
	}

	// Entries are stored as numbered keys; the first missing user name ends the list.
	private synchronized void parseEntries()
	{
		for (int idx = 0; ; ++idx)
		{
			final String userName = properties.getProperty(USER_NAME_KEY + idx);
			if (userName == null) return;
			final String lastTimeString = properties.getProperty(LAST_UPDATE_KEY + idx);
			final String authorizedString = properties.getProperty(AUTHORIZED_KEY + idx);
			entries.add(new ClientEntry(userName, DateTimeUtil.parseTimestamp12h(lastTimeString), authorizedString.equals(TRUE_STRING)));
		}
	}

	synchronized static ClientRegistry2 getInstance()
	{
		if (instance == null)
			instance = new ClientRegistry2();
		return instance;
	}

	void addChangeListener(final ChangeListener listener)
	{
		listeners.add(listener);
	}

	synchronized int getCount()
	{
		return entries.size();
	}

	synchronized String getUserName(final int idx)
	{
		if (idx < 0 || idx >= entries.size()) return null;
		final ClientEntry entry = (ClientEntry)entries.get(idx);
		return entry.userName;
	}

	synchronized String getStatus(final int idx)
	{
		if (idx < 0 || idx >= entries.size()) return null;
		final ClientEntry entry = (ClientEntry)entries.get(idx);
		if (entry.authorized)
		{
			if (entry.lastUpdate == null) return "never";
			else return DateTimeUtil.formatDateAndTime(entry.lastUpdate);
		}
		else return "REQUESTS PERMISSION TO JOIN";
	}

	synchronized void setLastUpdate(final int idx, final Date lastUpdate)
	{
		if (idx < 0 || idx >= entries.size()) return;
		final ClientEntry entry = (ClientEntry)entries.get(idx);
		entry.lastUpdate = lastUpdate;
		fireChanged();
	}

	synchronized boolean isAuthorized(final int idx)
	{
		if (idx < 0 || idx >= entries.size()) return false;
		final ClientEntry entry = (ClientEntry)entries.get(idx);
		return entry.authorized;
	}

	synchronized void authorize(final int idx)
	{
		if (idx < 0 || idx >= entries.size()) return;
		final ClientEntry entry = (ClientEntry)entries.get(idx);
		entry.authorized = true;
		fireChanged();
	}

	synchronized void removeEntry(final int idx)
	{
		if (idx < 0 || idx >= entries.size()) return;
		entries.remove(idx);
		fireChanged();
	}

	private synchronized void addEntry(final ClientEntry newEntry)
	{
		for (int idx = 0; idx < entries.size(); ++idx)
		{
			final ClientEntry entry = (ClientEntry)entries.get(idx);
			if (entry.userName.equalsIgnoreCase(newEntry.userName)) return;
		}
		entries.add(newEntry);
		fireChanged();
	}

	// Unknown users are registered as unauthorized so they can be approved later.
	synchronized boolean requestAccess(final String userName)
	{
		ClientEntry entry = findEntry(userName);
		if (entry == null)
		{
			entry = new ClientEntry(userName, false);
			addEntry(entry);
			return false;
		}
		else return entry.authorized;
	}

	synchronized boolean isAuthorizedName(final String userName)
	{
		final ClientEntry entry = findEntry(userName);
		if (entry == null)
			return false;
		else
			return entry.authorized;
	}

	synchronized void updateLastTime(final String userName)
	{
		final ClientEntry entry = findEntry(userName);
		if (entry == null) return;
		entry.lastUpdate = new Date();
		fireChanged();
	}

	private synchronized ClientEntry findEntry(final String target)
	{
		for (int idx = 0; idx < entries.size(); ++idx)
		{
			final ClientEntry entry = (ClientEntry)entries.get(idx);
			if (entry.userName.equalsIgnoreCase(target)) return entry;
		}
		return null;
	}

	private void fireChanged()
	{
		save();
		final ChangeEvent e = new ChangeEvent(this);
		for (int idx = 0; idx < listeners.size(); ++idx)
		{
			final ChangeListener listener = (ChangeListener)listeners.get(idx);
			listener.stateChanged(e);
		}
	}

	private synchronized void buildProperties()
	{
		properties = new Properties();
		properties.setProperty("version", VERSION_VALUE);
		for (int idx = 0; idx < entries.size(); ++idx)
		{
			final ClientEntry entry = (ClientEntry)entries.get(idx);
			properties.setProperty(USER_NAME_KEY + idx, entry.userName);
			properties.setProperty(LAST_UPDATE_KEY + idx, DateTimeUtil.formatTimestamp12h(entry.lastUpdate));
			properties.setProperty(AUTHORIZED_KEY + idx, entry.authorized ? TRUE_STRING : FALSE_STRING);
		}
	}

	// Writes to a temporary file first, then replaces the real file with it.
	synchronized void save()
	{
		try
		{
			buildProperties();
			final String fileName = TimeTrackerProperties.getDataFilePath(PROPERTIES_FILE_NAME);
			final File tmpFile = new File(fileName + ".1");
			final FileOutputStream out = new FileOutputStream(tmpFile);
			try
			{
				properties.store(out, "InerTrak ES Properties - automatically generated, do not edit");
			}
			finally
			{
				out.close();
			}
			final File propsFile = new File(fileName);
			if (propsFile.exists()) propsFile.delete();
			tmpFile.renameTo(propsFile);
		}
		catch (IOException ioe)
		{
			InerTrak.logMajorError(ioe, "SP.sP", this);
		}
	}
}

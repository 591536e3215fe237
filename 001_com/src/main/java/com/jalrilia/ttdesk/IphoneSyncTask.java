/*
 * Runs one sync session between this desktop app and a phone app over a line-based text protocol
 * whose fields are split by the character with code 30. startSync launches a worker thread running
 * run(), which sleeps on syncThread's monitor and acts on currentTask: taskFindIphone calls
 * registerService, and taskSendRequest sends the hello command, parses the reply and calls
 * performSync. When the listener's a() callback gets an event from a host other than
 * localServiceName, it opens the SocketComm and queues taskSendRequest through requestConnection.
 * performSync hands the exchange to SyncEngine, which calls back into the create, delete and
 * update senders here. stop() ends the worker and releases the listener objects and the
 * connection.
 */
package com.jalrilia.ttdesk;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Each instance is the Runnable of its own syncThread, and the same object is passed as the
 * callback target to SyncEngine and SocketComm.
 */
class IphoneSyncTask implements Runnable
{
	static String serviceType = "_inertrak._tcp.local."; //used by JmDNS

	final static String iphoneNamePrefix = "IPHONE-";
	final static String commProtocolVersion = "3";
	
	final static int expenseMinVersion = 3;
	final static int clientIdMinVersion = 2;
	final static int dateMinVersion = 3;
	
	/**
	 * Commands are built as a code plus this separator plus fields, so createProjectCommand +
	 * "Site" + separator + "5" goes out as the three fields "CMD52", "Site" and "5".
	 */
	final static String fieldSeparator = String.valueOf((char) 30);
	final static String okReply = "OK";
	/**
	 * The hello carries localServiceName as its one field, and a sync only starts if the reply
	 * begins with commOkReply.
	 */
	final static String helloCommand = "CMD11" + fieldSeparator;
	final static String commOkReply = "COMMOK";
	final static String syncTimeCommand = "CMD999" + fieldSeparator;
	/**
	 * These four list requests are sent bare and answered by any number of lines closed by an end
	 * marker, which readLinesUntil collects.
	 */
	final static String getClientsSyncCommand = "CMD21";
	final static String getProjectsSyncCommand = "CMD22";
	final static String getClientsCommand = "CMD31";
	final static String getProjectsCommand = "CMD32";
	final static String endOfClientsMarker = "END_OF_CLIENTS";
	final static String endOfProjectsMarker = "END_OF_PROJECTS";
	final static String endOfInstancesMarker = "END_OF_INSTANCES";
	final static String endOfExpensesMarker = "END_OF_EXPENSES";

	final static String createIphoneCommand = "CMD51" + fieldSeparator;
	final static String createProjectCommand = "CMD52" + fieldSeparator;
	final static String createDateCommand = "CMD53" + fieldSeparator;
	final static String createExpenseCommand = "CMD54" + fieldSeparator;

	final static String deleteIphoneCommand = "CMD61" + fieldSeparator;
	final static String deleteProjectCommand = "CMD62" + fieldSeparator;
	final static String deleteDateCommand = "CMD63" + fieldSeparator;
	final static String deleteExpenseCommand = "CMD64" + fieldSeparator;

	final static String updateClientCommand = "CMD71" + fieldSeparator;
	final static String updateProjectCommand = "CMD72" + fieldSeparator;
	final static String updateDateCommand = "CMD73" + fieldSeparator;
	final static String updateExpenseCommand = "CMD74" + fieldSeparator;

	final static String clientsDoneCommand = "CMD91";
	final static String syncDoneCommand = "CMD92";

	/**
	 * Only values above zero are treated as queued work by run(), so taskSendRequest (2) can sit
	 * in pendingTask while taskNoPending (-2) means nothing is queued.
	 */
	private static final int taskAbort = -3;
	private static final int taskNoPending = -2;
	private static final int taskInit = -1;
	private static final int taskIdle = 0;
	private static final int taskFindIphone = 1;
	private static final int taskSendRequest = 2;
	private static final int taskReserved = 3;
	private static final int taskUnused = 4;

	private boolean debugEnabled = false;
	/**
	 * Set by registerService and set back to null by stop().
	 */
	private a.a.c_2 jmdns;
	private final String localServiceName;
	private JmdnsServiceListener serviceListener;
	private Thread syncThread;
	/**
	 * Null until the listener callback finds a peer; stop() closes it and clears it.
	 */
	private SocketComm connection = null;
	/**
	 * Loop flag for run(); stop() clears it and the error paths in run() set it back to true to
	 * restart discovery.
	 */
	private boolean running = true;
	private ChangeListener changeListener; // for communicating with GUI
	private ProjectTableModel host;
	private TimeTrackerProperties settings;
	private String iphoneId;
	private String iphoneDisplayName;
	private String iphoneClientName;
	private String protocolVersionStr;
	private int commVersion;
	private String iphoneModel;
	private String lastSyncHost;

	/**
	 * Volatile because the worker, the GUI thread in startSync and stop, and the listener callback
	 * all write it, and waitUntilIdle and isStopRequested poll it without a lock.
	 */
	private volatile int currentTask = taskInit;
	/**
	 * Holds a request that came in while discovery was running; run() takes it at the top of its
	 * next pass instead of waiting.
	 */
	private int pendingTask = taskNoPending;
	/**
	 * Recomputed on each startSync; sendNewDate and sendNewExpense compare against it only when
	 * settings.limitIphoneDates is set.
	 */
	private Date minDate;
	
	IphoneSyncTask(ChangeListener iChangeListener, ProjectTableModel iHost, boolean iDebugEnabled)
	{
		// Example: user "my user" on host "box.lan" gives "my_user@box_lan"; with no dots left,
		// the name can be joined to serviceType with a dot in registerService.
		localServiceName = (InerTrak.userName + "@" + InerTrak.hostName).replace(' ', '_').replace('.', '_');
		changeListener = iChangeListener;
		host = iHost;
		settings = host.getProperties();
		debugEnabled = iDebugEnabled;
		// debugLog only forwards when debugEnabled is true, so this call must follow the
		// assignment above.
		debugLog("debug is on");
		if (iDebugEnabled) {
			// classForName throws NoClassDefFoundError if the class is absent. The level is set on
			// both logger and handler because java.util.logging filters at both, so FINER records
			// reach JmdnsLogHandler.publish.
			Logger logger = Logger.getLogger(classForName("javax.jmdns.JmDNS").getName());
			JmdnsLogHandler handler = new JmdnsLogHandler(this);
			logger.addHandler(handler);
			logger.setLevel(Level.FINER);
			handler.setLevel(Level.FINER);
			logCurrentServices();
		}
	}

	/**
	 * Order matters: the thread starts, waitUntilIdle spins until run() has set taskIdle inside
	 * the lock just before wait(), and only then is the new task set and notified; notifying
	 * earlier could be lost before the worker waits.
	 */
	void startSync()
	{
		if (syncThread != null) {
		}
		debugLog("start, localServiceName=" + localServiceName);
		minDate = DateTimeUtil.normalizeDate(settings.iphoneLimitDate);
		running = true;
		syncThread = new Thread(this);
		syncThread.start();
		if (connection == null) {
			waitUntilIdle();
			synchronized (syncThread) {
				currentTask = taskFindIphone;
				syncThread.notifyAll();
			}
		} else {
			requestConnection();
		}
	}

	/**
	 * While currentTask is taskFindIphone the worker is inside registerService and not waiting, so
	 * the request is parked in pendingTask and picked up on its next pass; otherwise the worker is
	 * woken directly once idle.
	 */
	private void requestConnection()
	{
		debugLog("sendCommRequest, curTask=" + currentTask);
		if (currentTask == taskFindIphone) {
			pendingTask = taskSendRequest;
		} else {
			waitUntilIdle();
			debugLog("sendCommRequest, waking up thread...");
			synchronized (syncThread) {
				currentTask = taskSendRequest;
				syncThread.notifyAll();
			}
		}
	}

	/**
	 * Routes the stack trace text to the GUI as one DEBUG message; without debug mode nothing is
	 * reported.
	 */
	private void logException(Exception iException)
	{
		if (debugEnabled) {
			StringWriter writer = new StringWriter();
			iException.printStackTrace(new PrintWriter(writer));
			debugLog(writer.toString());
		}
	}

	/**
	 * True from stop() until currentTask is reassigned; the send loops here and in performSync
	 * poll it between steps to return early.
	 */
	boolean isStopRequested()
	{
		return currentTask == taskAbort;
	}

	Date getMinDate()
	{
		return minDate;
	}

	/**
	 * Writes name and type, flags the record and returns the next reply line; an IOException from
	 * the write is only logged, while one from the read reaches the caller.
	 */
	String createIphone(ClientRecord iRecord)
	throws IOException
	{
		try {
			logMessage("Creating new iPhone " + settings.clntMoniker + " \"" + iRecord.getName() + "\"");
			connection.writeLine(createIphoneCommand + iRecord.getName()
				+ fieldSeparator + iRecord.getType());
			iRecord.setFlagged(true);
		} catch (IOException e) {
			logException(e);
		}
		return readReply();
		// client will get back a message for iPhoneId
	}

	void deleteIphone(ClientRecord iRecord)
	{
		logMessage("Deleting iPhone " + settings.clntMoniker + " \"" + iRecord.getName() + "\"");
		try {
			// Sends the id that getMappedId returns for this phone's iphoneClientName, not the
			// local record id.
			connection.writeLine(deleteIphoneCommand + iRecord.getMappedId(iphoneClientName));
		} catch (IOException e) {
			logException(e);
		}
	}

	/**
	 * Sends the given id as is and, unlike deleteIphone, posts no status message.
	 */
	void deleteIphoneById(int iClientId)
	{
		try {
			connection.writeLine(deleteIphoneCommand + iClientId);
		} catch (IOException e) {
			logException(e);
		}
	}

	/**
	 * Sends the project, reads its phone-side id from the reply, then sends each task and, for
	 * commVersion 3 or more, each expense under that id. The id is returned even after an early
	 * stop, and is null if the write or read threw first.
	 */
	String sendNewProject(Project iProject)
	{
		logMessage("Creating new iPhone " + SyncEngine.describeProject(iProject));
		String iProjId = null;
		try {
			// first get iClientId
			int iClientId = iProject.getProjectType().getMappedId(iphoneClientName);
			debugLog("sendNewProject, iClientId=" + iClientId);
			// now get iProjId
			if (commVersion >= clientIdMinVersion) {
				connection.writeLine(createProjectCommand + iProject.getName() + fieldSeparator + iClientId
									+ fieldSeparator + DateTimeUtil.formatIsoDateTime(iProject.getEndDate())
									+ fieldSeparator + iProject.getProgress());
			} else {
				connection.writeLine(createProjectCommand + iProject.getName() + fieldSeparator + iClientId
									+ fieldSeparator + iProject.getProgress());
			}
			iProjId = readReply();
			debugLog("sendNewProject, iProjId=" + iProjId);
			iProject.setSuspended(true);
			// now insert dates
			for (Enumeration enumeration = iProject.getTasks().elements(); enumeration.hasMoreElements();) {
				sendNewDate((TimerInstance) (enumeration.nextElement()), iProjId, iProject);
				// Checked after every date, so an abort takes effect within one date send.
				if (isStopRequested()) {
					return iProjId;
				}
			}
			if (commVersion >= expenseMinVersion) {
				// Expenses are fetched by position 0 to getEntryCount()-1 through getEntryById.
				for (int index = 0; index < iProject.getEntryCount(); ++index) {
					sendNewExpense(iProject.getEntryById(index), iProjId, iProject);
					if (isStopRequested()) {
						return iProjId;
					}
				}
			}
		} catch (IOException e) {
			logException(e);
		}
		return iProjId;
	}

	void deleteProject(Project iProject)
	{
		logMessage("Deleting iPhone " + SyncEngine.describeProject(iProject));
		try {
			connection.writeLine(deleteProjectCommand + iProject.lookupId(iphoneClientName));
		} catch (IOException e) {
			logException(e);
		}
	}

	void deleteProjectById(int iProjId)
	{
		try {
			connection.writeLine(deleteProjectCommand + iProjId);
		} catch (IOException e) {
			logException(e);
		}
	}

	void sendNewDate(TimerInstance iTask, String iProjId, Project iProject)
	{
		// Dates before minDate are only skipped with a warning; nothing is sent and the task is
		// not marked synced.
		if (settings.limitIphoneDates && iTask.getLocalDate().before(minDate)) {
			logWarning("Skipping date " + DateTimeUtil.formatDateWithDay(iTask.getLocalDate()) + " for " + SyncEngine.describeProject(iProject) + " because it is before the minimum");
			return;
		}
		logMessage("Creating new iPhone date " + DateTimeUtil.formatDateWithDay(iTask.getLocalDate()) + " for " + SyncEngine.describeProject(iProject));
		try {
			// Field order is project id, date id, duration, end time, duration text, note; no
			// reply is read for this command.
			connection.writeLine(createDateCommand + iProjId + fieldSeparator + iTask.getDateId()
				+ fieldSeparator + iTask.getDuration() + fieldSeparator + iTask.getEndTime()
				+ fieldSeparator + iTask.getDurationText() + fieldSeparator + iTask.getNoteText(true));
			// Spaces successive date commands 300 ms apart, which also sets the pace of the loop
			// in sendNewProject.
			InerTrak.sleepMillis(300L);
			// Reached only if the write did not throw.
			iTask.setSynced(true);
		} catch (IOException e) {
			logException(e);
		}
	}

	void deleteDate(TimerInstance iTask, int iProjId, Project iProject)
	{
		logMessage("Deleting iPhone date " + DateTimeUtil.formatDateWithDay(iTask.getLocalDate()) + " for " + SyncEngine.describeProject(iProject));
		try {
			// This command ends with a trailing separator after the date id, as do the other
			// delete-date and delete-expense commands.
			connection.writeLine(deleteDateCommand + iProjId + fieldSeparator + iTask.getDateId() + fieldSeparator);
		} catch (IOException e) {
			logException(e);
		}
	}

	void deleteDateById(String iDateId, int iProjId)
	{
		try {
			connection.writeLine(deleteDateCommand + iProjId + fieldSeparator + iDateId + fieldSeparator);
		} catch (IOException e) {
			logException(e);
		}
	}

	void sendNewExpense(ExpenseEntry iEntry, String iProjId, Project iProject)
	{
		// Same minDate rule as sendNewDate, using the expense date.
		if (settings.limitIphoneDates && iEntry.getDate().before(minDate)) {
			logWarning("Skipping expense \"" + iEntry.getLabel() + "\" for " + SyncEngine.describeProject(iProject) + " because it is before the minimum");
			return;
		}
		logMessage("Creating new iPhone expense \"" + iEntry.getLabel() + "\" for " + SyncEngine.describeProject(iProject));
		String iExpenseId = null;
		try {
			// now get iExpenseId
			connection.writeLine(createExpenseCommand + iProjId + fieldSeparator + iEntry.getExpenseIndex()
				+ fieldSeparator + iEntry.getLabel() + fieldSeparator + iEntry.getType()
				+ fieldSeparator + iEntry.getAmountText() + fieldSeparator + iEntry.getBillingFlag()
				+ fieldSeparator + iEntry.getNoteText(true));
			// The reply is the phone-side expense index, e.g. "17" gives setIndex(17). A null or
			// non-numeric reply throws NumberFormatException, which is not an IOException and so
			// leaves this method.
			iExpenseId = readReply();
			debugLog("sendNewExpenseItem, iExpenseId=" + iExpenseId);
			iEntry.setIndex(Integer.valueOf(iExpenseId));
			iEntry.setSynced(true);
		} catch (IOException e) {
			logException(e);
		}
	}

	void deleteExpense(ExpenseEntry iEntry, int iProjId, Project iProject)
	{
		logMessage("Deleting iPhone expense \"" + iEntry.getLabel() + "\" for " + SyncEngine.describeProject(iProject));
		try {
			// Sends the entry's current index, which sendNewExpense replaced with the phone's
			// value.
			connection.writeLine(deleteExpenseCommand + iProjId + fieldSeparator + iEntry.getIndex() + fieldSeparator);
		} catch (IOException e) {
			logException(e);
		}
	}

	void deleteExpenseById(int iExpenseIndex, int iProjId)
	{
		try {
			connection.writeLine(deleteExpenseCommand + iProjId + fieldSeparator + iExpenseIndex + fieldSeparator);
		} catch (IOException e) {
			logException(e);
		}
	}

	/**
	 * Booleans go out as 1 or 0: billed true and billable false give the fields "1" and "0".
	 */
	void sendUpdateExpense(int iProjId, int iExpenseIndex, String iLabel, String iType, int iAmount, boolean iBilled, boolean iBillable, String iNote)
	{
		try {
			connection.writeLine(updateExpenseCommand + iProjId + fieldSeparator
				+ iExpenseIndex + fieldSeparator + iLabel
				+ fieldSeparator + iType + fieldSeparator + iAmount
				+ fieldSeparator + (iBilled ? 1 : 0) + fieldSeparator + (iBillable ? 1 : 0)
				+ fieldSeparator + iNote);
		} catch (IOException e) {
			logException(e);
		}
	}

	/**
	 * Update commands are write-only here; no reply line is read.
	 */
	void sendUpdateClient(int iIphoneId, String iClientName, int iRate)
	{
		try {
			connection.writeLine(updateClientCommand + iIphoneId + fieldSeparator
				+ iClientName + fieldSeparator + iRate);
		} catch (IOException e) {
			logException(e);
		}
	}

	void sendUpdateProject(int iProjId, String iProjName, int iClientId, String iClientName, int iRate)
	{
		try {
// commVersion 2 or more inserts the client name between the client id and the rate.
if (commVersion >= clientIdMinVersion) {
			connection.writeLine(updateProjectCommand + iProjId + fieldSeparator
				+ iProjName + fieldSeparator + iClientId
				+ fieldSeparator + iClientName + fieldSeparator + iRate);
} else {
			connection.writeLine(updateProjectCommand + iProjId + fieldSeparator
				+ iProjName + fieldSeparator + iClientId
				+ fieldSeparator + iRate);
}
		} catch (IOException e) {
			logException(e);
		}
	}

	void sendUpdateDate(int iProjId, String iDate, int iDuration, boolean iBilled, boolean iBillable, String iNote)
	{
		try {
			// Same flag encoding as sendUpdateExpense; iDate is sent as given.
			connection.writeLine(updateDateCommand + iProjId + fieldSeparator
				+ iDate + fieldSeparator + iDuration
				+ fieldSeparator + (iBilled ? 1 : 0) + fieldSeparator + (iBillable ? 1 : 0)
				+ fieldSeparator + iNote);
		} catch (IOException e) {
			logException(e);
		}
	}

	/**
	 * Every reply in this class is read through here except the hello reply, which run() reads
	 * directly.
	 */
	private String readReply()
	throws IOException
	{
		return connection.readLine();
	}

	void logMessage(String iMessage)
	{
		notifyListener(new StatusMessage(iMessage));
	}

	void logWarning(String iMessage)
	{
		// Same as logMessage but with the status code -999.
		notifyListener(new StatusMessage(iMessage, -999));
	}

	/**
	 * The message becomes the source of the ChangeEvent, and stateChanged runs on the calling
	 * thread, which may be the worker or the listener callback thread.
	 */
	void notifyListener(StatusMessage iMessage)
	{
		// Let the GUI know what happened
		if (changeListener != null) {
			changeListener.stateChanged(new ChangeEvent(iMessage));
		}
	}

	void debugLog(String iMessage)
	{
		if (debugEnabled) {
			logMessage("DEBUG " + iMessage);
		}
	}

	/**
	 * Polls every 100 ms with no upper bound, returning once run() has set taskIdle before
	 * waiting.
	 */
	private void waitUntilIdle()
	{
		while (currentTask != taskIdle) {
			InerTrak.sleepMillis(100);
		}
	}

	/**
	 * Tries up to three times, stopping early once a stop is requested. Both exception types count
	 * as attempts; each IOException is reported, but a ConcurrentModificationException only on the
	 * third failure, so two of them followed by success show no error.
	 */
	private void registerService()
	{
		notifyListener(new StatusMessage(9));
		boolean registered = false;
		int retryCount = 0;
		while (!registered && retryCount < 3 && !isStopRequested()) {
			try {
				jmdns = a.a.c_2.a();
				String serviceName = localServiceName + "." + serviceType;
				debugLog("registering service:" + serviceName);
				jmdns.if__6(new a.a.a.k(serviceType, serviceName, 1234, 0, 0, "hello"));
				serviceListener = new JmdnsServiceListener();
				jmdns.a(serviceType, serviceListener);
				registered = true;
			} catch (ConcurrentModificationException e) {
				if (!isStopRequested()) {
					if (++retryCount >= 3) {
						notifyListener(new StatusMessage(e));
					}
					debugLog("Got ConcurrentModificationException:");
					logException(e);
				}
			} catch (IOException e) {
				++retryCount;
				if (!isStopRequested()) {
					notifyListener(new StatusMessage(e));
					logException(e);
				}
			}
		}
	}

	/**
	 * Sets taskAbort and notifies so a waiting worker wakes and leaves at the taskAbort check. It
	 * needs startSync to have run, since it locks syncThread. Fields are nulled after release, so
	 * a second call skips those blocks.
	 */
	void stop()
	{
		running = false;
		debugLog("Stopping run loop...");
		synchronized (syncThread) {
			currentTask = taskAbort;
			syncThread.notifyAll(); // this should get out of the wait
		}
		if (jmdns != null) {
			jmdns.if__5(serviceType, serviceListener);
			serviceListener = null;
			jmdns.int_();
			jmdns = null;
		}
		if (connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
				logException(e);
			}
			connection = null;
		}
		host.refreshView();
		notifyListener(new StatusMessage(8));
	}

	/**
	 * Example: replies "a", "b" and the end marker give the list [a, b]; the marker line is not
	 * stored and lines are matched exactly with equals.
	 */
	private ArrayList readLinesUntil(String iRequestMsg, String iEndMsg)
	throws IOException
	{
		debugLog("readLinesFor, sending msg:" + iRequestMsg);
		ArrayList list = new ArrayList();
		connection.writeLine(iRequestMsg);
		String line = null;
		while (true) {
			line = readReply();
			if (iEndMsg.equals(line)) {
				break;
			}
			list.add(line);
		}
		debugLog("readLinesFor, got endMsg:" + line);
		return list;
	}

	/**
	 * Example: "3" matches commProtocolVersion; "2" parses to 2, below 3, so it is accepted; "4"
	 * is rejected. If parsing failed, commVersion keeps its earlier value, 0 on the first run.
	 */
	private boolean isCommVersionSupported()
	{
		if (protocolVersionStr.equals(commProtocolVersion)) {
			return true;
		}
		if (commVersion < 3) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * run() treats this like a broken pipe: it stops and restarts discovery.
	 */
	static class MissingReturnValueException extends Exception
	{
	}

	/**
	 * Forwards only the raw getMessage text of JmDNS log records, with no parameter formatting;
	 * flush and close do nothing because nothing is buffered.
	 */
	static class JmdnsLogHandler extends Handler
	{
		private final IphoneSyncTask owner;

		JmdnsLogHandler(IphoneSyncTask iOwner)
		{
			owner = iOwner;
		}

		public void publish(LogRecord iRecord)
		{
			if (owner.debugEnabled) {
				owner.debugLog("JMDNS: " + iRecord.getMessage());
			}
		}

		public void flush()
		{
		}

		public void close()
		throws SecurityException
		{
		}

	}

	/**
	 * Clients are fully processed before any project is sent, and sendNewProject relies on the
	 * mapped client id of each project's type. Each phase reads the deleted list, then the full
	 * list, then pushes local and new records.
	 */
	private void performSync()
	throws IOException, MissingReturnValueException
	{
		if (isCommVersionSupported()) {
			notifyListener(new StatusMessage("Starting sync with \"" + iphoneDisplayName + "\"", 999));
			// An older peer only gets a warning; the sync continues without expense commands, as
			// sendNewProject and the commVersion check below both skip them.
			if (commVersion < 3) {
				logWarning("Your InerTrak for iPhone does not support syncing expenses. You need version 1.5.1 or greater.");
			}
			SyncEngine engine = new SyncEngine(host, commVersion);
			// fetch the deleted clients from the iPhone
			ArrayList deletedAdded;
			logMessage("Syncing " + settings.clntMoniker + "s...");
			deletedAdded = readLinesUntil(getClientsCommand, endOfClientsMarker);
			engine.processDeletedClients(this, deletedAdded.iterator(), iphoneClientName);
			if (isStopRequested()) {
				return;
			}
			// fetch the clients from the iPhone
			ArrayList clients = readLinesUntil(getClientsSyncCommand, endOfClientsMarker);
			if (isStopRequested()) {
				return;
			}
			// and process them
			if (!engine.processIphoneClients(this, clients.iterator(), iphoneClientName)) {
				logMessage("Sync stopped");
			} else {
				// then push the local clients to the iPhone
				engine.pushLocalClients(this, iphoneClientName);
				if (isStopRequested()) {
					return;
				}
				engine.pushNewClients(this);
				if (isStopRequested()) {
					return;
				}
				engine.resetClientSyncState();
				// be nice to iPhone and let it know we're done sending clients
				connection.writeLine(clientsDoneCommand);
				if (okReply.equals(readReply())) {
				}
				logMessage("Syncing " + settings.projMoniker + "s...");
				// fetch the deleted projects from the iPhone
				deletedAdded = readLinesUntil(getProjectsCommand, endOfProjectsMarker);
				engine.processDeletedProjects(this, deletedAdded.iterator(), iphoneClientName);
				// fetch the projects from the iPhone
				ArrayList projects = readLinesUntil(getProjectsSyncCommand, endOfProjectsMarker);
				// and process them
				if (!engine.processIphoneProjects(this, projects.iterator(), iphoneClientName)) {
					logMessage("Sync stopped");
				} else {
					// then push the local projects to the iPhone
					engine.pushLocalProjects(this, iphoneClientName);
					if (isStopRequested()) {
						return;
					}
					engine.pushNewProjects(this);
					if (isStopRequested()) {
						return;
					}
					// clean out the iPhone dates
					engine.deleteIphoneDates(this, iphoneClientName);
					if (isStopRequested()) {
						return;
					}
					// clean out the iPhone expenses
					if (commVersion >= 3) {
						engine.deleteIphoneExpenses(this, iphoneClientName);
						if (isStopRequested()) {
							return;
						}
					}
					engine.resetProjectSyncState();
					if (isStopRequested()) {
						return;
					}
					// be nice to iPhone and let it know we're done sending projects
					connection.writeLine(syncDoneCommand);
					if (okReply.equals(readReply())) {
					}
					if (isStopRequested()) {
						return;
					}
					// now record the time of the last sync
					host.lastSyncDate = new Date();
					connection.writeLine(syncTimeCommand + DateTimeUtil.formatIsoDateTime(host.lastSyncDate)
						+ fieldSeparator + localServiceName);
				}
			}
			// now we're done with the connection
			stop();
			// let the GUI know what happened
			notifyListener(new StatusMessage("Sync with \"" + iphoneDisplayName + "\" completed", 7));
			// save the data for posterity
			host.saveData(false);
		} else {
			// The connection is released before the modal error is shown.
			stop();
			MainFrame.showError(
				"The iPhone InerTrak you are connecting to has a different version\n"
				+ "of communication protocol than this version of InerTrak. You\n"
				+ "will need to upgrade in order to sync your data. Please visit\n"
				+ "www.vendor.example/download to obtain the latest version.",
				"Different Versions");
		}
	}

	public void run()
	{
		while (running) {
			synchronized (syncThread) {
				// A queued task runs at once without waiting.
				if (pendingTask > 0) {
					currentTask = pendingTask;
					pendingTask = taskNoPending;
				} else {
					try {
						debugLog("Waiting...");
						// while searching, give up after a timeout
						if (currentTask == taskFindIphone) {
							currentTask = taskIdle;
							syncThread.wait(30000L);
						} else {
							currentTask = taskIdle;
							syncThread.wait();
						}
					} catch (InterruptedException e) {
					}
				}
			}
			debugLog("wait ended, curTask=" + currentTask);
			// Idle after the wait means no task arrived, whether by timeout, interrupt or spurious
			// wake-up, so the session ends.
			if (currentTask == taskIdle) {
				logMessage("No InerTrak iPhone was found, stopping.");
				stop();
				break;
			}
			if (currentTask == taskAbort) {
				break;
			}
			try {
				MainFrame.showBusy();
				if (currentTask == taskFindIphone) {
					registerService();
				} else if (currentTask == taskSendRequest) {
					// A reply not starting with commOkReply leads nowhere and the loop waits
					// again; a null reply throws NullPointerException, caught by the generic
					// handler below.
					connection.writeLine(helloCommand + localServiceName);
					String reply = connection.readLine();
					if (reply.startsWith(commOkReply)) {
						// Example: "COMMOK", "3", "42", name, model, "null" give iphoneClientName
						// "IPHONE-42". StringTokenizer skips empty fields, and fewer than six
						// tokens throws NoSuchElementException, caught below.
						StringTokenizer tokenizer = new StringTokenizer(reply, fieldSeparator);
						tokenizer.nextToken();
						protocolVersionStr = tokenizer.nextToken();
						iphoneId = tokenizer.nextToken();
						iphoneDisplayName = tokenizer.nextToken();
						iphoneModel = tokenizer.nextToken();
						lastSyncHost = tokenizer.nextToken();
						iphoneClientName = iphoneNamePrefix + iphoneId;
						try {
							commVersion = Integer.parseInt(protocolVersionStr);
						} catch (NumberFormatException e) {
							debugLog("Error parsing iPhoneCommVersionStr:" + protocolVersionStr);
						}
						debugLog("CommVersion:3, iPhoneCommVersionStr:" + commVersion);
						// remember whether this is the same iPhone as last time
						if (host.lastIphoneName == null) {
							host.lastIphoneName = iphoneClientName;
							host.iphoneChanged = false;
						} else if (host.lastIphoneName.equals(iphoneClientName)) {
							host.iphoneChanged = false;
						} else {
							host.iphoneChanged = true;
						}
						// and whether the iPhone was last synced by another host
						if (lastSyncHost.equals("null")) {
							host.syncedByOtherHost = false;
						} else if (lastSyncHost.equals(localServiceName)) {
							host.syncedByOtherHost = false;
						} else {
							host.syncedByOtherHost = true;
						}
						performSync();
					}
				}
			} catch (MissingReturnValueException e) {
				debugLog("MissingReturnValueException:" + e);
				logException(e);
				notifyListener(new StatusMessage(-5));
				stop();
				running = true;
				currentTask = taskFindIphone;
				registerService();
			} catch (SocketException e) {
				debugLog("SocketException:" + e);
				logException(e);
				// Only an exact "Broken pipe" message triggers rediscovery; other socket errors
				// end the session.
				if ("Broken pipe".equals(e.getMessage())) {
					notifyListener(new StatusMessage(-5));
					stop();
					running = true;
					currentTask = taskFindIphone;
					registerService();
				} else {
					notifyListener(new StatusMessage(e));
					stop();
				}
			} catch (Exception e) {
				logException(e);
				notifyListener(new StatusMessage(e));
				stop();
			} finally {
				// Runs after every attempt, pairing with showBusy above.
				MainFrame.hideBusy();
			}
		}
	}

	/**
	 * Callbacks are synchronized on this listener, so they run one at a time.
	 */
	class JmdnsServiceListener implements a.a.a_2
	{
		public synchronized void if_(a.a.e serviceEvent)
		{
			String meStr = "";
			// An event whose for_() equals localServiceName is marked as this host's own in the
			// log.
			if (serviceEvent.for_().equals(localServiceName)) {
				meStr = " (This is ourselves)";
			}
			debugLog("serviceAdded: " + serviceEvent.for_() + "." + serviceEvent.a() + meStr);
			if (serviceEvent.if_() == null) {
				debugLog("serviceAdded: event.getDNS() is null");
			} else {
				a.a.b_2 info = serviceEvent.if_().a(serviceEvent.a(), serviceEvent.for_());
				if (info == null) {
					debugLog("serviceAdded: ServiceInfo is null");
				} else {
					debugLog("info.InetAddress=" + info.a());
				}
			}
		}

		public synchronized void do_(a.a.e serviceEvent)
		{
			debugLog("serviceRemoved: " + serviceEvent.for_() + "." + serviceEvent.a());
		}

		public synchronized void a(a.a.e serviceEvent)
		{
			String meStr = "";
			if (serviceEvent.for_().equals(localServiceName)) {
				meStr = " (This is ourselves)";
			}
			debugLog("serviceResolved: " + serviceEvent.for_() + "." + serviceEvent.do_() + meStr);
			// During a sync currentTask is taskSendRequest, so further events are only logged and
			// no second connection is opened.
			if (currentTask == taskFindIphone || currentTask == taskIdle) {
				a.a.b_2 info = serviceEvent.do_();
				if (info == null) {
					debugLog("serviceResolved: ServiceInfo is null");
				} else {
					debugLog("event.info.InetAddress=" + serviceEvent.do_().a());
					if (serviceEvent.for_().equals(localServiceName)) {
						debugLog("Resolved and it's us");
					} else {
						try {
							// connection is assigned before requestConnection because the worker
							// uses it as soon as taskSendRequest runs. ConnectException is caught
							// first since it is a subclass of IOException.
							connection = new SocketComm(info.else_(), info.new_(), IphoneSyncTask.this);
							logMessage("Found iPhone, sending request for connection...");
							requestConnection();
						} catch (ConnectException e) {
							notifyListener(new StatusMessage(-4));
							stop();
						} catch (IOException e) {
							logException(e);
							notifyListener(new StatusMessage(e));
							stop();
						}
					}
				}
			} else {
				debugLog("serviceResolved: curTask is not findiPhone, exiting. curTask=" + currentTask);
			}
		}

	}

	// for debugging
	public void logCurrentServices()
	{
		// Uses its own a.a.c_2.a() instance, not the jmdns field; int_() sits in finally so it
		// runs even if the query throws, and an IOException goes to standard error rather than the
		// GUI.
		try {
			a.a.c_2 dns = a.a.c_2.a();
			a.a.b_2[] services;
			try {
				services = dns.if_("_http._tcp.local.");
			} finally {
				dns.int_();
			}
			debugLog("Current Services:");
			for (int i = 0; i < services.length; i++) {
				debugLog("    " + services[i].toString());
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the
	 * constructor declares no exception.
	 */
	static Class classForName(String iClassname)
	{
		try {
			return Class.forName(iClassname);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}

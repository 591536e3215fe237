/*
 * Runs one sync session with a remote device over a line-based text protocol whose fields are
 * joined with the U+001E separator. A worker thread runs a small task state machine. start() asks
 * it to register for discovery, DiscoveryListener opens a CommChannel when a peer resolves and
 * queues a request, and run() sends the identify command, parses the COMMOK reply and calls
 * performSync. performSync moves clients and then projects through fixed phases: it fetches line
 * lists with readLinesFor and hands merging and pushing to IPhoneSync2, which calls back into the
 * create, delete and update senders here. currentTask and pendingTask pass work between threads
 * through the workerThread monitor, and every progress or error report reaches the ChangeListener
 * as a StatusMessage.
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

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

class IPhoneSync implements Runnable {

	/**
	 * The same type string is used when registering our own service and when attaching
	 * discoveryListener in registerService.
	 */
	static String SERVICE_TYPE = "_inertrak._tcp.local.";

	/**
	 * Joined with the device id from the COMMOK reply to form clientId, for example id "7" gives
	 * "IPHONE-7". That key is passed to every getIdMapping call and stored in dataStore.syncUser.
	 */
	static final String IPHONE_PREFIX = "IPHONE-";
	/**
	 * Compared as text with the version token of the COMMOK reply in isProtocolCompatible, before
	 * any numeric check.
	 */
	static final String PROTOCOL_VERSION = "2";
	/**
	 * A peer reporting a numeric version below this is still accepted by isProtocolCompatible.
	 */
	static final int SUPPORTED_COMM_VERSION = 2;
	/**
	 * Peers at or above this version get the longer create-project and update-project messages,
	 * which carry the due date or the code field.
	 */
	static final int NEW_COMM_VERSION = 2;

	/**
	 * Field values are joined with this character unescaped, and replies are split on it with a
	 * StringTokenizer.
	 */
	static final String FIELD_SEPARATOR = "\u001E";

	static final String OK_REPLY = "OK";

	// Messages to establish communication
	static final String CMD_IDENTIFY = "CMD11" + FIELD_SEPARATOR;
	/**
	 * The reply to CMD_IDENTIFY must start with this text. run() then tokenizes the remaining five
	 * fields.
	 */
	static final String COMM_OK = "COMMOK";

	/**
	 * Last message of a session, followed by the formatted sync timestamp and localServiceName.
	 */
	static final String CMD_SYNC_DONE = "CMD999" + FIELD_SEPARATOR;

	// Messages to read records from the device
	static final String CMD_LIST_CLIENTS = "CMD21";
	/**
	 * The list commands are sent bare, and their replies are collected by readLinesFor up to the
	 * matching END_ marker.
	 */
	static final String CMD_LIST_PROJECTS = "CMD22";
	// Messages to read deleted records
	static final String CMD_LIST_IPHONE_CLIENTS = "CMD31";
	static final String CMD_LIST_IPHONE_PROJECTS = "CMD32";

	// Standard end messages
	static final String END_OF_CLIENTS = "END_OF_CLIENTS";
	static final String END_OF_PROJECTS = "END_OF_PROJECTS";
	static final String END_OF_INSTANCES = "END_OF_INSTANCES";

	// Create messages
	static final String CMD_CREATE_CLIENT = "CMD51" + FIELD_SEPARATOR;
	static final String CMD_CREATE_PROJECT = "CMD52" + FIELD_SEPARATOR;
	static final String CMD_CREATE_DATE = "CMD53" + FIELD_SEPARATOR;

	// Delete messages
	static final String CMD_DELETE_CLIENT = "CMD61" + FIELD_SEPARATOR;
	static final String CMD_DELETE_PROJECT = "CMD62" + FIELD_SEPARATOR;
	static final String CMD_DELETE_DATE = "CMD63" + FIELD_SEPARATOR;

	// Update messages
	static final String CMD_UPDATE_CLIENT = "CMD71" + FIELD_SEPARATOR;
	static final String CMD_UPDATE_PROJECT = "CMD72" + FIELD_SEPARATOR;
	static final String CMD_UPDATE_DATE = "CMD73" + FIELD_SEPARATOR;

	/**
	 * Sent bare, with no trailing separator, and each one must be answered by an OK_REPLY line.
	 */
	static final String CMD_SYNC_START = "CMD91";
	static final String CMD_SYNC_END = "CMD92";

	/**
	 * Negative codes are states, not work: run() treats only a pendingTask above TASK_IDLE as
	 * queued work, and finding TASK_IDLE after a wake-up means the timed wait ran out with nothing
	 * to do.
	 */
	private static final int TASK_STOPPED = -3;
	private static final int TASK_NONE = -2;
	private static final int TASK_UNSET = -1;
	private static final int TASK_IDLE = 0;
	private static final int TASK_FIND_IPHONE = 1;
	private static final int TASK_SEND_REQUEST = 2;
	private static final int TASK_SYNC = 3;
	private static final int TASK_OTHER = 4;

	private boolean debugEnabled = false;

	/**
	 * Non-null only between a successful registerService and stop(), which detaches
	 * discoveryListener from it and then clears it.
	 */
	private a.a.c_2 jmDns;

	private final String localServiceName;
	private DiscoveryListener discoveryListener;

	/**
	 * Its monitor guards the task hand-off, so stop() and sendCommRequest may only run after
	 * start() has created the thread.
	 */
	private Thread workerThread;
	private CommChannel commChannel = null;
	private boolean running = true;

	private ChangeListener stateListener;
	private ProjectDataModel dataStore;
	private TimeTrackerProperties settings;

	private String iphoneId;
	private String iphoneName;
	private String clientId;
	private String commVersionText;
	private int iphoneCommVersion;
	private String iphoneDeviceId;
	private String lastSyncedHost;

	/**
	 * Written by callers and by the worker. waitForThreadIdle and isStopped poll it to learn where
	 * the worker is.
	 */
	private int currentTask = TASK_UNSET;
	/**
	 * Holds a request that arrives while the worker is busy, so the worker runs it on its next
	 * pass instead of waiting.
	 */
	private int pendingTask = TASK_NONE;

	/**
	 * Re-parsed from the settings on every start(). sendNewDate skips entries before it when
	 * limitIphoneDates is set.
	 */
	private Date limitDate;

	/**
	 * Declared by performSync and caught in run(), which then reports status -5, stops and
	 * restarts discovery.
	 */
	static class MissingReturnValueException extends Exception {
	}

	/**
	 * Callbacks are synchronized on the listener instance, so two resolves cannot open channels at
	 * the same time.
	 */
	class DiscoveryListener implements a.a.a_2 {

		/**
		 * Called when a service gets resolved.
		 * 
		 * @param event
		 *            The event of the service getting resolved.
		 */
		@Override
		public synchronized void a(a.a.e event) {
			String isOurself = "";
			// Events whose for_() value equals localServiceName are our own announcement. They are
			// logged as such and never connected to.
			if (event.for_().equals(localServiceName)) {
				isOurself = " (This is ourselves)";
			}
			debugLog("serviceResolved: " + event.for_() + "."
					+ event.do_() + isOurself);
			// A resolve that arrives during a send or a sync is dropped, so the live channel is
			// not replaced mid-session.
			if (currentTask != TASK_FIND_IPHONE
					&& currentTask != TASK_IDLE) {
				debugLog("serviceResolved: curTask is not findiPhone, exiting. curTask="
						+ currentTask);
				return;
			}

			a.a.b_2 service = event.do_();
			if (service != null) {
				if (!event.for_().equals(localServiceName)) {
					try {
						// Any earlier channel is closed first, so at most one connection is held.
						if (commChannel != null) {
							commChannel.close();
						}
						commChannel = new CommChannel(service.else_(),
								service.new_(), IPhoneSync.this);
						info("Found iPhone, sending request for connection...");
						// Runs on the listener's thread. Because currentTask is normally
						// TASK_FIND_IPHONE here, the request is usually parked in pendingTask.
						sendCommRequest();
					} catch (ConnectException e) {
						fireStateChanged(new StatusMessage(-4));
						stop();
					} catch (IOException e) {
						logException(e);
						fireStateChanged(new StatusMessage(e));
						stop();
					}
				}
			}
		}

		/**
		 * Called when a service is added.
		 * 
		 * @param event
		 *            The event of the service added.
		 */
		@Override
		public synchronized void if_(a.a.e event) {
			String isOurself = "";
			if (event.for_().equals(localServiceName)) {
				isOurself = " (This is ourselves)";
			}
			debugLog("serviceAdded: " + event.for_() + "."
					+ event.a() + isOurself);

			if (event.if_() == null) {
				debugLog("serviceAdded: event.getDNS() is null");
			} else if (event.if_()
					.a(event.a(), event.for_()) == null) {

			}
		}

		/**
		 * Called when a service is removed.
		 * 
		 * @param event
		 *            The event of the service removed.
		 */
		@Override
		public synchronized void do_(a.a.e event) {
			debugLog("serviceRemoved: " + event.for_() + "."
					+ event.a());
		}
	}

	/**
	 * Builds localServiceName from the user and host names, for example "user name" and "host.lan"
	 * give "user_name@host_lan".
	 */
	IPhoneSync(ChangeListener listener, ProjectDataModel dataStore,
			boolean debug) {
		String rawName = new String(InerTrak.userName + "@"
				+ InerTrak.hostName);
		// Spaces and dots are replaced with underscores in the service name
		this.localServiceName = rawName.replace(' ', '_').replace('.', '_');
		this.stateListener = listener;
		this.dataStore = dataStore;
		this.settings = dataStore.getProperties();

		this.debugEnabled = debug;
		debugLog("debug is on");
	}

	/**
	 * Starts a fresh worker thread. With no open channel, it blocks the caller in
	 * waitForThreadIdle until run() first waits, then wakes it with TASK_FIND_IPHONE. With a
	 * channel, it goes straight to a comm request.
	 */
	void start() {
		if (workerThread != null) {
		}
		debugLog("localServiceName=" + localServiceName);
		limitDate = DateCodec.parseDate(settings.iphoneLimitDate);
		running = true;
		workerThread = new Thread(this);
		workerThread.start();

		if (commChannel == null) {
			waitForThreadIdle();
			synchronized (workerThread) {
				currentTask = TASK_FIND_IPHONE;
				workerThread.notifyAll();
			}
		} else {
			sendCommRequest();
		}
	}

	/**
	 * Handles two cases. If the worker is still in discovery it may already be idle in its 30 s
	 * wait, and is woken directly, or still inside registerService, in which case the task waits
	 * in pendingTask for run()'s next pass. Otherwise the caller waits for idle and then hands
	 * over TASK_SEND_REQUEST.
	 */
	private void sendCommRequest() {
		debugLog("sendCommRequest, curTask=" + currentTask);
		if (currentTask == TASK_FIND_IPHONE) {
			// The worker thread picks this task up once it wakes up
			synchronized (workerThread) {
				if (currentTask == TASK_IDLE) {
					currentTask = TASK_SEND_REQUEST;
					workerThread.notifyAll();
				} else {
					pendingTask = TASK_SEND_REQUEST;
				}
			}
		} else {
			waitForThreadIdle();
			debugLog("sendCommRequest, waking up thread...");
			synchronized (workerThread) {
				currentTask = TASK_SEND_REQUEST;
				workerThread.notifyAll();
			}
		}
	}

	/**
	 * Stack traces reach the status stream only in debug mode, as one DEBUG message.
	 */
	private void logException(Exception e) {
		if (debugEnabled) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);

			debugLog(sw.toString());
		}
	}

	/**
	 * performSync and sendNewProject poll this between steps, so a stop() from another thread ends
	 * the session at the next check.
	 */
	boolean isStopped() {
		return currentTask == TASK_STOPPED;
	}

	Date getLimitDate() {
		return limitDate;
	}

	/**
	 * A failed send is logged, not thrown, and the client is marked synced only after the send
	 * returns. The reply line is read either way, and an IOException from that read propagates.
	 */
	String createClient(ClientRecord client) throws IOException {
		try {
			info("Creating new iPhone " + settings.clntMoniker + " \""
					+ client.getName() + "\"");
			commChannel.send(CMD_CREATE_CLIENT + client.getName()
					+ FIELD_SEPARATOR + client.getRate());
			client.setSynced(true);
		} catch (IOException e) {
			logException(e);
		}
		return readReply();
	}

	/**
	 * Addresses the device's record through the id mapping stored under this device's clientId. No
	 * reply is read and send failures are only logged.
	 */
	void deleteClient(ClientRecord client) {
		info("Deleting iPhone " + settings.clntMoniker + " \""
				+ client.getName() + "\"");
		try {
			commChannel.send(CMD_DELETE_CLIENT + client.getIdMapping(clientId));
		} catch (IOException e) {
			logException(e);
		}
	}

	void deleteClientById(int iClientId) {
		try {
			commChannel.send(CMD_DELETE_CLIENT + iClientId);
		} catch (IOException e) {
			logException(e);
		}
	}

	/**
	 * Sends the create command, reads the reply as the new project id, then sends each task entry
	 * under that id and stops early once isStopped. It returns null if the send or read fails. A
	 * version 2 peer gets name, client, due date and percent, while a version 1 peer gets name,
	 * client and percent.
	 */
	String sendNewProject(Project proj) {
		info("Creating new iPhone " + IPhoneSync2.formatProjectLabel(proj));

		String projectId = null;
		try {
			// The project's client must already be mapped for this device, which is why
			// performSync finishes the client phase before the project phase.
			int iClientId = proj.getCalendar().getIdMapping(clientId);
			debugLog("sendNewProject, iClientId=" + iClientId);

			if (iphoneCommVersion >= NEW_COMM_VERSION) {
				commChannel.send(CMD_CREATE_PROJECT
						+ proj.getProjectName()
						+ FIELD_SEPARATOR
						+ iClientId
						+ FIELD_SEPARATOR
						+ DateCodec.formatProtocolDate(proj.getDueDate())
						+ FIELD_SEPARATOR
						+ proj.getPercentDone());
			} else {
				commChannel.send(CMD_CREATE_PROJECT
						+ proj.getProjectName() + FIELD_SEPARATOR
						+ iClientId + FIELD_SEPARATOR
						+ proj.getPercentDone());
			}

			projectId = readReply();
			debugLog("sendNewProject, iProjId=" + projectId);

			proj.setExpanded(true);

			Enumeration entries = proj.getTasks().elements();

			while (entries.hasMoreElements()) {
				sendNewDate((DateEntry) entries.nextElement(), projectId, proj);

				if (isStopped()) {
					break;
				}
			}
		} catch (IOException e) {
			logException(e);
		}
		return projectId;
	}

	void deleteProject(Project proj) {
		info("Deleting iPhone " + IPhoneSync2.formatProjectLabel(proj));

		try {
			commChannel.send(CMD_DELETE_PROJECT + proj.getIdMapping(clientId));
		} catch (IOException e) {
			logException(e);
		}
	}

	void deleteProjectById(int iProjectId) {
		try {
			commChannel.send(CMD_DELETE_PROJECT + iProjectId);
		} catch (IOException e) {
			logException(e);
		}
	}

	/**
	 * No reply is read for a created date. The entry is marked synced only when the send returns,
	 * and skipped entries stay unsynced.
	 */
	void sendNewDate(DateEntry entry, String projectId, Project proj) {

		if (settings.limitIphoneDates && entry.getDate().before(limitDate)) {
			warn("Skipping date " + DateCodec.formatDisplayDate(entry.getDate())
					+ " for " + IPhoneSync2.formatProjectLabel(proj)
					+ " because it is before the minimum");
			return;
		}

		info("Creating new iPhone date " + DateCodec.formatDisplayDate(entry.getDate())
				+ " for " + IPhoneSync2.formatProjectLabel(proj));
		try {
			commChannel.send(CMD_CREATE_DATE + projectId + FIELD_SEPARATOR
					+ entry.getDateKey() + FIELD_SEPARATOR + entry.getWork()
					+ FIELD_SEPARATOR + entry.getEditable() + FIELD_SEPARATOR
					+ entry.getInWork() + FIELD_SEPARATOR
					+ entry.getComment(true));
			// Paces consecutive create-date messages 300 ms apart, which also slows sendNewProject
			// in proportion to the number of entries.
			InerTrak.sleep(300);
			entry.setSynced(true);
		} catch (IOException e) {
			logException(e);
		}
	}

	/**
	 * Unlike the create message, the delete message ends with a trailing separator after the date
	 * key.
	 */
	void deleteDate(DateEntry entry, int projectId, Project proj) {
		info("Deleting iPhone date " + DateCodec.formatDisplayDate(entry.getDate())
				+ " for " + IPhoneSync2.formatProjectLabel(proj));
		try {
			commChannel.send(CMD_DELETE_DATE + projectId + FIELD_SEPARATOR
					+ entry.getDateKey() + FIELD_SEPARATOR);
		} catch (IOException e) {
			logException(e);
		}
	}

	void deleteDateById(String strDate, int projectId) {
		try {
			commChannel.send(CMD_DELETE_DATE + projectId + FIELD_SEPARATOR
					+ strDate + FIELD_SEPARATOR);
		} catch (IOException e) {
			logException(e);
		}
	}

	/**
	 * Update messages get no reply, so the device's acceptance is never checked here.
	 */
	void updateClient(int iClientId, String name, int rate) {
		try {
			commChannel.send(CMD_UPDATE_CLIENT + iClientId + FIELD_SEPARATOR
					+ name + FIELD_SEPARATOR + rate);
		} catch (IOException e) {
			logException(e);
		}
	}

	/**
	 * The code field goes only to peers at NEW_COMM_VERSION or above. Older peers get id, name,
	 * client and the well value.
	 */
	void updateProject(int iProjectId, String name, int iClientId,
			String code, int well) {
		try {
			if (iphoneCommVersion >= NEW_COMM_VERSION) {
				commChannel.send(CMD_UPDATE_PROJECT + iProjectId
						+ FIELD_SEPARATOR + name + FIELD_SEPARATOR
						+ iClientId + FIELD_SEPARATOR + code
						+ FIELD_SEPARATOR + well);
			} else {
				commChannel.send(CMD_UPDATE_PROJECT + iProjectId
						+ FIELD_SEPARATOR + name + FIELD_SEPARATOR
						+ iClientId + FIELD_SEPARATOR + well);
			}
		} catch (IOException e) {
			logException(e);
		}
	}

	/**
	 * Booleans are encoded here as 1 or 0, whereas sendNewDate appends getEditable() and
	 * getInWork() as they are.
	 */
	void updateDate(int iDateId, String string, int work,
			boolean isEditable, boolean inWork, String comment) {
		try {
			commChannel.send(CMD_UPDATE_DATE + iDateId + FIELD_SEPARATOR
					+ string + FIELD_SEPARATOR + work + FIELD_SEPARATOR
					+ (isEditable ? 1 : 0) + FIELD_SEPARATOR
					+ (inWork ? 1 : 0) + FIELD_SEPARATOR + comment);
		} catch (IOException e) {
			logException(e);
		}
	}

	private String readReply() throws IOException {
		return commChannel.readLine();
	}

	void info(String message) {
		fireStateChanged(new StatusMessage(message));
	}

	void warn(String message) {
		fireStateChanged(new StatusMessage(message, -999));
	}

	/**
	 * Listeners are called synchronously on the calling thread, which may be the worker, the
	 * discovery callback or a caller of start(). Nothing is delivered when no listener was given.
	 */
	void fireStateChanged(StatusMessage message) {
		if (stateListener != null) {
			stateListener.stateChanged(new ChangeEvent(message));
		}
	}

	void debugLog(String message) {
		if (debugEnabled) {
			fireStateChanged(new StatusMessage("DEBUG " + message));
		}
	}

	/**
	 * Busy-waits in 100 ms steps with no timeout. It returns at once if the worker is already
	 * idle, and blocks indefinitely if the worker never reaches idle.
	 */
	private void waitForThreadIdle() {
		while (currentTask != TASK_IDLE) {
			InerTrak.sleep(100);
		}
	}

	/**
	 * Reports status 9 and then makes up to three attempts. For example, two
	 * ConcurrentModificationExceptions followed by success show no error, three in a row show one
	 * error on the third, and each IOException is reported as it happens. After three failures it
	 * returns quietly and run() falls into its 30 s wait.
	 */
	private void registerService() {
		fireStateChanged(new StatusMessage(9));

		int tryCount = 0;
		boolean success = false;
		// Every failure counts toward the three attempts. A ConcurrentModificationException is
		// reported only on the last one.
		while (!success && tryCount < 3) {
			try {
				// Create the service discovery instance
				jmDns = a.a.c_2.a();

				// Register a service
				String serviceName = localServiceName + "." + SERVICE_TYPE;
				debugLog("registering service:" + serviceName);
				a.a.a.k service = new a.a.a.k(SERVICE_TYPE,
						serviceName, 1234, 0, 0, "hello");

				jmDns.if__6(service);

				// Add a service listener
				discoveryListener = new DiscoveryListener();
				jmDns.a(SERVICE_TYPE, discoveryListener);

				success = true;
			} catch (ConcurrentModificationException e) {
				if (++tryCount >= 3) {
					fireStateChanged(new StatusMessage(e));
				}
				debugLog("Got ConcurrentModificationException:");
				logException(e);
			} catch (IOException e) {
				tryCount++;
				fireStateChanged(new StatusMessage(e));
				logException(e);
			}
		}
	}

	/**
	 * Order matters: the flag and TASK_STOPPED with notifyAll release a waiting worker, the
	 * listener is detached before its owner is closed, then the channel is closed and the view
	 * refreshed before status 8 goes out. run()'s restart paths call this and then set running and
	 * currentTask again.
	 */
	void stop() {
		running = false;
		debugLog("Stopping run loop...");

		synchronized (workerThread) {
			currentTask = TASK_STOPPED;
			workerThread.notifyAll();
		}

		if (jmDns != null) {
			jmDns.if__5(SERVICE_TYPE, discoveryListener);
			discoveryListener = null;
			jmDns.int_();
			jmDns = null;
		}

		if (commChannel != null) {
			try {
				commChannel.close();
			} catch (IOException e) {
				logException(e);
			}
			commChannel = null;
		}
		dataStore.refreshView();
		fireStateChanged(new StatusMessage(8));
	}

	/**
	 * Collects every line up to the exact endMsg and leaves the marker out. For example, replies
	 * "A", "B", "END_OF_PROJECTS" give [A, B]. A null line ends the read with an IOException.
	 */
	private ArrayList readLinesFor(String msg, String endMsg)
			throws IOException {
		debugLog("readLinesFor, sending msg:" + msg);
		ArrayList res = new ArrayList();

		commChannel.send(msg);

		String line;
		for (;;) {
			line = readReply();

			if (line == null) {
				throw new IOException("Connection closed");
			}
			if (endMsg.equals(line)) {
				debugLog("readLinesFor, got endMsg:" + line);
				break;
			} else {
				res.add(line);
			}
		}
		return res;
	}

	/**
	 * Examples: a version text of "2" matches and passes; "1" parses to 1, which is below 2 and
	 * passes; "3" fails. Unparsable text leaves iphoneCommVersion at its previous value, which
	 * starts at 0.
	 */
	private boolean isProtocolCompatible() {
		if (commVersionText.equals(PROTOCOL_VERSION)) {
			return true; // we're the same
		} else if (iphoneCommVersion < SUPPORTED_COMM_VERSION) {
			return true; // remote can talk to us
		} else {
			return false;
		}
	}

	/**
	 * The client phase runs fully before the project phase because projects are sent with client
	 * id mappings. A false return from a merge ends the session, reported as completed with the
	 * modified flag cleared. An IOException from any exchange propagates to run().
	 */
	private void performSync() throws IOException, MissingReturnValueException {

		if (!isProtocolCompatible()) {
			stop();
			MainFrame
					.showMessage(
							"The iPhone InerTrak you are connecting to has a different version\n"
									+ "of communication protocol than this version of InerTrak. You\n"
									+ "will need to upgrade in order to sync your data. Please visit\n"
									+ "www.vendor.example/tracker to obtain the latest version.",
							"Different Versions");
			return;
		}

		fireStateChanged(new StatusMessage("Starting sync with \""
				+ iphoneName + "\"", 999));

		IPhoneSync2 sync = new IPhoneSync2(dataStore, iphoneCommVersion);

		info("Syncing " + settings.clntMoniker + "s...");

		ArrayList lines;

		// Handle clients deleted on the iPhone before reading the client
		// records
		lines = readLinesFor(CMD_LIST_IPHONE_CLIENTS, END_OF_CLIENTS);
		sync.applyClientDeletions(this, lines.iterator(), clientId);
		if (isStopped()) {
			return;
		}

		// Read all client records from the remote device
		lines = readLinesFor(CMD_LIST_CLIENTS, END_OF_CLIENTS);
		if (isStopped()) {
			return;
		}
		if (!sync.mergeClientsFromPhone(this, lines.iterator(),
				clientId)) {
			info("Sync stopped");
			stop();
			fireStateChanged(new StatusMessage("Sync with \"" + iphoneName
					+ "\" completed", 7));
			dataStore.setModified(false);
			return;
		}

		// Create any new local clients on the remote device
		sync.pushLocalClients(this, clientId);
		if (isStopped()) {
			return;
		}

		// Update any clients on the remote device that were changed
		// locally, since the last sync
		sync.sendChangedClients(this);
		if (isStopped()) {
			return;
		}

		// Clear out any local markers to note pending changes
		sync.resetClientsSyncState();

		// Marks the boundary between the client and project phases. Any reply other than OK aborts
		// the session through run()'s exception handling.
		commChannel.send(CMD_SYNC_START);

		String okStr = readReply();
		if (!OK_REPLY.equals(okStr)) {
			throw new IOException("Unexpected reply: " + okStr);
		}

		info("Syncing " + settings.projMoniker + "s...");

		// Handle projects deleted by the user
		lines = readLinesFor(CMD_LIST_IPHONE_PROJECTS, END_OF_PROJECTS);
		sync.applyProjectDeletions(this, lines.iterator(), clientId);
		if (isStopped()) {
			return;
		}

		// Read all projects from the remote and apply them to the local
		// calendar, creating new records or merging in the updates
		lines = readLinesFor(CMD_LIST_PROJECTS, END_OF_PROJECTS);
		if (!sync.mergeProjectsFromPhone(this, lines.iterator(),
				clientId)) {
			info("Sync stopped");
			stop();
			fireStateChanged(new StatusMessage("Sync with \"" + iphoneName
					+ "\" completed", 7));
			dataStore.setModified(false);
			return;
		}

		// Create any new local projects on the remote device,
		// noting the appropriate mappings
		sync.pushLocalProjects(this, clientId);
		if (isStopped()) {
			return;
		}

		// Update any project instances that have been changed
		// locally, since the last sync
		sync.sendChangedProjects(this);
		if (isStopped()) {
			return;
		}

		// Send any date entries that have been changed locally,
		// since the last sync
		sync.sendChangedDates(this, clientId);
		if (isStopped()) {
			return;
		}

		// Clear out any local markers to note pending changes
		sync.resetProjectsSyncState();
		if (isStopped()) {
			return;
		}

		commChannel.send(CMD_SYNC_END);

		okStr = readReply();
		if (!OK_REPLY.equals(okStr)) {
		}
		if (isStopped()) {
			return;
		}

		// The timestamp is stored locally before it is formatted into CMD_SYNC_DONE, so both sides
		// record the same sync time.
		dataStore.syncDate = new Date();
		commChannel.send(CMD_SYNC_DONE
				+ DateCodec.formatProtocolDate(dataStore.syncDate)
				+ FIELD_SEPARATOR + localServiceName);
		stop();
		fireStateChanged(new StatusMessage("Sync with \"" + iphoneName
				+ "\" completed", 7));

		dataStore.setModified(false);
	}

	/**
	 * Each pass either takes a pending task or waits. After TASK_FIND_IPHONE it waits at most 30
	 * s, so if no peer resolves in that time the pass wakes still idle and the session stops.
	 * Other tasks wait without a limit until notified.
	 */
	@Override
	public void run() {
		while (running) {
			synchronized (workerThread) {
				if (pendingTask > TASK_IDLE) {
					currentTask = pendingTask;
					pendingTask = TASK_NONE;
				} else {
					try {
						debugLog("Waiting...");
						if (currentTask == TASK_FIND_IPHONE) {
							currentTask = TASK_IDLE;
							workerThread.wait(30000);
						} else {
							currentTask = TASK_IDLE;
							workerThread.wait();
						}
					} catch (InterruptedException ie) {
					}
				}
			}
			debugLog("wait ended, curTask=" + currentTask);

			if (currentTask == TASK_IDLE) {
				info("No InerTrak iPhone was found, stopping.");
				stop();
				break;
			}

			if (currentTask == TASK_STOPPED) {
				break;
			} else {
				try {
					MainFrame.showBusy();
					if (currentTask == TASK_FIND_IPHONE) {
						registerService();
					} else if (currentTask == TASK_SEND_REQUEST) {
						// A reply not starting with COMMOK ends this pass and the loop waits
						// again. Fewer than five fields after COMMOK throws NoSuchElementException
						// and a null reply throws NullPointerException, and the generic catch
						// stops the session in both cases.
						commChannel.send(CMD_IDENTIFY + localServiceName);
						String commResult = commChannel.readLine();

						if (commResult.startsWith(COMM_OK)) {
							StringTokenizer tokenizer = new StringTokenizer(
									commResult, FIELD_SEPARATOR);

							// Skip the COMMOK token
							tokenizer.nextToken();
							commVersionText = tokenizer.nextToken();
							iphoneId = tokenizer.nextToken();
							iphoneName = tokenizer.nextToken();
							iphoneDeviceId = tokenizer.nextToken();
							lastSyncedHost = tokenizer.nextToken();
							clientId = IPHONE_PREFIX + iphoneId;
							try {
								iphoneCommVersion = Integer
										.parseInt(commVersionText);
							} catch (NumberFormatException e) {
								debugLog("Error parsing iPhoneCommVersion:"
										+ commVersionText);
							}

							debugLog("CommVersion:" + PROTOCOL_VERSION
									+ ", iPhoneCommVersion:"
									+ iphoneCommVersion);

							// The first device to sync claims syncUser, and any other device id
							// sets billable to true.
							if (dataStore.syncUser == null) {
								dataStore.syncUser = clientId;
								dataStore.billable = false;
							} else if (dataStore.syncUser.equals(clientId)) {
								dataStore.billable = false;
							} else {
								dataStore.billable = true;
							}

							// Pending changes are only assumed when the
							// device reports another host as its last sync
							if (lastSyncedHost.equals("null")) {
								dataStore.hasPendingChanges = false;
							} else {
								if (lastSyncedHost.equals(localServiceName)) {
									dataStore.hasPendingChanges = false;
								} else {
									dataStore.hasPendingChanges = true;
								}
							}

							performSync();
						}
					}
				} catch (MissingReturnValueException e) {
					debugLog("MissingReturnValueException:" + e);
					logException(e);
					fireStateChanged(new StatusMessage(-5));
					stop();
					running = true;
					currentTask = TASK_FIND_IPHONE;
					registerService();
				} catch (SocketException e) {
					debugLog("SocketException:" + e);
					logException(e);
					// Only a "Broken pipe" message restarts discovery. Other socket errors stop
					// the session.
					if ("Broken pipe".equals(e.getMessage())) {
						fireStateChanged(new StatusMessage(-5));
						stop();
						running = true;
						currentTask = TASK_FIND_IPHONE;
						registerService();
					} else {
						fireStateChanged(new StatusMessage(e));
						stop();
					}
				} catch (Exception e) {
					logException(e);
					fireStateChanged(new StatusMessage(e));
					stop();
				} finally {
					MainFrame.hideBusy();
				}
			}
		}
	}

	/**
	 * Looks up "_http._tcp.local." entries on a separate instance that it closes itself, leaving
	 * jmDns untouched. Results appear only in debug mode, and an IOException goes to standard
	 * error rather than to the listener.
	 */
	public void listServices() {
		a.a.c_2 dns;
		try {
			dns = a.a.c_2.a();
			a.a.b_2[] infos = dns
					.if_("_http._tcp.local.");
			debugLog("Current Services:");
			for (int i = 0; i < infos.length; i++) {
				debugLog(infos[i].toString());
			}
			dns.int_();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}

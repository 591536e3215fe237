/*
 * Runs a background worker that finds a peer phone app advertising SERVICE_TYPE over multicast DNS
 * with JmDNS, connects to it through a CommSocket and drives a SyncWorker over a line protocol of
 * DELIMITER-joined commands to exchange clients, projects, time instances and expenses. The
 * caller, the JmDNS callback thread and the worker share curTask and nextTask, with myThread as
 * the monitor. start launches run, waits for it to idle and asks it to look for the phone. A
 * resolved service opens the socket and queues a comm request, which run turns into a handshake
 * and doSync; progress goes to the ChangeListener as CommResult events.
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

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.ServiceInfoImpl;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One instance holds at most one JmDNS registration and one CommSocket at a time. The send and
 * update methods write to commSocket directly, so they need it to be non-null, as it is during
 * doSync.
 */
class MobileCommThread implements Runnable {
  /**
   * Controls all debug output, including forwarded JmDNS log records and stack traces; it is set
   * once, in the constructor.
   */
  private boolean debugIsOn = false;
  private JmDNS jmdns;
  /**
   * The same type is both registered for this desktop and listened for, so peers, this desktop
   * included, are told apart only by service name.
   */
  static String SERVICE_TYPE = "_inertrak._tcp.local.";
  /**
   * Also sent in the comm request and the sync-done message, and compared with the peer's
   * last-sync-with field to detect a different desktop.
   */
  private final String localServiceName;
  private Thread myThread;
  /**
   * Shared by all instances so thread names stay distinct: the first start gives MCT-1 and the
   * next gives MCT-2.
   */
  private static int threadNumber = 0;
  private DnsEventListener dnsEventListener;
  /**
   * Created by the DNS listener on resolution and closed and nulled by disconnect; a non-null
   * value at start skips discovery.
   */
  private CommSocket commSocket = null;
  /**
   * Cleared only by disconnect; start sets it again before creating a new thread.
   */
  private boolean keepRunning = true;

  private ChangeListener listener;
  private TimeTrackerData ttData;
  private TimeTrackerProperties ttProps;

  private String iPhoneIdentifier;
  private String iPhoneUserName;
  private String iPhoneRemoteName;
  private String iPhoneCommVersionStr;
  /**
   * Parsed from the handshake. If the peer sends a non-numeric version it keeps its previous value
   * (0 on a new instance). It selects which message layouts are used.
   */
  private int iPhoneCommVersion;
  private String iPhoneLastSyncTime;
  private String iPhoneLastSyncWith;

  static final String IPHONE_REMOTE_ID_PREFIX = "IPHONE-";

  /**
   * Compared as a string with the peer's version in compatibleVersions, so it has to match
   * COMM_VERSION_INT.
   */
  static final String COMM_VERSION = "3";
  static final int COMM_VERSION_INT = 3;
  /**
   * From this peer version on, project add and update messages carry an end-date field.
   */
  static final int COMM_VERSION_WITH_DONE = 2;
  /**
   * From this peer version on, expenses are sent and deleted; older peers get a warning instead.
   */
  static final int COMM_VERSION_WITH_EXPENSES = 3;

  static final String DELIMITER = "\u001E";
  static final String MSG_OK = "OK";

  static final String MSG_REQUEST_COMM = "CMD11" + DELIMITER;
  static final String MSG_COMM_OK = "COMMOK";
  static final String MSG_SYNC_DONE = "CMD999" + DELIMITER;
  static final String MSG_SEND_CLIENTS = "CMD21";
  static final String MSG_SEND_PROJECTS = "CMD22";
  static final String MSG_SEND_DELETED_CLIENTS = "CMD31";
  static final String MSG_SEND_DELETED_PROJECTS = "CMD32";
  static final String MSG_END_OF_CLIENTS = "END_OF_CLIENTS";
  static final String MSG_END_OF_PROJECTS = "END_OF_PROJECTS";
  static final String MSG_END_OF_INSTANCES = "END_OF_INSTANCES";
  static final String MSG_END_OF_EXPENSES = "END_OF_EXPENSES";
  static final String MSG_ADD_NEW_CLIENT = "CMD51" + DELIMITER;
  static final String MSG_ADD_NEW_PROJECT = "CMD52" + DELIMITER;
  static final String MSG_ADD_NEW_INSTANCE = "CMD53" + DELIMITER;
  static final String MSG_ADD_NEW_EXPENSE = "CMD54" + DELIMITER;
  static final String MSG_DELETE_CLIENT = "CMD61" + DELIMITER;
  static final String MSG_DELETE_PROJECT = "CMD62" + DELIMITER;
  static final String MSG_DELETE_INSTANCE = "CMD63" + DELIMITER;
  static final String MSG_DELETE_EXPENSE = "CMD64" + DELIMITER;
  static final String MSG_UPDATE_CLIENT_INFO = "CMD71" + DELIMITER;
  static final String MSG_UPDATE_PROJECT_INFO = "CMD72" + DELIMITER;
  static final String MSG_UPDATE_INSTANCE_INFO = "CMD73" + DELIMITER;
  static final String MSG_UPDATE_EXPENSE_INFO = "CMD74" + DELIMITER;
  static final String MSG_RESET_CLIENT_SYNC_FLAGS = "CMD91";
  static final String MSG_RESET_PROJECT_SYNC_FLAGS = "CMD92";

  /**
   * Negative tasks are states in which the DNS listener ignores events, and run only takes
   * positive values from nextTask.
   */
  private static final int TASK_DISCONNECT = -3;
  private static final int TASK_NOTHING = -2;
  private static final int TASK_INITIALIZING = -1;
  private static final int TASK_WAITING = 0;
  private static final int TASK_FIND_IPHONE = 1;
  private static final int TASK_FOUND_IPHONE = 2;
  private static final int TASK_REQUEST_COMM = 3;
  private static final int TASK_SEND_CLIENTS = 4;
  private static final int TASK_SEND_PROJECTS = 5;

  /**
   * Written by the caller, the JmDNS callback thread and run; waitUntilReady polls it until run
   * reports TASK_WAITING.
   */
  private int curTask = TASK_INITIALIZING;
  /**
   * Holds a task queued by sendCommRequest while discovery is in progress; run copies it into
   * curTask at the top of its next pass and resets it to TASK_NOTHING.
   */
  private int nextTask = TASK_NOTHING;

  /**
   * Set from the properties in start; when limitIphoneDates is on, instances and expenses dated
   * before it are not sent.
   */
  private Date limitDate;

  /*
  * Forwards JmDNS log records to the debug output.
  */
  class DebugLogHandler extends Handler {
    /**
     * Records are dropped when debug is off, and the constructor only attaches this handler when
     * debug was on.
     */
    public void publish(LogRecord record) {
      if (debugIsOn) showCommDebugMsg("JMDNS: " + record.getMessage());
    }

    public void flush() {}

    public void close() throws SecurityException {}

  }

  /**
   * Callbacks arrive on JmDNS threads. The synchronized methods only serialize them against each
   * other, not against run, which uses myThread as its monitor.
   */
  class DnsEventListener implements ServiceListener {

    /**
     * Only logs what was seen; connecting happens in serviceResolved.
     */
    public synchronized void serviceAdded(ServiceEvent event) {
      // A negative task means initializing, idle or disconnecting, so the event is ignored.
      if (curTask < 0) {
        showCommDebugMsg("serviceAdded: curTask is " + curTask + "; exiting");
        return;
      }
      String isUs = "";
      if (event.getName().equals(localServiceName)) {
        isUs = " (This is ourselves)";
      }
      showCommDebugMsg("serviceAdded: " + event.getName() + "." + event.getType() + isUs);
      if (event.getDNS() == null) {
        showCommDebugMsg("serviceAdded: event.getDNS() is null");
      } else {
        ServiceInfo info = event.getDNS().getServiceInfo(event.getType(), event.getName());
        if (info == null) {
          showCommDebugMsg("serviceAdded: ServiceInfo is null");
        } else {
          showCommDebugMsg("serviceAdded: info.InetAddress=" + info.getInetAddress());
        }
      }
    }

    public synchronized void serviceRemoved(ServiceEvent event) {
      showCommDebugMsg("serviceRemoved: " + event.getName() + "." + event.getType());
    }

    public synchronized void serviceResolved(ServiceEvent event) {
      if (curTask < 0) {
        showCommDebugMsg("serviceResolved: curTask is " + curTask + "; exiting");
        return;
      }
      String isUs = "";
      if (event.getName().equals(localServiceName)) {
        isUs = " (This is ourselves)";
      }
      showCommDebugMsg("serviceResolved: " + event.getName() + "=" + event.getInfo() + isUs);
      showCommDebugMsg("serviceResolved: curTask=" + curTask);
      // Only the first peer resolved while finding or waiting is used: the task moves to
      // TASK_FOUND_IPHONE, so later resolutions fall into the else branch.
      if (curTask == TASK_FIND_IPHONE || curTask == TASK_WAITING) {

        ServiceInfo info = event.getInfo();
        if (info == null) {
          showCommDebugMsg("serviceResolved: ServiceInfo is null");
        } else {
          showCommDebugMsg("serviceResolved: event.info.InetAddress=" + event.getInfo().getInetAddress());
          // This desktop's own registration is resolved as well and is recognised by its name.
          if (event.getName().equals(localServiceName)) {
            showCommDebugMsg("serviceResolved: it's us");
          } else {
            showCommDebugMsg("serviceResolved: not us");
            try {
              if (curTask == TASK_FIND_IPHONE || curTask == TASK_WAITING) {
                curTask = TASK_FOUND_IPHONE;
                showCommDebugMsg("serviceResolved: curTask->" + curTask);
                showCommDebugMsg("serviceResolved: creating CommSocket on " + info.getAddress() + ":" + info.getPort());
                // The socket is opened before the request is queued, so commSocket is ready when
                // run handles TASK_REQUEST_COMM.
                commSocket = new CommSocket(info.getAddress(), info.getPort(), MobileCommThread.this);

                showCommStatusMsg("Found iPhone, sending request for connection...");
                // With curTask at TASK_FOUND_IPHONE this only sets nextTask; run acts on it at the
                // start of a later loop pass.
                sendCommRequest();

                showCommDebugMsg("Removing jmdns listener");
                // Removing the listener stops further resolutions from reaching this code and
                // opening more sockets.
                jmdns.removeServiceListener(SERVICE_TYPE, dnsEventListener);
              }
            } catch (ConnectException connExp) {
              showCommDebugMsg("serviceResolved: ConnectException:" + connExp);
              showCommStatusMsg(new CommResult(-4));
              disconnect();
            } catch (IOException e) {
              showCommDebugMsg("serviceResolved: IOException:" + e);
              showCommStatusMsg(new CommResult(e));
              disconnect();
            }
          }
        }
      } else {
        showCommDebugMsg("serviceResolved: curTask is not findiPhone or waiting, exiting.");
      }
    }
  }

  MobileCommThread(ChangeListener aListener, TimeTrackerData aTtData, boolean turnOnDebug) {
    // Spaces and dots become underscores; for example, user "a b" on computer "host.lan" gives
    // "a_b@host_lan".
    localServiceName = (new String(InerTrak.USER_NAME + "@" + InerTrak.COMPUTER_NAME)).replace(' ', '_').replace('.', '_');

    listener = aListener;

    ttData = aTtData;
    ttProps = ttData.getProperties();

    debugIsOn = turnOnDebug;
    // This prints only when debugIsOn was set on the line above.
    showCommDebugMsg("debug is on");
    if (turnOnDebug) {
      // JmDNS logs through java.util.logging; at FINER its records reach the debug output through
      // DebugLogHandler.
      Logger logger = Logger.getLogger(JmDNS.class.getName());
      Handler handler = new DebugLogHandler();
      logger.addHandler(handler);
      logger.setLevel(Level.FINER);
      handler.setLevel(Level.FINER);
    }

  }

  /**
   * Has to run before disconnect or any send method, since those use myThread or commSocket. It
   * reads the limit date, starts a new run thread, and then either begins discovery or requests
   * communication on a socket that is already open.
   */
  void start() {
    if (myThread != null) {
    }

    showCommDebugMsg("start: localServiceName=" + localServiceName + ", commSocket=" + commSocket);

    limitDate = TimeMgmt.ymdStringToDate(ttProps.iphoneLimitDate);
    keepRunning = true;
    myThread = new Thread(MobileCommThread.this);
    myThread.setName("MCT-" + ++threadNumber);
    myThread.start();

    // Without a commSocket the iPhone has to be located first;
    // otherwise communication can be requested right away.
    if (commSocket == null) {
      // Blocks until run has entered its wait; a notify sent earlier would be lost, because no
      // thread would be waiting yet.
      waitUntilReady();

      synchronized (myThread) {
        // Changing the task and notifying under the monitor run waits on makes run see
        // TASK_FIND_IPHONE when it wakes.
        curTask = TASK_FIND_IPHONE;
        showCommDebugMsg("start: sending notifyAll, curTask->" + curTask);
        myThread.notifyAll();
      }
    } else {
      sendCommRequest();
    }
  }

  /**
   * Has two paths. During discovery (FIND or FOUND) the request is only queued in nextTask.
   * Otherwise the caller waits for run to idle, then sets TASK_REQUEST_COMM and wakes it.
   */
  private void sendCommRequest() {
    showCommDebugMsg("sendCommRequest, curTask=" + curTask);
    if (curTask == TASK_FIND_IPHONE || curTask == TASK_FOUND_IPHONE) {
      nextTask = TASK_REQUEST_COMM;
    } else {
      waitUntilReady();
      showCommDebugMsg("sendCommRequest, waking up thread...");
      synchronized (myThread) {
        curTask = TASK_REQUEST_COMM;
        showCommDebugMsg("sendCommRequest: sending notifyAll, curTask->" + curTask);
        myThread.notifyAll();
      }
    }
  }

  /**
   * Renders the trace into a string so it reaches the listener like other debug text.
   */
  private void debugPrintStackTrace(Exception exp) {
    if (debugIsOn) {
      StringWriter sw = new StringWriter();
      exp.printStackTrace(new PrintWriter(sw));
      showCommDebugMsg(sw.toString());
    }
  }

  /**
   * Checked throughout doSync and the send loops so that a disconnect from another thread cuts the
   * sync short.
   */
  boolean isDisconnecting() {
    return (curTask == TASK_DISCONNECT);
  }

  Date getSyncLimitDate() {
    return limitDate;
  }

  /**
   *
   * @param clntInfo - the new client.
   * @return The remote client ID we got back from the iPhone.
   * @throws IOException if the reply cannot be read
   */
  String sendNewClient(ClientInfo clntInfo) throws IOException {
    try {
      showCommStatusMsg("Creating new iPhone " + ttProps.clntMoniker + " \"" + clntInfo.getClientName() + "\"");
      commSocket.println(MSG_ADD_NEW_CLIENT + clntInfo.getClientName() + DELIMITER + clntInfo.getHourlyRate());
      // Marked as on the phone once the write succeeds, before the id reply is read.
      clntInfo.setOnIphone(true);
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
    // The reply is read even if the write failed; an IOException while reading propagates to the
    // caller.
    return readln();
  }

  void sendDeleteClient(ClientInfo clntInfo) {
    showCommStatusMsg("Deleting iPhone " + ttProps.clntMoniker + " \"" + clntInfo.getClientName() + "\"");
    try {
      // The client's remote id is looked up under this phone's remote name.
      commSocket.println(MSG_DELETE_CLIENT + clntInfo.getRemoteIdForOwner(iPhoneRemoteName));
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
  }

  void sendDeleteClient(int iClientId) {
    try {
      commSocket.println(MSG_DELETE_CLIENT + iClientId);
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
  }

  String sendNewProject(ProjectInfo projInfo) {
    showCommStatusMsg("Creating new iPhone " + SyncWorker.showProjAndClientNames(projInfo));
    String iProjId = null;
    try {
      // The client's remote id for this phone is looked up; in doSync clients are synced before
      // projects.
      int iClientId = projInfo.getClientInfo().getRemoteIdForOwner(iPhoneRemoteName);
      showCommDebugMsg("sendNewProject, iClientId=" + iClientId);
      // A peer at version 2 or later gets name, client id, end date and rate, while version 1 gets
      // name, client id and rate.
      if (iPhoneCommVersion >= COMM_VERSION_WITH_DONE) {
        commSocket.println(MSG_ADD_NEW_PROJECT + projInfo.getProjectName() + DELIMITER + iClientId + DELIMITER +
                TimeMgmt.dateToIphoneSqlDateString(projInfo.getEndDate()) + DELIMITER + projInfo.getHourlyRate());
      } else {
        commSocket.println(MSG_ADD_NEW_PROJECT + projInfo.getProjectName() + DELIMITER + iClientId + DELIMITER +
                projInfo.getHourlyRate());
      }
      // The reply line is the new project's phone-side id, which is passed on with each instance
      // and expense.
      iProjId = readln();
      showCommDebugMsg("sendNewProject, iProjId=" + iProjId);
      projInfo.setOnIphone(true);
      // Each instance is sent right after its project, and the loop returns early if a disconnect
      // happened meanwhile.
      for (Enumeration instances = projInfo.getInstanceList().elements(); instances.hasMoreElements();) {
        InstElement instance = (InstElement)instances.nextElement();
        sendNewInstance(instance, iProjId, projInfo);
        if (isDisconnecting()) {
          return iProjId;
        }
      }

      // Expenses go only to peers at COMM_VERSION_WITH_EXPENSES or later.
      if (iPhoneCommVersion >= COMM_VERSION_WITH_EXPENSES) {

        for (int idx = 0; idx < projInfo.getNumExpenseItems(); idx++) {
          ExpenseItem curItem = projInfo.getExpenseItem(idx);
          sendNewExpenseItem(curItem, iProjId, projInfo);
          if (isDisconnecting()) {
            return iProjId;
          }
        }
      }
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
    // Null if writing the project or reading its id failed.
    return iProjId;
  }

  void sendDeleteProject(ProjectInfo projInfo) {
    showCommStatusMsg("Deleting iPhone " + SyncWorker.showProjAndClientNames(projInfo));
    try {
      commSocket.println(MSG_DELETE_PROJECT + projInfo.getRemoteIdForOwner(iPhoneRemoteName));
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
  }

  void sendDeleteProject(int iProjId) {
    try {
      commSocket.println(MSG_DELETE_PROJECT + iProjId);
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
  }

  void sendNewInstance(InstElement instance, String iProjId, ProjectInfo projInfo) {
    // With limiting on, an entry starting before limitDate is skipped with a warning and is not
    // marked as on the phone.
    if (ttProps.limitIphoneDates && instance.getStartTime().before(limitDate)) {
      showCommWarningMsg("Skipping date " + TimeMgmt.dateToDayDateString(instance.getStartTime()) +
              " for " + SyncWorker.showProjAndClientNames(projInfo) + " because it is before the minimum");
      return;
    }
    showCommStatusMsg("Creating new iPhone date " + TimeMgmt.dateToDayDateString(instance.getStartTime()) +
            " for " + SyncWorker.showProjAndClientNames(projInfo));
    try {
      commSocket.println(MSG_ADD_NEW_INSTANCE + iProjId + DELIMITER + instance.getDateYmdDashes() + DELIMITER +
              instance.getDuration() + DELIMITER + instance.getIsBilledInt() + DELIMITER + instance.getIsBillableInt() + DELIMITER +
                      instance.getNoteText(true));
      // No reply is read for an instance; the call pauses 300 ms after each write, then marks it
      // sent.
      InerTrak.mySleep(300);
      instance.setOnIphone(true);
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
  }

  void sendDeleteInstance(InstElement instance, int iProjId, ProjectInfo projInfo) {
    showCommStatusMsg("Deleting iPhone date " + TimeMgmt.dateToDayDateString(instance.getStartTime()) +
            " for " + SyncWorker.showProjAndClientNames(projInfo));
    try {
      // The instance is identified by project id and its dashed date, and the message ends with a
      // delimiter.
      commSocket.println(MSG_DELETE_INSTANCE + iProjId + DELIMITER + instance.getDateYmdDashes() + DELIMITER);
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
  }

  void sendDeleteInstance(String iStartTime, int iProjId) {
    try {
      commSocket.println(MSG_DELETE_INSTANCE + iProjId + DELIMITER + iStartTime + DELIMITER);
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
  }

  void sendNewExpenseItem(ExpenseItem item, String iProjId, ProjectInfo projInfo) {
    // Same date limit as for instances, applied to the expense date.
    if (ttProps.limitIphoneDates && item.getDate().before(limitDate)) {
      showCommWarningMsg("Skipping expense \"" + item.getExpenseName() + "\" for " + SyncWorker.showProjAndClientNames(projInfo) + " because it is before the minimum");
      return;
    }
    showCommStatusMsg("Creating new iPhone expense \"" + item.getExpenseName() +
            "\" for " + SyncWorker.showProjAndClientNames(projInfo));
    String iExpenseId = null;
    try {
      // Unlike instances, the peer replies with the expense's phone-side id, which is stored so
      // later update and delete messages can name it.
      commSocket.println(MSG_ADD_NEW_EXPENSE + iProjId + DELIMITER + item.getDateYmdDashes() + DELIMITER +
                item.getExpenseName() + DELIMITER + item.getMoney() + DELIMITER + item.getIsBilledInt() + DELIMITER + item.getIsBillableInt() + DELIMITER + item.getNoteText(true));
      iExpenseId = readln();
      showCommDebugMsg("sendNewExpenseItem, iExpenseId=" + iExpenseId);
      // A non-numeric reply throws NumberFormatException, which this method does not catch.
      item.setiPhoneId(Integer.valueOf(iExpenseId));
      item.setOnIphone(true);
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
  }

  void sendDeleteExpenseItem(ExpenseItem expenseItem, int iProjId, ProjectInfo projInfo) {
    showCommStatusMsg("Deleting iPhone expense \"" + expenseItem.getExpenseName() +
            "\" for " + SyncWorker.showProjAndClientNames(projInfo));
    try {
      commSocket.println(MSG_DELETE_EXPENSE + iProjId + DELIMITER + expenseItem.getiPhoneId() + DELIMITER);
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
  }

  void sendDeleteExpenseItem(int iExpenseId, int iProjId) {
    try {
      commSocket.println(MSG_DELETE_EXPENSE + iProjId + DELIMITER + iExpenseId + DELIMITER);
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
  }

  void updateExpenseItem(int iProjectId, int iExpenseId, String expenseDate, String expenseName, int expenseAmount, boolean isBilled, boolean isBillable, String noteText) {
    try {
      // Fields go in the order project id, expense id, date, name, amount, billed, billable, note,
      // with booleans sent as 1 for true and 0 for false.
      commSocket.println(MSG_UPDATE_EXPENSE_INFO +
              iProjectId + MobileCommThread.DELIMITER +
              iExpenseId + MobileCommThread.DELIMITER +
              expenseDate + MobileCommThread.DELIMITER +
              expenseName + MobileCommThread.DELIMITER +
              expenseAmount + MobileCommThread.DELIMITER +
              (isBilled ? 1 : 0) + MobileCommThread.DELIMITER +
              (isBillable ? 1 : 0) + MobileCommThread.DELIMITER +
              noteText);
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
  }


  void updateClientInfo(int iClientId, String clientName, int hourlyRate) {
    try {
      commSocket.println(MSG_UPDATE_CLIENT_INFO + iClientId + DELIMITER + clientName + DELIMITER + hourlyRate);
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
  }

  void updateProjectInfo(int iProjId, String projectName, int iClientId, String endDate, int hourlyRate) {
    try {
      // Same version split as in sendNewProject: only peers at COMM_VERSION_WITH_DONE or later
      // receive the end-date field.
      if (iPhoneCommVersion >= MobileCommThread.COMM_VERSION_WITH_DONE) {
        commSocket.println(MSG_UPDATE_PROJECT_INFO + iProjId + DELIMITER + projectName + DELIMITER + iClientId + DELIMITER + endDate + DELIMITER + hourlyRate);
      } else {
        commSocket.println(MSG_UPDATE_PROJECT_INFO + iProjId + DELIMITER + projectName + DELIMITER + iClientId + DELIMITER + hourlyRate);
      }
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
  }

  void updateInstance(int iProjectId, String iInstStartTime, int duration, boolean isBilled, boolean isBillable, String noteText) {
    try {
      commSocket.println(MSG_UPDATE_INSTANCE_INFO + iProjectId + DELIMITER + iInstStartTime + DELIMITER + duration + DELIMITER + (isBilled ? 1 : 0) + DELIMITER + (isBillable ? 1 : 0) + DELIMITER + noteText);
    } catch (IOException e) {
      debugPrintStackTrace(e);
    }
  }

  // Reads the next line from the iPhone
  private String readln() throws IOException {
    return commSocket.readln();
  }

  void showCommStatusMsg(String message) {
    showCommStatusMsg(new CommResult(message));
  }

  void showCommWarningMsg(String message) {
    showCommStatusMsg(new CommResult(message, -999));
  }

  /**
   * All status, warning and debug messages end up here; with no listener they are discarded.
   */
  void showCommStatusMsg(CommResult result) {
    if (listener != null) {
      listener.stateChanged(new ChangeEvent(result));
    }
  }

  void showCommDebugMsg(String message) {
    if (debugIsOn) {
      // Prefixing the current thread name, e.g. "DEBUG [MCT-1] ...", shows whether run, the caller
      // or a JmDNS callback produced the line.
      String finalMessage = new CommResult("DEBUG [" + Thread.currentThread().getName() + "] " + message).toString();
      showCommStatusMsg(finalMessage);
    }
  }

  /**
   * Polls every 100 ms with no timeout until run sets TASK_WAITING.
   */
  private void waitUntilReady() {
    showCommDebugMsg("waitUntilReady: curTask=" + curTask);
    while (curTask != TASK_WAITING) {
      InerTrak.mySleep(100);
    }
    showCommDebugMsg("waitUntilReady: exiting");
  }

  /**
   * Registers our service and starts listening for the iPhone. Called when looking
   * for the iPhone, and again after the connection to the iPhone was lost.
   */
  private void lookForIphone() {
    showCommStatusMsg(new CommResult(9));
    // Register a service

    boolean success = false;
    // Allows at most three failed attempts. A ConcurrentModificationException and an IOException
    // both count, and a disconnect ends the retries at once.
    int errorTries = 0;
    while (!success && !(errorTries >= 3) && !isDisconnecting()) {
    try {
      // This might throw a ConcurrentModificationException!

        jmdns = JmDNS.create();

        String serviceName = localServiceName + "." + SERVICE_TYPE;
        showCommDebugMsg("registering service:" + serviceName);
        jmdns.registerService(new ServiceInfoImpl(SERVICE_TYPE, serviceName, "", 1234, 0, 0, true, "hello"));

        dnsEventListener = new DnsEventListener();
        showCommDebugMsg("adding service listener:" + serviceName);
        jmdns.addServiceListener(SERVICE_TYPE, dnsEventListener);
        success = true;
      } catch (ConcurrentModificationException cme) {
        if (!isDisconnecting()) {
          // A ConcurrentModificationException is reported to the user only on the third failure;
          // earlier ones go to debug output.
          if (++errorTries >= 3) {
            showCommStatusMsg(new CommResult(cme));
          }
          showCommDebugMsg("Got ConcurrentModificationException:");
          debugPrintStackTrace(cme);
        }
      } catch (IOException e) {
        // Each IOException counts as a try and is reported unless disconnecting.
        errorTries++;
        if (!isDisconnecting()) {
          showCommStatusMsg(new CommResult(e));
          debugPrintStackTrace(e);
        }
      }
    }
  }

  /**
   * Needs start to have run, since it synchronizes on myThread. Clearing keepRunning and setting
   * TASK_DISCONNECT under the monitor wakes a waiting run, which then leaves its loop.
   */
  void disconnect() {
    keepRunning = false;

    showCommDebugMsg("Stopping run loop...");
    synchronized (myThread) {
      curTask = TASK_DISCONNECT;
      showCommDebugMsg("disconnect: curTask->" + curTask);
      myThread.notifyAll();
    }

    if (jmdns != null) {
      try {
        showCommDebugMsg("closing jmdns...");
        jmdns.close();
      } catch (Throwable thr) {
        showCommDebugMsg("caught:" + thr.toString());
      }
      dnsEventListener = null;
      jmdns = null;
    }
    if (commSocket != null) {
      showCommDebugMsg("Closing commSocket...");
      try {
        commSocket.close();
      } catch (IOException e) {
        debugPrintStackTrace(e);
      }
      // With the socket nulled, a later start goes through discovery again.
      commSocket = null;
    }
    // ttData is told its data changed whether or not a sync completed.
    ttData.dataChanged();
    showCommStatusMsg(new CommResult(8));
  }

  /**
   * Sends startMsg, then collects reply lines until one equals endMsg exactly; the marker is left
   * out. Lines A, B, END_OF_CLIENTS give [A, B], and an immediate marker gives an empty list.
   */
  private ArrayList readLinesFor(String startMsg, String endMsg) throws IOException {
    showCommDebugMsg("readLinesFor, sending msg:" + startMsg);
    ArrayList lines = new ArrayList();
    commSocket.println(startMsg);
    while (true) {
      String aLine = readln();
      if (endMsg.equals(aLine)) {
        showCommDebugMsg("readLinesFor, got endMsg:" + aLine);
        break;
      }
      lines.add(aLine);
    }
    return lines;
  }

  /**
   * Accepts a peer whose version string equals COMM_VERSION or whose parsed version is lower: "3"
   * and "2" pass, "4" fails.
   */
  private boolean compatibleVersions() {
    if (iPhoneCommVersionStr.equals(COMM_VERSION)) {
      return true;
    } else if (iPhoneCommVersion < COMM_VERSION_INT) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Clients are synced before projects. For each, the phone's deletions are read first, then its
   * live records; then local new and deleted records are sent and sync flags are reset on both
   * sides. A false return from a read step stops further sending.
   */
  private void doSync() throws IOException, MissingReturnValueException {
    if (compatibleVersions()) {
      showCommStatusMsg(new CommResult("Starting sync with \"" + iPhoneUserName + "\"", 999));

      if (iPhoneCommVersion < 3) {
        showCommWarningMsg("Your InerTrak for iPhone does not support syncing expenses. You need version 1.5.1 or greater.");
      }
      SyncWorker syncWorker = new SyncWorker(ttData, iPhoneCommVersion);
      ArrayList lines;
      showCommStatusMsg("Syncing " + ttProps.clntMoniker + "s...");
      // Deleted clients and live clients end with the same END_OF_CLIENTS marker.
      lines = readLinesFor(MSG_SEND_DELETED_CLIENTS, MSG_END_OF_CLIENTS);
      syncWorker.readIphoneDeletedClientStream(MobileCommThread.this, lines.iterator(), iPhoneRemoteName);
      if (isDisconnecting())
        return;
      lines = readLinesFor(MSG_SEND_CLIENTS, MSG_END_OF_CLIENTS);
      if (isDisconnecting())
        return;
      if (!syncWorker.readIphoneClientStream(MobileCommThread.this, lines.iterator(), iPhoneRemoteName)) {
        showCommStatusMsg("Sync stopped");
      } else {
        syncWorker.sendNewClientsToIphone(MobileCommThread.this, iPhoneRemoteName);
        if (isDisconnecting())
          return;
        syncWorker.sendDeletedClientsToIphone(MobileCommThread.this);
        if (isDisconnecting())
          return;
        // Local flags are reset first; the peer is then told to reset its own and answers with one
        // line, checked against OK.
        syncWorker.resetClientSyncFlagsForiPhone();

        commSocket.println(MSG_RESET_CLIENT_SYNC_FLAGS);
        String okLine = readln();
        if (MSG_OK.equals(okLine)) {
        }

        showCommStatusMsg("Syncing " + ttProps.projMoniker + "s...");
        showCommDebugMsg("doSync: reading iPhone deleted projects");
        lines = readLinesFor(MSG_SEND_DELETED_PROJECTS, MSG_END_OF_PROJECTS);
        syncWorker.readIphoneDeletedProjectStream(MobileCommThread.this, lines.iterator(), iPhoneRemoteName);

        lines = readLinesFor(MSG_SEND_PROJECTS, MSG_END_OF_PROJECTS);
        showCommDebugMsg("doSync: reading iPhone live projects");
        if (!syncWorker.readIphoneProjectStream(MobileCommThread.this, lines.iterator(), iPhoneRemoteName)) {
          showCommStatusMsg("Sync stopped");
        } else {
          showCommDebugMsg("doSync: sending live projects");
          syncWorker.sendNewProjectsToIphone(MobileCommThread.this, iPhoneRemoteName);
          if (isDisconnecting())
            return;
          showCommDebugMsg("doSync: sending deleted projects");
          syncWorker.sendDeletedProjectsToIphone(MobileCommThread.this);
          if (isDisconnecting())
            return;
          // Instances and expenses deleted locally are sent after the projects.
          syncWorker.sendDeletedInstancesToIphone(MobileCommThread.this, iPhoneRemoteName);
          if (isDisconnecting())
            return;
          if (iPhoneCommVersion >= COMM_VERSION_WITH_EXPENSES) {
            syncWorker.sendDeletedExpensesToIphone(MobileCommThread.this, iPhoneRemoteName);
            if (isDisconnecting())
              return;
          }
          syncWorker.resetProjectSyncFlagsForiPhone();
          if (isDisconnecting())
            return;
          commSocket.println(MSG_RESET_PROJECT_SYNC_FLAGS);
          okLine = readln();
          if (MSG_OK.equals(okLine)) {
          }

          if (isDisconnecting())
            return;
          // The sync time is stored locally and sent with this desktop's name in the done message;
          // no reply to that message is read.
          ttData.iPhoneLastSyncTime = new Date();

          commSocket.println(MSG_SYNC_DONE + TimeMgmt.dateToIphoneSqlDateString(ttData.iPhoneLastSyncTime) + DELIMITER + localServiceName);
        }
      }
      // Reached after a full sync or after a read step stopped it; either way the connection is
      // closed and the completion message follows.
      disconnect();
      showCommStatusMsg(new CommResult("Sync with \"" + iPhoneUserName + "\" completed", 7));

      ttData.maybeDoAutoSave(false);
    } else {
      // On a version mismatch the connection is closed before the error dialog is shown.
      disconnect();
      MainFrame.showUserError("The iPhone InerTrak you are connecting to has a different version\n" +
              "of communication protocol than this version of InerTrak. You\n" +
              "will need to upgrade in order to sync your data. Please visit\n" +
              "www.product-site.example/download to obtain the latest version.", "Different Versions");
    }
  }



  /**
   * Checked exception declared by doSync; run handles it like a broken pipe, by disconnecting and
   * then calling lookForIphone.
   */
  static class MissingReturnValueException extends Exception {
  }

  /**
   * Main loop. Waits until a task is set (either by start(), or by sendCommRequest()
   * once the iPhone has been found) and then performs it.
   */
  public void run() {
    // Each pass first takes a queued nextTask. Otherwise it marks itself TASK_WAITING and waits on
    // myThread: at most 30 seconds while finding the phone, without limit otherwise.
    while (keepRunning) {
      synchronized (myThread) {
        if (nextTask > 0) {
          curTask = nextTask;
          showCommDebugMsg("run0: curTask->" + curTask);
          nextTask = TASK_NOTHING;
        } else {
          try {
            if (curTask == TASK_FIND_IPHONE) {
              showCommDebugMsg("Waiting on find iPhone...");
              showCommStatusMsg(new CommResult(10));
              // Setting TASK_WAITING before the wait both releases waitUntilReady and lets
              // serviceResolved accept a peer.
              curTask = TASK_WAITING;
              showCommDebugMsg("run1: curTask->" + curTask);
              
              // A resolution during this wait does not notify, so run resumes after the 30
              // seconds, finds TASK_FOUND_IPHONE and takes the queued request on the following
              // pass.
              myThread.wait(30000);

            } else {
              showCommDebugMsg("Waiting...");
              curTask = TASK_WAITING;
              showCommDebugMsg("run2: curTask->" + curTask);
              myThread.wait();
            }
          } catch (InterruptedException e) {
          }
          showCommDebugMsg("wait ended, curTask=" + curTask);
        }
      }

      // Still TASK_WAITING after the wait means the time ran out with no peer resolved, so the
      // search ends.
      if (curTask == TASK_WAITING) {
        showCommStatusMsg("No InerTrak iPhone was found, stopping.");
        disconnect();
        break;
      } else if (curTask == TASK_DISCONNECT) {
        break;
      }
      try {
        MainFrame.setWaitCursor();
        if (curTask == TASK_FIND_IPHONE) {
          // After the listener is registered, the next pass waits for a resolution.
          lookForIphone();
        } else if (curTask == TASK_REQUEST_COMM) {
          showCommDebugMsg("run: Requesting comm...");
          commSocket.println(MSG_REQUEST_COMM + localServiceName);
          String responseLine = commSocket.readln();

          // After COMMOK come version, device id, user name, last sync time and last desktop
          // synced with. Missing tokens throw NoSuchElementException, which the generic catch
          // below handles.
          if (responseLine.startsWith(MSG_COMM_OK)) {
            StringTokenizer st = new StringTokenizer(responseLine, DELIMITER);
            st.nextToken(); // skip the COMMOK token
            iPhoneCommVersionStr = st.nextToken();
            iPhoneIdentifier = st.nextToken();
            iPhoneUserName = st.nextToken();
            iPhoneLastSyncTime = st.nextToken();
            iPhoneLastSyncWith = st.nextToken();

            // For example, device id "abc" gives remote name "IPHONE-abc", the owner key for
            // remote ids.
            iPhoneRemoteName = IPHONE_REMOTE_ID_PREFIX + iPhoneIdentifier;
            try {
              iPhoneCommVersion = Integer.parseInt(iPhoneCommVersionStr);
            } catch (NumberFormatException e) {
              showCommDebugMsg("Error parsing iPhoneCommVersionStr:" + iPhoneCommVersionStr);
            }
            showCommDebugMsg("CommVersion:" + COMM_VERSION_INT + ", iPhoneCommVersionStr:" + iPhoneCommVersion);

            // The first phone ever synced is remembered, and a later phone with a different remote
            // name is flagged.
            if (ttData.iPhoneLastSyncRemoteName == null) {
              ttData.iPhoneLastSyncRemoteName = iPhoneRemoteName;
              ttData.syncingWithDifferentIphone = false;
            } else if (ttData.iPhoneLastSyncRemoteName.equals(iPhoneRemoteName)) {
              ttData.syncingWithDifferentIphone = false;
            } else {
              ttData.syncingWithDifferentIphone = true;
            }

            // The literal text "null" is treated like a match: the phone reports no previous
            // desktop.
            if (iPhoneLastSyncWith.equals("null")) {
              ttData.iPhoneSyncingWithDiffDesktop = false;
            } else if (iPhoneLastSyncWith.equals(localServiceName)) {
              ttData.iPhoneSyncingWithDiffDesktop = false;
            } else {
              ttData.iPhoneSyncingWithDiffDesktop = true;
            }

            doSync();
          } else {
            showCommStatusMsg(new CommResult(-4));
            disconnect();
          }
        }
      } catch (MissingReturnValueException exp) {
        showCommDebugMsg("MissingReturnValueException:" + exp);
        debugPrintStackTrace(exp);
        showCommStatusMsg(new CommResult(-5));
        disconnect();
        lookForIphone();
      } catch (SocketException exp) {
        showCommDebugMsg("SocketException:" + exp);
        debugPrintStackTrace(exp);
        // Only a broken pipe gets the same handling as MissingReturnValueException; other socket
        // errors just report and disconnect.
        if ("Broken pipe".equals(exp.getMessage())) {
          showCommStatusMsg(new CommResult(-5));
          disconnect();

          lookForIphone();
        } else {
          showCommStatusMsg(new CommResult(exp));
          disconnect();
        }
      } catch (Exception exp) {
        debugPrintStackTrace(exp);
        showCommStatusMsg(new CommResult(exp));
        disconnect();
      } finally {
        // The cursor is restored after every pass, including failed ones.
        MainFrame.setDefaultCursor();
      }
    }
  }

  // Lists the HTTP services currently advertised on the network
  public void listServices() {
    try {
      // Uses its own JmDNS instance, separate from jmdns, and lists the HTTP type rather than
      // SERVICE_TYPE; the results appear only with debug on.
      JmDNS jmdnsLoc = JmDNS.create();
      ServiceInfo[] infos = jmdnsLoc.list("_http._tcp.local.");
      showCommDebugMsg("Current Services:");
      for (int i = 0; i < infos.length; i++) {
        showCommDebugMsg("    " + infos[i].toString());
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

}

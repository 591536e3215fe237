/*
 * Runs one background worker thread that performs a single server request at a time for the caller
 * and reports each outcome to a ChangeListener as a CommResult. The caller picks an action by
 * setting the shared task field and notifying the worker, which then opens a new connection, sends
 * one command line, reads one reply line and acts on its prefix. The constructor starts the thread
 * at once, and every action method blocks until the worker is back in its waiting state, so
 * requests never overlap.
 */
package com.jalrilia.ttdesk;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
  * Does communication with InerTrakES server.
  */
final class ClientCommThread implements Runnable {
	
	/**
	 * Request prefixes end in a space so an argument can follow; replies are matched with
	 * startsWith against these strings.
	 */
	static final String MSG_OK               = "OK";
	static final String MSG_TEST             = "HELLOFROM ";      
	static final String MSG_SERVER_ON        = "SERVERON ";	      
	static final String MSG_REQUEST_JOIN     = "REQUESTJOIN ";	  
	static final String MSG_REQUEST_UPLOAD   = "REQUESTUPLOAD ";	  
	static final String MSG_REQUEST_CLPR_LIST = "REQUESTCLPRLIST ";	  
	static final String MSG_AUTHORIZED       = "AUTHORIZED ";    
	static final String MSG_NO_PERMISSION    = "NOPERMISSION ";    
	static final String MSG_NOT_UNDERSTOOD   = "NOTUNDERSTOOD ";    
  
	
	/**
	 * The value -1 lasts from construction until the worker first reaches wait(), so an action
	 * called that early just polls until then.
	 */
	private final static int TASK_INITIALIZING = -1;
	private final static int TASK_WAITING = 0;
	private final static int TASK_FIND_SERVER = 1;
	private final static int TASK_TEST_SERVER = 2;
	private final static int TASK_REQUEST_JOIN = 3;
	private final static int TASK_UPLOAD_DATA = 4;
	private final static int TASK_FETCH_CLPR = 5;

	
	private final Thread myThread;
	private CommSocket commSocket = null;
	private String serverAddress;
	private boolean keepRunning = true;
	
	/**
	  * The object who wants to be notified of state changes.
	  */
	private ChangeListener listener;
	
	private TimeTrackerData ttData;
	private TimeTrackerProperties ttProps;

	
	/**
	 * Shared by both threads: callers write a new task only after seeing TASK_WAITING, and the
	 * worker resets it to TASK_WAITING under the myThread lock just before waiting.
	 */
	private int task = TASK_INITIALIZING;
	
	
	/**
	  * Constructor.
	  */
	ClientCommThread (ChangeListener listener, String serverAddr, TimeTrackerData ttData) {
		this.listener = listener;
		serverAddress = serverAddr;
		this.ttData = ttData;
		ttProps = ttData.getProperties();
		// The thread starts here, so every field it reads must already be assigned above.
		myThread = new Thread(this);
		myThread.start();
	}


    /**
      * Stores server address for future use.
      */
	void setAddress(String serverAddr) {
		serverAddress = serverAddr;
	}



	/**
	  * If listener is not null, its stateChanged() is called with the given result.
	  */
	private void tellListener(CommResult result) {

		if (listener != null) {
			listener.stateChanged(new ChangeEvent(result));
		}

	}
	
	
	private void waitUntilReady() {
		// Polls every 100 ms and blocks the calling thread for the whole length of any earlier
		// request.
		while (task != TASK_WAITING) {
			InerTrak.mySleep(100L);
		}
	}

	
	/**
	  * Called from main thread to initiate an action.
	  */
	void testServer() {
		waitUntilReady();

		// The worker set TASK_WAITING while holding this lock and released it only by entering
		// wait(), so notifyAll here always finds it waiting and the request cannot be lost.
		synchronized (myThread) {
			task = TASK_TEST_SERVER;
			myThread.notifyAll();
		}
	}

	/**
	  * Called from main thread to initiate an action.
	  */
	void sendRequestJoin() {
		waitUntilReady();

		synchronized (myThread) {
			task = TASK_REQUEST_JOIN;
			myThread.notifyAll();
		}
	}

	/**
	  * Called from main thread to initiate an action.
	  */
	void uploadData() {
		waitUntilReady();

		synchronized (myThread) {
			task = TASK_UPLOAD_DATA;
			myThread.notifyAll();
		}
	}

	/**
	  * Called from main thread to initiate an action.
	  */
	void fetchClprList() {
		waitUntilReady();

		synchronized (myThread) {
			task = TASK_FETCH_CLPR;
			myThread.notifyAll();
		}
	}
	

	/**
	  * Called from main thread to initiate an action.
	  */
	void findServer() {
		waitUntilReady();

		synchronized (myThread) {
			task = TASK_FIND_SERVER;
			myThread.notifyAll();
		}
	}


	/**
	  * Called when thread started.
	  */
	@Override
	public void run() {
		while (keepRunning) {
		    synchronized (myThread) {
				try {
					task = TASK_WAITING;
					// An interrupt is ignored and the loop goes on with whatever task is currently
					// set.
					myThread.wait();
				} catch (InterruptedException e) { }
			}
			
			try {
				MainFrame.setWaitCursor();
				
				// Each request uses a fresh connection on port 2357; if nothing listens there,
				// this throws the ConnectException handled below.
				commSocket = new CommSocket(serverAddress, 2357);

				if (task == TASK_TEST_SERVER) {
					commSocket.println(MSG_TEST + InerTrak.getIpAddress());
					String responseLine = commSocket.readln();
					// No reply, or one without the SERVERON prefix, is reported as -1; success
					// reports 1 with the address and owner tag.
					if (responseLine != null && responseLine.startsWith(MSG_SERVER_ON)) {
						tellListener(new CommResult(1, 
								ttProps.serverIpAddress + " (" + ttProps.serverOwnerTag 
								+ ")", ""));
					}
					else {
						tellListener(new CommResult(-1, ttProps.serverIpAddress, ""));
					}
				}
				else if (task == TASK_REQUEST_JOIN) {
					commSocket.println(MSG_REQUEST_JOIN + ttProps.getFullyQualifiedUserName());
					String responseLine = commSocket.readln();
					// Result 2 is for OK, 3 for AUTHORIZED, and -3 for no reply or any other
					// reply.
					if (responseLine == null) {
						tellListener(new CommResult(-3));
					}
					else if (responseLine.startsWith(MSG_OK)) {
						tellListener(new CommResult(2));
					}
					else if (responseLine.startsWith(MSG_AUTHORIZED)) {
						tellListener(new CommResult(3));
					}
					else {
						tellListener(new CommResult(-3));
					}
				}
				else if (task == TASK_UPLOAD_DATA) {
					commSocket.println(MSG_REQUEST_UPLOAD + ttProps.getFullyQualifiedUserName());
					String responseLine = commSocket.readln();
					if (responseLine == null) {
						tellListener(new CommResult(-3));
					}
					else if (responseLine.startsWith(MSG_OK)) {
						// Result 4 is sent before the data is streamed on the same connection and
						// 5 after, so the listener sees both stages.
						tellListener(new CommResult(4));
						ttData.writeToDataStream(commSocket.getPrintWriter(), false, true);
						tellListener(new CommResult(5));
					}
					else if (responseLine.startsWith(MSG_NO_PERMISSION)) {
						tellListener(new CommResult(-2, ttProps.serverIpAddress, ""));
					}
					else {
						tellListener(new CommResult(-3));
					}
				}
				else if (task == TASK_FETCH_CLPR) {
					commSocket.println(MSG_REQUEST_CLPR_LIST + ttProps.getFullyQualifiedUserName());
					String responseLine = commSocket.readln();
					if (responseLine == null) {
						tellListener(new CommResult(-3));
					}
					else if (responseLine.startsWith(MSG_OK)) {
						// The list body follows the OK line on the same reader; result 6 then
						// carries the two monikers.
						TimeTrackerData.getInstance().readClPrList(commSocket.getReader());
						tellListener(new CommResult(6,
							ttProps.clntMoniker, ttProps.projMoniker));
					}
					else if (responseLine.startsWith(MSG_NO_PERMISSION)) {
						tellListener(new CommResult(-2, ttProps.serverIpAddress, ""));
					}
					else {
						tellListener(new CommResult(-3));
					}
				}
			}
			catch (SocketTimeoutException exp) {
				if (listener != null) {
					tellListener(new CommResult(exp));
				}
			}
			catch (ConnectException exp) {
				if (listener != null) {
					tellListener(new CommResult(exp));
				}
				// Only a refused connection also shows the user a dialog naming the address and
				// port.
				MainFrame.showUserError("Could not contact InerTrak ES on " + serverAddress + ".\n" +
						"Please make sure that an " + "InerTrak ES" + " is running\n" +
						"on that computer and that the computer's firewall is\n" +
						"set up to allow connections on port " + 2357 + ".", "Could Not Contact Server");
			}
			catch (Exception exp) {
				if (listener != null) {
					tellListener(new CommResult(exp));
				}
			}
			finally {
				// Runs on every outcome, so no request leaves a connection open or the wait cursor
				// set at the start.
				if (commSocket != null) {
					try {
						commSocket.close();
					} catch (Exception e) { }
					commSocket = null;
				}
				MainFrame.setDefaultCursor();
			}
		}
	}
}

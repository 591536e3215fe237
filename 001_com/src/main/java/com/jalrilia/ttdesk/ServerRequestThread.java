/*
 * Client side of the server protocol. One worker thread opens a fresh SocketComm to host on
 * ServerListener.PORT for each request, sends one prefixed line, reads one reply line and reports
 * the outcome to the listener as a StatusMessage. A request method blocks until the worker is
 * idle, sets state and wakes it; the worker handles that state and then waits again. The upload
 * exchange also streams the owner's data, and the list exchange reads data back through
 * readClPrList.
 */
package com.jalrilia.ttdesk;

import java.net.ConnectException;
import java.net.SocketTimeoutException;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ServerRequestThread implements Runnable
{
	static final String RESPONSE_OK = "OK";
	static final String PREFIX_HELLO = "HELLOFROM ";
	static final String PREFIX_SERVER_ON = "SERVERON ";
	static final String PREFIX_REQUEST_JOIN = "REQUESTJOIN ";
	static final String PREFIX_REQUEST_UPLOAD = "REQUESTUPLOAD ";
	static final String PREFIX_REQUEST_CLPR_LIST = "REQUESTCLPRLIST ";
	static final String PREFIX_AUTHORIZED = "AUTHORIZED ";
	static final String PREFIX_NO_PERMISSION = "NOPERMISSION ";
	static final String PREFIX_NOT_UNDERSTOOD = "NOTUNDERSTOOD ";

	private static final int STATE_NONE = -1;
	private static final int STATE_WAITING = 0;
	private static final int STATE_SCAN = 1;
	private static final int STATE_JOIN_CHECK = 2;
	private static final int STATE_UPLOAD_CHECK = 3;
	private static final int STATE_LIST_CHECK = 4;
	private static final int STATE_UNUSED = 5;

	private final Thread thread;
	private SocketComm connection = null;
	private String host;
	private boolean running = true;
	private ChangeListener listener;
	private TimeTrackerData owner;
	private TimeTrackerProperties settings;
	/**
	 * volatile because request methods poll it from other threads while the worker writes it.
	 */
	private volatile int state = STATE_NONE;

	ServerRequestThread(final ChangeListener listener, final String host, final TimeTrackerData owner)
	{
		this.listener = listener;
		this.host = host;
		this.owner = owner;
		settings = owner.getProperties();
		thread = new Thread(this);
		thread.start();
	}

	void setHost(final String host)
	{
		this.host = host;
	}

	private void fireStatus(final StatusMessage msg)
	{
		if (listener != null) listener.stateChanged(new ChangeEvent(msg));
	}

	// Waits until the worker thread is idle and ready for a new request.
	private void awaitIdle()
	{
		// Polls every 100 ms. The worker sets STATE_WAITING inside the thread's monitor just
		// before wait releases it, so a caller that sees it can take the monitor only once the
		// worker is waiting, and the notify is not missed.
		while (state != STATE_WAITING)
		{
			InerTrak.mySleep(100L);
		}
	}

	/**
	 * Triggers the HELLOFROM exchange. Like the other request methods it is synchronized, so only
	 * one caller queues a request at a time.
	 */
	synchronized void requestHello()
	{
		awaitIdle();
		synchronized (thread)
		{
			state = STATE_JOIN_CHECK;
			thread.notifyAll();
		}
	}

	/**
	 * Triggers the REQUESTJOIN exchange.
	 */
	synchronized void requestJoin()
	{
		awaitIdle();
		synchronized (thread)
		{
			state = STATE_UPLOAD_CHECK;
			thread.notifyAll();
		}
	}

	/**
	 * Triggers the REQUESTUPLOAD exchange and the data upload.
	 */
	synchronized void requestUpload()
	{
		awaitIdle();
		synchronized (thread)
		{
			state = STATE_LIST_CHECK;
			thread.notifyAll();
		}
	}

	/**
	 * Triggers the REQUESTCLPRLIST exchange.
	 */
	synchronized void requestClientList()
	{
		awaitIdle();
		synchronized (thread)
		{
			state = STATE_UNUSED;
			thread.notifyAll();
		}
	}

	/**
	 * run has no exchange for this state, so the worker only connects and closes; only a connect
	 * failure or timeout is reported.
	 */
	synchronized void requestScan()
	{
		awaitIdle();
		synchronized (thread)
		{
			state = STATE_SCAN;
			thread.notifyAll();
		}
	}

	public void run()
	{
		while (running)
		{
			synchronized (thread)
			{
				try
				{
					state = STATE_WAITING;
					thread.wait();
				}
				catch (InterruptedException ignore) {}
			}

			try
			{
				MainFrame.setWaitCursor();
				connection = new SocketComm(host, ServerListener.PORT);
				// The state picks the exchange. For example, requestJoin sets STATE_UPLOAD_CHECK,
				// which sends REQUESTJOIN with the fully qualified user name.
				if (state == STATE_JOIN_CHECK)
				{
					connection.writeLine(PREFIX_HELLO + InerTrak.getIpAddress());
					final String resp = connection.readLine();
					if (resp == null || !resp.startsWith(PREFIX_SERVER_ON))
						fireStatus(new StatusMessage(-1, settings.serverIpAddress, ""));
					else
						fireStatus(new StatusMessage(1, settings.serverIpAddress + " (" + settings.serverOwnerTag + ")", ""));
				}
				else if (state == STATE_UPLOAD_CHECK)
				{
					connection.writeLine(PREFIX_REQUEST_JOIN + settings.getFullyQualifiedUserName());
					final String resp = connection.readLine();
					// OK and AUTHORIZED replies give different status codes. Anything else,
					// including a null reply from a closed stream, gives the generic failure.
					if (resp != null && resp.startsWith(RESPONSE_OK))
					{
						fireStatus(new StatusMessage(2));
					}
					else if (resp != null && resp.startsWith(PREFIX_AUTHORIZED))
					{
						fireStatus(new StatusMessage(3));
					}
					else
					{
						fireStatus(new StatusMessage(-3));
					}
				}
				else if (state == STATE_LIST_CHECK)
				{
					connection.writeLine(PREFIX_REQUEST_UPLOAD + settings.getFullyQualifiedUserName());
					final String resp = connection.readLine();
					if (resp != null && resp.startsWith(RESPONSE_OK))
					{
						fireStatus(new StatusMessage(4));
						// Data is written on the same connection only after the server answers OK.
						owner.writeToDataStream(connection.getWriter(), false, true);
						fireStatus(new StatusMessage(5));
					}
					else if (resp != null && resp.startsWith(PREFIX_NO_PERMISSION))
					{
						fireStatus(new StatusMessage(-2, settings.serverIpAddress, ""));
					}
					else
					{
						fireStatus(new StatusMessage(-3));
					}
				}
				else if (state == STATE_UNUSED)
				{
					connection.writeLine(PREFIX_REQUEST_CLPR_LIST + settings.getFullyQualifiedUserName());
					final String resp = connection.readLine();
					if (resp != null && resp.startsWith(RESPONSE_OK))
					{
						TimeTrackerData.getInstance().readClPrList(connection.getReader());
						fireStatus(new StatusMessage(6, settings.clntMoniker, settings.projMoniker));
					}
					else if (resp != null && resp.startsWith(PREFIX_NO_PERMISSION))
					{
						fireStatus(new StatusMessage(-2, settings.serverIpAddress, ""));
					}
					else
					{
						fireStatus(new StatusMessage(-3));
					}
				}
				// Nulled after closing so the finally block does not close it again.
				connection.close();
				connection = null;
			}
			catch (SocketTimeoutException ste)
			{
				if (listener != null)
				{
					fireStatus(new StatusMessage(ste));
				}
			}
			catch (ConnectException ce)
			{
				if (listener != null)
				{
					fireStatus(new StatusMessage(ce));
				}
				// Only a refused connection also shows a dialog naming the host and port.
				MainFrame.showUserError("Could not contact InerTrak ES on " + host + ".\n" + "Please make sure that an "
						+ "InerTrak ES" + " is running\n" + "on that computer and that the computer's firewall is\n"
						+ "set up to allow connections on port " + ServerListener.PORT + ".", "Could Not Contact Server");
			}
			catch (Exception e)
			{
				if (listener != null)
				{
					fireStatus(new StatusMessage(e));
				}
			}
			finally
			{
				if (connection != null)
				{
					try { connection.close(); } catch (Exception ignore) {}
					connection = null;
				}
				// Restored on every path, because setWaitCursor ran before the connection attempt.
				MainFrame.setDefaultCursor();
			}
		}
	}
}

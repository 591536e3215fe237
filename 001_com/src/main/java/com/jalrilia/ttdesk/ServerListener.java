/*
 * Runs one background server that accepts connections on a fixed port and hands each socket, with
 * the shared registry, to a new ServerCommThread. start stores the registry and change listener,
 * then creates and opens the instance once. The listener hears when the thread starts and when it
 * exits. stop closes the socket, which ends the accept loop.
 */
package com.jalrilia.ttdesk;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

final class ServerListener implements Runnable
{
	static final int PORT = 2357;
	static final int ACCEPT_TIMEOUT_MS = 2000;

	private static ServerListener instance = null;
	private static Thread thread = null;
	private ServerSocket serverSocket = null;
	private boolean running = true;
	private static ChangeListener listener;
	private static ServerProperties registry;

	private ServerListener()
	{
	}

	static synchronized ServerListener start(final ServerProperties clreg, final ChangeListener lis) throws IOException
	{
		// Later calls replace the registry and listener but return the running instance without
		// reopening it.
		registry = clreg;
		listener = lis;
		return getOrCreate();
	}

	private static synchronized ServerListener getOrCreate() throws IOException
	{
		if (instance == null)
		{
			instance = new ServerListener();
			instance.open();
		}
		return instance;
	}

	private void open() throws IOException
	{
		serverSocket = new ServerSocket(PORT);
		thread = new Thread(this);
		thread.start();
	}

	static synchronized boolean isRunning()
	{
		return instance != null;
	}

	void stop()
	{
		// Cleared first so the accept failure caused by close is not logged as an error.
		running = false;
		try
		{
			serverSocket.close();
		}
		catch (IOException ioe)
		{
			InerTrak.logMajorError(ioe, "ST.sS", this);
		}
	}

	private synchronized void clearInstance()
	{
		instance = null;
		thread = null;
	}

	public void run()
	{
		try
		{
			if (listener != null) listener.stateChanged(new ChangeEvent(this));
			while (running)
			{
				try
				{
					final Socket socket = serverSocket.accept();
					MainFrame.debugOut("ServerThread, got contact: " + socket);
					new ServerCommThread(socket, registry);
				}
				catch (Throwable e)
				{
					if (running) InerTrak.logMajorError(e, "ST.r", this);
				}
			}
		}
		finally
		{
			MainFrame.debugOut("ServerThread is exiting");
			// With instance reset, isRunning reports false and a later start opens a new socket.
			clearInstance();
			if (listener != null) listener.stateChanged(new ChangeEvent(this));
		}
	}
}

/*
 * Serves one client connection on its own thread, started from the constructor: run reads a single
 * request line, answers by its prefix and then closes the socket in every case. HELLOFROM gets
 * SERVERON with this computer's name, REQUESTJOIN gets AUTHORIZED or OK from serverProps, and
 * REQUESTUPLOAD or REQUESTCLPRLIST get NOPERMISSION unless the user is authorized. An authorized
 * upload is merged into TimeTrackerData while a wait popup is shown; a list request gets OK
 * followed by the client project list. Anything else gets NOTUNDERSTOOD.
 */
package com.jalrilia.ttdesk;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

final class ServerCommThread implements Runnable
{
	private static final long MIN_MESSAGE_TIME = 5000;	//	minimum amount of time to display message "receiving data"

	private Thread myThread;
	private CommSocket commSocket = null;
	private ServerProperties serverProps;
	
	ServerCommThread(Socket socket, ServerProperties serverProps)
	throws UnknownHostException, IOException
	{
		commSocket = new CommSocket(socket);
		
		this.serverProps = serverProps;
		// Get the thread running
		myThread = new Thread(this);
		// run may start before the constructor returns, so every field it uses is assigned before
		// this call.
		myThread.start();
	}
	
	public void run()
	{
		try
		{
			String request = commSocket.readln();
			MainFrame.debugOut("ServerCommThread, heard:" + request);
			
			if (request.startsWith("HELLOFROM "))
				commSocket.println("SERVERON " + InerTrak.COMPUTER_NAME);
			else
			if (request.startsWith("REQUESTJOIN "))
			{
				// The user name is everything after the first space, so "REQUESTJOIN ann lee"
				// yields "ann lee".
				String userName = request.substring(request.indexOf(" ") + 1);
				if (serverProps.addRequestForAuthorization(userName))
					commSocket.println("AUTHORIZED ");
				else
					commSocket.println("OK");
			}
			else
			if (request.startsWith("REQUESTUPLOAD "))
			{
				String userName = request.substring(request.indexOf(" ") + 1);
				if (serverProps.isAuthorized(userName))
				{
					commSocket.println("OK");
					MessagePopup msg = new MessagePopup(
									MainFrame.getFrame(),
									" \n" + userName + " is sending data,     \n" +
									"please wait...\n ",
									"Please Wait");
					long msgStartTime = System.currentTimeMillis();
					msg.showMe();
					try
					{
						TimeTrackerData.getInstance().readStreamAndMerge(commSocket.getReader(), false);
						serverProps.setLastUpdateFor(userName);
						// Keeps the popup visible for at least 5 s: a merge taking 1200 ms adds a
						// 3800 ms sleep.
						long msgTimeSoFar = System.currentTimeMillis() - msgStartTime;
						if (msgTimeSoFar < ServerCommThread.MIN_MESSAGE_TIME)
							InerTrak.mySleep(ServerCommThread.MIN_MESSAGE_TIME - msgTimeSoFar); // nap
					}
					finally
					{
						// Hidden in finally so the popup goes away even when the merge throws.
						msg.hideMe();
					}
				}
				else
					commSocket.println("NOPERMISSION ");
			}
			else
			if (request.startsWith("REQUESTCLPRLIST "))
			{
				String userName = request.substring(request.indexOf(" ") + 1);
				if (serverProps.isAuthorized(userName))
				{
					commSocket.println("OK");
					TimeTrackerData.getInstance().writeClientProjectList(commSocket.getPrintWriter());
				}
				else
					commSocket.println("NOPERMISSION ");
			}
			else
				commSocket.println("NOTUNDERSTOOD ");
		}
		catch (Exception exp)
		{
			InerTrak.logMajorError(exp, "SCT.r", this);
		}
		finally
		{
			try
			{
				// Closing in finally ends the connection after every reply or error; a close
				// failure is logged on its own.
				commSocket.close();
			}
			catch (Exception exp)
			{
				InerTrak.logMajorError(exp, "SCT.r", this);
			}
		}
	}
}

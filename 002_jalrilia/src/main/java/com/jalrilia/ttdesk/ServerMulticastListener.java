package com.jalrilia.ttdesk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

/**
 * Listen for multicast datagrams.
 * 
 * If a datagram with the string "hello InerTrak ES" is received:
 * 	send a datagram back to the originating host, containing:
 *  1. our machine's IP address, and
 *  2. the user's name.
 *  These items are separated by a comma.
 */
public class ServerMulticastListener implements Runnable
{
	/** Multicast IP address */
	static final String MULTICAST_GROUP_ADDR	= "235.3.5.7";
	/** Multicast port */
	static final int MULTICAST_SERVER_PORT		= 2358;
	static final int MULTICAST_CLIENT_PORT		= MULTICAST_SERVER_PORT + 1;
	/** Maximum length of the receive buffer */
	static final int MULTICAST_RECV_BUF_LEN		= 255;	
	/** String that we expect to receive in a multicast datagram */
	static final String MULTICAST_HELLO_MSG		= "hello InerTrak ES";
	
	private static Thread myThread = null;
	private static ServerMulticastListener serverInstance;
	private MulticastSocket multicastSocket = null;
	private boolean keepRunning = true;
	
	private ServerMulticastListener()
	{
		try
		{
			multicastSocket = new MulticastSocket(MULTICAST_SERVER_PORT);
			InetAddress group = InetAddress.getByName(MULTICAST_GROUP_ADDR);
			multicastSocket.joinGroup(group);
		}
		catch (IOException e)
		{
			keepRunning = false;
			String msg = 
				"The IP Multicast feature could not be started. This means that\n" +
				"users of InerTrak standard will not be able to automatically\n" +
				"connect to this copy of InerTrak ES. They will still be able\n" +
				"to connect, but they will have to manually enter the IP address\n" +
				"of this computer on their \"Upload\" page. The IP address of\n" +
				"this computer is shown on the \"Server\" page.\n\n" +
				"To enable IP Multicast on this computer and your local network,\n" +
				"Please see your System Administrator.";
			
			MainFrame.showUserError(msg, "Cannot use Multicast");
		}
	}
	
	static synchronized ServerMulticastListener getInstance()
	{
		if (serverInstance == null)
		{
			serverInstance = new ServerMulticastListener();
			serverInstance.init();
		}
		return serverInstance;
	}
	
	private void init()
	{
		// Get the thread running
		myThread = new Thread(this);
		myThread.start();
	}
	
	public void run()
	{
		while (keepRunning)
		{
			try
			{
				byte[] recvBuf = new byte[MULTICAST_RECV_BUF_LEN];
				DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
				multicastSocket.receive(recvPacket);
				String recvData = new String(recvPacket.getData(), 0, recvPacket.getLength());
				if (recvData.equals(MULTICAST_HELLO_MSG))
				{
					InetAddress clientAddr = recvPacket.getAddress();
					int port = recvPacket.getPort();
					String sendStr = InerTrak.getIpAddress() + "," + TimeTrackerProperties.getInstance().getFullyQualifiedUserName();
					byte[] sendBuf = sendStr.getBytes();
					DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, clientAddr, port);
					multicastSocket.send(sendPacket);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}

/*
 * Answers discovery probes on a fixed IP multicast group so that other copies of the program can
 * find this computer. getInstance lazily creates the one instance and starts its background
 * thread. The constructor joins the group; if that fails, it closes the socket, clears listening
 * and warns the user, and run then exits at once. run receives datagrams in a loop and, for an
 * exact hello text, sends a unicast reply of "address,full user name" back to the sender's address
 * and port.
 */
package com.jalrilia.ttdesk;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;

public class MulticastListener implements Runnable {
  static final String MULTICAST_ADDRESS = "235.3.5.7";

  static final int MULTICAST_PORT = 2358;

  static final int QUERY_PORT = 2359;

  /**
   * 0xFF is 255 bytes; receive truncates longer datagrams to this length.
   */
  static final int MAX_PACKET_SIZE = 0xFF;

  static final String HELLO_MESSAGE = "hello InerTrak ES";

  private MulticastSocket socket = null;

  private static Thread listenerThread = null;

  private boolean listening = true;

  private static MulticastListener instance;

  private MulticastListener() {
    try {
      socket = new MulticastSocket(MULTICAST_PORT);

      InetAddress group = InetAddress.getByName(MULTICAST_ADDRESS);

      socket.joinGroup(group);
    } catch (IOException ex) {
      listening = false;

      if (socket != null) {
        socket.close();
      }

      MainFrame.showUserError("The IP Multicast feature could not be started. This means that\n" +
                          "users of InerTrak standard will not be able to automatically\n" +
                          "connect to this copy of InerTrak ES. They will still be able\n" +
                          "to connect, but they will have to manually enter the IP address\n" +
                          "of this computer on their \"Upload\" page. The IP address of\n" +
                          "this computer is shown on the \"Server\" page.\n\n" +
                          "To enable IP Multicast on this computer and your local network,\n" +
                          "Please see your System Administrator.",
                          "Cannot use Multicast");
    }
  }

  /**
   * Synchronized so that concurrent first calls cannot create two sockets and two threads.
   */
  static synchronized MulticastListener getInstance() {
    if (instance == null) {
      instance = new MulticastListener();
      instance.startThread();
    }

    return instance;
  }

  private void startThread() {
    listenerThread = new Thread(this);
    listenerThread.start();
  }

  public void run() {
    while (listening) {
      try {
        byte[] buf = new byte[MAX_PACKET_SIZE];
        DatagramPacket datagram = new DatagramPacket(buf, buf.length);

        socket.receive(datagram);

        // Only the received length is decoded, so the unused tail of the buffer does not spoil the
        // equals test.
        String msg = new String(datagram.getData(), 0, datagram.getLength());

        if (msg.equals(HELLO_MESSAGE)) {
          InetAddress addr = datagram.getAddress();
          int port = datagram.getPort();

          String addrStr = InerTrak.getIpAddress();

          String resp = addrStr + "," + TimeTrackerProperties
                                          .getInstance().getFullyQualifiedUserName();

          byte[] respBytes = resp.getBytes();
          DatagramPacket response =
            new DatagramPacket(respBytes, respBytes.length, addr, port);

          socket.send(response);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }
}

/*
 * Runs one background listener that accepts TCP connections on a fixed port and hands each
 * accepted socket, with the shared ServerProperties, to a new ServerCommThread. The static
 * instance and thread are set from a successful getInstance call until run ends, so isRunning
 * tells whether the accept loop is live. The optional listener is told once when the loop starts
 * and once when it exits. stopServer clears the flag and closes the socket, so the blocked accept
 * fails and the loop ends.
 */
package com.jalrilia.ttdesk;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/*package protection*/
final class ServerThread implements Runnable {

   static final int PORT = 2357;
   static final int SOCKET_TIMEOUT = 2000;

   private static ServerThread serverInstance = null;
   private static Thread myThread = null;

   private ServerSocket myServerSocket = null;

   private volatile boolean keepRunning = true;

   private static ChangeListener startListener;
   private static ServerProperties serverProps;

   private ServerThread() {
   }

   /**
    * Props and listener are stored before the singleton check, so they also replace those of a
    * server that is already running.
    */
   static synchronized ServerThread getInstance(ServerProperties serverProps_p, ChangeListener listener_p)
         throws IOException {
      serverProps = serverProps_p;
      startListener = listener_p;
      return ServerThread.getInstance();
   }

   private static synchronized ServerThread getInstance() throws IOException {
      if (ServerThread.serverInstance == null) {
         ServerThread.serverInstance = new ServerThread();
         try {
            ServerThread.serverInstance.init();
         } catch (IOException exp) {
            // Clearing the instance after a failed bind, such as the port already being in use,
            // lets a later call try again instead of getting a server with no socket.
            ServerThread.serverInstance = null;
            throw exp;
         }
      }
      return ServerThread.serverInstance;
   }

   private void init() throws IOException {
      this.myServerSocket = new ServerSocket(PORT);
      myThread = new Thread(this);
      myThread.start();
   }

   static synchronized boolean isRunning() {
      return (ServerThread.serverInstance != null);
   }

   void stopServer() {
      this.keepRunning = false;
      try {
         this.myServerSocket.close();
      } catch (IOException exp) {
         InerTrak.logMajorError(exp, "ST.sS", this);
      }
   }

   private void unSetVars() {
      synchronized (ServerThread.class) {
         ServerThread.serverInstance = null;
         ServerThread.myThread = null;
      }
   }

   public void run() {
      try {
         if (startListener != null) startListener.stateChanged(new ChangeEvent(this));
         while (this.keepRunning) {
            try {
               Socket commSocket = this.myServerSocket.accept();
               MainFrame.debugOut("ServerThread, got contact: "+commSocket);
               new ServerCommThread(commSocket, serverProps);
            } catch (Throwable exp) {
               // errors after stopServer() closed the socket are expected
               if (this.keepRunning) InerTrak.logMajorError(exp, "ST.r", this);
            }
         }
      } finally {
         MainFrame.debugOut("ServerThread is exiting");
         this.unSetVars();
         if (startListener != null) startListener.stateChanged(new ChangeEvent(this));
      }
   }

}

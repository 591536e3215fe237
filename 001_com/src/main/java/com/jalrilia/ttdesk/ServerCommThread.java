package com.jalrilia.ttdesk;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This is part of the P2P model in which the desktop is the server.
 * It is started when a client connects and talks with a client until
 * it finishes the information exchange and ends.
 *
 * It supports these commands:
 *   HELLOFROM - Responds with 'SERVERON' and the host name.
 *   REQUESTJOIN string(name) - A client (iPhone) is requesting permission.
 *     Respond with 'AUTHORIZED' if access is granted, otherwise 'OK'.
 *   REQUESTUPLOAD string(name) - The client is asking permission to
 *     upload to the server.  If the name is authorized, respond with 'OK'
 *     and begin receiving data from the client, otherwise respond with
 *     'NOPERMISSION'.
 *   REQUESTCLPRLIST string(name) - The client is asking for the data to be
 *     sent back.  If the name is authorized, respond with 'OK' and write the
 *     data, otherwise respond with 'NOPERMISSION'.
 */
final class ServerCommThread implements Runnable {

    private static final long MIN_UPLOAD_MILLIS = 5000L;
    private Thread thread;
    private SocketComm connection = null;
    private ClientRegistry2 handler;

    /**
     * Creates a thread to communicate with the client being sync'd
     * via this new socket, and starts the communication thread.
     * Access checks are made via the handler.
     */
    ServerCommThread(Socket client, ClientRegistry2 handler) throws UnknownHostException, IOException {
        this.connection = new SocketComm(client);
        this.handler = handler;
        this.thread = new Thread(this);
        this.thread.start();
    }

    /**
     * Performs the communication with the client.
     */
    public void run() {
        try {

            // Read a line from the client and parse out the first word
            String request = this.connection.readLine();
            MainFrame.debugLog("ServerCommThread, heard:" + request);
            if (request.startsWith("HELLOFROM ")) {

                this.connection.writeLine("SERVERON " + InerTrak.hostName);

            } else if (request.startsWith("REQUESTJOIN ")) {

                // The string is the name of the handheld being synced.
                // Respond whether permission has been granted or not.
                String clientName = request.substring(request.indexOf(" ") + 1);
                if (this.handler.requestAccess(clientName)) {
                    this.connection.writeLine("AUTHORIZED ");
                } else {
                    this.connection.writeLine("OK");
                }

            } else if (request.startsWith("REQUESTUPLOAD ")) {

                // Verify permission, then read the uploaded data from the
                // connection while a wait dialog is shown.
                WaitDialog messg;
                String clientName = request.substring(request.indexOf(" ") + 1);
                if (this.handler.isAuthorizedName(clientName)) {
                    // Acknowledge the message, so the sender can begin the upload.
                    this.connection.writeLine("OK");
                    messg = new WaitDialog(MainFrame.getFrame(), " \n" + clientName + " is sending data,     \n" + "please wait" + "...\n ", "Please Wait");
                    long time1 = System.currentTimeMillis();
                    messg.showAndWait();
                    try {
                        ProjectTableModel.getInstance().readFromReader(this.connection.getReader(), false);
                        // Now update the last upload time.
                        this.handler.updateLastTime(clientName);
                        long time2 = System.currentTimeMillis() - time1; // time2 is the time this transaction took.
                        // Keep the wait dialog up for a minimum time.
                        if (time2 < ServerCommThread.MIN_UPLOAD_MILLIS) {
                            InerTrak.sleepMillis(ServerCommThread.MIN_UPLOAD_MILLIS - time2);
                        }
                    } finally {
                        messg.dismiss();
                    }
                } else {
                    this.connection.writeLine("NOPERMISSION "); // Tell sender he's not authorized.
                }

            } else if (request.startsWith("REQUESTCLPRLIST ")) {

                // Write the data back to the requesting client.
                String clientName = request.substring(request.indexOf(" ") + 1);
                if (this.handler.isAuthorizedName(clientName)) {
                    this.connection.writeLine("OK");
                    ProjectTableModel.getInstance().writeData(this.connection.getWriter());
                } else {
                    this.connection.writeLine("NOPERMISSION "); // Tell sender he's not authorized.
                }

            } else {
                this.connection.writeLine("NOTUNDERSTOOD ");
            }
        } catch (Exception e) {
            InerTrak.reportErrorWithState(e, "SCT.r", this);
        } finally {
            try {
                this.connection.close();
            } catch (Exception e) {
                InerTrak.reportErrorWithState(e, "SCT.r", this);
            }
        }
    }
}

// Stand-in for the InerTrak ES server, another program that the Upload tab talks to. It runs this
// program's own server side, without its window: ServerMulticastListener answers the multicast
// "hello" on 235.3.5.7:2358, ServerThread takes the uploads on TCP 2357 and ServerProperties keeps
// the users. In place of the server's operator, every user who asks to join is granted. The data
// is the inertrak_data.nrt of the folder it is started in, saved when it stops.
// Start (in a folder of its own): java -cp InerTrak.jar:lib/* com.jalrilia.ttdesk.EsServerStandIn
package com.jalrilia.ttdesk;

public final class EsServerStandIn {
    private EsServerStandIn() {
    }

    public static void main(String[] args) throws Exception {
        final TimeTrackerData ttData = TimeTrackerData.getInstance();
        // The columns that the server's project table would give the data.
        ttData.setColumnModel(new javax.swing.JTable(ttData).getColumnModel());
        ttData.openFromProps(null);
        final ServerProperties users = ServerProperties.getInstance();
        users.addListener(e -> {
            for (int i = 0; i < users.size(); i++) {
                if (!users.getIsAuthorizedAt(i)) {
                    users.authorize(i);
                }
            }
        });
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ttData.maybeDoAutoSave(true)));
        ServerMulticastListener.getInstance();
        ServerThread.getInstance(users, null);
        System.out.println("InerTrak ES stand-in is serving on port " + ServerThread.PORT);
    }
}

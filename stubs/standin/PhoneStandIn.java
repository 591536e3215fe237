// Stand-in for the InerTrak app on an iPhone, the device that the iPhone Sync tab syncs with. It
// publishes itself as _inertrak._tcp.local. with jmdns, takes the program's connection on a TCP
// port of its own and plays the phone's side of MobileCommThread's protocol: lines that end in
// '\n', fields split by \u001E, lists one field a line up to their END_ line.
// The phone's data is a text file, one row a line, fields split by tabs, read at each connection
// and written back when the sync ends, so a row added or edited there is the phone's own change:
//   phone   identifier  user  lastSyncTime  lastSyncWith
//   client  id  name  rate  changed
//   project id  clientId  name  begin  end  rate  changed
//   instance projectId  start  duration  billed  billable  changed  note
//   expense projectId  id  date  name  amount  billed  billable  changed  note
//   deletedclient id  name          deletedproject id  clientId  name
//   busy   (the phone turns the connection down)     reset   (the connection drops when asked for)
// With busy or reset, nothing is written back.
// "changed" holds the bits of what was edited (1 name, 2 client, 8 end date, 16 rate), -1 a
// deleted instance or expense; dates are yyyy-MM-dd HH:mm:ss or null.
// Start: java -cp InerTrak.jar:lib/* standin.PhoneStandIn [data file, default phone-data.txt];
// mDNS runs only inside a namespace (ip netns exec inertrak ...).
package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public final class PhoneStandIn {
    private static final String DELIMITER = "\u001E";
    private final File dataFile;
    private final List<String[]> rows = new ArrayList<>();
    private Socket socket;
    private InputStream in;
    private OutputStream out;

    private PhoneStandIn(File dataFile) {
        this.dataFile = dataFile;
    }

    public static void main(String[] args) throws Exception {
        PhoneStandIn phone = new PhoneStandIn(new File(args.length > 0 ? args[0] : "phone-data.txt"));
        try (ServerSocket server = new ServerSocket(0)) {
            JmDNS jmdns = JmDNS.create();
            jmdns.registerService(ServiceInfo.create("_inertrak._tcp.local.", "InerTrak_Phone_StandIn",
                server.getLocalPort(), "phone stand-in"));
            System.out.println("InerTrak phone stand-in is serving on port " + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    phone.serve(socket);
                } catch (IOException e) {
                    System.out.println("connection ended: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        rows.clear();
        if (dataFile.exists()) {
            for (String line : Files.readAllLines(dataFile.toPath(), StandardCharsets.UTF_8)) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    rows.add(line.split("\t", -1));
                }
            }
        }
        if (find("phone").isEmpty()) {
            rows.add(new String[] {"phone", "1", "phone-user", "null", "null"});
        }
        this.socket = socket;
        in = socket.getInputStream();
        out = socket.getOutputStream();
        String line;
        while ((line = readln()) != null) {
            System.out.println("got: " + line.replace(DELIMITER, "|"));
            String[] f = line.split(DELIMITER, -1);
            if (!answer(f)) {
                break;
            }
        }
        save();
    }

    /** Carries out one command; false once the sync is done. */
    private boolean answer(String[] f) throws IOException {
        String[] phone = find("phone").get(0);
        switch (f[0]) {
            case "CMD11":
                if (!find("reset").isEmpty()) {
                    socket.setSoLinger(true, 0);
                    socket.close();
                    throw new IOException("connection reset");
                } else if (!find("busy").isEmpty()) {
                    println("BUSY");
                    throw new IOException("connection turned down");
                }
                println("COMMOK", "3", phone[1], phone[2], phone[3], phone[4]);
                break;
            case "CMD31":
                list("deletedclient", 2, "END_OF_CLIENTS");
                break;
            case "CMD21":
                list("client", 4, "END_OF_CLIENTS");
                break;
            case "CMD32":
                list("deletedproject", 3, "END_OF_PROJECTS");
                break;
            case "CMD22":
                for (String[] p : find("project")) {
                    lines(p, 1, 7);
                    for (String[] r : find("instance")) {
                        if (r[1].equals(p[1])) {
                            lines(r, 2, 6);
                        }
                    }
                    println("END_OF_INSTANCES");
                    for (String[] r : find("expense")) {
                        if (r[1].equals(p[1])) {
                            lines(r, 2, 8);
                        }
                    }
                    println("END_OF_EXPENSES");
                }
                println("END_OF_PROJECTS");
                break;
            case "CMD51":
                println(add("client", 1, null, f[1], f[2], "0"));
                break;
            case "CMD52":
                println(add("project", 1, null, f[2], f[1], now(), f[3], f[4], "0"));
                break;
            case "CMD53":
                rows.add(new String[] {"instance", f[1], f[2], f[3], f[4], f[5], "0", f[6]});
                break;
            case "CMD54":
                println(add("expense", 2, f[1], null, f[2], f[3], f[4], f[5], f[6], "0", f[7]));
                break;
            case "CMD61":
                remove("client", f[1]);
                remove("deletedclient", f[1]);
                break;
            case "CMD62":
                remove("project", f[1]);
                remove("deletedproject", f[1]);
                remove("instance", f[1]);
                remove("expense", f[1]);
                break;
            case "CMD63":
            case "CMD64":
                rows.removeIf(r -> r[0].equals(f[0].equals("CMD63") ? "instance" : "expense")
                    && r[1].equals(f[1]) && r[2].equals(f[2]));
                break;
            case "CMD71":
                update("client", 1, f[1], f[2], f[3]);
                break;
            case "CMD72":
                String[] p = update("project", 1, f[1]);
                if (p != null) {
                    p[3] = f[2];
                    p[2] = f[3];
                    p[5] = f[4];
                    p[6] = f[5];
                }
                break;
            case "CMD73":
                update("instance", 2, f[1], f[2], f[3], f[4], f[5], "0", f[6]);
                break;
            case "CMD74":
                update("expense", 2, f[1], f[2], f[3], f[4], f[5], f[6], f[7], "0", f[8]);
                break;
            case "CMD91":
                rows.removeIf(r -> r[0].equals("deletedclient"));
                clearChanges("client", 4);
                println("OK");
                break;
            case "CMD92":
                rows.removeIf(r -> r[0].equals("deletedproject")
                    || (r[0].equals("instance") && r[6].equals("-1")) || (r[0].equals("expense") && r[8].equals("-1")));
                clearChanges("project", 7);
                clearChanges("instance", 6);
                clearChanges("expense", 8);
                println("OK");
                break;
            case "CMD999":
                phone[3] = f[1];
                phone[4] = f[2];
                return false;
            default:
                System.out.println("unknown command " + f[0]);
        }
        return true;
    }

    private List<String[]> find(String kind) {
        List<String[]> found = new ArrayList<>();
        for (String[] r : rows) {
            if (r[0].equals(kind)) {
                found.add(r);
            }
        }
        return found;
    }

    /** Adds a row whose id, the null among the fields, is one above the highest of its kind. */
    private String add(String kind, int idIndex, String... fields) {
        int max = 0;
        for (String[] r : rows) {
            if (r[0].equals(kind) || r[0].equals("deleted" + kind)) {
                max = Math.max(max, Integer.parseInt(r[r[0].equals(kind) ? idIndex : 1]));
            }
        }
        String[] row = new String[fields.length + 1];
        row[0] = kind;
        System.arraycopy(fields, 0, row, 1, fields.length);
        row[idIndex] = String.valueOf(max + 1);
        rows.add(row);
        return row[idIndex];
    }

    private void remove(String kind, String id) {
        rows.removeIf(r -> r[0].equals(kind) && r[1].equals(id));
    }

    /** Finds the row whose first keys match and sets its following fields to the values given. */
    private String[] update(String kind, int keys, String... values) {
        for (String[] r : find(kind)) {
            if (Arrays.equals(Arrays.copyOfRange(r, 1, 1 + keys), Arrays.copyOfRange(values, 0, keys))) {
                System.arraycopy(values, keys, r, 1 + keys, values.length - keys);
                return r;
            }
        }
        return null;
    }

    private void clearChanges(String kind, int index) {
        for (String[] r : find(kind)) {
            r[index] = "0";
        }
    }

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date());
    }

    /** Sends every row of a kind, its first fields one a line, then the list's end line. */
    private void list(String kind, int count, String end) throws IOException {
        for (String[] r : find(kind)) {
            lines(r, 1, count);
        }
        println(end);
    }

    private void lines(String[] row, int from, int count) throws IOException {
        for (int i = from; i < from + count; i++) {
            println(row[i]);
        }
    }

    private void println(String... fields) throws IOException {
        out.write((String.join(DELIMITER, fields) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    private String readln() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return null;
            }
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }

    private void save() throws IOException {
        List<String> lines = new ArrayList<>();
        for (String[] r : rows) {
            lines.add(String.join("\t", r));
        }
        Files.write(dataFile.toPath(), lines, StandardCharsets.UTF_8);
    }
}

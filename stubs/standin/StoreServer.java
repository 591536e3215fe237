// Stand-in for the online store that the in-program purchase (com.lorrofen.checkout) talks to:
// a billing service, not rebuilt. It answers the two start-up requests (the address of the
// initialization document, then the document) and refuses every order: nothing is ever paid.
// Start: java -cp InerTrak.jar standin.StoreServer [port], with the store's host name
// (krm.lorrofen.com) pointed at this machine, as test.sh's namespace does.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class StoreServer {
    private final HttpServer server;

    public StoreServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        final String base = "http://krm.lorrofen.com" + (port == 80 ? "" : ":" + port);
        server.createContext("/KRM/data/dataKRM.htm", ex -> answer(ex,
            "<krmInitURL timeout=\"30000\">" + base + "/KRM/init</krmInitURL>"));
        server.createContext("/KRM/init", ex -> answer(ex,
            "<krmInitialization status=\"0\"><transaction url=\"" + base + "/KRM/order\"/>"
                + "</krmInitialization>"));
        server.createContext("/KRM/order", ex -> answer(ex,
            "<krmResponse><kagiResponse status=\"declined\" transactionID=\"0\">"
                + "<statusMessage>This store takes no payments.</statusMessage>"
                + "</kagiResponse></krmResponse>"));
    }

    private static void answer(HttpExchange ex, String xml) throws IOException {
        ex.getRequestBody().readAllBytes();
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new StoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 80).start();
    }
}

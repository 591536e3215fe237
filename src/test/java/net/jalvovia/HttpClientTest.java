/*
 * Tests HttpClient against a bare ServerSocket on a free port. echo serves a single request and
 * hands back the body it received, running on another thread through CompletableFuture while the
 * test thread sends the request. One test checks a body with non-ASCII letters, sent plain and
 * form-encoded. The other checks that a request that times out leaves no open connection behind.
 */
package net.jalvovia;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

/** Requests to a server on this machine, on a port of its own. */
public class HttpClientTest {

    /** Accepts one request and answers with its body, as the server read it. */
    static String echo(ServerSocket server) {
        try (Socket socket = server.accept()) {
            InputStream in = socket.getInputStream();
            // ISO-8859-1 maps each byte to one char and back, so the body's bytes come through the
            // reader unchanged and are decoded as UTF-8 only at the end.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.ISO_8859_1));
            int length = 0;
            // The headers end at the first empty line. The length header is matched only in this
            // exact spelling, and a stream that ends before the empty line makes readLine return
            // null, which lands in the catch.
            for (String line = reader.readLine(); !line.isEmpty(); line = reader.readLine()) {
                if (line.startsWith("Content-length: ")) {
                    length = Integer.parseInt(line.substring(16));
                }
            }
            char[] body = new char[length];
            // read may return fewer chars than asked, so the loop runs until exactly length have
            // arrived. For "Zoë Müller" that is 12, since ë and ü take two bytes each in UTF-8.
            for (int read = 0; read < length; read += reader.read(body, read, length - read)) { }
            byte[] bytes = new String(body).getBytes(StandardCharsets.ISO_8859_1);
            OutputStream out = socket.getOutputStream();
            out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            out.write(bytes);
            // Shutting down output ends the response for the client. Reading on until -1 then
            // waits for the client to close its side.
            socket.shutdownOutput();
            while (reader.read() != -1) { }
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Any failure comes back as text, so the test's equality assertion shows it.
            return e.toString();
        }
    }

    @Test(timeout = 30000)
    public void postsToTheGivenPortTheBodyThatItsLengthCounts() throws Exception {
        // Port 0 asks the system for a free port. The same server then takes both requests, one
        // after the other.
        try (ServerSocket server = new ServerSocket(0)) {
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/order";
            HttpClient client = new HttpClient(10000);
            CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> echo(server));
            assertEquals(HttpClient.DONE, client.sendRequest(url, "Zoë Müller"));
            assertEquals("Zoë Müller", received.get());

            client.setFormEncoded(true);
            received = CompletableFuture.supplyAsync(() -> echo(server));
            assertEquals(HttpClient.DONE, client.sendRequest(url, "name=Zoë&city=St Gallen"));
            // Form encoding is expected to write ë as its UTF-8 bytes %C3%AB and the space as +,
            // while keeping = and &.
            assertEquals("name=Zo%C3%AB&city=St+Gallen", received.get());
        }
    }

    @Test(timeout = 30000)
    public void aRequestThatTimesOutClosesItsConnection() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            HttpClient client = new HttpClient(500);
            // Nothing accepts before the 500 ms timeout, but the connection waits in the server's
            // queue. After TIMED_OUT the test accepts it and reads until the client's close gives
            // -1. A connection left open would instead hit the 10-second read timeout and fail.
            assertEquals(HttpClient.TIMED_OUT, client.fetchUrl("http://127.0.0.1:" + server.getLocalPort() + "/"));
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                InputStream in = socket.getInputStream();
                while (in.read() != -1) { }
            }
        }
    }
}

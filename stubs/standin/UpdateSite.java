// Stand-in for the program's update site (www.vendor.example), a server that can't be had: serves
// the files of a folder under /app/update/ over HTTPS, such as the version file that Help > Check
// for New Version reads ("version=30600": a build number, 30507 for this build). A missing file is
// a 404. Start: java -Djavax.net.ssl.keyStore=KEYSTORE -Djavax.net.ssl.keyStorePassword=PASSWORD
// -cp InerTrak.jar standin.UpdateSite FOLDER [port], with a key whose certificate names
// www.vendor.example, the program trusting it (javax.net.ssl.trustStore) and the name pointed at
// this machine, as test.sh's namespace does.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;

public final class UpdateSite {
    private final HttpsServer server;

    public UpdateSite(final File folder, int port) throws IOException, GeneralSecurityException {
        server = HttpsServer.create(new InetSocketAddress(port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/app/update/", ex -> {
            File file = new File(folder, new File(ex.getRequestURI().getPath()).getName());
            if (!file.isFile()) {
                ex.sendResponseHeaders(404, -1);
                ex.close();
                return;
            }
            byte[] body = Files.readAllBytes(file.toPath());
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        new UpdateSite(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 443).start();
    }
}

/*
 * Stand-in for the app's update server: serves the files of one folder over HTTP on the loopback
 * address, VERSION.TXT (lines VERSIONNAME, VERSIONCODE, APK_URL, each followed by its value) and
 * the package that APK_URL names. A missing file answers 404.
 *   java -cp target/test-classes host.UpdateServer FOLDER [PORT]
 * then set the app's preference set_update_url to http://127.0.0.1:PORT/VERSION.TXT.
 */
package host;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class UpdateServer {
    private final HttpServer server;

    public UpdateServer(final File folder, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            File f = new File(folder, exchange.getRequestURI().getPath().substring(1));
            if (!f.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(f.toPath());
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** The address of a file that this server serves. */
    public String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("serving " + args[0] + " at " + server.url("VERSION.TXT"));
    }
}

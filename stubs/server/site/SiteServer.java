// Stand-in for the comic's web site: a small HTTP server that the app reaches through
// http.proxyHost/http.proxyPort. It serves each request's path (and "?query") as a file under its
// folder, answers 404 for a missing file, and keeps the list of requests it has seen.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

public class SiteServer {
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer server;

    /** Starts serving folder on a free local port and points the JVM's HTTP proxy at it. */
    public SiteServer(File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    private void serve(File folder, HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String name = uri.getPath() + (uri.getQuery() == null ? "" : "?" + uri.getQuery());
        requests.add(name);
        File file = new File(folder, name);
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String type = URLConnection.guessContentTypeFromName(uri.getPath());
        exchange.getResponseHeaders().set("Content-Type", type != null ? type
                : uri.getPath().endsWith(".php") ? "application/json" : "application/octet-stream");
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        server.stop(0);
    }
}

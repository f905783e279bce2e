/*
 * Maps each request path onto a file under the root folder and sends it whole with status 200, or
 * answers 404 when no such file exists.
 */
package net.calsazo.Sourat_Al_Baqara;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Stand-in for the podcast host and the live-stream server: a small HTTP server on localhost that
 * serves the files under stubs/www (a podcast feed, an audio file, a live stream and its status
 * page in the stream server's format). A request for a folder gets its stream.mp3. Runs and tests
 * start it on localhost; the tracks in the resource arrays point at port 8089.
 */
public final class StubServer implements HttpHandler {
    public static final int PORT = 8089;

    private final File root;

    private StubServer(final File root) {
        this.root = root;
    }

    /** Starts serving the folder on localhost at the port (0 picks a free one). */
    public static HttpServer start(final File root, final int port) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new StubServer(root));
        server.start();
        return server;
    }

    public static void main(final String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "stubs/www"), PORT);
    }

    @Override
    public void handle(final HttpExchange exchange) throws IOException {
        File file = new File(root, exchange.getRequestURI().getPath());
        if (file.isDirectory()) {
            file = new File(file, "stream.mp3");
        }
        if (!file.isFile() || exchange.getRequestURI().getPath().contains("..")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final String name = file.getName();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".mp3") ? "audio/mpeg"
                : name.endsWith(".xml") ? "application/rss+xml" : "text/html");
        // The header always carries the file's full length, so the live stream ends when its file
        // does, unlike a live server, which keeps sending with no set length.
        exchange.sendResponseHeaders(200, file.length());
        final OutputStream out = exchange.getResponseBody();
        final InputStream in = new FileInputStream(file);
        try {
            final byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            exchange.close();
        }
    }
}

package local.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Properties;

/**
 * Stand-in for the app's own content server (R.string.server_host): serves the files of a folder
 * on loopback for GET and POST alike (the downloaders set doOutput), with Content-Length and
 * "Range: bytes=N-"; a missing file is a 404.
 */
public class ContentServer {

    private final HttpServer server;
    private final String key;

    private ContentServer(HttpServer server, String key) {
        this.server = server;
        this.key = key;
    }

    /**
     * Starts serving root on the port, or hands back the server already running on it in this
     * JVM. It is kept in the system properties, so a second class loader (Robolectric) finds it.
     */
    public static ContentServer start(File root, int port) throws IOException {
        String key = ContentServer.class.getName() + ":" + port;
        Properties registry = System.getProperties();
        synchronized (registry) {
            Object running = registry.get(key);
            if (running instanceof HttpServer)
                return new ContentServer((HttpServer) running, key);
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", exchange -> handle(root, exchange));
            server.start();
            registry.put(key, server);
            return new ContentServer(server, key);
        }
    }

    public void stop() {
        Properties registry = System.getProperties();
        synchronized (registry) {
            registry.remove(key, server);
        }
        server.stop(0);
    }

    private static void handle(File root, HttpExchange exchange) throws IOException {
        try {
            exchange.getRequestBody().readAllBytes();
            String path = exchange.getRequestURI().getPath();
            File file = new File(root, path);
            if (path.contains("..") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            long length = file.length();
            long start = 0;
            String range = exchange.getRequestHeaders().getFirst("Range");
            boolean ranged = range != null && range.matches("bytes=\\d+-");
            if (ranged) {
                start = Long.parseLong(range.substring(6, range.length() - 1));
                if (start >= length) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (length - 1) + "/" + length);
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(ranged ? 206 : 200, head ? -1 : length - start);
            if (head)
                return;
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3"))
            return "audio/mpeg";
        if (name.endsWith(".png"))
            return "image/png";
        if (name.endsWith(".html"))
            return "text/html; charset=utf-8";
        return "text/plain; charset=utf-8";
    }
}

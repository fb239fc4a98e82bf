package fi.selbenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the publisher's servers (app config, issue lists, distribution service, issue
 * archives): a small HTTP server on this machine that serves the files of one folder.
 *
 * A request path names a file under the folder; the query is ignored, and a folder is answered
 * with its index.json. Answers carry an ETag (a request with a matching If-None-Match gets 304)
 * and honour a "Range: bytes=N-" or "bytes=N-M" header with 206, so cut downloads can resume.
 * Missing files give 404. Only GET and HEAD are served.
 *
 * Run on its own: java fi.selbenix.stubs.FileServer FOLDER PORT
 */
public final class FileServer implements AutoCloseable {

    /** Answers the requests it knows before the files are looked at; returns false for the others. */
    public interface Route {
        boolean handle(HttpExchange exchange) throws IOException;
    }

    private final HttpServer mServer;
    private final File mRoot;
    private final java.util.List<Route> mRoutes = new java.util.concurrent.CopyOnWriteArrayList<>();

    public FileServer(File root, int port) throws IOException {
        mRoot = root.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public void addRoute(Route route) {
        mRoutes.add(route);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            for (Route route : mRoutes) {
                if (route.handle(exchange)) {
                    return;
                }
            }
            String method = exchange.getRequestMethod();
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                send(exchange, 405, -1);
                return;
            }
            File file = resolve(exchange.getRequestURI().getRawPath());
            if (file == null) {
                send(exchange, 404, -1);
                return;
            }
            String etag = "\"" + Long.toHexString(file.length()) + "-" + Long.toHexString(file.lastModified()) + "\"";
            exchange.getResponseHeaders().set("ETag", etag);
            exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                send(exchange, 304, -1);
                return;
            }
            long length = file.length();
            long start = 0;
            long end = length - 1;
            int status = 200;
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring(6).split("-", -1);
                start = Long.parseLong(bounds[0].trim());
                if (bounds.length > 1 && !bounds[1].trim().isEmpty()) {
                    end = Math.min(end, Long.parseLong(bounds[1].trim()));
                }
                if (start >= length || start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + length);
                    send(exchange, 416, -1);
                    return;
                }
                status = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
            }
            long count = end - start + 1;
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(count));
                send(exchange, status, -1);
                return;
            }
            exchange.sendResponseHeaders(status, count == 0 ? -1 : count);
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[16 * 1024];
                while (count > 0) {
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (read < 0) {
                        break;
                    }
                    out.write(buffer, 0, read);
                    count -= read;
                }
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * The file the path names, or null when there is none or the path leaves the folder.
     */
    private File resolve(String rawPath) throws IOException {
        String path = URLDecoder.decode(rawPath, StandardCharsets.UTF_8.name());
        File file = new File(mRoot, path).getCanonicalFile();
        if (!file.toPath().startsWith(mRoot.toPath())) {
            return null;
        }
        if (file.isDirectory()) {
            file = new File(file, "index.json");
        }
        return file.isFile() ? file : null;
    }

    private static String contentType(String name) {
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) return "image/jpeg";
        if (name.endsWith(".png")) return "image/png";
        if (name.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    private static void send(HttpExchange exchange, int status, long length) throws IOException {
        exchange.sendResponseHeaders(status, length);
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: FileServer FOLDER PORT");
            System.exit(2);
        }
        FileServer server = new FileServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + server.mRoot + " on http://localhost:" + server.getPort() + "/");
        Thread.currentThread().join();
    }
}

package stubs.fileserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for a download host (the files a game fetches with com.zeus.zeusnativedownloader): a static file server on
 * 127.0.0.1 (port 0) that answers HEAD with Content-Length and GET with "Range: bytes=from-to" as 206 Partial Content,
 * 404 for files it does not hold. It keeps the request lines it got and counts the body bytes it sent; a delay per
 * 8 KiB chunk slows it down so a download can be caught half way.
 */
public class RangeFileServer implements HttpHandler {
    private final HttpServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public final AtomicLong bytesSent = new AtomicLong();
    public volatile int chunkDelayMillis = 0;

    public RangeFileServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    public void put(String path, byte[] content) {
        files.put(path, content);
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(method + " " + exchange.getRequestURI() + (range == null ? "" : " " + range));
        byte[] content = files.get(exchange.getRequestURI().getPath());
        try {
            if (content == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if ("HEAD".equals(method)) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
                exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            int from = 0;
            int to = content.length - 1;
            int code = 200;
            if (range != null && range.startsWith("bytes=")) {
                String[] parts = range.substring(6).split("-", 2);
                from = Integer.parseInt(parts[0].trim());
                if (parts.length > 1 && !parts[1].trim().isEmpty()) {
                    to = Math.min(to, Integer.parseInt(parts[1].trim()));
                }
                if (from > to) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
                    exchange.sendResponseHeaders(416, -1);
                    return;
                }
                code = 206;
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
            }
            exchange.sendResponseHeaders(code, to - from + 1);
            OutputStream out = exchange.getResponseBody();
            for (int pos = from; pos <= to; pos += 8192) {
                int len = Math.min(8192, to - pos + 1);
                out.write(content, pos, len);
                out.flush();
                bytesSent.addAndGet(len);
                if (chunkDelayMillis > 0) {
                    Thread.sleep(chunkDelayMillis);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the client went away (an aborted download)
        } finally {
            exchange.close();
        }
    }
}

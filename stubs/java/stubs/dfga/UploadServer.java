package stubs.dfga;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the dfga analytics upload server (com.tortatix.dfga's upload.url): listens on 127.0.0.1 (port 0), takes
 * every POST (JSON, gzip-compressed when Content-Encoding says so), keeps each body as text so a run can read what the
 * app sent, and answers 200 {"code":0}. While "down" is set it answers 503 and keeps nothing.
 */
public class UploadServer implements HttpHandler {
    private final HttpServer server;
    private final List<String> received = new ArrayList<>();
    public volatile boolean down = false;

    public UploadServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/dfga/upload";
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies received so far. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** Waits until a received body contains the text; returns that body, or null after the timeout. */
    public synchronized String await(String text, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            for (String body : received) {
                if (body.contains(text)) {
                    return body;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            InputStream in = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new GZIPInputStream(in);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                body.write(buf, 0, n);
            }
            if (down || !"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(down ? 503 : 405, -1);
                return;
            }
            synchronized (this) {
                received.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
                notifyAll();
            }
            byte[] answer = "{\"code\":0}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        } finally {
            exchange.close();
        }
    }
}

package stubs.onesdk;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the OneSDK server (the real one can't be had here), on 127.0.0.1 at a free port. Point the app at it
 * with the system property {@code onesdk.host} = {@link #url()}. Requests are forms (POST body or query string);
 * answers are JSON {@code {code, msg, data}}, code 0 for success. It keeps every request by path for tests.
 * <ul>
 * <li>/login (appId, channelId, channelUserId, channelToken): the OneSDK user id of that channel user (the same
 * one each time) and a new token; data {userId, token, ip}.</li>
 * <li>/order (userId, token as /login issued them, productId, price &gt; 0, count &gt; 0): a new order id; data
 * {orderId, extraOne}. Orders stay unpaid unless a test calls {@link #setPaid}.</li>
 * <li>/user/record, /analytics: taken and kept.</li>
 * <li>/ace/params (channelId, appKeyTag, appId of at least 16 chars): data {gameId, aceAppKey}; aceAppKey is the
 * game key issued for that appId, AES/ECB/PKCS5Padding encrypted with the UTF-8 bytes of the appId's last 16
 * chars, then Base64.</li>
 * <li>/ace/report (userid, roleid, serverid, ace, sessionid): taken and kept.</li>
 * </ul>
 */
public class OneSDKServer {
    private final HttpServer server;
    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<Map<String, String>>> received = new HashMap<>();
    private final Map<String, String> userIds = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, Boolean> orders = new LinkedHashMap<>();
    private final Map<String, Integer> aceGameIds = new HashMap<>();
    private final Map<String, String> aceGameKeys = new HashMap<>();

    public OneSDKServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The forms received on {@code path}, oldest first.
     */
    public synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> forms = received.get(path);
        return forms == null ? new ArrayList<Map<String, String>>() : new ArrayList<>(forms);
    }

    public synchronized boolean isPaid(String orderId) {
        return Boolean.TRUE.equals(orders.get(orderId));
    }

    public synchronized void setPaid(String orderId, boolean paid) {
        if (orders.containsKey(orderId)) {
            orders.put(orderId, paid);
        }
    }

    /**
     * The plain ACE game key issued for {@code appId}.
     */
    public synchronized String aceGameKey(String appId) {
        return aceGameKeys.get(appId);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        form.putAll(parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
        Map<String, Object> answer;
        synchronized (this) {
            if (!received.containsKey(path)) {
                received.put(path, new ArrayList<Map<String, String>>());
            }
            received.get(path).add(form);
            answer = answer(path, form, exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        byte[] body = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> answer(String path, Map<String, String> form, String ip) {
        Map<String, Object> data = new LinkedHashMap<>();
        switch (path) {
            case "/login": {
                String channelUser = form.get("channelUserId");
                if (isEmpty(channelUser) || isEmpty(form.get("channelToken"))) {
                    return result(1001, "no channel user", null);
                }
                String key = form.get("appId") + "/" + form.get("channelId") + "/" + channelUser;
                if (!userIds.containsKey(key)) {
                    userIds.put(key, String.valueOf(100000 + userIds.size() + 1));
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, userIds.get(key));
                data.put("userId", userIds.get(key));
                data.put("token", token);
                data.put("ip", ip);
                return result(0, "ok", data);
            }
            case "/order": {
                String userId = tokens.get(form.get("token"));
                if (userId == null || !userId.equals(form.get("userId"))) {
                    return result(1002, "not logged in", null);
                }
                if (isEmpty(form.get("productId")) || toInt(form.get("price")) <= 0 || toInt(form.get("count")) <= 0) {
                    return result(9001, "invalid order", null);
                }
                String orderId = "OS" + System.currentTimeMillis() + (orders.size() + 1);
                orders.put(orderId, false);
                data.put("orderId", orderId);
                data.put("extraOne", "{\"orderId\":\"" + orderId + "\",\"amount\":"
                        + toInt(form.get("price")) * toInt(form.get("count")) + "}");
                return result(0, "ok", data);
            }
            case "/user/record":
            case "/analytics":
            case "/ace/report":
                return result(0, "ok", null);
            case "/ace/params": {
                String appId = form.get("appId");
                if (appId == null || appId.length() < 16) {
                    return result(1003, "invalid appId", null);
                }
                if (!aceGameKeys.containsKey(appId)) {
                    aceGameIds.put(appId, 2000 + aceGameIds.size() + 1);
                    aceGameKeys.put(appId, Long.toHexString(random.nextLong()));
                }
                data.put("gameId", aceGameIds.get(appId));
                data.put("aceAppKey", encrypt(aceGameKeys.get(appId), appId.substring(appId.length() - 16)));
                return result(0, "ok", data);
            }
            default:
                return null;
        }
    }

    private static Map<String, Object> result(int code, String msg, Map<String, Object> data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("code", code);
        result.put("msg", msg);
        if (data != null) {
            result.put("data", data);
        }
        return result;
    }

    private static String encrypt(String text, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> values = new LinkedHashMap<>();
        if (isEmpty(form)) {
            return values;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static int toInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}

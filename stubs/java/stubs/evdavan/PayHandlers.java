package stubs.evdavan;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the evdavan pay host and the QR codes (login by QR on a PC, scanned and confirmed
 * on a phone), as handlers of {@link EvdavanServer}. {@link #install} registers them and points
 * the pay SDK at the server through the system property {@code evdavan.pay.host} (set before
 * PayUrlConfig loads). The pay client signs nothing, so its paths are unsigned.
 * <p>
 * State: orders (the game order each was made for, its kind and whether it is paid), coin
 * balances, the pay options offered, and the login QR codes with their state (0 waiting, 1
 * scanned, 2 confirmed by a user). Orders stay unpaid until {@link #pay} is called (a test playing
 * the paying phone); coins pay at once when the balance covers the price.
 */
public class PayHandlers {
    /** One order of the pay host. */
    public static class Order {
        public final long orderId;
        public final String orderNo;
        public final long userId;
        public final int price;
        public final int payType;
        public final String productId;
        public volatile boolean paid;

        Order(long orderId, String orderNo, long userId, int price, int payType, String productId) {
            this.orderId = orderId;
            this.orderNo = orderNo;
            this.userId = userId;
            this.price = price;
            this.payType = payType;
            this.productId = productId;
        }
    }

    private static final String QR_PREFIX = "https://user.sdk.example/qr/qrCheck?code=";

    private final EvdavanServer server;
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<Long, Integer> coins = new LinkedHashMap<>();
    private final Map<String, Integer> qrStates = new LinkedHashMap<>();
    private final Map<String, String> qrTokens = new LinkedHashMap<>();
    private final Map<String, Long> qrUsers = new LinkedHashMap<>();
    private int[] payTypes = {9, 6, 1, 8};
    private long nextOrderId = 90001;
    private int nextQr = 1;

    private PayHandlers(EvdavanServer server) {
        this.server = server;
    }

    public static PayHandlers install(EvdavanServer server) {
        System.setProperty("evdavan.pay.host", server.url());
        PayHandlers pay = new PayHandlers(server);
        pay.register();
        return pay;
    }

    /** The paying phone: marks the order paid. */
    public void pay(long orderId) {
        synchronized (server) {
            orders.get(orderId).paid = true;
        }
    }

    public List<Order> orders() {
        synchronized (server) {
            return new ArrayList<>(orders.values());
        }
    }

    public void setCoins(long userId, int amount) {
        synchronized (server) {
            coins.put(userId, amount);
        }
    }

    public int coins(long userId) {
        synchronized (server) {
            Integer amount = coins.get(userId);
            return amount == null ? 0 : amount;
        }
    }

    public void setPayTypes(int... types) {
        synchronized (server) {
            payTypes = types;
        }
    }

    private void register() {
        server.registerUnsigned("/miaCh/generateOrderForSdk", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                if (request.userId <= 0) {
                    return EvdavanServer.Reply.fail(10004, "token invalid");
                }
                if (parseInt(request.get("price")) <= 0) {
                    return EvdavanServer.Reply.fail(1, "the price must be above 0");
                }
                Order order = newOrder(request, parseInt(request.get("payType")), null);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("orderId", order.orderId);
                return EvdavanServer.Reply.ok(data);
            }
        });
        server.registerUnsigned("/m/newCharge/v1", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                Order order = order(request);
                if (order == null) {
                    return EvdavanServer.Reply.bytes("<html><body>no such order</body></html>".getBytes(StandardCharsets.UTF_8));
                }
                String page = "<html><body><p>order " + order.orderNo + "</p><p>" + order.price / 100.0
                        + "</p><p>" + (order.paid ? "paid" : "unpaid") + "</p></body></html>";
                return EvdavanServer.Reply.bytes(page.getBytes(StandardCharsets.UTF_8));
            }
        });
        server.registerUnsigned("/m/newCharge/order/query", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                Order order = order(request);
                if (order == null || order.userId != request.userId) {
                    return EvdavanServer.Reply.fail(1, "no such order");
                }
                return EvdavanServer.Reply.ok(status(order.paid ? 2 : 0));
            }
        });
        server.registerUnsigned("/m/cashier/queryPaymentOptionConfig", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                if (request.userId <= 0) {
                    return EvdavanServer.Reply.fail(10004, "token invalid");
                }
                List<Map<String, Object>> list = new ArrayList<>();
                for (int i = 0; i < payTypes.length; i++) {
                    Map<String, Object> type = new LinkedHashMap<>();
                    type.put("type", payTypes[i]);
                    type.put("sortOrder", i);
                    list.add(type);
                }
                return EvdavanServer.Reply.ok(list);
            }
        });
        server.registerUnsigned("/m/cashier/generateQRCodeOrder", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                if (request.userId <= 0) {
                    return EvdavanServer.Reply.fail(10004, "token invalid");
                }
                Order order = newOrder(request, parseInt(request.get("payType")), null);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("orderId", order.orderId);
                data.put("orderNo", platformNo(order));
                return EvdavanServer.Reply.ok(data);
            }
        });
        server.registerUnsigned("/qrCharge/generateIapOrder", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                if (request.userId <= 0) {
                    return EvdavanServer.Reply.fail(10004, "token invalid");
                }
                String productId = "iap" + nextOrderId;
                Order order = newOrder(request, 8, productId);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("productId", order.productId);
                data.put("receipt", "IAP-" + order.orderId);
                return EvdavanServer.Reply.ok(data);
            }
        });
        server.registerUnsigned("/m/cashier/generateAcmeCoinsOrder", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                if (request.userId <= 0) {
                    return EvdavanServer.Reply.fail(10004, "token invalid");
                }
                Order order = newOrder(request, 1, null);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("orderId", order.orderId);
                data.put("coins", coins(request.userId));
                return EvdavanServer.Reply.ok(data);
            }
        });
        server.registerUnsigned("/m/cashier/useAcmeCoinsExchangeGameGold", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                Order order = order(request);
                if (order == null || order.userId != request.userId) {
                    return EvdavanServer.Reply.fail(1, "no such order");
                }
                int balance = coins(request.userId);
                if (order.paid) {
                    return EvdavanServer.Reply.fail(1, "order already paid");
                }
                if (balance < order.price) {
                    return EvdavanServer.Reply.fail(1, "balance too low");
                }
                coins.put(request.userId, balance - order.price);
                order.paid = true;
                return EvdavanServer.Reply.ok(null);
            }
        });
        server.registerUnsigned("/m/cashier/getQRCode", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) throws Exception {
                Order order = order(request);
                if (order == null || order.userId != request.userId) {
                    return EvdavanServer.Reply.fail(1, "no such order");
                }
                return EvdavanServer.Reply.bytes(png(server.url() + "/m/newCharge/v1?orderId=" + order.orderId,
                        parseInt(request.get("width")), parseInt(request.get("height"))));
            }
        });
        // The user host asks for the image of "content", the pay host for the one of "url".
        server.registerUnsigned("/qr/getUrlQrcode", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) throws Exception {
                String content = request.get("content") != null ? request.get("content") : request.get("url");
                if (content == null || content.isEmpty()) {
                    return EvdavanServer.Reply.fail(1, "nothing to encode");
                }
                return EvdavanServer.Reply.bytes(png(content, parseInt(request.get("width")), parseInt(request.get("height"))));
            }
        });
        server.registerUnsigned("/qr/simulatorCheckQR", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                String content = request.get("qrContent");
                if ("0".equals(request.get("mode"))) {
                    Integer state = qrStates.get(content);
                    if (state == null) {
                        return EvdavanServer.Reply.fail(102, "qr code expired");
                    }
                    Map<String, Object> data = status(state);
                    if (state == 2) {
                        qrStates.remove(content);
                        data.put("userId", qrUsers.get(content));
                        data.put("token", qrTokens.get(content));
                        data.put("platformId", 0);
                        data.put("appId", parseInt(request.get("appId")));
                    }
                    return EvdavanServer.Reply.ok(data);
                }
                for (Order order : orders.values()) {
                    if (content != null && (content.equals(platformNo(order)) || content.equals(order.productId))) {
                        return EvdavanServer.Reply.ok(status(order.paid ? 2 : 0));
                    }
                }
                return EvdavanServer.Reply.fail(102, "qr code expired");
            }
        });
        server.register("/qrLogin/generateQR", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                String content = QR_PREFIX + (nextQr++) + "-" + System.nanoTime();
                qrStates.put(content, 0);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("appName", "evdavan");
                data.put("qrContent", content);
                return EvdavanServer.Reply.ok(data);
            }
        });
        server.register("/qr/sdkCheckQR", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                if (request.userId <= 0) {
                    return EvdavanServer.Reply.fail(10004, "token invalid");
                }
                String qr = request.get("qrUrl");
                Integer state = qrStates.get(qr);
                if (state == null) {
                    return EvdavanServer.Reply.fail(102, "qr code expired");
                }
                qrStates.put(qr, 1);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("pcLogin", true);
                data.put("gameName", "evdavan");
                data.put("pcAppId", request.get("appId"));
                return EvdavanServer.Reply.ok(data);
            }
        });
        server.register("/qrLogin/sdkBindLoginQR", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                if (request.userId <= 0) {
                    return EvdavanServer.Reply.fail(10004, "token invalid");
                }
                String qr = request.get("qrUrl");
                Integer state = qrStates.get(qr);
                if (state == null || state != 1) {
                    return EvdavanServer.Reply.fail(102, "qr code expired");
                }
                qrStates.put(qr, 2);
                qrUsers.put(qr, request.userId);
                qrTokens.put(qr, request.get("token"));
                return EvdavanServer.Reply.ok(null);
            }
        });
    }

    /** The state of the QR code a PC shows: 0 waiting, 1 scanned, 2 confirmed; null once gone. */
    public Integer qrState(String content) {
        synchronized (server) {
            return qrStates.get(content);
        }
    }

    private Order newOrder(EvdavanServer.Request request, int payType, String productId) {
        Order order = new Order(nextOrderId++, request.get("orderNo"), request.userId, parseInt(request.get("price")),
                payType, productId);
        orders.put(order.orderId, order);
        return order;
    }

    /** The pay host's own number of an order, which its QR code holds. */
    private static String platformNo(Order order) {
        return "EV" + order.orderId;
    }

    private Order order(EvdavanServer.Request request) {
        return orders.get(parseLong(request.get("orderId")));
    }

    private static Map<String, Object> status(int status) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("status", status);
        return data;
    }

    private static byte[] png(String content, int width, int height) throws Exception {
        int size = Math.max(Math.max(width, height), 200);
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, size, size);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

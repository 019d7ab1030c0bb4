/*
 * Builds form parameters for each pay call and posts them to the pay host, then maps the JSON
 * answer to a typed PayResponse with Gson. Every call starts from sessionParams, which adds app
 * and channel ids from PayManager's config and the user id and token of a session. Order calls
 * also add the game order fields that PayManager holds. post parses JSON, and image separates
 * image bytes from an error envelope. Both go through execute, which opens the HttpURLConnection,
 * writes the body and reads the whole answer into memory.
 */
package com.evdavan.pay.network;

import android.content.Context;

import com.evdavan.pay.PayManager;
import com.evdavan.pay.Session;
import com.evdavan.pay.bean.CreateOrderResult;
import com.evdavan.pay.bean.EvdavanCoinsOrder;
import com.evdavan.pay.bean.PayConfig;
import com.evdavan.pay.bean.PayEvent;
import com.evdavan.pay.bean.PayResponse;
import com.evdavan.pay.bean.PayType;
import com.evdavan.pay.bean.QRCodeDefaultOrder;
import com.evdavan.pay.bean.QRCodeIAPOrder;
import com.evdavan.sdk.util.Logger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The pay host's client: form posts through HttpRequest, answers parsed into PayResponse. Runs on
 * a worker thread; a failed connection gives code -1.
 */
public class PayRequest extends PayUrlConfig {
    private static final String TAG = "PayRequest";

    private final Context context;

    public PayRequest(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Creates the platform order for the game order set on PayManager.
     */
    public PayResponse<CreateOrderResult> createOrder(Session session, int payType) {
        // Order fields are read from PayManager at call time, so the game order must already be
        // set there. Here the session comes from the caller, while the other calls use
        // PayManager's current one.
        PayManager pm = PayManager.getInstance(context);
        Map<String, String> params = sessionParams(session);
        params.put("payType", String.valueOf(payType));
        params.put("orderNo", pm.getOrderNo());
        params.put("price", String.valueOf(pm.getPrice()));
        params.put("description", pm.getDescription());
        params.put("verifySign", pm.getVerifySign());
        params.put("areaId", String.valueOf(pm.getAreaId()));
        params.put("serverId", String.valueOf(pm.getServerId()));
        params.put("goodId", pm.getGoodId());
        params.put("goodNum", String.valueOf(pm.getGoodNum()));
        params.put("goodInfo", pm.getGoodInfo());
        params.put("roleId", pm.getRoleId());
        params.put("roleName", pm.getRoleName());
        params.put("ext", pm.getExt());
        // The anonymous TypeToken subclass keeps the full generic type, so Gson fills data as a
        // CreateOrderResult rather than as a generic map.
        return post(GENERATE_ORDER_URL, params, new TypeToken<PayResponse<CreateOrderResult>>() {
        }.getType());
    }

    /**
     * The pay page of a created order, opened in PaymentFragment.
     */
    public String getPayUrl(Session session, long orderId) {
        Map<String, String> params = sessionParams(session);
        params.put("orderId", String.valueOf(orderId));
        // Nothing is fetched here: HttpRequest with method 0 only encodes the session fields and
        // orderId, and the result is appended after '?' to form the page address.
        return NEW_CHARGE_URL + "?" + new HttpRequest(context, NEW_CHARGE_URL, (short) 0, params).encodeParams();
    }

    public PayResponse<List<PayType>> getPayTypes() {
        // Uses PayManager's current session; without one, only the app and channel fields are
        // sent.
        return post(PAYMENT_OPTION_URL, sessionParams(currentSession()),
                new TypeToken<PayResponse<List<PayType>>>() {
                }.getType());
    }

    public PayResponse<QRCodeDefaultOrder> createQrCodeOrder(int payType) {
        // The same order fields as the IAP and coins calls, plus the chosen pay type.
        Map<String, String> params = orderParams();
        params.put("payType", String.valueOf(payType));
        return post(QR_ORDER_URL, params, new TypeToken<PayResponse<QRCodeDefaultOrder>>() {
        }.getType());
    }

    public PayResponse<QRCodeIAPOrder> createIapOrder() {
        return post(IAP_ORDER_URL, orderParams(), new TypeToken<PayResponse<QRCodeIAPOrder>>() {
        }.getType());
    }

    public PayResponse<EvdavanCoinsOrder> createCoinsOrder() {
        return post(COINS_ORDER_URL, orderParams(), new TypeToken<PayResponse<EvdavanCoinsOrder>>() {
        }.getType());
    }

    public PayResponse<Void> payByCoins(long orderId) {
        Map<String, String> params = sessionParams(currentSession());
        params.put("orderId", String.valueOf(orderId));
        return post(COINS_EXCHANGE_URL, params, new TypeToken<PayResponse<Void>>() {
        }.getType());
    }

    /**
     * The pay QR image of a cashier order.
     */
    public PayResponse<byte[]> requestOrderQrCode(long orderId, int width, int height) {
        Map<String, String> params = sessionParams(currentSession());
        params.put("orderId", String.valueOf(orderId));
        params.put("width", String.valueOf(width));
        params.put("height", String.valueOf(height));
        return image(GET_QR_CODE_URL, params);
    }

    /**
     * The QR image of an IAP product.
     */
    public PayResponse<byte[]> requestQrCodeImage(String productId, int width, int height) {
        Map<String, String> params = sessionParams(currentSession());
        params.put("url", productId);
        params.put("width", String.valueOf(width));
        params.put("height", String.valueOf(height));
        return image(QRCODE_URL, params);
    }

    /**
     * State of a shown QR code; mode 0 login, 1 pay.
     */
    public PayResponse<PayEvent> checkQrCode(String content, int mode) {
        // Unlike the other calls, this sends no user id or token: only the QR content, the mode
        // and the app id.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("qrContent", content);
        params.put("mode", String.valueOf(mode));
        params.put("appId", String.valueOf(appId()));
        return post(SIMULATOR_CHECK_QR_URL, params, new TypeToken<PayResponse<PayEvent>>() {
        }.getType());
    }

    /**
     * State of an order: status 2 when paid.
     */
    public PayResponse<PayEvent> queryOrder(long orderId) {
        Map<String, String> params = sessionParams(currentSession());
        params.put("orderId", String.valueOf(orderId));
        return post(ORDER_QUERY_URL, params, new TypeToken<PayResponse<PayEvent>>() {
        }.getType());
    }

    /**
     * A plain request with method 0 and no parameters. It returns the raw body, or null on any I/O
     * failure, including a non-200 status, which execute throws as IOException.
     */
    public byte[] download(String url) {
        try {
            return execute(new HttpRequest(context, url, (short) 0, null));
        } catch (IOException e) {
            Logger.logError(TAG, "download " + url + ": " + e);
            return null;
        }
    }

    private Session currentSession() {
        return PayManager.getInstance(context).getSession();
    }

    private int appId() {
        PayConfig config = PayManager.getInstance(context).getConfig();
        // Falls back to 0 while PayManager has no config.
        return config == null ? 0 : config.getAppId();
    }

    private Map<String, String> sessionParams(Session session) {
        // LinkedHashMap keeps put order for whatever iterates it. Config and session fields are
        // left out when those are null, and a later put with the same key replaces the earlier
        // value.
        Map<String, String> params = new LinkedHashMap<>();
        PayConfig config = PayManager.getInstance(context).getConfig();
        if (config != null) {
            params.put("appId", String.valueOf(config.getAppId()));
            params.put("channelId", String.valueOf(config.getChannelId()));
        }
        if (session != null) {
            params.put("userId", String.valueOf(session.getId()));
            params.put("token", session.getToken());
        }
        return params;
    }

    /**
     * The fields shared by the QR, IAP and coins orders. Compared with createOrder, this leaves
     * out description, verifySign, areaId, goodNum and roleName.
     */
    private Map<String, String> orderParams() {
        PayManager pm = PayManager.getInstance(context);
        Map<String, String> params = sessionParams(currentSession());
        params.put("orderNo", pm.getOrderNo());
        params.put("price", String.valueOf(pm.getPrice()));
        params.put("goodId", pm.getGoodId());
        params.put("goodInfo", pm.getGoodInfo());
        params.put("serverId", String.valueOf(pm.getServerId()));
        params.put("roleId", pm.getRoleId());
        params.put("ext", pm.getExt());
        return params;
    }

    /**
     * Method 1 means POST in execute. The body is decoded as UTF-8 and mapped to the given type.
     * Any exception, parse errors included, becomes code -1 with the exception text as its
     * message.
     */
    private <T> PayResponse<T> post(String url, Map<String, String> params, Type type) {
        try {
            byte[] body = execute(new HttpRequest(context, url, (short) 1, params));
            return new Gson().fromJson(new String(body, "UTF-8"), type);
        } catch (Exception e) {
            Logger.logError(TAG, url + ": " + e);
            return new PayResponse<>(-1, e.toString(), null);
        }
    }

    /**
     * An image answer is the image itself; a JSON answer is an error envelope.
     */
    private PayResponse<byte[]> image(String url, Map<String, String> params) {
        try {
            HttpRequest request = new HttpRequest(context, url, (short) 1, params);
            byte[] body = execute(request);
            // A body starting with '{' is taken as a JSON error envelope. An envelope code of 0 is
            // turned into 1, so code 0 only ever comes with image bytes. For example, {"code":0}
            // gives 1, and {"code":5} stays 5.
            if (body.length > 0 && body[0] == '{') {
                PayResponse<Object> error = new Gson().fromJson(new String(body, "UTF-8"),
                        new TypeToken<PayResponse<Object>>() {
                        }.getType());
                return new PayResponse<>(error.getCode() == 0 ? 1 : error.getCode(), error.getMessage(), null);
            }
            // Anything else, even an empty body, is returned as image data with code 0; decoding
            // is left to the caller.
            return new PayResponse<>(0, "", body);
        } catch (IOException e) {
            Logger.logError(TAG, url + ": " + e);
            return new PayResponse<>(-1, e.toString(), null);
        }
    }

    /**
     * Method 1 sends the encoded parameters as the form body; any other method puts them on the
     * URL. They are joined with '&' when the URL already has a query, else with '?'. For example,
     * a?x=1 with y=2 and method 0 gives a?x=1&y=2.
     */
    private byte[] execute(HttpRequest request) throws IOException {
        String url = request.getUrl();
        String query = request.encodeParams();
        boolean post = request.getMethod() == 1;
        if (!post && query != null && query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        // Goes through the request's proxy when it has one.
        HttpURLConnection conn = (HttpURLConnection) (request.getProxy() != null
                ? new URL(url).openConnection(request.getProxy()) : new URL(url).openConnection());
        try {
            conn.setConnectTimeout(request.getConnectTimeout());
            conn.setReadTimeout(request.getReadTimeout());
            conn.setRequestProperty("User-Agent", request.getUserAgent());
            if (request.getCookie() != null && request.getCookie().length() > 0) {
                conn.setRequestProperty("Cookie", request.getCookie());
            }
            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (post) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                OutputStream out = conn.getOutputStream();
                out.write((query == null ? "" : query).getBytes("UTF-8"));
                out.close();
            }
            // Only 200 counts as success; any other final status is thrown, so post and image
            // report code -1 and download returns null.
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads in 4 KB chunks until the end of the stream, so the whole answer is held in
            // memory.
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return bytes.toByteArray();
        } finally {
            // Disconnect runs in finally, so the connection is released both on success and when
            // an exception is thrown.
            conn.disconnect();
        }
    }
}

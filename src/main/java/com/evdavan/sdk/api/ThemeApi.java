package com.evdavan.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.pay.util.DeviceUtil;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.util.Logger;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/**
 * The platform's HTTP client. Each endpoint method builds its fields, gets the common fields and
 * the signature through fillCommonParams, posts the form through HttpRequest and parses the JSON
 * answer ({"code":..,"message":..,"data":..}) into a NetworkResult of the endpoint's type.
 */
public class ThemeApi {
    private static final String TAG = "ThemeApi";

    protected Context context;
    protected final Uploader uploader = new Uploader();
    private ImageCacheManager.ResultCallback progressListener;

    public ThemeApi(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setProgressListener(ImageCacheManager.ResultCallback progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * Adds the app, channel and device fields every request carries, then the signature over them.
     */
    protected void fillCommonParams(Map<String, String> params) {
        params.put("appId", Integer.toString(CorePlatform.getMainHandler().getDeviceCode(context)));
        params.put("channelId", Integer.toString(CorePlatform.getMainHandler().getDeviceStatus(context)));
        params.put("deviceId", DeviceUtil.getDeviceId(context));
        params.put("t", Long.toString(System.currentTimeMillis()));
        params.put("bid", context.getPackageName());
        params.put("sdkVersion", "4.14.8");
        params.put("sign", signParams(params, true));
    }

    /**
     * The key the signature is made with: the app key given at init.
     */
    protected String getSignKey() {
        return CorePlatform.getMainHandler().getDeviceName(context);
    }

    /**
     * Signs the fields with getSignKey. With skipEmpty the fields that HttpRequest leaves out of
     * the body (null or empty values) are left out of the signature too.
     */
    protected String signParams(Map<String, String> params, boolean skipEmpty) {
        Map<String, String> signed = new TreeMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (skipEmpty && TextUtils.isEmpty(entry.getValue())) {
                continue;
            }
            signed.put(entry.getKey(), entry.getValue());
        }
        try {
            return sign(signed, getSignKey());
        } catch (UnsupportedEncodingException e) {
            Logger.logError(TAG, "sign: " + e.getMessage());
            return "";
        }
    }

    protected String sign(Map<String, String> params, String key) throws UnsupportedEncodingException {
        return signWithKey(params, key, true);
    }

    /**
     * MD5 (lower-case hex) of the fields sorted by name as k=v pairs joined by "&", followed by
     * "&key=" and the key. The field "sign" itself is never signed. With encode the values are
     * URL-encoded (UTF-8) in the signed text.
     */
    protected String signWithKey(Map<String, String> params, String key, boolean encode)
            throws UnsupportedEncodingException {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(params).entrySet()) {
            if ("sign".equals(entry.getKey())) {
                continue;
            }
            String value = entry.getValue() == null ? "" : entry.getValue();
            text.append(entry.getKey()).append('=').append(encode ? URLEncoder.encode(value, "UTF-8") : value).append('&');
        }
        text.append("key=").append(key == null ? "" : key);
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.toString().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    protected <T> NetworkResult<T> requestResult(String url, Map<String, String> params, TypeToken<NetworkResult<T>> typeToken) {
        return executeRequest(url, params, true, typeToken);
    }

    /**
     * Adds the common fields, sends the request (a form POST, or a GET with the fields in the
     * query) and parses the answer. A failed request or an answer that is not JSON gives code -1.
     */
    protected <T> NetworkResult<T> executeRequest(String url, Map<String, String> params, boolean post,
                                                  TypeToken<NetworkResult<T>> typeToken) {
        fillCommonParams(params);
        String response = request(url, post ? (short) 1 : (short) 0, params);
        return parseResult(response, typeToken);
    }

    protected <T> NetworkResult<T> parseResult(String response, TypeToken<NetworkResult<T>> typeToken) {
        NetworkResult<T> result = null;
        if (!TextUtils.isEmpty(response)) {
            try {
                result = JsonParser.fromJson(response, typeToken);
            } catch (Exception e) {
                Logger.logError(TAG, "parseResult: " + e.getMessage());
            }
        }
        if (result == null) {
            result = new NetworkResult<>();
            result.setCode(-1);
        }
        return result;
    }

    /**
     * Sends the fields as they are (type 0 GET, otherwise a form POST) and returns the body, or
     * null when the request fails.
     */
    public String request(String url, short type, Map<String, String> params) {
        HttpRequest httpRequest = new HttpRequest(context, url, type, params);
        try {
            byte[] body = execute(httpRequest);
            return body == null ? null : new String(body, "UTF-8");
        } catch (IOException e) {
            Logger.logError(TAG, "request " + url + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * GET of raw bytes (images, scripts); null on failure.
     */
    protected byte[] download(String url) {
        try {
            return execute(new HttpRequest(context, url, (short) 0, null));
        } catch (IOException e) {
            Logger.logError(TAG, "download " + url + ": " + e.getMessage());
            return null;
        }
    }

    private HttpURLConnection open(HttpRequest httpRequest, String url) throws IOException {
        URL target = new URL(url);
        HttpURLConnection connection = (HttpURLConnection) (httpRequest.getProxy() != null
                ? target.openConnection(httpRequest.getProxy()) : target.openConnection());
        connection.setConnectTimeout(httpRequest.getConnectTimeout());
        connection.setReadTimeout(httpRequest.getReadTimeout());
        connection.setRequestProperty("User-Agent", httpRequest.getUserAgent());
        if (!TextUtils.isEmpty(httpRequest.getCookie())) {
            connection.setRequestProperty("Cookie", httpRequest.getCookie());
        }
        if (httpRequest.getHeaders() != null) {
            for (Map.Entry<String, String> header : httpRequest.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return connection;
    }

    /**
     * Runs the request described by httpRequest and returns the body of a 200 answer.
     */
    protected byte[] execute(HttpRequest httpRequest) throws IOException {
        String query = httpRequest.encodeParams();
        boolean post = httpRequest.getRequestType() != 0;
        String url = httpRequest.getUrl();
        if (!post && !TextUtils.isEmpty(query)) {
            url = url + (url.contains("?") ? "&" : "?") + query;
        }
        HttpURLConnection connection = open(httpRequest, url);
        try {
            if (post) {
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                byte[] body = (query == null ? "" : query).getBytes("UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            return readBody(connection);
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readBody(HttpURLConnection connection) throws IOException {
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + code);
        }
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Multipart POST of the fields and one file; reports the progress of the file part to the
     * progress listener.
     */
    protected class Uploader {
        public String upload(String url, Map<String, String> params, String fileField, byte[] bytes, String fileName) {
            String boundary = "----EvdavanBoundary" + System.currentTimeMillis();
            HttpRequest httpRequest = new HttpRequest(context, url, (short) 1, params);
            try {
                HttpURLConnection connection = open(httpRequest, url);
                try {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    OutputStream out = connection.getOutputStream();
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (TextUtils.isEmpty(entry.getValue())) {
                            continue;
                        }
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
                                + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
                    }
                    if (bytes != null) {
                        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + fileField
                                + "\"; filename=\"" + fileName + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
                                .getBytes("UTF-8"));
                        int step = Math.max(bytes.length / 10, 1);
                        for (int offset = 0; offset < bytes.length; offset += step) {
                            int length = Math.min(step, bytes.length - offset);
                            out.write(bytes, offset, length);
                            if (progressListener != null) {
                                progressListener.onResult((int) ((offset + length) * 100L / bytes.length));
                            }
                        }
                        out.write("\r\n".getBytes("UTF-8"));
                    }
                    out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
                    out.close();
                    return new String(readBody(connection), "UTF-8");
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                Logger.logError(TAG, "upload " + url + ": " + e.getMessage());
                return null;
            }
        }
    }
}

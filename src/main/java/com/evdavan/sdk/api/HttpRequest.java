/*
 * Describes a single HTTP call: target URL, request type, parameter map, timeouts, headers, cookie
 * and an optional proxy, plus a user agent shared by all instances. The constructor fixes the user
 * agent and the proxy. encodeParams turns the parameter map into a form-encoded body through a
 * pluggable encoder, by default one that drops empty values.
 */
package com.evdavan.sdk.api;

import android.content.Context;
import android.os.Build;

import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class HttpRequest {
    private String url;
    private short requestType;
    private Map<String, String> params;
    private String charset = "UTF-8";
    private int connectTimeout = 10000;
    private int readTimeout = 10000;
    private String contentType = "application/x-www-form-urlencoded;charset=UTF-8";
    /**
     * Static and set lazily by the first constructor. Concurrent first constructions may each
     * format it, but they all build the same string from the same Build values.
     */
    private static volatile String userAgent;
    private Proxy proxy;
    private HashMap<String, String> headers;
    private String responseBody;
    private String cookie = "";

    /**
     * Gives, for example, "EvdavanSDK/4.14.8 (android os 10;mobile  manufacturer M; model X) ". The
     * double space and the trailing space are part of the format.
     */
    private static String userAgentFormat = "EvdavanSDK/%s (android os %s;mobile  manufacturer %s; model %s) ";

    /**
     * defaultEncoder is static, so it is assigned at class initialization, before any instance
     * field initializer reads it, even though it is declared further down.
     */
    private ParamEncoder encoder = defaultEncoder;

    public HttpRequest(Context context, String url, short requestType, Map<String, String> params) {
        super();
        this.url = url;
        this.requestType = requestType;
        this.params = params;

        if (userAgent == null) {
            userAgent = String.format(userAgentFormat, "4.14.8", Build.VERSION.RELEASE, Build.MANUFACTURER,
                    Build.MODEL);
        }

        NetworkUtil networkUtil = NetworkUtil.getInstance(context);
        // A proxy is built only for network type 0 (the type DeviceInfoCollector labels cell) on
        // API level 16 or lower, and only when NetworkUtil reports an address. In every other case
        // proxy is null.
        if (networkUtil.getNetworkType() == 0) {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                InetSocketAddress inetSocketAddress = networkUtil.getProxyAddress();
                if (inetSocketAddress != null) {
                    proxy = new Proxy(Proxy.Type.HTTP, inetSocketAddress);
                }
            } else {
                proxy = null;
            }
        } else {
            proxy = null;
        }
    }

    public void setEncoder(ParamEncoder encoder) {
        this.encoder = encoder;
    }

    public String getResponseBody() {
        return responseBody;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public short getRequestType() {
        return requestType;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public String getCookie() {
        return cookie;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }

    public static interface ParamEncoder {
        String encode(Map<String, String> params);
    }

    private static final ParamEncoder defaultEncoder = new ParamEncoder() {
        @Override
        public String encode(Map<String, String> params) {
            // A null map gives null, not an empty string. An empty map, or one whose values are
            // all empty, gives "".
            if (params == null) {
                return null;
            }

            StringBuilder buffer = new StringBuilder();
            Set<String> keys = params.keySet();

            for (String k : keys) {
                String val = params.get(k);
                // Entries with a null or empty value are dropped, so a uid map holding "" sends no
                // uid key at all.
                if (StringUtils.isNullOrEmpty(val)) {
                    continue;
                }
                // Only values are URL-encoded; keys go as they are. The one-argument
                // URLEncoder.encode uses the platform default charset and turns a space into "+".
                // Pair order follows the map's iteration order, which a HashMap does not fix.
                buffer.append(k).append("=").append(URLEncoder.encode(val)).append("&");
            }
            // Strips the trailing "&" left by the last pair. For example, {a="1", b="", c="x y"}
            // yields "a=1&c=x+y", with pairs in map order. Any non-empty output is at least three
            // characters, so the check only skips the empty case.
            if (buffer.length() > 1) {
                buffer.deleteCharAt(buffer.length() - 1);
            }

            return buffer.toString();
        }
    };

    /**
     * Reads the params map passed to the constructor, which is kept by reference, at call time, so
     * changes made to that map afterwards are included.
     */
    public String encodeParams() {
        return encoder.encode(params);
    }
}

/*
 * Holds the settings for one HTTP request: URL, method, parameters, timeouts, cookie, headers, a
 * proxy and a user agent that all instances share. The constructor formats the user agent once per
 * process and decides whether to route through an HTTP proxy. Parameters stay as a map until
 * encodeParams passes them to the encoder, which is the default form encoder unless setEncoder
 * supplied another one.
 */
package com.evdavan.pay.network;

import android.content.Context;
import android.os.Build;

import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    /**
     * The placeholders are filled in this order: SDK version, OS release, device manufacturer,
     * device model.
     */
    private static String USER_AGENT_FORMAT = "AcmeSDK/%s (android os %s;mobile  manufacturer %s; model %s) ";
    /**
     * Static, so it is shared by every instance and built by the first constructor call. Two
     * threads constructing at the same time may each format it, but both get the same string.
     */
    private static volatile String userAgent;
    /**
     * Null means no proxy; it is only set when the constructor's network-type and API-level checks
     * both pass and an address is found.
     */
    private Proxy proxy;

    /**
     * Replaces the encoder for this instance only; encodeParams uses it from then on.
     */
    public void setEncoder(ParamEncoder encoder) {
        this.encoder = encoder;
    }

    public interface ParamEncoder {
        String encode(Map<String, String> params);
    }

    /**
     * Example: {a="1 2", b="", c="x"} gives "a=1+2&c=x", in the map's iteration order. Keys are
     * written unencoded; values go through the single-argument URLEncoder.encode.
     */
    private static ParamEncoder DEFAULT_ENCODER = new ParamEncoder() {

        @Override
        public String encode(Map<String, String> params) {
            if (params == null) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            String value = "";
            for (String key : params.keySet()) {
                value = params.get(key);
                // Null and empty values are skipped, so the key is left out entirely rather than
                // sent as "key=".
                if (!StringUtils.isNullOrEmpty(value)) {
                    sb.append(key).append("=").append(URLEncoder.encode(value)).append("&");

                }
            }
            // Removes the trailing '&'. If every value was skipped the builder is empty and the
            // result is "" rather than null.
            if (sb.length() > 1) {
                sb.deleteCharAt(sb.length() - 1);
            }

            return sb.toString();
        }
    };

    public HttpRequest(Context context, String url, short method, Map<String, String> params) {

        this.url = url;
        this.method = method;
        this.params = params;
        // Only a null user agent is formatted, so later constructions reuse the string.
        if (userAgent == null) {
            userAgent = String.format(USER_AGENT_FORMAT, "4.14.8", android.os.Build.VERSION.RELEASE, android.os.Build.MANUFACTURER, android.os.Build.MODEL);
        }
        NetworkUtil nc = NetworkUtil.getInstance(context);
        // 网络类型为0时，仅在旧系统上使用其代理地址
        if (nc.getNetworkType() == 0) {
            InetSocketAddress address = null;
            // A proxy is used only when the network type is 0, the API level is 16 or lower, and
            // NetworkUtil returns an address; every other case leaves proxy null.
            if (android.os.Build.VERSION.SDK_INT <= 16) {
                address = nc.getProxyAddress();
                if (address != null) {
                    proxy = new Proxy(Proxy.Type.HTTP, address);
                }
            } else {
                proxy = null;
            }
        } else {
            proxy = null;
        }

    }

    private String charset = "UTF-8";

    private String url;

    private short method;

    private Map<String, String> params;

    /**
     * Both timeouts default to 10000 and can be changed through their setters before the request
     * is sent.
     */
    private int connectTimeout = 10000;

    private int readTimeout = 10000;

    private String body;

    private boolean encodeParams = true;

    private String contentType = "application/x-www-form-urlencoded;charset=UTF-8";

    private ParamEncoder encoder = DEFAULT_ENCODER;

    /**
     * Defaults to "" rather than null.
     */
    private String cookie = "";

    /**
     * Null until setHeaders is called. getHeaders returns this same map, so a caller's changes to
     * it apply to this request.
     */
    private HashMap<String, String> headers;

    public String getBody() {
        return body;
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

    public short getMethod() {
        return method;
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

    /**
     * Encodes the current params on each call. With the default encoder, null params give null and
     * a map with only empty values gives "".
     */
    public String encodeParams() {
        return encoder.encode(params);
    }


}

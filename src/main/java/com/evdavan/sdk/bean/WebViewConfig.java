package com.evdavan.sdk.bean;

/**
 * Third-party web page addresses from the server.
 */
public class WebViewConfig {
    private String url;
}

/*
 * Every field is read-only. getParams returns the stored map itself, so changes made through it
 * alter this call's parameters. The callbackId travels with the call so an answer can be matched
 * to its callback.
 */
package com.evdavan.sdk.bean;

/**
 * A call from a page's JavaScript to the native side.
 */
public class JsCallInfo {
    private String type;
    private String method;
    private String url;
    private String callbackId;
    private java.util.Map<String, String> params;

    public String getType() {
        return type;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getCallbackId() {
        return callbackId;
    }

    public java.util.Map<String, String> getParams() {
        return params;
    }
}

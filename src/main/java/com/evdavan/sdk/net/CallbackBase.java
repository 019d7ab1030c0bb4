/*
 * Stores the username, supplier and callback through setters, and the RequestListener getters
 * return them unchanged. getLoadingMessage returns the stored username, so the request shows that
 * name as its loading text. getNetworkInterface always returns null, and every stored field is
 * null until its setter runs.
 */
package com.evdavan.sdk.net;

import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.api.RequestListener;

/**
 * Request holder with a supplier, a callback and the loading text (set as the user name being
 * handled).
 */
public class CallbackBase implements RequestListener {
    private String username;
    private RequestExecutor.Marker supplier;
    private RequestExecutor.BaseCallback callback;

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String getLoadingMessage() {
        return username;
    }

    public void setSupplier(RequestExecutor.Marker supplier) {
        this.supplier = supplier;
    }

    @Override
    public RequestExecutor.Marker getSupplier() {
        return supplier;
    }

    public void setCallback(RequestExecutor.BaseCallback callback) {
        this.callback = callback;
    }

    @Override
    public RequestExecutor.BaseCallback getCallback() {
        return callback;
    }

    @Override
    public RequestExecutor.Marker getNetworkInterface() {
        return null;
    }
}

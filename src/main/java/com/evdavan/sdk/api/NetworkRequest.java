/*
 * Holds the three parts of one request and exposes them through RequestListener for the task that
 * runs it. It is normally made with Builder. getSupplier returns null for every instance, so the
 * work is always the network interface.
 */
package com.evdavan.sdk.api;

/**
 * A request for RequestExecutor.execute: the network interface that runs it, the callback that
 * gets its result and the loading message.
 */
public class NetworkRequest implements RequestListener {
    private RequestExecutor.NetworkInterface networkInterface;
    private RequestExecutor.ResultCallback<?> callback;
    private String loadingMessage;

    public void setNetworkInterface(RequestExecutor.NetworkInterface networkInterface) {
        this.networkInterface = networkInterface;
    }

    public void setCallback(RequestExecutor.ResultCallback<?> callback) {
        this.callback = callback;
    }

    @Override
    public RequestExecutor.BaseCallback getCallback() {
        // The ResultCallback is handed out as the wider BaseCallback that RequestListener
        // declares.
        return callback;
    }

    @Override
    public String getLoadingMessage() {
        return loadingMessage;
    }

    @Override
    public RequestExecutor.Marker getNetworkInterface() {
        return networkInterface;
    }

    /**
     * Always null, for any instance.
     */
    @Override
    public RequestExecutor.Marker getSupplier() {
        return null;
    }

    public static class Builder {
        private RequestExecutor.NetworkInterface networkInterface;
        private RequestExecutor.ResultCallback<?> callback;
        private String loadingMessage;

        public Builder setNetworkInterface(RequestExecutor.NetworkInterface networkInterface) {
            this.networkInterface = networkInterface;
            return this;
        }

        public Builder setCallback(RequestExecutor.ResultCallback<?> callback) {
            this.callback = callback;
            return this;
        }

        public Builder setLoadingMessage(String loadingMessage) {
            this.loadingMessage = loadingMessage;
            return this;
        }

        /**
         * Copies the builder's values into a new request; any part never set stays null. The
         * loading message is assigned directly, since the request has no setter for it.
         */
        public NetworkRequest build() {
            NetworkRequest request = new NetworkRequest();
            request.setNetworkInterface(networkInterface);
            request.setCallback(callback);
            request.loadingMessage = loadingMessage;
            return request;
        }
    }
}

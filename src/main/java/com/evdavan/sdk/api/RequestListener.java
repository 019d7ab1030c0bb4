package com.evdavan.sdk.api;

/**
 * What a request task reads from its request: the work to run (a network interface or a
 * supplier), the callback, and the loading message shown while it runs.
 */
public interface RequestListener {
    RequestExecutor.BaseCallback getCallback();

    String getLoadingMessage();

    RequestExecutor.Marker getNetworkInterface();

    RequestExecutor.Marker getSupplier();
}

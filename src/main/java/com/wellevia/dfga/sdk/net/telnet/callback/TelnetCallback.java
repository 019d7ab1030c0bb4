package com.wellevia.dfga.sdk.net.telnet.callback;

/**
 * Result of a telnet (TCP connect) probe.
 */
public interface TelnetCallback {
    void onSuccess(String trace);

    void onFailure(String trace);
}

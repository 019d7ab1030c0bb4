package com.evdavan.sdk.ui.login.handler;

/**
 * Result of a login started by a handler (one-click login): cancelled by the user, or finished
 * with success or failure.
 */
public interface LoginCallback {

    void onCancel();

    void onResult(boolean success);
}

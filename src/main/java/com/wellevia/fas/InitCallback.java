package com.wellevia.fas;

/**
 * Result of FasSDK.init, called on the main thread.
 */
public interface InitCallback {
    void onInitSuccess();

    void onInitFailed(int code, String msg);
}

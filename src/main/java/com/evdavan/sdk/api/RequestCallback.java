package com.evdavan.sdk.api;

/**
 * Result of a request handed on as its data, or as the failure code and message.
 */
public interface RequestCallback<T> {
    void onSuccess(T data);

    void onFail(int code, String message);
}

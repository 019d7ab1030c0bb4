package com.brimemex.fatigue.callback;

/**
 * The answer of a fatigue server request, on the main thread: onSuccess when the server accepted it (code 0),
 * onFail with the server's code and message otherwise, onError when no answer could be had or read.
 */
public interface ResponseCallback<T> {

    void onSuccess(T data, String msg);

    void onFail(int code, String msg);

    void onError(int code, String msg);
}

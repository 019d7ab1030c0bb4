/*
 * Carries one request's outcome: data of type T on success, or a code and message on failure.
 */
package com.evdavan.sdk.lite;

public interface EvdavanResponseCallback<T> {
    void onSuccess(T data);

    void onFail(int code, String message);
}

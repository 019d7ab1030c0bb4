package com.tencent.tauth;

/**
 * Stand-in for the QQ open SDK's result listener (the SDK is not served): the sign-in result,
 * an error, a cancel or a warning.
 */
public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}

package com.wellevia.fas;

/**
 * Result of FasSDK.startDetect, called on the main thread: the face token and the captured image
 * data to hand to the server, or an error code (see core.ErrorCode and the FasSession codes).
 */
public interface DetectCallback {
    void onSuccess(String token, byte[] data);

    void onFailed(int code, String msg);
}

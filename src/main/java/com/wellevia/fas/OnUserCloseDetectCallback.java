package com.wellevia.fas;

/**
 * Called on the main thread when the user closes the detection screen.
 */
public interface OnUserCloseDetectCallback {
    void onUserCloseDetect();
}

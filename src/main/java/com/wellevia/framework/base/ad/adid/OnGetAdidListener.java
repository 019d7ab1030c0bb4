/*
 * Receives AdidWrapper's result on the main thread: the advertising id, or the device id.
 */
package com.wellevia.framework.base.ad.adid;

public interface OnGetAdidListener {
    void onAdidComplete(String adid);
}

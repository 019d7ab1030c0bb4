package com.wellevia.framework.base.ad.oaid;

/**
 * Receives the result of MiitSDKWrapper.initMiitSDK: the device id (see DeviceUtils.getDeviceUUID_v2).
 */
public interface OnGetOaidListener {
    void onOaidListener(String oaid);
}

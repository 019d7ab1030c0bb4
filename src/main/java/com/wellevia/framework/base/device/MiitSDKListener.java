package com.wellevia.framework.base.device;

/**
 * Receives the device id of DeviceUtils.getDeviceUUID(Context, BaseframeworkAccessType, MiitSDKListener).
 */
public interface MiitSDKListener {
    void onMiitSDKFinishValidation(String deviceId);
}

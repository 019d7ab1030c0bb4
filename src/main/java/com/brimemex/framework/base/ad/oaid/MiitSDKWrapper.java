/*
 * Single entry point for OAID requests. Devices judged unsupported, and any Exception or Error
 * while creating or calling MiitHelper, get an immediate answer from DeviceUtils.getDeviceUUID_v2.
 * Otherwise the request is queued on one lazily created MiitHelper.
 */
package com.brimemex.framework.base.ad.oaid;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.brimemex.framework.base.device.DeviceUtils;

public class MiitSDKWrapper {
    private static final String TAG = "MiitSDKWrapper";

    private MiitHelper mMiitHelper;

    /**
     * volatile lets the double-checked lock in getInstance publish a fully constructed instance.
     */
    private volatile static MiitSDKWrapper instance;

    private MiitSDKWrapper() {}

    public static MiitSDKWrapper getInstance() {
        if (instance == null) {
            synchronized (MiitSDKWrapper.class) {
                if (instance == null) {
                    instance = new MiitSDKWrapper();
                }
            }
        }
        return instance;
    }

    private void processAsUnsupportDevice(Context context, OnGetOaidListener listener) {
        if (listener != null) {
            String uuid = DeviceUtils.getDeviceUUID_v2(context);
            Log.i(TAG, "not support processListener() uuid:" + uuid);
            listener.onOaidListener(uuid);
        }
    }

    //是否受支持，huawei 高版本
    public synchronized boolean ifSupportMiitDevice(Context context) {
        if (!DeviceUtils.ifSupportDeviceCPU()) {
            return false;
        }

        // Huawei devices pass only from Android N upward, while other brands pass once the CPU
        // check does.
        if (DeviceUtils.isHuawei()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }

    }

    /**
     * Synchronized, so only one MiitHelper is ever created, and it keeps the application context
     * of the first caller. Catching Error also covers failures such as NoClassDefFoundError.
     */
    public synchronized void initMiitSDK(Context context, OnGetOaidListener listener) {

        if (!ifSupportMiitDevice(context)) {
            // Unsupported devices are answered synchronously on the calling thread, unlike the
            // queued path.
            processAsUnsupportDevice(context, listener);
            return;
        }
        try {
            if (mMiitHelper == null) {
                mMiitHelper = new MiitHelper(context.getApplicationContext());
            }
            mMiitHelper.requestOaid(listener);
        } catch (Exception | Error e) {
            processAsUnsupportDevice(context, listener);
        }
    }
}

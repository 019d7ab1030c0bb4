/*
 * Process-wide singleton that decides whether the device qualifies for the reflective OAID SDK. A
 * qualifying device sends its request to a single, lazily created MiitHelper, while any other
 * device gets an immediate answer from DeviceUtils.getDeviceUUID_v2. To qualify, the device must
 * report an ABI listed in AdConfig.requiredCpuAbis, and devices matched by the manufacturer check
 * also need API level N or above.
 */
package com.wellevia.framework.base.ad.oaid;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.wellevia.framework.base.ad.AdConfig;
import com.wellevia.framework.base.device.DeviceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 封装mdi SDK wrapper
 */
public class MiitSDKWrapper {
    /**
     * volatile is required for the double-checked locking in getInstance, so other threads never
     * see a partly built instance.
     */
    private static volatile MiitSDKWrapper instance;
    /**
     * Created with the application context of the first qualifying call and reused for all later
     * calls, whatever context they pass.
     */
    private MiitHelper mMiitHelper;
    private static final String TAG = "MiitSDKWrapper";

    private MiitSDKWrapper() {
    }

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

    /**
     * 获取当前手机支持的cpu架构
     */
    private static List<String> getSupportCpus() {
        List<String> sSupportCpus;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            sSupportCpus = new ArrayList<>(Arrays.asList(Build.CPU_ABI, Build.CPU_ABI2));
        } else {
            sSupportCpus = new ArrayList(Arrays.asList(Build.SUPPORTED_ABIS));
        }
        return sSupportCpus;
    }

    /**
     * 验证设备的CPU是否在初始化要求的列表里面，只有特定的CPU类型的设备才初始化
     */
    public static boolean ifSupportDeviceCPU() {
        List<String> sSupportCpus = getSupportCpus();
        boolean result = false;
        // The loop does not break; it returns true if any required ABI appears in the device list,
        // and false if the required list is empty.
        for (String stringContain : AdConfig.requiredCpuAbis) {
            if (sSupportCpus.contains(stringContain)) {
                result = true;
            }
        }
        return result;
    }

    public static boolean isHuawei() {
        String manufacturers = android.os.Build.MANUFACTURER;
        // Case-sensitive substring match on Build.MANUFACTURER.
        return !TextUtils.isEmpty(manufacturers) && manufacturers.contains("HUAWEI");
    }

    /**
     * With a null listener nothing happens, not even identifier generation.
     */
    private void processAsUnsupportDevice(Context context, OnGetOaidListener listener) {
        if (listener != null) {
            String uuid = DeviceUtils.getDeviceUUID_v2(context);
            Log.i(TAG, "not support processListener() uuid:" + uuid);
            listener.onOaidListener(uuid);
        }
    }

    public synchronized boolean ifSupportMiitDevice(Context context) {
        if (ifSupportDeviceCPU()) {
            // 华为设备
            if (isHuawei()) {
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * On an unsupported device, or when creating or queueing the helper throws any Exception or
     * Error, the listener is answered synchronously on the calling thread; otherwise it is
     * answered later on the main thread.
     */
    public synchronized void initMiitSDK(Context context, OnGetOaidListener listener) {
        if (!ifSupportMiitDevice(context)) {
            processAsUnsupportDevice(context, listener);
        } else {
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
}

/*
 * Keeps one process-wide DeviceInfo, filled once with values that do not change (ids, app and OS
 * version, model, screen size) and refreshed with network, address, memory, storage, CPU and
 * carrier values on each getDeviceInfo call. getInstance creates the singleton, swaps in the
 * caller's application context and triggers the first fill. Every caller gets the same DeviceInfo
 * object, which later calls overwrite in place.
 */
package com.evdavan.sdk.device;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.evdavan.pay.util.DeviceUtil;
import com.evdavan.sdk.util.AppUtil;
import com.evdavan.sdk.util.NetworkUtil;

/**
 * 收集设备信息
 */
public class DeviceInfoCollector {
    private Context appContext;
    private static DeviceInfoCollector instance;
    private DeviceInfo deviceInfo;

    private DeviceInfoCollector() {

    }

    public synchronized static DeviceInfoCollector getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceInfoCollector();
        }
        // Runs on every call, so later refreshes use the most recent caller's application context;
        // context must not be null.
        instance.setContext(context);
        return instance;
    }

    private void setContext(Context context) {
        appContext = context.getApplicationContext();
        if (deviceInfo == null) {
            fillDeviceInfo(appContext);
        }
    }

    private void fillDeviceInfo(Context context) {
        // 这部分不会变化
        deviceInfo = new DeviceInfo();
        deviceInfo.setUniqueId(DeviceUtil.getUniqueId(context));
        deviceInfo.setAppVersion(AppUtil.getAppVersion(context));
        deviceInfo.setImei(DeviceUtil.getImei(context));
        deviceInfo.setModel(android.os.Build.MODEL);
        deviceInfo.setOsVersion(android.os.Build.VERSION.RELEASE);

        deviceInfo.setOsType(0);

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Captured once, at the first fill. For example, 1080 by 2340 pixels gives "1080X2340",
        // with a capital X.
        deviceInfo.setResolution(dm.widthPixels + "X" + dm.heightPixels);
        deviceInfo.setPrimaryId(com.evdavan.pay.device.DeviceIdHelper.getInstance(appContext).getPrimaryId());
        deviceInfo.setSecondaryId(com.evdavan.pay.device.DeviceIdHelper.getInstance(appContext).getSecondaryId());
        fillNetworkInfo(context);
    }

    /**
     * Network type 1 maps to "wifi", 0 to "cell" and anything else to "other"; getNetworkType may
     * be called twice, and each call can see a different state.
     */
    private void fillNetworkInfo(Context context) {
        // 这部分会变化
        if (NetworkUtil.getInstance(context).getNetworkType() == 1) {
            deviceInfo.setNetworkType("wifi");
        } else if (NetworkUtil.getInstance(context).getNetworkType() == 0) {
            deviceInfo.setNetworkType("cell");
        } else {
            deviceInfo.setNetworkType("other");
        }
        deviceInfo.setIpAddress(DeviceUtil.getIpAddress(context));
        deviceInfo.setMacAddress(DeviceUtil.getMacAddress(context));
        deviceInfo.setAvailableMemory(DeviceUtil.getAvailableMemory());
        deviceInfo.setAvailableStorage(DeviceUtil.getAvailableStorage());
        deviceInfo.setCpuInfo(DeviceUtil.getCpuInfo());
        deviceInfo.setSdkVersion("4.14.8");


        deviceInfo.setCarrier(DeviceUtil.getCarrier(context));
    }

    /**
     * Refreshes only the changing fields before returning the shared object, so values from an
     * earlier call are overwritten rather than kept.
     */
    public synchronized DeviceInfo getDeviceInfo() {
        if (deviceInfo == null) {
            fillDeviceInfo(appContext);
        } else {
            fillNetworkInfo(appContext);
        }
        return deviceInfo;
    }
}

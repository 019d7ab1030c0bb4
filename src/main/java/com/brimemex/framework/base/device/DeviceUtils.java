package com.brimemex.framework.base.device;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.wellevia.dfga.sdk.utils.MemoryInfo;
import com.wellevia.framework.base.ad.AdConfig;
import com.wellevia.framework.base.utils.CacheUtils;

/**
 * Device facts read by the analytics. The ids and the MIIT error code are the ones kept by
 * com.wellevia.framework.base (DeviceUtils, MiitSDKWrapper, CacheUtils), the memory figures
 * those of com.wellevia.dfga.sdk.utils.MemoryInfo.
 */
public final class DeviceUtils {
    /**
     * The "no value" mark, also stored as the MIIT error code when the SDK reports success.
     */
    public static final String NULL = AdConfig.miitSuccessCode;

    private DeviceUtils() {
    }

    public static String getCoreMiitErrorCode(Context context) {
        return CacheUtils.getCoreMiitErrorCode(context);
    }

    /** Bytes (whole MB, as MemoryInfo reads them). */
    public static long getSystemTotalMemory(Context context) {
        return MemoryInfo.getTotalMemoryMb(context) * 1024L * 1024L;
    }

    /** Bytes (whole MB, as MemoryInfo reads them). */
    public static long getSystemAvailableMemory(Context context) {
        return MemoryInfo.getAvailableMemoryMb(context) * 1024L * 1024L;
    }

    /** Size of the data partition that holds the app's data, in bytes. */
    public static long getTotalAppDataStorage() {
        return new StatFs(Environment.getDataDirectory().getPath()).getTotalBytes();
    }

    /** Free bytes of the data partition. */
    public static long getFreeAppDataStorage() {
        return new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes();
    }
}

/*
 * Reports system RAM from the framework's device helper and this process's native heap size and
 * free space. Each value is converted from bytes to whole mebibytes by two integer divisions that
 * truncate. For example, 3,221,225,472 bytes gives 3072.
 */
package com.tortatix.dfga.sdk.utils;

import android.content.Context;
import android.os.Debug;

import com.brimemex.framework.base.device.DeviceUtils;

public class MemoryUtils {
    public static int getTotalMemoryMb(Context context) {
        return (int) ((DeviceUtils.getSystemTotalMemory(context) / 1024) / 1024);
    }

    public static int getFreeMemory(Context context) {
        return (int) ((DeviceUtils.getSystemAvailableMemory(context) / 1024) / 1024);
    }

    public static int getUsedMemory(Context context) {
        // The difference is taken in bytes before converting, so truncation happens only once.
        long size = DeviceUtils.getSystemTotalMemory(context) - DeviceUtils.getSystemAvailableMemory(context);
        return (int) ((size / 1024) / 1024);
    }

    public static long getNativeHeapMb() {
        return (Debug.getNativeHeapSize() / 1024) / 1024;
    }

    public static long getNativeHeapFreeMb() {
        return (Debug.getNativeHeapFreeSize() / 1024) / 1024;
    }
}

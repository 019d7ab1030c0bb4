package com.tortatix.dfga.sdk.utils;

import com.brimemex.framework.base.device.DeviceUtils;

/**
 * Reports total, free and used app data storage in whole mebibytes, truncating; used is computed
 * in bytes before the conversion.
 */
public class StorageUtils {
    public static int getTotalStorageMb() {
        return (int) ((DeviceUtils.getTotalAppDataStorage() / 1024) / 1024);
    }

    public static int getFreeDisk() {
        return (int) ((DeviceUtils.getFreeAppDataStorage() / 1024) / 1024);
    }

    public static int getUsedDisk() {
        long size = DeviceUtils.getTotalAppDataStorage() - DeviceUtils.getFreeAppDataStorage();
        return (int) ((size / 1024) / 1024);
    }
}

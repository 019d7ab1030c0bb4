/*
 * Reports memory figures in whole MiB: device total from ActivityManager or /proc/meminfo,
 * available memory from ActivityManager, used memory as their difference, and native heap size and
 * free space from Debug.
 */
package com.wellevia.dfga.sdk.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;

public class MemoryInfo {

    public static int getTotalMemoryMb(Context context) {
        long totalMemorySize = 0;
        // totalMem is in bytes. The fallback multiplies the first /proc/meminfo value by 1024 to
        // get bytes, and a read or parse failure leaves 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memInfo);
            totalMemorySize = memInfo.totalMem;
        } else {
            try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
                String totalMemory = reader.readLine().split("\\s+")[1];
                totalMemorySize = Integer.valueOf(totalMemory) * 1024;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Integer division truncates. For example, 4294967296 bytes gives 4096.
        return (int) (totalMemorySize / 1024 / 1024);
    }

    public static int getAvailableMemoryMb(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return (int) (info.availMem / 1024 / 1024);
    }

    public static int getUsedMemoryMb(Context context) {
        // Calls getMemoryInfo twice, once for each operand. For example, 4096 total minus 1500
        // available gives 2596.
        return getTotalMemoryMb(context) - getAvailableMemoryMb(context);
    }

    public static long getNativeHeapSizeMb() {
        // Converts bytes to MiB with truncation, so a heap one byte short of 50 MiB reports 49.
        return Debug.getNativeHeapSize() / 1024 / 1024;
    }

    public static long getNativeHeapFreeMb() {
        return Debug.getNativeHeapFreeSize() / 1024 / 1024;
    }

}

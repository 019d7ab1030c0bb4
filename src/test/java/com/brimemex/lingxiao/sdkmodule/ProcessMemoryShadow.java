/*
 * Answers getProcessMemoryInfo with one made-up Debug.MemoryInfo per requested pid, in the same
 * order, so code that reads process memory gets fixed numbers it can check.
 */
package com.brimemex.lingxiao.sdkmodule;

import android.app.ActivityManager;
import android.os.Debug;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

/** The device's answer to getProcessMemoryInfo, which Robolectric leaves to a system service it doesn't have. */
@Implements(ActivityManager.class)
public class ProcessMemoryShadow extends ShadowActivityManager {

    @Implementation
    protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
        Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
        for (int i = 0; i < pids.length; i++) {
            infos[i] = new Debug.MemoryInfo();
            // Varies with the pid's last three digits: pid 1234 gives 20234. The two dirty figures
            // are the same for every pid.
            infos[i].dalvikPss = 20000 + pids[i] % 1000;
            infos[i].dalvikPrivateDirty = 12000;
            infos[i].dalvikSharedDirty = 3000;
        }
        return infos;
    }
}

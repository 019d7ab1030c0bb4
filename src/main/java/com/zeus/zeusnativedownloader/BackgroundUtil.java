/*
 * Reports whether the app's own process is in the background. It asks the system ActivityManager
 * for the running processes and checks the importance of the one whose name equals the package
 * name. The context and ActivityManager are fetched on the first call and cached in static fields
 * for every later call.
 */
package com.zeus.zeusnativedownloader;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import com.zeus.androidkeepalive.KeepAliveManager;

import java.util.List;

public class BackgroundUtil
{
    /**
     * Taken from KeepAliveManager once and never refreshed after it is first non-null.
     */
    private static Activity _context = null;
    private static void GetContext()
    {
        if (_context == null)
            _context = KeepAliveManager.getInstance().getContext();
    }

    private static ActivityManager _activityManager = null;

    public static boolean IsBackGround()
    {
        GetContext();

        if (_activityManager == null)
        {
            _activityManager = ((ActivityManager) (_context.getSystemService(Context.ACTIVITY_SERVICE)));
        }
        // A null or empty process list, or no entry matching the package name, yields false, so
        // the app counts as in the foreground when the system gives no answer.
        final List<ActivityManager.RunningAppProcessInfo> processes = _activityManager.getRunningAppProcesses();
        if (processes == null || processes.size() <= 0)
        {
            return false;
        }
        final String packageName = _context.getPackageName();
        for (final ActivityManager.RunningAppProcessInfo appInfo : processes)
        {
            if (appInfo.processName.equals(packageName))
            {
                Log.i(packageName, "App importance =" + appInfo.importance + ",context.getClass().getName()=" + _context.getClass().getName());
                // Only the foreground importance counts as being in the foreground
                if (appInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                {
                    Log.i(packageName, "In Background" + appInfo.processName);
                    return true;
                }
                else
                {
                    Log.i(packageName, "In Foreground" + appInfo.processName);
                    return false;
                }
            }
        }
        return false;
    }
}

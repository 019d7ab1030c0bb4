/*
 * Keeps a background service running while the app is not in the foreground. TurnOn stores the
 * notification text, registers for activity lifecycle events and the one-pixel screen receiver.
 * Any activity stop that finds the app in the background then calls Open, which starts
 * MuteMusicService. An activity start in the foreground, or TurnOff, calls Close, which stops the
 * service and asks OnePixelManager to finish the one-pixel activity. _isOn says whether the
 * feature is enabled and _isOpen whether the service was started; Open needs on and not yet open,
 * so repeated stops start the service once.
 */
package com.zeus.androidkeepalive;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.List;

public class KeepAliveManager implements Application.ActivityLifecycleCallbacks {
    public static final String TAG = "KeepAliveManager";

    private static KeepAliveManager _instance;

    private static Object _lock = new Object();

    /**
     * Set by TurnOn and cleared by TurnOff; MuteMusicService reads it, including from a worker
     * thread in CheckOpen.
     */
    private volatile boolean _isOn = false;

    /**
     * True between Open and Close; MuteMusicService checks it together with _isOn to decide
     * whether to keep playing and whether to restart.
     */
    private volatile boolean _isOpen = false;

    private Activity _context;

    private String NotificationStr;

    private int _notificationSmallIcon = 0;
    /**
     * -1 marks a colour channel as unset; IsValidNotificationSmallIconColor rejects any channel
     * outside 0..255, so these defaults are never applied.
     */
    private int _notificationSmallIconColor = -1;
    private int _notificationSmallIconColor_r = -1;
    private int _notificationSmallIconColor_g = -1;
    private int _notificationSmallIconColor_b = -1;

    public static KeepAliveManager getInstance() {
        if (_instance == null) {
            synchronized (_lock) {
                if (_instance == null) {
                    _instance = new KeepAliveManager();
                }
            }
        }
        return _instance;
    }

    /**
     * 获取context
     */
    public Activity getContext() {
        // Reads the static currentActivity field of the Unity player class by reflection and
        // caches it. A missing class or field is printed and leaves the previous value, null on
        // first use.
        try {
            if (_context == null) {
                Class clazz = Class.forName("com.unity3d.player.UnityPlayer");
                Field field = clazz.getDeclaredField("currentActivity");
                _context = (Activity)field.get(clazz);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return _context;
    }

    /**
     * 启动保活功能
     */
    public void TurnOn(String notificationStr) {
        // Registration happens only on the first call; a repeated call while already on keeps the
        // old notification text.
        if (!this._isOn) {
            NotificationStr = notificationStr;
            this._isOn = true;
            getContext().getApplication().registerActivityLifecycleCallbacks(this);
            // 注册一像素广播
            OnePixelManager.getInstance().registerOnePixelReceiver(getContext());
        }
        // 已在后台则立即开始保活
        if (IsBackGround(false)) {
            // The app may already be in the background with no later onActivityStopped to trigger
            // Open, so Open is called directly; an undetermined state counts as foreground here.
            Open();
        }
    }

    /**
     * 关闭保活功能
     */
    public void TurnOff() {
        if (this._isOn) {
            this._isOn = false;
            getContext().getApplication().unregisterActivityLifecycleCallbacks(this);
            // 移除一像素广播
            OnePixelManager.getInstance().unregisterOnePixelReceiver(getContext());
        }
        // Close sits outside the guard, so TurnOff stops a started service even if the feature was
        // already off.
        Close();
    }

    public boolean IsOn() {
        return this._isOn;
    }

    public boolean IsOpen() {
        return this._isOpen;
    }

    /**
     * 开始保活
     */
    private void Open() {
        if (this._isOn && !this._isOpen) {
            Log.i(TAG,"Open");
            this._isOpen = true;
            Intent intent = new Intent(getContext(), MuteMusicService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().startForegroundService(intent);
            } else {
                getContext().startService(intent);
            }
        }
    }

    /**
     * 关闭保活
     */
    private void Close() {
        if (this._isOpen) {
            Log.i(TAG,"Close");
            this._isOpen = false;
            TryCloseMuteMusicService();
            // 关闭一像素保活
            OnePixelManager.getInstance().finishOnePixelActivity();
        }
    }

    /**
     * 尝试关闭服务
     */
    public void TryCloseMuteMusicService() {
        try {
            // Stops the service only when it has recorded itself as Running; any exception is
            // printed and swallowed.
            if (MuteMusicService.CurServiceStatus.get() == MuteMusicService.Status.Running) {
                Intent intent = new Intent(getContext(), MuteMusicService.class);
                getContext().stopService(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String GetNotificationStr(){
        return NotificationStr;
    }

    /**
     * Resolves the icon by name and type in this app's package, giving 0 if it is not found. The
     * colour is stored both packed and as separate channels, and the channels are what the
     * validity check tests. Example: 255, 128, 0 packs to 0xFFFF8000.
     */
    public void SetNotificationSmallIcon(String name, String defType, int iconColorR, int iconColorG, int iconColorB) {
        _notificationSmallIcon = MuteMusicService.getResourceId(getContext(), name, defType, getContext().getPackageName());
        _notificationSmallIconColor = Color.rgb(iconColorR, iconColorG, iconColorB);
        _notificationSmallIconColor_r = iconColorR;
        _notificationSmallIconColor_g = iconColorG;
        _notificationSmallIconColor_b = iconColorB;
    }

    public int GetNotificationSmallIcon() {
        return _notificationSmallIcon;
    }

    public boolean IsValidNotificationSmallIconColor() {
        return _notificationSmallIconColor_r >= 0 && _notificationSmallIconColor_r <= 255
            && _notificationSmallIconColor_g >= 0 && _notificationSmallIconColor_g <= 255
            && _notificationSmallIconColor_b >= 0 && _notificationSmallIconColor_b <= 255;
    }

    public int GetNotificationSmallIconColor() {
        return _notificationSmallIconColor;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Any activity start while the process is in the foreground closes keep-alive; an
        // undetermined state counts as foreground, so Close still runs.
        if (!IsBackGround(false)) {
            Log.i(TAG,"app foreground");
            Close();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Checked on every activity stop; when the state cannot be determined it defaults to
        // background, so keep-alive still opens.
        if (IsBackGround(true)) {
            Log.i(TAG,"app background");
            Open();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * 程序是否在后台运行，无法判断时返回 defaultFlag
     */
    public boolean IsBackGround(boolean defaultFlag) {
        // Finds this package's process among the running processes and reports background for any
        // importance other than IMPORTANCE_FOREGROUND. If the service, the list or a matching
        // process is missing, defaultFlag is returned.
        ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager != null) {
            List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
            if (appProcesses != null) {
                String packageName = getContext().getPackageName();
                if (appProcesses.size() > 0) {
                    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                        if (appProcess.processName.equals(packageName)) {
                            if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                                // 处于后台
                                return true;
                            } else {
                                // 处于前台
                                return false;
                            }
                        }
                    }
                }
            }
        }
        return defaultFlag;
    }
}

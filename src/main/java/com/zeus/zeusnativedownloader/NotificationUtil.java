/*
 * Posts download notifications for the app, both plain one-off messages and progress bars. Both
 * kinds are built by one shared builder that sets the tap action, channel, small icon and optional
 * tint. The class also reports whether notifications are permitted, opens the system notification
 * settings and reads the app label. The context, NotificationManager and channel are created
 * lazily and cached in static fields. getBuilder reads the icon and colour fields on each call, so
 * SetNotificationSmallIcon affects only notifications built after it runs.
 */
package com.zeus.zeusnativedownloader;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.zeus.androidkeepalive.KeepAliveManager;
import com.zeus.androidkeepalive.MuteMusicService;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NotificationUtil
{
    /**
     * max, progress and indeterminate go straight to setProgress. Negative ids pass unchanged,
     * while id 0 posts as -100 and id 5 as -105, so reposting the same id replaces that one bar.
     */
    public static void ShowProgressNotification(int id,String title, String text, int max, int progress, boolean indeterminate)
    {
        Notification.Builder b = getBuilder(title, text);
        b.setProgress(max, progress, indeterminate);
        // Map non-negative ids below -100 so they don't collide with plain notification ids
        if (id >= 0)
        {
            id = -100 - id;
        }
        getNotificationManager().notify(id, b.build());
    }

    private static String _channelId = "ZeusAndroidHttpDownloader";
    private static boolean _createdChannel = false;
    private static Activity _context = null;
    
    /**
     * Next id for plain notifications. It starts at 100 and counts up, which keeps it apart from
     * progress ids, since those are -100 or below for non-negative inputs.
     */
    private static int _id = 100;
    private static NotificationManager _mgr = null;
    
    private static Activity getContext()
    {
        if (_context == null)
            _context = KeepAliveManager.getInstance().getContext();
        return _context;
    }
    
    private static NotificationManager getNotificationManager()
    {
        if (_mgr == null)
        {
            _mgr = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return _mgr;
    }

    /**
     * The tap action opens the app's launch activity through an immutable PendingIntent. On API 26
     * and up, a high-importance channel is created once, guarded by _createdChannel, before the
     * builder uses its id.
     */
    private static Notification.Builder getBuilder(String title, String text)
    {
        Intent notificationIntent = getContext().getPackageManager().getLaunchIntentForPackage(getContext().getPackageName());
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = null;
        if (Build.VERSION.SDK_INT >= 26)
        {
            if (!_createdChannel)
            {
                _createdChannel = true;
                NotificationChannel c = new NotificationChannel(_channelId, "Download", NotificationManager.IMPORTANCE_HIGH);
                getNotificationManager().createNotificationChannel(c);
            }
            builder = new Notification.Builder(getContext(), _channelId);
        }
        else
        {
            builder = new Notification.Builder(getContext());
        }
        builder.setContentTitle(title);
        if (text != null && !text.equals("")) 
        {
            builder.setContentText(text);
        }
        builder.setContentIntent(pendingIntent);
        // The small icon lookup falls through four sources until one is non-zero: the icon set by
        // SetNotificationSmallIcon, the application's manifest icon, mipmap app_icon, then mipmap
        // ic_launcher. If all of them give 0, the error is logged and 0 is still passed on.
        int id = _notificationSmallIcon;
        if (id == 0)
        {
            try
            {
                id = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), 0).icon;
            }
            catch (Exception e) {e.printStackTrace();}
        }
        if (id == 0)
        {
            id = MuteMusicService.getResourceId(getContext(), "app_icon", "mipmap", getContext().getPackageName());
        }
        if (id == 0)
        {
            id = MuteMusicService.getResourceId(getContext(), "ic_launcher", "mipmap", getContext().getPackageName());
        }
        if (id == 0)
        {
            Log.e("Zeus","[DownloadHelper] icon id is zero");
        }
        builder.setSmallIcon(id);
        // The tint is applied only after SetNotificationSmallIcon has stored r, g and b each
        // within 0..255; the -1 defaults keep it off.
        if (Build.VERSION.SDK_INT >= 21 && IsValidNotificationSmallIconColor())
        {
            builder.setColor(_notificationSmallIconColor);
        }
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setAutoCancel(true);
        return builder;
    }

    public static void ShowNotification(String title)
    {
        ShowNotification(title, null);
    }

    public static void ShowNotification(String title, String text)
    {
        if(text != null)
        {
            Log.i("Zeus", "[DownloadHelper] ShowNotification: title=" + title + " desc=" + text);
        }
        else 
        {
            Log.i("Zeus", "[DownloadHelper] ShowNotification:" + title);
        }
        Notification.Builder b = getBuilder(title, text);
        getNotificationManager().notify(_id, b.build());
        // Each plain notification gets a fresh id, so earlier ones stay visible instead of being
        // replaced. When the counter reaches Integer.MAX_VALUE it restarts at 100, so that value
        // itself is never used.
        _id++;
        if (_id >= Integer.MAX_VALUE)
        {
            _id = 100;
        }
    }

    /**
     * Returns the label the package manager shows for the app, or null if reading it throws
     * anything.
     */
    public static String getAppName()
    {
        try
        {
            PackageManager pm = getContext().getPackageManager();
            ApplicationInfo info = getContext().getApplicationInfo();
            return String.valueOf(pm.getApplicationLabel(info));
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        return null;
    }
    
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    /**
     * On API 24 and up, the NotificationManager answers directly. On API 19 to 23, checkOpNoThrow
     * is called through reflection and its result for this uid and package is compared with
     * MODE_ALLOWED; any reflection failure counts as allowed. Below API 19 the result stays true.
     */
    public static boolean IsNotificationAllow()
    {
        boolean ret = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) 
        {
            return getNotificationManager().areNotificationsEnabled();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) 
        {
            AppOpsManager manager = (AppOpsManager) getContext().getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = getContext().getApplicationInfo();
            String pkg = getContext().getApplicationContext().getPackageName();
            int uid = appInfo.uid;
            
            Class appOpsClass = null;
            try 
            {
                // Query the post-notification app op through reflection
                appOpsClass = Class.forName(AppOpsManager.class.getName());
                
                Method checkOpNoThrowMethod = appOpsClass.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION);

                // The op code is a static field, so the object passed to get is ignored.
                int value = (int) opPostNotificationValue.get(Integer.class);
                ret = ((int) checkOpNoThrowMethod.invoke(manager, value, uid, pkg) == AppOpsManager.MODE_ALLOWED);
            } 
            catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException e) 
            {
                return true;
            }
        }
        return ret;
    }
    
    /**
     * API 26 and up pass the package through the EXTRA_APP_PACKAGE extra. API 21 to 25 use the
     * app_package and app_uid extras with the same action. Older releases open the app details
     * page instead.
     */
    public static void GoToNotificationSetting()
    {
        Intent intent = new Intent();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
        {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getContext().getPackageName());
            intent.putExtra("app_uid", getContext().getApplicationInfo().uid);
        } 
        else 
        {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getContext().getPackageName(), null));
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
    }
    
    private static int _notificationSmallIcon = 0;
    private static int _notificationSmallIconColor = -1;
    private static int _notificationSmallIconColor_r = -1;
    private static int _notificationSmallIconColor_g = -1;
    private static int _notificationSmallIconColor_b = -1;
    /**
     * Resolves the icon by resource name and type in the app's package, and stores both the packed
     * colour and its raw components. IsValidNotificationSmallIconColor checks the components, not
     * the packed value, to decide whether the tint is used; a resolved id of 0 makes getBuilder
     * fall back to other icons.
     */
    public static void SetNotificationSmallIcon(String name, String type, int r, int g, int b)
    {
        _notificationSmallIcon = MuteMusicService.getResourceId(getContext(), name, type, getContext().getPackageName());
        _notificationSmallIconColor = Color.rgb(r,g,b);
        _notificationSmallIconColor_r = r;
        _notificationSmallIconColor_g = g;
        _notificationSmallIconColor_b = b;
    }
    
    public static boolean IsValidNotificationSmallIconColor()
    {
        if (_notificationSmallIconColor_r < 0 || _notificationSmallIconColor_r > 255
            || _notificationSmallIconColor_g < 0 || _notificationSmallIconColor_g > 255
            || _notificationSmallIconColor_b < 0 || _notificationSmallIconColor_b > 255)
        {
            return false;
        }
        else
        {
            return true;
        }
        
    }

}

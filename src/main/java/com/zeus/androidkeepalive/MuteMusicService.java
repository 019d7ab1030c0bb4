/*
 * Foreground service that keeps a looping silent track playing while KeepAliveManager has
 * keep-alive both on and open. Each creation and each start posts a foreground notification built
 * from the manager's text, icon and colour settings. onStartCommand then marks the shared status
 * Running and either starts playback or, if the manager is no longer on and open, stops the
 * service from a worker thread. onDestroy releases the player, resets the status, and starts the
 * service again while the manager is still on, open and in the background. The static helpers
 * resolve resource ids and the app label for both classes.
 */
package com.zeus.androidkeepalive;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicInteger;

public class MuteMusicService extends Service {
    private static final String TAG = "KeepAliveManager";
    /**
     * Shared with KeepAliveManager, which stops the service only when this reads Running; set in
     * onStartCommand and reset in onDestroy.
     */
    public static AtomicInteger CurServiceStatus = new AtomicInteger(Status.None);
    private MediaPlayer _mediaPlayer;
    private Activity _context;
    private static boolean _createdChannel=false;

    public class Status {
        public static final int None = 0;
        public static final int Running = 1;
    }

    /**
     * Same reflective lookup as in KeepAliveManager, but cached per service instance; it returns
     * null if the Unity player class or field is absent.
     */
    private Activity getContext() {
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

    @Override
    public void onCreate() {
        super.onCreate();

        int vernum=Build.VERSION.SDK_INT;
        Log.i(TAG,TAG+"---->start service,build version：" + vernum);
        createNotificationAndStartForeground();
    }

    private void createNotificationAndStartForeground(){
        try {
            int vernum=Build.VERSION.SDK_INT;
            // Three tiers: API 26 and above builds a channel notification, API 18 to 25 posts a
            // blank notification and starts the inner service, and older versions post a blank
            // notification only. Any exception is printed and swallowed.
            if (vernum >= Build.VERSION_CODES.O) {
                //创建通知点击时发送的广播 PendingIntent
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, MuteMusicServiceNotificationReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // The icon lookup falls through four sources until one is non-zero: the manager's
                // configured icon, the application icon, mipmap app_icon, then mipmap ic_launcher.
                // If all give 0, an error is only logged.
                int appIcon = KeepAliveManager.getInstance().GetNotificationSmallIcon();
                if (appIcon == 0) {
                    try {
                        appIcon = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), 0).icon;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (appIcon == 0 ) {
                    appIcon = getResourceId(this, "app_icon", "mipmap", getPackageName()); // unity该处指定的 图标
                }

                if(appIcon == 0) {
                    //此时应该自己获取一下图标
                    appIcon = getResourceId(this, "ic_launcher", "mipmap", getPackageName());
                }
                if( appIcon == 0){
                    Log.e("Unity","[KeepAlive] icon id is zero");
                }
                Notification.Builder builder;

                if (vernum >= Build.VERSION_CODES.O) {
                    // Only the first notification in the process registers the channel; later
                    // builds reuse the same channel id.
                    if(_createdChannel == false) {
                        _createdChannel = true;
                        //8.0新特性
                        String CHANNEL_ONE_ID = "UnityAndroidKeepAlive";
                        String CHANNEL_ONE_NAME = "KeepAppAlive";
                        NotificationChannel channel;
                        channel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
                        NotificationManager manager =
                                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        manager.createNotificationChannel(channel);
                    }

                    builder = new Notification.Builder(this,"UnityAndroidKeepAlive");
                }else{
                    builder = new Notification.Builder(this);
                }

                String notificationStr = KeepAliveManager.getInstance().GetNotificationStr();
                // Null or empty text falls back to the app label, which is itself null if that
                // lookup fails.
                if(notificationStr == null || notificationStr.length() == 0) {
                    notificationStr = getAppName(this);
                }

                builder.setSmallIcon(appIcon)
                        .setWhen(System.currentTimeMillis())
                        .setTicker("KeepAppAlive")
                        .setContentTitle(notificationStr)
                        .setOngoing(true)
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

                // 设置通知栏小图标背景色
                if (KeepAliveManager.getInstance().IsValidNotificationSmallIconColor()) {
                    // The colour is applied only when all three stored channels are in 0..255, so
                    // the unset -1 defaults leave the system colour in place.
                    builder.setColor(KeepAliveManager.getInstance().GetNotificationSmallIconColor());
                }

                // The same notification id is used in all three branches, so each call replaces
                // one notification rather than adding another.
                startForeground(100000, builder.build());
            }else if(vernum >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                startForeground(100000, new Notification());
                // The inner service posts a blank foreground notification with the same id and
                // stops itself at once.
                startService(new Intent(this, InnnerService.class));
            }else{
                startForeground(100000, new Notification());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationAndStartForeground();
        // Marked Running before the check, so TryCloseMuteMusicService on CheckOpen's thread sees
        // it and actually stops the service.
        CurServiceStatus.set(Status.Running);
        if (CheckOpen()) {
            // 播放静音音乐
            playMusicInThread();
        }
        return START_STICKY;
    }

    /**
     * 检查管理器是否开启保活，如果没开启，关闭服务
     */
    private boolean CheckOpen() {
        // Returns true only when the manager is both on and open; otherwise it stops the service
        // on a new thread and returns false. If reading the manager throws, it returns true and
        // playback goes ahead.
        try {
            if (KeepAliveManager.getInstance().IsOn() && KeepAliveManager.getInstance().IsOpen()) {
                return true;
            } else {
                // 关闭服务
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A non-null Unity activity means the manager can stop the service through
                        // its own context; a recreated process without that activity makes the
                        // service stop itself.
                        if (KeepAliveManager.getInstance().getContext() != null) {
                            KeepAliveManager.getInstance().TryCloseMuteMusicService();
                        } else {
                            stopSelf(); // 进程重启后没有游戏Activity，自行关闭
                        }
                    }
                }).start();
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 在线程中播放音乐
     */
    private void playMusicInThread() {
        // The player is created once per service instance and set to loop. Start is sent to a new
        // thread only when the player is not already playing, and startPlayMusic checks again
        // before starting.
        try {
            if (_mediaPlayer == null) {
                _mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.silence);
                _mediaPlayer.setLooping(true);   //循环播放
            }
            if (_mediaPlayer != null && !_mediaPlayer.isPlaying()) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        startPlayMusic();
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 开始播放音乐
     */
    private void startPlayMusic() {
        if (_mediaPlayer != null && !_mediaPlayer.isPlaying()) {
            Log.i(TAG,"start play music");
            _mediaPlayer.start();
        }
    }

    /**
     * 停止播放音乐
     */
    private void stopPlayMusic() {
        if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
            Log.i(TAG,"stop play music");
            _mediaPlayer.stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPlayMusic();
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        Log.i(TAG,TAG+"---->stop service");
        // The status returns to None after cleanup, so TryCloseMuteMusicService will not try to
        // stop a destroyed service.
        CurServiceStatus.set(Status.None);

        // 服务被销毁自动重启
        if (KeepAliveManager.getInstance().IsOn() && KeepAliveManager.getInstance().IsOpen() && KeepAliveManager.getInstance().IsBackGround(false)) {
            // Restarts only while keep-alive is still wanted: the manager is on and open and the
            // app is in the background. An undetermined state counts as foreground, so there is no
            // restart.
            Log.i(TAG,TAG+"---->restart service");
            Intent intent = new Intent(getApplicationContext(), MuteMusicService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Started only on API 18 to 25; in onCreate it goes foreground with the shared notification id
     * and then stops itself immediately.
     */
    public static class InnnerService extends Service {
        @Override
        public void onCreate() {
            super.onCreate();
            startForeground(100000, new Notification());
            stopSelf();
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /* 获取资源ID */
    public static int getResourceId(Context context, String name, String defType, String defPackage) {
        // Looks the name up in the given package's resources; it returns 0 if the identifier is
        // unknown or the package cannot be found.
        PackageManager packageManager = context.getPackageManager();
        try {
            Resources resources = packageManager.getResourcesForApplication(defPackage);
            return resources.getIdentifier(name, defType, defPackage);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 获取APP 名字
     */
    public static String getAppName(Context context) {
        // Reads the label string resource through this context's resources; any failure, including
        // a label with no resource id, is printed and yields null.
        String appName = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appName = context.getResources().getString(packageInfo.applicationInfo.labelRes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appName;
    }
}

/*
 * Exercises KeepAliveManager with a game activity. After TurnOn, the activity stopping while the
 * process is in the background starts MuteMusicService, a foreground service with an ongoing
 * notification that plays a raw sound. While that is open, screen-off broadcasts start
 * OnePixelActivity and screen-on closes it. A return to the foreground stops the service and
 * closes the pixel activity. The manager reads process importance through ActivityManager, so
 * setImportance must come before each lifecycle change. Singletons and the service status are
 * static, and setUp resets them.
 */
package com.zeus.androidkeepalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveManagerTest {
    private Application app;
    private ActivityController<UnityPlayerActivity> game;

    @Before
    public void setUp() throws Exception {
        // Nulls the static _instance of both singletons by reflection, so getInstance builds fresh
        // ones bound to this test's Application.
        for (Class<?> c : new Class<?>[]{KeepAliveManager.class, OnePixelManager.class}) {
            Field f = c.getDeclaredField("_instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // The status lives in a static field, so a previous test's Running would otherwise remain.
        MuteMusicService.CurServiceStatus.set(MuteMusicService.Status.None);
        app = RuntimeEnvironment.getApplication();
        // The game activity is created and resumed, which is the state the manager watches for
        // changes.
        game = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
    }

    @Test
    public void keepsAliveInBackgroundWithOnePixelOnScreenOffAndClosesAllOnReturn() throws Exception {
        // TurnOn sets the notification title and switches the manager on, but nothing opens until
        // the app goes to the background.
        KeepAliveManager.getInstance().TurnOn("Game keeps running");
        assertTrue(KeepAliveManager.getInstance().IsOn());
        assertFalse(KeepAliveManager.getInstance().IsOpen());

        // the game goes to the background: a foreground service with a notification
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        // Importance is set to CACHED before pause and stop, so the manager sees the process as in
        // the background when the activity stops.
        game.pause().stop();
        assertTrue(KeepAliveManager.getInstance().IsOpen());
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(MuteMusicService.class.getName(), started.getComponent().getClassName());
        // ShadowMediaPlayer errors on a data source it has no media info for, so the raw
        // resource's URI gets a 500 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.silence),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        // The service is built from the recorded intent, and startCommand(0, 1) passes flags 0 and
        // start id 1.
        ServiceController<MuteMusicService> service = Robolectric.buildService(MuteMusicService.class, started).create().startCommand(0, 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Game keeps running", shadowOf(n).getContentTitle());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The small icon is the app's launcher mipmap.
        assertEquals(com.brimemex.lingxiao.R.mipmap.app_icon, n.getSmallIcon().getResId());
        // a tap on the notification brings the app back
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // A tap on the notification goes to the receiver, which starts the app's launch activity.
        assertEquals(MuteMusicServiceNotificationReceiver.class.getName(), tap.getComponent().getClassName());
        new MuteMusicServiceNotificationReceiver().onReceive(app, tap);
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(),
                shadowOf(app).getNextStartedActivity().getComponent());
        assertEquals(MuteMusicService.Status.Running, MuteMusicService.CurServiceStatus.get());
        // isPlaying is polled for up to 5 s, because playback may begin only after an asynchronous
        // prepare.
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "_mediaPlayer");
        for (long end = System.currentTimeMillis() + 5000; !player.isPlaying() && System.currentTimeMillis() < end; ) Thread.yield();
        assertTrue(player.isPlaying());
        // The raw resource begins with the RIFF header of a WAV file.
        byte[] head = new byte[4];
        app.getResources().openRawResource(R.raw.silence).read(head);
        assertEquals("RIFF", new String(head, "US-ASCII"));

        // screen off: the one-pixel activity; screen on: it is closed
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(app.getMainLooper()).idle();
        Intent pixelIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(OnePixelActivity.class.getName(), pixelIntent.getComponent().getClassName());
        OnePixelActivity pixel = Robolectric.buildActivity(OnePixelActivity.class, pixelIntent).setup().get();
        // The pixel activity's window is 1 pixel wide.
        assertEquals(1, pixel.getWindow().getAttributes().width);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(app.getMainLooper()).idle();
        assertTrue(pixel.isFinishing());

        // A second screen-off leaves a pixel activity open, so the return to the foreground has
        // one to close.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(app.getMainLooper()).idle();
        pixel = Robolectric.buildActivity(OnePixelActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

        // back to the foreground: service stopped, one-pixel activity closed
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // With FOREGROUND importance, restarting the game closes keep-alive: the service is
        // stopped and the pixel activity finishes.
        game.start();
        assertFalse(KeepAliveManager.getInstance().IsOpen());
        assertEquals(MuteMusicService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(pixel.isFinishing());
        // Destroying the service does not start it again.
        service.destroy();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceStartedWhileKeepAliveIsClosedStopsItselfAndTurnOffStopsScreenWatch() throws Exception {
        // A service started while keep-alive is not open stops itself; the stop may come off the
        // main thread, so it is polled for up to 5 s.
        Robolectric.buildService(MuteMusicService.class).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 5000;
        Intent stopped;
        while ((stopped = shadowOf(app).getNextStoppedService()) == null && System.currentTimeMillis() < end) Thread.sleep(5);
        assertEquals(MuteMusicService.class.getName(), stopped.getComponent().getClassName());

        // TurnOn(null) followed by TurnOff removes the screen watch, so screen-off starts nothing.
        KeepAliveManager.getInstance().TurnOn(null);
        KeepAliveManager.getInstance().TurnOff();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(app.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void innerServiceCanBeCreatedByTheSystem() {
        // InnnerService can be built with no intent and stops itself right after create.
        Service inner = Robolectric.buildService(MuteMusicService.InnnerService.class).create().get();
        assertTrue(shadowOf(inner).isStoppedBySelf());
    }

    /**
     * Makes ActivityManager report this package as its only running process, with the given
     * importance.
     */
    private void setImportance(int importance) {
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName();
        info.importance = importance;
        shadowOf(am).setProcesses(Collections.singletonList(info));
    }
}

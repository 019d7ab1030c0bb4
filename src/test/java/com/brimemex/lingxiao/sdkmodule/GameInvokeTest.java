/*
 * Calls Base module methods through Game.invoke on Robolectric and checks the return values and
 * the messages sent back. Device facts come back as strings. Reports arrive as game messages read
 * with Game.last: phone info, memory, battery, display modes, trim memory and the back key.
 * ReStart runs inside ExitTrap so its exit becomes a status, and the restart alarm is checked
 * afterwards.
 */
package com.brimemex.lingxiao.sdkmodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.brimemex.lingxiao.MainActivity;
import com.brimemex.lingxiao.launch.ExitTrap;
import com.brimemex.lingxiao.launch.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;

/**
 * The game's calls through MainActivity.Invoke to the Base module, and what comes back to the game.
 */
@RunWith(RobolectricTestRunner.class)
public class GameInvokeTest {

    @Test
    @Config(shadows = ProcessMemoryShadow.class)
    public void deviceFactsAndReports() {
        Game game = Game.start();
        // The SDK level of this Robolectric run, returned as a string.
        assertEquals("35", game.invoke("GetAndroidVersion", ""));
        assertEquals("com.brimemex.lingxiao", game.invoke("GetPacketName", ""));
        assertEquals("true", game.invoke("CheckPackage", "{\"packageName\":\"com.brimemex.lingxiao\"}"));
        assertEquals("false", game.invoke("CheckPackage", "{\"packageName\":\"no.such.app\"}"));
        // The Robolectric device counts as an emulator.
        assertEquals("true", game.invoke("IsSimulator", ""));

        // The call itself returns "", and the data arrives as a syncPhoneInfo message.
        assertEquals("", game.invoke("SyncPhoneInfoToUnity", ""));
        JSONObject phone = JSON.parseObject(game.last("syncPhoneInfo"));
        // The 3 GB from Game.deviceMemory, as 3 × 1024 = 3072 MB.
        assertEquals("3072", phone.getString("ram"));
        assertEquals(android.os.Build.MODEL, phone.getString("deviceModel"));

        game.invoke("SyncMemory", "");
        JSONObject memory = JSON.parseObject(game.last("memory"));
        // These figures depend on ProcessMemoryShadow, installed by the @Config above.
        assertEquals(12000, memory.getIntValue("USS"));
        assertEquals(3000, memory.getIntValue("RSS"));
        // PSS is only checked against a lower bound.
        assertTrue(memory.getIntValue("PSS") >= 20000);
    }

    @Test
    public void batteryReportedOnChangesOfThreePoints() {
        Game game = Game.start();
        game.invoke("RegisterBattery", "");
        // Only moves of three points or more are sent: 80 is first, 79 and 78 stay within two of
        // 80, 77 is three below, the repeated 77 changes nothing, and 90 is 13 above, giving "80
        // 77 90 ".
        int[] levels = {80, 79, 78, 77, 77, 90};
        for (int level : levels) {
            // A sticky ACTION_BATTERY_CHANGED with level out of scale 100, delivered to the
            // receiver that RegisterBattery set up once the looper idles.
            game.activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", 100));
            ShadowLooper.idleMainLooper();
        }
        StringBuilder sent = new StringBuilder();
        for (String message : game.messages) {
            if (message.startsWith("battery ")) {
                // 8 is the length of "battery " before the JSON.
                sent.append(JSON.parseObject(message.substring(8)).getString("battery")).append(' ');
            }
        }
        assertEquals("80 77 90 ", sent.toString());
    }

    @Test
    @Config(qualifiers = "w1080dp-h2400dp-mdpi")
    public void displayModesAndFps() {
        // Two modes of the same size that differ only in refresh rate, so the FPS request can
        // match only by rate.
        Display.Mode[] modes = {
                ShadowDisplayManager.ModeBuilder.modeBuilder(1).setWidth(1080).setHeight(2400).setRefreshRate(60f).build(),
                ShadowDisplayManager.ModeBuilder.modeBuilder(2).setWidth(1080).setHeight(2400).setRefreshRate(90f).build()};
        ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, modes);
        Game game = Game.start();
        game.invoke("GetDeviceDisplayModels", "");
        assertEquals("id:1,width:1080,height:2400,fps:60.0;id:2,width:1080,height:2400,fps:90.0",
                JSON.parseObject(game.last("GetDeviceDisplayModels")).getString("models"));
        game.invoke("SetDeviceFPS", "{\"fpsvalue\":90}");
        ShadowLooper.idleMainLooper();
        // A request for 90 fps selects mode 2, whose id goes into the window's
        // preferredDisplayModeId after the looper runs.
        assertEquals(2, game.activity.getWindow().getAttributes().preferredDisplayModeId);
    }

    @Test
    public void systemCallbacksReachTheGame() {
        Game game = Game.start();
        game.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        // TRIM_MEMORY_BACKGROUND is not forwarded, while TRIM_MEMORY_RUNNING_LOW (value 10) is.
        assertNull(game.last("onTrimMemory"));
        game.activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals("{\"level\":10}", game.last("onTrimMemory"));
        game.activity.onLowMemory();
        assertEquals("", game.last("onLowMemory"));
        // Back is consumed (true) and sent with an empty message; volume up is not consumed
        // (false).
        assertTrue(game.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("", game.last("keycodeBack"));
        assertFalse(game.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }

    @Test
    public void restartSchedulesTheGameThenExits() {
        final Game game = Game.start();
        int status = ExitTrap.run(new Runnable() {
            @Override
            public void run() {
                game.invoke("ReStart", "");
            }
        });
        // Status 0 after ReStart has set the alarm.
        assertEquals(0, status);
        AlarmManager alarmManager = (AlarmManager) game.activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarmManager).getNextScheduledAlarm();
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart PendingIntent must be created immutable.
        assertTrue(shadowOf(alarm.operation).isImmutable());
    }
}

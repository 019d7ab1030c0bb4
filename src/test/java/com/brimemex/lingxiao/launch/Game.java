/*
 * Starts MainActivity under Robolectric as the game would. It gives the device 3 GB of RAM,
 * installs itself as UnityPlayer.gamePart and builds the activity. Every message the app sends
 * lands in messages as "method message". invoke calls MainActivity.Invoke with a fixed third
 * argument "1", and last reads the newest entry of one event.
 */
package com.brimemex.lingxiao.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;

import com.brimemex.lingxiao.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the game's part: starts MainActivity on a device with 3 GB of RAM, calls Invoke, and keeps every message the
 * app sends to the game ("method message").
 */
public class Game implements UnityPlayer.GamePart {

    public final List<String> messages = new ArrayList<>();
    public ActivityController<MainActivity> controller;
    public MainActivity activity;

    public static void deviceMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 3 × 1024³ bytes, which the phone info later reports as 3072 (MB).
        memoryInfo.totalMem = 3L * 1024 * 1024 * 1024;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(memoryInfo);
    }

    public static Game start() {
        // Memory and gamePart are set before setup because MainActivity checks RAM and can send
        // messages while it is being created.
        deviceMemory();
        Game game = new Game();
        UnityPlayer.gamePart = game;
        game.controller = Robolectric.buildActivity(MainActivity.class).setup();
        game.activity = game.controller.get();
        return game;
    }

    @Override
    public void onMessage(String gameObject, String methodName, String message) {
        messages.add(methodName + " " + message);
    }

    public String invoke(String method, String json) {
        return activity.Invoke(method, json, "1");
    }

    /** The last message of that event, null when none came. */
    public String last(String event) {
        // Scans backwards so the newest message of the event wins.
        for (int i = messages.size() - 1; i >= 0; i--) {
            if (messages.get(i).startsWith(event + " ")) {
                // Cuts off the event name and its space; with event "battery", the message
                // "battery {...}" yields the text from index 8.
                return messages.get(i).substring(event.length() + 1);
            }
        }
        return null;
    }
}

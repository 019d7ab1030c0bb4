package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's player (the game engine is not rebuilt here). It keeps the activity that hosts the game and hands
 * every message the app sends to the game to whoever plays the game's part (a test or the start command).
 */
public class UnityPlayer {

    /** Whoever plays the game's part: receives what the app sends with UnitySendMessage. */
    public interface GamePart {
        void onMessage(String gameObject, String methodName, String message);
    }

    public static Activity currentActivity;

    public static volatile GamePart gamePart;

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        GamePart part = gamePart;
        if (part != null) {
            part.onMessage(gameObject, methodName, message);
        }
    }
}

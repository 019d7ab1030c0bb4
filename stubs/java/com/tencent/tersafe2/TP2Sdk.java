package com.tencent.tersafe2;

import android.util.Base64;

import com.tencent.tp.TssInfoPublisher;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Tencent ACE's SDK entry (the anti-cheat engine and its native libraries are not available here). It
 * keeps what the app tells it (game id and key, the logged-in user, foreground state), and decodes the findings
 * that TssInfoPublisher hands to the registered receiver ("-1" for data that is not the engine's).
 */
public class TP2Sdk {

    private static TssInfoPublisher.TssInfoReceiver receiver;
    public static volatile int gameId;
    public static volatile String gameKey;
    public static volatile String loginInfo;
    public static volatile boolean foreground;

    public static void registTssInfoReceiver(TssInfoPublisher.TssInfoReceiver tssInfoReceiver) {
        receiver = tssInfoReceiver;
    }

    public static int initEx(int id, String key) {
        gameId = id;
        gameKey = key;
        return 0;
    }

    public static int onUserLogin(int accountType, int worldId, String openId, String roleId) {
        loginInfo = accountType + "|" + worldId + "|" + openId + "|" + roleId;
        return 0;
    }

    public static int onAppResume() {
        foreground = true;
        return 0;
    }

    public static int onAppPause() {
        foreground = false;
        return 0;
    }

    public static String decTssInfo(String data) {
        try {
            return new String(Base64.decode(data, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "-1";
        }
    }

    public static TssInfoPublisher.TssInfoReceiver receiver() {
        return receiver;
    }

    public static boolean isInitialized() {
        return gameKey != null;
    }
}

/*
 * Singleton that posts each event to /analytics on OneSDKRequest.EXECUTOR. The parameters are
 * built on the caller's thread from OneSDKCoreManager's app, channel, device and login state.
 * Listeners from addOnInitListener are queued until a startSDK post returns code 0. onStarted then
 * sets the shared started flag and drains the queue under the same lock, and later registrations
 * run at once on the caller's thread. Failures are only logged.
 */
package com.brimemex.onesdk.analytics;

import com.brimemex.onesdk.onesdkcore.framework.OneSDKCoreManager;
import com.brimemex.onesdk.onesdkcore.net.OneSDKRequest;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * OneSDK's own events, sent to the OneSDK server (path /analytics) with the app, channel, device and user. Analytics
 * counts as started once the server has taken the start event; then the init listeners are told, once each.
 */
public final class InnerAnalyticsAPI {
    private static final InnerAnalyticsAPI INSTANCE = new InnerAnalyticsAPI();
    /**
     * Its own monitor guards both this list and started.
     */
    private static final List<OnInitListener> initListeners = new ArrayList<>();
    /**
     * Read and written only inside synchronized(initListeners), so the lock gives visibility
     * without volatile.
     */
    private static boolean started;

    public interface OnInitListener {
        void onInit();
    }

    private InnerAnalyticsAPI() {
    }

    public static InnerAnalyticsAPI getInstance() {
        return INSTANCE;
    }

    /**
     * When started is already true, the listener runs outside the lock, and listeners that were
     * queued run on the executor thread instead.
     */
    public static void addOnInitListener(OnInitListener listener) {
        synchronized (initListeners) {
            if (!started) {
                initListeners.add(listener);
                return;
            }
        }
        listener.onInit();
    }

    public void logStartSDK() {
        send("startSDK", null);
    }

    public void logStartGame() {
        send("startGame", null);
    }

    public void logLoginBeginSDK() {
        send("loginBegin", null);
    }

    public void logLoginSuccessSDK() {
        send("loginSuccess", null);
    }

    public void logLogoutSDK() {
        send("logout", null);
    }

    public void onRestart() {
        send("restart", null);
    }

    public void logEvent(String eventName, Map<String, String> vars) {
        send(eventName, vars);
    }

    private void send(final String event, Map<String, String> vars) {
        OneSDKCoreManager manager = OneSDKCoreManager.getInstance();
        final Map<String, String> params = new HashMap<>();
        params.put("event", event);
        params.put("appId", String.valueOf(manager.getAppId()));
        params.put("channelId", String.valueOf(manager.getChannelId()));
        // Events sent while logged out carry an empty userId rather than dropping the key.
        params.put("userId", manager.isLoggedIn() ? manager.getUserId2() : "");
        params.put("deviceId", String.valueOf(manager.getDeviceId()));
        params.put("time", String.valueOf(System.currentTimeMillis()));
        if (vars != null) {
            // All vars travel as one JSON string under the key vars, e.g. {"level":"3"}.
            params.put("vars", new JSONObject(vars).toString());
        }
        OneSDKRequest.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = OneSDKRequest.post("/analytics", params);
                    // Only a startSDK reply with code 0 marks the start, and a missing code reads
                    // as -1. A repeated successful startSDK runs onStarted again but finds the
                    // queue empty.
                    if ("startSDK".equals(event) && result.optInt("code", -1) == 0) {
                        onStarted();
                    }
                } catch (Exception e) {
                    LogUtil.w("OneSDKAnalytics", event + ": " + e);
                }
            }
        });
    }

    /**
     * Copies and clears the queue under the lock, then calls the listeners outside it. No listener
     * code runs while the lock is held, and a listener added meanwhile sees started as true and
     * runs directly.
     */
    private static void onStarted() {
        List<OnInitListener> listeners;
        synchronized (initListeners) {
            started = true;
            listeners = new ArrayList<>(initListeners);
            initListeners.clear();
        }
        for (OnInitListener listener : listeners) {
            listener.onInit();
        }
    }
}

/*
 * Sends tracking events to the RequestManager of the event SDK through one shared instance. init
 * keeps the application context, app id and channel id, starts the device report, and then calls
 * the callback on the same thread. Every public tracking method, whatever its name, ends in the
 * four-argument trackEvent, which copies the parameters, adds the channel id, logs in debug mode
 * and sends. Methods without a level use DEFAULT_LEVEL. Tracking before init still sends, but with
 * app id 0, channel id "0" and the caller's own application context.
 */
package com.evdavan.pay.util;

import android.content.Context;

import com.evdavan.sdk.util.Logger;
import com.tortatix.dfga.sdk.event.RequestManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's event tracking: each event goes, with the app's id as task and its level (1 for the
 * typed events, 2 otherwise), to the dfga RequestManager, which queues and uploads it.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    /**
     * Level used by every overload that takes none.
     */
    private static final int DEFAULT_LEVEL = 2;
    private static final Analytics INSTANCE = new Analytics();

    private Context appContext;
    private int appId;
    private int channelId;
    private boolean debug;

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public interface InitCallback {
        void onReady();
    }

    /**
     * The callback runs right after the device report is started, not after any report has
     * finished.
     */
    public void init(Context context, int appId, int channelId, InitCallback callback) {
        this.appContext = context.getApplicationContext();
        this.appId = appId;
        this.channelId = channelId;
        RequestManager.getInstance().startDeviceReport(appContext);
        if (callback != null) {
            callback.onReady();
        }
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public void trackEvent(Context context, int level, String event, Map<String, String> params) {
        // Works on a copy, so the caller's map never gains the channelId entry. A null map still
        // sends an event with channelId alone, and a caller's own "channelId" value is
        // overwritten.
        Map<String, String> items = params == null ? new HashMap<String, String>() : new HashMap<>(params);
        items.put("channelId", String.valueOf(channelId));
        if (debug) {
            Logger.logDebug(TAG, event + " " + items);
        }
        // Falls back to the passed context only when init has not run yet.
        RequestManager.getInstance().sendEvent(appContext != null ? appContext : context.getApplicationContext(),
                appId, event, items, level);
    }

    public void trackEvent(Context context, String event, Map<String, String> params) {
        trackEvent(context, DEFAULT_LEVEL, event, params);
    }

    /**
     * This method and the ones after it only forward to trackEvent, the level-less ones with level
     * 2. Their behaviour differs only through the level passed.
     */
    public void onEvent(Context context, String event, Map<String, String> params) {
        trackEvent(context, DEFAULT_LEVEL, event, params);
    }

    public void onEvent(Context context, int level, String event, Map<String, String> params) {
        trackEvent(context, level, event, params);
    }

    public void logEvent(Context context, String event, Map<String, String> params) {
        trackEvent(context, DEFAULT_LEVEL, event, params);
    }

    public void trackClick(Context context, String event, Map<String, String> params) {
        trackEvent(context, DEFAULT_LEVEL, event, params);
    }

    public void track(Context context, int level, String event, Map<String, String> params) {
        trackEvent(context, level, event, params);
    }

    public void trackTypedEvent(Context context, int level, String event, Map<String, String> params) {
        trackEvent(context, level, event, params);
    }

    public void trackLevelEvent(Context context, int level, String event, Map<String, String> params) {
        trackEvent(context, level, event, params);
    }

    public void logTypedEvent(Context context, int level, String event, Map<String, String> params) {
        trackEvent(context, level, event, params);
    }

    public void onEventOfType(Context context, int level, String event, Map<String, String> params) {
        trackEvent(context, level, event, params);
    }
}

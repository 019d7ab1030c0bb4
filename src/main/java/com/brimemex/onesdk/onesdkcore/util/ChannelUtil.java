package com.brimemex.onesdk.onesdkcore.util;

import android.app.Activity;

import com.brimemex.onesdk.onesdkcore.config.ChannelsReader;

import org.json.JSONObject;

/**
 * Reads a channel's init rules from the channel table: {@code delayInit} (the channel inits after analytics has
 * started) and {@code initFunction} (a common function to call once such a channel has inited).
 */
public final class ChannelUtil {
    private static String initFunctionName;

    private ChannelUtil() {
    }

    public static boolean isDelayInitChannel(Activity activity, String channelId) {
        JSONObject entry = new ChannelsReader().getChannelEntry(Integer.parseInt(channelId));
        initFunctionName = entry == null ? null : entry.optString("initFunction", null);
        return entry != null && entry.optBoolean("delayInit");
    }

    /**
     * The init function of the channel last asked about in {@link #isDelayInitChannel}.
     */
    public static String getInitFunctionName() {
        return initFunctionName;
    }
}

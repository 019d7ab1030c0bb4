/*
 * Loads the channel table once, when constructed, from the game activity's assets and looks
 * entries up by channel id. readAsset reads a whole asset as UTF-8 text and is also used by
 * ConfigReader in this package. getChannel copies the matching entry's three name fields into a
 * new OneSDKChannel. OneSDKContext must hold the game activity before construction, since the
 * assets are reached through it.
 */
package com.brimemex.onesdk.onesdkcore.config;

import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKContext;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKChannel;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The channel table, asset {@code onesdk_channels.json}: one entry a channel, {@code channelId}, {@code biName},
 * {@code channelName}, {@code channelDesc}, and the init rules that ChannelUtil reads.
 */
public class ChannelsReader {
    /**
     * Never null after construction: a missing or malformed asset leaves it an empty array, so
     * every lookup then returns null.
     */
    private JSONArray channels;

    public ChannelsReader() {
        try {
            channels = new JSONArray(readAsset("onesdk_channels.json"));
        } catch (IOException | JSONException e) {
            // A read or parse failure is logged rather than thrown, so the SDK goes on with no
            // channels.
            LogUtil.w("OneSDKCore", "onesdk_channels.json: " + e.getMessage());
            channels = new JSONArray();
        }
    }

    public OneSDKChannel getChannel(int channelId) {
        JSONObject entry = getChannelEntry(channelId);
        if (entry == null) {
            return null;
        }
        OneSDKChannel channel = new OneSDKChannel();
        channel.setBiName(entry.optString("biName"));
        channel.setChannelName(entry.optString("channelName"));
        channel.setChannelDesc(entry.optString("channelDesc"));
        return channel;
    }

    /**
     * Linear scan that returns the first match; non-object elements are skipped, and an entry
     * lacking channelId reads as 0 through optInt, so a lookup of 0 can match it.
     */
    public JSONObject getChannelEntry(int channelId) {
        for (int i = 0; i < channels.length(); i++) {
            JSONObject entry = channels.optJSONObject(i);
            if (entry != null && entry.optInt("channelId") == channelId) {
                return entry;
            }
        }
        return null;
    }

    static String readAsset(String name) throws IOException {
        try (InputStream in = OneSDKContext.getGameActivity().getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies up to 4096 bytes at a time until read stops returning data, which is -1 at
            // end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }
}

/*
 * Plain mutable holder for a channel's three names; ChannelsReader fills it from one table entry,
 * where a missing field becomes an empty string through optString.
 */
package com.brimemex.onesdk.onesdkcore.openonesdk;

/**
 * A channel's names, as the channel table (asset onesdk_channels.json) gives them.
 */
public class OneSDKChannel {
    /**
     * The platform name that OneSDKAPI.getChannelPlatform returns to the game.
     */
    private String biName;
    private String channelName;
    private String channelDesc;

    public String getBiName() {
        return biName;
    }

    public void setBiName(String biName) {
        this.biName = biName;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public String getChannelDesc() {
        return channelDesc;
    }

    public void setChannelDesc(String channelDesc) {
        this.channelDesc = channelDesc;
    }
}

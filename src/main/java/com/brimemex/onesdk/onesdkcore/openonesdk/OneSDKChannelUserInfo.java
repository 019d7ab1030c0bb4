package com.brimemex.onesdk.onesdkcore.openonesdk;

/**
 * The channel's user, recorded on the OneSDK server after a channel login.
 */
public class OneSDKChannelUserInfo {
    private String channelUserId;
    private String channelUserName;

    public String getChannelUserId() {
        return channelUserId;
    }

    public void setChannelUserId(String channelUserId) {
        this.channelUserId = channelUserId;
    }

    public String getChannelUserName() {
        return channelUserName;
    }

    public void setChannelUserName(String channelUserName) {
        this.channelUserName = channelUserName;
    }
}

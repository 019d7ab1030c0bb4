package com.brimemex.onesdk.onesdkcore.param;

/**
 * The channel's login that the OneSDK server login is made with: the channel's user id, name and token.
 */
public class BaseLoginParams {
    private String channelUserId;
    private String channelUserName;
    private String channelToken;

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

    public String getChannelToken() {
        return channelToken;
    }

    public void setChannelToken(String channelToken) {
        this.channelToken = channelToken;
    }
}

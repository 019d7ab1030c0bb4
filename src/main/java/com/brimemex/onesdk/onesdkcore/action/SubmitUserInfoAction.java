/*
 * Tells the OneSDK server which channel user belongs to the current OneSDK user. execute collects
 * the app, channel, the OneSDK user id, the channel user's id and name and the app's package name,
 * then posts them to /user/record on OneSDKRequest.EXECUTOR. Nothing is returned or called back;
 * the reply or the error is only logged.
 */
package com.brimemex.onesdk.onesdkcore.action;

import android.app.Activity;

import com.brimemex.onesdk.onesdkcore.framework.OneSDKCoreManager;
import com.brimemex.onesdk.onesdkcore.net.OneSDKRequest;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKChannelUserInfo;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Records the channel's user of the OneSDK user on the OneSDK server (path /user/record); the result is only
 * logged.
 */
public class SubmitUserInfoAction {
    private final Activity activity;
    private final OneSDKChannelUserInfo userInfo;

    public SubmitUserInfoAction(Activity activity, OneSDKChannelUserInfo userInfo) {
        this.activity = activity;
        this.userInfo = userInfo;
    }

    public void execute() {
        OneSDKCoreManager manager = OneSDKCoreManager.getInstance();
        final Map<String, String> params = new HashMap<>();
        params.put("appId", String.valueOf(manager.getAppId()));
        params.put("channelId", String.valueOf(manager.getChannelId()));
        // Relies on an earlier login having set the OneSDK user id.
        params.put("userId", manager.getUserId2());
        params.put("channelUserId", userInfo.getChannelUserId());
        params.put("channelUserName", userInfo.getChannelUserName());
        // The activity is used only here, for its package name.
        params.put("packageName", activity.getPackageName());
        OneSDKRequest.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = OneSDKRequest.post("/user/record", params);
                    LogUtil.d("OneSDKCore", "submitChannelUserInfo: " + result);
                } catch (Exception e) {
                    LogUtil.w("OneSDKCore", "submitChannelUserInfo: " + e);
                }
            }
        });
    }
}

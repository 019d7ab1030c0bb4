/*
 * Logs a channel user into the OneSDK server. execute gathers the app, channel, scheme version,
 * device and the channel user's id, name and token on the caller's thread, then posts them to
 * /login on OneSDKRequest.EXECUTOR. On success the returned userId, token and ip are written into
 * the manager's account before the callback. Exactly one callback then reaches the channel login
 * on the activity's UI thread: succeed for code 0 with data, fail for anything else.
 */
package com.brimemex.onesdk.onesdkcore.action;

import android.app.Activity;

import com.brimemex.onesdk.onesdkcore.bean.OneSDKAccount;
import com.brimemex.onesdk.onesdkcore.framework.IOneSDKChannelLogin;
import com.brimemex.onesdk.onesdkcore.framework.OneSDKCoreManager;
import com.brimemex.onesdk.onesdkcore.net.OneSDKRequest;
import com.brimemex.onesdk.onesdkcore.param.BaseLoginParams;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The OneSDK server login (path /login) of a channel's user. Success keeps the OneSDK user id, token and ip as the
 * account; the answer reaches {@code login} on the UI thread.
 */
public class LoginAction {
    private final Activity activity;
    private final BaseLoginParams loginParams;
    private final IOneSDKChannelLogin login;

    public LoginAction(Activity activity, BaseLoginParams loginParams, IOneSDKChannelLogin login) {
        this.activity = activity;
        this.loginParams = loginParams;
        this.login = login;
    }

    /**
     * The params are built before the hand-off, so the background task uses the manager values as
     * they stood when execute was called.
     */
    public void execute() {
        final OneSDKCoreManager manager = OneSDKCoreManager.getInstance();
        final Map<String, String> params = new HashMap<>();
        params.put("appId", String.valueOf(manager.getAppId()));
        params.put("channelId", String.valueOf(manager.getChannelId()));
        params.put("loginSchemeVersion", manager.getLoginSchemeVersion());
        params.put("deviceId", String.valueOf(manager.getDeviceId()));
        params.put("channelUserId", loginParams.getChannelUserId());
        params.put("channelUserName", loginParams.getChannelUserName());
        params.put("channelToken", loginParams.getChannelToken());
        OneSDKRequest.EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                int code;
                String msg;
                try {
                    JSONObject result = OneSDKRequest.post("/login", params);
                    // A reply without code reads as -1, which counts as failure.
                    code = result.optInt("code", -1);
                    msg = result.optString("msg");
                    JSONObject data = result.optJSONObject("data");
                    if (code == 0 && data != null) {
                        // The shared account is filled on the background thread before the
                        // UI-thread success callback is posted, so it is complete when
                        // onOneSDKLoginSucceed runs.
                        OneSDKAccount account = manager.getAccount();
                        account.setUserId(data.optString("userId"));
                        account.setToken(data.optString("token"));
                        account.setIP(data.optString("ip"));
                    } else if (code == 0) {
                        code = -1;
                    }
                } catch (Exception e) {
                    LogUtil.w("OneSDKCore", "login: " + e);
                    code = -1;
                    msg = e.toString();
                }
                // Copied into finals because the inner Runnable can only capture effectively final
                // locals.
                final int errorCode = code;
                final String errorMsg = msg;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errorCode == 0) {
                            login.onOneSDKLoginSucceed();
                        } else {
                            login.onOneSDKLoginFail(errorCode, errorMsg);
                        }
                    }
                });
            }
        });
    }
}

/*
 * Performs the init API call. Once the manager accepts the call, it resets the three init states
 * and the initialized flag, clears cached user and pay data, records the app and channel identity,
 * derives the config file name, stores the three callbacks and hands off to the manager's init
 * routine. Every reset and store happens before startInit, so that routine reads fresh state.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import android.app.AlertDialog;

import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.util.LogUtil;

class CoreInitTask implements Runnable {
    CoreInitTask(CoreManager manager, int appId, String appKey, final IOneSDKAPICallback.IInitCallback initCallback, final IOneSDKAPICallback.ILoginCallback loginCallback, final IOneSDKAPICallback.ILogoutCallback logoutCallback) { this.manager = manager; this.appId = appId; this.appKey = appKey; this.initCallback = initCallback; this.loginCallback = loginCallback; this.logoutCallback = logoutCallback; }
    public void run() {
        // A rejected call leaves all earlier state and callbacks untouched.
        if (!CoreManager.checkApiCall(manager, CoreManager.ApiType.INIT)) {
            return;
        }

        // Channel, config and server states all restart as pending, so results from an earlier
        // init cannot pass the all-success check.
        CoreManager.setChannelInitState(manager, CoreManager.InitState.PENDING);
        CoreManager.setConfigInitState(manager, CoreManager.InitState.PENDING);
        CoreManager.setServerInitState(manager, CoreManager.InitState.PENDING);
        CoreManager.setInitialized(manager, false);
        // User info and pay config are cleared through static setters that take no manager, so
        // they are dropped globally.
        CoreManager.setUserInfo(null);
        CoreManager.setPayConfig(null);
        CoreManager.setAppId(manager, appId);
        CoreManager.setAppKey(manager, appKey);
        CoreManager.setChannelId(manager, CoreManager.getChannel().getChannelId());
        CoreManager.setChannelName(manager, CoreManager.getChannel().getChannelName());
        CoreManager.setChannelVersion(manager, CoreManager.getChannel().getChannelVersion());
        // Name and version are read back from the manager, so this must follow the setters above;
        // for example channel name foo, version 2.1 and app id 1001 give
        // Android_foo_v2.1_1001.config.
        CoreManager.setConfigFileName("Android_" + CoreManager.getChannelName(manager) + "_v" + CoreManager.getChannelVersion(manager) + "_" + appId + ".config");

        LogUtil.d("OneSDKCore", "channelId = " + CoreManager.getChannelId(manager) + "  channelName = " + CoreManager.getChannelName(manager) + "  channelVersion = " + CoreManager.getChannelVersion(manager));
        LogUtil.d("OneSDKCore", "configFileName = " + CoreManager.getConfigFileName());

        CoreManager.setInitCallback(manager, initCallback);
        CoreManager.setLoginCallback(manager, loginCallback);
        CoreManager.setLogoutCallback(manager, logoutCallback);

        // When debug logging is on, a non-cancelable dialog warns that logging must be switched
        // off before release; show does not block, so init goes on at once.
        if (LogUtil.isDebug()) {
            new AlertDialog.Builder(CoreManager.getActivity())
                    .setCancelable(false)
                    .setMessage("请注意，您的当前客户端开启了OneSDK的日志开启开关，请游戏研发同学在上线前，关闭相关日志开关代码，不然影响用户使用。")
                    .setPositiveButton("OK", (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        }

        CoreManager.startInit(manager);
    }
    private final CoreManager manager;
    private final int appId;
    private final String appKey;
    private final IOneSDKAPICallback.IInitCallback initCallback;
    private final IOneSDKAPICallback.ILoginCallback loginCallback;
    private final IOneSDKAPICallback.ILogoutCallback logoutCallback;
}

/*
 * Defers a channel login: when run, it builds a ChannelLoginTask from the activity, login params
 * and channel login handler captured at construction, and starts it.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import android.app.Activity;

import com.brimemex.onesdk.onesdkcore.login.ChannelLoginTask;
import com.brimemex.onesdk.onesdkcore.param.BaseLoginParams;

class ChannelLoginRunnable implements Runnable {
    ChannelLoginRunnable(CoreManager manager, Activity activity, BaseLoginParams params, IOneSDKChannelLogin channelLogin) { this.manager = manager; this.activity = activity; this.params = params; this.channelLogin = channelLogin; }
    public void run() {
        // A fresh task is built on each run, so running this twice starts two separate login
        // tasks.
        new ChannelLoginTask(activity, params, channelLogin).start();
    }
    private final CoreManager manager;
    private final Activity activity;
    private final BaseLoginParams params;
    private final IOneSDKChannelLogin channelLogin;
}

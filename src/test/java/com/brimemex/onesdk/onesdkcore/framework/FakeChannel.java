/*
 * Acts as a channel to OneSDK. It records each framework call in calls, in order, and answers
 * init, login, logout and the role reports at once. Init succeeds unless initFailure is set, and
 * login hands the channel user cu-7 on to loginOneSDK. Pay only keeps the order, the extra string
 * and the ChannelPay, so the test can answer it later. Common functions count as supported by a
 * name prefix and are echoed back to each listener.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback.ICompleteCallback;
import com.brimemex.onesdk.onesdkcore.openonesdk.IOneSDKListener;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKIdentification;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKParam;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;
import com.brimemex.onesdk.onesdkcore.param.BaseLoginParams;

import java.util.ArrayList;
import java.util.List;

/**
 * A channel as a platform plugs into OneSDK (channel 9, "evdavan" 1.0, whose config the app ships): its user is
 * "cu-7"; it pays nothing itself, the test answers the ChannelPay it was given.
 */
class FakeChannel extends OneSDKChannelBase {
    /**
     * Every call the framework made, in order; tests check its tail or whether an entry is
     * present.
     */
    final List<String> calls = new ArrayList<>();
    /**
     * When set, init fails with this message instead of succeeding.
     */
    String initFailure;
    OneSDKOrderParams order;
    String extraOne;
    /**
     * The last pay request, left for the test to answer; OneSDKTest sets it to null to wait for
     * the next one.
     */
    ChannelPay pay;

    @Override public int getChannelId() { return 9; }
    @Override public String getChannelName() { return "evdavan"; }
    @Override public String getChannelVersion() { return "1.0"; }
    @Override public String getLoginSchemeVersion() { return "2"; }
    @Override public String getPaySchemeVersion() { return "3"; }
    @Override public OneSDKIdentification getChannelIdentification() { return new OneSDKIdentification(); }

    @Override
    public void onInitImpl(IChannelInit channelInit) {
        calls.add("init");
        if (initFailure == null) {
            channelInit.onChannelInitSucceed();
        } else {
            channelInit.onChannelInitFail(initFailure);
        }
    }

    @Override
    public void onLoginImpl(IChannelLogin channelLogin) {
        calls.add("login");
        // Reports the channel login first, then passes the user on to OneSDK's own login with the
        // same callback.
        channelLogin.onCommonChannelLoginSucceed();
        BaseLoginParams params = new BaseLoginParams();
        params.setChannelUserId("cu-7");
        // The token counts the calls made so far, so it changes between logins: after init and one
        // login, calls holds two entries, giving ct-2.
        params.setChannelToken("ct-" + calls.size());
        loginOneSDK(getActivity(), params, channelLogin);
    }

    @Override
    public void onLogoutImpl(IChannelLogout channelLogout) {
        calls.add("logout");
        channelLogout.onChannelLogoutSucceed();
    }

    @Override
    public void onPayImpl(OneSDKOrderParams orderParams, String extraOne, ChannelPay channelPay) {
        order = orderParams;
        this.extraOne = extraOne;
        pay = channelPay;
    }

    @Override public void showFloatViewImpl() { calls.add("showFloat"); }
    @Override public void dismissFloatViewImpl() { calls.add("dismissFloat"); }
    @Override public void destroyFloatViewImpl() { calls.add("destroyFloat"); }

    @Override
    public void submitCreateRoleUserinfo(OneSDKUserInfo userInfo, ICompleteCallback callback) {
        calls.add("createRole " + userInfo.getRoleId());
        callback.onComplete();
    }

    @Override
    public void submitEnterServerUserinfo(OneSDKUserInfo userInfo, ICompleteCallback callback) {
        calls.add("enterServer " + userInfo.getServerId());
        callback.onComplete();
    }

    @Override
    public void submitLevelUpUserinfo(OneSDKUserInfo userInfo, ICompleteCallback callback) {
        calls.add("levelUp " + userInfo.getLevel());
        callback.onComplete();
    }

    @Override
    public void submitExitServerUserinfo(OneSDKUserInfo userInfo, ICompleteCallback callback) {
        calls.add("exitServer " + userInfo.getServerId());
        callback.onComplete();
    }

    @Override
    public boolean commonIsSupportFunction(String functionName) {
        // Only names starting with fun count as supported, so openUserCenter is refused and
        // funBindPhone is not.
        return functionName.startsWith("fun");
    }

    @Override
    public void commonCallFunction(String functionName, OneSDKParam params, IOneSDKListener... listener) {
        for (IOneSDKListener l : listener) {
            // Always code 0, with the function name and the parameter map; a null param object
            // gives the text null.
            l.onOneSDKListenerCallBack(0, functionName + " " + (params == null ? null : params.getParams()));
        }
    }
}

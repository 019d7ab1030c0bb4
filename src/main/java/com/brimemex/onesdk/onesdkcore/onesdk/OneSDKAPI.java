/*
 * Fronts OneSDKCoreManager for the game: each action first checks whether a channel is loaded and,
 * if not, answers the given callback at once instead of calling the manager. Most query methods
 * pass straight through to the manager. The login and logout callbacks are also kept here, from
 * onesdkInit or the advanced setters, because onesdkLogin and onesdkLogout need them for the
 * no-channel answer. Most lifecycle hooks only complete their callback; onRestart and onDestroy do
 * work first.
 */
package com.brimemex.onesdk.onesdkcore.onesdk;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.brimemex.onesdk.onesdkcore.framework.OneSDKCoreManager;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback.ICompleteCallback;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKPurchaseInfo;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;

/**
 * The game's OneSDK API over OneSDKCoreManager. Without a channel (none loaded) every call that needs one answers
 * its failure callback with "no channel".
 */
public class OneSDKAPI {
    /**
     * Shared with OneSDKAPIAdvanced, which reports the same message to its listeners.
     */
    static final String NO_CHANNEL = "no channel";
    /**
     * Null until onesdkInit or setLoginCallback runs, so one of them must come before onesdkLogin.
     */
    private IOneSDKAPICallback.ILoginCallback loginCallback;
    private IOneSDKAPICallback.ILogoutCallback logoutCallback;

    OneSDKAPI() {
    }

    static OneSDKCoreManager core() {
        return OneSDKCoreManager.getInstance();
    }

    static boolean hasChannel() {
        return core().getChannelBase() != null;
    }

    /**
     * Stores the callback here for the no-channel path and also hands it to the manager, so both
     * report to the same callback.
     */
    void setLoginCallback(IOneSDKAPICallback.ILoginCallback callback) {
        loginCallback = callback;
        core().setLoginCallback(callback);
    }

    void setLogoutCallback(IOneSDKAPICallback.ILogoutCallback callback) {
        logoutCallback = callback;
        core().setLogoutCallback(callback);
    }

    public void onesdkSetDebug(boolean debug) {
        core().setDebug(debug);
    }

    public void onesdkInit(int appId, String appKey, IOneSDKAPICallback.IInitCallback initCallback,
                           IOneSDKAPICallback.ILoginCallback loginCallback, IOneSDKAPICallback.ILogoutCallback logoutCallback) {
        // Stored before the channel check, so a later onesdkLogin or onesdkLogout with no channel
        // can still answer these callbacks even though init failed.
        this.loginCallback = loginCallback;
        this.logoutCallback = logoutCallback;
        if (!hasChannel()) {
            initCallback.onInitFailed(NO_CHANNEL);
            return;
        }
        core().init(appId, appKey, initCallback, loginCallback, logoutCallback);
    }

    public void onesdkLogin() {
        if (!hasChannel()) {
            loginCallback.onLoginFailed(NO_CHANNEL);
            return;
        }
        core().login();
    }

    public void onesdkLogout() {
        if (!hasChannel()) {
            logoutCallback.onLogoutFailed(NO_CHANNEL);
            return;
        }
        core().logout();
    }

    public void purchase(OneSDKPurchaseInfo purchaseInfo, IOneSDKAPICallback.IPayCallback callback) {
        if (!hasChannel()) {
            // No order exists yet, so the order id passed is null.
            callback.onPayFailed(null, NO_CHANNEL);
            return;
        }
        core().purchase(purchaseInfo, callback);
    }

    public void submitCreateRole(OneSDKUserInfo userInfo, ICompleteCallback callback) {
        if (!hasChannel()) {
            // Without a channel the role report is skipped, but the callback still completes so a
            // caller waiting on it can proceed.
            callback.onComplete();
            return;
        }
        core().submitCreateRole(userInfo, callback);
    }

    public void submitEnterServer(OneSDKUserInfo userInfo, ICompleteCallback callback) {
        if (!hasChannel()) {
            callback.onComplete();
            return;
        }
        core().submitEnterServer(userInfo, callback);
    }

    public void submitLevelUp(OneSDKUserInfo userInfo, ICompleteCallback callback) {
        if (!hasChannel()) {
            callback.onComplete();
            return;
        }
        core().submitLevelUp(userInfo, callback);
    }

    public void submitExitServer(OneSDKUserInfo userInfo, ICompleteCallback callback) {
        if (!hasChannel()) {
            callback.onComplete();
            return;
        }
        core().submitExitServer(userInfo, callback);
    }

    public boolean onesdkIsHasLogin() {
        return core().isLoggedIn();
    }

    public boolean onesdkIsDebug() {
        return core().isDebug();
    }

    public String onesdkGetUserId() {
        return core().getUserId2();
    }

    public String onesdkGetToken() {
        return core().getToken2();
    }

    public String getUserIP() {
        return core().getIp();
    }

    public int onesdkGetChannelId() {
        return core().getChannelId();
    }

    public int getPlatformOS() {
        return core().getPlatformType();
    }

    /**
     * The channel's platform name from the channel table ("" without a channel).
     */
    public String getChannelPlatform() {
        // The check comes before getChannel2 is dereferenced; e.g. with no channel loaded this
        // returns "" without calling getBiName.
        return hasChannel() ? core().getChannel2().getBiName() : "";
    }

    /**
     * The channel's key, name_id ("" without a channel).
     */
    public String getChannelMediaId() {
        return hasChannel() ? core().getChannelKey() : "";
    }

    public String onesdkGetAppUUID() {
        return core().getDeviceUuid();
    }

    /**
     * This hook and the ones up to dispatchTouchEvent only complete the callback, apart from
     * onRestart and onDestroy.
     */
    public void onCreate(Bundle bundle, ICompleteCallback callback) {
        callback.onComplete();
    }

    public void onStart(ICompleteCallback callback) {
        callback.onComplete();
    }

    public void onResume(ICompleteCallback callback) {
        callback.onComplete();
    }

    public void onPause(ICompleteCallback callback) {
        callback.onComplete();
    }

    public void onStop(ICompleteCallback callback) {
        callback.onComplete();
    }

    public void onRestart(ICompleteCallback callback) {
        // The manager is told of the restart before the callback completes.
        core().onActivityRestart();
        callback.onComplete();
    }

    public void onDestroy(ICompleteCallback callback) {
        // Destroy is handled as a release: the float view is torn down, then the callback
        // completes.
        onRelease(callback);
    }

    public void onAttachedToWindow(ICompleteCallback callback) {
        callback.onComplete();
    }

    public void onDetachedFromWindow(ICompleteCallback callback) {
        callback.onComplete();
    }

    public void onSaveInstanceState(Bundle outState, ICompleteCallback callback) {
        callback.onComplete();
    }

    public void onRestoreInstanceState(Bundle savedInstanceState, ICompleteCallback callback) {
        callback.onComplete();
    }

    public void onConfigurationChanged(Configuration newConfig, ICompleteCallback callback) {
        callback.onComplete();
    }

    public void onNewIntent(Intent intent, ICompleteCallback callback) {
        callback.onComplete();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data, ICompleteCallback callback) {
        callback.onComplete();
    }

    public void dispatchTouchEvent(MotionEvent event, ICompleteCallback callback) {
        callback.onComplete();
    }

    /**
     * The back key: no channel has an exit view of its own, so the game shows its own.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event, IOneSDKAPICallback.IExitCallback callback) {
        // Returns true on every call, marking the key as consumed.
        callback.onGameHasExitView();
        return true;
    }

    /**
     * Releases the channel's float view before the game ends.
     */
    public void onRelease(ICompleteCallback callback) {
        // Without a channel there is no float view to destroy, but the callback still completes.
        if (hasChannel()) {
            core().destroyFloatView();
        }
        callback.onComplete();
    }
}

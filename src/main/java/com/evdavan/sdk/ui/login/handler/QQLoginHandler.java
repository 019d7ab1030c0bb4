/*
 * Runs QQ login through the Tencent SDK on top of LoginHandler. attachActivity creates the Tencent
 * instance from the stored app id, login opens the SDK's login UI, and onActivityResult passes
 * results for two request codes back to the shared uiListener. A non-empty JSON reply reaches
 * handleAuthToken, which stores the token and open id on the Tencent instance and, while the
 * network is available, starts QqLoginTask. Errors and cancels show a toast and send a login-fail
 * event.
 */
package com.evdavan.sdk.ui.login.handler;

import android.app.Activity;
import android.content.Intent;

import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.ui.login.task.QqLoginTask;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ResourceUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQLoginHandler extends LoginHandler {
    /**
     * Stays null when no QQ app id is stored; login then does nothing.
     */
    private Tencent tencent;

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
        String appid = PreferenceManager.getInstance().getQqAppId(activity);
        if (!StringUtils.isNullOrEmpty(appid)) {
            tencent = Tencent.createInstance(appid, activity);
        }
    }

    @Override
    public void login() {
        Activity activity = getActivity();
        if (tencent != null && activity != null) {
            tencent.login(activity, "all", uiListener);
        }
    }

    /**
     * Call when login success
     */
    public void handleAuthToken(JSONObject object) {
        // access_token, expires_in and openid must all be present and non-empty. A missing key
        // throws JSONException, which is caught and printed, so nothing else happens. With no
        // network, the token is still stored on the Tencent instance but no login task starts.
        Activity activity = getActivity();
        if (activity == null) return;
        try {
            String accessToken = object.getString("access_token");
            String expires = object.getString("expires_in");
            String openID = object.getString("openid");
            if (!StringUtils.isNullOrEmpty(accessToken) &&
                    !StringUtils.isNullOrEmpty(expires) &&
                    !StringUtils.isNullOrEmpty(openID)) {
                tencent.setAccessToken(accessToken, expires);
                tencent.setOpenId(openID);
                //login by token
                NetworkUtil networkUtil = NetworkUtil.getInstance(activity);
                if (networkUtil.isNetworkAvailable()) {//network ok
                    QqLoginTask task = new QqLoginTask(activity, accessToken, expires);
                    // Whether the activity is kept follows getAutoLogin, and whether a dialog is
                    // shown follows getPromptOnFail, both read from the base handler.
                    task.setKeepActivity(getAutoLogin())
                            .setShowDialog(getPromptOnFail())
                            .start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug("QQLogin", "-->onActivityResult " + requestCode + " resultCode=" + resultCode);
        // Only these two request codes are passed to the Tencent SDK; any other result is just
        // logged.
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
        }
    }

    @Override
    public boolean isSsoSupported() {
        return true;
    }

    /**
     * Overrides only handleLoginSuccess, which the base listener calls for a non-empty JSON reply.
     */
    IUiListener uiListener = new QQLoginListener() {
        @Override
        protected void handleLoginSuccess(JSONObject response) {
            handleAuthToken(response);
        }
    };

    /**
     * A null reply or an empty JSON object is treated as a failed login but only logged, with no
     * toast and no fail event.
     */
    class QQLoginListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            if (response == null) {
                Logger.logDebug("QQLogin", "onComplete: 返回为空 登录失败");
            } else if (((JSONObject) response).length() == 0) {
                Logger.logDebug("QQLogin", "onComplete: 返回为空 登录失败");
            } else {
                Logger.logDebug("QQLogin", "onComplete: 登录成功");
                handleLoginSuccess((JSONObject) response);
            }
        }

        protected void handleLoginSuccess(JSONObject response) {
        }

        @Override
        public void onError(UiError e) {
            Activity activity = getActivity();
            if (activity != null) {
                ToastUtil.show(activity, ResourceUtils.getString(activity, "lib_login_error") + e.errorDetail);
            }
            // The fail event is sent whether or not an activity is attached; only the toast
            // depends on one.
            LoginManager.getInstance().sendLoginFailEvent(context, CommonHelper.qq, CommonHelper.user, e.errorDetail);
        }

        @Override
        public void onCancel() {
            Activity activity = getActivity();
            if (activity != null) {
                ToastUtil.show(activity, ResourceUtils.getString(activity, "lib_user_cancel"));
            }
            LoginManager.getInstance().sendLoginFailEvent(context, CommonHelper.qq, CommonHelper.user, "user cancel");
        }

        @Override
        public void onWarning(int i) {
            Logger.logWarn("QQLogin", "onWarning: " + i);
        }
    }
}

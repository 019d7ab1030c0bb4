/*
 * Signs the user in through the Weibo SDK. attachActivity creates weiboApi, and both login and
 * onActivityResult need it, so attachActivity must run first. login registers the SDK when the
 * AuthUtils flag says it is not yet initialized, then requests authorization. onActivityResult
 * hands the returned intent back to the SDK. SinaAuthListener turns the outcome into a
 * WeiboLoginTask or a LoginManager fail event.
 */
package com.evdavan.sdk.ui.login.handler;

import android.app.Activity;
import android.content.Intent;

import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.task.WeiboLoginTask;
import com.evdavan.sdk.util.AuthUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.PreferenceManager;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.SdkListener;
import com.sina.weibo.sdk.openapi.WBAPIFactory;

public class SinaLoginHandler extends LoginHandler {
    private IWBAPI weiboApi;

    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);
        weiboApi = WBAPIFactory.createWBAPI(activity);
    }

    @Override
    public void login() {
        // If no activity is attached or it has been collected, login does nothing and no fail
        // event is sent.
        if (getActivity() != null) {
            final Activity activity = getActivity();
            String sinaAppKey = PreferenceManager.getInstance().getSinaAppKey(activity);
            AuthInfo authInfo = new AuthInfo(activity, sinaAppKey, "https://api.weibo.com/oauth2/default.html",
                    "email,direct_messages_read,direct_messages_write,"
                            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
                            + "follow_app_official_microblog," + "invitation_write");
            // 未初始化时先注册SDK，初始化成功后重新登录
            if (!AuthUtils.isWeiboSdkInitialized()) {
                // Registration is asynchronous. On success the flag is set before login() runs
                // again, so the second call takes the authorize branch instead of registering
                // again. On failure only a warning is logged, and no fail event is sent.
                weiboApi.registerApp(activity, authInfo, new SdkListener() {

                    @Override
                    public void onInitSuccess() {
                        Logger.logInfo("SinaLoginHandler", "onInitSuccess: ");
                        AuthUtils.setWeiboSdkInitialized(true);
                        login();
                    }

                    @Override
                    public void onInitFailure(Exception e) {
                        Logger.logWarn("SinaLoginHandler", "onInitFailure: " + e.getMessage());
                    }
                });
            } else {
                // The result comes back to a new SinaAuthListener, whose callbacks read the
                // activity again, since it may be gone by then.
                weiboApi.authorize(getActivity(), new SinaAuthListener());
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.logDebug("SinaLoginHandler", "-->onActivityResult " + requestCode + " resultCode=" + resultCode);
        if (getActivity() != null) {
            // Every result is passed on without checking requestCode.
            weiboApi.authorizeCallback(getActivity(), requestCode, resultCode, data);
        }
    }

    @Override
    public boolean isSsoSupported() {
        return true;
    }

    // 新浪微博认证监听器
    private class SinaAuthListener implements WbAuthListener {

        @Override
        public void onComplete(Oauth2AccessToken token) {
            Activity activity = getActivity();
            if (activity != null) {
                ToastUtil.show(activity, ResourceUtils.getString(activity, "lib_Sina_auth_success"));
                // The success toast is shown before the token is checked. A null token or no
                // network ends the flow with no task started and no fail event. The expiry time is
                // passed as its decimal string, and autoLogin and promptOnFail become
                // keep-activity and show-dialog.
                if (token != null) {
                    Logger.logDebug("SinaLoginHandler", "WbAuth onComplete: ");
                    if (NetworkUtil.getInstance(activity).isNetworkAvailable()) {
                        new WeiboLoginTask(activity, token.getAccessToken(), String.valueOf(token.getExpiresTime()))
                                .setKeepActivity(getAutoLogin()).setShowDialog(getPromptOnFail()).start();
                    }
                }
            }
        }

        @Override
        public void onCancel() {
            Activity activity = getActivity();
            if (activity != null) {
                ToastUtil.show(activity, ResourceUtils.getString(activity, "lib_Sina_auth_cancel"));
            }
            // The fail event uses the stored application context, so it is sent even when the
            // activity has been collected and no toast appeared.
            LoginManager.getInstance().sendLoginFailEvent(context, CommonHelper.weibo, CommonHelper.user, "user cancel");
        }

        @Override
        public void onError(UiError error) {
            Logger.logError("SinaLoginHandler", "onError: " + error.errorCode + "----" + error.errorMessage);
            Activity activity = getActivity();
            if (activity != null) {
                ToastUtil.show(activity, error.errorMessage);
            }
            // The SDK's error message is both the toast text and the reported fail reason.
            LoginManager.getInstance().sendLoginFailEvent(context, CommonHelper.weibo, CommonHelper.user, error.errorMessage);
        }

    }
}

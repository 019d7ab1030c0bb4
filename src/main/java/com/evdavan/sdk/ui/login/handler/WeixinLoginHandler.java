/*
 * Signs the user in through the WeChat open SDK. attachActivity creates and registers the API with
 * the app id from PreferenceManager. login sends an auth request if the WeChat app is installed.
 * onResp receives responses as the SDK's event handler and turns the auth result into a
 * WeixinLoginTask or a LoginManager fail event. The API is created with the context the base class
 * sets, so attachActivity needs a non-null activity.
 */
package com.evdavan.sdk.ui.login.handler;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.task.WeixinLoginTask;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.PreferenceManager;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeixinLoginHandler extends LoginHandler implements IWXAPIEventHandler {
    private IWXAPI wxApi;
    @Override
    public void attachActivity(Activity activity) {
        super.attachActivity(activity);

        // The app id is read from preferences on each attach, and registration repeats each time.
        final String weixinAppID = PreferenceManager.getInstance().getWeixinAppId(activity);
        Logger.logDebug("WeixinLogin", "loginOtherPlatform: weixinAppID = " + weixinAppID);
        wxApi = WXAPIFactory.createWXAPI(context, weixinAppID, true);
        wxApi.registerApp(weixinAppID);
    }

    @Override
    public void login() {
        Activity activity = getActivity();
        if (activity != null && wxApi != null) {
            // When WeChat is not installed only a toast is shown, and no fail event is sent.
            if (!wxApi.isWXAppInstalled()) {
                ToastUtil.show(activity, ResourceUtils.getString(activity, "lib_not_install_webchat"));
            } else {
                SendAuth.Req req = new SendAuth.Req();
                // The snsapi_userinfo scope asks WeChat for permission to read the user's profile.
                req.scope = "snsapi_userinfo";
                wxApi.sendReq(req);
            }
        }
    }

    @Override
    public void onReq(BaseReq req) {

    }

    @Override
    public void onResp(BaseResp resp) {
        // Responses of any other type are ignored.
        if (ConstantsAPI.COMMAND_SENDAUTH == resp.getType()) {
            handleAuthResponse((SendAuth.Resp) resp);
        }
    }

    private void handleAuthResponse(SendAuth.Resp resp) {
        // Denied and cancelled map to fixed reasons. Any other non-OK code reports errStr, or the
        // code as text when errStr is empty, so errCode -1 with no errStr gives "-1".
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                LoginManager.getInstance().sendLoginFailEvent(context, CommonHelper.wechat, CommonHelper.user, "auth denied");
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:// 取消操作
                LoginManager.getInstance().sendLoginFailEvent(context, CommonHelper.wechat, CommonHelper.user, "user cancel");
                break;
            case BaseResp.ErrCode.ERR_OK:
                String code = resp.code;
                // Only the arrival of the code is logged, not its value, while state is logged as
                // received.
                Log.i("WXEntryActivity", "onResp: code received");
                Log.i("WXEntryActivity", "onResp: state== " + resp.state);
                loginWithCode(code);
                break;
            default:
                String msg = TextUtils.isEmpty(resp.errStr) ? String.valueOf(resp.errCode) : resp.errStr;
                LoginManager.getInstance().sendLoginFailEvent(context, CommonHelper.wechat, CommonHelper.user, msg);
                break;
        }
    }

    private void loginWithCode(String code) {
        Activity activity = getActivity();
        if (activity != null) {
            // Without an activity or a network connection the code is dropped, and no fail event
            // is sent.
            boolean isNetworkConnected = NetworkUtil.getInstance(activity).isNetworkAvailable();

            if (isNetworkConnected) {
                // The code is exchanged by WeixinLoginTask. autoLogin becomes keep-activity and
                // promptOnFail becomes show-dialog.
                new WeixinLoginTask(activity, code).setKeepActivity(getAutoLogin()).setShowDialog(getPromptOnFail())
                        .start();
            }
        }
    }
}

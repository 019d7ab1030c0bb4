/*
 * Calls ThemeApi's email or phone verify method with account and authType, choosing email when
 * account passes isValidEmail. The outcome goes to an optional AuthCodeCallback and is also
 * tracked as an analytics event with result 1 or 0. The same email test names that event
 * emailCodeResult or smsCodeResult.
 */
package com.evdavan.sdk.ui.login.task;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.ui.ApiRequestTask;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;

import java.util.HashMap;

public class AuthCodeSendTask extends ApiRequestTask {

    /**
     * Not sent with the request; it is only echoed to the listener and added to the phone-branch
     * analytics.
     */
    private final String areaCode;
    private final String account;
    private final String authType;

    private final AuthCodeCallback listener;

    public interface AuthCodeCallback {
        void onSuccess(String areaCode, String account);

        void onError(int code, String message);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return runRequest(params);
    }

    public AuthCodeSendTask(Context ctx, String areaCode, String account, String authType, AuthCodeCallback listener) {
        super(ctx, ResourceUtils.getString(ctx, "lib_send_auth_code_verifying"));
        this.areaCode = areaCode;
        this.account = account;
        this.authType = authType;
        this.listener = listener;
    }

    protected NetworkResult<?> runRequest(Object... params) {
        ThemeApi api = new ThemeApi(contextRef.get());
        // The same isValidEmail test chooses the endpoint here and the event shape in onSuccess
        // and onError, so the two always agree.
        if (StringUtils.isValidEmail(account)) {
            return api.verifyEmailCode(account, authType);
        }
        return api.verifyPhoneCode(account, authType);
    }

    @Override
    protected void onSuccess(NetworkResult<?> network) {
        if (listener != null) {
            // The listener is told before analytics, and even when the context is already gone.
            listener.onSuccess(areaCode, account);
        }

        Context context = contextRef.get();
        if (context != null) {
            HashMap<String, String> dict = CommonHelper.getUidMap(context);
            // Email events store the address under cellphone with type findpwd; phone events store
            // areaCode with type 16.
            dict.put("result", "1");
            if (StringUtils.isValidEmail(account)) {
                dict.put("cellphone", account);
                dict.put("type", "findpwd");
                Analytics.getInstance().trackEvent(context, "emailCodeResult", dict);
            } else {
                dict.put("areaCode", areaCode);
                dict.put("type", String.valueOf(16));
                Analytics.getInstance().trackEvent(context, "smsCodeResult", dict);
            }
        }
    }

    @Override
    protected void showErrorMessage(NetworkResult<?> network) {
        Context ctx = contextRef.get();
        if (ctx != null) {
            // A null or empty server message falls back to the localized failure text, since
            // TextUtils.isEmpty covers both.
            if (TextUtils.isEmpty(network.getMessage())) {
                ToastUtil.show(ctx, ResourceUtils.getString(ctx, "lib_send_auth_code_verify_failed"));
            } else {
                ToastUtil.show(ctx, "" + network.getMessage());
            }
        }
    }

    @Override
    protected void onError(NetworkResult<?> network) {
        // The parent's error handling runs before the listener and analytics.
        super.onError(network);

        if (listener != null) {
            // Code and message are taken from the failed result as they are.
            listener.onError(network.getCode(), network.getMessage());
        }

        Context context = contextRef.get();
        if (context != null) {
            HashMap<String, String> dict = CommonHelper.getUidMap(context);
            dict.put("result", "0");
            if (StringUtils.isValidEmail(account)) {
                dict.put("cellphone", account);
                dict.put("type", "findpwd");
                Analytics.getInstance().trackEvent(context, "emailCodeResult", dict);
            } else {
                dict.put("areaCode", areaCode);
                dict.put("type", String.valueOf(16));
                Analytics.getInstance().trackEvent(context, "smsCodeResult", dict);
            }
        }
    }

}

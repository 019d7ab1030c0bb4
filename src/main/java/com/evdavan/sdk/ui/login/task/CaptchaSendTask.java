/*
 * Asks the server to send a code, by email when account is a valid email, otherwise through
 * sendAuthCode with a numeric type chosen from the captcha type and area code. Success and failure
 * go to an optional OnSendCaptchaStateListener after the parent's handling.
 */
package com.evdavan.sdk.ui.login.task;

import android.content.Context;

import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CaptchaType;
import com.evdavan.sdk.lite.OnSendCaptchaStateListener;
import com.evdavan.sdk.ui.ApiRequestTask;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.StringUtils;

public class CaptchaSendTask extends ApiRequestTask {

    private final String account;
    private final String areaCode;
    /**
     * The SMS default is replaced by the constructor argument; a null argument takes the non-voice
     * path.
     */
    private CaptchaType captchaType = CaptchaType.SMS;
    private final OnSendCaptchaStateListener listener;

    @Override
    protected Object doInBackground(Object[] params) {
        return runRequest(params);
    }

    public CaptchaSendTask(Context context, String areaCode, String account, CaptchaType captchaType, OnSendCaptchaStateListener listener) {
        super(context, ResourceUtils.getString(context, "lib_sending"));
        this.account = account;
        this.areaCode = areaCode;
        this.captchaType = captchaType;
        this.listener = listener;
    }

    protected NetworkResult runRequest(Object... params) {
        ThemeApi api = new ThemeApi(contextRef.get());
        // Order matters: email overrides captchaType, and voice overrides the area-code check.
        // Example: a phone number with VOICE and an empty areaCode sends type 17, not 18.
        if (StringUtils.isValidEmail(account)) {
            return api.sendEmailCode(account);
        }
        if (captchaType == CaptchaType.VOICE) {
            return api.sendAuthCode(areaCode, account, 17);
        }
        // With no area code the type is 18; with one it is 16. areaCode is passed through in both
        // cases.
        if (StringUtils.isNullOrEmpty(areaCode)) {
            return api.sendAuthCode(areaCode, account, 18);
        }
        return api.sendAuthCode(areaCode, account, 16);
    }

    @Override
    protected void onSuccess(NetworkResult network) {
        super.onSuccess(network);
        if (listener != null) {
            listener.onSuccess();
        }
    }

    @Override
    protected void onError(NetworkResult<?> network) {
        super.onError(network);
        if (listener != null) {
            listener.onFail(network.getCode(), network.getMessage());
        }
    }

}

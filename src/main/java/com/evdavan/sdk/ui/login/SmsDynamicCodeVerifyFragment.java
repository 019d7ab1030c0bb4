/*
 * Verifies a dynamic code sent by SMS, or by email when the account is an address, and then logs
 * in. Building on AuthCodeFragment, it supplies the layout, title, size, the verify and
 * code-request calls and the auth type. Once verification succeeds, SmsLoginTask runs with the
 * inherited country id and account.
 */
package com.evdavan.sdk.ui.login;

import android.text.TextUtils;

import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.ui.AuthCodeFragment;
import com.evdavan.sdk.ui.login.task.SmsLoginTask;
import com.evdavan.sdk.util.StringUtils;

/**
 * 短信动态密码验证
 *
 */
public class SmsDynamicCodeVerifyFragment extends AuthCodeFragment {

    @Override
    protected void onInitData() {
        super.onInitData();
        setFragmentSize(4);
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("SmsDynamicCodeVerifyFragment_1"));
    }

    @Override
    protected int getVerificationLayoutId() {
        return getResLayoutId("lib_fragment_verification_corners");
    }

    @Override
    protected void onInitViewData() {
        super.onInitViewData();
        rootLayout.setBackground(null);
    }

    @Override
    protected void onCountdownStateChanged(boolean isCountdownFinish) {
        // The problem link and voice button can be used only after the countdown has finished.
        problemLink.setEnabled(isCountdownFinish);
        receiveVoiceButton.setEnabled(isCountdownFinish);
    }

    @Override
    protected NetworkResult verifyCode(String authCode, String phoneNumber, String countryCode) {
        ThemeApi api = new ThemeApi(mContext);
        // An argument that passes StringUtils.isValidEmail is verified as an email, and anything
        // else as a phone number.
        return StringUtils.isValidEmail(phoneNumber) ?
                api.verifyEmailCode(phoneNumber, countryCode) :
                api.verifyPhoneCode(phoneNumber, countryCode);
    }

    @Override
    protected void onVerified(NetworkResult result, String response) {
        // When the activity is missing or finishing, the login task is not started.
        if (mActivity == null || mActivity.isFinishing()) {
            return;
        }
        new SmsLoginTask(mActivity, countryId, account).execute();
    }

    @Override
    protected NetworkResult<?> requestSmsCode(String phoneNumber, String countryCode) {
        NetworkResult<?> result;
        ThemeApi api = new ThemeApi(mContext);
        // An empty second argument returns null, and one containing "@" is sent an email code.
        // Otherwise the code type is 18 when the first argument is empty and 16 when it is not.
        if (TextUtils.isEmpty(countryCode)) {
            result = null;
        } else if (StringUtils.isNullOrEmpty(phoneNumber)) {
            result = countryCode.contains("@") ? api.sendEmailCode(countryCode) :
                    api.sendAuthCode(phoneNumber, countryCode, 18);
        } else {
            result = countryCode.contains("@") ? api.sendEmailCode(countryCode) :
                    api.sendAuthCode(phoneNumber, countryCode, 16);
        }
        return result;
    }

    @Override
    protected NetworkResult<?> requestVoiceCode(String countryCode, String phoneNumber) {
        NetworkResult<?> result;
        ThemeApi api = new ThemeApi(mContext);
        // An empty second argument gives null, and an address containing "@" gets an email code.
        // Otherwise sendAuthCode is called with type 17, and the arguments are passed in the order
        // received.
        if (TextUtils.isEmpty(phoneNumber)) {
            result = null;
        } else {
            result = phoneNumber.contains("@") ? api.sendEmailCode(phoneNumber) :
                    api.sendAuthCode(countryCode, phoneNumber, 17);
        }
        return result;
    }

    @Override
    protected String getAuthType() {
        // Matches type 16, which requestSmsCode sends when a phone number is given.
        return String.valueOf(16);
    }
}

/*
 * Second step of password recovery: it checks the code the user typed against an email or phone
 * account and picks a title from the inherited authCodeTypeValue. On success it drops itself and
 * opens ResetPasswordFragment, handing on the account, the isFromSetting flag read from its own
 * arguments and the inherited emailAuthCodeType. Going back finishes the whole activity instead of
 * returning to an earlier screen.
 */
package com.evdavan.sdk.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.ui.AuthCodeFragment;
import com.evdavan.sdk.ui.BaseActivity;
import com.evdavan.sdk.util.StringUtils;

/**
 * 忘记密码，输入验证码页
 */
public class ForgotVerificationFragment extends AuthCodeFragment {

    private Boolean fromSetting;

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        // Values 1 to 3 each pick their own title string; any other value sets no title here and
        // only logs an error.
        switch (authCodeTypeValue){
            case 1:
                mTitleLayout.setTitle(getResString("PasswordForgotVerificationFragment_1"));
                break;
            case 2:
                mTitleLayout.setTitle(getResString("PasswordForgotVerificationFragment_2"));
                break;
            case 3:
                mTitleLayout.setTitle(getResString("PasswordForgotVerificationFragment_3"));
                break;
            default:
                Log.e("ForgotVerification","onInitTitle: mAuthCodeType not right is " + authCodeTypeValue);
        }
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        if (null != getArguments()) {
            // A missing key reads as false.
            fromSetting = getArguments().getBoolean("isFromSetting", false);
        }
    }

    @Override
    protected NetworkResult verifyCode(String countryId, String account, String authCode) {
        ThemeApi api = new ThemeApi(mContext);
        // An account that passes the email check is verified by email code; anything else,
        // including a malformed address, goes to the phone check.
        if (StringUtils.isValidEmail(account)) {
            return api.verifyEmailCode(account, authCode);
        }
        return api.verifyPhoneCode(account, authCode);
    }

    @Override
    protected void onVerified(NetworkResult result, String account) {
        // The code screen is removed before the reset page is opened, so it is no longer the
        // current fragment when the new page appears.
        if (mActivity instanceof BaseActivity) {
            ((BaseActivity) mActivity).removeCurrentFragment();
        }
        Bundle b = new Bundle();
        b.putString("account", account);
        b.putBoolean("isFromSetting", fromSetting);
        b.putString("dfgaEmailAuthCodeType", emailAuthCodeType);
        switchFragment(ResetPasswordFragment.class, b);
    }

    @Override
    protected NetworkResult<?> requestSmsCode(String countryId, String account) {
        ThemeApi api = new ThemeApi(mContext);
        if (TextUtils.isEmpty(account)) {
            return null;
        }
        // Here a single '@' is enough to send an email code; any other account gets an SMS request
        // with type 10, the same value getAuthType returns.
        if (account.contains("@")) {
            return api.sendEmailCode(account);
        }
        return api.sendAuthCode(countryId, account, 10);
    }

    @Override
    protected String getAuthType() {
        return String.valueOf(10);
    }

    @Override
    protected void goBack(Bundle data) {
        finishActivity();
    }

}

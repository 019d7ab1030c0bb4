/*
 * Verifies the phone already on the account. The code is sent with sendAccountAuthCode and checked
 * with verifyPhoneCode, using only the entered code and no country or number. Success broadcasts
 * bind_or_verify_phone with value 2; back press broadcasts 3. Both then close the activity.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.ui.AuthCodeFragment;

public class BindPhoneAuthFragment extends AuthCodeFragment {


    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("AuthBindPhoneFragment_1"));
    }

    @Override
    protected NetworkResult<?> verifyCode(String country, String account, String code) {
        ThemeApi api = new ThemeApi(mContext);
        NetworkResult result = api.verifyPhoneCode(mCorePlatform.getAccount(mContext), code);
        return result;
    }

    @Override
    protected void onVerified(NetworkResult<?> result, String code) {
        Intent intent = new Intent();
        intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
        intent.putExtra("bind_or_verify_phone", 2);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        finishActivity();
    }

    @Override
    protected NetworkResult<?> requestSmsCode(String country, String account) {
        ThemeApi api = new ThemeApi(mContext);
        return api.sendAccountAuthCode(mCorePlatform.getAccount(mContext));
    }

    @Override
    protected String getAuthType() {
        // The auth type is fixed at 8 instead of reading authCodeType as the other bind screens
        // do.
        return String.valueOf(8);
    }

    @Override
    public void onBackPressed() {
        // After the base back handling, listeners are told with value 3 that the user left, and
        // the activity closes.
        super.onBackPressed();
        Intent intent = new Intent();
        intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
        intent.putExtra("bind_or_verify_phone", 3);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        finishActivity();
    }
}

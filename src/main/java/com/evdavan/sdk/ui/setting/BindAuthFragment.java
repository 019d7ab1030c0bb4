/*
 * Verifies a phone code and binds that phone to the signed-in account, using the request, verify
 * and result hooks of AuthCodeFragment. It is a phone-only form of BindAccountFragment: codes are
 * always requested with type 13 and checked with verifyAuthCode. On success it writes the phone
 * locally, raises the secure score, broadcasts the bind and closes the activity. A 12101 result
 * leads to a confirm dialog that tries bindContactInfo. If that fails, it sends a captcha and
 * moves to BindContactInfoFragment; a successful bind or a cancel closes the activity.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.api.RequestCallback;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.RequestParams;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.ui.AuthCodeFragment;
import com.evdavan.sdk.ui.setting.task.CellphoneAuthTasks;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.StringUtils;

import java.util.HashMap;

public class BindAuthFragment extends AuthCodeFragment {

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("BindAuthFragment_2"));
    }

    @Override
    protected NetworkResult<?> verifyCode(String country, String account, String code) {
        ThemeApi api = new ThemeApi(mContext);
        // The log tag differs from this class's name; it only labels the log line.
        Logger.logInfo("BindAuthForGameFragment", "onCheckAuthCode: authCodeType = " + authCodeType);
        // The verify call is the same whatever authCodeType holds; authCodeType only appears in
        // the log line and in getAuthType.
        NetworkResult result = api.verifyAuthCode(mCorePlatform.getAccount(mContext), country, account, code);
        return result;
    }

    @Override
    protected void onVerified(NetworkResult<?> result, String code) {
        // Nothing is written, broadcast or closed when no account is signed in.
        Account currentAccount = mCorePlatform.getAccount(mContext);
        if (currentAccount != null) {
            // The verified code value is stored as the account's phone in the platform and in the
            // account database.
            currentAccount.setPhone(code);
            mCorePlatform.setAccount(currentAccount);
            AccountDbManager.getInstance(mContext).updatePhone(currentAccount);
            // The secure score is a decimal string raised by 20, for example "0" becomes "20". A
            // non-numeric score throws NumberFormatException.
            currentAccount.setSecureScore((Integer.parseInt(currentAccount.getSecureScore()) + 20) + "");
            AccountManager.getInstance().saveAccount(mContext,currentAccount);
            AccountManager.getInstance().notifyAccountObservers(currentAccount);
            // Notify listeners that a phone number was bound
            if (StringUtils.isValidAccount(countryId, code)) {
                Intent intent = new Intent();
                intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
                intent.putExtra("bind_or_verify_phone", 1);
                LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
            }
            // The activity closes only when an account existed; otherwise the screen stays open.
            finishActivity();
        }
    }

    @Override
    protected NetworkResult<?> requestSmsCode(String country, String account) {
        // An empty account yields null and no request; otherwise the code is always requested with
        // type 13.
        NetworkResult result = null;
        ThemeApi api = new ThemeApi(mContext);
        if (!TextUtils.isEmpty(account)) {
            result = api.requestAuthCode(mCorePlatform.getAccount(mContext), country, account, 13);
        }
        return result;
    }

    @Override
    protected void onVerifyResult(NetworkResult<?> result, final String code) {
        // Only result code 12101 opens the dialog; every other code is ignored here.
        if (result.getCode() == 12101) {
            final HashMap map = RequestParams.getContextUidMap(mContext);
            // Unlike BindAccountFragment, the analytics type here is always platformThreeId.
            map.put("type", RequestParams.platformThreeId);
            
            Analytics.getInstance().trackEvent(mContext, "openLinkPhoneConfirmationButton", map);
            showConfirmDialog(getResString("lib_tips_need_add_contact_info"), getResString("lib_dialog_confirm"), 
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Analytics.getInstance().trackEvent(mContext, "clickConfirmLinkPhoneButton", map);
                            showAuthCodeDialog(code);
                        }
                    }, getResString("lib_dialog_cancel"), new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Analytics.getInstance().trackEvent(mContext, "clickConfirmLinkPhoneButton", map);
                            // Cancelling closes the whole activity instead of stepping back one
                            // fragment.
                            finishActivity();
                        }
                    });
        }
    }

    @Override
    protected boolean shouldHandleFailure(NetworkResult<?> result) {
        // Holding back 12101 leaves that code to the dialog in onVerifyResult; all other codes
        // follow the base rule.
        if (result.getCode() == 12101) {
            return false;
        }
        return super.shouldHandleFailure(result);
    }

    private void showAuthCodeDialog(final String code) {
        // A successful bind closes the activity; any failure falls back to setupActions.
        CellphoneAuthTasks.bindContactInfo(mContext, countryId, account, code,
                true, new CellphoneAuthTasks.AuthCallback() {
            
            @Override
            public void onSuccess() {
                finishActivity();
            }
            
            @Override
            public void onFail(int errorCode, String message) {
                setupActions();
            }
        });
    }
    
    private void setupActions() {
        // The captcha is sent with type 13. Either outcome opens BindContactInfoFragment, and a
        // failed send also carries auth_code_fail set to true.
        Account currentAccount = mCorePlatform.getAccount(mContext);
        
        CellphoneAuthTasks.sendPhoneCaptchaByAccount(mContext, currentAccount, account, countryId,
                13, false, new RequestCallback<Object>() {
                    
                    @Override
                    public void onSuccess(Object result) {
                        Bundle bundle = new Bundle();
                        bundle.putString("account", account);
                        bundle.putString("countryId", countryId);
                        bundle.putString("dfgaAuthCodeType", authCodeType);
                        
                        switchFragment(BindContactInfoFragment.class, bundle);
                    }
                    
                    @Override
                    public void onFail(int errorCode, String message) {
                        Bundle bundle = new Bundle();
                        bundle.putString("account", account);
                        bundle.putString("countryId", countryId);
                        bundle.putString("dfgaAuthCodeType", authCodeType);
                        bundle.putBoolean("auth_code_fail", true);
                        switchFragment(BindContactInfoFragment.class, bundle);
                    }
                });
    }


    @Override
    protected String getAuthType() {
        return String.valueOf(authCodeType);
    }
}

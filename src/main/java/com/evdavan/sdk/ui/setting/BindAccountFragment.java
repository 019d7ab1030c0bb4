/*
 * Runs one verification step for binding an email address or phone number to the signed-in
 * account, by filling the request, verify and result hooks of AuthCodeFragment. Whether the
 * account string passes StringUtils.isValidEmail decides between the email and phone endpoints and
 * the title. The bindType read from the arguments changes the verify endpoint when it is 4. When
 * it is 3, the success path re-checks the login token instead of updating stored contact data. A
 * result code of 12101 opens a confirm dialog that tries bindContactInfo, and if that fails, sends
 * a captcha and moves to BindContactInfoFragment.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.api.RequestCallback;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.common.RequestParams;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.AuthCodeFragment;
import com.evdavan.sdk.ui.login.task.CheckTokenTask;
import com.evdavan.sdk.ui.setting.task.CellphoneAuthTasks;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;

import java.util.HashMap;

public class BindAccountFragment extends AuthCodeFragment {

    /**
     * Argument key for bindType. Bundle.getShort returns 0 when the key is absent, so a caller
     * that omits it gets the default paths.
     */
    private static final String EXTRA_BIND_PHONE_TYPE = "extra_bind_phone_type";
    /**
     * 4 switches verifyCode to verifyNewPhoneCode, 3 sends onVerified down the token re-check
     * branch, and any other value, including the default 0, takes the ordinary paths.
     */
    private short bindType = 0;

    @Override
    protected void onInitTitle(boolean isShowTitle) {
    	// The title is always shown, whatever the caller passed; its text depends on whether
    	// account looks like an email.
    	super.onInitTitle(true);
        if (StringUtils.isValidEmail(account)) {
            mTitleLayout.setTitle(getResString("BindAuthFragment_1"));
        } else {
            mTitleLayout.setTitle(getResString("BindAuthFragment_2"));
        }
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        if (getArguments() != null) {
            bindType = getArguments().getShort(EXTRA_BIND_PHONE_TYPE);
        }
    }

    @Override
    protected NetworkResult<?> requestSmsCode(String country, String account) {
        NetworkResult result = null;
        ThemeApi api = new ThemeApi(mContext);
        if (!TextUtils.isEmpty(account)) {
            if (StringUtils.isValidEmail(account)) {
                result = api.requestEmailCode(mCorePlatform.getAccount(mContext), account);
            } else {
                result = api.requestAuthCode(mCorePlatform.getAccount(mContext), country, account, 13);
            }
        }
        return result;
    }

    @Override
    protected String getAuthType() {
        return String.valueOf(authCodeType);
    }

    @Override
    protected NetworkResult<?> verifyCode(String country, String account, String code) {
        ThemeApi api = new ThemeApi(mContext);
        NetworkResult result;
        // The email check runs first, so an email account is verified through verifyEmailCode even
        // when bindType is 4.
        if (StringUtils.isValidEmail(account)) {
            result = api.verifyEmailCode(mCorePlatform.getAccount(mContext), account, code);
        } else if (bindType == 4) {
            result = api.verifyNewPhoneCode(mCorePlatform.getAccount(mContext), country, account, code);
        } else {
            result = api.verifyAuthCode(mCorePlatform.getAccount(mContext), country, account, code);
        }
        return result;
    }

    @Override
    protected void onVerified(NetworkResult<?> result, String code) {
        // Every bindType except 3 updates the locally held account; 3 instead finishes a login.
        if (bindType != 3) {
            Account currentAccount = mCorePlatform.getAccount(mContext);
            if (currentAccount != null) {
                // The format of code decides which field is written: an email-shaped value becomes
                // the email, anything else becomes the phone. Each is written to both the platform
                // and the account database.
                if (StringUtils.isValidEmail(code)) {
                    currentAccount.setEmail(code);
                    mCorePlatform.setAccount(currentAccount);
                    AccountDbManager.getInstance(mContext).updateEmail(currentAccount);
                } else {
                    currentAccount.setPhone(code);
                    mCorePlatform.setAccount(currentAccount);
                    AccountDbManager.getInstance(mContext).updatePhone(currentAccount);
                }

                // The secure score is stored as a decimal string and raised by 20, for example
                // "40" becomes "60". A non-numeric score makes Integer.parseInt throw
                // NumberFormatException.
                currentAccount.setSecureScore((Integer.parseInt(currentAccount.getSecureScore()) + 20) + "");
                // The account is saved before the observers are notified, so they see the stored
                // state.
                AccountManager.getInstance().saveAccount(mContext,currentAccount);
                AccountManager.getInstance().notifyAccountObservers(currentAccount);

                // The phone broadcast, with value 1, is sent only when code passes isValidAccount
                // for the current countryId, so an email bind sends nothing here.
                if (StringUtils.isValidAccount(countryId, code)) {
                    Intent intent = new Intent();
                    intent.setAction("evdavan.intent.action.BIND_OR_VERIFY_PHONE");
                    intent.putExtra("bind_or_verify_phone", 1);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                }

                Bundle bundle = new Bundle();
                bundle.putBoolean("bindInfoState", true);
                // Cancel-bind type 0 marks this direct path; the path through showAuthCodeDialog
                // passes 1 instead.
                bundle.putShort("extra_cancel_bind_type", (short) 0);
                switchFragment(CancelBindFragment.class, bundle);
            }
        } else {
            // Re-check the current token and finish the login flow
            final boolean precheckPassed = ((LoginManager.LoginPrecheck) mActivity).check();
            // This branch dereferences the account without a null check, unlike the branch above,
            // so an account must exist when bindType is 3.
            final Account currentAccount = CorePlatform.getInstance().getAccount(mContext);
            new CheckTokenTask(mContext, currentAccount.getUserId(), currentAccount.getToken(), false, true, 
                    new CheckTokenTask.Callback() {
                
                @Override
                public void onSuccess() {
                    // Success is reported first. Then the current account is resumed if the
                    // precheck passed, or refreshed if it did not, and the activity closes.
                    handleLoginResult(precheckPassed);
                    finishActivity();
                }
                
                @Override
                public void onFailure(NetworkResult<Object> result) {
                    // On failure the screen stays open; the server message is shown only when
                    // non-empty, and the failure is reported under the account's platform name.
                    if (!TextUtils.isEmpty(result.getMessage())) {
                        ToastUtil.show(mContext, result.getMessage());
                    }
                    String type = RequestParams.getPlatformName(currentAccount);
                    LoginManager.getInstance().reportLoginFailure(mContext, type, CommonHelper.user, result);
                }
                
                private void handleLoginResult(boolean success) {
                    LoginManager.getInstance().reportLoginSuccess(mContext, CommonHelper.user);
                    if (success) {
                        LoginManager.getInstance().resumeCurrentAccount(mContext);
                    } else {
                        LoginManager.getInstance().refreshCurrentAccount(mContext);
                    }
                }
            }).execute();
        }
    }

    @Override
    protected void onVerifyResult(NetworkResult<?> result, final String code) {
        // Only result code 12101 is handled here; any other code does nothing in this method.
        if (result.getCode() == 12101) {
            final HashMap dfgaMap = RequestParams.getContextUidMap(mContext);
            if (bindType == 3) {
                // The analytics type tells the bindType 3 flow apart from all others. The same map
                // is reused by both button events below.
                dfgaMap.put("type", RequestParams.platformOneId);
            } else {
                dfgaMap.put("type", RequestParams.platformTwoId);
            }
            
            Analytics.getInstance().trackEvent(mContext, "openLinkPhoneConfirmationButton", dfgaMap);
            // Confirm tries to bind the contact info with the entered code; cancel only logs the
            // choice and steps back one fragment.
            showConfirmDialog(getResString("lib_tips_need_add_contact_info"), getResString("lib_dialog_confirm"), 
                    new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            Analytics.getInstance().trackEvent(mContext, "clickConfirmLinkPhoneButton", dfgaMap);
                            showAuthCodeDialog(code);
                        }
                    }, getResString("lib_dialog_cancel"), new View.OnClickListener() {
                        
                        @Override
                        public void onClick(View v) {
                            Analytics.getInstance().trackEvent(mContext, "clickCancelLinkPhoneButton", dfgaMap);
                            goBack();
                        }
                    });
        }
    }
    
    @Override
    protected boolean shouldHandleFailure(NetworkResult<?> result) {
        // Returning false for 12101 leaves that code to the dialog in onVerifyResult; every other
        // code defers to the base decision.
        if (result.getCode() == 12101) {
            return false;
        }
        return super.shouldHandleFailure(result);
    }
    
    private void showAuthCodeDialog(final String code) {
        // A successful bind goes to CancelBindFragment with cancel type 1. Any failure, whatever
        // its errorCode, falls back to setupActions, which sends a captcha.
        CellphoneAuthTasks.bindContactInfo(mContext, countryId, account, code, true,
                new CellphoneAuthTasks.AuthCallback() {
            
            @Override
            public void onSuccess() {
                Bundle bundle = new Bundle();
                bundle.putBoolean("bindInfoState", true);
                bundle.putShort("extra_cancel_bind_type", (short) 1);
                switchFragment(CancelBindFragment.class, bundle);
            }
            
            @Override
            public void onFail(int errorCode, String message) {
                setupActions();
            }
        });
    }
    
    private void setupActions() {
        // The captcha is sent with type 13. Both outcomes open BindContactInfoFragment with the
        // same account, countryId and auth type, and a failed send is flagged with auth_code_fail
        // set to true.
        Account currentAccount = mCorePlatform.getAccount(mContext);
        
        CellphoneAuthTasks.sendPhoneCaptchaByAccount(mContext, currentAccount, account, countryId,
                13, false, new RequestCallback<Object>() {
                    
                    @Override
                    public void onSuccess(Object result) {
                        Bundle bundle = new Bundle();
                        // The outer instance is named explicitly because these reads happen inside
                        // an anonymous RequestCallback.
                        bundle.putString("account", BindAccountFragment.this.account);
                        bundle.putString("countryId", BindAccountFragment.this.countryId);
                        bundle.putString("dfgaAuthCodeType", BindAccountFragment.this.authCodeType);
                        
                        switchFragment(BindContactInfoFragment.class, bundle);
                    }
                    
                    @Override
                    public void onFail(int errorCode, String message) {
                        Bundle bundle = new Bundle();
                        bundle.putString("account", BindAccountFragment.this.account);
                        bundle.putString("countryId", BindAccountFragment.this.countryId);
                        bundle.putString("dfgaAuthCodeType", BindAccountFragment.this.authCodeType);
                        bundle.putBoolean("auth_code_fail", true);
                        switchFragment(BindContactInfoFragment.class, bundle);
                    }
                });
    }
    
}

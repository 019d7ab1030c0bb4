/*
 * Sends a verification code to the account's phone, or to its email when there is no phone. It
 * then opens ForgotVerificationFragment through ActivityAuthCode with the target, the code type
 * and a flag marking the settings entry point. The constructor picks the target and type.
 * sendAuthCode runs in the background and checks the account before sending anything.
 */
package com.evdavan.sdk.ui.setting.task;

import android.content.Context;
import android.os.Bundle;

import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.ui.ApiRequestTask;
import com.evdavan.sdk.ui.login.ActivityAuthCode;
import com.evdavan.sdk.ui.login.ForgotVerificationFragment;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.StringUtils;

public class SendAuthCodeTask extends ApiRequestTask {
    private String accountTarget;
    // 1: phone, 0: email
    private int targetType;
    private String emailAuthCodeType;

    /**
     * 2 when the account has no password, 3 when it has one.
     */
    private int authCodeType;

    @Override
    protected Object doInBackground(Object[] params) {
        return sendAuthCode(params);
    }

    public SendAuthCodeTask(final Context context, final Account account){
        super(context, ResourceUtils.getString(context, "lib_sending"));
        this.accountTarget = account.getPhone();
        targetType = 1;
        if(StringUtils.isNullOrEmpty(accountTarget)){
            accountTarget = account.getEmail();
            targetType = 0;
        }
        if(!account.isHasPwd()) {
            authCodeType = 2;
        }else{
            authCodeType = 3;
        }
    }

    protected NetworkResult sendAuthCode(Object... params) {
        ThemeApi themeApi = new ThemeApi(contextRef.get());
        // Only two codes change the flow. 10008 sends the code. 0 is rewritten to 1 with a
        // resource message, and no code is sent. Any other result is returned unchanged.
        NetworkResult result = themeApi.checkAccount(accountTarget);

        if(result.getCode() == 10008){
            switch (targetType){
                case 0:
                    emailAuthCodeType="set";
                    result = themeApi.sendEmailCode(accountTarget);
                    break;
                case 1:
                    // Phone codes are sent with type 10, the same value put in the bundle as
                    // dfgaAuthCodeType.
                    result = themeApi.sendAuthCode(accountTarget, 10);
                    break;
            }
        }else if(result.getCode() == 0){
            result.setCode(1);
            switch (targetType) {
                case 0:
                    emailAuthCodeType = "set";
                    result.setMessage(ResourceUtils.getString(contextRef.get(), "AccountManagerFragment_1"));
                    break;
                case 1:
                    result.setMessage(ResourceUtils.getString(contextRef.get(), "AccountManagerFragment_2"));
                    break;
            }
        }
        return result;
    }

    @Override
    protected void onSuccess(NetworkResult result) {
        final Context context = contextRef.get();
        if(context == null){
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("account",accountTarget);
        bundle.putInt("auth_code_type",authCodeType);
        bundle.putString("dfgaAuthCodeType", String.valueOf(10));
        // Null for a phone target, since only the email branches set emailAuthCodeType.
        bundle.putString("dfgaEmailAuthCodeType",emailAuthCodeType);
        bundle.putBoolean("isFromSetting",true);
        ActivityAuthCode.start(context,ForgotVerificationFragment.class,bundle,true);
    }
}

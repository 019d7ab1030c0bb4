/*
 * Resets an account's password in the background. On success it saves the returned account, shows
 * a toast and finishes the calling activity. The request goes to the email reset when the account
 * string is a valid email, and to the phone reset otherwise.
 */
package com.evdavan.sdk.ui.setting.task;

import android.app.Activity;
import android.content.Context;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.ui.ApiRequestTask;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;

import java.lang.ref.WeakReference;

public class PasswordResetTask extends ApiRequestTask {
    /**
     * Kept apart from the base class's contextRef so finishActivity can reach the activity itself;
     * held weakly so the task does not keep it reachable.
     */
    protected WeakReference<Activity> activityRef;
    private final String account;
    private final String password;

    @Override
    protected Object doInBackground(Object[] params) {
        return resetPassword(params);
    }

    public PasswordResetTask(final Activity activity, String account, String password){
        super(activity, ResourceUtils.getString(activity, "PasswordForgotResetPasswordFragment_5"),true,true);
        activityRef = new WeakReference<>(activity);
        this.account = account;
        this.password = password;
    }

    /**
     * Returns null when the context has been collected, so no request is made.
     */
    protected NetworkResult<Account> resetPassword(Object... params){
        Context context = contextRef.get();
        if(context == null){
            return null;
        }
        ThemeApi themeApi = new ThemeApi(context);
        if(StringUtils.isValidEmail(account)){
            return themeApi.resetPasswordByEmail(account,password);
        }else{
            return themeApi.resetPasswordByPhone(account,password);
        }
    }

    @Override
    protected void onSuccess(NetworkResult<?> result) {
        super.onSuccess(result);
        Context context = contextRef.get();
        if(context == null){
            return;
        }

        // This local Account shadows the String field of the same name; the result data must be
        // non-null for the next line.
        Account account =  (Account)result.getData();
        //重置密码后，登录时间不取当前时间
        account.setLastLoginTime(CorePlatform.getMainHandler().getAccount(context).getLastLoginTime());
        AccountManager.getInstance().saveAccount(context, account);
        ToastUtil.show(context, ResourceUtils.getString(context, "lib_update_password_success"));
        finishActivity();

    }

    void finishActivity(){
        if(activityRef.get() != null){
            activityRef.get().finish();
        }
    }
}

/*
 * Submits account and password through loginByCredentials and otherwise follows the shared login
 * flow, except that the phone-binding step after success is never taken.
 */
package com.evdavan.sdk.ui.login.task;

import android.app.Activity;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.StringUtils;

/**
 * Logs in with credentials. The login type is phone when account passes isValidPhone, otherwise
 * evdavanEmail.
 */
public class PasswordLoginTask extends AbstractUserLoginTask {

    private final String account;
    private final String password;

    public PasswordLoginTask(Activity context, String account, String password) {
        super(context, ResourceUtils.getString(context, "lib_verifying_account_and_password"), true, true);
        this.account = account;
        this.password = password;
    }

    @Override
    NetworkResult<Account> requestLogin(Activity ctx) {
        return LoginManager.getInstance().loginByCredentials(ctx, account, password);
    }

    @Override
    String getLoginType() {
        // This value only labels the failure report in onError; the request sends account
        // unchanged.
        return StringUtils.isValidPhone(account) ? CommonHelper.phone : CommonHelper.evdavanEmail;
    }

    @Override
    protected boolean isBindingRequired() {
        // Success therefore goes straight to navigateAfterLogin, whatever isSetThirdCellphone
        // reports.
        return false;
    }
}

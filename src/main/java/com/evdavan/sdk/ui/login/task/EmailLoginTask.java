package com.evdavan.sdk.ui.login.task;

import android.app.Activity;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.util.ResourceUtils;

/**
 * Sends username and password through loginBySms and reports failures under the phone login
 * type.
 */
public class EmailLoginTask extends AbstractUserLoginTask {

    private final String account;
    private final String password;

    public EmailLoginTask(Activity ctx, String username, String pwd) {
        super(ctx, ResourceUtils.getString(ctx, "SendEmailOrPhoneFragment_10"), true, true);
        this.password = pwd;
        this.account = username;
    }

    @Override
    NetworkResult<Account> requestLogin(Activity ctx) {
        return LoginManager.getInstance().loginBySms(ctx, account, password);
    }

    @Override
    protected void navigateAfterLogin(Activity activity, Account account, boolean autoLogin) {
        // Accounts with isSetPwd go on to ActivityLogin with their user name.
        if (account.isSetPwd()) {
            ActivityLogin.launch(activity, account.getUserName(), autoLogin, getKeepActivity());
            finishIfAllowed();
        } else {
            super.navigateAfterLogin(activity, account, autoLogin);
        }
    }

    @Override
    String getLoginType() {
        return CommonHelper.phone;
    }

    @Override
    protected boolean isBindingRequired() {
        return false;
    }

    @Override
    protected void finishLogin(Activity activity) {
        super.finishLogin(activity);
        finishIfAllowed();
    }
}

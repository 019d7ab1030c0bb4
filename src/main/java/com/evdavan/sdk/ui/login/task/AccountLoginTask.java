/*
 * Logs in with the account name and password held in a PassportLoginInfo by handing them to
 * LoginManager.loginByCredentials, and reports the attempt under the CommonHelper.tortatixNative
 * login type; the shared flow, including showing the lib_login_tips text, lives in
 * AbstractUserLoginTask.
 */
package com.evdavan.sdk.ui.login.task;

import android.app.Activity;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.PassportLoginInfo;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.util.ResourceUtils;

/**
 * 账号登录
 */
public class AccountLoginTask extends AbstractUserLoginTask {

    private final PassportLoginInfo accountInfo;

    public AccountLoginTask(Activity context, PassportLoginInfo accountInfo) {
        super(context, ResourceUtils.getString(context, "lib_login_tips"), true, true);
        this.accountInfo = accountInfo;
    }

    @Override
    NetworkResult<Account> requestLogin(Activity context) {
        // Reads the credentials only when the request runs, so the info object must already hold
        // them.
        return LoginManager.getInstance().loginByCredentials(context, accountInfo.getAccount(), accountInfo.getPassword());
    }

    @Override
    String getLoginType() {
        return CommonHelper.tortatixNative;
    }
}

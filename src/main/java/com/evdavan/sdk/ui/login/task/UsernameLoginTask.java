package com.evdavan.sdk.ui.login.task;

import android.app.Activity;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.util.ResourceUtils;

/**
 * Sends account and password through loginByQq and reports failures under the qq login type.
 */
public class UsernameLoginTask extends AbstractUserLoginTask {

    private final String account;
    private final String password;

    public UsernameLoginTask(Activity context, String account, String password) {
        super(context, ResourceUtils.getString(context, "lib_login_tips"), true, true);
        this.account = account;
        this.password = password;
    }

    @Override
    NetworkResult<Account> requestLogin(Activity ctx) {
        return LoginManager.getInstance().loginByQq(ctx, account, password);
    }

    @Override
    String getLoginType() {
        return CommonHelper.qq;
    }
}

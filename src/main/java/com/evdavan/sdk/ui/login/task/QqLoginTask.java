/*
 * Supplies the QQ pieces that AbstractUserLoginTask needs. The constructor keeps the token and
 * expiry as final fields. requestLogin passes them, with the activity the base task supplies, to
 * LoginManager.loginByQq. getLoginType names CommonHelper.qq.
 */
package com.evdavan.sdk.ui.login.task;

import android.app.Activity;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.util.ResourceUtils;

/**
 * Sends the QQ access token and expiry through loginByQq and reports failures under the qq login
 * type.
 */
public class QqLoginTask extends AbstractUserLoginTask {

    private final String accessToken;
    private final String expire;

    public QqLoginTask(Activity context, String accessToken, String expire) {
        // Passes the "lib_login_tips" string as the task message and sets both base flags.
        super(context, ResourceUtils.getString(context, "lib_login_tips"), true, true);
        this.accessToken = accessToken;
        this.expire = expire;
    }

    @Override
    NetworkResult<Account> requestLogin(Activity ctx) {
        return LoginManager.getInstance().loginByQq(ctx, accessToken, expire);
    }

    @Override
    String getLoginType() {
        return CommonHelper.qq;
    }
}

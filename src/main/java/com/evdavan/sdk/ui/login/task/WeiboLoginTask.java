/*
 * Supplies the Weibo pieces that AbstractUserLoginTask needs: requestLogin sends the stored token
 * and expiry through LoginManager.loginByWeibo, and getLoginType names CommonHelper.weibo.
 */
package com.evdavan.sdk.ui.login.task;

import android.app.Activity;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.util.ResourceUtils;

public class WeiboLoginTask extends AbstractUserLoginTask {

    private final String token;
    private final String expire;

    public WeiboLoginTask(Activity context, String token, String expire) {
        // Same "lib_login_tips" message and flags as QqLoginTask.
        super(context, ResourceUtils.getString(context, "lib_login_tips"), true, true);
        this.token = token;
        this.expire = expire;
    }

    @Override
    NetworkResult<Account> requestLogin(Activity ctx) {
        return LoginManager.getInstance().loginByWeibo(ctx, token, expire);
    }

    @Override
    String getLoginType() {
        return CommonHelper.weibo;
    }

}

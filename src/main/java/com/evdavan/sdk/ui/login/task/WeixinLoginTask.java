package com.evdavan.sdk.ui.login.task;

import android.app.Activity;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.util.ResourceUtils;

public class WeixinLoginTask extends AbstractUserLoginTask {

    private final String code;

    public WeixinLoginTask(Activity activity, String code) {
        super(activity, ResourceUtils.getString(activity, "lib_login_tips"), true, true);
        this.code = code;
    }

    /**
     * The code is passed to loginByWeixin, not a password login, and the result is reported
     * under the wechat login type.
     */
    @Override
    NetworkResult<Account> requestLogin(Activity context) {
        return LoginManager.getInstance().loginByWeixin(context, code);
    }

    @Override
    String getLoginType() {
        return CommonHelper.wechat;
    }
}

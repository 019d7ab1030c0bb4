/*
 * Supplies the phone pieces that AbstractUserLoginTask needs. The request goes through
 * LoginManager.loginBySms with the area code id and cellphone, binding is not required, and the
 * login type is CommonHelper.phone. Navigation is overridden so accounts flagged isSetPwd go to
 * the set-password screen, and finishIfAllowed is called after the base finishLogin.
 */
package com.evdavan.sdk.ui.login.task;

import android.app.Activity;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.util.ResourceUtils;

/**
 * Sends the area code id and cellphone through loginBySms and reports failures under the phone
 * login type.
 */
public class SmsLoginTask extends AbstractUserLoginTask {

    private final String areaCodeId;
    private final String cellphone;

    public SmsLoginTask(Activity ctx, String areaCodeId, String cellphone) {
        super(ctx, ResourceUtils.getString(ctx, "SendEmailOrPhoneFragment_10"), true, true);
        this.cellphone = cellphone;
        this.areaCodeId = areaCodeId;
    }

    @Override
    NetworkResult<Account> requestLogin(Activity ctx) {
        return LoginManager.getInstance().loginBySms(ctx, areaCodeId, cellphone);
    }

    @Override
    protected void navigateAfterLogin(Activity activity, Account account, boolean autoLogin) {
        // Accounts with isSetPwd go on to ActivityLogin with their user name.
        if (account.isSetPwd()) {
            // This launch opens SetPasswordFragment with the user name as "account"; autoLogin
            // becomes the is_normal_login flag that the screen's completeLogin checks.
            ActivityLogin.launch(activity, account.getUserName(), autoLogin, getKeepActivity());
            finishIfAllowed();
        } else {
            // Any other account takes the base class's navigation.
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
        // The base finishLogin runs first.
        super.finishLogin(activity);
        finishIfAllowed();
    }
}

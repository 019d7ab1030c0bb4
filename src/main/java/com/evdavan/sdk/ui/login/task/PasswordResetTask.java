/*
 * Fits a password reset into the shared login flow. The server reply is handled like any login, so
 * a returned Account signs the user in, and failures are labelled with the email login type.
 */
package com.evdavan.sdk.ui.login.task;

import android.app.Activity;
import android.content.Context;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.util.ResourceUtils;

/**
 * Logs in through resetPasswordByEmail with account and password. Success also tracks an event when type
 * is "findpwd".
 */
public class PasswordResetTask extends AbstractUserLoginTask {

    private final String account;
    private final String password;
    private final String type;

    public PasswordResetTask(Activity context, String account, String password, String type) {
        super(context, ResourceUtils.getString(context, "PasswordForgotResetPasswordFragment_5"), true, true);
        this.account = account;
        this.password = password;
        this.type = type;
    }

    @Override
    NetworkResult<Account> requestLogin(Activity ctx) {
        return LoginManager.getInstance().resetPasswordByEmail(ctx, account, password);
    }

    @Override
    protected void onSuccess(NetworkResult network) {
        // The shared navigation runs first; the event is tracked afterwards, and only while the
        // context is alive.
        super.onSuccess(network);

        Context context = contextRef.get();
        if (context != null) {
            if ("findpwd".equals(type)) {
                // The event carries an empty uid map rather than the logged-in account's ids.
                Analytics.getInstance().trackEvent(context, "setNewEvdaVanNewPwdSuccess", CommonHelper.emptyUidMap());
            }
        }
    }

    @Override
    String getLoginType() {
        return CommonHelper.evdavanEmail;
    }
}

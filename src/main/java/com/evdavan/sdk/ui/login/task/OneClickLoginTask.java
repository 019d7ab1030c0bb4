/*
 * Runs a fast login for one account through loginByFastSms and changes the shared flow in several
 * places. It reports its own success event and sends accounts that already have a password to
 * ActivityLogin. It also closes the one-click auth activity together with the host. Cancelling
 * face detection clears the session but does not reopen the login page, because retryLogin is
 * empty.
 */
package com.evdavan.sdk.ui.login.task;

import android.app.Activity;
import android.content.Context;

import com.cmic.sso.sdk.auth.AuthnHelper;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.ActivityLogin;
import com.evdavan.sdk.util.ResourceUtils;

/**
 * Login through loginByFastSms. Its own autoLogin flag replaces the activity check everywhere.
 */
public class OneClickLoginTask extends AbstractUserLoginTask {

    private final String account;
    private final boolean autoLogin;

    public OneClickLoginTask(Activity context, String account, boolean autoLogin) {
        super(context, ResourceUtils.getString(context, "lib_login_tips"), true, true);
        this.account = account;
        this.autoLogin = autoLogin;
    }

    @Override
    NetworkResult<Account> requestLogin(Activity ctx) {
        return LoginManager.getInstance().loginByFastSms(ctx, account);
    }

    @Override
    String getLoginType() {
        return CommonHelper.oneClick;
    }

    @Override
    protected void onLoginPrepared(Activity activity) {
        // Sends a success event labelled with the one-click login type, in place of the base
        // reportLoginSuccess.
        LoginManager.getInstance().sendLoginSuccessEvent(activity, getLoginType(), CommonHelper.user);
    }

    @Override
    protected void navigateAfterLogin(Activity activity, Account account, boolean autoLogin) {
        // An account with a password goes to ActivityLogin with its user name and the same flags,
        // rather than being resumed or refreshed.
        if (account.isSetPwd()) {
            ActivityLogin.launch(activity, account.getUserName(), autoLogin, getKeepActivity());
            finishIfAllowed();
        } else {
            super.navigateAfterLogin(activity, account, autoLogin);
        }
    }

    @Override
    protected boolean checkActivityFlag(Activity activity) {
        return autoLogin;
    }

    @Override
    void finishIfAllowed() {
        // Both the auth activity and the host are closed, each only if its reference is still
        // present.
        if (!getKeepActivity()) {
            if (contextRef.get() != null) AuthnHelper.getInstance(contextRef.get()).quitAuthActivity();
            if (activityRef.get() != null) activityRef.get().finish();
        }
    }

    /**
     * Empty, so cancelling face detection neither finishes the activity stack nor reopens the
     * login page.
     */
    @Override
    protected void retryLogin(Context context) {

    }

}

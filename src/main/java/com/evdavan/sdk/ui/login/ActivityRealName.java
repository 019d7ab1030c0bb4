package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.BaseActivity;

/**
 * Host of the real-name form that a login needs before it completes (server code 12102).
 */
public class ActivityRealName extends BaseActivity implements LoginManager.LoginPrecheck {

    private boolean isNormalLogin = true;

    public static void start(Context context, boolean normalLogin, boolean beforeLogin) {
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_IS_BEFORE_LOGIN", beforeLogin);
        context.startActivity(ActivityLogin.createIntent(context, ActivityRealName.class, RealNameFragment.class,
                args, normalLogin));
    }

    @Override
    protected void onInitData(Intent intent) {
        Bundle args = intent.getBundleExtra(ActivityLogin.EXTRA_ARGS);
        if (args != null) {
            mFragmentBundle = args;
        }
        isNormalLogin = intent.getBooleanExtra(ActivityLogin.EXTRA_NORMAL_LOGIN, true);
    }

    @Override
    protected void onInitViews() {
        switchFragment(RealNameFragment.class, mFragmentBundle);
    }

    @Override
    public boolean check() {
        return isNormalLogin;
    }
}

package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.AgeRatingActivity;

/**
 * Host of the verification-code screens (find or change the password). The age badge shows when
 * the screen arguments ask for it ("show_age_rating").
 */
public class ActivityAuthCode extends AgeRatingActivity implements LoginManager.LoginPrecheck {

    private boolean isNormalLogin = true;

    public static void start(Context context, Class<? extends Fragment> fragmentClazz, Bundle args,
                             boolean normalLogin) {
        context.startActivity(ActivityLogin.createIntent(context, ActivityAuthCode.class, fragmentClazz, args,
                normalLogin));
    }

    @Override
    protected void onInitData(Intent intent) {
        mFragmentClazz = (Class<? extends Fragment>) intent.getSerializableExtra(ActivityLogin.EXTRA_FRAGMENT);
        Bundle args = intent.getBundleExtra(ActivityLogin.EXTRA_ARGS);
        if (args != null) {
            mFragmentBundle = args;
        }
        isNormalLogin = intent.getBooleanExtra(ActivityLogin.EXTRA_NORMAL_LOGIN, true);
    }

    @Override
    protected boolean isAgeRatingEnabled() {
        return mFragmentBundle.getBoolean("show_age_rating", false);
    }

    @Override
    protected void onInitViews() {
        super.onInitViews();
        switchFragment(mFragmentClazz, mFragmentBundle);
    }

    @Override
    public boolean check() {
        return isNormalLogin;
    }
}

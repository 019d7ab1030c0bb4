package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * Host of the verification-code screens (find or change the password). The age badge shows when
 * the screen arguments ask for it ("show_age_rating"); the rest is the login host's.
 */
public class ActivityAuthCode extends ActivityLogin {

    public static void start(Context context, Class<? extends Fragment> fragmentClazz, Bundle args,
                             boolean normalLogin) {
        context.startActivity(ActivityLogin.createIntent(context, ActivityAuthCode.class, fragmentClazz, args,
                normalLogin));
    }

    @Override
    protected boolean isAgeRatingEnabled() {
        return mFragmentBundle.getBoolean("show_age_rating", false);
    }
}

package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.os.Bundle;

/**
 * Host of the real-name form that a login needs before it completes (server code 12102). It is a
 * login screen, so it closes with the other login screens once the login is done.
 */
public class ActivityRealName extends ActivityLogin {

    public static void start(Context context, boolean normalLogin, boolean beforeLogin) {
        Bundle args = new Bundle();
        args.putBoolean("EXTRA_IS_BEFORE_LOGIN", beforeLogin);
        context.startActivity(ActivityLogin.createIntent(context, ActivityRealName.class, RealNameFragment.class,
                args, normalLogin));
    }
}

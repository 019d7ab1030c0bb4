package com.evdavan.sdk.ui.login;

import android.content.Context;

/**
 * The start page in fast-login mode: the same screens as ActivityStartAccount, immersive, with
 * the age badge kept clear of the navigation bar.
 */
public class ActivityFastStartAccount extends ActivityStartAccount {

    public static void start(Context context, boolean normalLogin, boolean translucent, boolean hideBack,
                             String sourceType) {
        context.startActivity(createIntent(context, ActivityFastStartAccount.class, normalLogin, translucent,
                hideBack, sourceType));
    }

    public static void startWithLoginWay(Context context, boolean normalLogin, boolean translucent,
                                         boolean hideBack, String sourceType) {
        start(context, normalLogin, translucent, hideBack, sourceType);
    }

    @Override
    protected void onInitViews() {
        super.onInitViews();
        applyImmersiveMode();
        updateMarginForNavBar();
    }
}

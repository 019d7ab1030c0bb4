package com.evdavan.sdk.ui.login;

import android.view.View;

import com.evdavan.sdk.ui.BaseFragment;

/**
 * Base of the login screens. With the "login_translucent" argument the game stays visible behind
 * the login frame and the logo is hidden; otherwise the game is dimmed.
 */
public abstract class BaseLoginFragment extends BaseFragment {

    protected boolean isTranslucent;

    @Override
    protected void onInitData() {
        super.onInitData();
        if (getArguments() != null) {
            isTranslucent = getArguments().getBoolean("login_translucent", false);
        }
    }

    @Override
    protected void onInitViewData() {
        super.onInitViewData();
        if (!isTranslucent) {
            setBackgroundHalfTransparent(false);
        }
    }

    protected void initLogo(View logo) {
        if (logo != null) {
            logo.setVisibility(isTranslucent ? View.GONE : View.VISIBLE);
        }
    }
}

/*
 * Opens and hosts the first page of the platform login. Every starter builds its intent through
 * ActivityLogin.createIntent, so the screen class, argument bundle and normal-login flag travel
 * under the extras that ActivityLogin reads. onInitData reads them back, and onInitViews shows the
 * named screen, or picks one from the saved accounts when none was named. check() and
 * isAutoLogin() both answer with the normal-login flag, and onActivityResult passes the listed
 * request codes on to the screen on top.
 */
package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.AgeRatingActivity;

import java.util.List;

/**
 * Start page of the platform login: the saved-account list when accounts are stored, otherwise
 * the phone login page. Third-party sign-in results (QQ, Weibo) are handed to the current
 * screen, which passes them to the login handlers.
 */
public class ActivityStartAccount extends AgeRatingActivity implements LoginManager.LoginPrecheck {

    /**
     * Request codes whose results go to the screen on top rather than to this activity; see
     * onActivityResult.
     */
    private static final int[] SSO_REQUEST_CODES = {11101, 10102, 32973};

    private boolean isNormalLogin = true;

    public static void start(Context context, boolean normalLogin) {
        // No screen class is given, so onInitViews chooses between the account list and the phone
        // login page.
        context.startActivity(ActivityLogin.createIntent(context, ActivityStartAccount.class, null, null, normalLogin));
    }

    /**
     * @param hideBack    hides the back arrow of the phone login page
     * @param sourceType  where the user came from, e.g. "one_fast_login"; with a source the phone
     *                    login page opens directly
     */
    public static void start(Context context, boolean normalLogin, boolean translucent, boolean hideBack,
                             String sourceType) {
        // This class's createIntent always names AccountLoginFragment, so this path never shows
        // the saved-account list.
        context.startActivity(createIntent(context, ActivityStartAccount.class, normalLogin, translucent,
                hideBack, sourceType));
    }

    /**
     * Static, so it always opens ActivityStartAccount; ActivityFastStartAccount declares its own.
     */
    public static void startWithLoginWay(Context context, boolean normalLogin, boolean translucent,
                                         boolean hideBack, String sourceType) {
        start(context, normalLogin, translucent, hideBack, sourceType);
    }

    /** Opens the phone login page directly. */
    public static void startAccount(Context context, boolean translucent, boolean normalLogin) {
        context.startActivity(ActivityLogin.createIntent(context, ActivityStartAccount.class,
                AccountLoginFragment.class, accountArgs(translucent, false, null), normalLogin));
    }

    public static void startFragment(Context context, Class<? extends Fragment> fragmentClazz) {
        context.startActivity(ActivityLogin.createIntent(context, ActivityStartAccount.class, fragmentClazz, null, true));
    }

    /**
     * Takes the activity class so that ActivityFastStartAccount can build the same intent for
     * itself.
     */
    static Intent createIntent(Context context, Class<? extends ActivityStartAccount> activityClass,
                               boolean normalLogin, boolean translucent, boolean hideBack, String sourceType) {
        return ActivityLogin.createIntent(context, activityClass, AccountLoginFragment.class,
                accountArgs(translucent, hideBack, sourceType), normalLogin);
    }

    /**
     * sourceType may be null, as startAccount passes it; hideBack is stored under "login_go_back".
     */
    private static Bundle accountArgs(boolean translucent, boolean hideBack, String sourceType) {
        Bundle args = new Bundle();
        args.putBoolean("login_translucent", translucent);
        args.putBoolean("login_go_back", hideBack);
        args.putString("source_type", sourceType);
        return args;
    }

    @Override
    protected void onInitData(Intent intent) {
        mFragmentClazz = (Class<? extends Fragment>) intent.getSerializableExtra(ActivityLogin.EXTRA_FRAGMENT);
        Bundle args = intent.getBundleExtra(ActivityLogin.EXTRA_ARGS);
        // createIntent always puts a bundle, so this check only matters for intents built
        // elsewhere, and in that case the base class's bundle is kept.
        if (args != null) {
            mFragmentBundle = args;
        }
        isNormalLogin = intent.getBooleanExtra(ActivityLogin.EXTRA_NORMAL_LOGIN, true);
    }

    @Override
    protected void onInitViews() {
        super.onInitViews();
        if (mFragmentClazz == null) {
            // A null or empty account list falls back to the phone login page; for example, with
            // no stored accounts this opens AccountLoginFragment.
            List<Account> accounts = AccountDbManager.getInstance(mContext).getAccountList();
            mFragmentClazz = accounts != null && !accounts.isEmpty()
                    ? AccountListFragment.class : AccountLoginFragment.class;
        }
        switchFragment(mFragmentClazz, mFragmentBundle);
    }

    public boolean isAutoLogin() {
        return isNormalLogin;
    }

    @Override
    public boolean check() {
        return isNormalLogin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A matching code is handed to the current fragment and the base class is skipped; any
        // other code goes to super.
        for (int code : SSO_REQUEST_CODES) {
            if (code == requestCode) {
                getCurrentFragment().onActivityResult(requestCode, resultCode, data);
                return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}

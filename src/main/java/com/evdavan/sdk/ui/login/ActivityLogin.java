package com.evdavan.sdk.ui.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.LoginInfo;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.AgeRatingActivity;
import com.evdavan.sdk.util.ResourceUtils;

/**
 * Host of the single login screens (password login, email login, terms, set password after
 * login). The screen class and its arguments come in the intent; "is_normal_login" tells the
 * screens whether a finished login resumes the game (true) or only changes the account.
 */
public class ActivityLogin extends AgeRatingActivity implements LoginManager.LoginPrecheck {

    static final String EXTRA_FRAGMENT = "fragmentClazz";
    static final String EXTRA_ARGS = "fragment_args";
    static final String EXTRA_NORMAL_LOGIN = "is_normal_login";

    private boolean isNormalLogin = true;

    /**
     * Intent for one of the login activities showing the given screen. A context that is not an
     * activity starts it in a new task.
     */
    static Intent createIntent(Context context, Class<? extends Activity> activityClass,
                               Class<? extends Fragment> fragmentClazz, Bundle args, boolean normalLogin) {
        Intent intent = new Intent(context, activityClass);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.putExtra(EXTRA_FRAGMENT, fragmentClazz);
        intent.putExtra(EXTRA_ARGS, args != null ? args : new Bundle());
        intent.putExtra(EXTRA_NORMAL_LOGIN, normalLogin);
        return intent;
    }

    private static void startLoginActivity(Context context, Class<? extends Fragment> fragmentClazz,
                                           Bundle args, boolean normalLogin) {
        context.startActivity(createIntent(context, ActivityLogin.class, fragmentClazz, args, normalLogin));
    }

    private static Bundle loginArgs(short platform, boolean translucent, boolean fastLogin) {
        Bundle args = new Bundle();
        args.putShort("login_platform", platform);
        args.putBoolean("login_translucent", translucent);
        args.putBoolean("extra_is_full_screen", fastLogin);
        return args;
    }

    public static void start(Context context, Class<? extends Fragment> fragmentClazz, short platform,
                             boolean normalLogin, boolean translucent, boolean fastLogin) {
        startLoginActivity(context, fragmentClazz, loginArgs(platform, translucent, fastLogin), normalLogin);
    }

    public static void start(Context context, Class<? extends Fragment> fragmentClazz, boolean fullScreen) {
        Bundle args = new Bundle();
        args.putBoolean("extra_is_full_screen", fullScreen);
        startLoginActivity(context, fragmentClazz, args, true);
    }

    public static void startLogin(Context context, Class<? extends Fragment> fragmentClazz, short platform,
                                  String account, boolean normalLogin, boolean fastLogin) {
        Bundle args = loginArgs(platform, false, fastLogin);
        args.putString("account", account);
        startLoginActivity(context, fragmentClazz, args, normalLogin);
    }

    public static void startLogin(Context context, Class<? extends Fragment> fragmentClazz, short platform,
                                  boolean normalLogin, boolean translucent, boolean fastLogin) {
        start(context, fragmentClazz, platform, normalLogin, translucent, fastLogin);
    }

    public static void open(Context context, Class<? extends Fragment> fragmentClazz) {
        startLoginActivity(context, fragmentClazz, null, true);
    }

    /**
     * Opens the user terms the game asked for (source 1): the terms screen then keeps the user's
     * answer, so an agreed user is not asked again. The pages carry the server's terms text when
     * the platform has it.
     */
    public static void launch(Context context, Class<? extends Fragment> fragmentClazz) {
        LoginInfo info = CorePlatform.getInstance().getLoginInfo();
        Bundle args = new Bundle();
        args.putString("sevice_terms_url", info != null && info.getTermsInfo() != null ? info.getTermsInfo() : "");
        args.putString("sevice_terms_disagree_url",
                info != null && info.getPrivacyInfo() != null ? info.getPrivacyInfo() : "");
        args.putInt("user_terms_source", 1);
        startLoginActivity(context, fragmentClazz, args, true);
    }

    public static void startFragment(Context context, Class<? extends Fragment> fragmentClazz) {
        startLoginActivity(context, fragmentClazz, null, true);
    }

    /**
     * Opens the set-password screen for a user who just logged in without a password. The caller
     * closes its own activity unless keepActivity is set.
     */
    public static void launch(Activity activity, String userName, boolean normalLogin, boolean keepActivity) {
        Bundle args = new Bundle();
        args.putString("account", userName);
        startLoginActivity(activity, SetPasswordFragment.class, args, normalLogin);
    }

    public static void startWithTerms(Context context, Class<? extends Fragment> fragmentClazz,
                                      String termsUrl, String disagreeUrl) {
        Bundle args = new Bundle();
        args.putString("sevice_terms_url", termsUrl);
        args.putString("sevice_terms_disagree_url", disagreeUrl);
        startLoginActivity(context, fragmentClazz, args, true);
    }

    /** Opens a terms page linked from a login screen. */
    public static void openProtocol(Context context, String url) {
        ActivityContainer.startWebActivity(context, ResourceUtils.getString(context, "lib_tips_title"), url);
    }

    @Override
    protected void onInitData(Intent intent) {
        mFragmentClazz = (Class<? extends Fragment>) intent.getSerializableExtra(EXTRA_FRAGMENT);
        Bundle args = intent.getBundleExtra(EXTRA_ARGS);
        if (args != null) {
            mFragmentBundle = args;
        }
        isNormalLogin = intent.getBooleanExtra(EXTRA_NORMAL_LOGIN, true);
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

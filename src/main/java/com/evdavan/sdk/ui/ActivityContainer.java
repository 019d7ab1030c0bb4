/*
 * Hosts a single fragment chosen by the launching intent. The static factories build an intent
 * that carries the fragment class under "fragmentClazz" plus that screen's own extras. During
 * BaseActivity.onCreate, onInitData reads the class and the login flag and copies only the extras
 * that belong to that class into mFragmentBundle. onInitViews then pushes the fragment onto
 * BaseActivity's stack. Results for request codes 8 to 11 go to the top fragment, and check()
 * reports whether the launch was a normal login.
 */
package com.evdavan.sdk.ui;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.evdavan.sdk.bean.Section;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.forum.ForumShowFragment;
import com.evdavan.sdk.ui.forum.WebFragment;
import com.evdavan.sdk.ui.chat.ChatFragment;
import com.evdavan.sdk.ui.chat.SessionListFragment;
import com.evdavan.sdk.ui.game.GameFragment;
import com.evdavan.sdk.ui.game.GameSupportWebviewFragment;
import com.evdavan.sdk.ui.game.GameWebFragment;
import com.evdavan.sdk.ui.setting.BindPhoneAuthFragment;
import com.evdavan.sdk.ui.theme.FriendFragment;
import com.evdavan.sdk.ui.theme.PhotoPreviewFragment;
import com.evdavan.sdk.ui.theme.PublishThemeFragment;
import com.evdavan.sdk.ui.theme.ThemeDetailFragment;

public class ActivityContainer extends BaseActivity implements LoginManager.LoginPrecheck {

    /**
     * Stays true when the intent has no "is_normal_login" extra; check() returns it to
     * LoginManager.
     */
    private boolean isNormalLogin = true;

    @Override
    protected void onInitData(Intent intent) {
        // The extra is written by createFragmentIntent as a Serializable. If it is absent the
        // class is null, and switchFragment in onInitViews then finishes the activity instead of
        // showing anything.
        mFragmentClazz = (Class<? extends Fragment>) intent.getSerializableExtra("fragmentClazz");
        isNormalLogin = intent.getBooleanExtra("is_normal_login", true);
        // This runs inside BaseActivity.initData, before restoreData. After a recreation, the
        // saved class and bundle therefore replace what is copied here.
        putFragmentExtras(intent);
    }

    /**
     * Each test is separate and only the branch for the current class copies anything. A class
     * that matches none, such as SessionListFragment from createDefaultIntent, gets an empty
     * bundle. The two game web fragments share one branch and read the same keys.
     */
    private void putFragmentExtras(Intent intent) {
        if (GameFragment.class == mFragmentClazz) {
            mFragmentBundle.putParcelable("extraGame", intent.getParcelableExtra("extraGame"));
        }
        if (ChatFragment.class == mFragmentClazz) {
            // The default is 0 when the extra is absent; createChatIntent always sets 1.
            mFragmentBundle.putInt("comeFrom", intent.getIntExtra("comeFrom", 0));
            mFragmentBundle.putString("toUserId", intent.getStringExtra("toUserId"));
            mFragmentBundle.putString("toUserName", intent.getStringExtra("toUserName"));
        }
        if (ThemeDetailFragment.class.equals(mFragmentClazz)) {
            mFragmentBundle.putParcelable("subject", intent.getParcelableExtra("subject"));
            mFragmentBundle.putParcelable("theme", intent.getParcelableExtra("theme"));
        }
        if (PublishThemeFragment.class.equals(mFragmentClazz)) {
            // A missing "fid" extra becomes 0.
            mFragmentBundle.putInt("fid", intent.getIntExtra("fid", 0));
        }

        if (FriendFragment.class.equals(mFragmentClazz)) {
            mFragmentBundle.putLong("uid", intent.getLongExtra("uid", 0));
            mFragmentBundle.putInt("friendSource", intent.getIntExtra("friendSource", 0));
            mFragmentBundle.putParcelable("friend", intent.getParcelableExtra("friend"));
        }
        if (PhotoPreviewFragment.class.equals(mFragmentClazz)) {
            mFragmentBundle.putString("BITMAP_PATH", intent.getStringExtra("BITMAP_PATH"));
        }
        if (ForumShowFragment.class.equals(mFragmentClazz)) {
            mFragmentBundle.putString("forum_show_type", intent.getStringExtra("forum_show_type"));
        }
        if (WebFragment.class.equals(mFragmentClazz)) {
            mFragmentBundle.putString("URL", intent.getStringExtra("URL"));

        }
        // The defaults used when a flag is not in the intent are: refresh and next/previous
        // buttons on, full screen off, web title off, webview type 0. For example,
        // startWebActivity never sets "extra_is_full_screen", so its page arrives with full screen
        // false.
        if (GameSupportWebviewFragment.class.equals(mFragmentClazz)
                || GameWebFragment.class.equals(mFragmentClazz)) {
            mFragmentBundle.putString("extra_webview_title", intent.getStringExtra("extra_webview_title"));
            mFragmentBundle.putString("extra_url_to_load", intent.getStringExtra("extra_url_to_load"));
            mFragmentBundle.putBoolean("extra_wether_show_refresh_button",
                    intent.getBooleanExtra("extra_wether_show_refresh_button", true));
            mFragmentBundle.putBoolean("extra_wether_show_next_previous_button",
                    intent.getBooleanExtra("extra_wether_show_next_previous_button", true));
            mFragmentBundle.putBoolean("extra_is_full_screen",
                    intent.getBooleanExtra("extra_is_full_screen", false));
            mFragmentBundle.putBoolean("extra_wether_show_web_title",
                    intent.getBooleanExtra("extra_wether_show_web_title", false));
            mFragmentBundle.putInt("extra_webview_type",
                    intent.getIntExtra("extra_webview_type", 0));
        }

        if (BindPhoneAuthFragment.class.equals(mFragmentClazz)) {
            mFragmentBundle.putString("account", intent.getStringExtra("account"));
            mFragmentBundle.putString("countryCode", intent.getStringExtra("countryCode"));
            // A missing "auth_code_type" becomes -1, so it cannot be mistaken for a real type of
            // 0.
            mFragmentBundle.putInt("auth_code_type", intent.getIntExtra("auth_code_type", -1));
            mFragmentBundle.putString("dfgaAuthCodeType", intent.getStringExtra("dfgaAuthCodeType"));
        }
    }

    @Override
    protected void onInitViews() {
        // mFragmentClazz may have been replaced by restoreData after onInitData ran.
        switchFragment(mFragmentClazz, mFragmentBundle);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent be started from a non-activity Context such as the
     * application. Every factory below starts from this intent and adds only extras.
     */
    public static Intent createFragmentIntent(Context context, Class<? extends Fragment> fragmentClazz) {
        Intent intent = new Intent(context, ActivityContainer.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fragmentClazz", fragmentClazz);
        return intent;
    }

    public static Intent createDefaultIntent(Context context) {
        // No extras are added, and putFragmentExtras has no branch for this class.
        return createFragmentIntent(context, SessionListFragment.class);
    }

    public static Intent createChatIntent(Context context, String toUserId,
                                          String toUserName) {
        Intent intent = createFragmentIntent(context, ChatFragment.class);
        // Marks the chat as opened through this factory; putFragmentExtras copies it into the
        // fragment bundle under the same key.
        intent.putExtra("comeFrom", 1);
        intent.putExtra("toUserId", toUserId);
        intent.putExtra("toUserName", toUserName);
        return intent;
    }

    public static Intent createSubjectIntent(Context context, Section section,
                                             Theme theme) {
        Intent intent = createFragmentIntent(context, ThemeDetailFragment.class);
        intent.putExtra("subject", section);
        // Section and Theme are put as Parcelable extras; they are read back with
        // getParcelableExtra under "subject" and "theme".
        intent.putExtra("theme", theme);
        return intent;
    }

    public static Intent createWebIntent(Context context, String url) {
        // The result is full screen with both button sets on. The web title flag is not set, so it
        // defaults to false.
        Intent intent = createFragmentIntent(context, GameSupportWebviewFragment.class);
        intent.putExtra("extra_url_to_load", url);
        intent.putExtra("extra_wether_show_refresh_button", true);
        intent.putExtra("extra_wether_show_next_previous_button", true);
        intent.putExtra("extra_is_full_screen", true);
        return intent;
    }

    /**
     * Same page type as createWebIntent, but with both button sets hidden and the web title shown
     * instead.
     */
    public static Intent createWebIntentNoRefresh(Context context, String url) {
        Intent intent = createFragmentIntent(context, GameSupportWebviewFragment.class);
        intent.putExtra("extra_url_to_load", url);
        intent.putExtra("extra_wether_show_refresh_button", false);
        intent.putExtra("extra_wether_show_next_previous_button", false);
        intent.putExtra("extra_wether_show_web_title", true);
        intent.putExtra("extra_is_full_screen", true);
        return intent;
    }

    /**
     * Builds the intent and starts it immediately. Unlike the two factories above, it also sets a
     * title and does not set full screen, so it defaults to false.
     */
    public static void startWebActivity(Context context, String title, String url) {
        Intent intent = createFragmentIntent(context, GameSupportWebviewFragment.class);
        intent.putExtra("extra_webview_title", title);
        intent.putExtra("extra_url_to_load", url);
        intent.putExtra("extra_wether_show_refresh_button", false);
        intent.putExtra("extra_wether_show_next_previous_button", false);
        intent.putExtra("extra_wether_show_web_title", true);
        context.startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 请求码8、9、10仅在成功时转交当前Fragment，请求码11总是转交
        if (requestCode == 9
                || requestCode == 8
                || requestCode == 10) {
            if (resultCode == RESULT_OK) {
                // A non-OK result for codes 8, 9 or 10 is dropped, and BaseActivity's handling is
                // not run for it.
                getCurrentFragment().onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == 11) {
            getCurrentFragment().onActivityResult(requestCode, resultCode, data);
        } else {
            // For any other code, BaseActivity finishes this activity on RESULT_OK and otherwise
            // forwards the result to the current fragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public boolean check() {
        // The value comes from the "is_normal_login" extra, or is true by default.
        return isNormalLogin;
    }
}

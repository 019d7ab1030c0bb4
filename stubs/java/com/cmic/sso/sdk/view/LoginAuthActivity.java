/*
 * Unlike the SDK's auth page, this one shows no masked phone number above the login button and
 * ignores the configured window size.
 */
package com.cmic.sso.sdk.view;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.cmic.sso.sdk.auth.AuthnHelper;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Stand-in for China Mobile's one-click auth page (not served): the caller's content view, a
 * terms check box and the login button (view id 0x4444). Login with the box checked issues the
 * token through AuthnHelper; unchecked it tells the CheckBoxListener; back closes the page.
 */
public class LoginAuthActivity extends Activity {

    private static WeakReference<LoginAuthActivity> current;
    private boolean answered;

    public static void finishCurrent() {
        LoginAuthActivity activity = current != null ? current.get() : null;
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        current = new WeakReference<>(this);
        final AuthnHelper helper = AuthnHelper.getInstance(this);
        final AuthThemeConfig config = helper.getAuthThemeConfig() != null
                ? helper.getAuthThemeConfig() : new AuthThemeConfig.Builder().build();

        FrameLayout root = new FrameLayout(this);
        if (config.contentView != null) {
            if (config.contentView.getParent() instanceof ViewGroup) {
                ((ViewGroup) config.contentView.getParent()).removeView(config.contentView);
            }
            root.addView(config.contentView);
        }
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        final CheckBox terms = new CheckBox(this);
        // The operator-terms marker in the text is shown as it stands. The SDK replaces it with
        // the name and link of the SIM operator's terms.
        terms.setText(Html.fromHtml(config.privacyText));
        Button login = new Button(this);
        login.setId(0x4444);
        login.setText(config.loginText);
        if (config.loginTextColor != 0) {
            login.setTextColor(config.loginTextColor);
        }
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!terms.isChecked()) {
                    if (config.checkBoxListener != null) {
                        config.checkBoxListener.onLoginClick(LoginAuthActivity.this, new JSONObject());
                    }
                    return;
                }
                if (config.loginClickListener != null) {
                    config.loginClickListener.onLoginClickStart(LoginAuthActivity.this, new JSONObject());
                }
                answered = true;
                helper.onAuthFinished(true);
                if (config.loginClickListener != null) {
                    config.loginClickListener.onLoginClickComplete(LoginAuthActivity.this, new JSONObject());
                }
            }
        });
        bottom.addView(login);
        bottom.addView(terms);
        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM));
        setContentView(root);
        helper.onPageShown();
    }

    @Override
    public void onBackPressed() {
        AuthThemeConfig config = AuthnHelper.getInstance(this).getAuthThemeConfig();
        if (config != null && config.backPressedListener != null) {
            config.backPressedListener.onBackPressed();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (!answered && isFinishing()) {
            answered = true;
            AuthnHelper.getInstance(this).onAuthFinished(false);
        }
        super.onDestroy();
    }
}

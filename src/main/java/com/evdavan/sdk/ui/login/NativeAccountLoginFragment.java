/*
 * Password login with an account name. onInitData sets the small dialog size and reads an optional
 * "account" argument. onInitView inflates and injects the form, fills in that account and moves
 * focus to the password. The login button hands the trimmed name and password to
 * LoginHandlerRegistry.loginWithPassword with the host activity.
 */
package com.evdavan.sdk.ui.login;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.lite.LoginHandlerRegistry;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

/**
 * Login with a passport (game portal) account and password: the passport checks the password,
 * with a slider captcha when it asks for one, then the platform logs the account in.
 */
public class NativeAccountLoginFragment extends BaseLoginFragment {

    @ViewMapping(str_ID = "lib_account")
    private EditTextWithClearButton accountInput;
    @ViewMapping(str_ID = "lib_password")
    private EditTextWithClearButton passwordInput;
    @ViewMapping(str_ID = "lib_login_button")
    private Button loginButton;

    private String account;

    @Override
    protected void onInitData() {
        super.onInitData();
        setFragmentSize(SMALL_FRAGMENT_DIALOG_CORNERS);
        if (getArguments() != null) {
            account = getArguments().getString("account");
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        // True is passed whatever the caller asked, so this screen always shows its title.
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_native_account_login"));
    }

    @Override
    protected View onInitView(View rootView) {
        View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_native_account_login"), null);
        // Injection fills the annotated fields from this view, so it must run before any of them
        // is used below.
        ViewInjector.inject(this, view);
        if (!TextUtils.isEmpty(account)) {
            accountInput.setText(account);
            passwordInput.requestFocus();
        }
        accountInput.updateClearDrawable(ResourceUtils.getDrawable(mContext, "evdavan_ic_input_clear"));
        passwordInput.updateClearDrawable(ResourceUtils.getDrawable(mContext, "evdavan_ic_input_clear"));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are trimmed, so input of only spaces counts as empty and the
                // password is sent without its outer spaces.
                String userName = accountInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                    ToastUtil.show(mContext, getResString("lib_account_or_password_not_null"));
                } else if (NetworkUtil.getInstance(mContext).checkNetwork()) {
                    LoginHandlerRegistry.getInstance().loginWithPassword(mActivity, userName, password, true);
                }
            }
        });
        return view;
    }
}

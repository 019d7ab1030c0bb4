/*
 * Password login for an account that is already known from the fragment arguments: the account is
 * shown masked and the user types only the password. The login button starts PasswordLoginTask
 * when both values are non-empty and the network check passes. A second button requests an SMS
 * code through the inner SmsCodeTask; whether that request succeeds or fails, the screen moves on
 * to SmsDynamicCodeVerifyFragment with the country id and account, adding an auth_code_fail flag
 * on failure. Typed password and focus are kept across configuration changes, and an eye toggle
 * switches the field between hidden and visible text.
 */
package com.evdavan.sdk.ui.login;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.pay.util.Analytics;
import com.evdavan.pay.version.VersionInfo;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.ui.ApiRequestTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.login.task.PasswordLoginTask;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

/**
 * 用户名密码获取码登录.
 * 
 */
public class LocalLoginFragment extends BaseFragment {

    /**
     * These fields are filled by ViewInjector.inject from the named view ids, so they stay null
     * until onInitView runs; setupListeners is called after injection for that reason.
     */
    @ViewMapping(str_ID = "lib_account")
    private TextView accountText;
    @ViewMapping(str_ID = "lib_password")
    private EditTextWithClearButton passwordInput;

    @ViewMapping(str_ID = "lib_password_hide_layout")
    private ViewGroup passwordHideLayout;
    @ViewMapping(str_ID = "lib_password_eye")
    private ImageView passwordEyeIcon;

    @ViewMapping(str_ID = "lib_login_button")
    private Button loginButton;
    @ViewMapping(str_ID = "lib_sms_login_button")
    private Button smsLoginButton;

    /**
     * Both come only from the fragment arguments; the account is never edited on this screen and
     * is what the login and SMS requests use.
     */
    private String account;
    private String countryId;

    private String savedPassword;

    /**
     * Captured in saveDataBeforeConfigurationChanged and replayed in
     * restoreDataFromLastConfiguration together with savedPassword.
     */
    private boolean passwordFocused;

    /**
     * Records which input type the field currently has, so each tap on the eye layout flips it to
     * the other one.
     */
    private boolean passwordVisible = false;

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        // Empty text is stored as an empty string, which restore treats as nothing to put back.
        if (!TextUtils.isEmpty(passwordInput.getText())) {
            savedPassword = passwordInput.getText().toString();
        } else {
            savedPassword = "";
        }
        passwordFocused = passwordInput.isFocused();

    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        if(!TextUtils.isEmpty(account)){
            // The rebuilt view starts without the account label, so the masked account is set
            // again here.
            accountText.setText(StringUtils.maskAccount(account));
        }

        if (!TextUtils.isEmpty(savedPassword)) {
            passwordInput.setText(savedPassword);
        }

        if (passwordFocused) {
            passwordInput.requestFocus();
        }
    }

    @Override
    protected void onInitData() {
        setIsSameLayoutBetweenLandAndPort(false);
        setFragmentSize(4);

        if (null != getArguments()) {
            account = getArguments().getString("account");
            countryId = getArguments().getString("countryId");
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_LocalLoginFragment_user_login"));
    }

    @Override
    protected View onInitView(View parentView) {
        this.setBackgroundTransparent();
        View contentView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_local_login"), null);
        ViewInjector.inject(this, contentView);
        setupListeners();
        return contentView;
    }

    private void setupListeners() {
        Analytics.getInstance().trackLevelEvent(mContext, 1, "openPwdLoginView", CommonHelper.emptyUidMap());

        if(!TextUtils.isEmpty(account)){
            accountText.setText(StringUtils.maskAccount(account));
        }

        passwordInput.updateClearDrawable(ResourceUtils.getDrawable(mContext, "evdavan_ic_input_clear"));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().trackLevelEvent(mContext, 1, "clickPwdLoginButton", CommonHelper.emptyUidMap());
                String userName = account;
                // Only the password is trimmed; the account is used exactly as it arrived in the
                // arguments.
                String password = passwordInput.getText().toString().trim();
                if ("00000000000".equals(userName)) {
                    // 特殊账号时显示版本号
                    ToastUtil.show(mContext, VersionInfo.getVersion());
                    // Returning here skips the empty checks, so this account never reaches the
                    // login task.
                    return;
                }
                // If checkNetwork returns false, this handler does nothing more and shows no toast
                // of its own.
                if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
                    if (NetworkUtil.getInstance(mContext).checkNetwork()) {
                        new PasswordLoginTask(mActivity, userName, password).start();
                    }
                } else {
                    ToastUtil.show(mContext, getResString("lib_account_or_password_not_null"));
                }
            }
        });

        passwordHideLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!passwordVisible) {
                    // After each change of input type the selection is put at the end of the text,
                    // so the cursor sits after the last character.
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    passwordVisible = true;
                    passwordEyeIcon.setImageDrawable(ResourceUtils.getDrawable(mContext, "evdavan_password_open"));
                    passwordInput.setSelection(passwordInput.getText().length());
                } else {
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    passwordVisible = false;
                    passwordEyeIcon.setImageDrawable(ResourceUtils.getDrawable(mContext, "evdavan_password_hide"));
                    passwordInput.setSelection(passwordInput.getText().length());
                }
            }
        });

        smsLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().trackLevelEvent(mContext, 1, "clickSmsCodeButton", CommonHelper.emptyUidMap());
                if (NetworkUtil.getInstance(mContext).checkNetwork()) {
                    // The request always uses the account from the arguments, not anything typed
                    // on this screen.
                    new SmsCodeTask(account).start();
                }
            }
        });
    }

    /**
     * The constructor hands the lib_sending string to ApiRequestTask; doInBackground calls
     * sendAuthCode for the account with the code type 18.
     */
    private class SmsCodeTask extends ApiRequestTask {

        private final String account;

        public SmsCodeTask(String account) {
            super(mContext, getResString("lib_sending"));
            this.account = account;
        }

        @Override
        protected NetworkResult doInBackground(Object... params) {
            return new ThemeApi(mContext).sendAuthCode(account, 18);
        }

        @Override
        protected void onSuccess(NetworkResult result) {
            Bundle args = new Bundle();
            args.putString("countryId", countryId);
            // Refers to the outer field explicitly, because the task's own account field shadows
            // it; both hold the same value here.
            args.putString("account", LocalLoginFragment.this.account);
            switchFragment(SmsDynamicCodeVerifyFragment.class, args);
        }

        @Override
        protected void onError(NetworkResult<?> result) {
            Bundle args = new Bundle();
            args.putString("countryId", countryId);
            args.putString("account", LocalLoginFragment.this.account);
            // Both outcomes open the same verify page, and this flag is the only difference,
            // telling that page the send failed.
            args.putBoolean("auth_code_fail", true);
            switchFragment(SmsDynamicCodeVerifyFragment.class, args);
        }
    }

}

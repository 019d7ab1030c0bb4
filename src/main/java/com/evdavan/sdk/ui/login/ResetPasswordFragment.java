/*
 * Final step of setting a new password: the account, the dfgaEmailAuthCodeType value and the
 * isFromSetting flag arrive as arguments, and the masked account is shown in a label. The confirm
 * button validates the typed password before starting a reset task. With isFromSetting true it
 * runs the PasswordResetTask from the setting package with account and password; otherwise it runs
 * the login package's task, which also receives the code type. A code type equal to findpwd also
 * selects which analytics events are sent, and the typed password and its focus survive
 * configuration changes.
 */
package com.evdavan.sdk.ui.login;

import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.login.task.PasswordResetTask;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.HashMap;

/**
 * 重置密码.
 * 
 */
public class ResetPasswordFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_account")
    private TextView accountLabel;
    @ViewMapping(str_ID = "lib_password")
    private EditText passwordInput;
    @ViewMapping(str_ID = "lib_password_eye_layout")
    private LinearLayout passwordEyeLayout;
    @ViewMapping(str_ID = "lib_password_eye")
    private ImageView passwordEyeIcon;
    @ViewMapping(str_ID = "lib_confirm")
    private Button confirmButton;

    /**
     * All of these are set only in onInitData; a missing isFromSetting key reads as false.
     */
    private String account;
    private String savedPassword;
    private boolean passwordFocused;
    private boolean passwordVisible = false;

    /**
     * Compared with findpwd to choose the analytics events, and passed on to the login-package
     * reset task.
     */
    private String authCodeType;

    private boolean fromSetting;

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // Empty text saves an empty string, so restore skips setText.
        if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
            savedPassword = passwordInput.getText().toString();
        } else {
            savedPassword = "";
        }
        passwordFocused = passwordInput.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        if (!TextUtils.isEmpty(savedPassword)) {
            passwordInput.setText(savedPassword);
        }
        if (passwordFocused) {
            passwordInput.requestFocus();
        }
    }

    @Override
    protected void onInitData() {
        if (null != getArguments()) {
            account = getArguments().getString("account");
            authCodeType = getArguments().getString("dfgaEmailAuthCodeType");
            fromSetting = getArguments().getBoolean("isFromSetting");
        }
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("PasswordForgotResetPasswordFragment_1"));
    }

    @Override
    protected View onInitView(View parentView) {
        View contentView = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_reset_password", "layout"), null);
        ViewInjector.inject(this, contentView);
        setupListeners();
        return contentView;
    }

    private void setupListeners() {
        // findpwd sends an event with an empty uid map; any other value, including null, sends
        // openSetPwdView with source set to CommonHelper.setting.
        if ("findpwd".equals(authCodeType)) {
            Analytics.getInstance().trackLevelEvent(mContext, 1, "openEvdaVanEmailNewPwdView", CommonHelper.emptyUidMap());
        } else {
            HashMap<String, String> paramsMap = CommonHelper.getUidMap(mContext);
            paramsMap.put("source", CommonHelper.setting);
            Analytics.getInstance().trackLevelEvent(mContext, 1, "openSetPwdView", paramsMap);
        }
        // The label is built from two resource strings placed around the masked account.
        accountLabel.setText(getResString("lib_is_setting_account") + StringUtils.maskAccount(account) + getResString("lib_is_setting_password"));
        passwordEyeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!passwordVisible) {
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    passwordVisible = true;
                    // Same toggle as in password login, but the drawables are looked up by
                    // resource id through getResources.
                    passwordEyeIcon.setImageDrawable(getResources().getDrawable(getResDrawableId("lib_password_open")));
                    Editable editable = passwordInput.getText();
                    passwordInput.setSelection(editable.length());
                } else {
                    passwordInput.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    passwordVisible = false;
                    passwordEyeIcon.setImageDrawable(getResources().getDrawable(getResDrawableId("lib_password_hide")));
                    Editable editable = passwordInput.getText();
                    passwordInput.setSelection(editable.length());
                }

            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Analytics fires on every tap, before the password is validated.
                if ("findpwd".equals(authCodeType)) {
                    Analytics.getInstance().trackLevelEvent(mContext, 1, "clickEvdaVanEmailNewPwdButton", CommonHelper.emptyUidMap());
                } else {
                    Analytics.getInstance().trackLevelEvent(mContext, 1, "clickPwdOkButton", CommonHelper.getUidMap(mContext));
                }
                // Trimmed before validation, so leading and trailing spaces never count toward the
                // length.
                String password = passwordInput.getText().toString().trim();
                if (isPasswordValid(password)) {
                    if (NetworkUtil.getInstance(mContext).checkNetwork()) {
                        // Both task classes share the simple name PasswordResetTask, so the one
                        // from the setting package is written fully qualified.
                        if (fromSetting) {
                            new com.evdavan.sdk.ui.setting.task.PasswordResetTask(mActivity, account, password).start();
                        } else {
                            new PasswordResetTask(mActivity, account, password, authCodeType).start();
                        }
                    }
                }
            }
        });

    }

    /**
     * Returns true only for a length of 6 to 16 characters inclusive; empty input and out-of-range
     * lengths each show their own toast. For example, "abc12" (5 characters) fails the range test
     * and "abc123" (6 characters) passes.
     */
    private boolean isPasswordValid(String password) {
        boolean valid = false;

        if (TextUtils.isEmpty(password)) {
            ToastUtil.show(mContext, getResString("PasswordForgotResetPasswordFragment_2"));
        } else if (!(password.length() >= 6 && password.length() <= 16)) {
            ToastUtil.show(mContext, getResString("PasswordForgotResetPasswordFragment_3"));
        } else {
            valid = true;
        }

        return valid;
    }

}

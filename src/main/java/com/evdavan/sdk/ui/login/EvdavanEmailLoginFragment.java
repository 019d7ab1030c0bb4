/*
 * Runs the email-and-password login screen. onInitData reads the optional prefilled account and
 * full-screen flag, and onInitView inflates the layout, binds the annotated fields with
 * ViewInjector, then wires the listeners in setupViews. The login button checks for empty fields,
 * network and email format before it starts a PasswordLoginTask. The save/restore pair keeps typed
 * text and focus in the saved fields across a configuration change. The eye toggle switches the
 * password between hidden and visible, and the forget-password link switches to
 * FindPwdByEmailFragment, passing on the full-screen and translucent state.
 */
package com.evdavan.sdk.ui.login;

import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.login.task.PasswordLoginTask;
import com.evdavan.sdk.ui.view.EditTextWithClearButton;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;
import com.evdavan.sdk.util.statusbar.StatusBarUtil;

/**
 * 邮箱 登陆
 */
public class EvdavanEmailLoginFragment extends BaseLoginFragment {

    @ViewMapping(str_ID = "lib_email")
    private EditTextWithClearButton emailInput;
    @ViewMapping(str_ID = "lib_password")
    private EditTextWithClearButton passwordInput;

    @ViewMapping(str_ID = "lib_password_hide_layout")
    private ViewGroup passwordToggleLayout;

    @ViewMapping(str_ID = "lib_password_eye")
    private ImageView passwordEyeIcon;

    @ViewMapping(str_ID = "lib_login_button")
    private Button loginButton;

    @ViewMapping(str_ID = "lib_forget_password")
    private TextView forgetPasswordText;

    /**
     * Holds either the "account" argument read in onInitData or the text saved before a
     * configuration change; setupViews and restoreDataFromLastConfiguration both fill the email
     * field from it when it is non-empty.
     */
    private String savedEmail;
    private String savedPassword;

    /**
     * Focus flags captured with the text so the restore step can put the cursor back in the field
     * the user was typing in.
     */
    private boolean emailHadFocus;
    private boolean passwordHadFocus;

    /**
     * Comes from the "extra_is_full_screen" argument; it picks the status-bar handling and
     * fragment size and is passed on to the forgot-password screen.
     */
    private boolean isFullScreen;

    /**
     * Tracks the toggle state, since the input type alone is not checked; it starts hidden to
     * match the password input type.
     */
    private boolean passwordVisible = false;

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        // Empty text is stored as "" so the restore step's isEmpty check skips setText and leaves
        // the field as the new layout created it.
        if (!TextUtils.isEmpty(emailInput.getText())) {
            savedEmail = emailInput.getText().toString();
        } else {
            savedEmail = "";
        }
        emailHadFocus = emailInput.isFocused();
        if (!TextUtils.isEmpty(passwordInput.getText())) {
            savedPassword = passwordInput.getText().toString();
        } else {
            savedPassword = "";
        }
        passwordHadFocus = passwordInput.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        // Text is set before focus is requested, so a restored field regains focus after its
        // content is back in place.
        if (!TextUtils.isEmpty(savedEmail)) {
            emailInput.setText(savedEmail);
        }
        if (emailHadFocus) {
            emailInput.requestFocus();
        }
        if (!TextUtils.isEmpty(savedPassword)) {
            passwordInput.setText(savedPassword);
        }
        if (passwordHadFocus) {
            passwordInput.requestFocus();
        }
    }

    @Override
    protected void onInitData() {
        super.onInitData();
        // Separate landscape and portrait layouts are used for this screen.
        setIsSameLayoutBetweenLandAndPort(false);
        // Size 4 is the default; full-screen mode replaces it with 2 once the arguments are read,
        // so the order of these calls matters.
        setFragmentSize(4);
        if (getArguments() != null) {
            // A missing "account" key leaves savedEmail null, which setupViews treats the same as
            // empty.
            savedEmail = getArguments().getString("account");
            isFullScreen = getArguments().getBoolean("extra_is_full_screen", false);
        }
        if (isFullScreen) {
            setFragmentSize(2);
        }
    }

    @Override
    protected void onInitTitle(boolean isShowBackPressedTitle) {
        // The caller's flag is ignored and true is always passed, so this screen always shows the
        // back-pressable title.
        super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("lib_evdavan_email_account"));
    }

    @Override
    protected View onInitView(View rootView) {
        // Runs before inflation because it depends on isFullScreen, which onInitData has already
        // set.
        setupStatusBar();
        View view = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_evdavan_email_login"), null);
        // Binds every @ViewMapping field by its resource name; the listeners below depend on these
        // fields being non-null.
        ViewInjector.inject(this, view);
        setupViews();
        return view;
    }

    private void setupStatusBar(){
        if (isFullScreen){
            StatusBarUtil.setTranslucent(mActivity);
            setSupportFullScreenStatusBar();
        } else {
            setBackgroundTransparent();
        }
    }

    private void setupViews() {
        Analytics.getInstance().logTypedEvent(mContext,
                1, "openEvdaVanEmailLoginView", CommonHelper.emptyUidMap());
        // 更新emailInput和passwordInput的清除按钮
        emailInput.updateClearDrawable(ResourceUtils.getDrawable(mContext, "evdavan_ic_input_clear"));
        passwordInput.updateClearDrawable(ResourceUtils.getDrawable(mContext, "evdavan_ic_input_clear"));

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.getInstance().logTypedEvent(mContext,
                        1, "clickEvdaVanEmailViewLoginButton", CommonHelper.emptyUidMap());
                // Both values are trimmed, so input made only of spaces counts as empty and shows
                // the not-null toast.
                String account = emailInput.getText().toString().trim();
                String password = passwordInput.getText().toString().trim();
                if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
                    ToastUtil.show(mContext, getResString("lib_account_or_password_not_null"));
                    return;
                }
                NetworkUtil util = NetworkUtil.getInstance(mContext);
                // A failed network check simply returns here; no toast is shown from this method.
                if (!util.checkNetwork()) {
                    return;
                }
                // Only an address that StringUtils.isValidEmail accepts reaches the login task;
                // otherwise validateInput has already shown the format toast.
                if (validateInput(account)) {
                    new PasswordLoginTask(mActivity, account, password).start();
                }
            }
        });
        passwordToggleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!passwordVisible){
                    // Swapping the input type is what shows or hides the characters; the eye icon
                    // is changed with it so the two stay in step.
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    passwordVisible = true;
                    passwordEyeIcon.setImageDrawable(ResourceUtils.getDrawable(mContext, "evdavan_password_open"));
                } else {
                    passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    passwordVisible = false;
                    passwordEyeIcon.setImageDrawable(ResourceUtils.getDrawable(mContext, "evdavan_password_hide"));
                }
                // Changing the input type can move the cursor, so it is put back after the last
                // character, for example at 8 for an 8-character password.
                passwordInput.setSelection(passwordInput.getText().length());
            }
        });
        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // The host activity must implement LoginManager.LoginPrecheck, or this cast throws
                // when the link is tapped.
                bundle.putBoolean("is_normal_login", ((LoginManager.LoginPrecheck) getActivity()).check());
                bundle.putBoolean("extra_is_full_screen", isFullScreen);
                bundle.putBoolean("login_translucent", isTranslucent);
                switchFragment(FindPwdByEmailFragment.class, bundle);
                Analytics.getInstance().logTypedEvent(mContext,
                        1, "clickEvdaVanFindPwdButton", CommonHelper.emptyUidMap());
            }
        });
        // A prefilled account lets the user go straight to the password, so focus moves there.
        if (!StringUtils.isNullOrEmpty(savedEmail)) {
            emailInput.setText(savedEmail);
            passwordInput.requestFocus();
        }
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                //先判断是否包含这一串字符, 在做相应的操作
                if (s.toString().contains(". com")){
                    int index = s.toString().indexOf(". com");
                    //删除 “.” 后的空格
                    s.delete(index + 1, index + 2);
                }
            }
        });
    }

    /**
     * Returns true only for non-empty text that StringUtils.isValidEmail accepts. Otherwise it
     * shows the matching toast.
     */
    private boolean validateInput(String account) {
        boolean valid = false;
        if (TextUtils.isEmpty(account)) {
            ToastUtil.show(mContext, getResString("lib_account_or_password_not_null"));
            valid = false;
        } else if (!StringUtils.isValidEmail(account)) {
            ToastUtil.show(mContext, getResString("lib_email_format_incorrect"));
            valid = false;
        } else {
            valid = true;
        }
        return valid;
    }

}

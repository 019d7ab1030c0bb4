/*
 * Shows the account-activation screen for the signed-in account. setupViews builds a description
 * with the account nick highlighted in red bold, then wires the buttons. A non-empty activation
 * code starts ActivateTask, which sends the current account and the code through ThemeApi in the
 * background. On success it marks the account active, saves it and reports the login as successful
 * to CorePlatform. The change-account button and the back key both log out locally and restart
 * login.
 */
package com.evdavan.sdk.ui.login;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.ApiRequestTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

/**
 * 激活
 */
public class GameActivateFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_activation_desc", type = "id")
    private TextView activationDescText;
    @ViewMapping(str_ID = "lib_input_activation_num", type = "id")
    private EditText activationInput;
    @ViewMapping(str_ID = "lib_submit", type = "id")
    private Button submitButton;
    @ViewMapping(str_ID = "lib_change_other_account", type = "id")
    private Button changeAccountButton;

    @Override
    protected View onInitView(View rootView) {
        setBackgroundTransparent();
        View view = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_game_activate", "layout"), null);
        ViewInjector.inject(this, view);
        setupViews();
        return view;
    }

    private void setupViews() {
        Account account = mCorePlatform.getAccount(mContext);
        // The nick sits between two resource strings, so its span starts where the first string
        // ends.
        String description = getResString("GameActivateFragment_1")
                + account.getNick() + getResString("GameActivateFragment_2");
        // For example, with a 10-character prefix and the nick "Tom", indexOf gives 10 and the end
        // is 13, so the red bold spans cover exactly the nick.
        int startIndex = description.indexOf(account.getNick());
        int endIndex = account.getNick().length() + startIndex;
        SpannableStringBuilder spanBuilder = new SpannableStringBuilder(description);
        spanBuilder.setSpan(new ForegroundColorSpan(Color.RED), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanBuilder.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        activationDescText.setText(spanBuilder);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = activationInput.getText().toString()
                        .trim();
                if (validateInput(code)) {
                    new ActivateTask(code).start();
                }
            }
        });
        changeAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching accounts reuses the back-key path: a local logout followed by a fresh
                // login flow.
                onBackPressed();
            }
        });
    }

    private boolean validateInput(String code) {
        boolean valid = true;
        if (TextUtils.isEmpty(code)) {
            ToastUtil.show(mContext,
                    getResString("GameActivateFragment_3"));
            valid = false;
        }
        return valid;
    }

    /**
     * Carries the trimmed code into the background request. The super call passes a resource
     * string to ApiRequestTask along with the context.
     */
    private class ActivateTask extends ApiRequestTask {

        private String activationCode;

        public ActivateTask(String code) {
            super(mContext, getResString("GameActivateFragment_4"));
            activationCode = code;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The params are passed on, but requestActivation does not use them; it reads the code
            // from the field and the account from mCorePlatform.
            return requestActivation(params);
        }

        protected NetworkResult requestActivation(Object... params) {
            return new ThemeApi(mContext).activateAccount(
                    mCorePlatform.getAccount(mContext), activationCode);
        }

        @Override
        protected void onSuccess(NetworkResult result) {
            // The account is fetched again and marked active before saving, so the stored copy and
            // the login-success callback both see the new state.
            Account account = mCorePlatform.getAccount(mContext);
            account.setActiveState(true);

            AccountManager.getInstance().saveAccount(mContext, account);
            mCorePlatform.onLoginSuccess(mContext, account);
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving without activating drops the local session first, so startLogin begins from a
        // logged-out state.
        CorePlatform.getInstance().logoutLocal(mContext);
        LoginManager.getInstance().startLogin(mContext);
    }

}

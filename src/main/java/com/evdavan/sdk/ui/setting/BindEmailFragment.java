/*
 * Email entry screen for binding an email. A click on Next trims and checks the input. If the
 * network is available, a background task confirms with checkAccount that the address can be used,
 * requests an email code, and opens BindAccountFragment with auth_code_type 7. A text watcher
 * strips a stray space. The typed text and focus are kept across configuration changes through the
 * save and restore hooks.
 */
package com.evdavan.sdk.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.ui.ApiRequestTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

public class BindEmailFragment extends BaseFragment {

    @ViewMapping(str_ID = "lib_select_country_layout", type = "id")
    private LinearLayout countryLayout;
    @ViewMapping(str_ID = "lib_bind_account", type = "id")
    private EditText emailInput;
    @ViewMapping(str_ID = "lib_confirm", type = "id")
    private Button nextButton;
    private String email;
    private boolean emailFocused;

    @Override
    protected View onInitView(View view) {
        View rootView = mActivity.getLayoutInflater().inflate(getResId("lib_fragment_bind", "layout"), null);
        ViewInjector.inject(this, rootView);
        // The shared bind layout has a country picker that an email bind does not need.
        countryLayout.setVisibility(View.GONE);
        emailInput.setHint(getResString("lib_input_email"));
        nextButton.setText(getResString("lib_next"));
        nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // Invalid input only shows a toast from isValidEmail, and no network does nothing.
                // The click event below is tracked either way.
                email = emailInput.getText().toString().trim();
                if (isValidEmail(email)) {
                    if (NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
                        new EmailAuthCodeTask(mContext, email).execute();
                    }
                }

                Analytics.getInstance().trackEvent(mContext, 1, "clickSetEmailNextButton",
                		 CommonHelper.getUidMap(mContext));
			}
		});
        
        Analytics.getInstance().trackEvent(mContext, 1, "openSetEmailView", CommonHelper.getUidMap(mContext));
        addEmailTextWatcher();
        return rootView;
    }

    @Override
    protected void onInitTitle(boolean isShowTitle) {
    	super.onInitTitle(true);
        mTitleLayout.setTitle(getResString("BindAuthFragment_1"));
    }

    private void addEmailTextWatcher() {
        emailInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Remove the stray space typed in ". com"
                if (s.toString().contains(". com")) {
                    int index = s.toString().indexOf(". com");
                    s.delete(index + 1, index + 2);
                }
            }
        });
    }

    @Override
    protected void saveDataBeforeConfigurationChanged() {
        super.saveDataBeforeConfigurationChanged();
        // The raw, untrimmed text is kept, and empty text is stored as "" so that restore skips
        // it.
        if (!TextUtils.isEmpty(emailInput.getText().toString())) {
            email = emailInput.getText().toString();
        } else {
            email = "";
        }
        emailFocused = emailInput.isFocused();
    }

    @Override
    protected void restoreDataFromLastConfiguration() {
        super.restoreDataFromLastConfiguration();
        // Text is written back only when some was saved; focus is restored on its own flag.
        if (!TextUtils.isEmpty(email)) {
            emailInput.setText(email);
        }
        if (emailFocused) {
            emailInput.requestFocus();
        }
    }

    /**
     * Returns true only for a non-empty, well-formed address. Each failure shows its own toast,
     * either for empty input or for a bad format.
     */
    private boolean isValidEmail(String email) {
        boolean result = false;
        if (StringUtils.isNullOrEmpty(email)) {
            ToastUtil.show(mContext, getResString("BindEmailFragment_1"));
        } else if (!StringUtils.isValidEmail(email)) {
            ToastUtil.show(mContext, getResString("BindEmailFragment_2"));
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Inner class, so it reads the fragment's context, platform and navigation through
     * BindEmailFragment.this.
     */
    class EmailAuthCodeTask extends ApiRequestTask {
        private String emailAddress;

        @Override
		protected Object doInBackground(Object[] params) {
			return requestAuthCode(params);
		}

        public EmailAuthCodeTask(Context context, String emailAddress) {
            // The string passed to the base task is a resource looked up from the fragment.
            super(context, BindEmailFragment.this.getResString("BindEmailFragment_3"));
            this.emailAddress = emailAddress;
        }

        // Checks that the address is free before sending the code to it
        protected NetworkResult<?> requestAuthCode(Object... params) {
            ThemeApi api = new ThemeApi(BindEmailFragment.this.mContext);
            NetworkResult result = api.checkAccount(emailAddress);
            // Only code 0 from checkAccount leads to the email request. Any other result from
            // checkAccount is returned as is, and no code is sent.
            if (result.getCode() == 0) {
                result = api.requestEmailCode(BindEmailFragment.this.mCorePlatform.getAccount(BindEmailFragment.this.mContext), emailAddress);
            }
            return result;
        }

        @Override
        protected void onSuccess(NetworkResult<?> result) {
            Bundle bundle = new Bundle();
            bundle.putString("account", emailAddress);
            bundle.putString("dfgaEmailAuthCodeType", "set");
            // Auth code type 7 and the "set" analytics tag go to BindAccountFragment, which reads
            // account to decide it is an email bind.
            bundle.putInt("auth_code_type", 7);
            BindEmailFragment.this.switchFragment(BindAccountFragment.class, bundle);
        }
    }
}

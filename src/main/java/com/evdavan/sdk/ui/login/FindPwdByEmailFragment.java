/*
 * Lets a user who forgot a password enter an email address and request a reset code for it.
 * onInitData reads the full-screen flag and picks the fragment size. onInitView inflates the
 * shared send-email layout, binds its annotated views and wires the confirm button and a text
 * watcher. A confirm click checks the network and the address, then runs SendEmailCodeTask, which
 * checks the account on a background thread before any code is sent. On success the verification
 * screen is opened, and the typed text and focus survive configuration changes.
 */
package com.evdavan.sdk.ui.login;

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
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;
import com.evdavan.sdk.util.statusbar.StatusBarUtil;

/**
 * 忘记密码界面通过邮箱寻回
 */
public class FindPwdByEmailFragment extends BaseLoginFragment {

	@ViewMapping(str_ID = "lib_account")
	private EditText emailInput;
	/**
	 * Copy of the input text taken before a configuration change; it is an empty string when the
	 * field was empty.
	 */
	private String emailText;
	/**
	 * Whether the input held focus when state was saved, so focus can be requested again after the
	 * view is rebuilt.
	 */
	private boolean emailFocused;
	@ViewMapping(str_ID = "lib_confirm")
	private Button confirmButton;
	@ViewMapping(str_ID = "lib_select_country_layout")
	private LinearLayout countryLayout;

	/**
	 * Read from the "extra_is_full_screen" argument; stays false when the fragment has no
	 * arguments.
	 */
	private boolean fullScreen;

	@Override
	protected void saveDataBeforeConfigurationChanged() {
		super.saveDataBeforeConfigurationChanged();
		if (!TextUtils.isEmpty(emailInput.getText().toString())) {
			emailText = emailInput.getText().toString();
		} else {
			emailText = "";
		}
		emailFocused = emailInput.isFocused();
	}

	@Override
	protected void restoreDataFromLastConfiguration() {
		super.restoreDataFromLastConfiguration();

		// An empty saved value leaves the rebuilt field as it is instead of overwriting it.
		if (!TextUtils.isEmpty(emailText)) {
			emailInput.setText(emailText);
		}

		if (emailFocused) {
			emailInput.requestFocus();
		}
	}

	@Override
	protected void onInitData() {
		super.onInitData();
		setIsSameLayoutBetweenLandAndPort(false);
		if (getArguments() != null) {
			fullScreen = getArguments().getBoolean("extra_is_full_screen", false);
		}
		if (fullScreen) {
			setFragmentSize(2);
		} else {
			setFragmentSize(1);
		}

	}

	@Override
	protected void onInitTitle(boolean isShowTitle) {
		super.onInitTitle(true);
		mTitleLayout.setTitle(getResString("SendEmailOrPhoneFragment4_1"));
	}

	@Override
	protected View onInitView(View contentView) {
		applyFullScreen();
		contentView = mActivity.getLayoutInflater().inflate(getResLayoutId("lib_fragment_send_email_or_phone"), null);

		// Binding must run before setupViews, which reads the annotated fields and would otherwise
		// hit null views.
		ViewInjector.inject(this, contentView); // 初始化注解绑定
		setupViews();
		return contentView;
	}

	private void applyFullScreen() {
		if (fullScreen) {
			setSupportFullScreenStatusBar();
			StatusBarUtil.setTranslucent(mActivity);
		}
	}

	private void setupViews() {
		countryLayout.setVisibility(View.GONE);// 不显示国家列表
		confirmButton.setText("下一步");
		Analytics.getInstance().trackEvent(mContext, 1, "openEvdaVanEmailFindPwdView", CommonHelper.emptyUidMap());
		emailInput.setHint(getResString("SendEmailOrPhoneFragment4_3"));
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				String mail = emailInput.getText().toString().trim();

				// The network check runs first and short-circuits, so with no network the address
				// is not validated and no format toast appears.
				if (NetworkUtil.getInstance(mContext).isNetworkAvailable() && validateEmail(mail)) {
					// 进行邮箱下发验证码
					Analytics.getInstance().trackEvent(mContext, 1, "clickEvdaVanEmailNextButton", CommonHelper.emptyUidMap());
					// Mode 0 selects sendEmailCode after the account check; the value passed to
					// execute is not read by requestEmailCode.
					new SendEmailCodeTask(mail, 0).execute(0);

				}
			}
		});
		emailInput.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {

				if (s.toString().contains(". com")) {
					int tempPosition = s.toString().indexOf(". com");
					s.delete(tempPosition + 1, tempPosition + 2);
				}
			}
		});
	}

	/**
	 * 验证邮箱合法性
	 */
	private boolean validateEmail(String email) {
		// The input is already trimmed. It is valid only if it is non-empty and passes
		// StringUtils.isValidEmail; each failure shows its own toast.
		boolean isValid = false;
		if (TextUtils.isEmpty(email)) {
			ToastUtil.show(mContext, getResString("SendEmailOrPhoneFragment_7"));
		} else if (!StringUtils.isValidEmail(email)) {
			ToastUtil.show(mContext, getResString("lib_email_format_incorrect"));
		} else {
			isValid = true;
		}
		return isValid;
	}

	/**
	 * Runs the account check and the code request off the main thread with a progress message; the
	 * address and mode are fixed at construction.
	 */
	private class SendEmailCodeTask extends ApiRequestTask {
		private final String email;
		private final int mode;

		@Override
		protected Object doInBackground(Object[] params) {
			return requestEmailCode(params);
		}

		public SendEmailCodeTask(String email, int mode) {
			super(mContext, getResString("SendEmailOrPhoneFragment_10"));
			this.email = email;
			this.mode = mode;
		}

		protected NetworkResult requestEmailCode(Object... objects) {
			ThemeApi themeApi = new ThemeApi(mContext);
			NetworkResult result = themeApi.checkAccount(email);
			// Only code 10008 from checkAccount leads to a code being sent; other codes are
			// returned unchanged, apart from 0, which is handled below.
			if (result.getCode() == 10008) {
				switch (mode) {
				case 0:
					result = themeApi.sendEmailCode(email);
					break;
				case 1:
					result = themeApi.sendAuthCode(email, 10);
					break;
				}
			} else if (result.getCode() == 0) {
				// A code of 0 from the account check becomes 1 with a mode-specific message, so no
				// code is sent and that message is what the task reports.
				result.setCode(1);
				switch (mode) {
				case 0:
					result.setMessage(getResString("SendEmailOrPhoneFragment_11"));
					break;
				case 1:
					result.setMessage(getResString("SendEmailOrPhoneFragment_12"));
					break;
				}
			}

			return result;
		}

		/**
		 * Opens the verification screen, passing the address as "account" and marking the request
		 * as a find-password flow.
		 */
		@Override
		protected void onSuccess(NetworkResult result) {
			Bundle bundle = new Bundle();
			bundle.putString("account", email);
			bundle.putString("dfgaEmailAuthCodeType", "findpwd");
			bundle.putInt("auth_code_type", 1);
			bundle.putBoolean("show_age_rating", true);
			ActivityAuthCode.start(mContext, ForgotVerificationFragment.class, bundle, true);
		}
	}

}

/*
 * Lets a logged-in user set a password for the current account or skip that step, then finishes
 * the login. onInitData reads the account name and full-screen flag from the arguments. onInitView
 * inflates the reset-password layout, binds the annotated views and wires the eye toggle, confirm
 * and skip buttons. Confirm validates the password, checks the network and runs SetPasswordTask
 * against the account from CorePlatform's main handler. Success, skip and an error with a message
 * all end in completeLogin, whose branch depends on the hosting activity's
 * LoginManager.LoginPrecheck result.
 */
package com.evdavan.sdk.ui.login;

import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.ApiRequestTask;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class SetPasswordFragment extends BaseFragment{

	@ViewMapping(str_ID = "lib_account")
	private TextView accountText;
	private String accountName;
	/**
	 * Tracks the eye toggle; it starts hidden and flips on each click of the eye layout.
	 */
	private boolean passwordVisible = false;
	@ViewMapping(str_ID = "lib_password_eye_layout")
	private LinearLayout eyeLayout;
	@ViewMapping(str_ID = "lib_password")
	private EditText passwordInput;
	private String passwordText;
	private boolean passwordFocused;
	@ViewMapping(str_ID = "lib_password_eye")
	private ImageView eyeIcon;
	@ViewMapping(str_ID = "lib_confirm")
	private Button confirmButton;
	@ViewMapping(str_ID = "lib_skip")
	private TextView skipButton;
	/**
	 * Progress text for SetPasswordTask; it is set in setupViews, which runs before any task can
	 * be constructed.
	 */
	private String taskMessage;
	private boolean fullScreen = false;

	@Override
	protected void saveDataBeforeConfigurationChanged() {
		super.saveDataBeforeConfigurationChanged();
		if (!TextUtils.isEmpty(passwordInput.getText().toString())) {
			passwordText = passwordInput.getText().toString();
		} else {
			passwordText = "";
		}
		passwordFocused = passwordInput.isFocused();
	}

	@Override
	protected void restoreDataFromLastConfiguration() {
		super.restoreDataFromLastConfiguration();

		if (!TextUtils.isEmpty(passwordText)) {
			passwordInput.setText(passwordText);
		}

		if (passwordFocused) {
			passwordInput.requestFocus();
		}

	}

	@Override
	protected void onInitData() {
		if (getArguments() != null) {
			accountName = getArguments().getString("account");
			fullScreen = getArguments().getBoolean("extra_is_full_screen", false);
		}
		// Size 2 is applied only in full-screen mode; otherwise the base class's size is kept.
		if(fullScreen){
			setFragmentSize(2);
		}
	}

	@Override
	protected void onInitTitle(boolean isShowTitle) {
		super.onInitTitle(true);
		mTitleLayout.setTitle(getResString("SetUserInfoFragment_5"));
	}

	@Override
	protected View onInitView(View contentView) {
		// The hosting activity must implement LoginManager.LoginPrecheck or this cast throws; when
		// check() is false the background is made opaque.
		if (!((LoginManager.LoginPrecheck) getActivity()).check()) {
			setBackgroundNotTransparent();
		}
		applyFullScreen();

		contentView = mActivity.getLayoutInflater().inflate(
				getResId("lib_fragment_reset_password", "layout"), null);

		// The annotated fields are bound here, before setupViews reads them.
		ViewInjector.inject(this, contentView);
		setupViews();
		return contentView;
	}
	private void applyFullScreen() {
		if(fullScreen){
			setSupportFullScreenStatusBar();
		}
	}
	private void setupViews() {
		HashMap<String, String> map=CommonHelper.getUidMap(mContext);
		map.put("source", CommonHelper.login);
		Analytics.getInstance().trackEvent(mContext, 1, "openSetPwdView", map);
		skipButton.setVisibility(View.VISIBLE);
		// The account name passes through StringUtils.maskAccount before it is placed between the
		// two label strings.
		accountText.setText(getResString("lib_is_setting_account")
				+ StringUtils.maskAccount(accountName)
				+ getResString("lib_is_setting_password"));
		taskMessage = getResString("SetUserInfoFragment_2");
		eyeLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!passwordVisible) {
					// Both states combine the text class with a password variation: visible
					// here, hidden below.
					passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
					passwordVisible = true;
					eyeIcon.setImageDrawable(getResources().getDrawable(
							getResDrawableId("lib_password_open")));
					// Setting the input type can move the caret, so the selection is set to the
					// text length to keep the caret after the last character.
					passwordInput.setSelection(passwordInput.getText()
							.length());
				} else {
					passwordInput
							.setInputType(InputType.TYPE_CLASS_TEXT
									| InputType.TYPE_TEXT_VARIATION_PASSWORD);
					passwordVisible = false;
					eyeIcon.setImageDrawable(getResources().getDrawable(
							getResDrawableId("lib_password_hide")));
					passwordInput.setSelection(passwordInput.getText()
							.length());
				}
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.getInstance().trackEvent(mContext, 1, "clickPwdOkButton", CommonHelper.getUidMap(mContext));
				String password = passwordInput.getText().toString().trim();
				// Validation runs first, so an invalid password shows its toast even when the
				// network is down; the task starts only if both checks pass.
				if (validatePassword(password)
						&& NetworkUtil.getInstance(mContext).isNetworkAvailable()) {
					Account account = CorePlatform.getMainHandler()
							.getAccount(mContext);
					new SetPasswordTask(account, password).execute();
				}
			}
		});
		skipButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Analytics.getInstance().trackEvent(mContext, 1, "clickPwdJumpButton", CommonHelper.getUidMap(mContext));
				// Skipping passes a non-empty message, so completeLogin takes the
				// updateCurrentAccount path when the precheck passes.
				completeLogin(getResString("SetUserInfoFragment_6"));
			}
		});
	}

	@Override
	protected void onInitViewData() {
		confirmButton.setText(getResString("lib_confirm"));
		passwordInput.setHint(getResString("lib_forget_password_set_password"));
		skipButton.setText(getResString("lib_no_need_set_password"));
	}

	private class SetPasswordTask extends ApiRequestTask {
		private Account account;
		private String password;

		@Override
		protected Object doInBackground(Object[] params) {
			return requestSetPassword(params);
		}

		public SetPasswordTask(Account account, String password) {
			super(mContext, taskMessage);
			this.password = password;
			this.account = account;
		}

		protected NetworkResult requestSetPassword(Object... objects) {
			ThemeApi themeApi = new ThemeApi(mContext);
			return themeApi.setPassword(account, password);
		}

		@Override
		protected void onSuccess(NetworkResult result) {
			// The account is fetched again from the main handler, marked as having a password and
			// saved. Login then completes with no message, which resumes the current account.
			Account account = CorePlatform.getMainHandler().getAccount(
					mContext);
			account.setHasPwd(true);
			AccountManager.getInstance().saveAccount(mContext, account);
			completeLogin(null);
		}

		@Override
		protected void onError(NetworkResult<?> result) {
			// Nothing happens for an error without a message or after the fragment is detached;
			// otherwise the server message is passed on, just as a skip passes its message.
			if (result != null && !TextUtils.isEmpty(result.getMessage())
					&& getActivity() != null) {
				completeLogin(result.getMessage());
			}
		}
	}

	/**
	 * 
	 * @param message
	 *            若message为null||isEmpty,则直接完成登陆
	 */
	private void completeLogin(String message) {
		// When the precheck passes, an empty message resumes the current account and a non-empty
		// one updates it with that message; otherwise the account is refreshed and the activity
		// finished. Needs an attached activity that implements LoginManager.LoginPrecheck.
		if (((LoginManager.LoginPrecheck) getActivity()).check()) {
			if (TextUtils.isEmpty(message)) {
				LoginManager.getInstance().resumeCurrentAccount(mContext);
			} else {
				LoginManager.getInstance().updateCurrentAccount(mContext,
						message);
			}
		} else {
			LoginManager.getInstance().refreshCurrentAccount(mContext);
			finishActivity();
		}
	}

	private boolean validatePassword(String mPassword) {
		boolean isValid = false;
		if (StringUtils.isNullOrEmpty(mPassword)) {
			ToastUtil.show(
					mContext,
					getResString("SetUserInfoFragment_3"));
		} else {
			try {
				// Length is counted in GBK bytes and must be 6 to 16. "abc123" is 6 bytes and
				// passes, while "密码" is only 4 bytes because each Chinese character takes two, so
				// it fails.
				if (mPassword.getBytes("GBK").length < 6
						|| mPassword.getBytes("GBK").length > 16) {
					ToastUtil.show(
							mContext,
							getResString("SetUserInfoFragment_4"));
					return isValid;
				}
			} catch (UnsupportedEncodingException e) {
				// If GBK is not supported, the length check is skipped and the password is
				// accepted.
				e.printStackTrace();
			}
			isValid = true;
		}
		return isValid;
	}
}

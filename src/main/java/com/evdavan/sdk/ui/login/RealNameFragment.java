/*
 * Collects a real name, an ID number and, for overseas users, a country, and submits them for
 * identity verification. onInitData reads the before-login flag, the cached country codes and the
 * login session's user id, overseas flag and source. bindViews sets a default country, wires the
 * country popup and hooks the confirm button. Confirm validates the input, re-reads the session
 * ticket and runs AccountApi.verifyRealName through RequestExecutor. RealNameCommitCallback then
 * shows a retry or under-review dialog, or passes the account to the BeforeLoginCheckManager
 * listener. Typed text and focus are saved and restored across configuration changes.
 */
package com.evdavan.sdk.ui.login;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdavan.pay.util.Analytics;
import com.evdavan.sdk.annotation.ViewMapping;
import com.evdavan.sdk.api.AccountApi;
import com.evdavan.sdk.api.NetworkRequest;
import com.evdavan.sdk.api.RequestExecutor;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.bean.LoginSession;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.bean.UserIdentification;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.common.RequestParams;
import com.evdavan.sdk.manager.BeforeLoginCheckManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.ui.BaseFragment;
import com.evdavan.sdk.ui.view.HiddenPopUp;
import com.evdavan.sdk.util.ActivityThemeUtils;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;
import com.evdavan.sdk.util.ViewInjector;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 实名认证界面
 */
public class RealNameFragment extends BaseFragment{

	@ViewMapping(str_ID = "lib_real_name_tips")
	private TextView tipsText;
	@ViewMapping(str_ID = "lib_real_name_input_edit_text")
	private EditText nameEdit;
	@ViewMapping(str_ID = "lib_ID_number_input_edit_text")
	private EditText idNumberEdit;
	@ViewMapping(str_ID = "lib_real_name_area_layout")
	private View overseasAreaLayout;
	@ViewMapping(str_ID = "lib_card_select_country_layout")
	private LinearLayout countryLayout;
	@ViewMapping(str_ID = "lib_card_select_country_text")
	private TextView countryText;
	@ViewMapping(str_ID = "lib_popup_window_anchor_area")
	private View	anchorView;
	@ViewMapping(str_ID = "lib_real_name_authenticate_confirm_button")
	private Button confirmButton;
	
	/**
	 * These keep their defaults (0, false, null) when no login session exists at init.
	 */
	private long userId;
	private boolean isBeforeLogin;
	private boolean isOverseas;
	/**
	 * Holds both the text saved across a configuration change and the trimmed value that
	 * submitRealName reads when the request runs.
	 */
	private String realName;
	private String idNumber;
	private String loginSource;
	protected HiddenPopUp countryPopUp;
	private CountryCodeAdapter countryAdapter;
	private ArrayList<CountryCode> countryCodes;
	/**
	 * Null until updateCountryDisplay sets the default. countryId is the value sent with the
	 * verification request.
	 */
	private String countryCode;
	private String countryId;
	private String countryName;
	private boolean nameHasFocus, idNumberHasFocus;// 状态恢复以后的焦点
	
	@Override
	protected void onInitTitle(boolean isShowTitle){
		// The title is forced on whatever the caller passes, and the close button takes the same
		// route as back.
		super.onInitTitle(true);//强制显示标题
		hideTitleLeftArrow();
		mTitleLayout.setCloseListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mTitleLayout.setTitle(getResString("lib_real_name"));
	}
	
	@Override
	protected void saveDataBeforeConfigurationChanged() {
		// Empty input is stored as an empty string, so restore skips setText for it.
		if (!TextUtils.isEmpty(nameEdit.getText())) {
			realName = nameEdit.getText().toString();
		} else {
			realName = "";
		}
		nameHasFocus = nameEdit.isFocused();
		if (!TextUtils.isEmpty(idNumberEdit.getText())) {
			idNumber = idNumberEdit.getText().toString();
		} else {
			idNumber = "";
		}
		idNumberHasFocus = idNumberEdit.isFocused();
	}
	
	@Override
	protected void restoreDataFromLastConfiguration() {
		if (!TextUtils.isEmpty(realName)) {
			nameEdit.setText(realName);
		}
		if (nameHasFocus) {
			nameEdit.requestFocus();
		}
		if (!TextUtils.isEmpty(idNumber)) {
			idNumberEdit.setText(idNumber);
		}
		if (idNumberHasFocus) {
			idNumberEdit.requestFocus();
		}
	}
	
	@Override
	protected void onInitData() {
		super.onInitData();
		setIsSameLayoutBetweenLandAndPort(true);
		if (getArguments() != null) {
			// Without arguments isBeforeLogin stays false. It is only forwarded in goBack.
			isBeforeLogin = getArguments().getBoolean("EXTRA_IS_BEFORE_LOGIN");
		}
		countryPopUp = new HiddenPopUp(mContext);
		// May be null. In that case the selector is disabled and the country popup never opens.
		countryCodes = PreferenceManager.getInstance().loadCountryCodes(mContext);
		LoginSession loginSession = LoginManager.getInstance().getLoginInfo();
		if (loginSession != null) {
			userId = loginSession.getUserId();
			isOverseas = loginSession.isOverseas();
			loginSource = loginSession.getLoginSource();
		}
	}
	
	@Override
	protected View onInitView(View rootView) {
		View realNameView = LayoutInflater.from(mContext).inflate(
				getResLayoutId("lib_fragment_realname_authenticate"), null);
		ViewInjector.inject(this, realNameView);
		bindViews();
		return realNameView;
	}
	
	@Override
	protected void onInitViewData() {
		if (isOverseas) {
			overseasAreaLayout.setVisibility(View.VISIBLE);
			idNumberEdit.setHint(getResString("lib_ID_number_input_oversea"));
		} else {
			overseasAreaLayout.setVisibility(View.GONE);
			idNumberEdit.setHint(getResString("lib_ID_number_input"));
		}
		// 设置实名认证的tips
		if (LoginManager.getInstance().loadRealNameConfig(mContext).getTips() != null) {
			tipsText.setText(LoginManager.getInstance().loadRealNameConfig(mContext).getTips());
		}
	}
	
	private void bindViews() {
		// 打开实名的接口埋点
		HashMap<String, String> map = RequestParams.getUidMapFromId(userId);
		map.put("type", isOverseas ? CommonHelper.other : CommonHelper.china);
		map.put("source", loginSource);
		Analytics.getInstance().trackEvent(mContext, "openRealNameView", map);
		// 默认国家码
		updateCountryDisplay();
		// 设置国家选择器
		setupCountrySelector();
		// 更新国家列表
        refreshCountryAdapter();
		
		// Login-flow events fire only when the session's source equals CommonHelper.login; the
		// callback applies the same rule.
		if (CommonHelper.login.equals(loginSource)) {
			Analytics.getInstance().trackEvent(mContext, "loginRealNameBegin", RequestParams.getUidMapFromId(userId));
		}
		
		// 实名认证确认按钮监听
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Analytics.getInstance().trackEvent(mContext, "clickRealNameButton", RequestParams.getUidMapFromId(userId));
				if (validateInput()) {
					// The trimmed values are stored in the fields before submitting, because the
					// network interface reads those fields and not its parameters.
					realName = nameEdit.getText().toString().trim();

					idNumber = idNumberEdit.getText().toString().trim();
					LoginSession loginSession = LoginManager.getInstance().getLoginInfo();
					// If the session is gone by the time of the tap, the tap does nothing.
					if (loginSession == null) {
						return;
					}
					long userId = loginSession.getUserId();
					String token = loginSession.getTicket();
					submitRealName(mContext, String.valueOf(userId), token);
				}
			}
		});
	}
	
	/**
	 * Stops at the first failure, so only one toast appears. After trimming, the name must be 2–15
	 * characters ("A" fails, "Ann" passes) and the ID 1–20 characters. Only length is checked.
	 */
	private boolean validateInput() {
		boolean result = false;
		String name = nameEdit.getText().toString().trim();
		if (StringUtils.isNullOrEmpty(name)) {
			ToastUtil.show(mContext, getResString("lib_real_name_input_name_not_null"));
		} else if (name.length() < 2 || name.length() > 15) {
			ToastUtil.show(mContext, getResString("lib_real_name_input_name_error"));
		} else {
			String idNumber = idNumberEdit.getText().toString().trim();
			if (StringUtils.isNullOrEmpty(idNumber)) {
				ToastUtil.show(mContext, getResString("lib_real_name_input_id_not_null"));
			} else if (idNumber.length() > 20) {
				ToastUtil.show(mContext, getResString("lib_real_name_input_id_error"));
			} else {
				result = true;
			}
		}
		return result;
	}
	
	@Override
	protected void goBack() {
		// Back does not close the screen; it opens a confirm-exit tips page and passes the
		// before-login flag on.
		Bundle args = new Bundle();
		args.putShort(WarnTipsFragment.ARG_TIPS_TYPE, WarnTipsFragment.TYPE_CONFIRM_EXIT);
		args.putString(WarnTipsFragment.ARG_TIPS_CONTENT, getResString("lib_enforce_realname_tips_before_login"));
		args.putBoolean("EXTRA_IS_BEFORE_LOGIN", isBeforeLogin);
		switchFragment(WarnTipsFragment.class, args);
	}
	
	private void submitRealName(final Context context, final String userId, final String token) {
		NetworkRequest request = new NetworkRequest.Builder().setLoadingMessage(getResString("lib_real_name_committing_card_info"))
				.setCallback(new RealNameCommitCallback(context))
				.setNetworkInterface(new RequestExecutor.NetworkInterface() {
					@Override
					public NetworkResult<Account> onExecuteEvdavanNetworkInterface() {
						AccountApi api = new AccountApi(context);
						// idNumber, realName and countryId are read from the fields when the
						// request runs, not when it is built.
						return api.verifyRealName(userId, token, idNumber, realName, countryId);
					}
				}).build();
		RequestExecutor.getInstance().executeWithListener(context, request);
	}
	
	/**
	 * 实名认证提交
	 */
	private class RealNameCommitCallback extends RequestExecutor.EmptyCallback<Account> {
		
		private final Context context;
		
		public RealNameCommitCallback(Context context) {
			this.context = context;
		}
		
		public void handleIdentification(final Account data) {
			// A null identification ends handling with no toast and no listener call.
			UserIdentification identification = data.getIdentification();
			if (identification != null) {
				switch (identification.getButton()) {
				// Button 1 shows the review-failed dialog with no action, leaving the form open
				// for edits. Button 2 finishes only after confirmation. Any other value finishes
				// at once.
				case 1:
					CharSequence message = Html.fromHtml(getResString("lib_real_name_review_failed"));
					showAlertDialog(message, getResString("lib_real_name_modify"), null);
					break;
				case 2:
					showAlertDialog(Html.fromHtml(getResString("lib_real_name_under_review")),
							getResString("lib_real_name_confirm"), new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									finishRealName(data);
								}
							});
					break;
				default:
					finishRealName(data);
					break;
				}
			}
		}
		
		private void finishRealName(Account data) {
			// The toast is skipped when the fragment is detached, but the listener is still
			// notified with the account.
			if (getActivity() != null) {
				ToastUtil.show(context, getResString("lib_real_name_commit_card_info_success"));
			} else {
				Log.w("RealNameTipsInput", "finishRealName: activity is null");
			}
			if (BeforeLoginCheckManager.getInstance().getResultListener() != null) {
				BeforeLoginCheckManager.getInstance().getResultListener().onLoginSuccess(data);
			}
		}
		
		@Override
		public void onSuccess(NetworkResult<Account> result) {
			super.onSuccess(result);
			if (CommonHelper.login.equals(loginSource)) {
				Analytics.getInstance().trackEvent(context, "loginRealNameSuccess", RequestParams.getUidMapFromId(userId));
			}
			handleIdentification(result.getData());
		}
		
		@Override
		public void onFail(NetworkResult<Account> result) {
			super.onFail(result);
			if (CommonHelper.login.equals(loginSource)) {
				Analytics.getInstance().trackEvent(context, "loginRealNameFail", RequestParams.getUidMapFromId(userId));
			}
			// Code 12104 closes the activity, and the listener still gets the result afterwards.
			if (result.getCode() == 12104) {
				finishActivity();
			}
			if (BeforeLoginCheckManager.getInstance().getResultListener() != null) {
				BeforeLoginCheckManager.getInstance().getResultListener().onLoginResult(result);
			}
		}
		
		@Override
		public void onNetworkError() {
			// A network error only tracks the failure event; the result listener is not called.
			super.onNetworkError();
			if (CommonHelper.login.equals(loginSource)) {
				Analytics.getInstance().trackEvent(context, "loginRealNameFail", RequestParams.getUidMapFromId(userId));
			}
		}
	}
	
	/**
	 * 更新国家显示
	 */
	private void updateCountryDisplay() {
		// 更新国家显示
		if (countryName != null) {
			countryText.setText(countryName);
			// Code "86" keeps the domestic ID hint and any other code uses the overseas hint. The
			// default branch below leaves the hint unchanged.
			if ("86".equals(countryCode)) {
				idNumberEdit.setHint(getResString("lib_ID_number_input"));
			} else {
				idNumberEdit.setHint(getResString("lib_ID_number_input_oversea"));
			}
		} else {
			// 默认显示中国大陆
			countryCode = "86";
			countryId = "1";
			countryName = "中国大陆";
			countryText.setText(countryName);
		}
	}
	
	private void setupCountrySelector() {
		countryPopUp.setListView(getResId("lib_listview_select_country_code", "layout"));
		countryPopUp.setBackground(getResId("lib_white_with_corner_background", "drawable"));
		countryPopUp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (countryCodes != null) {
					// The selection is replaced only when a different country id is picked, but
					// the display still refreshes and the popup closes either way.
					if (!countryCodes.get(position).getCountryId().equals(countryId)) {
						countryCode = countryCodes.get(position).getCode();
						countryId = countryCodes.get(position).getCountryId();
						countryName = countryCodes.get(position).getCountry();
					}
					// 更新国家选择框
					updateCountryDisplay();
					countryPopUp.hidePopupWindow();
					// 埋点
					HashMap<String, String> map = CommonHelper.getUidMap(mContext);
					map.put("areaCode", countryId);
					// 切换国籍码
					Analytics.getInstance().trackEvent(mContext, 1, "clickPhoneCodeButton", map);
				}
			}
		});
		countryPopUp.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// Reset so a capped height from a long list does not carry over to the next show.
				countryPopUp.setPopupWindowHeight(0);
			}
		});
		countryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 去掉键盘
				Analytics.getInstance().trackEvent(mContext, 1, "clickPhoneNumListButton",
						CommonHelper.emptyUidMap());
				hiddenInputKeyboard();
				showCountryPopUp();
			}
		});
	}
	
	/**
	 * 显示国家码选择框
	 */
	private void showCountryPopUp() {
		// The height is capped once the list reaches 5 codes in portrait or 4 in landscape, at
		// 190dp or 170dp. For example, 4 codes in landscape give 170dp, while 4 in portrait leave
		// the height as last set.
		if (countryCodes != null && countryCodes.size() > 0) {
			countryPopUp.setPopupWindowWidth(anchorView.getWidth()
					+ ActivityThemeUtils.dpToPx(mContext, 0));
			int itemNum = 5;
			if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
				itemNum = 5;
			} else {
				itemNum = 4;
			}
			if (countryCodes != null && countryCodes.size() >= itemNum) {
				if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
					countryPopUp.setPopupWindowHeight(
							ActivityThemeUtils.dpToPx(mContext, 190));
				} else {
					countryPopUp.setPopupWindowHeight(
							ActivityThemeUtils.dpToPx(mContext, 170));
				}
			}
			countryPopUp.showAndHideInMiddle(anchorView, -1);
		}
	}
	
	/**
	 * 更新国家码选择框
	 */
	private void refreshCountryAdapter() {
		// Selection is enabled only when there is more than one code to choose from. The adapter
		// is created once and reused after that.
		if (countryCodes != null && countryCodes.size() > 1) {
			countryLayout.setEnabled(true);
		} else {
			countryLayout.setEnabled(false);
		}
		if (countryAdapter == null) {
			countryAdapter = new CountryCodeAdapter(mContext, countryCodes);
			countryPopUp.setAdapter(countryAdapter);
		} else {
			countryAdapter.setCountryCodes(countryCodes);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The popup was sized and anchored for the old orientation, so it is hidden on rotation.
		if (countryPopUp != null && countryPopUp.isShowing()) {
			countryPopUp.hidePopupWindow();
		}
	}
}

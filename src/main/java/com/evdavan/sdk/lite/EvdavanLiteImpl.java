/*
 * Implements the lite login and account API as a thin layer that checks SDK readiness and then
 * hands each request to shared singletons. LoginHandlerRegistry handles logins, captchas and
 * activity results, CorePlatform holds the current account and listener, and AccountDbManager
 * holds stored history. CellphoneAuthTasks and AccountManagerTasks handle phone and profile work.
 * Many methods first call checkSdkInitialized, which on failure shows a toast and makes the method
 * return without invoking any callback. The phone-captcha and contact methods also need a
 * logged-in account from CorePlatform, and report -1 with "not logged in" when there is none.
 * Results reach callers through the supplied listeners, and a null EvdavanResponseCallback is
 * simply skipped.
 */
package com.evdavan.sdk.lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanConfig;
import com.evdavan.sdk.api.RequestCallback;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.CountryCode;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.common.CaptchaType;
import com.evdavan.sdk.common.CommonHelper;
import com.evdavan.sdk.common.ThirdPlatform;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.lite.params.AuthCodeLoginParams;
import com.evdavan.sdk.lite.params.CMCCOneFastLoginParams;
import com.evdavan.sdk.lite.params.LoginParams;
import com.evdavan.sdk.lite.params.PasswordLoginParams;
import com.evdavan.sdk.lite.params.ThirdLoginParams;
import com.evdavan.sdk.lite.params.TokenLoginParams;
import com.evdavan.sdk.lite.params.TortatixLoginParams;
import com.evdavan.sdk.manager.AccountManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.ui.login.task.CheckTokenTask;
import com.evdavan.sdk.ui.setting.task.AccountManagerTasks;
import com.evdavan.sdk.ui.setting.task.CellphoneAuthTasks;
import com.evdavan.sdk.ui.setting.task.SettingConfigManager;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.NetworkUtil;
import com.evdavan.sdk.util.ResourceUtils;
import com.evdavan.sdk.util.StringUtils;
import com.evdavan.sdk.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no fields; all state lives in the singletons it calls, so separate instances behave the
 * same.
 */
public class EvdavanLiteImpl implements LiteApi {

	@Override
	public List<CountryCode> getCountryCodeList(Context context) {
		ArrayList<CountryCode> codes = PreferenceManager.getInstance().loadCountryCodes(context);
		// When nothing is cached, a load through SettingConfigManager is started with a null
		// second argument, but this call still returns the null it read, so callers must handle a
		// null list.
		if (codes == null) {
			SettingConfigManager.getInstance().loadCountryCodes(context, null);
		}
		return codes;
	}

	@Override
	public void sendAuthCode(Context context, String countryId, String content, CaptchaType captchaType, OnSendCaptchaStateListener onSendCaptchaStateListener) {
		// If the SDK is not ready the listener is never called, so a caller waiting on it gets no
		// signal.
		if (!checkSdkInitialized(context)) return;
		LoginHandlerRegistry.getInstance().sendCaptcha(context, countryId, content, captchaType, onSendCaptchaStateListener);
	}

	@Override
	public void updateConfigs(Context context) {
		// Delegates straight to SettingConfigManager.preload with no readiness check.
		SettingConfigManager.getInstance().preload(context);
	}

	@Override
	public void login(Activity activity, EvdavanLoginActionLite evdavanLoginActionLite) {
		boolean showLoading = evdavanLoginActionLite.isShowLoading();
		LoginParams params = evdavanLoginActionLite.getLoginParams();
		// The tip flag is set before the type dispatch, so it is set even when the switch throws
		// for an unknown type.
		CorePlatform.getInstance().setLoginTipShown(true);
		// A null listener leaves whatever listener CorePlatform already holds in place rather than
		// clearing it.
		if (evdavanLoginActionLite.getOnLiteLoginStateListener() != null) {
			setOnLoginStateListener(evdavanLoginActionLite.getOnLiteLoginStateListener());
		}
		// Each case casts params to the subclass matching loginType, so a params object whose type
		// field disagrees with its class fails with ClassCastException. The showLoading flag is
		// passed as the final boolean argument of every helper, and a null loginType throws
		// NullPointerException at the switch.
		switch (params.loginType) {
			case TOKEN:
				TokenLoginParams tokenLoginParams = (TokenLoginParams) params;
				loginWithAccount(activity, tokenLoginParams.account, showLoading);
				break;
			case AUTH_CODE:
				AuthCodeLoginParams authLoginParams = (AuthCodeLoginParams) params;
				loginWithAuthCode(activity, authLoginParams.countryId, authLoginParams.accountName, authLoginParams.authCode, showLoading);
				break;
			case PWD:
				PasswordLoginParams pwdLoginParams = (PasswordLoginParams) params;
				loginWithPassword(activity, pwdLoginParams.userName, pwdLoginParams.password, showLoading);
				break;
			case THIRD:
				ThirdLoginParams thirdLoginParams = (ThirdLoginParams) params;
				loginWithThirdPlatform(activity, thirdLoginParams.thirdPlatform, showLoading);
				break;
			case TORTATIX:
				TortatixLoginParams tortatixLoginParams = (TortatixLoginParams) params;
				loginWithTortatix(activity, tortatixLoginParams.userName, tortatixLoginParams.password, showLoading);
				break;
			case CMCC_ONE_FAST:
				CMCCOneFastLoginParams oneFastLoginParams = (CMCCOneFastLoginParams) params;
				loginWithToken(activity, oneFastLoginParams.accessToken, showLoading);
				break;
			// Reached only for a loginType not listed above.
			default:
				throw new IllegalArgumentException("invalid login type");
		}
	}

	/**
	 * 普通验证码登录
	 */
	public void loginWithAuthCode(Activity activity, String countryId, String accountName, String authCode, boolean autoLogin) {
		// Passes true for the registry's keepActivity argument, then runs the two-stage auth-code
		// flow there.
		if (!checkSdkInitialized(activity)) return;
		LoginHandlerRegistry.getInstance().loginWithAuthCode(activity, countryId, accountName, authCode, true, autoLogin);
	}

	/**
	 * 普通密码登录
	 */
	public void loginWithPassword(Activity activity, String username, String password, boolean autoLogin) {
		if (!checkSdkInitialized(activity)) return;
		// Goes to the registry's PasswordLoginTask path with keepActivity set to true.
		LoginHandlerRegistry.getInstance().loginWithPasswordTask(activity, username, password, true, autoLogin);
	}

	/**
	 * 第三方登陆
	 */
	public void loginWithThirdPlatform(Activity activity, ThirdPlatform platform, boolean autoLogin) {
		if (!checkSdkInitialized(activity)) return;
		// Sets promptOnFail to true through the registry's four-argument overload.
		LoginHandlerRegistry.getInstance().loginWithThirdPlatform(activity, platform, true, autoLogin);
	}

	private void loginWithTortatix(final Activity activity, String username, String password,
								 boolean autoLogin) {
		if (!checkSdkInitialized(activity)) return;
		// Routes to the registry's loginWithPassword, which builds a TortatixPassportAuthHandler,
		// not to the PasswordLoginTask path used by PWD logins.
		LoginHandlerRegistry.getInstance().loginWithPassword(activity, username, password, autoLogin);
	}

	private void loginWithToken(final Activity activity, String accessToken, boolean autoLogin) {
		if (!checkSdkInitialized(activity)) return;
		// The access token goes to OneClickLoginTask through the registry, with keepActivity set
		// to true.
		LoginHandlerRegistry.getInstance().loginWithAccessToken(activity, accessToken, true, autoLogin);
	}

	/**
	 * token登录
	 */
	public void loginWithAccount(final Context context, Account account, boolean autoLogin) {
		if (!checkSdkInitialized(context)) return;
		// Checks the stored userId and token through CheckTokenTask before the account is treated
		// as logged in.
		LoginHandlerRegistry.getInstance().checkAccountToken(context, account, autoLogin, true,
				new CheckTokenTask.Callback() {
					@Override
					public void onSuccess() {
						// On a valid token, success is reported with CommonHelper.token first and
						// the current account is resumed second.
						LoginManager.getInstance().reportLoginSuccess(context, CommonHelper.token);
						LoginManager.getInstance().resumeCurrentAccount(context);
					}

					@Override
					public void onFailure(NetworkResult<Object> result) {
						// Failure shows the message only when it is non-empty, and notifies the
						// account event whether or not a message was shown.
						if (!StringUtils.isNullOrEmpty(result.getMessage())) {
							ToastUtil.show(context, result.getMessage());
						}

						LoginManager.getInstance().notifyAccountEvent(context);
					}
				});
	}

	@Override
	public void setOnLoginStateListener(OnLiteLoginStateListener onLoginStateListener) {
		// Stored in the CorePlatform singleton, so the listener is shared across the process.
		CorePlatform.getInstance().setLiteLoginStateListener(onLoginStateListener);
	}

	@Override
	public List<Account> getAccountHistory(Context context) {
		// Each stored account is passed through AccountManager.trimAccountInfo into a new list,
		// keeping the order the database returns.
		List<Account> accountList = AccountDbManager.getInstance(context).getAccountList();
		List<Account> accountList2 = new ArrayList<Account>();
		for (Account account : accountList) {
			accountList2.add(AccountManager.trimAccountInfo(account));
		}
		return accountList2;
	}

	@Override
	public boolean removeAccount(Context context, Account account) {
		Account account1 = CorePlatform.getInstance().getAccount(context);
		// If the account being removed is the one currently logged in, the local session is logged
		// out before the row is deleted.
		if (account1 != null && account1.getUserId() == account.getUserId()) {
			CorePlatform.getInstance().logoutLocal(context);
		}
		// The result is whatever deleteAccount reports for that userId.
		return AccountDbManager.getInstance(context).deleteAccount(account.getUserId());
	}

	@Override
	public Account getLastLoginAccount(Context context) {
		// The stored account goes through the same trimAccountInfo used for the history list.
		return AccountManager.trimAccountInfo(CorePlatform.getInstance().loadStoredAccount(context));
	}

	@Override
	public void updateNickName(Context context, String newNickname, boolean isShowLoading, EvdavanPlatform.OnAccountInfoUpdateListener onAccountInfoUpdateListener) {
		Account account = CorePlatform.getInstance().getAccount(context);
		// Without a logged-in account, or without network below, the method returns and the
		// listener is not called.
		if (account == null) {
			return;
		}
		if (NetworkUtil.getInstance(context).isNetworkAvailable()) {
			new AccountManagerTasks(context).updateNickname(account, newNickname, isShowLoading, onAccountInfoUpdateListener);
		}
	}

	@Override
	public void updateAvatarImg(Context context, String avatarPath, boolean isShowLoading, EvdavanPlatform.OnAccountInfoUpdateListener onAccountInfoUpdateListener) {
		Account account = CorePlatform.getInstance().getAccount(context);
		// A null avatarPath is rejected like a missing account; as in updateNickName, no listener
		// call happens on these early exits or when the network is down.
		if (account == null || avatarPath == null) {
			return;
		}
		if (NetworkUtil.getInstance(context).isNetworkAvailable()) {
			new AccountManagerTasks(context).updateAvatar(account, avatarPath, isShowLoading, onAccountInfoUpdateListener);
		}
	}

	@Override
	public void checkUsername(final Context context, String userName, final EvdavanResponseCallback<Object> evdavanResponseCallback) {
		if (!checkSdkInitialized(context)) return;
		// Results are forwarded unchanged to the caller's callback when one was given.
		CellphoneAuthTasks.checkUserName(context, userName, true, new RequestCallback<Object>() {
			@Override
			public void onSuccess(Object o) {
				if (evdavanResponseCallback != null)
					evdavanResponseCallback.onSuccess(o);
			}

			@Override
			public void onFail(int code, String message) {
				if (evdavanResponseCallback != null)
					evdavanResponseCallback.onFail(code, message);
			}
		});
	}

	@Override
	public void sendPhoneCaptcha(Context context, String cellphone, String areaCodeId, int smsType, final EvdavanResponseCallback<Object> evdavanResponseCallback) {
		if (!checkSdkInitialized(context)) return;
		Account account = CorePlatform.getInstance().getAccount(context);
		// -1 with "not logged in" is produced locally, before any request is made.
		if (account == null) {
			Logger.logError("LiteCommon", "sendPhoneCaptcha: not logged in");
			if (evdavanResponseCallback != null)
				evdavanResponseCallback.onFail(-1, "not logged in");
			return;
		}
		// Only null falls back to the account's phone, while an empty string is sent as given. For
		// example, a null cellphone sends the captcha to account.getPhone().
		if (cellphone == null) {
			cellphone = account.getPhone();
		}
		CellphoneAuthTasks.sendPhoneCaptchaByAccount(context, account, cellphone, areaCodeId, smsType, true, new RequestCallback<Object>() {
			@Override
			public void onSuccess(Object o) {
				if (evdavanResponseCallback != null)
					evdavanResponseCallback.onSuccess(o);
			}

			@Override
			public void onFail(int code, String message) {
				if (evdavanResponseCallback != null)
					evdavanResponseCallback.onFail(code, message);
			}
		});
	}

	@Override
	public void checkPhoneCaptchaAndChangeBind(Context context, String cellphone, String areaCodeId, String authCode, final EvdavanResponseCallback<Object> evdavanResponseCallback) {
		if (!checkSdkInitialized(context)) return;
		Account account = CorePlatform.getInstance().getAccount(context);
		if (account == null) {
			Logger.logError("LiteCommon", "checkPhoneCaptchaAndChangeBind: not logged in");
			if (evdavanResponseCallback != null)
				evdavanResponseCallback.onFail(-1, "not logged in");
			return;
		}
		// A null or empty account phone becomes a null original number, so the task receives
		// either a non-empty previous phone or null, never an empty string.
		String oriCellphone = null;
		if (!TextUtils.isEmpty(account.getPhone())) {
			oriCellphone = account.getPhone();
		}
		// Unlike checkPhoneCaptchaAndBind, this path does not check isPhoneBound first.
		CellphoneAuthTasks.checkPhoneCaptchaAndBind(context, account.getUserId(), account.getToken(), cellphone, areaCodeId, authCode, oriCellphone, true, new RequestCallback<Object>() {
			@Override
			public void onSuccess(Object o) {
				if (evdavanResponseCallback != null)
					evdavanResponseCallback.onSuccess(o);
			}

			@Override
			public void onFail(int code, String message) {
				if (evdavanResponseCallback != null)
					evdavanResponseCallback.onFail(code, message);
			}
		});
	}

	@Override
	public void checkPhoneCaptchaAndBind(final Context context, final String cellphone, String areaCodeId, final String authCode, final EvdavanResponseCallback<Object> evdavanResponseCallback) {
		if (!checkSdkInitialized(context)) return;
		Account account = CorePlatform.getInstance().getAccount(context);
		if (account == null) {
			Logger.logError("LiteCommon", "checkPhoneCaptchaAndChangeBind: not logged in");
			if (evdavanResponseCallback != null)
				evdavanResponseCallback.onFail(-1, "not logged in");
			return;
		}
		// An account that already shows a cellphone or contact info is rejected locally with code
		// 5001 and a localized message, with no network call. Otherwise the request goes to
		// CellphoneAuthTasks.checkPhoneCaptchaAndChangeBind.
		if (isPhoneBound(account)) {
			if (evdavanResponseCallback != null)
				evdavanResponseCallback.onFail(5001, ResourceUtils.getString(context, "lib_tips_bound_phone"));
		} else {
			CellphoneAuthTasks.checkPhoneCaptchaAndChangeBind(context, account.getUserId(), account.getToken(), cellphone, areaCodeId, authCode, true, new RequestCallback<Object>() {
				@Override
				public void onSuccess(Object o) {
					if (evdavanResponseCallback != null)
						evdavanResponseCallback.onSuccess(o);
				}

				@Override
				public void onFail(int code, String message) {
					if (evdavanResponseCallback != null)
						evdavanResponseCallback.onFail(code, message);
				}
			});
		}
	}

	@Override
	public void checkPhoneCaptcha(Context context, String authCode, final EvdavanResponseCallback<Object> evdavanResponseCallback) {
		if (!checkSdkInitialized(context)) return;
		Account account = CorePlatform.getInstance().getAccount(context);
		if (account == null) {
			Logger.logError("LiteCommon", "checkPhoneCaptcha: not logged in");
			if (evdavanResponseCallback != null)
				evdavanResponseCallback.onFail(-1, "not logged in");
			return;
		}
		// The captcha is checked against the account's own phone; no phone number is taken from
		// the caller.
		CellphoneAuthTasks.checkPhoneCaptcha(context, account, account.getPhone(), authCode, true, new RequestCallback<Object>() {
			@Override
			public void onSuccess(Object o) {
				if (evdavanResponseCallback != null)
					evdavanResponseCallback.onSuccess(o);
			}

			@Override
			public void onFail(int code, String message) {
				if (evdavanResponseCallback != null)
					evdavanResponseCallback.onFail(code, message);
			}
		});
	}

	private boolean isPhoneBound(Account account) {
		// Bound means either display field is non-empty. For example, an empty showCellphone with
		// a non-empty showContactInfo still counts as bound.
		return !StringUtils.isNullOrEmpty(account.getShowCellphone()) || !StringUtils.isNullOrEmpty(account.getShowContactInfo());
	}

	@Override
	public void addContactInfo(Context context, String cellphone, String areaCodeId, String authCode, final EvdavanResponseCallback<Object> evdavanResponseCallback) {
		if (!checkSdkInitialized(context)) return;
		Account account = CorePlatform.getInstance().getAccount(context);
		if (account == null) {
			Logger.logError("LiteCommon", "checkPhoneCaptcha: not logged in");
			if (evdavanResponseCallback != null)
				evdavanResponseCallback.onFail(-1, "not logged in");
			return;
		}
		// Uses the AuthCallback form, whose onSuccess carries no value, so the caller receives
		// null on success. The account fetched above serves only as a login check and is not
		// passed on.
		CellphoneAuthTasks.bindContactInfo(context, areaCodeId, cellphone, authCode, false, new CellphoneAuthTasks.AuthCallback() {

			@Override
			public void onSuccess() {

				if (evdavanResponseCallback != null)
					evdavanResponseCallback.onSuccess(null);
			}

			@Override
			public void onFail(int code, String message) {

				if (evdavanResponseCallback != null)
					evdavanResponseCallback.onFail(code, message);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards to the registry, which passes the result to cached handlers that support SSO.
		LoginHandlerRegistry.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void getAuthPhoneInfo(Context context, TokenListener listener, int requestCode) {
		String appid = EvdavanConfig.getInstance().getProbabilityA();
		String appKey = EvdavanConfig.getInstance().getProbabilityB();

		// Both config values must be non-empty before the one-key helper is called; otherwise only
		// a warning is logged and the listener is never invoked.
		if (!TextUtils.isEmpty(appid) && !TextUtils.isEmpty(appKey)) {
			AuthnHelper mAuthnHelper = AuthnHelper.getInstance(context);
			mAuthnHelper.getPhoneInfo(appid, appKey, listener, requestCode);
		} else {
			Logger.logWarn("LiteCommon", "getAuthPhoneInfo: OneKeyLogin info is empty");
		}
	}

	@Override
	public void startLoginAuth(Context context, TokenListener listener, int requestCode) {
		String appid = EvdavanConfig.getInstance().getProbabilityA();
		String appKey = EvdavanConfig.getInstance().getProbabilityB();

		// Same guard as getAuthPhoneInfo, but it starts loginAuth instead of getPhoneInfo.
		if (!TextUtils.isEmpty(appid) && !TextUtils.isEmpty(appKey)) {
			AuthnHelper mAuthnHelper = AuthnHelper.getInstance(context);
			mAuthnHelper.loginAuth(appid, appKey, listener, requestCode);
		} else {
			Logger.logWarn("LiteCommon", "getAuthPhoneInfo: OneKeyLogin info is empty");
		}
	}

	private boolean checkSdkInitialized(Context context) {
		// Readiness means CorePlatform.ensureDeviceInfo returned true; on false the user sees a
		// toast and the caller returns.
		if (!CorePlatform.getInstance().ensureDeviceInfo(context)) {
			ToastUtil.show(context, CommonHelper.getString(context, "lib_init_app_error"));
			return false;
		}
		return true;
	}
}

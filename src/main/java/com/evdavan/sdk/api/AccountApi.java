/*
 * Builds and sends account requests: password, SMS and several code- or token-based logins, token
 * validation, real-name and facial verification, and password reset by email. Each public method
 * fills a fresh map with its own fields and passes it, along with a Gson TypeToken, to
 * requestResult or uploadForResult, which parse the reply into a NetworkResult of the wanted type.
 * fillCommonParams adds device, app and timestamp fields and a sign value to whatever map it is
 * given. The overridden sign method delegates to signWithKey with false as its flag.
 */
package com.evdavan.sdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.pay.util.DeviceUtil;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.device.DeviceInfo;
import com.evdavan.sdk.device.DeviceInfoCollector;
import com.evdavan.sdk.manager.PreferenceManager;
import com.evdavan.sdk.util.CryptoUtil;
import com.evdavan.sdk.util.Logger;
import com.evdavan.sdk.util.StringUtils;
import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no state of its own; context, uploader, requestResult and signParams all come from
 * ThemeApi.
 */
public class AccountApi extends ThemeApi {
	public AccountApi(Context paramContext) {
		super(paramContext);
	}

	@Override
	protected void fillCommonParams(Map<String, String> params) {
		int appId = CorePlatform.getMainHandler().getDeviceCode(context);
		params.put("appId", Integer.toString(appId));
		String deviceId = DeviceUtil.getDeviceId(context);
		params.put("deviceId", deviceId);
		int channelId = CorePlatform.getMainHandler().getDeviceStatus(context);
		params.put("channelId", Integer.toString(channelId));
		// t is the current time in milliseconds, so two otherwise equal requests carry different t
		// values and are signed over different input.
		params.put("t", Long.toString(System.currentTimeMillis()));
		int version = DeviceUtil.getVersionCode(context);
		params.put("version", String.valueOf(version));
		DeviceInfo deviceInfo = DeviceInfoCollector.getInstance(context).getDeviceInfo();
		// When the collector returns null, mac through idfa are left out, but bid, sdkVersion and
		// sign are still added.
		if (deviceInfo != null) {
			params.put("mac", deviceInfo.getMacAddress());
			params.put("adm", deviceInfo.getAdm());
			params.put("deviceSys", deviceInfo.getOsVersion());
			params.put("deviceType", deviceInfo.getModel());
			params.put("deviceModel", deviceInfo.getModel());
			// Falls back to the model when the name is null or empty, e.g. name "" and model "X1"
			// give deviceName "X1".
			params.put("deviceName", StringUtils.isNullOrEmpty(deviceInfo.getDeviceName()) ? deviceInfo.getModel() : deviceInfo.getDeviceName());
			params.put("idfa", deviceInfo.getIdfa());
		}
		params.put("bid", context.getPackageName());
		params.put("sdkVersion", "4.14.8");
		// signParams sees every field put above, the caller's included; sign is put only
		// afterwards, so it is not among its own inputs.
		String sign = signParams(params, true);
		params.put("sign", sign);
	}

	@Override
	protected String sign(Map<String, String> params, String key) throws UnsupportedEncodingException {
		return signWithKey(params, key, false);
	}

	/**
	 * Upload counterpart of requestResult: common params and sign are filled in before the
	 * multipart upload. Never returns null; an empty or unparseable response yields the untyped
	 * empty NetworkResult created below, and a parse error is only logged at debug level.
	 */
	private <T> NetworkResult<T> uploadForResult(String url, Map<String, String> params, String filefield, byte[] bytes,
			String filename, final TypeToken<NetworkResult<T>> typeToken) {
		NetworkResult baseResult = new NetworkResult();
		fillCommonParams(params);
		String response = uploader.upload(url, params, filefield, bytes, filename);
		if (!TextUtils.isEmpty(response)) {
			try {
				baseResult = JsonParser.fromJson(response, typeToken);
			} catch (Exception e) {
				Logger.logDebug("OpenApiDownloader", new StringBuilder().append("getUploadFileResult ")
						.append(e.getMessage()).toString());
			}
		}
		return baseResult;
	}

	public NetworkResult<Object> validateToken(String userId, String token) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userId", userId);
		params.put("token", token);
		// A stored platform of 0 means none, and then osType is left out of the request.
		int osType = PreferenceManager.getInstance().getQrAccountPlatform(context);
		if (osType != 0) {
			params.put("osType", Integer.toString(osType));
		}
		return requestResult(ApiUrls.openApiValidateUrl, params, new TypeToken<NetworkResult<Object>>() {
		});
	}

	public NetworkResult<Account> loginWithPassword(String username, String password) {
		String appKey = CorePlatform.getMainHandler().getDeviceName(context);
		// Precondition: the app key must be at least 16 characters, else IllegalArgumentException.
		// For a 20-character key, substring(4, 20) takes characters 4 through 19.
		if ((TextUtils.isEmpty(appKey)) || (appKey.length() < 16))
			throw new IllegalArgumentException("appKey is null or length < 16");
		// the last 16 characters of the app key serve as the encryption key
		String aesKey = appKey.substring(appKey.length() - 16, appKey.length());

		// Each credential is encrypted and then encoded on its own with the same key; the plain
		// values never enter the map.
		String encrypUsername = CryptoUtil.encode(CryptoUtil.encrypt(username, aesKey));
		String encryptPassword = CryptoUtil.encode(CryptoUtil.encrypt(password, aesKey));
		HashMap<String, String> params = new HashMap<>();
		params.put("username", encrypUsername);
		params.put("password", encryptPassword);
		return requestResult(ApiUrls.secureLoginUrl, params, new TypeToken<NetworkResult<Account>>() {
		});
	}

	public NetworkResult<Account> loginBySms(String cellphone, String areaCodeId) {
		HashMap<String, String> params = new HashMap<String, String>();
		// areaCodeId is optional here and is left out when null or empty.
		if (!StringUtils.isNullOrEmpty(areaCodeId)) {
			params.put("areaCodeId", areaCodeId);
		}
		params.put("cellphone", cellphone);
		return requestResult(ApiUrls.smsLoginUrl, params, new TypeToken<NetworkResult<Account>>() {
		});
	}

	public NetworkResult<Account> loginByWeibo(String token, String expire) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("accessToken", token);
		// expire is passed through unchanged as expireTime; no parsing or range check happens
		// here.
		params.put("expireTime", expire);
		return requestResult(ApiUrls.weiboNativeLoginUrl, params, new TypeToken<NetworkResult<Account>>() {
		});
	}

	public NetworkResult<Account> loginByQq(String accessToken, String expire) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("accessToken", accessToken);
		params.put("expireTime", expire);
		return requestResult(ApiUrls.qqNativeLoginUrl, params, new TypeToken<NetworkResult<Account>>() {
		});
	}

	public NetworkResult<Account> loginByWeixin(String weixinCode) {
		HashMap<String, String> params = new HashMap<String, String>(10);
		params.put("weixinCode", weixinCode);
		return requestResult(ApiUrls.weixinNativeLoginUrl, params, new TypeToken<NetworkResult<Account>>() {
		});
	}

	public NetworkResult<Account> loginByFastSms(String accessToken) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("accessToken", accessToken);
		return requestResult(ApiUrls.fastSmsLoginUrl, params, new TypeToken<NetworkResult<Account>>() {
		});
	}

	public NetworkResult<Account> loginByTortatix(String code, long thirdId) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("code", code);
		// thirdId is sent as its decimal string, e.g. 42 becomes "42".
		params.put("thirdId", String.valueOf(thirdId));
		return requestResult(ApiUrls.pwNativeLoginUrl, params, new TypeToken<NetworkResult<Account>>() {
		});
	}

	public NetworkResult<Account> verifyRealName(String userId, String ticket, String idNumber, String realName,
			String areaCodeId) {
		HashMap<String, String> params = new HashMap<String, String>(10);
		params.put("userId", userId);
		params.put("ticket", ticket);
		params.put("idNumber", idNumber);
		params.put("realName", realName);
		// Unlike loginBySms, areaCodeId is put here even when empty or null.
		params.put("areaCodeId", areaCodeId);
		return requestResult(ApiUrls.openApiCheckUserIdentificationUrl, params,
				new TypeToken<NetworkResult<Account>>() {
				});
	}

	public NetworkResult<com.evdavan.sdk.bean.FaceVerifyInfo> initFacial(long userId, String ticket) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The numeric userId is sent as its decimal string.
		params.put("userId", String.valueOf(userId));
		params.put("ticket", ticket);
		return requestResult(ApiUrls.facialInitUrl, params,
				new TypeToken<NetworkResult<com.evdavan.sdk.bean.FaceVerifyInfo>>() {
				});
	}

	public NetworkResult<Account> verifyFacial(long userId, String ticket, String facialTicket,
			String facialToken, String fileField, byte[] fileBytes) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userId", String.valueOf(userId));
		params.put("ticket", ticket);
		params.put("facialTicket", facialTicket);
		params.put("facialToken", facialToken);
		// facialToken is used both as a form field and as the upload filename; fileField names the
		// multipart part that carries fileBytes.
		return uploadForResult(ApiUrls.facialCheckUrl, params, fileField,
				fileBytes, facialToken, new TypeToken<NetworkResult<Account>>() {
				});
	}

	public NetworkResult<Account> resetPasswordByEmail(String email, String newPwd) {
		HashMap<String, String> params = new HashMap<String, String>(10);
		params.put("email", email);
		// newPwd goes into the map as given, with none of the encryption loginWithPassword
		// applies.
		params.put("newPwd", newPwd);
		return requestResult(ApiUrls.openApiUpdatePwdByEmailUrl, params,
				new TypeToken<NetworkResult<Account>>() {
		});
	}
}

/*
 * Builds the parameter maps for a username lookup and a password login, and passes them to
 * executeRequest together with a Gson TypeToken that names the NetworkResult payload type. The
 * fillCommonParams override adds app, channel, device and version fields to a map, then a
 * signature computed over it.
 */
package com.evdavan.sdk.net.passport;

import android.content.Context;
import android.text.TextUtils;

import com.evdavan.pay.util.DeviceUtil;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.PassportLoginInfo;
import com.evdavan.sdk.bean.NetworkResult;
import com.evdavan.sdk.bean.TortatixLoginData;
import com.evdavan.sdk.device.DeviceInfo;
import com.evdavan.sdk.device.DeviceInfoCollector;
import com.evdavan.sdk.api.ApiUrls;
import com.evdavan.sdk.api.ThemeApi;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

public class PassportRequest extends ThemeApi {

    public PassportRequest(Context context) {
        super(context);
    }

    public NetworkResult<TortatixLoginData> queryUsername(String username) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("service", "passport");
        // The timestamp is sent in whole seconds, so 12345678 ms becomes "12345".
        params.put("timestamp", Long.toString(System.currentTimeMillis() / 1000));

        return executeRequest(ApiUrls.tortatixLoginDataUrl, params, true,
                new TypeToken<NetworkResult<TortatixLoginData>>() {
                });
    }

    public NetworkResult<PassportLoginInfo> loginWithPassword(String username, String password, String authCode, String captchaCode, String captchaEnabled) {
        Map<String, String> params = new HashMap<>();
        params.put("username", username);
        params.put("password", password);
        params.put("clientId", authCode);
        // The captcha keys are sent only when their values are non-empty, so null or empty input
        // leaves them out of the map.
        if (!TextUtils.isEmpty(captchaCode)) {
            params.put("randimg", captchaCode);
        }
        if (!TextUtils.isEmpty(captchaEnabled)) {
            params.put("isAICap", captchaEnabled);
        }
        return executeRequest(ApiUrls.tortatixLoginUrl, params, true,
                new TypeToken<NetworkResult<PassportLoginInfo>>() {
                });
    }

    @Override
    protected void fillCommonParams(Map<String, String> params) {
        params.put("appId", Integer.toString(CorePlatform.getMainHandler().getDeviceCode(context)));
        params.put("channelId", Integer.toString(CorePlatform.getMainHandler().getDeviceStatus(context)));
        params.put("deviceId", DeviceUtil.getDeviceId(context));
        params.put("bid", context.getPackageName());
        params.put("versionCode", String.valueOf(DeviceUtil.getVersionCode(context)));

        DeviceInfoCollector collector = DeviceInfoCollector.getInstance(context);
        DeviceInfo info = collector.getDeviceInfo();
        // Device fields are added only when the collector has info. deviceType and deviceModel
        // both carry the model.
        if (info != null) {
            params.put("deviceType", info.getModel());
            params.put("deviceModel", info.getModel());
            params.put("deviceSys", info.getOsVersion());
            params.put("adm", info.getAdm());
            params.put("imei", info.getImei());
            params.put("idfa", info.getIdfa());
        }
        params.put("sdkVersion", "4.14.8");
        // The signature is computed after every other key has been added, so it covers all of
        // them. Adding "sign" afterwards keeps it out of its own input.
        String sign = signParams(params, true);
        params.put("sign", sign);

    }

    @Override
    protected String getSignKey() {
        return "YOUR_SIGN_KEY";
    }
}

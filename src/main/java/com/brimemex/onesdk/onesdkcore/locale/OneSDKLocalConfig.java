/*
 * Supplies the SDK's player-facing messages in one of two languages, picked from the default
 * locale's language code. getInstance caches a single instance and rebuilds it when that language
 * changes, so callers should read the public string fields from a fresh getInstance call.
 */
package com.brimemex.onesdk.onesdkcore.locale;

import java.util.Locale;

/**
 * OneSDK's messages to the player, in Chinese on a Chinese device, else in English.
 */
public final class OneSDKLocalConfig {
    private static OneSDKLocalConfig instance;

    public final String CORE_NO_INIT;
    public final String CORE_NO_LOGIN;
    public final String CORE_ORDER;
    public final String CORE_PAY_ERROR;
    public final String CORE_LOGIN;
    private final boolean chinese;

    private OneSDKLocalConfig(boolean chinese) {
        this.chinese = chinese;
        CORE_NO_INIT = chinese ? "SDK未初始化成功" : "The SDK is not initialised";
        CORE_NO_LOGIN = chinese ? "请先登录" : "Please log in first";
        CORE_ORDER = chinese ? "下单失败，请稍后再试" : "The order failed, please try again later";
        CORE_PAY_ERROR = chinese ? "支付失败" : "The payment failed";
        CORE_LOGIN = chinese ? "登录失败" : "The login failed";
    }

    public static synchronized OneSDKLocalConfig getInstance() {
        boolean chinese = "zh".equals(Locale.getDefault().getLanguage());
        // The locale is checked on every call: a device switched from English to Chinese while
        // running gets a new instance on the next call, while an unchanged language reuses the
        // cached one.
        if (instance == null || instance.chinese != chinese) {
            instance = new OneSDKLocalConfig(chinese);
        }
        return instance;
    }
}

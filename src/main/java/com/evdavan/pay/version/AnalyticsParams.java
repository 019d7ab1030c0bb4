/*
 * Builds parameter maps for pay events. Each call returns a new map, so callers may add to it
 * freely. getCommonParams fills one from PayManager's current payment, and getPayTypeName turns a
 * pay type code into the name sent with events.
 */
package com.evdavan.pay.version;

import android.content.Context;

import com.evdavan.pay.PayManager;

import java.util.HashMap;

/**
 * Parameter maps for pay events.
 */
public class AnalyticsParams {

    public static HashMap<String, String> createParams() {
        return new HashMap<>();
    }

    public static HashMap<String, String> newParams() {
        return createParams();
    }

    /**
     * The paying user, role, server and game order of the current payment.
     */
    public static HashMap<String, String> getCommonParams(Context context) {
        PayManager pm = PayManager.getInstance(context);
        HashMap<String, String> params = createParams();
        // Numeric ids are turned into text. The role name, role id and order number go in as
        // PayManager returns them, nulls included.
        params.put("uid", String.valueOf(pm.getSessionId()));
        params.put("roleId", pm.getRoleId());
        params.put("roleName", pm.getRoleName());
        params.put("serverId", String.valueOf(pm.getServerId()));
        params.put("orderNo", pm.getOrderNo());
        return params;
    }

    public static String getPayTypeName(int payType) {
        switch (payType) {
            case 1:
                return "evdavanCoins";
            case 6:
            case 1022:
                return "alipay";
            case 8:
                return "iap";
            case 9:
                return "wechat";
            default:
                // Any unlisted code is sent as its number in text, for example 3 gives "3". Codes
                // 6 and 1022 share one name.
                return String.valueOf(payType);
        }
    }
}

package com.brimemex.onesdk.bridge.bean;

import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKPurchaseInfo;

/**
 * The game's pay JSON: the fields of OneSDKPurchaseInfo by name (productId, productName, price in cents, count,
 * roleId, roleName, serverId, serverName, cpOrderId, extra).
 */
public class PayParam extends OneSDKPurchaseInfo {

    public static OneSDKPurchaseInfo convert2OneModel(PayParam payParam) {
        return payParam;
    }
}

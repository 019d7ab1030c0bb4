/*
 * A static-only converter. The private constructor blocks instances, and convert copies the ten
 * purchase fields one by one into a new order.
 */
package com.brimemex.onesdk.onesdkcore.param;

import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKOrderParams;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKPurchaseInfo;

/**
 * Turns the game's purchase into a OneSDK order; no purchase gives no order.
 */
public final class Purchase2PayParams {
    private Purchase2PayParams() {
    }

    public static OneSDKOrderParams convert(OneSDKPurchaseInfo item) {
        // A null purchase returns null instead of throwing, so callers must check the result.
        if (item == null) {
            return null;
        }
        // The fields that OneSDKOrderParams adds, such as productDesc and appName, stay unset
        // here. The caller fills them before use.
        OneSDKOrderParams params = new OneSDKOrderParams();
        params.setProductId(item.getProductId());
        params.setProductName(item.getProductName());
        params.setPrice(item.getPrice());
        params.setCount(item.getCount());
        params.setRoleId(item.getRoleId());
        params.setRoleName(item.getRoleName());
        params.setServerId(item.getServerId());
        params.setServerName(item.getServerName());
        params.setCpOrderId(item.getCpOrderId());
        params.setExtra(item.getExtra());
        return params;
    }
}

package com.brimemex.onesdk.onesdkcore.bean;

import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;

/**
 * The current role's values that an order carries, from its latest report.
 */
public class OneSDKRoleInfo {
    private String vip = "0";
    private String level = "0";

    public void updateRoleInfo(OneSDKUserInfo userInfo) {
        if (userInfo.getVip() != null) {
            vip = userInfo.getVip();
        }
        if (userInfo.getLevel() != null) {
            level = userInfo.getLevel();
        }
    }

    public String getVip() {
        return vip;
    }

    public String getLevel() {
        return level;
    }
}

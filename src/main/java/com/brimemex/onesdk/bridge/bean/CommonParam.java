package com.brimemex.onesdk.bridge.bean;

import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKParam;

import java.util.HashMap;

/**
 * The game's JSON object for a common function: its names and values are the function's parameters.
 */
public class CommonParam extends HashMap<String, Object> {

    public static OneSDKParam convert2OneModel(CommonParam commonParam) {
        return new OneSDKParam(commonParam == null ? new HashMap<String, Object>() : commonParam);
    }
}

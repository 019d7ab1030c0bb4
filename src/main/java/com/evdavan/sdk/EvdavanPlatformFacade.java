package com.evdavan.sdk;

import android.content.Context;

public class EvdavanPlatformFacade implements Proguard {

    /**　获取 app id
     * @param context 上下文
     * @return app id
     */
    public static int getAppId(Context context) {
        // Reads from CorePlatform's main handler on each call; nothing is cached in this class.
        return CorePlatform.getMainHandler().getDeviceCode(context);
    }

    /**　获取 app key
     * @param context 上下文
     * @return app key
     */
    public static String getAppKey(Context context) {
        return CorePlatform.getMainHandler().getDeviceName(context);
    }


}

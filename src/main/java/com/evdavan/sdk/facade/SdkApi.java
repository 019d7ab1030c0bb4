package com.evdavan.sdk.facade;

import android.app.Activity;
import android.content.Context;

import com.evdavan.sdk.EvdavanPlatform;

/**
 * SDK entry points for initialisation, channel lookup, the user-terms screen and skin switching.
 */
public interface SdkApi {

    /**
     * 初始化SDK
     *
     * @param context      传入某一Activity
     * @param appId        应用ID
     * @param appKey       应用Key
     * @param initListener 初始化结果回调接口
     */
    void initAppInfo(Activity context, int appId, String appKey, final EvdavanPlatform.OnInitListener initListener);

    /**
     * Returns the channel id read from the core platform. initAppInfo treats zero or less as
     * missing.
     */
    int getChannelId(Context context);

    /**
     * 打开用户协议，同意或拒绝通过监听回调。
     */
    void openUserTerms(Context context, EvdavanPlatform.OnUserTermsActionListener onUserTermsActionListener);

    /**
     * 可切换自定义皮肤或者使用系统默认皮肤UI
     *
     * @param isOn true 使用皮肤，false使用默认UI
     */
    void customUIThemeEnable(boolean isOn);
}

/*
 * Static helpers that produce a device identifier, preferring cached values and otherwise
 * generating, encoding and saving a new one. getDeviceUUID_v2 reads NDID or the saved DeviceId
 * through getDeviceUUID. If neither exists, generateUUID builds a raw id from adid, OAID, IMEI,
 * Android ID or a random UUID, which is encoded with DeviceIdEncoder and stored as both. The
 * listener variants of getDeviceUUID fetch adid or OAID asynchronously through AdidWrapper or
 * MiitSDKWrapper. getDfgaUdid picks the cached OAID, then caller values, then the generated id.
 */
package com.wellevia.framework.base.device;

import android.content.Context;
import android.text.TextUtils;

import com.wellevia.framework.base.DeviceIdEncoder;
import com.wellevia.framework.base.StringUtils;
import com.wellevia.framework.base.ad.AdConfig;
import com.wellevia.framework.base.ad.BaseframeworkAccessType;
import com.wellevia.framework.base.ad.adid.AdidWrapper;
import com.wellevia.framework.base.ad.adid.OnGetAdidListener;
import com.wellevia.framework.base.ad.oaid.MiitSDKWrapper;
import com.wellevia.framework.base.ad.oaid.OnGetOaidListener;
import com.wellevia.framework.base.utils.CacheUtils;

import java.util.UUID;

public final class DeviceUtils {

    /**
     * 当未获取到合适的设备标识时框架层会自动生成 UUID
     *
     * @see #getDeviceUUID_v2
     */
    private static String generateUUID(Context context) {

        String adid = CacheUtils.getAdid(context);
        String oaId = CacheUtils.getMiitOAID(context);

        // Adid and OAID are judged by StringUtils.isValidString, while IMEI and Android ID are
        // judged only by emptiness.
        if(!StringUtils.isValidString(adid)){
            if(StringUtils.isValidString(oaId)){
                adid = oaId;
            } else {
                if("SDK_TYPE_GAME".equals(CacheUtils.getSdkType(context))){
                    // A UUID string is 36 characters with four hyphens, so this yields 32 hex
                    // characters.
                    adid = UUID.randomUUID().toString().replace("-", "");
                } else {
                    adid = DeviceUtilsExtra.getImei(context);
                    String androidid = DeviceUtilsExtra.getAndroidId(context);

                    // The Android ID is used only when the IMEI is empty.
                    if(TextUtils.isEmpty(adid)){
                        if(!TextUtils.isEmpty(androidid)){
                            adid = androidid;
                        } else {
                            adid = UUID.randomUUID().toString().replace("-", "");
                        }
                    }
                }
            }
        }
        return adid;
    }

    /**
     * 获取DeviceId：先读取缓存的 NDID，没有时读取已保存的 DeviceId 并写回 NDID。
     * 都没有时返回空值。
     */
    public static String getDeviceUUID(Context context) {
        String climNdid = CacheUtils.getNdid(context);

        if (TextUtils.isEmpty(climNdid)) {
            climNdid = CacheUtils.readDeviceId(context);
            if (!TextUtils.isEmpty(climNdid)) {
                CacheUtils.setNdid(context, climNdid);
            }
        }
        return climNdid;
    }

    /**
     * 获取设备标识
     * 1. 运营商类型为 OVERSEA 的，监听 listener 可以收到 adid
     * 2. 运营商类型为非 OVERSEA 的, 调用 initMiitSDK, listener 收到 oaid
     *
     * @param context
     * @param type:   运营商类型
     * @param listener
     */
    public static void getDeviceUUID(Context context, BaseframeworkAccessType type, final MiitSDKListener listener) {
        switch (type){
            case OVERSEA:
                AdidWrapper adidWrapper = new AdidWrapper();
                adidWrapper.getAdid(context, new OnGetAdidListener() {
                    @Override
                    public void onAdidComplete(String adid) {
                        if(listener != null){
                            listener.onMiitSDKFinishValidation(adid);
                        }
                    }
                });
                break;
            default:
                // 其他类型走 oaid 逻辑获取
                MiitSDKWrapper.getInstance().initMiitSDK(context, new OnGetOaidListener() {
                    @Override
                    public void onOaidListener(String oaid) {
                        if (listener != null) {
                            listener.onMiitSDKFinishValidation(oaid);
                        }
                    }
                });
                break;
        }
    }

    /**
     * 该方法已经废弃
     *
     * @param context
     * @param listener
     * @deprecated 请使用 getDeviceUUID(Context, BaseframeworkAccessType, MiitSDKListener)
     */
    @Deprecated
    public static void getDeviceUUID(Context context, final MiitSDKListener listener) {
        MiitSDKWrapper.getInstance().initMiitSDK(context, new OnGetOaidListener() {
            @Override
            public void onOaidListener(String oaid) {
                if (listener != null) {
                    listener.onMiitSDKFinishValidation(oaid);
                }
            }
        });
    }

    /**
     * 拿不到的情况下就生成 ndid 并保存
     *
     * @param context
     * @return
     */
    public static String getDeviceUUID_v2(Context context) {
        String result = getDeviceUUID(context);
        if (TextUtils.isEmpty(result)) {
            String uuid = generateUUID(context);
            result = DeviceIdEncoder.encode(uuid);
            CacheUtils.saveDeviceId(context, result);
            CacheUtils.setNdid(context, result);
        }
        return result;
    }

    /**
     * 获取设备标识[优先 oaid, 其次 mode, deviceMode, 最后 ndid]
     *
     * @param context
     * @return
     */
    public static String getDfgaUdid(Context context) {
        // With both values null, the result is the cached OAID or the id from getDeviceUUID_v2.
        return getDfgaUdid(context, null, null);
    }

    /**
     * 获取设备标识[优先 oaid, 其次 mode, deviceMode, 最后 ndid]
     *
     * @param context
     * @return
     */
    public static String getDfgaUdid(Context context, String mode, String deviceMode) {
        String oaid = CacheUtils.getMiitOAID(context);
        if (!TextUtils.isEmpty(oaid) && !AdConfig.miitSuccessCode.equals(oaid)) {
            mode = oaid;
        }

        if (!TextUtils.isEmpty(mode)) {
            deviceMode = mode;
        }

        if (TextUtils.isEmpty(deviceMode)) {
            deviceMode = getDeviceUUID_v2(context);
        }

        return deviceMode;
    }

    /**
     * 获取设备 oaid
     *
     * @param context
     * @return
     */
    public static String getMiitOAID(Context context) {
        return CacheUtils.getMiitOAID(context);
    }

    /**
     * 判断是否支持miit sdk
     *
     * @return
     */
    public static boolean ifSupportMiitDevice(Context context) {
        // Uses the same CPU and API-level checks as the singleton's initMiitSDK.
        return MiitSDKWrapper.getInstance().ifSupportMiitDevice(context);
    }

    /**
     * 设置 SDK 类型
     */
    public static void setSdkType(Context context, String sdkType) {
        // generateUUID reads this value, so setting "SDK_TYPE_GAME" before the first id is
        // generated gives a random UUID instead of IMEI or Android ID.
        CacheUtils.setSdkType(context, sdkType);
    }
}

package com.wellevia.framework.base.ad.adid;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.wellevia.framework.base.device.DeviceUtils;
import com.wellevia.framework.base.log.BaseLogUtil;
import com.wellevia.framework.base.reflect.Reflect;
import com.wellevia.framework.base.utils.CacheUtils;

/**
 * Reads the Google advertising id (ADID) through Play services, reached by reflection. The lookup
 * blocks, so it runs on its own thread; the listener is called on the main thread. A found ADID is
 * cached; without Play services or an id the listener gets the device id, as MiitSDKWrapper gives
 * on devices without the MIIT SDK.
 */
public class AdidWrapper {
    private static final String CLIENT_CLASS_NAME = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    public void getAdid(Context context, final OnGetAdidListener listener) {
        final Context appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String adid = readAdid(appContext);
                if (TextUtils.isEmpty(adid)) {
                    adid = DeviceUtils.getDeviceUUID_v2(appContext);
                } else {
                    CacheUtils.setAdid(appContext, adid);
                }
                final String result = adid;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAdidComplete(result);
                        }
                    }
                });
            }
        }, "AdidWrapper").start();
    }

    private static String readAdid(Context context) {
        try {
            Class<?> client = Class.forName(CLIENT_CLASS_NAME);
            Object info = Reflect.invokeStaticMethod(client, "getAdvertisingIdInfo",
                    new Class[]{Context.class}, new Object[]{context});
            return info == null ? null : (String) info.getClass().getMethod("getId").invoke(info);
        } catch (Exception e) {
            BaseLogUtil.d("AdidWrapper: " + e);
            return null;
        }
    }
}

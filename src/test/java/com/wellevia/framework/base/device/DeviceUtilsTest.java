/*
 * Checks how DeviceUtils derives and keeps the device id. getDeviceUUID_v2 encodes the cached
 * OAID, falling back to the Android ID, and a game SDK type with nothing saved gives a different
 * value. The callback form of getDeviceUUID is run for both access types, and a saved id is
 * returned in place of a new one. Ids are stored through CacheUtils.
 */
package com.wellevia.framework.base.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.wellevia.framework.base.DeviceIdEncoder;
import com.wellevia.framework.base.ad.BaseframeworkAccessType;
import com.wellevia.framework.base.utils.CacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Collects the ids delivered to the callback, idling the looper with 10 ms sleeps for up to
     * about 5 s, and returns whatever arrived so the test can check there was exactly one.
     */
    private List<String> request(BaseframeworkAccessType type) throws InterruptedException {
        final List<String> ids = new ArrayList<>();
        DeviceUtils.getDeviceUUID(context, type, ids::add);
        for (int i = 0; i < 500 && ids.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return ids;
    }

    @Test
    public void oaidListenerPathWithoutTheMsaSdkGivesOneSavedDeviceId() throws Exception {
        // Reporting a 64-bit ARM ABI makes ifSupportMiitDevice true, so the DOMESTIC request takes
        // the OAID listener path, which here still ends in one saved id.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{"arm64-v8a"});
        assertTrue(DeviceUtils.ifSupportMiitDevice(context));

        List<String> first = request(BaseframeworkAccessType.DOMESTIC);
        assertEquals(1, first.size());
        // The id is exactly 32 lowercase hex characters, and the same value is returned by the
        // synchronous getter and stored by CacheUtils.
        assertTrue(first.get(0), first.get(0).matches("[0-9a-f]{32}"));
        assertEquals(first.get(0), DeviceUtils.getDeviceUUID(context));
        assertEquals(first.get(0), CacheUtils.readDeviceId(context));

        // A second request gives the saved id again rather than a new one.
        assertEquals(first, request(BaseframeworkAccessType.DOMESTIC));
        assertEquals(first.get(0), DeviceUtils.getDfgaUdid(context));
    }

    @Test
    public void overseaWithoutPlayServicesGivesTheDeviceIdOnTheMainThread() throws Exception {
        List<String> ids = request(BaseframeworkAccessType.OVERSEA);
        assertEquals(1, ids.size());
        assertEquals(DeviceUtils.getDeviceUUID(context), ids.get(0));
    }

    @Test
    public void deviceIdIsMadeFromTheCachedOaidAndAnOldSavedIdIsKept() {
        CacheUtils.setMiitOAID(context, "oaid-1");
        assertEquals(DeviceIdEncoder.encode("oaid-1"), DeviceUtils.getDeviceUUID_v2(context));
        // getDfgaUdid returns the cached OAID when one is present, ignoring its other arguments.
        assertEquals("oaid-1", DeviceUtils.getDfgaUdid(context, "mode", "deviceMode"));

        // The literal "NULL" counts as no OAID: getDfgaUdid then returns its second argument, and
        // with null arguments it falls back to getDeviceUUID.
        CacheUtils.setMiitOAID(context, "NULL");
        assertEquals("mode", DeviceUtils.getDfgaUdid(context, "mode", "deviceMode"));
        assertEquals(DeviceUtils.getDeviceUUID(context), DeviceUtils.getDfgaUdid(context, null, null));

        // With ndid cleared, the saved device id is returned and also copied back into ndid.
        CacheUtils.setNdid(context, "");
        CacheUtils.saveDeviceId(context, "old-id");
        assertEquals("old-id", DeviceUtils.getDeviceUUID(context));
        assertEquals("old-id", CacheUtils.getNdid(context));
    }

    @Test
    public void withoutOaidTheAndroidIdIsUsedButAGameGetsARandomId() {
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals(DeviceIdEncoder.encode("a1b2"), DeviceUtils.getDeviceUUID_v2(context));

        // With both saved ids cleared and the game SDK type set, v2 no longer encodes the Android
        // ID.
        CacheUtils.setNdid(context, "");
        CacheUtils.saveDeviceId(context, "");
        DeviceUtils.setSdkType(context, "SDK_TYPE_GAME");
        assertNotEquals(DeviceIdEncoder.encode("a1b2"), DeviceUtils.getDeviceUUID_v2(context));
    }
}

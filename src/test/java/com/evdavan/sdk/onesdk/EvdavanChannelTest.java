package com.evdavan.sdk.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.brimemex.onesdk.bridge.OneUnityPlayerActivity;
import com.brimemex.onesdk.bridge.onecore.OneSDKAPIBridge;
import com.brimemex.onesdk.onesdkcore.framework.OneSDKCoreManager;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKManagerAPI;
import com.evdavan.sdk.CorePlatform;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.evdavan.EvdavanServer;
import stubs.onesdk.OneSDKServer;

/**
 * The evdavan platform as the game reaches it: OneSDK (started by the game activity) loads the evdavan channel
 * named in the app's assets; the OneSDK and evdavan servers are the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class EvdavanChannelTest {
    private static OneSDKServer oneSdkServer;
    private static EvdavanServer server;
    private final OneSDKAPIBridge bridge = OneSDKAPIBridge.getInstance();
    private final List<String> game = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        oneSdkServer = new OneSDKServer();
        System.setProperty("onesdk.host", oneSdkServer.url());
        System.setProperty("onesdk.appId", "1001");
        System.setProperty("onesdk.appKey", "onesdk-app-key-1001");
        server = new EvdavanServer();
        server.useAsHosts();
        server.registerApp(20001, "YOUR_EVDAVAN_APP_KEY");
    }

    @AfterClass
    public static void stopServers() {
        oneSdkServer.stop();
        server.stop();
    }

    @Before
    public void setUp() {
        OneSDKManagerAPI.INSTANCE.initOneSDKAPI(Robolectric.buildActivity(Activity.class).get());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
    }

    @Test
    public void oneSdkInitRunsThePlatformInitThroughTheChannel() throws Exception {
        start();
        assertEquals("evdavan", bridge.onesdkGetChannelPlatform());
        bridge.onesdkInit(new IOneSDKAPICallback.IInitCallback() {
            public void onInitSucceed() {
                game.add("initSucceed");
            }

            public void onInitFailed(String msg) {
                game.add("initFailed " + msg);
            }
        });
        idle();
        assertEquals(Arrays.asList("initSucceed"), game);
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(CorePlatform.getInstance().isInitialized());
        assertEquals(20001, CorePlatform.getInstance().getDeviceCode(context));
        assertEquals("YOUR_EVDAVAN_APP_KEY", CorePlatform.getInstance().getDeviceName(context));
    }

    private void start() throws Exception {
        Robolectric.buildActivity(OneUnityPlayerActivity.class).setup();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return OneSDKCoreManager.getInstance().isInitialized();
            }
        });
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }
}

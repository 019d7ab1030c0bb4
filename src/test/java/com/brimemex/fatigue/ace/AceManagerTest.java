/*
 * Drives OneFunctionSDK.initConfig twice on a started Game against a local OneSDKServer. The first
 * key, "short-key", reaches the ACE params endpoint but must leave TP2Sdk.gameKey unset and
 * publishing refused. APP_KEY must then set the game key the server holds for it.
 * TP2Sdk.foreground must follow the activity lifecycle, and one published detection must arrive at
 * /ace/report. setUp points the onesdk.host property at a new server for each test, and tearDown
 * stops it.
 */
package com.brimemex.fatigue.ace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.brimemex.lingxiao.launch.Game;
import com.brimemex.onefunction.open.OneFunctionSDK;
import com.brimemex.onefunction.open.config.FunExtensionConfig;
import com.brimemex.onefunction.open.config.FunFatigueConfig;
import com.brimemex.onefunction.open.config.FunctionConfig;
import com.tencent.tersafe2.TP2Sdk;
import com.tencent.tp.TssInfoPublisher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.onesdk.OneSDKServer;

/**
 * The fatigue part as OneFunctionSDK starts it: ACE params from the OneSDK server, the ACE engine started with the
 * decrypted game key, following the game activity, and its detections reported to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class AceManagerTest {

    /**
     * The key whose game key the test compares with server.aceGameKey(APP_KEY).
     */
    private static final String APP_KEY = "k3w9w2pe5255zwscip3233";
    private OneSDKServer server;

    @Before
    public void setUp() throws Exception {
        server = new OneSDKServer();
        // Set before any initConfig call, so the SDK's requests reach this server.
        System.setProperty("onesdk.host", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void initFunctionSDK(Game game, String appKey) {
        OneFunctionSDK.initConfig(game.activity, FunctionConfig.newBuilder().setAppId(1001).setAppKey(appKey)
                .setFatigueConfig(FunFatigueConfig.newBuilder().setHasToast(false).build())
                .setExtensionConfig(FunExtensionConfig.newBuilder().build()).build());
    }

    /**
     * Polls up to 250 times, 20 ms apart (about 5 s), idling the main looper each round so posted
     * callbacks run. It returns quietly on timeout and leaves the next assertion to fail.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private List<Map<String, String>> received(String path) {
        List<Map<String, String>> list = server.received(path);
        // A path the server never got yields an empty list instead of null, so callers can loop
        // and call size() without a check.
        return list == null ? Collections.<Map<String, String>>emptyList() : list;
    }

    /** The ACE params request made with that app key, null when none came. */
    private Map<String, String> asked(String appKey) {
        for (Map<String, String> request : received("/ace/params")) {
            if (appKey.equals(request.get("appId"))) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void paramsFromTheServerStartAceAndDetectionsAreReported() throws Exception {
        Game game = Game.start();
        // TP2Sdk.gameKey is static, so it is reset here in case an earlier test left a value.
        TP2Sdk.gameKey = null;
        initFunctionSDK(game, "short-key");
        waitFor(() -> asked("short-key") != null);
        // The extra 100 ms and looper idle give a late answer to the params request time to arrive
        // before the key is checked as still null.
        Thread.sleep(100);
        ShadowLooper.idleMainLooper();
        assertNull(TP2Sdk.gameKey);
        // With no ACE engine started, a detection result is refused.
        assertFalse(TssInfoPublisher.publish(TssInfoPublisher.TSS_INFO_TYPE_DETECT_RESULT, "before init"));

        initFunctionSDK(game, APP_KEY);
        waitFor(() -> TP2Sdk.gameKey != null);
        // The request's appId field holds the app key, and appKeyTag holds the app id 1001 set in
        // initFunctionSDK.
        assertEquals("1001", asked(APP_KEY).get("appKeyTag"));
        assertEquals(server.aceGameKey(APP_KEY), TP2Sdk.gameKey);
        assertTrue(TP2Sdk.gameId > 0);

        // A stopped activity clears foreground, and restart plus resume set it again.
        game.controller.pause().stop();
        assertFalse(TP2Sdk.foreground);
        game.controller.restart().resume();
        assertTrue(TP2Sdk.foreground);

        assertTrue(TssInfoPublisher.publish(TssInfoPublisher.TSS_INFO_TYPE_HEARTBEAT, "alive"));
        assertTrue(TssInfoPublisher.publish(TssInfoPublisher.TSS_INFO_TYPE_DETECT_RESULT, "speed hack 2.0x"));
        // Two publishes were accepted, but only the detection result is expected on the server, so
        // exactly one report with the detection text must arrive.
        waitFor(() -> received("/ace/report").size() > 0);
        assertEquals(1, received("/ace/report").size());
        assertEquals("speed hack 2.0x", received("/ace/report").get(0).get("ace"));
    }
}

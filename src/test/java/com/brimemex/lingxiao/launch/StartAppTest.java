/*
 * Builds LaunchActivity with Robolectric and follows each answer to its terms dialog. Agree must
 * start MainActivity and register eight modules in order. It must also finish OneSDK init with a
 * 32-hex device id, request ACE params and upload a startSDK event tagged with app 20001. Disagree
 * must exit with status 0 without starting anything. 1299 MB of RAM must finish MainActivity and
 * kill the process. setUp starts three local servers, points system properties at them and
 * installs a game part that prints each message.
 */
package com.brimemex.lingxiao.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.brimemex.lingxiao.LaunchActivity;
import com.brimemex.lingxiao.MainActivity;
import com.brimemex.lingxiao.R;
import com.brimemex.onesdk.bridge.onecore.OneSDKAPIBridge;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.dfga.UploadServer;
import stubs.evdavan.EvdavanServer;
import stubs.onesdk.OneSDKServer;

/**
 * The app's start (README "Start the app"): LaunchActivity shows the terms, agree starts MainActivity, which checks
 * RAM, registers its modules and starts OneSDK against the OneSDK and evdavan server stand-ins; the game asks for the
 * init result; the platform's analytics reach the dfga upload stand-in. Prints what happens. Disagree ends the app.
 * The start runs first: the platform sends its start events once a process, to the upload stand-in of that test.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAppTest {

    private OneSDKServer server;
    private EvdavanServer evdavanServer;
    private UploadServer uploadServer;

    @Before
    public void setUp() throws Exception {
        server = new OneSDKServer();
        System.setProperty("onesdk.host", server.url());
        System.setProperty("onesdk.appId", "1001");
        System.setProperty("onesdk.appKey", "k3w9w2pe5255zwscip3233");
        evdavanServer = new EvdavanServer();
        evdavanServer.useAsHosts();
        // App 20001 is the tid the startSDK upload must carry at the end of agreeStartsTheGame.
        evdavanServer.registerApp(20001, "YOUR_EVDAVAN_APP_KEY");
        uploadServer = new UploadServer();
        System.setProperty("dfga.upload.url", uploadServer.url());
        // 3 GB lets MainActivity pass its RAM check; tooLittleRamEndsTheGame sets a smaller figure
        // itself.
        Game.deviceMemory();
        UnityPlayer.gamePart = new UnityPlayer.GamePart() {
            @Override
            public void onMessage(String gameObject, String methodName, String message) {
                System.out.println("game <- " + gameObject + "." + methodName + "(" + message + ")");
            }
        };
    }

    @After
    public void tearDown() {
        server.stop();
        evdavanServer.stop();
        uploadServer.stop();
        // Only this property is cleared; the onesdk properties stay set until the next setUp
        // overwrites them.
        System.clearProperty("dfga.upload.url");
    }

    @Test
    public void agreeStartsTheGame() throws InterruptedException {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        // The terms dialog is the latest dialog shown during LaunchActivity's setup.
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        System.out.println("terms shown: " + ((TextView) terms.findViewById(R.id.onefunction_term_title)).getText());
        terms.findViewById(R.id.onefunction_term_agree).performClick();
        System.out.println("user agreed");

        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // LaunchActivity finishes itself once it hands over to MainActivity.
        assertTrue(launch.isFinishing());
        // MainActivity is built from the captured intent, so it receives exactly what
        // LaunchActivity sent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertFalse(main.isFinishing());
        System.out.println("MainActivity started");

        List<String> modules = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sample_android_log")) {
            if (item.msg.startsWith("SdkManager register module ")) {
                // 27 is the length of "SdkManager register module ", so the substring is the
                // module name up to the first colon, e.g. "Base" from "SdkManager register module
                // Base: ...".
                modules.add(item.msg.substring(27, item.msg.indexOf(':')));
            }
        }
        System.out.println("modules registered: " + modules);
        // The order is checked exactly, through the list's string form.
        assertEquals("[Base, Channel, Event, Push, Bright, Aliyun, Camera, Share]", modules.toString());

        // A one-element array lets the anonymous callback write the outcome.
        final String[] init = new String[1];
        OneSDKAPIBridge.getInstance().onesdkInit(new IOneSDKAPICallback.IInitCallback() {
            @Override
            public void onInitSucceed() {
                init[0] = "succeeded";
            }

            @Override
            public void onInitFailed(String msg) {
                init[0] = "failed: " + msg;
            }
        });
        // Up to 200 rounds, each advancing the main looper 100 ms and sleeping 20 ms, ending as
        // soon as either callback has set the outcome.
        for (int i = 0; i < 200 && init[0] == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        System.out.println("OneSDK init " + init[0]);
        assertEquals("succeeded", init[0]);
        String deviceId = OneSDKAPIBridge.getInstance().onesdkGetAppUUID();
        System.out.println("device id: " + deviceId);
        // 32 lowercase hex digits, the hex form of a 128-bit value.
        assertTrue(deviceId.matches("[0-9a-f]{32}"));
        for (int i = 0; i < 200 && server.received("/ace/params").isEmpty(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        System.out.println("ACE params asked by the fatigue part: " + server.received("/ace/params"));
        assertFalse(server.received("/ace/params").isEmpty());
        // The upload holding the startSDK code, awaited with a 10000 limit, must name tid 20001,
        // the app registered in setUp.
        String startSdk = uploadServer.await("\"code\":\"startSDK\"", 10000);
        System.out.println("analytics the dfga upload stand-in got: " + uploadServer.received());
        assertTrue(startSdk.contains("\"tid\":\"20001\""));
    }

    @Test
    public void disagreeEndsTheApp() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        final Dialog terms = ShadowDialog.getLatestDialog();
        // ExitTrap turns the System.exit reached through the click into a returned status.
        int status = ExitTrap.run(new Runnable() {
            @Override
            public void run() {
                terms.findViewById(R.id.onefunction_term_disagree).performClick();
            }
        });
        // Status 0 is a normal exit, and no next activity may have been started.
        assertEquals(0, status);
        assertTrue(launch.isFinishing());
        assertNull(shadowOf(launch).getNextStartedActivity());
    }

    @Test
    public void tooLittleRamEndsTheGame() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 1299 × 1024² bytes, far below the 3 GB that setUp gives.
        memoryInfo.totalMem = 1299L * 1024 * 1024;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(memoryInfo);
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        // The shadow records whether killProcess was called for this process's own pid.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}

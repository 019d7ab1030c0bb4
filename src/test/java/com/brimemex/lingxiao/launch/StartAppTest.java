package com.brimemex.lingxiao.launch;

import static org.junit.Assert.assertEquals;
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

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's start (README "Start the app"): LaunchActivity shows the terms, agree starts MainActivity, which checks
 * RAM, registers its modules and starts OneSDK; the game asks for the init result. Prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    /** Memory a device reports (3 GB), so that MainActivity's RAM check passes. */
    public static void deviceMemory() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        memoryInfo.totalMem = 3L * 1024 * 1024 * 1024;
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(memoryInfo);
    }

    @Before
    public void setUp() {
        deviceMemory();
        UnityPlayer.gamePart = new UnityPlayer.GamePart() {
            @Override
            public void onMessage(String gameObject, String methodName, String message) {
                System.out.println("game <- " + gameObject + "." + methodName + "(" + message + ")");
            }
        };
    }

    @Test
    public void agreeStartsTheGame() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Dialog terms = ShadowDialog.getLatestDialog();
        assertTrue(terms.isShowing());
        System.out.println("terms shown: " + ((TextView) terms.findViewById(R.id.onefunction_term_title)).getText());
        terms.findViewById(R.id.onefunction_term_agree).performClick();
        System.out.println("user agreed");

        Intent next = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launch.isFinishing());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(!main.isFinishing());
        System.out.println("MainActivity started");

        List<String> modules = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("sample_android_log")) {
            if (item.msg.startsWith("SdkManager register module ")) {
                modules.add(item.msg.substring(27, item.msg.indexOf(':')));
            }
        }
        System.out.println("modules registered: " + modules);
        assertEquals("[Base, Channel, Event, Push, Bright, Aliyun, Camera, Share]", modules.toString());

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
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        System.out.println("OneSDK init " + init[0]);
        assertTrue(init[0] != null);
    }

    @Test
    public void disagreeEndsTheApp() {
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        final Dialog terms = ShadowDialog.getLatestDialog();
        int status = ExitTrap.run(new Runnable() {
            @Override
            public void run() {
                terms.findViewById(R.id.onefunction_term_disagree).performClick();
            }
        });
        assertEquals(0, status);
        assertTrue(launch.isFinishing());
        assertEquals(null, shadowOf(launch).getNextStartedActivity());
    }

    /** Runs code that may end the process: System.exit is stopped and its status given back (-1: no exit). */
    public static class ExitTrap extends SecurityException {
        final int status;

        ExitTrap(int status) {
            this.status = status;
        }

        @SuppressWarnings("removal")
        public static int run(Runnable code) {
            SecurityManager before = System.getSecurityManager();
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    throw new ExitTrap(status);
                }
            });
            try {
                code.run();
                return -1;
            } catch (ExitTrap e) {
                return e.status;
            } finally {
                System.setSecurityManager(before);
            }
        }
    }
}

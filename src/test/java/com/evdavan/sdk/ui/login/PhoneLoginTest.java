package com.evdavan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brimemex.onesdk.bridge.OneUnityPlayerActivity;
import com.brimemex.onesdk.bridge.onecore.OneSDKAPIBridge;
import com.brimemex.onesdk.onesdkcore.framework.OneSDKCoreManager;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKManagerAPI;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.evdavan.EvdavanServer;
import stubs.onesdk.OneSDKServer;

/**
 * The platform's login screens as the game reaches them through OneSDK: the phone page, the
 * password page (a wrong password first) and, on the next login, the saved-account page.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneLoginTest {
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

    @Test
    public void phoneAndPasswordLoginThenTheSavedAccountLogsInAgain() throws Exception {
        EvdavanServer.User bob = server.addUser("13800000002", "pass-b");
        server.addUser("13800000003", "pass-c");
        startGame();

        bridge.onesdkLogin(loginCallback());
        final FragmentActivity page = startedActivity(ActivityStartAccount.class);
        assertEquals(AccountLoginFragment.class, top(page).getClass());
        ((TextView) view(page, "lib_account")).setText("13800000002");
        ((CheckBox) view(page, "lib_cb_user_protocol")).setChecked(true);
        view(page, "lib_next").performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return top(page) instanceof LocalLoginFragment;
            }
        });

        ((TextView) view(page, "lib_password")).setText("wrong");
        view(page, "lib_login_button").performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "wrong account or password".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(game.isEmpty());

        ((TextView) view(page, "lib_password")).setText("pass-b");
        view(page, "lib_login_button").performClick();
        awaitGame();
        assertTrue(game.get(0), game.get(0).startsWith("loginSucceed "));
        Context context = RuntimeEnvironment.getApplication();
        Account account = CorePlatform.getInstance().getAccount(context);
        assertEquals(bob.userId, account.getUserId());
        assertTrue(server.tokensOf(bob.userId).contains(account.getToken()));
        assertTrue(page.isFinishing());

        // next login: the saved account, logged in with the token the server issued
        bridge.onesdkLogout(new IOneSDKAPICallback.ILogoutCallback() {
            public void onLogoutSucceed() {
                game.add("logoutSucceed");
            }

            public void onLogoutFailed(String msg) {
                game.add("logoutFailed " + msg);
            }
        });
        idle();
        game.clear();
        bridge.onesdkLogin(loginCallback());
        FragmentActivity again = startedActivity(ActivityStartAccount.class);
        assertEquals(AccountListFragment.class, top(again).getClass());
        assertEquals("138****0002", ((TextView) view(again, "lib_name")).getText().toString());
        int validations = server.received("/openApi/sdkValidate").size();
        view(again, "lib_login_layout").performClick();
        awaitGame();
        assertTrue(game.get(0), game.get(0).startsWith("loginSucceed "));
        assertEquals(validations + 1, server.received("/openApi/sdkValidate").size());
        assertEquals(account.getToken(), CorePlatform.getInstance().getAccount(context).getToken());
    }

    private IOneSDKAPICallback.ILoginCallback loginCallback() {
        return new IOneSDKAPICallback.ILoginCallback() {
            public void onLoginSucceed(String userId, String token) {
                game.add("loginSucceed " + userId + " " + token);
            }

            public void onLoginFailed(String msg) {
                game.add("loginFailed " + msg);
            }

            public void onLoginCancelled() {
                game.add("loginCancelled");
            }
        };
    }

    private void startGame() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
        OneSDKManagerAPI.INSTANCE.initOneSDKAPI(Robolectric.buildActivity(Activity.class).get());
        Robolectric.buildActivity(OneUnityPlayerActivity.class).setup();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return OneSDKCoreManager.getInstance().isInitialized();
            }
        });
        bridge.onesdkInit(new IOneSDKAPICallback.IInitCallback() {
            public void onInitSucceed() {
                game.add("initSucceed");
            }

            public void onInitFailed(String msg) {
                game.add("initFailed " + msg);
            }
        });
        awaitGame();
        assertEquals("initSucceed", game.remove(0));
    }

    /** Builds the next activity the app started, which must be of the given class. */
    private static <T extends FragmentActivity> T startedActivity(Class<T> type) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(app).getNextStartedActivity();
                return next[0] != null;
            }
        });
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, next[0]).setup().get();
    }

    private static Fragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    private static View view(FragmentActivity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return top(activity).getView().findViewById(id);
    }

    private void awaitGame() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !game.isEmpty();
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

/*
 * Runs the platform's SMS-code login as a OneSDK game triggers it, against a stub OneSDK server
 * and a stub platform server started once for the class. startGame brings OneSDK up with faked
 * device memory and waits for the initSucceed callback. The test then logs in through the bridge,
 * enters a wrong code, asks for a voice code and enters it, sets a password, and checks the game
 * callback, the account, its token and the stored password. Game callbacks arrive as strings in
 * the game list, which awaitGame polls.
 */
package com.evdavan.sdk.ui.login;

import static com.evdavan.PlatformFixture.await;
import static com.evdavan.PlatformFixture.startedActivity;
import static com.evdavan.PlatformFixture.top;
import static com.evdavan.PlatformFixture.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.CheckBox;
import android.widget.TextView;

import com.brimemex.onesdk.bridge.OneUnityPlayerActivity;
import com.brimemex.onesdk.bridge.onecore.OneSDKAPIBridge;
import com.brimemex.onesdk.onesdkcore.framework.GameCallbacks;
import com.brimemex.onesdk.onesdkcore.framework.OneSDKCoreManager;
import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKManagerAPI;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.AccountDbManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.evdavan.EvdavanServer;
import stubs.onesdk.OneSDKServer;

/**
 * The platform's SMS-code login as the game reaches it through OneSDK: a phone the server does not
 * know gets a code (a wrong code first, then one by voice call), logs in with it and sets a password.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsLoginTest {
    /**
     * Shared by the static setup and teardown, so one pair of servers serves every test in the
     * class.
     */
    private static OneSDKServer oneSdkServer;
    private static EvdavanServer server;
    private final OneSDKAPIBridge bridge = OneSDKAPIBridge.getInstance();
    /**
     * Strings that the OneSDK game callbacks add, such as initSucceed or a text starting with
     * loginSucceed, read in arrival order.
     */
    private final List<String> game = new ArrayList<>();

    @BeforeClass
    public static void startServers() throws Exception {
        oneSdkServer = new OneSDKServer();
        // These properties are set before startGame runs OneSDK's init, pointing the OneSDK side
        // at the stub server.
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
    public void newPhoneLogsInWithTheSmsCodeAndSetsAPassword() throws Exception {
        // Clears the cached account store and the current account, so the login starts with no
        // remembered account.
        ReflectionHelpers.setStaticField(AccountDbManager.class, "instance", null);
        CorePlatform.getInstance().setAccount(null);
        startGame();

        bridge.onesdkLogin(GameCallbacks.login(game));
        final FragmentActivity page = startedActivity(ActivityStartAccount.class);
        // With no account, the entry fragment is AccountLoginFragment.
        assertEquals(AccountLoginFragment.class, top(page).getClass());
        ((TextView) view(page, "lib_account")).setText("13900000009");
        ((CheckBox) view(page, "lib_cb_user_protocol")).setChecked(true);
        // The stub does not know this number, so Next leads to the SMS code page, and lastCode
        // then reads the code it sent.
        view(page, "lib_next").performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return top(page) instanceof SmsDynamicCodeVerifyFragment;
            }
        });
        String code = server.lastCode("13900000009");
        assertEquals(6, code.length());

        // Types a code sure to differ from the sent one: 111111 if the sent code is 000000,
        // otherwise 000000.
        typeCode(page, code.equals("000000") ? "111111" : "000000");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "wrong code".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A wrong code must not produce any game callback.
        assertTrue(game.isEmpty());

        // a code by voice call replaces the sent one
        view(page, "lib_receive_voice_auth_code").performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                List<Map<String, String>> sent = server.received("/m/newApi/sendPhoneCaptchaWithOutLogin");
                // The voice button's request is recognised by type 17 in the last recorded send
                // request; the earlier SMS request stays before it in the list.
                return "17".equals(sent.get(sent.size() - 1).get("type"));
            }
        });
        // The voice code replaces the first, so the newest code is read again.
        code = server.lastCode("13900000009");
        // Lets two seconds pass on the main looper before typing, so timed work from the voice
        // request has run.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        typeCode(page, code);
        // A new number logs in and then lands on SetPasswordFragment inside ActivityLogin, with
        // the phone page already finishing.
        final FragmentActivity setPassword = startedActivity(ActivityLogin.class);
        assertEquals(SetPasswordFragment.class, top(setPassword).getClass());
        assertTrue(page.isFinishing());
        ((TextView) view(setPassword, "lib_password")).setText("newpass1");
        view(setPassword, "lib_confirm").performClick();
        awaitGame();
        // The first game callback after init must be the login success; its text doubles as the
        // failure message.
        assertTrue(game.get(0), game.get(0).startsWith("loginSucceed "));
        Account account = CorePlatform.getInstance().getAccount(RuntimeEnvironment.getApplication());
        assertEquals("13900000009", account.getPhone());
        assertTrue(server.tokensOf(account.getUserId()).contains(account.getToken()));
        // The password typed on the set-password page must be the one the stub now stores for the
        // user.
        assertEquals("newpass1", server.user(account.getUserId()).password);
    }

    /** Types a code into the verification boxes as the keyboard would. */
    private static void typeCode(FragmentActivity activity, String code) {
        ViewGroup codeView = (ViewGroup) view(activity, "lib_auth_code_view");
        for (int i = 0; i < codeView.getChildCount(); i++) {
            // Each EditText child gets the whole code string and other children are skipped, so
            // the code reaches every box however many there are.
            if (codeView.getChildAt(i) instanceof EditText) {
                ((EditText) codeView.getChildAt(i)).setText(code);
            }
        }
    }

    private void startGame() throws Exception {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3 × 1,073,741,824 bytes, that is 3 GiB reported as total memory.
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
        // OneSDK init gets a bare activity. The Unity player activity is then started, and await
        // waits until the core manager reports itself initialized before the bridge's init call.
        OneSDKManagerAPI.INSTANCE.initOneSDKAPI(Robolectric.buildActivity(Activity.class).get());
        Robolectric.buildActivity(OneUnityPlayerActivity.class).setup();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return OneSDKCoreManager.getInstance().isInitialized();
            }
        });
        bridge.onesdkInit(GameCallbacks.init(game));
        awaitGame();
        // Removes initSucceed so that the login callback is later found at index 0.
        assertEquals("initSucceed", game.remove(0));
    }

    private void awaitGame() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !game.isEmpty();
            }
        });
    }
}

/*
 * Runs the evdavan channel end to end under Robolectric, the way a game reaches it through OneSDK.
 * Each test starts the OneSDK game activity, waits for OneSDK's core to initialize, and calls
 * OneSDK through the bridge singleton. It then checks the platform's process-wide account state
 * and the requests the two local servers recorded. The game's callbacks append tagged strings to
 * the game list, so most waits poll its last entry through awaitGame. Repeated OneSDK calls of one
 * kind are spaced by later, whose timestamps sit in a static map shared by every test in the
 * process.
 */
package com.evdavan.sdk.onesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.evdavan.PlatformFixture.await;
import static com.evdavan.PlatformFixture.idle;
import static com.evdavan.PlatformFixture.startedActivity;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.brimemex.onesdk.bridge.OneUnityPlayerActivity;
import com.brimemex.onesdk.bridge.onecore.OneSDKAPIBridge;
import com.brimemex.onesdk.onesdkcore.framework.GameCallbacks;
import com.brimemex.onesdk.onesdkcore.framework.OneSDKCoreManager;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKManagerAPI;
import com.brimemex.onesdk.onesdkcore.openonesdk.IOneSDKListener;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;
import com.evdavan.PlatformFixture;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.EvdavanPlatformLite;
import com.evdavan.sdk.bean.Account;
import com.evdavan.pay.ui.PayActivity;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.jsbridge.AccountProtocolCallNative;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.login.ActivityRealName;
import com.evdavan.sdk.ui.login.ActivityStartAccount;
import com.evdavan.sdk.ui.setting.ActivityPersonCenter;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.evdavan.EvdavanServer;
import stubs.evdavan.PayHandlers;
import stubs.onesdk.OneSDKServer;

/**
 * The evdavan platform as the game reaches it: OneSDK (started by the game activity) loads the evdavan channel
 * named in the app's assets; the OneSDK and evdavan servers are the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class EvdavanChannelTest {
    /**
     * Class-wide OneSDK server: created once in startServers, before any test, and stopped once in
     * stopServers.
     */
    private static OneSDKServer oneSdkServer;
    private static EvdavanServer server;
    /**
     * OneSDK's game-facing entry point; every login, logout, pay and common-function call in these
     * tests goes through this singleton, as a game would make it.
     */
    private final OneSDKAPIBridge bridge = OneSDKAPIBridge.getInstance();
    /**
     * Keyed by call name ("login", "logout", "pay"), valued by the wall-clock millisecond at which
     * later last let that call through; static so the spacing also holds between tests, since
     * JUnit builds a new instance per test.
     */
    private static final Map<String, Long> LAST_CALLS = new HashMap<>();
    /**
     * Event log of the game's callbacks, one string per event such as "initSucceed" or "answer 0
     * 0006"; it is an instance field, so each test begins with an empty log.
     */
    private final List<String> game = new ArrayList<>();

    /**
     * Points the onesdk.host, onesdk.appId and onesdk.appKey system properties at the local OneSDK
     * server before any test starts OneSDK, then starts the evdavan server through PlatformFixture
     * and keeps it in server.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        oneSdkServer = new OneSDKServer();
        System.setProperty("onesdk.host", oneSdkServer.url());
        System.setProperty("onesdk.appId", "1001");
        System.setProperty("onesdk.appKey", "onesdk-app-key-1001");
        PlatformFixture.startServer();
        server = PlatformFixture.server;
    }

    /**
     * Stops both servers after the last test of the class.
     */
    @AfterClass
    public static void stopServers() {
        oneSdkServer.stop();
        PlatformFixture.stopServer();
    }

    /**
     * Runs before every test: it initializes OneSDK's API with a bare activity, fixes the device
     * memory that the ActivityManager reports, and resets the platform's shared state.
     */
    @Before
    public void setUp() {
        OneSDKManagerAPI.INSTANCE.initOneSDKAPI(Robolectric.buildActivity(Activity.class).get());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 is 3 × 1,073,741,824 = 3,221,225,472 bytes, so the shadowed ActivityManager
        // reports 3 GiB of total memory.
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setMemoryInfo(memory);
        // The platform keeps its login in process-wide state; each test starts logged out, on a fresh account
        // table, with the normal login pages.
        EvdavanPlatform.getInstance().logoutAccount(RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(AccountDbManager.class, "instance", null);
        EvdavanPlatform.getInstance().setSimulatorLogin(RuntimeEnvironment.getApplication(), false);
    }

    /**
     * Checks that OneSDK init reaches the platform through the evdavan channel: the game sees
     * exactly one "initSucceed", CorePlatform is initialized, and the device code and name come
     * back as the values configured for this app.
     */
    @Test
    public void oneSdkInitRunsThePlatformInitThroughTheChannel() throws Exception {
        start();
        assertEquals("evdavan", bridge.onesdkGetChannelPlatform());
        bridge.onesdkInit(GameCallbacks.init(game));
        idle();
        assertEquals(Arrays.asList("initSucceed"), game);
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(CorePlatform.getInstance().isInitialized());
        assertEquals(20001, CorePlatform.getInstance().getDeviceCode(context));
        assertEquals("YOUR_EVDAVAN_APP_KEY", CorePlatform.getInstance().getDeviceName(context));
    }

    /**
     * Walks through a rejected password, then password logins of two server accounts with a logout
     * after each, and finally a login from the saved-account list. It checks the token at each
     * layer: the platform's account, OneSDK's login request, and the game's callback.
     */
    @Test
    public void passwordLoginsOfTwoAccountsThenSavedAccountLoginAndLogout() throws Exception {
        EvdavanServer.User first = server.addUser("13800000001", "secret123");
        EvdavanServer.User second = server.addUser("13800000002", "secret456");
        start();
        bridge.onesdkInit(GameCallbacks.init(game));
        idle();

        // Each openPasswordPage call issues a OneSDK login, so the wrong password below is typed
        // into the page that this login opened.
        Activity page = openPasswordPage("13800000001");
        type(page, "lib_password", "wrong");
        view(page, "lib_login_button").performClick();
        // A wrong password shows the toast and no login event arrives, so the wait is on the toast
        // text.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "wrong account or password".equals(String.valueOf(ShadowToast.getTextOfLatestToast()));
            }
        });
        // After the failed attempt the platform has no current account.
        assertEquals(null, CorePlatform.getInstance().getAccount(page));
        type(page, "lib_password", "secret123");
        view(page, "lib_login_button").performClick();
        awaitGame("loginSucceed");
        // The server issued exactly one token to this user, for this login, so get(0) is the token
        // the platform must now hold.
        String token = server.tokensOf(first.userId).get(0);
        Account account = EvdavanPlatform.getInstance().getCurrentAccount(page);
        assertEquals(first.userId, account.getUserId());
        assertEquals(token, account.getToken());
        // OneSDK's own login request carries the channel user id and token, so the evdavan login
        // was forwarded rather than replaced.
        Map<String, String> oneSdkLogin = last(oneSdkServer.received("/login"));
        assertEquals(String.valueOf(first.userId), oneSdkLogin.get("channelUserId"));
        assertEquals(token, oneSdkLogin.get("channelToken"));
        // The game's callback carries OneSDK's user id and token, which differ from the channel's.
        assertEquals("loginSucceed " + bridge.onesdkGetUserId() + " " + bridge.onesdkGetToken(), last(game));
        logout(page);

        page = openPasswordPage("13800000002");
        type(page, "lib_password", "secret456");
        view(page, "lib_login_button").performClick();
        awaitGame("loginSucceed");
        String secondToken = server.tokensOf(second.userId).get(0);
        assertEquals(secondToken, EvdavanPlatform.getInstance().getCurrentAccount(page).getToken());
        // Both accounts that logged in this test are in the history, which the start page will
        // show as the account list.
        assertEquals(2, EvdavanPlatformLite.getInstance().getAccountHistory(page).size());
        logout(page);

        // A login was issued less than 2 s earlier by openPasswordPage, so later waits out
        // OneSDK's repeat window first.
        later("login");
        bridge.onesdkLogin(GameCallbacks.login(game));
        Activity saved = startedActivity(ActivityStartAccount.class);
        // Tapping the saved entry logs in with the token stored at the second login; the server
        // validates that token instead of asking for a password.
        view(saved, "lib_login_layout").performClick();
        awaitGame("loginSucceed");
        assertEquals(secondToken, last(server.received("/openApi/sdkValidate")).get("token"));
        assertEquals(secondToken, EvdavanPlatform.getInstance().getCurrentAccount(saved).getToken());
        assertEquals(String.valueOf(second.userId), last(oneSdkServer.received("/login")).get("channelUserId"));
    }

    /**
     * A role entering a server lets the platform query and open the big-R service page for that
     * server and role. A later check that runs with a token the server never issued ends the
     * login: the listener gets code 5, the account is cleared and the login page opens.
     */
    @Test
    public void aReportedRoleGetsItsBigRServiceAndATokenTheServerRefusesLogsOut() throws Exception {
        Activity gameActivity = start();
        bridge.onesdkInit(GameCallbacks.init(game));
        idle();
        // Logs a fresh user in directly through the fixture, which leaves OneSDK's login flow out
        // of this test.
        PlatformFixture.login("big");
        // Registers role r1 on server 7 for big-R, which is what makes the state query below
        // answer code 1.
        server.addBigRRole("7", "r1");
        OneSDKUserInfo role = new OneSDKUserInfo();
        role.setRoleId("r1");
        role.setRoleName("Hero");
        role.setServerId("7");
        role.setServerName("S7");
        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().submitEnterServer(role, new IOneSDKAPICallback.ICompleteCallback() {
            public void onComplete() {
                game.add("entered");
            }
        });
        awaitGame("entered");

        EvdavanPlatform platform = EvdavanPlatform.getInstance();
        // The listener turns the query's result code into "bigR <code>", so the assertion reads
        // the code from the game log.
        platform.loadBigRState(gameActivity, new EvdavanPlatform.OnBigRQueryStateListener() {
            public void onQueryComplete(int code, String state) {
                game.add("bigR " + code);
            }
        });
        awaitGame("bigR");
        assertEquals("bigR 1", last(game));
        platform.showBigRService(gameActivity);
        // showBigRService starts an activity; building ActivityContainer from that intent lets the
        // test read the URL its WebView loaded, which is the server URL followed by
        // /kefu/bigR/<serverId>/<roleId>.
        Activity page = Robolectric.buildActivity(ActivityContainer.class, PlatformFixture.nextStarted()).setup().get();
        assertEquals(server.url() + "/kefu/bigR/7/r1", shadowOf((WebView) view(page, "lib_webview")).getLastLoadedUrl());

        // Installs an account for a real server user but with the token "expired", which the
        // server never issued and so refuses on the next validation.
        CorePlatform.getInstance().setAccount(new Gson().fromJson("{\"userId\":" + server.addUser("13800000009", "x1")
                .userId + ",\"token\":\"expired\",\"platform\":0}", Account.class));
        platform.setLoginListener(new EvdavanPlatform.OnLoginListener() {
            public void finishLoginProgress(int code) {
                game.add("platform " + code);
            }
        });
        // Enters with another role, r2, and no completion callback, so nothing is added to the
        // game log.
        role.setRoleId("r2");
        OneSDKManagerAPI.INSTANCE.getOneSDKAPI().submitEnterServer(role, null);
        idle();
        // A big-R query without a listener; its failed token check is what triggers the login
        // listener and the logout.
        platform.loadBigRState(gameActivity, null);
        awaitGame("platform 5");
        assertEquals(null, platform.getCurrentAccount(gameActivity));
        // The logout sends the user back to the platform's account start page.
        assertEquals(ActivityStartAccount.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The game logs in with a current account through its token. The first purchase is closed
     * unpaid and reports payCancelled; the second is paid on the server and reports paySucceed.
     * Both carry OneSDK order ids starting with "OS".
     */
    @Test
    public void theCurrentAccountLogsInByItsTokenAndTheGamesPurchaseIsCancelledUnpaidAndSucceedsPaid() throws Exception {
        start();
        bridge.onesdkInit(GameCallbacks.init(game));
        idle();
        EvdavanServer.User user = logInCurrentAccount("13800000005", "secret5");
        // OneSDK got the channel user id, and the evdavan server validated the single token issued
        // to the user.
        assertEquals(String.valueOf(user.userId), last(oneSdkServer.received("/login")).get("channelUserId"));
        assertEquals(server.tokensOf(user.userId).get(0), last(server.received("/openApi/sdkValidate")).get("token"));

        ActivityController<PayActivity> page = purchase("cp-1");
        // The order the pay server recorded carries the game's user, its price 600 and its
        // cpOrderId as orderNo.
        PayHandlers.Order order = last(PlatformFixture.pay.orders());
        assertEquals(user.userId, order.userId);
        assertEquals(600, order.price);
        assertEquals("cp-1", order.orderNo);
        // Closing the pay page without paying drives its lifecycle to destroy, and that is when
        // the game gets payCancelled.
        page.get().finish();
        page.pause().stop().destroy();
        awaitGame("payCancelled");
        // "payCancelled " is 13 characters, so the substring is the order id that follows it.
        String cancelled = last(game).substring("payCancelled ".length());
        assertTrue(cancelled.startsWith("OS"));

        page = purchase("cp-2");
        // Marks the second order paid on the pay server, as if the user had paid outside the page.
        PlatformFixture.pay.pay(last(PlatformFixture.pay.orders()).orderId);
        // At most 50 rounds, each moving Robolectric's clock 3 s and sleeping 300 ms of real time,
        // until the pay page finishes itself; that is at most 150 s of looper time and about 15 s
        // of real time.
        for (int i = 0; i < 50 && !page.get().isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
            Thread.sleep(300);
        }
        page.pause().stop().destroy();
        awaitGame("paySucceed");
        String paid = last(game).substring("paySucceed ".length());
        // The paid order has its own OneSDK id, different from the cancelled one.
        assertTrue(paid.startsWith("OS") && !paid.equals(cancelled));
        // the platform's order carries OneSDK's order as its ext
        assertTrue(last(server.received("/miaCh/generateOrderForSdk")).get("ext").contains("\"" + paid + "\""));
    }

    /**
     * Checks the common functions the game calls through OneSDK against the server's account.
     * Without a real name or a phone, identification and getBoundPhone answer 1. After binding
     * refreshes the account from the server, which has both, they answer 0, and getBoundPhone also
     * returns digits of the phone.
     */
    @Test
    public void theGamesCommonFunctionsAnswerFromThePlatformsAccountAsTheServerHasIt() throws Exception {
        start();
        bridge.onesdkInit(GameCallbacks.init(game));
        idle();
        // Drops "initSucceed" so that indexes into the game log count only the answers.
        game.clear();
        EvdavanServer.User user = currentAccount("13800000006", "secret6");
        IOneSDKListener listener = answers();
        assertTrue(bridge.onesdkCommonIsSupportFunction("evdavan_hideFloatView"));
        // hideFloatView answers code 0 with an empty message, so the log entry is "answer 0 " with
        // a trailing space.
        bridge.onesdkCommonCallFunction("evdavan_hideFloatView", "{}", listener);
        awaitGame("answer 0");
        bridge.commonIdentification(listener);
        awaitGame("answer 1");
        bridge.onesdkCommonCallFunction("getBoundPhone", "{}", listener);
        idle();
        assertEquals(Arrays.asList("answer 0 ", "answer 1 ", "answer 1 "), game);

        // the server's account has the phone and a real name: binding refreshes the account instead
        user.realName = "Li Lei";
        // Passes the platform's guard against two quick taps, so startBindPhone is not taken as a
        // repeat.
        PlatformFixture.passDoubleTapGuard();
        bridge.onesdkCommonCallFunction("startBindPhone", "{}", listener);
        // The fourth answer is the one from startBindPhone.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return game.size() == 4;
            }
        });
        bridge.onesdkCommonCallFunction("getBoundPhone", "{}", listener);
        bridge.commonIdentification(listener);
        idle();
        // the platform hands the game its account with the phone's last four digits
        assertEquals(Arrays.asList("answer 1 ", "answer 0 0006", "answer 0 "), game.subList(3, 6));
    }

    /**
     * Binds a phone to an account that has only an email: the number is typed on the personal
     * centre page, the code the server sent is entered, and getBoundPhone then answers with the
     * number's last four digits.
     */
    @Test
    public void aPhoneTheGameBindsIsTheBoundPhoneItGets() throws Exception {
        start();
        bridge.onesdkInit(GameCallbacks.init(game));
        idle();
        // The nanoTime suffix, 0 to 99999, keeps this email distinct among the users added to the
        // shared server.
        EvdavanServer.User user = server.addUser("bind" + System.nanoTime() % 100000 + "@mail.test", "secret7");
        CorePlatform.getInstance().setAccount(new Gson().fromJson("{\"userId\":" + user.userId + ",\"token\":\""
                + server.issueToken(user.userId) + "\",\"platform\":0,\"email\":\"" + user.email + "\"}", Account.class));
        PlatformFixture.passDoubleTapGuard();
        bridge.onesdkCommonCallFunction("startBindPhone", "{}", answers());
        Activity page = startedActivity(ActivityPersonCenter.class);
        // For a non-negative nanoTime, 10000000 + nanoTime % 90000000 lies in 10000000..99999999,
        // which is always 8 digits, so the phone has 11 digits.
        final String phone = "139" + (10000000 + System.nanoTime() % 90000000);
        type(page, "lib_bind_account", phone);
        view(page, "lib_confirm").performClick();
        // The code input appears once the server has accepted the number, and the server then
        // keeps the code for the test to read.
        awaitView(page, "lib_auth_code_view");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return server.lastCode(phone) != null;
            }
        });
        ViewGroup code = (ViewGroup) view(page, "lib_auth_code_view");
        // Puts the code into every EditText of the code view; the confirmation then leads to the
        // startBindPhone answer 1 that the test waits for next.
        for (int i = 0; i < code.getChildCount(); i++) {
            if (code.getChildAt(i) instanceof EditText) {
                ((EditText) code.getChildAt(i)).setText(server.lastCode(phone));
            }
        }
        awaitGame("answer 1");
        bridge.onesdkCommonCallFunction("getBoundPhone", "{}", answers());
        idle();
        // With an 11-digit number, substring(7) keeps the last four digits.
        assertEquals("answer 0 " + phone.substring(7), last(game));
    }

    /**
     * Closing the account from the user centre's web page ends the game's login: the game's logout
     * callback gets logoutSucceed and OneSDK reports that no one is logged in.
     */
    @Test
    public void anAccountClosedInTheUserCentreEndsTheGamesLogin() throws Exception {
        start();
        bridge.onesdkInit(GameCallbacks.init(game));
        idle();
        logInCurrentAccount("13800000008", "secret8");
        // Registers the game's logout callback up front, because this logout comes from the
        // platform rather than from a game call.
        OneSDKManagerAPI.INSTANCE.getOneSDKAPIAdvanced().onesdkSetLogoutCallback(GameCallbacks.logout(game));

        PlatformFixture.passDoubleTapGuard();
        bridge.onesdkCommonCallFunction("openUserCenter", "{}", answers());
        Activity centre = startedActivity(ActivityPersonCenter.class);
        PlatformFixture.passDoubleTapGuard();
        view(centre, "lib_rl_close_account").performClick();
        Activity page = Robolectric.buildActivity(ActivityContainer.class, PlatformFixture.nextStarted()).setup().get();
        ((AccountProtocolCallNative) shadowOf((WebView) view(page, "lib_webview")).getJavascriptInterface(
                "accountProtocol")).postMessage("{\"type\":\"closeAccountComplete\"}");
        idle();
        assertEquals("logoutSucceed", last(game));
        assertFalse(bridge.onesdkIsHasLogin());
    }

    /** A new account, the platform's current one (a login of an earlier game session) with a token of the server's. */
    private EvdavanServer.User currentAccount(String phone, String password) {
        EvdavanServer.User user = server.addUser(phone, password);
        CorePlatform.getInstance().setAccount(new Gson().fromJson("{\"userId\":" + user.userId + ",\"token\":\""
                + server.issueToken(user.userId) + "\",\"platform\":0,\"activeState\":true}", Account.class));
        return user;
    }

    /** The game logs in through OneSDK with a current account (a login of an earlier game session, still current). */
    private EvdavanServer.User logInCurrentAccount(String phone, String password) throws Exception {
        EvdavanServer.User user = currentAccount(phone, password);
        later("login");
        bridge.onesdkLogin(GameCallbacks.login(game));
        awaitGame("loginSucceed");
        return user;
    }

    /** The game's listener of its common function calls: each answer goes to the game's list. */
    private IOneSDKListener answers() {
        return new IOneSDKListener() {
            public void onOneSDKListenerCallBack(int code, String message) {
                game.add("answer " + code + " " + message);
            }
        };
    }

    /**
     * funGetCertificationIntent opens the real-name form. Confirming it stores the name on the
     * server's user and answers the game with code 0 and an empty message.
     */
    @Test
    public void theGamesRealNameFormCertifiesTheLoggedInAccount() throws Exception {
        start();
        bridge.onesdkInit(GameCallbacks.init(game));
        idle();
        EvdavanServer.User user = PlatformFixture.login("real");
        bridge.onesdkCommonCallFunction("funGetCertificationIntent", "{}", answers());
        Activity form = startedActivity(ActivityRealName.class);
        type(form, "lib_real_name_input_edit_text", "Zhang San");
        type(form, "lib_ID_number_input_edit_text", "11010519491231002X");
        view(form, "lib_real_name_authenticate_confirm_button").performClick();
        awaitGame("answer");
        assertEquals("answer 0 ", last(game));
        assertEquals("Zhang San", user.realName);
    }

    /**
     * The game buys 60 gems for its order; returns the platform's pay page that opens. The platform drops a payment
     * within 500 ms of the last (Robolectric's clock stands still while the test waits in real time).
     */
    private ActivityController<PayActivity> purchase(String cpOrderId) throws Exception {
        later("pay");
        PlatformFixture.passDoubleTapGuard();
        bridge.onesdkPay("{\"productId\":\"gem60\",\"productName\":\"60 gems\",\"price\":600,\"count\":1,"
                + "\"roleId\":\"r1\",\"serverId\":\"7\",\"cpOrderId\":\"" + cpOrderId + "\"}",
                GameCallbacks.pay(game));
        return Robolectric.buildActivity(PayActivity.class, PlatformFixture.nextStarted()).setup();
    }

    /** Asks OneSDK to log in and goes to the platform's password page for the phone. */
    private Activity openPasswordPage(String phone) throws Exception {
        later("login");
        bridge.onesdkLogin(GameCallbacks.login(game));
        Activity page = startedActivity(ActivityStartAccount.class);
        if (accountListShown(page)) {
            view(page, "lib_other_login_method_layout").performClick();
            awaitView(page, "lib_account");
        }
        type(page, "lib_account", phone);
        ((CheckBox) view(page, "lib_cb_user_protocol")).setChecked(true);
        view(page, "lib_next").performClick();
        awaitView(page, "lib_password");
        return page;
    }

    /**
     * Logs out through OneSDK and checks that the game got logoutSucceed, that no toast was shown,
     * and that the platform's current account is null.
     */
    private void logout(Activity page) throws Exception {
        later("logout");
        int toasts = ShadowToast.shownToastCount();
        bridge.onesdkLogout(GameCallbacks.logout(game));
        idle();
        assertEquals("logoutSucceed", last(game));
        assertEquals(toasts, ShadowToast.shownToastCount());
        assertEquals(null, EvdavanPlatform.getInstance().getCurrentAccount(page));
    }

    /** Accounts that earlier runs in this process saved make the start page the account list. */
    private static boolean accountListShown(Activity activity) {
        int id = activity.getResources().getIdentifier("lib_account", "id", activity.getPackageName());
        return activity.getWindow().getDecorView().findViewById(id) == null;
    }

    /**
     * Looks a view up by its resource name in the activity's window and fails the test when there
     * is none.
     */
    private static View view(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = activity.getWindow().getDecorView().findViewById(id);
        if (view == null) {
            fail("no view " + name);
        }
        return view;
    }

    private static void awaitView(final Activity activity, final String name) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
                return activity.getWindow().getDecorView().findViewById(id) != null;
            }
        });
    }

    /**
     * Looks the field up by name and fails through view when it is absent.
     */
    private static void type(Activity activity, String name, String text) {
        ((EditText) view(activity, name)).setText(text);
    }

    /**
     * Waits until the last game event starts with the prefix, for example "loginSucceed" or
     * "answer 1".
     */
    private void awaitGame(final String prefix) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return last(game).startsWith(prefix);
            }
        });
    }

    /**
     * Returns null for an empty list.
     */
    private static <T> T last(List<T> list) {
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** Waits out the 2 s (real time) in which OneSDK drops a repeat of the same call. */
    private static void later(String call) throws InterruptedException {
        Long previous = LAST_CALLS.get(call);
        if (previous != null && System.currentTimeMillis() - previous < 2100) {
            Thread.sleep(2100 - (System.currentTimeMillis() - previous));
        }
        LAST_CALLS.put(call, System.currentTimeMillis());
    }

    /**
     * Builds and fully sets up OneSDK's game activity, then waits until OneSDK's core is
     * initialized, since the tests' OneSDK calls come after this.
     */
    private Activity start() throws Exception {
        Activity activity = Robolectric.buildActivity(OneUnityPlayerActivity.class).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return OneSDKCoreManager.getInstance().isInitialized();
            }
        });
        return activity;
    }
}

/*
 * Drives OneSDK end to end in Robolectric. Each test puts a FakeChannel or null into
 * OneSDKCoreManager.channelBase, starts OneUnityPlayerActivity and calls OneSDKAPIBridge with
 * GameCallbacks. It then checks what the game list recorded, what the channel recorded and which
 * forms OneSDKServer received. The server and its system properties live for the whole class,
 * while the loaded channel is saved before each test and restored after it. Every init, login, pay
 * and logout first goes through later, which keeps the last real time of each call kind across
 * tests.
 */
package com.brimemex.onesdk.onesdkcore.framework;

import static com.evdavan.PlatformFixture.await;
import static com.evdavan.PlatformFixture.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.brimemex.onesdk.bridge.OneUnityPlayerActivity;
import com.brimemex.onesdk.bridge.onecore.OneSDKAPIBridge;
import com.brimemex.onesdk.onesdkcore.onesdk.IOneSDKAPICallback;
import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKAPI;
import com.brimemex.onesdk.onesdkcore.onesdk.OneSDKManagerAPI;
import com.brimemex.onesdk.onesdkcore.openonesdk.IOneSDKListener;
import com.brimemex.onesdk.onesdkcore.openonesdk.OneSDKUserInfo;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.onesdk.OneSDKServer;

/**
 * OneSDK as the game uses it: the activity starts OneSDK, the game calls OneSDKAPIBridge and hears its callbacks;
 * the OneSDK server is the stand-in, the channel a FakeChannel (or none).
 */
@RunWith(RobolectricTestRunner.class)
public class OneSDKTest {
    /**
     * A complete order: productId and price reappear in the /order form, and cp-1 appears as the
     * channel order's cpOrderId.
     */
    private static final String PAY = "{\"productId\":\"gem60\",\"productName\":\"60 gems\",\"price\":600,\"count\":1,"
            + "\"roleId\":\"r1\",\"serverId\":\"s1\",\"cpOrderId\":\"cp-1\"}";
    /**
     * Real-time millis of the last call of each kind; static, so waits carry over between tests in
     * this class.
     */
    private static final Map<String, Long> LAST_CALLS = new HashMap<>();
    private static OneSDKServer server;
    private final OneSDKAPIBridge bridge = OneSDKAPIBridge.getInstance();
    private final List<String> game = new ArrayList<>();
    private OneSDKChannelBase loadedChannel;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class. Its URL, the app id and the key go into system properties,
        // and the appId 1001 is later read back from the /login form.
        server = new OneSDKServer();
        System.setProperty("onesdk.host", server.url());
        System.setProperty("onesdk.appId", "1001");
        System.setProperty("onesdk.appKey", "onesdk-app-key-1001");
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("onesdk.host");
        System.clearProperty("onesdk.appId");
        System.clearProperty("onesdk.appKey");
    }

    @Before
    public void keepLoadedChannel() {
        // OneSDK loads its channel with the game activity given first, as the activity does in onCreate.
        OneSDKManagerAPI.INSTANCE.initOneSDKAPI(Robolectric.buildActivity(Activity.class).get());
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 3L << 30 bytes is 3221225472, which is 3072 MiB, the value onesdkDeviceRam is expected
        // to report.
        memory.totalMem = 3L << 30;
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // Saved here and put back after the test, since tests replace the static channelBase.
        loadedChannel = OneSDKCoreManager.channelBase;
        // calls an earlier test class made (its app start) must not count as repeats of this test's calls
        ((java.util.Map<?, ?>) ReflectionHelpers.getField(OneSDKCoreManager.getInstance(), "lastCallTimes")).clear();
    }

    @After
    public void restoreLoadedChannel() {
        OneSDKCoreManager.channelBase = loadedChannel;
    }

    @Test
    public void withoutChannelInitAndEveryCallFailNoChannel() throws Exception {
        // With no channel, each bridge call fails with no channel. Pay has no order, so its id
        // shows as null, and the common function answers code -1.
        OneSDKCoreManager.channelBase = null;
        start();
        bridge.onesdkInit(GameCallbacks.init(game));
        bridge.onesdkLogin(GameCallbacks.login(game));
        bridge.onesdkLogout(GameCallbacks.logout(game));
        bridge.onesdkPay(PAY, GameCallbacks.pay(game));
        bridge.onesdkCommonCallFunction("funGetCertificationInfo", null, listener());
        // Runs the queued main-looper work so the callbacks have been delivered before the list is
        // compared.
        idle();
        assertEquals(Arrays.asList("initFailed no channel", "loginFailed no channel", "logoutFailed no channel",
                "payFailed null no channel", "common -1 no channel"), game);
        assertEquals("", bridge.onesdkGetChannelPlatform());
        assertFalse(bridge.onesdkCommonIsSupportFunction("funGetCertificationInfo"));
    }

    @Test
    public void initThenLoginGivesTheServersUserAndTheGetters() throws Exception {
        FakeChannel channel = startWithChannel();
        bridge.onesdkInit(GameCallbacks.init(game));
        idle();
        assertEquals(Arrays.asList("initSucceed"), game);
        // event waits up to about 2 s of real time for the startSDK analytics form.
        assertTrue(event("startSDK") != null);

        login();
        Map<String, String> login = last("/login");
        assertEquals("cu-7", login.get("channelUserId"));
        assertEquals("1001", login.get("appId"));
        assertEquals("9", login.get("channelId"));
        assertEquals("2", login.get("loginSchemeVersion"));
        assertEquals("loginSucceed " + bridge.onesdkGetUserId() + " " + bridge.onesdkGetToken(), last(game));
        // The user id is all digits and the token has 32 characters, and both match what the login
        // callback reported.
        assertTrue(bridge.onesdkGetUserId().matches("\\d+") && bridge.onesdkGetToken().length() == 32);
        assertTrue(bridge.onesdkIsHasLogin());
        assertTrue(channel.calls.contains("showFloat"));
        assertEquals("127.0.0.1", bridge.onesdkGetUserIp());
        assertEquals(9, bridge.onesdkGetChannelId());
        assertEquals(2, bridge.onesdkGetPlatformOS());
        assertEquals("evdavan", bridge.onesdkGetChannelPlatform());
        // The media id joins the channel name and id: evdavan and 9 give evdavan_9.
        assertEquals("evdavan_9", bridge.onesdkGetChannelMediaId());
        assertEquals(Build.MODEL, bridge.onesdkGetDeviceModel());
        assertTrue(bridge.onesdkGetDeviceSystem().startsWith("Android "));
        assertEquals("3072", bridge.onesdkDeviceRam());
    }

    @Test
    public void payMakesAServerOrderThatTheChannelPaysWithTheReportedRole() throws Exception {
        final FakeChannel channel = startWithChannel();
        login();
        OneSDKAPI api = OneSDKManagerAPI.INSTANCE.getOneSDKAPI();
        OneSDKUserInfo role = new OneSDKUserInfo();
        role.setRoleId("r1");
        role.setServerId("s1");
        role.setLevel("35");
        role.setVip("4");
        // The role reports reach the channel in order. Only the last three calls are checked,
        // since init, login and float calls come before them.
        api.submitCreateRole(role, completeCallback());
        api.submitEnterServer(role, completeCallback());
        api.submitLevelUp(role, completeCallback());
        idle();
        assertEquals(Arrays.asList("createRole r1", "enterServer s1", "levelUp 35"),
                channel.calls.subList(channel.calls.size() - 3, channel.calls.size()));

        // Spaces this pay from any pay made less than 2.1 s earlier.
        later("pay");
        bridge.onesdkPay(PAY, GameCallbacks.pay(game));
        // The wait ends once the FakeChannel holds a ChannelPay, and the /order form is read only
        // after that.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return channel.pay != null;
            }
        });
        Map<String, String> order = last("/order");
        assertEquals("gem60", order.get("productId"));
        assertEquals("600", order.get("price"));
        // vip and lv come from the role submitted above, 4 and 35, not from the PAY string.
        assertEquals("4", order.get("vip"));
        assertEquals("35", order.get("lv"));
        assertEquals(bridge.onesdkGetToken(), order.get("token"));
        String orderId = OneSDKCoreManager.getInstance().getOrderInfo().getOrderId();
        // The server's order id travels to the channel inside the extra string.
        assertTrue(channel.extraOne.contains(orderId));
        assertEquals("cp-1", channel.order.getCpOrderId());
        // Passes only when the startPayment analytics form's vars contain the order id.
        assertEquals(orderId, event("startPayment").get("vars").contains(orderId) ? orderId : null);

        // Answering the stored ChannelPay is what makes the game hear paySucceed with the order
        // id.
        channel.pay.onCommonChannelPaySucceed();
        idle();
        assertEquals("paySucceed " + orderId, last(game));

        // After the role exits its server, the next order carries vip 0.
        api.submitExitServer(role, completeCallback());
        later("pay");
        // Cleared so the wait below sees the second pay's ChannelPay, not the first one.
        channel.pay = null;
        bridge.onesdkPay(PAY, GameCallbacks.pay(game));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return channel.pay != null;
            }
        });
        assertEquals("0", last("/order").get("vip"));
    }

    @Test
    public void aBadPayAnswersFailureAndAFailedOrderToastsOnce() throws Exception {
        startWithChannel();
        login();
        later("pay");
        // Without productName this pay fails with a null order id and the message below.
        bridge.onesdkPay("{\"productId\":\"gem60\",\"price\":0}", GameCallbacks.pay(game));
        idle();
        assertEquals("payFailed null productId or productName is empty", last(game));

        // Nothing listens on port 1 of localhost, so order creation fails. The host is restored in
        // finally so later tests reach the server again.
        System.setProperty("onesdk.host", "http://127.0.0.1:1");
        try {
            later("pay");
            int toasts = ShadowToast.shownToastCount();
            bridge.onesdkPay(PAY, GameCallbacks.pay(game));
            await(new Callable<Boolean>() {
                public Boolean call() {
                    return last(game).startsWith("payFailed null onOneSDKPayOrderFail");
                }
            });
            // Exactly one toast is shown for the failed order.
            assertEquals(toasts + 1, ShadowToast.shownToastCount());
        } finally {
            System.setProperty("onesdk.host", server.url());
        }
    }

    @Test
    public void commonFunctionsReachTheChannelAndLogoutEndsTheSession() throws Exception {
        FakeChannel channel = startWithChannel();
        login();
        // The certification call reaches the channel as funGetCertificationIntent with
        // forceRealName=true.
        bridge.commonCertificationIntent(true, listener());
        bridge.onesdkCommonCallFunction("funBindPhone", "{\"phone\":\"138\"}", listener());
        // openUserCenter has no fun prefix. It must add nothing after funBindPhone's entry,
        // because the check below looks only at the last two entries.
        bridge.onesdkCommonCallFunction("openUserCenter", "{}", listener());
        idle();
        assertEquals(Arrays.asList("common 0 funGetCertificationIntent {forceRealName=true}",
                "common 0 funBindPhone {phone=138}"), game.subList(game.size() - 2, game.size()));

        later("logout");
        bridge.onesdkLogout(GameCallbacks.logout(game));
        idle();
        assertEquals("logoutSucceed", last(game));
        assertFalse(bridge.onesdkIsHasLogin());
        assertTrue(channel.calls.containsAll(Arrays.asList("logout", "dismissFloat")));

        // A second logout after the session has ended gets no callback at all, only a toast.
        later("logout");
        int answers = game.size();
        bridge.onesdkLogout(GameCallbacks.logout(game));
        idle();
        assertEquals(answers, game.size());
        assertEquals("Please log in first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aChannelInitFailureIsReportedOnce() throws Exception {
        FakeChannel channel = new FakeChannel();
        channel.initFailure = "platform down";
        OneSDKCoreManager.channelBase = channel;
        ShadowLog.clear();
        start();
        // Moves the main looper 4 s forward so delayed init work has run before the game asks to
        // init.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        bridge.onesdkInit(GameCallbacks.init(game));
        idle();
        assertEquals(Arrays.asList("initFailed platform down"), game);
        // Counts the init-failure lines logged under OneSDKBridge; there must be exactly one.
        int reports = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("OneSDKBridge")) {
            reports += item.msg.startsWith("OneUnityPlayerActivity InitFailed") ? 1 : 0;
        }
        assertEquals(1, reports);
    }

    private void start() throws InterruptedException {
        // Activity setup runs onCreate, which starts OneSDK, and the init is spaced from the
        // previous one like any other call.
        later("init");
        Robolectric.buildActivity(OneUnityPlayerActivity.class).setup();
    }

    private FakeChannel startWithChannel() throws Exception {
        FakeChannel channel = new FakeChannel();
        OneSDKCoreManager.channelBase = channel;
        start();
        // Polls isInitialized, idling the looper between tries, because setup can return before
        // OneSDK is initialised.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return OneSDKCoreManager.getInstance().isInitialized();
            }
        });
        return channel;
    }

    private void login() throws Exception {
        later("login");
        bridge.onesdkLogin(GameCallbacks.login(game));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Any login outcome ends the wait, since the succeed, failed and cancelled entries
                // all start with login.
                return last(game).startsWith("login");
            }
        });
    }

    /** Waits out the 2 s (real time) in which OneSDK drops a repeat of the same call. */
    private static void later(String call) throws InterruptedException {
        // Example: last call at 1000 ms and now 1500 ms gives a gap of 500 < 2100, so it sleeps
        // 1600 ms.
        Long last = LAST_CALLS.get(call);
        if (last != null && System.currentTimeMillis() - last < 2100) {
            Thread.sleep(2100 - (System.currentTimeMillis() - last));
        }
        // Records the time after any sleep, so the next call of this kind is measured from now.
        LAST_CALLS.put(call, System.currentTimeMillis());
    }

    private static Map<String, String> last(String path) {
        List<Map<String, String>> forms = server.received(path);
        // The latest form the server received on that path; an empty list makes this throw.
        return forms.get(forms.size() - 1);
    }

    private static String last(List<String> list) {
        // An empty list gives an empty string, so the startsWith checks inside waits work before
        // any answer has arrived.
        return list.isEmpty() ? "" : list.get(list.size() - 1);
    }

    private static Map<String, String> event(String name) throws Exception {
        // Polls the analytics forms up to 100 times at 20 ms each, about 2 s of real time, and
        // returns null if the event never arrives.
        for (int i = 0; i < 100; i++) {
            for (Map<String, String> form : server.received("/analytics")) {
                if (name.equals(form.get("event"))) {
                    return form;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    private IOneSDKAPICallback.ICompleteCallback completeCallback() {
        return new IOneSDKAPICallback.ICompleteCallback() {
            public void onComplete() {
                // Adds complete to the same game list, so completion entries appear among the
                // other answers.
                game.add("complete");
            }
        };
    }

    private IOneSDKListener listener() {
        return new IOneSDKListener() {
            public void onOneSDKListenerCallBack(int code, String message) {
                // Records the code and message, giving entries such as common 0 funBindPhone
                // {phone=138}.
                game.add("common " + code + " " + message);
            }
        };
    }
}

/*
 * Runs the simulator-login path with simulator login switched on. The page from loginForGame
 * requests a QR image, and the test reads the encoded content from the stub server's request log.
 * It then confirms that code through ThemeApi calls made as a separately logged-in phone account,
 * and waits for the polling page to log that account in.
 */
package com.evdavan.sdk.ui.login;

import static com.evdavan.PlatformFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.api.ThemeApi;
import com.evdavan.sdk.bean.Account;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.evdavan.EvdavanServer;

/**
 * QR-code login (the game's simulator login): the login page shows a code, a phone logged in to
 * the account scans and confirms it, and the polling page logs that account in.
 */
@RunWith(RobolectricTestRunner.class)
public class QrCodeLoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    /** The setting is process-wide: later tests log in on the usual pages. */
    @After
    public void simulatorLoginOff() {
        EvdavanPlatform.getInstance().setSimulatorLogin(RuntimeEnvironment.getApplication(), false);
    }

    @Test
    public void aCodeConfirmedOnThePhoneLogsItsAccountIn() throws Exception {
        final Activity game = PlatformFixture.startGameLoggedOut();
        EvdavanPlatform.getInstance().setSimulatorLogin(game, true);
        EvdavanPlatform.getInstance().loginForGame(game);
        final FragmentActivity page = Robolectric.buildActivity(ActivityStartAccount.class, PlatformFixture.nextStarted()).setup().get();
        final String[] shown = new String[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The page's request to the QR image endpoint carries the code in its content
                // field; the first such request is taken as the code on screen.
                List<Map<String, String>> images = PlatformFixture.server.received("/qr/getUrlQrcode");
                shown[0] = images.isEmpty() ? null : images.get(0).get("content");
                return shown[0] != null;
            }
        });
        String code = shown[0];

        // the phone, logged in to the account, scans the code and confirms the login
        EvdavanServer.User user = PlatformFixture.server.addUser("13500000001", "pass-q");
        // Builds the phone's account from JSON, so only userId and a freshly issued token are set.
        Account phone = new Gson().fromJson("{\"userId\":" + user.userId + ",\"token\":\""
                + PlatformFixture.server.issueToken(user.userId) + "\"}", Account.class);
        // A result code of 0 counts as success. The scan check comes first and the confirmation
        // second, each against the same code.
        assertEquals(0, new ThemeApi(page).checkQrCode(phone, code).getCode());
        assertEquals(0, new ThemeApi(page).confirmPcLogin(phone, code).getCode());

        await(new Callable<Boolean>() {
            public Boolean call() {
                // Each poll advances the main looper three seconds so the page's timed checks of
                // the code run. The login counts as done only once an account is set and the page
                // is finishing.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
                Account account = CorePlatform.getInstance().getAccount(game);
                return account != null && page.isFinishing();
            }
        });
        assertEquals(user.userId, CorePlatform.getInstance().getAccount(game).getUserId());
        // The account's token must be one the stub issued for this user.
        assertTrue(PlatformFixture.server.tokensOf(user.userId).contains(CorePlatform.getInstance().getAccount(game).getToken()));
    }
}

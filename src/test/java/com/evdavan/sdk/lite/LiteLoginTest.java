/*
 * Drives the headless login API against the fixture's local platform server: a password login, an
 * SMS-code login, a token login with a saved account, then a nick-name change. Each callback
 * appends a string to events, and the helpers poll that list through PlatformFixture.await until
 * the expected entry or any new entry appears. Results are checked from both sides: the platform's
 * current account and what the server recorded or holds for the user.
 */
package com.evdavan.sdk.lite;

import static com.evdavan.PlatformFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.EvdavanPlatformLite;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.common.CaptchaType;
import com.evdavan.sdk.lite.params.AuthCodeLoginParams;
import com.evdavan.sdk.lite.params.PasswordLoginParams;
import com.evdavan.sdk.lite.params.TokenLoginParams;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.evdavan.EvdavanServer;

/**
 * The headless login API as a game without the platform's screens uses it: password, SMS code and token logins,
 * the account history and the nick name.
 */
@RunWith(RobolectricTestRunner.class)
public class LiteLoginTest {
    private final EvdavanPlatformLite lite = EvdavanPlatformLite.getInstance();
    /**
     * Callback strings in arrival order, such as "state 1", "sent" and "nick 0"; the helpers wait
     * on it.
     */
    private final List<String> events = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    @Test
    public void passwordCodeAndTokenLoginsThenTheNick() throws Exception {
        EvdavanServer server = PlatformFixture.server;
        // Two users so the SMS login can be told apart from the password login by user id.
        EvdavanServer.User user = server.addUser("13900000001", "secret1");
        EvdavanServer.User other = server.addUser("13900000002", "secret2");
        Activity game = PlatformFixture.startGame();
        // Logging out first means every login below starts with no current account.
        EvdavanPlatform.getInstance().logoutAccount(game);

        login(game, new PasswordLoginParams("13900000001", "secret1"));
        Account first = EvdavanPlatform.getInstance().getCurrentAccount(game);
        assertEquals(user.userId, first.getUserId());
        // The account's token is the first one the server issued for this user.
        assertEquals(server.tokensOf(user.userId).get(0), first.getToken());

        lite.sendAuthCode(game, "1", "13900000002", CaptchaType.SMS, new OnSendCaptchaStateListener() {
            public void onSuccess() {
                events.add("sent");
            }

            public void onFail(int code, String message) {
                events.add("not sent " + code);
            }
        });
        // The code is read from the server only after the send is confirmed.
        awaitEvent("sent");
        login(game, new AuthCodeLoginParams("1", "13900000002", server.lastCode("13900000002")));
        assertEquals(other.userId, EvdavanPlatform.getInstance().getCurrentAccount(game).getUserId());
        // Both logins are kept, so the history holds two accounts.
        assertEquals(2, lite.getAccountHistory(game).size());

        login(game, new TokenLoginParams(first));
        assertEquals(first.getUserId(), EvdavanPlatform.getInstance().getCurrentAccount(game).getUserId());
        // The token login is checked by the last validate request the server received, which must
        // carry the first account's token.
        Map<String, String> validate = last(server.received("/openApi/sdkValidate"));
        assertEquals(first.getToken(), validate.get("token"));

        lite.updateNickName(game, "Neo99", false, new EvdavanPlatform.OnAccountInfoUpdateListener() {
            public void onComplete(int result) {
                events.add("nick " + result);
            }
        });
        // The listener is expected to report 0 for the change.
        awaitEvent("nick 0");
        assertEquals("Neo99", server.user(first.getUserId()).nick);
        // The new nick is expected both on the server and in the local current account.
        assertEquals("Neo99", EvdavanPlatform.getInstance().getCurrentAccount(game).getNick());
    }

    /**
     * Notes the event count, starts the login, waits for any new event, then requires "state 1"
     * among the new ones.
     */
    private void login(Activity game, com.evdavan.sdk.lite.params.LoginParams params) throws Exception {
        final int before = events.size();
        lite.login(game, new EvdavanLoginActionLite(params, true, new OnLiteLoginStateListener() {
            public void onLoginStateChanged(int code) {
                events.add("state " + code);
            }
        }));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.size() > before;
            }
        });
        // The whole events list is the failure message, so a failed login shows which state codes
        // arrived.
        assertTrue(events.toString(), events.subList(before, events.size()).contains("state 1"));
    }

    private void awaitEvent(final String event) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return events.contains(event);
            }
        });
    }

    /**
     * Returns the final element; an empty list makes get throw.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }
}

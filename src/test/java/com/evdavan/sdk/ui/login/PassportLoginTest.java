package com.evdavan.sdk.ui.login;

import static com.evdavan.PlatformFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.evdavan.PlatformFixture;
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

import java.util.concurrent.Callable;

import stubs.evdavan.EvdavanServer;

/**
 * The passport login way: the passport checks the account and password (a wrong one is
 * reported), then the platform logs the account in and the login screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class PassportLoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    @Test
    public void passportAccountLogsIn() throws Exception {
        ReflectionHelpers.setStaticField(AccountDbManager.class, "instance", null);
        CorePlatform.getInstance().setAccount(null);
        Activity game = PlatformFixture.startGame();
        EvdavanServer.User user = PlatformFixture.server.addUser("wm_player", "pass-w");

        ActivityLogin.start(game, NativeAccountLoginFragment.class, (short) 93, true, false, false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final FragmentActivity page = Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
        type(page, "lib_account", "wm_player");
        type(page, "lib_password", "wrong");
        page.findViewById(id(page, "lib_login_button")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "wrong account or password".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        type(page, "lib_password", "pass-w");
        page.findViewById(id(page, "lib_login_button")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return page.isFinishing();
            }
        });
        Account account = CorePlatform.getInstance().getAccount(game);
        assertEquals(user.userId, account.getUserId());
        assertTrue(PlatformFixture.server.tokensOf(user.userId).contains(account.getToken()));
    }

    private static void type(Activity activity, String name, String text) {
        ((TextView) activity.findViewById(id(activity, name))).setText(text);
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}

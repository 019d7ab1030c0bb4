package com.evdavan.sdk.ui.setting;

import static com.evdavan.PlatformFixture.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubs.evdavan.EvdavanServer;

/**
 * The person centre as the game opens it: account settings show the user, and a new nickname reaches the server and
 * the current account.
 */
@RunWith(RobolectricTestRunner.class)
public class PersonCentreTest {
    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    @Test
    public void theNicknameIsShownAndChanged() throws Exception {
        Activity game = PlatformFixture.startGame();
        final EvdavanServer.User me = PlatformFixture.login("me");

        EvdavanPlatform.getInstance().startAccountManage(game);
        PlatformFixture.idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        final Activity centre = Robolectric.buildActivity(ActivityPersonCenter.class, intent).setup().get();
        await(new Callable<Boolean>() {
            public Boolean call() {
                TextView nick = (TextView) centre.findViewById(id(centre, "lib_nickname"));
                return me.nick.equals(nick.getText().toString());
            }
        });

        centre.findViewById(id(centre, "lib_rl_nickname")).performClick();
        PlatformFixture.idle();
        ((EditText) centre.findViewById(id(centre, "lib_nick"))).setText("Traveller");
        centre.findViewById(id(centre, "lib_confirm")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "Traveller".equals(me.nick);
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "Traveller".equals(CorePlatform.getMainHandler().getAccount(centre).getNick());
            }
        });
    }

    @Test
    public void aPhoneIsBoundWithTheCodeSentToIt() throws Exception {
        Activity game = PlatformFixture.startGame();
        final EvdavanServer.User me = PlatformFixture.server.addUser("mail" + System.nanoTime() % 100000 + "@mail.test", "secret1");
        com.evdavan.sdk.CorePlatform.getMainHandler().setAccount(new com.google.gson.Gson().fromJson("{\"userId\":"
                + me.userId + ",\"token\":\"" + PlatformFixture.server.issueToken(me.userId)
                + "\",\"platform\":0,\"isCurrentLoginAccount\":1,\"email\":\"" + me.email + "\"}",
                com.evdavan.sdk.bean.Account.class));

        EvdavanPlatform.getInstance().startAccountManage(game);
        PlatformFixture.idle();
        final Activity centre = Robolectric.buildActivity(ActivityPersonCenter.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
        PlatformFixture.idle();
        PlatformFixture.passDoubleTapGuard();
        centre.findViewById(id(centre, "lib_rl_phone_number")).performClick();
        PlatformFixture.idle();
        final String phone = "139" + (10000000 + System.nanoTime() % 90000000);
        ((EditText) centre.findViewById(id(centre, "lib_bind_account"))).setText(phone);
        centre.findViewById(id(centre, "lib_confirm")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return PlatformFixture.server.lastCode(phone) != null && centre.findViewById(id(centre, "lib_auth_code_view")) != null;
            }
        });
        android.view.ViewGroup codeView = (android.view.ViewGroup) centre.findViewById(id(centre, "lib_auth_code_view"));
        for (int i = 0; i < codeView.getChildCount(); i++) {
            if (codeView.getChildAt(i) instanceof EditText) {
                ((EditText) codeView.getChildAt(i)).setText(PlatformFixture.server.lastCode(phone));
            }
        }
        await(new Callable<Boolean>() {
            public Boolean call() {
                return phone.equals(me.phone) && centre.findViewById(id(centre, "lib_cancel_bind_value")) != null;
            }
        });
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}

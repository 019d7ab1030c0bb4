/*
 * Walks an email login from the game's login call to a reset password. The start page's
 * other-login buttons are scanned for the one tagged 0, which opens ActivityLogin. A wrong
 * password must bring a toast. The forgotten-password flow then sends a code that the server
 * fixture records, the code boxes are filled to reach ResetPasswordFragment, and the new password
 * is confirmed. Each screen is taken from the fixture's started activity, so the steps only work
 * in this order.
 */
package com.evdavan.sdk.ui.login;

import static com.evdavan.PlatformFixture.await;
import static com.evdavan.PlatformFixture.startedActivity;
import static com.evdavan.PlatformFixture.top;
import static com.evdavan.PlatformFixture.view;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubs.evdavan.EvdavanServer;

/**
 * Email login: a wrong password is reported; the forgotten password is found by a code sent to
 * the email, and the new password logs the account in.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    @Test
    public void aForgottenPasswordIsResetByEmailAndLogsIn() throws Exception {
        Activity game = PlatformFixture.startGameLoggedOut();
        EvdavanServer.User user = PlatformFixture.server.addUser("neo@mail.test", "old-pass1");
        EvdavanPlatform.getInstance().loginForGame(game);
        FragmentActivity start = startedActivity(ActivityStartAccount.class);
        ((CheckBox) view(start, "lib_cb_user_protocol")).setChecked(true);
        // Checks buttons lib_other_login_1 to lib_other_login_5 and clicks only those whose tag
        // equals Integer 0. Because equals is called on the Integer, a null or non-Integer tag
        // never matches.
        for (int i = 1; i <= 5; i++) {
            if (Integer.valueOf(0).equals(view(start, "lib_other_login_" + i).getTag())) {
                view(start, "lib_other_login_" + i).performClick();
            }
        }

        final FragmentActivity page = startedActivity(ActivityLogin.class);
        ((TextView) view(page, "lib_email")).setText("neo@mail.test");
        ((TextView) view(page, "lib_password")).setText("wrong-pass");
        view(page, "lib_login_button").performClick();
        // await polls until the toast with this text appears, since the login reply does not
        // arrive at once.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "wrong account or password".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        view(page, "lib_forget_password").performClick();
        ((TextView) view(page, "lib_account")).setText("neo@mail.test");
        view(page, "lib_confirm").performClick();
        final FragmentActivity code = startedActivity(ActivityAuthCode.class);
        ViewGroup boxes = (ViewGroup) view(code, "lib_auth_code_view");
        // Every EditText child of the code view gets the full code the server last sent to this
        // email, and other children are skipped.
        for (int i = 0; i < boxes.getChildCount(); i++) {
            if (boxes.getChildAt(i) instanceof EditText) {
                ((EditText) boxes.getChildAt(i)).setText(PlatformFixture.server.lastCode("neo@mail.test"));
            }
        }
        // Entering the code alone moves this activity on to ResetPasswordFragment, with no extra
        // tap.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return top(code) instanceof ResetPasswordFragment;
            }
        });
        ((TextView) view(code, "lib_password")).setText("new-pass1");
        view(code, "lib_confirm").performClick();
        // The activity finishing marks the reset as done. After that, both the server's stored
        // password and the current account are checked.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return code.isFinishing();
            }
        });
        assertEquals("new-pass1", user.password);
        assertEquals(user.userId, CorePlatform.getInstance().getAccount(game).getUserId());
    }
}

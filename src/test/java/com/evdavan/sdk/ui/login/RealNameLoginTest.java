/*
 * Follows a phone-and-password login for a user the stub marks as needing real-name verification,
 * through the phone page, the password page and the ActivityRealName form. It checks how the
 * password page sits over the phone page. It then checks that a refused ID number leaves the
 * listener silent and the form open, and that an accepted one reports a result, clears the server
 * flag and finishes both pages. Native graphics mode gives views real positions for
 * getLocationOnScreen.
 */
package com.evdavan.sdk.ui.login;

import static com.evdavan.PlatformFixture.await;
import static com.evdavan.PlatformFixture.startedActivity;
import static com.evdavan.PlatformFixture.top;
import static com.evdavan.PlatformFixture.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.evdavan.EvdavanServer;

/**
 * A login the server holds back for the real name (12102): the real-name form opens, a number the
 * server refuses is reported, an accepted one completes the login and closes the form. Drawn natively, so the pages
 * have their real sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RealNameLoginTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    @Test
    public void theRealNameFormCompletesAHeldBackLogin() throws Exception {
        Activity game = PlatformFixture.startGameLoggedOut();
        EvdavanServer.User user = PlatformFixture.server.addUser("13700000001", "pass-r");
        user.realNameRequired = true;
        // Collects each result code passed to the game's login listener; it stays empty while the
        // login is held back.
        final List<Integer> results = new ArrayList<>();
        EvdavanPlatform.getInstance().loginForGame(game, new EvdavanPlatform.OnLoginListener() {
            public void finishLoginProgress(int resultCode) {
                results.add(resultCode);
            }
        });

        final FragmentActivity page = startedActivity(ActivityStartAccount.class);
        ((TextView) view(page, "lib_account")).setText("13700000001");
        ((CheckBox) view(page, "lib_cb_user_protocol")).setChecked(true);
        // Next on a number the stub knows leads to LocalLoginFragment; await polls the top
        // fragment until it appears.
        view(page, "lib_next").performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return top(page) instanceof LocalLoginFragment;
            }
        });
        // the password page's card covers the phone page's card under it
        View card = ((ViewGroup) ((ViewGroup) top(page).getView()).getChildAt(0)).getChildAt(0);
        // getLocationOnScreen fills each array as x then y; only the y values are compared.
        int[] logo = new int[2];
        int[] password = new int[2];
        page.findViewById(page.getResources().getIdentifier("login_logo", "id", page.getPackageName()))
                .getLocationOnScreen(logo);
        card.getLocationOnScreen(password);
        // Passes when the card's y is at most the logo's y, for example 120 against 200; a larger
        // card y fails with the message given.
        assertTrue("the phone page's logo shows above the password page", password[1] <= logo[1]);
        ((TextView) view(page, "lib_password")).setText("pass-r");
        view(page, "lib_login_button").performClick();

        // The held-back login opens the real-name form as an activity of its own instead of
        // completing.
        FragmentActivity form = startedActivity(ActivityRealName.class);
        ((TextView) view(form, "lib_real_name_input_edit_text")).setText("Zhang San");
        ((TextView) view(form, "lib_ID_number_input_edit_text")).setText("12345");
        view(form, "lib_real_name_authenticate_confirm_button").performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "real name or id number invalid".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // A refused number must not reach the game's listener and must keep the form open for
        // another try.
        assertTrue(results.isEmpty());
        assertFalse(form.isFinishing());

        ((TextView) view(form, "lib_ID_number_input_edit_text")).setText("11010519491231002X");
        view(form, "lib_real_name_authenticate_confirm_button").performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        assertEquals(user.userId, CorePlatform.getInstance().getAccount(game).getUserId());
        assertFalse(user.realNameRequired);
        assertTrue(form.isFinishing());
        // The form and the phone page under it both close once the login completes.
        assertTrue(page.isFinishing());
    }
}

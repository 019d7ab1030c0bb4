/*
 * Logs in an account, marks it inactive on the server, then resumes it so the SDK opens the
 * activation screen in ActivityContainer. A login listener collects result codes. With it the test
 * shows that a wrong code gives only a toast and no result. The code registered with the server
 * ends the login with result 1, activates the user on the server and in the local account, and
 * finishes the page.
 */
package com.evdavan.sdk.ui.login;

import static com.evdavan.PlatformFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.ActivityContainer;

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

/**
 * An account not yet activated for the game: after its login the activation page opens; a wrong
 * code is reported, the right one activates the account and ends the login.
 */
@RunWith(RobolectricTestRunner.class)
public class GameActivateTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    @Test
    public void theActivationCodeEndsTheLogin() throws Exception {
        Activity game = PlatformFixture.startGame();
        EvdavanServer.User user = PlatformFixture.login("newcomer");
        // Flagging the user inactive after login makes the next resume of the account lead to
        // activation.
        user.activeState = false;
        PlatformFixture.server.addActivationCode("ACT-2026");
        // Collects every result code the listener gets, so an empty list means the login has not
        // ended.
        final List<Integer> results = new ArrayList<>();
        CorePlatform.getInstance().setLoginListener(new EvdavanPlatform.OnLoginListener() {
            public void finishLoginProgress(int resultCode) {
                results.add(resultCode);
            }
        });

        // Resuming the current account starts the activation page. Its intent is taken from the
        // shadow application and built into ActivityContainer by hand.
        LoginManager.getInstance().resumeCurrentAccount(game);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final Activity page = Robolectric.buildActivity(ActivityContainer.class, intent).setup().get();
        ((TextView) page.findViewById(id(page, "lib_input_activation_num"))).setText("WRONG");
        page.findViewById(id(page, "lib_submit")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "wrong activation code".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // No result is reported for a wrong code, so the login is still open.
        assertTrue(results.isEmpty());

        ((TextView) page.findViewById(id(page, "lib_input_activation_num"))).setText("ACT-2026");
        page.findViewById(id(page, "lib_submit")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !results.isEmpty();
            }
        });
        // The first result code is 1, and user.activeState is true again on the server.
        assertEquals(Integer.valueOf(1), results.get(0));
        assertTrue(user.activeState);
        assertTrue(CorePlatform.getInstance().getAccount(game).getActiveState());
        // isFinishing is true once finish() has been called, even though Robolectric does not go
        // on to destroy the activity.
        assertTrue(page.isFinishing());
    }

    private static int id(Activity activity, String name) {
        // Resolves a view id by resource name in the activity's package.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}

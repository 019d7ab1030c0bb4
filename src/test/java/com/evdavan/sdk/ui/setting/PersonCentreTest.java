/*
 * Exercises the person-centre screens against the shared fixture server. Each test logs in, or
 * sets an account on the main handler, then opens ActivityPersonCenter from the intent that
 * startAccountHome leaves on the game. It fills views looked up by resource name and uses await
 * until both the server's user record and the platform's queries show the change. Verification
 * codes are read back from the server with lastCode and typed into the code view. Phone numbers
 * and account names take digits from System.nanoTime, so they vary from run to run on the one
 * server kept per class.
 */
package com.evdavan.sdk.ui.setting;

import static com.evdavan.PlatformFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.TextView;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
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

        // Idling runs any posted work before the recorded intent is read.
        EvdavanPlatform.getInstance().startAccountHome(game);
        PlatformFixture.idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        final Activity centre = Robolectric.buildActivity(ActivityPersonCenter.class, intent).setup().get();
        // The nickname label is filled later, so the test waits until it matches the server's nick
        // instead of reading it once.
        await(new Callable<Boolean>() {
            public Boolean call() {
                TextView nick = (TextView) centre.findViewById(id(centre, "lib_nickname"));
                return me.nick.equals(nick.getText().toString());
            }
        });

        // The editor's lib_nick field and lib_confirm button are looked up only after this click
        // and an idle.
        centre.findViewById(id(centre, "lib_rl_nickname")).performClick();
        PlatformFixture.idle();
        ((EditText) centre.findViewById(id(centre, "lib_nick"))).setText("Traveller");
        centre.findViewById(id(centre, "lib_confirm")).performClick();
        // The first wait checks the server record and the second checks the account held by the
        // main handler, so the new name must reach both.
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
        // A mail user with no phone. Its account JSON is assembled by hand with a server-issued
        // token and isCurrentLoginAccount 1, so the client counts it as logged in. The modulo
        // keeps the mail number below 100000.
        final EvdavanServer.User me = PlatformFixture.server.addUser("mail" + System.nanoTime() % 100000 + "@mail.test", "secret1");
        com.evdavan.sdk.CorePlatform.getMainHandler().setAccount(new com.google.gson.Gson().fromJson("{\"userId\":"
                + me.userId + ",\"token\":\"" + PlatformFixture.server.issueToken(me.userId)
                + "\",\"platform\":0,\"isCurrentLoginAccount\":1,\"email\":\"" + me.email + "\"}",
                com.evdavan.sdk.bean.Account.class));

        EvdavanPlatform.getInstance().startAccountHome(game);
        PlatformFixture.idle();
        final Activity centre = Robolectric.buildActivity(ActivityPersonCenter.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
        PlatformFixture.idle();
        PlatformFixture.passDoubleTapGuard();
        centre.findViewById(id(centre, "lib_rl_phone_number")).performClick();
        PlatformFixture.idle();
        // For a non-negative nanoTime, 10000000 plus the remainder modulo 90000000 is an
        // eight-digit number from 10000000 to 99999999; a remainder of 1234 gives 13910001234.
        final String phone = "139" + (10000000 + System.nanoTime() % 90000000);
        ((EditText) centre.findViewById(id(centre, "lib_bind_account"))).setText(phone);
        centre.findViewById(id(centre, "lib_confirm")).performClick();
        // Confirming asks the server to send a code, so the test waits until the server has issued
        // it and the code entry view is on screen.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return PlatformFixture.server.lastCode(phone) != null && centre.findViewById(id(centre, "lib_auth_code_view")) != null;
            }
        });
        android.view.ViewGroup codeView = (android.view.ViewGroup) centre.findViewById(id(centre, "lib_auth_code_view"));
        // Every EditText child of the code view receives the whole code string.
        for (int i = 0; i < codeView.getChildCount(); i++) {
            if (codeView.getChildAt(i) instanceof EditText) {
                ((EditText) codeView.getChildAt(i)).setText(PlatformFixture.server.lastCode(phone));
            }
        }
        // Success must show both on the server user's phone and on the centre, which then contains
        // the lib_cancel_bind_value view.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return phone.equals(me.phone) && centre.findViewById(id(centre, "lib_cancel_bind_value")) != null;
            }
        });
    }

    @Test
    public void anEmailIsBoundWithTheCodeSentToIt() throws Exception {
        final EvdavanServer.User me = PlatformFixture.login("mail");
        final Activity centre = openCentre();
        centre.findViewById(id(centre, "lib_rl_email")).performClick();
        PlatformFixture.idle();
        // The address is built from the user id, so each logged-in user gets its own address.
        final String email = "e" + me.userId + "@mail.test";
        ((EditText) centre.findViewById(id(centre, "lib_bind_account"))).setText(email);
        centre.findViewById(id(centre, "lib_confirm")).performClick();
        enterCode(centre, email);
        await(new Callable<Boolean>() {
            public Boolean call() {
                // isHasBindEmail reads the client's account, so the client side is checked as well
                // as the server record.
                return email.equals(me.email) && EvdavanPlatform.getInstance().isHasBindEmail(centre);
            }
        });
    }

    @Test
    public void aPhoneOfAnotherAccountIsBoundAsContactInfo() throws Exception {
        // A separate user already owns this number, and the logged-in user's phone is cleared so
        // the bind starts with no phone.
        final String phone = "137" + (10000000 + System.nanoTime() % 90000000);
        PlatformFixture.server.addUser(phone, "secret1");
        final EvdavanServer.User me = PlatformFixture.login("contact");
        me.phone = null;
        final Activity centre = openCentre();
        centre.findViewById(id(centre, "lib_rl_phone_number")).performClick();
        PlatformFixture.idle();
        ((EditText) centre.findViewById(id(centre, "lib_bind_account"))).setText(phone);
        centre.findViewById(id(centre, "lib_confirm")).performClick();
        enterCode(centre, phone);
        // Because the number belongs to another account, a dialog follows the code; its
        // positiveButton is looked up by an id resource of the centre's package.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                        && ShadowDialog.getLatestDialog().findViewById(id(centre, "positiveButton")) != null;
            }
        });
        ShadowDialog.getLatestDialog().findViewById(id(centre, "positiveButton")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // After confirming, the number is stored only as contact info: the server user's
                // phone stays null while the client still reports a bound cellphone.
                return phone.equals(me.contactInfo) && me.phone == null
                        && EvdavanPlatform.getInstance().isHasBindCellphone(centre);
            }
        });
    }

    @Test
    public void thePasswordIsChangedWithACodeToTheBoundPhone() throws Exception {
        PlatformFixture.startGame();
        final String phone = "136" + (10000000 + System.nanoTime() % 90000000);
        final EvdavanServer.User me = PlatformFixture.server.addUser(phone, "secret1");
        // The hand-built account carries the phone and hasPwd true, and the code for the password
        // change is read back for that phone.
        CorePlatform.getMainHandler().setAccount(new Gson().fromJson("{\"userId\":" + me.userId + ",\"token\":\""
                + PlatformFixture.server.issueToken(me.userId) + "\",\"platform\":0,\"isCurrentLoginAccount\":1,\"phone\":\""
                + phone + "\",\"hasPwd\":true}", Account.class));
        Activity centre = openCentre();
        centre.findViewById(id(centre, "lib_rl_modify_pwd")).performClick();
        // The password row starts a new activity, which started builds from the next recorded
        // intent.
        final Activity code = started();
        enterCode(code, phone);
        await(new Callable<Boolean>() {
            public Boolean call() {
                return code.findViewById(id(code, "lib_password")) != null;
            }
        });
        ((TextView) code.findViewById(id(code, "lib_password"))).setText("new-pass2");
        // Success means the new password reached the server's user record.
        code.findViewById(id(code, "lib_confirm")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "new-pass2".equals(me.password);
            }
        });
    }

    @Test
    public void aPassportIsBoundByItsAccountAndPassword() throws Exception {
        // A second user acts as the passport; its name varies with nanoTime modulo 1000000.
        final EvdavanServer.User passport = PlatformFixture.server.addUser("wm" + System.nanoTime() % 1000000, "wm-pass");
        final EvdavanServer.User me = PlatformFixture.login("pass");
        final Activity centre = openCentre();
        centre.findViewById(id(centre, "lib_rl_tortatix_pass")).performClick();
        PlatformFixture.idle();
        ((EditText) centre.findViewById(id(centre, "lib_passport_account"))).setText(passport.userName);
        ((EditText) centre.findViewById(id(centre, "lib_passport_password"))).setText("wm-pass");
        // The bind is sent with the passport's user name and password, and the test waits until
        // the logged-in user's passport field holds that name.
        centre.findViewById(id(centre, "lib_passport_bind")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return passport.userName.equals(me.passport);
            }
        });
    }

    @Test
    public void theBoundPhoneIsVerifiedWithACode() throws Exception {
        Activity game = PlatformFixture.startGame();
        final String phone = "135" + (10000000 + System.nanoTime() % 90000000);
        EvdavanServer.User me = PlatformFixture.server.addUser(phone, "secret1");
        CorePlatform.getMainHandler().setAccount(new Gson().fromJson("{\"userId\":" + me.userId + ",\"token\":\""
                + PlatformFixture.server.issueToken(me.userId) + "\",\"platform\":0,\"isCurrentLoginAccount\":1,\"phone\":\""
                + phone + "\"}", Account.class));
        final List<Integer> results = new ArrayList<>();
        // The verification result comes back as a local broadcast; each received extra is
        // recorded, with -1 when the extra is missing.
        LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getIntExtra("bind_or_verify_phone", -1));
            }
        }, new IntentFilter("evdavan.intent.action.BIND_OR_VERIFY_PHONE"));

        EvdavanPlatform.getInstance().verifyPhoneState(game);
        Activity page = started();
        enterCode(page, phone);
        // The test waits until the value 2 arrives after the correct code.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return results.contains(2);
            }
        });
    }

    /** The game's queries of the account: what the server holds once the person centre refreshed it, none after logout. */
    @Test
    public void theAccountQueriesFollowTheLoginAndLogout() throws Exception {
        final EvdavanServer.User me = PlatformFixture.login("query");
        // Identity fields are set on the server user before the centre opens, so its refresh can
        // pick them up.
        me.realName = "Li Lei";
        me.idNumber = "110101199003070011";
        final EvdavanPlatform platform = EvdavanPlatform.getInstance();
        final Activity centre = openCentre();
        // The identification query turns true only once the centre has refreshed the account, so
        // it is awaited before the other queries are checked.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return platform.isHasIdentification(centre);
            }
        });
        // Login status is 1 while logged in.
        assertEquals(1, platform.getLoginStatus(centre));
        assertEquals(me.userId, platform.getCurrentAccount(centre).getUserId());
        assertTrue(platform.isHasBindCellphone(centre));
        assertFalse(platform.isHasBindEmail(centre));

        // After logoutAccount the status is 0, the account is null and the bind and identification
        // queries read false.
        platform.logoutAccount(centre);
        assertEquals(0, platform.getLoginStatus(centre));
        assertNull(platform.getCurrentAccount(centre));
        assertFalse(platform.isHasBindCellphone(centre));
        assertFalse(platform.isHasIdentification(centre));
    }

    /**
     * Starts a fresh game, requests the account home and builds ActivityPersonCenter from the
     * recorded intent, idling before and after so queued main-looper work has run. Every caller
     * sets or logs in an account before calling it.
     */
    private static Activity openCentre() throws Exception {
        Activity game = PlatformFixture.startGame();
        EvdavanPlatform.getInstance().startAccountHome(game);
        PlatformFixture.idle();
        Activity centre = Robolectric.buildActivity(ActivityPersonCenter.class, shadowOf(game).getNextStartedActivity())
                .setup().get();
        PlatformFixture.idle();
        PlatformFixture.passDoubleTapGuard();
        return centre;
    }

    /**
     * Builds whichever activity the next recorded intent names, taking its class from the intent's
     * component.
     */
    private static Activity started() throws Exception {
        Intent next = PlatformFixture.nextStarted();
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    /**
     * Waits until the server has issued a code for the target and the code view exists, then types
     * the whole code into every EditText child. The email, contact-info, password and verify tests
     * share it.
     */
    private static void enterCode(final Activity activity, final String target) throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return PlatformFixture.server.lastCode(target) != null && activity.findViewById(id(activity, "lib_auth_code_view")) != null;
            }
        });
        android.view.ViewGroup codeView = (android.view.ViewGroup) activity.findViewById(id(activity, "lib_auth_code_view"));
        for (int i = 0; i < codeView.getChildCount(); i++) {
            if (codeView.getChildAt(i) instanceof EditText) {
                ((EditText) codeView.getChildAt(i)).setText(PlatformFixture.server.lastCode(target));
            }
        }
    }

    /**
     * Resolves a view id by resource name; an unknown name gives 0.
     */
    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}

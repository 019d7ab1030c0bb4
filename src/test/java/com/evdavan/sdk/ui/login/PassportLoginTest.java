/*
 * Drives the native account-and-password page against the stub passport server. It checks that a
 * wrong password is reported by a toast, that the right one logs the account in with a token the
 * server issued, and that a user flagged for captcha must first pass the slider captcha dialog.
 * Each test opens ActivityLogin from the intent that ActivityLogin.start queues, fills fields by
 * resource name through type and id, and polls with await until the page finishes.
 */
package com.evdavan.sdk.ui.login;

import static com.evdavan.PlatformFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;
import android.widget.TextView;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.jsbridge.SliderCaptchaCallNative;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

import stubs.evdavan.EvdavanServer;

/**
 * The passport login way: the passport checks the account and password (a wrong one is
 * reported), after the slider captcha when it asks for one; then the platform logs the account
 * in and the login screen closes.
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
        Activity game = PlatformFixture.startGameLoggedOut();
        EvdavanServer.User user = PlatformFixture.server.addUser("wm_player", "pass-w");

        // Queues the start intent on the application, which the next line reads back to build the
        // page.
        ActivityLogin.start(game, NativeAccountLoginFragment.class, (short) 93, true, false, false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final FragmentActivity page = Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
        type(page, "lib_account", "wm_player");
        type(page, "lib_password", "wrong");
        page.findViewById(id(page, "lib_login_button")).performClick();
        // Waits until the rejection is reported as exactly this toast text before the second
        // attempt.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return "wrong account or password".equals(ShadowToast.getTextOfLatestToast());
            }
        });

        // Lets two seconds of main-looper time pass, so timed work started by the failed attempt
        // has run before the second click.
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
        // The account's token must be one the stub issued for this user, not just any non-empty
        // value.
        assertTrue(PlatformFixture.server.tokensOf(user.userId).contains(account.getToken()));
    }

    @Test
    public void theSliderCaptchaComesBeforeThePassword() throws Exception {
        Activity game = PlatformFixture.startGameLoggedOut();
        EvdavanServer.User user = PlatformFixture.server.addUser("wm_slider", "pass-s");
        // With this flag set, the passport asks for the slider captcha before it settles the
        // password.
        user.captchaRequired = true;

        ActivityLogin.start(game, NativeAccountLoginFragment.class, (short) 93, true, false, false);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        final FragmentActivity page = Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
        type(page, "lib_account", "wm_slider");
        type(page, "lib_password", "pass-s");
        page.findViewById(id(page, "lib_login_button")).performClick();
        // A one-element array lets the anonymous Callable hand the found dialog back out.
        final android.app.DialogFragment[] dialog = new android.app.DialogFragment[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The dialog is a framework DialogFragment, so it is looked up through
                // getFragmentManager rather than the support manager.
                dialog[0] = (android.app.DialogFragment) page.getFragmentManager().findFragmentByTag("slider_captcha_dialog");
                return dialog[0] != null;
            }
        });

        // what the captcha page does: asks for its init data, then, slid, has the slide checked
        WebView web = (WebView) dialog[0].getView().findViewById(id(page, "lib_hybridwebview"));
        SliderCaptchaCallNative bridge = (SliderCaptchaCallNative) shadowOf(web).getJavascriptInterface("sliderCaptcha");
        // The page's first message asks for its init data. The native side answers by evaluating
        // javascript:cb1(...) with a JSON argument in the web view.
        bridge.postMessage("{\"type\":\"getInitData\",\"callbackId\":\"cb1\"}");
        PlatformFixture.idle();
        String init = shadowOf(web).getLastEvaluatedJavascript();
        // Takes the text between the first '(' and the last ')' of that call, so
        // javascript:cb1({"data":{...}}) yields {"data":{...}}, and reads data.captchaId from it.
        String captchaId = new JSONObject(init.substring(init.indexOf('(') + 1, init.lastIndexOf(')')))
                .getJSONObject("data").getString("captchaId");
        assertTrue(init, init.startsWith("javascript:cb1("));
        // Posts the captcha id straight to the stub's verify endpoint, as the captcha page would
        // after a slide. The \A delimiter matches only at the start of input, so next() returns
        // the whole body.
        HttpURLConnection verify = (HttpURLConnection) new URL(PlatformFixture.server.url() + "/captcha/verify").openConnection();
        verify.setDoOutput(true);
        verify.getOutputStream().write(("captchaId=" + captchaId).getBytes("UTF-8"));
        JSONObject pass = new JSONObject(new java.util.Scanner(verify.getInputStream(), "UTF-8").useDelimiter("\\A").next())
                .getJSONObject("data");
        // The verify result's data goes back through the bridge unchanged as the verifyFinish
        // params, which lets the held login continue.
        bridge.postMessage("{\"type\":\"verifyFinish\",\"params\":" + pass + "}");

        await(new Callable<Boolean>() {
            public Boolean call() {
                return page.isFinishing();
            }
        });
        assertEquals(user.userId, CorePlatform.getInstance().getAccount(game).getUserId());
        java.util.List<java.util.Map<String, String>> logins = PlatformFixture.server.received("/sso/api/login");
        // The last login request's randimg field must be the ticket and randStr joined by a
        // semicolon; ticket T and randStr R give T;R.
        assertEquals(pass.getString("ticket") + ";" + pass.getString("randStr"),
                logins.get(logins.size() - 1).get("randimg"));
    }

    private static void type(Activity activity, String name, String text) {
        ((TextView) activity.findViewById(id(activity, name))).setText(text);
    }

    /**
     * Resolves a view id by resource name in the app's own package; getIdentifier returns 0 for an
     * unknown name.
     */
    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}

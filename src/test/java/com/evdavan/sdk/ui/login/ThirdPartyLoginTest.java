/*
 * Exercises three login paths from the phone login page. The QQ icon goes through QQ's
 * AuthActivity, whose result is handed back to the page. The WeChat icon is followed by a WeChat
 * response delivered to WXEntryActivity. China Mobile's one-click login goes through
 * LoginAuthActivity. openLoginPage runs before each test, resetting the cached account state and
 * the config flag, opening the page and ticking the user-protocol box. Each test waits for the
 * page to finish, then checks the account the platform holds and, for QQ and WeChat, what the stub
 * server received.
 */
package com.evdavan.sdk.ui.login;

import static com.evdavan.PlatformFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.brimemex.lingxiao.wxapi.WXEntryActivity;
import com.cmic.sso.sdk.view.LoginAuthActivity;
import com.evdavan.PlatformFixture;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.manager.LoginManager;
import com.evdavan.sdk.ui.setting.task.SettingConfigManager;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tauth.AuthActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.evdavan.EvdavanServer;

/**
 * Third-party sign-in from the login page's other-login icons (QQ through its stand-in's sign-in
 * page, WeChat's answer through WXEntryActivity) and China Mobile's one-click login: each ends in
 * the platform's login of the account the server keeps for that identity.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {
    /**
     * Set anew by openLoginPage before each test and used by awaitLogin and the view helpers.
     */
    private Activity game;
    private FragmentActivity page;

    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    /** The game asks for a login; the server's config comes with the third-party app ids. */
    @Before
    public void openLoginPage() throws Exception {
        ReflectionHelpers.setStaticField(AccountDbManager.class, "instance", null);
        CorePlatform.getInstance().setAccount(null);
        // Reset so the page loads the config, with its third-party app ids, again.
        ReflectionHelpers.setField(SettingConfigManager.getInstance(), "configLoaded", false);
        game = PlatformFixture.startGame();
        EvdavanPlatform.getInstance().loginForGame(game);
        page = Robolectric.buildActivity(ActivityStartAccount.class, PlatformFixture.nextStarted()).setup().get();
        ((CheckBox) view("lib_cb_user_protocol")).setChecked(true);
    }

    @Test
    public void qqSignInLogsInTheQqAccount() throws Exception {
        // Login type 1 is the QQ icon's tag.
        tapLoginWay(1);
        // The QQ icon starts AuthActivity for a result. Running that activity and passing its
        // result code and intent back to the page plays QQ's part.
        ShadowActivity.IntentForResult request = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(AuthActivity.class.getName(), request.intent.getComponent().getClassName());
        Activity qq = Robolectric.buildActivity(AuthActivity.class, request.intent).setup().get();
        shadowOf(page).receiveResult(request.intent, shadowOf(qq).getResultCode(), shadowOf(qq).getResultIntent());

        Account account = awaitLogin();
        // The account's platform equals the login type used, 1 for QQ.
        assertEquals(1, account.getPlatform());
        // The QQ login request must carry an access token.
        assertNotNull(last(PlatformFixture.server.received("/openApi/third/qqNativeLogin")).get("accessToken"));
    }

    @Test
    public void weixinAnswerLogsInTheWeixinAccount() throws Exception {
        tapLoginWay(13);
        // No WeChat app here: the SDK says so; its answer is what WeChat would hand the app.
        assertEquals(page.getString(id("lib_not_install_webchat", "string")), ShadowToast.getTextOfLatestToast());
        // The response carries only the code; toBundle writes its fields into extras that the
        // answer intent carries.
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = "wx-code-1";
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        // The remaining extras are message fields of the answer intent; the content, SDK version
        // and package given here are the same values passed to the checksum call.
        Intent answer = new Intent(page, WXEntryActivity.class).putExtras(extras)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_wxapi_command_type", 1)
                .putExtra("_mmessage_content", "weixin://sendresp")
                .putExtra("_mmessage_sdkVersion", 1)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a("weixin://sendresp", 1, "com.tencent.mm"));
        // Creating and running the entry activity delivers the answer, after which the platform
        // sends the code to its WeChat login endpoint.
        Robolectric.buildActivity(WXEntryActivity.class, answer).setup();

        Account account = awaitLogin();
        assertEquals(13, account.getPlatform());
        // The code in the last WeChat login request must be the one put in the response.
        assertEquals("wx-code-1", last(PlatformFixture.server.received("/openApi/third/weixinNativeLogin")).get("weixinCode"));
    }

    @Test
    public void oneClickLogsInTheSimsPhone() throws Exception {
        EvdavanServer.User user = PlatformFixture.server.addUser("13800000009", "pass-o");
        // Phone-state permission is granted so the SIM's operator and number can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) page.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("46000");
        // The line number is the one just added as a user, which the final assertion expects to
        // come back as the logged-in account.
        shadowOf(tm).setLine1Number("13800000009");
        // Starts one-click login directly on the page rather than through an icon.
        LoginManager.getInstance().oneKeyLogin(page, true, 1);

        Intent next = null;
        // Idles and reads started intents up to 100 times, passing over any that are not
        // LoginAuthActivity. Each getNextStartedActivity call consumes one intent, so after 100
        // rounds next may still be null or another activity.
        for (int i = 0; i < 100 && (next == null || !LoginAuthActivity.class.getName().equals(next.getComponent().getClassName())); i++) {
            PlatformFixture.idle();
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // The first CheckBox in the auth page's view tree is ticked before the view with id 0x4444
        // is clicked.
        Activity auth = Robolectric.buildActivity(LoginAuthActivity.class, next).setup().get();
        ((CheckBox) find((ViewGroup) auth.getWindow().getDecorView(), CheckBox.class)).setChecked(true);
        auth.findViewById(0x4444).performClick();

        assertEquals(user.userId, awaitLogin().getUserId());
    }

    /**
     * Scans the five icon slots for the one tagged with the given type, clicks it, accepts the
     * consent dialog's positiveButton and idles; it throws AssertionError if no slot has that tag.
     */
    private void tapLoginWay(int type) {
        for (int i = 1; i <= 5; i++) {
            View icon = view("lib_other_login_" + i);
            // The comparison uses Integer equality, so a tag stored as any other type, such as a
            // String, never matches.
            if (Integer.valueOf(type).equals(icon.getTag())) {
                icon.performClick();
                // the one-time consent to hand the account's data to the third party
                ShadowDialog.getLatestDialog().findViewById(id("positiveButton", "id")).performClick();
                PlatformFixture.idle();
                return;
            }
        }
        throw new AssertionError("no login way " + type);
    }

    /**
     * Treats the login page finishing as the end of the login, then returns the account the
     * platform holds for the game.
     */
    private Account awaitLogin() throws Exception {
        await(new Callable<Boolean>() {
            public Boolean call() {
                return page.isFinishing();
            }
        });
        return CorePlatform.getInstance().getAccount(game);
    }

    private int id(String name, String type) {
        return page.getResources().getIdentifier(name, type, page.getPackageName());
    }

    /**
     * Searches only the last fragment the support manager lists, so a view in an earlier fragment
     * is not found.
     */
    private View view(String name) {
        List<Fragment> fragments = page.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1).getView().findViewById(id(name, "id"));
    }

    /**
     * Depth-first search that returns the first descendant of the given type in child order, or
     * null when there is none.
     */
    private static View find(ViewGroup group, Class<?> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            View found = type.isInstance(child) ? child
                    : child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Returns the last received request; an empty list makes get(-1) throw
     * IndexOutOfBoundsException.
     */
    private static Map<String, String> last(List<Map<String, String>> list) {
        return list.get(list.size() - 1);
    }
}

/*
 * Checks that the phone login page turns the server's list of login types into its five
 * other-login icon slots and hides the types the SDK does not handle. The class setup registers a
 * fixed initConfig reply before any test runs. The test then clears the static AccountDbManager
 * instance, the current account and the settings' loaded flag, so the page opens on that config.
 */
package com.evdavan.sdk.ui.login;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.ui.setting.task.SettingConfigManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.evdavan.EvdavanServer;

/**
 * The login ways the server's config offers become the phone page's other-login icons; ways this
 * SDK does not know are left out, also when two of them follow each other.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginWaysTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
        // Every initConfig request gets this same reply. The order 0, 7, 8, 1, 13 puts the two
        // unknown types side by side between known ones, so the assertion also covers two entries
        // skipped in a row.
        PlatformFixture.server.register("/m/newApi/initConfig", new EvdavanServer.Handler() {
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                Map<String, Object> config = new LinkedHashMap<>();
                config.put("loginTypes", new int[]{0, 7, 8, 1, 13});
                return EvdavanServer.Reply.ok(config);
            }
        });
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    @Test
    public void unknownLoginWaysAreLeftOut() throws Exception {
        ReflectionHelpers.setStaticField(AccountDbManager.class, "instance", null);
        CorePlatform.getInstance().setAccount(null);
        // Reset so the settings singleton loads the config again for this test.
        ReflectionHelpers.setField(SettingConfigManager.getInstance(), "configLoaded", false);
        Activity game = PlatformFixture.startGame();
        EvdavanPlatform.getInstance().loginForGame(game);
        // loginForGame starts ActivityStartAccount through an intent; nextStarted hands over that
        // intent so Robolectric can build and run the page.
        FragmentActivity page = Robolectric.buildActivity(ActivityStartAccount.class, PlatformFixture.nextStarted()).setup().get();

        List<Object> shown = new ArrayList<>();
        // Slots run from 1 to 5, and each visible icon carries its login type as its tag.
        // Collecting the tags in slot order gives the shown ways in order: 0, 1 and 13 out of the
        // five configured.
        for (int i = 1; i <= 5; i++) {
            View icon = page.findViewById(page.getResources().getIdentifier("lib_other_login_" + i, "id",
                    page.getPackageName()));
            if (icon.getVisibility() == View.VISIBLE) {
                shown.add(icon.getTag());
            }
        }
        assertEquals(Arrays.<Object>asList(0, 1, 13), shown);
    }
}

/*
 * Drives three entry points that each start the web page screen, and checks the address its
 * WebView loads. Each check takes the next started intent from the shadow application, builds
 * ActivityContainer with it and reads the shadow WebView's last loaded URL. The calls must
 * therefore come in this order, and each intent is read only once. The server fixture is started
 * once for the class and supplies the base URL the addresses are compared against.
 */
package com.evdavan.sdk.ui.game;

import static com.evdavan.PlatformFixture.server;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.setting.ActivityPersonCenter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The platform's web pages, each on the web page screen the way the code opens it: customer service from the game,
 * the game's policy page, and close account from the account settings; the addresses carry the logged-in account.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    @Test
    public void customerServicePolicyAndCloseAccountPagesLoad() throws Exception {
        Activity game = PlatformFixture.startGame();
        // The trailing "&" makes the contains check match the whole userId value, so for user 12 a
        // query holding userId=123 would not pass.
        String me = "userId=" + PlatformFixture.login("web").userId + "&";

        EvdavanPlatform.getInstance().startCustomer(game);
        String page = loaded(nextStarted());
        // Only the part up to and including the first '?' is compared, so the query can vary.
        // Without a '?', indexOf gives -1, the substring is empty and the assertion fails.
        assertEquals(server.url() + "/m/toKefu?", page.substring(0, page.indexOf('?') + 1));
        assertEquals(true, page.contains(me));

        EvdavanPlatform.getInstance().openPolicyOnWebView(game, server.url() + "/policy/privacy.html");
        assertEquals(server.url() + "/policy/privacy.html", loaded(nextStarted()));

        PlatformFixture.passDoubleTapGuard();
        EvdavanPlatform.getInstance().startAccountHome(game);
        PlatformFixture.idle();
        // Robolectric does not launch a started activity by itself, so the account home's intent
        // is built into ActivityPersonCenter here. Its close-account row is then found by resource
        // name.
        Activity centre = Robolectric.buildActivity(ActivityPersonCenter.class, nextStarted()).setup().get();
        centre.findViewById(centre.getResources().getIdentifier("lib_rl_close_account", "id", centre.getPackageName()))
                .performClick();
        page = loaded(nextStarted());
        assertEquals(server.url() + "/m/newApi/kefu/closeAccount?", page.substring(0, page.indexOf('?') + 1));
        assertEquals(true, page.contains(me));
    }

    /**
     * Robolectric removes and returns the next intent not yet read, so each call sees the screen
     * started by the action just before it.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The address the web page screen of that intent loads. */
    private static String loaded(Intent intent) {
        // setup() runs create, start and resume, so the container has already issued its load by
        // the time the URL is read.
        Activity container = Robolectric.buildActivity(ActivityContainer.class, intent).setup().get();
        WebView web = (WebView) container.findViewById(container.getResources().getIdentifier("lib_webview", "id",
                container.getPackageName()));
        return shadowOf(web).getLastLoadedUrl();
    }
}

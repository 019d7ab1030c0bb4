/*
 * Drives the user-terms screen end to end under Robolectric. The game asks the platform to open
 * the terms, and the test builds the started ActivityLogin from the captured intent and clicks its
 * buttons. A listener records each answer in call order. The shared fixture server starts once for
 * the class and stops after it. A second openUserTerms call after agreeing checks that the answer
 * arrives directly, with no new activity.
 */
package com.evdavan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.webkit.WebView;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.EvdavanPlatform;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user terms the game opens: a first "disagree" shows the second page, "agree" answers the
 * game and is kept, so the next request agrees without a screen.
 */
@RunWith(RobolectricTestRunner.class)
public class UserTermsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    @Test
    public void agreedTermsAreKept() throws Exception {
        Activity game = PlatformFixture.startGame();
        // Answers collect in call order, so the final list shows both how many callbacks ran and
        // which ones.
        final List<String> answers = new ArrayList<>();
        EvdavanPlatform.OnUserTermsActionListener listener = new EvdavanPlatform.OnUserTermsActionListener() {
            public void agree() {
                answers.add("agree");
            }

            public void disagree() {
                answers.add("disagree");
            }
        };

        EvdavanPlatform.getInstance().openUserTerms(game, listener);
        // Robolectric does not launch the activity itself, so the intent is taken from the game's
        // shadow and the activity is built by hand below.
        Intent intent = shadowOf(game).getNextStartedActivity();
        FragmentActivity terms = Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
        WebView page = (WebView) terms.findViewById(id(terms, "lib_webview"));
        String first = shadowOf(page).getLastLoadData().data;
        assertTrue(first, first.contains("user agreement"));

        // A disagree click leaves the list empty and the screen open, so a first disagree is not
        // reported to the game.
        terms.findViewById(id(terms, "lib_serveTerms_disagreeButton")).performClick();
        assertTrue(answers.isEmpty());
        assertFalse(terms.isFinishing());
        terms.findViewById(id(terms, "lib_serveTerms_agreeButton")).performClick();
        assertEquals(Arrays.asList("agree"), answers);
        assertTrue(terms.isFinishing());

        // On the second request the kept agreement makes the platform call agree again at once,
        // and no intent is queued, so getNextStartedActivity returns null.
        EvdavanPlatform.getInstance().openUserTerms(game, listener);
        assertEquals(Arrays.asList("agree", "agree"), answers);
        assertNull(shadowOf(game).getNextStartedActivity());
    }

    /**
     * Looks up a view id by its resource name in the activity's package; getIdentifier returns 0
     * for an unknown name, and findViewById then yields null.
     */
    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}

/*
 * Checks the floating ball against the game's activity: when it is attached or detached as login,
 * logout and the game's hide calls change, which menu items a tap opens, and when its red dot
 * shows. FloatWindowController and FloatWindowHelper are process-wide singletons, so setUp resets
 * the helper's hidden state and the controller's visible flag before each test. The tips test uses
 * the fixture's local platform server, started once for the class, to serve a system message that
 * must show as a tip.
 */
package com.evdavan.sdk.floatwindow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.FloatWindowHelper;
import com.evdavan.sdk.floatwindow.tips.TipsQueueManager;
import com.evdavan.sdk.manager.PreferenceManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.evdavan.EvdavanServer;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    private Activity game;
    private ViewGroup content;
    /**
     * Both fields hold singletons shared by all tests, which is why setUp resets their state
     * instead of creating new ones.
     */
    private final FloatWindowController controller = FloatWindowController.getInstance();
    private final FloatWindowHelper helper = FloatWindowHelper.getInstance();

    /** The ball asks the platform server for its config: the stand-in, whose tokens the logins carry. */
    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // The content frame is where the ball is expected to attach, as the parent check below
        // confirms.
        content = (ViewGroup) game.findViewById(android.R.id.content);
        helper.init(game);
        helper.setHidden(game, false, false);
        // Un-hiding and then clearing the visible flag leaves each test with no ball shown and no
        // login-driven visibility.
        controller.setVisible(false);
    }

    @Test
    public void showsAfterLoginHidesOnLogoutAndWhileTheGameHidesIt() {
        // lifecycle before login: nothing to show
        helper.showFloatView(game);
        // With the visible flag false, showFloatView adds nothing.
        assertNull(controller.getFloatView());

        controller.show(game);
        FloatView view = controller.getFloatView();
        assertNotNull(view);
        // The ball attaches straight into the activity's content frame.
        assertSame(content, view.getParent());

        helper.setHidden(game, true, false);
        assertNull(controller.getFloatView());
        // Hiding removes the ball from the view tree, not just from sight, so the content frame is
        // left empty.
        assertEquals(0, content.getChildCount());
        helper.setHidden(game, false, false);
        assertNotNull(controller.getFloatView());

        // logout (dispatch 5) takes it away, and a resume does not bring it back
        controller.setVisible(false);
        helper.showFloatView(game);
        assertNull(controller.getFloatView());
        assertEquals(0, content.getChildCount());

        // after the next login OneSDK has the game show it again
        helper.setHidden(game, false, false);
        assertNotNull(controller.getFloatView());
    }

    @Test
    public void aTapOpensTheMenuWithTheForumOnlyWhenTheCommunityIsOn() {
        controller.show(game);
        FloatView view = controller.getFloatView();
        // The community flag is static and shared by every test, so it is put back to false at the
        // end.
        FloatView.ISENABLECOMMUNITY = false;
        assertTrue(view.performClick());
        assertTrue(view.isMenuShown());
        // The menu is the second child of the ball's first child; with the community off it has
        // two items.
        ViewGroup menu = (ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(1);
        assertEquals(2, menu.getChildCount());
        // A second tap closes the menu.
        view.performClick();
        assertFalse(view.isMenuShown());

        FloatView.ISENABLECOMMUNITY = true;
        view.performClick();
        // The menu is looked up again after reopening; with the community on it is expected to
        // hold three items.
        menu = (ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(1);
        assertEquals(3, menu.getChildCount());
        FloatView.ISENABLECOMMUNITY = false;
    }

    @Test
    public void theRedDotShowsWhileTheAccountHasNewSystemMessages() {
        // Logs in a user for this test so the badge reads that account's message state.
        PlatformFixture.login("dot");
        controller.show(game);
        FloatView view = controller.getFloatView();
        assertFalse(view.isBadgeShown());

        PreferenceManager.getInstance().getMessageStore().setSystemNewMessageState(game, true);
        // Idling the main looper runs the work posted on the flag change before the badge is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isBadgeShown());

        PreferenceManager.getInstance().getMessageStore().setSystemNewMessageState(game, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.isBadgeShown());
        CorePlatform.getInstance().setAccount(null);
    }

    @Test
    public void theBallShowsEachTipOfItsConfigForTheTipsShowTime() throws Exception {
        EvdavanServer.User user = PlatformFixture.login("tips");
        // a type 6 tip sets no new-tips flag, so the red dot is the tip's alone
        PlatformFixture.server.addSystemMessage(user.userId, 6, "a new event");
        // Shown on a started game activity so the ball's config request reaches the local server.
        controller.show(PlatformFixture.startGame());
        final FloatView view = controller.getFloatView();
        // Waits until the tip's red dot appears, which needs the server answer to arrive first.
        PlatformFixture.await(new Callable<Boolean>() {
            public Boolean call() {
                return view.isBadgeShown();
            }
        });
        // Advancing the main looper clock by the tips show time is expected to end the tip and
        // take the red dot away.
        shadowOf(Looper.getMainLooper()).idleFor(TipsQueueManager.getInstance().getShowDurationMs(), TimeUnit.MILLISECONDS);
        assertFalse(view.isBadgeShown());
        CorePlatform.getInstance().setAccount(null);
    }
}

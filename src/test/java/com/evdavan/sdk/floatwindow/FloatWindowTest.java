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

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.FloatWindowHelper;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.manager.PreferenceManager;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FloatWindowTest {

    private Activity game;
    private ViewGroup content;
    private final FloatWindowController controller = FloatWindowController.getInstance();
    private final FloatWindowHelper helper = FloatWindowHelper.getInstance();

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        content = (ViewGroup) game.findViewById(android.R.id.content);
        helper.init(game);
        helper.setHidden(game, false, false);
        controller.setVisible(false);
    }

    @Test
    public void showsAfterLoginHidesOnLogoutAndWhileTheGameHidesIt() {
        // lifecycle before login: nothing to show
        helper.showFloatView(game);
        assertNull(controller.getFloatView());

        controller.show(game);
        FloatView view = controller.getFloatView();
        assertNotNull(view);
        assertSame(content, view.getParent());

        helper.setHidden(game, true, false);
        assertNull(controller.getFloatView());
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
        FloatView.ISENABLECOMMUNITY = false;
        assertTrue(view.performClick());
        assertTrue(view.isMenuShown());
        ViewGroup menu = (ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(1);
        assertEquals(2, menu.getChildCount());
        view.performClick();
        assertFalse(view.isMenuShown());

        FloatView.ISENABLECOMMUNITY = true;
        view.performClick();
        menu = (ViewGroup) ((ViewGroup) view.getChildAt(0)).getChildAt(1);
        assertEquals(3, menu.getChildCount());
        FloatView.ISENABLECOMMUNITY = false;
    }

    @Test
    public void theRedDotShowsWhileTheAccountHasNewSystemMessages() {
        CorePlatform.getInstance().setAccount(new Gson().fromJson("{\"userId\":1001,\"token\":\"t\"}", Account.class));
        controller.show(game);
        FloatView view = controller.getFloatView();
        assertFalse(view.isBadgeShown());

        PreferenceManager.getInstance().getMessageStore().setSystemNewMessageState(game, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(view.isBadgeShown());

        PreferenceManager.getInstance().getMessageStore().setSystemNewMessageState(game, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(view.isBadgeShown());
        CorePlatform.getInstance().setAccount(null);
    }
}

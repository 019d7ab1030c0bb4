package com.evdavan.sdk.ui.forum;

import static com.evdavan.PlatformFixture.await;
import static com.evdavan.PlatformFixture.forum;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.ui.ActivityContainer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

import stubs.evdavan.EvdavanServer;

/**
 * The forum as the game opens it: the board lists another user's thread, and a reply written on the thread page is
 * posted to it.
 */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    @Test
    public void aListedThreadOpensAndTakesAReply() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity game = PlatformFixture.startGame();
        EvdavanServer.User author = PlatformFixture.server.addUser("author" + System.nanoTime() % 100000, "secret1");
        final int threadId = forum.addThread(author.userId, 0, "Welcome", "The first thread of the board");
        PlatformFixture.login("reader");

        EvdavanPlatform.getInstance().startAccountForum(game);
        PlatformFixture.idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        Activity container = Robolectric.buildActivity(ActivityContainer.class, intent).setup().get();
        final ListView threads = (ListView) container.findViewById(id(container, "lib_person_theme_listview"));
        final int[] position = {-1};
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < threads.getCount(); i++) {
                    if (threads.getItemAtPosition(i) instanceof Theme) {
                        position[0] = i;
                    }
                }
                return position[0] >= 0;
            }
        });
        Theme listed = (Theme) threads.getItemAtPosition(position[0]);
        assertEquals("Welcome", listed.getTitle());
        assertEquals(threadId, listed.getThemeId());

        threads.performItemClick(threads.getChildAt(position[0]), position[0], position[0]);
        PlatformFixture.idle();
        EditText reply = (EditText) container.findViewById(id(container, "lib_reply_edit"));
        reply.setText("Glad to be here, thanks");
        container.findViewById(id(container, "lib_reply_button")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !forum.replies(threadId).isEmpty();
            }
        });
        assertEquals(Arrays.asList("Glad to be here, thanks"), forum.replies(threadId));
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}

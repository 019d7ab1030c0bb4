/*
 * Tests the forum pages that the platform opens in ActivityContainer, against the fixture's forum
 * store on the local server. openForum asks the platform to start the forum and builds the
 * container from the intent it started. The helpers find the fragment of a given class that
 * currently has a view, and look up views inside it by resource name. Tests seed threads, replies
 * or categories, log a user in, and then drive list clicks, the thread page's WebView client, and
 * the publish and search forms. They poll until the UI or the server reflects each step.
 */
package com.evdavan.sdk.ui.forum;

import static com.evdavan.PlatformFixture.await;
import static com.evdavan.PlatformFixture.forum;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Theme;
import com.evdavan.sdk.bean.ThemeItem;
import com.evdavan.sdk.ui.ActivityContainer;
import com.evdavan.sdk.ui.theme.CollectionFragment;
import com.evdavan.sdk.ui.theme.PublishThemeFragment;
import com.evdavan.sdk.ui.theme.SearchThemeFragment;
import com.evdavan.sdk.ui.theme.SubjectFragment;
import com.evdavan.sdk.ui.theme.ThemeDetailFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.evdavan.EvdavanServer;

/**
 * The forum as the game opens it: the board lists another user's thread, and a reply written on the thread page is
 * posted to it; the thread is praised by its page's link and collected into my collections (a long press takes it
 * out); a published thread is in my threads and found by search.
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

    /**
     * A thread with eleven replies is listed on the board and opens in its page. The next page of
     * replies loads through the page's link. After a turn to landscape, a new WebView shows the
     * thread again. A reply posted there becomes the twelfth reply on the server.
     */
    @Test
    public void aListedThreadOpensAndTakesAReply() throws Exception {
        Activity game = PlatformFixture.startGame();
        EvdavanServer.User author = PlatformFixture.server.addUser("author" + System.nanoTime() % 100000, "secret1");
        final int threadId = forum.addThread(author.userId, 0, "Welcome", "The first thread of the board");
        // Eleven replies give the thread a second page, which the nextpage link below fetches.
        for (int i = 1; i <= 11; i++) {
            forum.addReply(threadId, author.userId, "Reply number " + i);
        }
        PlatformFixture.login("reader");

        FragmentActivity container = openForum(game);
        ListView threads = (ListView) view(container, ForumShowFragment.class, "lib_person_theme_listview");
        int position = awaitRow(threads, "Welcome");
        assertEquals(threadId, ((Theme) threads.getItemAtPosition(position)).getThemeId());

        threads.performItemClick(threads.getChildAt(position), position, position);
        final WebView page = (WebView) view(container, ThemeDetailFragment.class, "lib_comment_webview");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(page).getLastLoadDataWithBaseURL() != null;
            }
        });
        // Hands the nextpage link to the WebView's client directly, as a tap on that link in the
        // page would.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "http://forum/?type=nextpage");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("Reply number 1");
            }
        });
        // turned after the second page, the new page view shows the thread again
        Configuration turned = new Configuration(container.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        fragment(container, ThemeDetailFragment.class).onConfigurationChanged(turned);
        WebView turnedPage = (WebView) view(container, ThemeDetailFragment.class, "lib_comment_webview");
        // The turned page must be a new WebView whose loaded HTML includes the eleventh and last
        // reply.
        assertTrue(turnedPage != page && shadowOf(turnedPage).getLastLoadDataWithBaseURL().data.contains("Reply number 11"));
        EditText reply = (EditText) view(container, ThemeDetailFragment.class, "lib_reply_edit");
        reply.setText("Glad to be here, thanks");
        view(container, ThemeDetailFragment.class, "lib_reply_button").performClick();
        // Eleven seeded replies plus the posted one make twelve, so the new reply sits at index
        // 11.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return forum.replies(threadId).size() == 12;
            }
        });
        assertEquals("Glad to be here, thanks", forum.replies(threadId).get(11));
    }

    /**
     * With the network gone after the board has loaded, opening a thread fails and so does its
     * refresh. The detail page is still closed only once, leaving the board's fragment in place.
     */
    @Test
    public void aThreadThatCannotLoadIsLeftOnceThoughItsRefreshFailsToo() throws Exception {
        Activity game = PlatformFixture.startGame();
        EvdavanServer.User author = PlatformFixture.server.addUser("author" + System.nanoTime() % 100000, "secret1");
        forum.addThread(author.userId, 0, "Offline", "Read without a network");
        PlatformFixture.login("reader");
        final FragmentActivity container = openForum(game);
        ListView threads = (ListView) view(container, ForumShowFragment.class, "lib_person_theme_listview");
        int position = awaitRow(threads, "Offline");
        ConnectivityManager connectivity = (ConnectivityManager) container.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network goes away only now, after the list has loaded, so only the thread page and
        // its refresh find no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        threads.performItemClick(threads.getChildAt(position), position, position);
        PlatformFixture.idle();
        view(container, ThemeDetailFragment.class, "lib_theme_detail_refresh").performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // fragment returns null once no detail fragment has a view, meaning the page has
                // been closed.
                return fragment(container, ThemeDetailFragment.class) == null;
            }
        });
        assertTrue(fragment(container, ForumShowFragment.class) != null);
    }

    /**
     * A thread is praised through the praise link in its page's HTML and collected from its page.
     * It then shows up in my collections, and a long press with a confirmed dialog takes it out
     * again.
     */
    @Test
    public void aThreadIsPraisedAndCollectedIntoMyCollections() throws Exception {
        Activity game = PlatformFixture.startGame();
        EvdavanServer.User author = PlatformFixture.server.addUser("author" + System.nanoTime() % 100000, "secret1");
        int threadId = forum.addThread(author.userId, 0, "Dragons", "Where the dragons of the north live");
        PlatformFixture.login("reader");
        FragmentActivity container = openForum(game);
        ListView threads = (ListView) view(container, ForumShowFragment.class, "lib_person_theme_listview");
        int position = awaitRow(threads, "Dragons");
        threads.performItemClick(threads.getChildAt(position), position, position);

        final WebView page = (WebView) view(container, ThemeDetailFragment.class, "lib_comment_webview");
        await(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(page).getLastLoadDataWithBaseURL() != null;
            }
        });
        // Finds the first praise link in the loaded HTML, running up to the closing quote of its
        // attribute.
        Matcher praiseLink = Pattern.compile("http://praiseindex=[^\"]+").matcher(shadowOf(page).getLastLoadDataWithBaseURL().data);
        assertTrue(praiseLink.find());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, praiseLink.group());
        // After a praise the page is told to run praisePlus with the thread id and 'post'.
        final String praised = "javascript:praisePlus('" + threadId + "','post')";
        await(new Callable<Boolean>() {
            public Boolean call() {
                return praised.equals(shadowOf(page).getLastEvaluatedJavascript());
            }
        });

        view(container, ThemeDetailFragment.class, "lib_theme_detail_collect").performClick();
        final TextView collected = (TextView) view(container, ThemeDetailFragment.class, "lib_collect_textview");
        // The collect label changes to the app's lib_theme_has_saved string once the server has
        // stored the collection.
        final String saved = container.getString(id(container, "lib_theme_has_saved", "string"));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return saved.equals(collected.getText().toString());
            }
        });
        container.onBackPressed();
        PlatformFixture.idle();
        view(container, ForumShowFragment.class, "lib_forum_collections").performClick();
        final ListView collections = (ListView) view(container, CollectionFragment.class, "lib_person_theme_listview");
        position = awaitRow(collections, "Dragons");

        // Calls the long-press listener directly with no row view, then confirms the dialog that
        // it shows.
        collections.getOnItemLongClickListener().onItemLongClick(collections, null, position, position);
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(id(container, "positiveButton", "id")).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The list is empty of threads once its count is just its header and footer rows.
                return collections.getCount() == collections.getHeaderViewsCount() + collections.getFooterViewsCount();
            }
        });
    }

    /**
     * A thread published under the seeded category appears in my threads, and searching for a word
     * of its title finds it.
     */
    @Test
    public void aPublishedThreadIsInMyThreadsAndFoundBySearch() throws Exception {
        Activity game = PlatformFixture.startGame();
        forum.addCategory(0, "Guides");
        PlatformFixture.login("writer");
        final FragmentActivity container = openForum(game);
        view(container, ForumShowFragment.class, "lib_forum_publish").performClick();
        PlatformFixture.idle();
        ((EditText) view(container, PublishThemeFragment.class, "lib_theme_title_edit")).setText("Taming a griffin");
        ((EditText) view(container, PublishThemeFragment.class, "lib_content_edit")).setText("Bring apples and patience");
        ArrayList<View> publish = new ArrayList<>();
        // The publish control is found by its text, the app's lib_blank_publish string, and the
        // first match is clicked.
        fragment(container, PublishThemeFragment.class).getView().findViewsWithText(publish,
                container.getString(id(container, "lib_blank_publish", "string")), View.FIND_VIEWS_WITH_TEXT);
        publish.get(0).performClick();
        await(new Callable<Boolean>() {
            public Boolean call() {
                // Publishing closes the publish page, so the wait is for its fragment to lose its
                // view.
                return fragment(container, PublishThemeFragment.class) == null;
            }
        });

        view(container, ForumShowFragment.class, "lib_forum_my_threads").performClick();
        awaitRow((ListView) view(container, SubjectFragment.class, "lib_person_theme_listview"), "Taming a griffin");
        container.onBackPressed();
        PlatformFixture.idle();
        view(container, ForumShowFragment.class, "lib_forum_search").performClick();
        PlatformFixture.idle();
        ((EditText) view(container, SearchThemeFragment.class, "lib_search_key")).setText("griffin");
        view(container, SearchThemeFragment.class, "lib_search_button").performClick();
        awaitRow((ListView) view(container, SearchThemeFragment.class, "lib_search_result_list"), "Taming a griffin");
    }

    /**
     * Grants storage permission first, then lets the platform start the forum and builds
     * ActivityContainer, fully set up, from the intent that the game activity started.
     */
    private static FragmentActivity openForum(Activity game) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EvdavanPlatform.getInstance().startAccountForum(game);
        PlatformFixture.idle();
        Intent intent = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityContainer.class, intent).setup().get();
    }

    /** The list row of the thread with that title, once the list shows it. */
    private static int awaitRow(final ListView list, final String title) throws Exception {
        final int[] row = {-1};
        await(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < list.getCount(); i++) {
                    Object item = list.getItemAtPosition(i);
                    if (item instanceof ThemeItem && title.equals(((ThemeItem) item).getTitle())) {
                        row[0] = i;
                    }
                }
                return row[0] >= 0;
            }
        });
        return row[0];
    }

    /**
     * Returns the last fragment of that class whose view exists, or null when none is showing.
     */
    private static Fragment fragment(FragmentActivity activity, Class<? extends Fragment> page) {
        Fragment found = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (page.isInstance(fragment) && fragment.getView() != null) {
                found = fragment;
            }
        }
        return found;
    }

    /**
     * Looks the id up by its resource name inside the view of the showing fragment of that class.
     */
    private static View view(FragmentActivity activity, Class<? extends Fragment> page, String name) {
        return fragment(activity, page).getView().findViewById(id(activity, name, "id"));
    }

    /**
     * getIdentifier returns 0 when no resource has that name and type.
     */
    private static int id(Activity activity, String name, String type) {
        return activity.getResources().getIdentifier(name, type, activity.getPackageName());
    }
}

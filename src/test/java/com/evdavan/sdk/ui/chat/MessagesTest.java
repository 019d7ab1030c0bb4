/*
 * Tests the platform's messages UI against the local evdavan server. Each test starts the game,
 * logs a user in through PlatformFixture, and seeds the server with messages. It then builds
 * ActivityContainer from its default intent and drives the session list and the conversation.
 * Results are read back from the server through the fixture's messages store, or from the list
 * adapters. Both sides are polled, because the pages load and refresh on their own schedule.
 */
package com.evdavan.sdk.ui.chat;

import static com.evdavan.PlatformFixture.await;
import static com.evdavan.PlatformFixture.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.ui.ActivityContainer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.evdavan.EvdavanServer;

/**
 * Messages: the session list shows the conversation another user started, and a reply typed in the chat reaches
 * the server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
    }

    /**
     * A message from another user shows up as the first session, with its text as the last
     * message. A reply typed in that conversation reaches the server and empties the input. After
     * a further message and two polls, the conversation shows the three messages in order.
     */
    @Test
    public void aReceivedMessageIsListedAndTheReplyIsSent() throws Exception {
        android.app.Activity game = PlatformFixture.startGame();
        // The nanoTime suffix, 0 to 99999, keeps the name distinct among users added to the shared
        // server.
        EvdavanServer.User friend = PlatformFixture.server.addUser("friend" + System.nanoTime() % 100000, "secret1");
        EvdavanServer.User me = PlatformFixture.login("me");
        messages.sendFrom(friend.userId, me.userId, "hello there");

        Intent intent = ActivityContainer.createDefaultIntent(game);
        final ActivityContainer container = Robolectric.buildActivity(ActivityContainer.class, intent).setup().get();
        final ListView sessions = (ListView) container.findViewById(id(container, "lib_session_listview"));
        await(new Callable<Boolean>() {
            public Boolean call() {
                // The adapter is set and filled asynchronously, so both are checked before the
                // first session is read.
                return sessions.getAdapter() != null && firstSession(sessions) != null;
            }
        });
        Session session = firstSession(sessions);
        assertEquals("hello there", session.getLastMessage().getContent());

        // The position comes from identity in the adapter, and that row view is clicked to open
        // the conversation.
        int position = positionOf(sessions, session);
        sessions.performItemClick(sessions.getChildAt(position), position, position);
        PlatformFixture.idle();
        final EditText reply = (EditText) container.findViewById(id(container, "lib_reply_edit"));
        reply.setText("hi back");
        container.findViewById(id(container, "lib_message_send")).performClick();
        final long friendId = friend.userId;
        final long meId = me.userId;
        // The server holds the seeded message plus the reply, so the reply is done once its count
        // is 2.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return messages.texts(friendId, meId).size() == 2;
            }
        });
        assertEquals(Arrays.asList("hello there", "hi back"), messages.texts(friendId, meId));
        assertTrue(reply.getText().toString().isEmpty());

        // the friend answers; two polls later the reply still stands between the two messages
        messages.sendFrom(friend.userId, me.userId, "how are you");
        waitTwoPolls();
        ListView conversation = (ListView) container.findViewById(id(container, "lib_message_listview"));
        assertEquals(Arrays.asList("hello there", "hi back", "how are you"), texts(conversation));
    }

    /**
     * A conversation marked as a game sale shows its session row in visible colours. Over polls it
     * keeps its stored messages without losing or doubling them, and a later answer is shown after
     * the question.
     */
    @Test
    public void aGameSaleConversationKeepsItsMessagesAcrossPolls() throws Exception {
        android.app.Activity game = PlatformFixture.startGame();
        EvdavanServer.User seller = PlatformFixture.server.addUser("seller" + System.nanoTime() % 100000, "secret1");
        EvdavanServer.User me = PlatformFixture.login("buyer");
        messages.sendFrom(seller.userId, me.userId, "The sword is for sale");
        messages.markGameSale(seller.userId, me.userId);

        final ActivityContainer container = Robolectric.buildActivity(ActivityContainer.class,
                ActivityContainer.createDefaultIntent(game)).setup().get();
        final ListView sessions = (ListView) container.findViewById(id(container, "lib_session_listview"));
        await(new Callable<Boolean>() {
            public Boolean call() {
                return sessions.getAdapter() != null && firstSession(sessions) != null;
            }
        });
        int position = positionOf(sessions, firstSession(sessions));
        // the sale's row shows its name and preview in colours one can see
        View row = sessions.getAdapter().getView(position, null, sessions);
        TextView name = (TextView) row.findViewById(id(container, "lib_message_author"));
        TextView preview = (TextView) row.findViewById(id(container, "lib_message_content"));
        assertTrue("the name is see-through", Color.alpha(name.getCurrentTextColor()) > 0);
        assertTrue("the preview is see-through", Color.alpha(preview.getCurrentTextColor()) > 0);
        sessions.performItemClick(sessions.getChildAt(position), position, position);
        final ListView conversation = (ListView) container.findViewById(id(container, "lib_message_listview"));
        // The conversation first shows only the seller's message.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return texts(conversation).size() == 1;
            }
        });
        ((EditText) container.findViewById(id(container, "lib_reply_edit"))).setText("How much?");
        container.findViewById(id(container, "lib_message_send")).performClick();
        final long sellerId = seller.userId;
        final long meId = me.userId;
        await(new Callable<Boolean>() {
            public Boolean call() {
                return messages.texts(sellerId, meId).size() == 2;
            }
        });
        // two polls later the stored messages are neither lost nor doubled
        waitTwoPolls();
        assertEquals(2, texts(conversation).size());

        // the seller answers; two polls later the question still stands before the answer
        messages.sendFrom(seller.userId, me.userId, "100 coins");
        waitTwoPolls();
        assertEquals(Arrays.asList("The sword is for sale", "How much?", "100 coins"), texts(conversation));
    }

    /** A conversation polls every 3 s: this lets two polls run. */
    private static void waitTwoPolls() throws InterruptedException {
        long end = System.currentTimeMillis() + 7000;
        while (System.currentTimeMillis() < end) {
            PlatformFixture.idle();
            Thread.sleep(50);
        }
    }

    /** The texts of the messages a conversation shows, top to bottom. */
    private static List<String> texts(ListView list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof com.evdavan.sdk.bean.Message) {
                texts.add(((com.evdavan.sdk.bean.Message) list.getItemAtPosition(i)).getContent());
            }
        }
        return texts;
    }

    /**
     * A system message added on the server gets into the local chat database through an account
     * sync. Its session then opens a page that lists the one message.
     */
    @Test
    public void aSyncedSystemMessageOpensOnItsPage() throws Exception {
        // Granted before the game starts, so the platform does not stop to ask for storage
        // permission.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final android.app.Activity game = PlatformFixture.startGame();
        EvdavanServer.User me = PlatformFixture.login("me");
        PlatformFixture.server.addSystemMessage(me.userId, 1, "Maintenance tonight");
        com.evdavan.sdk.CorePlatform.getMainHandler().syncAccount(game, null);
        // Waits until the sync has stored at least one system session for the current account.
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !com.evdavan.sdk.db.ChatDbManager.getInstance(game)
                        .getSystemSessions(com.evdavan.sdk.CorePlatform.getMainHandler().getAccount(game)).isEmpty();
            }
        });

        final ActivityContainer container = Robolectric.buildActivity(ActivityContainer.class,
                ActivityContainer.createDefaultIntent(game)).setup().get();
        ListView sessions = (ListView) container.findViewById(id(container, "lib_session_listview"));
        // Keeps the last system session in the list; if there is none, position stays -1.
        int position = -1;
        for (int i = 0; i < sessions.getCount(); i++) {
            if (sessions.getItemAtPosition(i) instanceof com.evdavan.sdk.bean.SystemSession) {
                position = i;
            }
        }
        sessions.performItemClick(sessions.getChildAt(position), position, position);
        PlatformFixture.idle();
        ListView page = (ListView) container.findViewById(id(container, "lib_system_message_list"));
        assertEquals(1, page.getAdapter().getCount());
        assertEquals("Maintenance tonight", ((com.evdavan.sdk.bean.SystemMessage) page.getAdapter().getItem(0)).getContent());
    }

    /**
     * The first adapter item that is a Session, or null while none is loaded.
     */
    private static Session firstSession(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Session) {
                return (Session) list.getAdapter().getItem(i);
            }
        }
        return null;
    }

    /**
     * Compares by identity with ==, and returns -1 when the item is not in the adapter.
     */
    private static int positionOf(ListView list, Object item) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * getIdentifier returns 0 when no id resource has that name.
     */
    private static int id(android.app.Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}

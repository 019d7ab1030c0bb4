/*
 * Exercises the chat database per account: message paging and failed messages, session lists with
 * pinning, last message and new-message flags, and the storing of synchronised system sessions.
 * Every row is written and read for one account with userId 1001, built in setUp with Gson. The
 * ChatDbManager singleton is cleared through reflection around each test so each test opens its
 * own manager on the Robolectric application.
 */
package com.evdavan.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.bean.Message;
import com.evdavan.sdk.bean.Session;
import com.evdavan.sdk.bean.SystemSession;
import com.evdavan.sdk.manager.PreferenceManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatDbManagerTest {

    private final Gson gson = new Gson();
    private ChatDbManager db;
    private Account account;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(ChatDbManager.class, "instance", null);
        db = ChatDbManager.getInstance(RuntimeEnvironment.getApplication());
        account = gson.fromJson("{\"userId\":1001,\"token\":\"t\"}", Account.class);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(ChatDbManager.class, "instance", null);
    }

    private Session session(long id) {
        // Sessions come from JSON so they match what the server sends; id 7 gives subject "s7".
        return gson.fromJson("{\"sessionId\":" + id + ",\"subject\":\"s" + id + "\"}", Session.class);
    }

    private Message message(long sessionId, long id, int status) {
        Message message = new Message();
        message.setSessionId(sessionId);
        message.setMessageId(id);
        message.setStatus(status);
        message.setContent("m" + id);
        // The time is the absolute id, so the failed message with id -50 gets time 50 and the
        // ordinary messages' times follow their ids.
        message.setTime(Math.abs(id));
        return message;
    }

    @Test
    public void conversationPagesLeaveOutFailedMessagesWhichAreQueriedApart() {
        Session session = session(7);
        assertFalse(db.hasMessages(account, session));
        // Five messages: three ordinary ones in session 7, one with status 1 and id -50 in session
        // 7, and one in session 8 that session 7's queries must not return.
        db.saveMessages(account, Arrays.asList(message(7, 1, 0), message(7, 3, 0), message(7, 2, 0),
                message(7, -50, 1), message(8, 4, 0)));

        assertTrue(db.hasMessages(account, session));
        List<Message> page = db.getMessages(account, session, 0);
        // Only the three status-0 messages of session 7 are expected; the status-1 message and the
        // other session's message are left out.
        assertEquals(3, page.size());
        // The page runs from id 1 up to id 3, in ascending order.
        assertEquals(1, page.get(0).getMessageId());
        assertEquals(3, page.get(2).getMessageId());
        // With 3 as the last argument two of the three messages come back.
        assertEquals(2, db.getMessages(account, session, 3).size());
        // The status-1 message is reachable only through queryFailedMessages.
        List<Message> failed = db.queryFailedMessages(account, session);
        assertEquals(1, failed.size());
        assertEquals(-50, failed.get(0).getMessageId());
    }

    @Test
    public void pinnedSessionsStayPinnedWhenTheServerListIsSavedAgain() {
        Session pinned = session(1);
        pinned.setTop(true);
        pinned.setTopTime(500);
        // Session 1 is saved locally as pinned with top time 500 before the server list arrives.
        db.saveSession(account, pinned);
        db.saveSession(account, session(2));

        // The server copies carry no pin flag, yet session 1 is expected to stay pinned after this
        // save.
        db.saveSessions(account, Arrays.asList(session(1), session(2)));
        assertEquals(1, db.getRecentSessions(account).size());
        // The recent list holds only the pinned session 1, while getSessions lists session 2
        // first.
        assertEquals(1, db.getRecentSessions(account).get(0).getSessionId());
        assertEquals(2, db.getSessions(account).get(0).getSessionId());

        Message last = message(2, 9, 0);
        // Message id 9 has content "m9", which the next line expects as session 2's last message.
        assertTrue(db.updateSessionLastMessage(account, session(2), last));
        assertEquals("m9", db.getSessions(account).get(0).getLastMessage().getContent());
        assertTrue(db.setHasNewMessage(account, session(2), true));
        assertTrue(db.getSessions(account).get(0).isHasNewMessage());
    }

    @Test
    public void synchronisedSystemMessagesAreStoredNewestSessionFirstAndMarkTheAccount() {
        // An account is set on the platform for the save and cleared at the end so later tests
        // start with none.
        CorePlatform.getInstance().setAccount(account);
        // Three sessions: session 1 with one message at time 100, session 2 with messages at times
        // 200 and 150, and session 3 with an empty list.
        List<SystemSession> sessions = gson.fromJson("[{\"sessionId\":1,\"sysMessageList\":"
                + "[{\"messageId\":11,\"content\":\"a\",\"time\":100}]},"
                + "{\"sessionId\":2,\"sysMessageList\":[{\"messageId\":22,\"content\":\"b\",\"time\":200},"
                + "{\"messageId\":21,\"content\":\"c\",\"time\":150}]},{\"sessionId\":3,\"sysMessageList\":[]}]",
                new TypeToken<List<SystemSession>>() {
                }.getType());
        db.saveSystemSessions(account, sessions);

        List<SystemSession> stored = db.getSystemSessions(account);
        // Session 3 has no messages and is not stored, so two sessions remain.
        assertEquals(2, stored.size());
        // Session 2 comes first because its newest message, at time 200, is later than session 1's
        // at time 100.
        assertEquals(2, stored.get(0).getSessionId());
        assertEquals("b", stored.get(0).getLastMessage().getContent());
        assertTrue(stored.get(0).isHasNewMessage());
        // Session 2's stored system message id is 22, its message at time 200; session 3, never
        // stored, gives 0.
        assertEquals(22, db.getSystemMessageId(account, 2));
        assertEquals(0, db.getSystemMessageId(account, 3));
        // Saving the synchronised sessions is also expected to raise the store's
        // new-system-message flag.
        assertTrue(PreferenceManager.getInstance().getMessageStore().hasSystemNewMessage(RuntimeEnvironment.getApplication()));
        CorePlatform.getInstance().setAccount(null);
    }
}

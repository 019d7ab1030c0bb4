package stubs.evdavan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the evdavan private messages (/m/pm/*), as handlers of {@link EvdavanServer}: one
 * session per pair of users, its messages (text, type 2 images kept with their bytes) and who has
 * not read them yet. {@link #sendFrom} lets a test play the other user.
 */
public class MessageHandlers {
    private static class Chat {
        final long sessionId;
        final long[] members;
        final List<Map<String, Object>> messages = new ArrayList<>();
        final Set<Long> unread = new HashSet<>();
        boolean gameSale;

        Chat(long sessionId, long a, long b) {
            this.sessionId = sessionId;
            this.members = new long[]{a, b};
        }

        long other(long userId) {
            return members[0] == userId ? members[1] : members[0];
        }

        boolean has(long userId) {
            return members[0] == userId || members[1] == userId;
        }
    }

    private final EvdavanServer server;
    private final Map<Long, Chat> chats = new LinkedHashMap<>();
    private final Map<Long, byte[]> media = new LinkedHashMap<>();
    private long nextSessionId = 501;
    private long nextMessageId = 7001;

    private MessageHandlers(EvdavanServer server) {
        this.server = server;
    }

    public static MessageHandlers install(EvdavanServer server) {
        MessageHandlers handlers = new MessageHandlers(server);
        handlers.register();
        return handlers;
    }

    /** Another user writes to toUserId; returns the message id. */
    public long sendFrom(long fromUserId, long toUserId, String text) {
        synchronized (server) {
            Chat chat = chatOf(fromUserId, toUserId);
            return (Long) add(chat, fromUserId, text, 1).get("messageId");
        }
    }

    /** Makes the conversation between two users a game-sale one. */
    public void markGameSale(long userA, long userB) {
        synchronized (server) {
            chatOf(userA, userB).gameSale = true;
        }
    }

    /** The texts of the conversation between two users, oldest first. */
    public List<String> texts(long userA, long userB) {
        synchronized (server) {
            List<String> list = new ArrayList<>();
            for (Map<String, Object> message : chatOf(userA, userB).messages) {
                list.add((String) message.get("content"));
            }
            return list;
        }
    }

    private void register() {
        server.register("/m/pm/getPmLists", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                if (request.userId <= 0) {
                    return invalidToken();
                }
                List<Map<String, Object>> list = new ArrayList<>();
                for (Chat chat : chats.values()) {
                    if (chat.has(request.userId) && !chat.messages.isEmpty()) {
                        list.add(session(chat, request.userId));
                    }
                }
                return EvdavanServer.Reply.ok(list);
            }
        });
        server.register("/m/pm/getPm", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                Chat chat = chats.get(parseLong(request.get("sessionId")));
                if (request.userId <= 0) {
                    return invalidToken();
                }
                if (chat == null || !chat.has(request.userId)) {
                    return EvdavanServer.Reply.fail(1, "no such session");
                }
                long startId = parseLong(request.get("startId"));
                int count = (int) parseLong(request.get("count"));
                List<Map<String, Object>> list = new ArrayList<>();
                for (Map<String, Object> message : chat.messages) {
                    if ((Long) message.get("messageId") > startId) {
                        list.add(message);
                    }
                }
                if (count > 0 && list.size() > count) {
                    list = new ArrayList<>(list.subList(list.size() - count, list.size()));
                }
                chat.unread.remove(request.userId);
                return EvdavanServer.Reply.ok(list);
            }
        });
        server.register("/m/pm/startPm", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                if (request.userId <= 0) {
                    return invalidToken();
                }
                long to = parseLong(request.get("toUserId"));
                if (server.user(to) == null) {
                    return EvdavanServer.Reply.fail(1, "no such user");
                }
                return EvdavanServer.Reply.ok(session(chatOf(request.userId, to), request.userId));
            }
        });
        server.register("/m/pm/sendPm", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                return send(request, request.get("content"), 1);
            }
        });
        server.register("/m/pm/sendMediaPm", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                if (request.file == null || request.file.length == 0) {
                    return EvdavanServer.Reply.fail(1, "no media");
                }
                long id = nextMessageId;
                media.put(id, request.file);
                return send(request, server.url() + "/m/pm/getPmMultiBytes1?messageId=" + id, 2);
            }
        });
        server.registerUnsigned("/m/pm/getPmMultiBytes1", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                byte[] bytes = media.get(parseLong(request.get("messageId")));
                return bytes == null ? EvdavanServer.Reply.fail(1, "no such media")
                        : EvdavanServer.Reply.bytes(bytes);
            }
        });
    }

    /** To a session (the data is the message) or to a user (the data is the session). */
    private EvdavanServer.Reply send(EvdavanServer.Request request, String content, int type) {
        if (request.userId <= 0) {
            return invalidToken();
        }
        if (content == null || content.isEmpty()) {
            return EvdavanServer.Reply.fail(1, "empty message");
        }
        if (request.get("sessionId") != null) {
            Chat chat = chats.get(parseLong(request.get("sessionId")));
            if (chat == null || !chat.has(request.userId)) {
                return EvdavanServer.Reply.fail(1, "no such session");
            }
            return EvdavanServer.Reply.ok(add(chat, request.userId, content, type));
        }
        long to = parseLong(request.get("toUserId"));
        if (server.user(to) == null) {
            return EvdavanServer.Reply.fail(1, "no such user");
        }
        Chat chat = chatOf(request.userId, to);
        add(chat, request.userId, content, type);
        return EvdavanServer.Reply.ok(session(chat, request.userId));
    }

    private Chat chatOf(long a, long b) {
        for (Chat chat : chats.values()) {
            if (chat.has(a) && chat.has(b)) {
                return chat;
            }
        }
        Chat chat = new Chat(nextSessionId++, a, b);
        chats.put(chat.sessionId, chat);
        return chat;
    }

    private Map<String, Object> add(Chat chat, long from, String content, int type) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("messageId", nextMessageId++);
        message.put("sessionId", chat.sessionId);
        message.put("userId", from);
        EvdavanServer.User user = server.user(from);
        message.put("nickname", user == null ? String.valueOf(from) : user.nick);
        message.put("content", content);
        message.put("type", type);
        message.put("status", 0);
        message.put("time", System.currentTimeMillis());
        chat.messages.add(message);
        chat.unread.add(chat.other(from));
        return message;
    }

    private Map<String, Object> session(Chat chat, long viewer) {
        Map<String, Object> session = new LinkedHashMap<>();
        EvdavanServer.User other = server.user(chat.other(viewer));
        String name = other == null ? String.valueOf(chat.other(viewer)) : other.nick;
        session.put("sessionId", chat.sessionId);
        session.put("subject", name);
        session.put("toUserName", name);
        session.put("sessionType", 1);
        session.put("gameSale", chat.gameSale);
        session.put("hasNewMessage", chat.unread.contains(viewer));
        session.put("lastMessage", chat.messages.isEmpty() ? null : chat.messages.get(chat.messages.size() - 1));
        return session;
    }

    private static EvdavanServer.Reply invalidToken() {
        return EvdavanServer.Reply.fail(10004, "token invalid");
    }

    private static long parseLong(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

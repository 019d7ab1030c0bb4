package stubs.evdavan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the evdavan forum API (one path, the action in the "method" field), as a handler
 * of {@link EvdavanServer}: boards (0 game, 1 customer service) of threads with their replies,
 * praises, views and collections, the categories of each board and uploaded images. Answers are
 * the forum envelope {code, message, data}; writing needs a token the server issued.
 */
public class ForumHandlers {
    private static final int PAGE_SIZE = 10;

    private static class Post {
        final int id;
        final long authorId;
        final String title;
        final String message;
        final long time = System.currentTimeMillis();
        final Set<Long> praisedBy = new HashSet<>();

        Post(int id, long authorId, String title, String message) {
            this.id = id;
            this.authorId = authorId;
            this.title = title;
            this.message = message;
        }
    }

    private static class Thread {
        final Post post;
        final int board;
        final int categoryId;
        final List<Post> replies = new ArrayList<>();
        final Set<Long> collectedBy = new HashSet<>();
        int views;

        Thread(Post post, int board, int categoryId) {
            this.post = post;
            this.board = board;
            this.categoryId = categoryId;
        }
    }

    private final EvdavanServer server;
    private final Map<Integer, Thread> threads = new LinkedHashMap<>();
    private final Map<Integer, List<String>> categories = new LinkedHashMap<>();
    private final Map<Integer, byte[]> images = new LinkedHashMap<>();
    private int nextId = 1;

    private ForumHandlers(EvdavanServer server) {
        this.server = server;
    }

    public static ForumHandlers install(EvdavanServer server) {
        ForumHandlers forum = new ForumHandlers(server);
        server.register("/api/laohusdk/index.php", new EvdavanServer.Handler() {
            @Override
            public EvdavanServer.Reply handle(EvdavanServer.Request request) {
                return forum.handle(request);
            }
        });
        return forum;
    }

    /** A thread by another user; returns its id. */
    public int addThread(long authorId, int board, String title, String content) {
        synchronized (server) {
            return publish(authorId, board, 0, title, content).post.id;
        }
    }

    /** A reply by another user to a thread. */
    public void addReply(int threadId, long authorId, String message) {
        synchronized (server) {
            threads.get(threadId).replies.add(new Post(nextId++, authorId, "", message));
        }
    }

    /** A category of a board, offered when publishing there. */
    public void addCategory(int board, String name) {
        synchronized (server) {
            categoriesOf(board).add(name);
        }
    }

    /** The reply texts of a thread, oldest first. */
    public List<String> replies(int threadId) {
        synchronized (server) {
            List<String> list = new ArrayList<>();
            for (Post reply : threads.get(threadId).replies) {
                list.add(reply.message);
            }
            return list;
        }
    }

    private EvdavanServer.Reply handle(EvdavanServer.Request request) {
        String method = request.get("method");
        long user = request.userId;
        if ("config".equals(method)) {
            Map<String, Object> config = new LinkedHashMap<>();
            config.put("hasForumJs", false);
            return EvdavanServer.Reply.ok(config);
        } else if ("threads".equals(method)) {
            int type = (int) number(request.get("type"));
            long lastId = number(request.get("lastId"));
            List<Thread> list = new ArrayList<>();
            for (Thread thread : newestFirst()) {
                boolean mine = type == -1 && user > 0 && thread.post.authorId == user;
                if ((mine || (type != -1 && thread.board == type)) && (lastId <= 0 || thread.post.id < lastId)) {
                    list.add(thread);
                }
            }
            return EvdavanServer.Reply.ok(subjectPage(list, 0));
        } else if ("search".equals(method)) {
            String keyword = request.get("keyword");
            if (keyword == null || keyword.isEmpty()) {
                return EvdavanServer.Reply.fail(1, "no keyword");
            }
            List<Thread> list = new ArrayList<>();
            for (Thread thread : newestFirst()) {
                if (thread.post.title.contains(keyword) || thread.post.message.contains(keyword)) {
                    list.add(thread);
                }
            }
            return EvdavanServer.Reply.ok(subjectPage(list, Math.max(0, (int) number(request.get("page")) - 1) * PAGE_SIZE));
        } else if ("detail".equals(method)) {
            Thread thread = threads.get((int) number(request.get("themeId")));
            if (thread == null) {
                return EvdavanServer.Reply.fail(1, "no such thread");
            }
            thread.views++;
            return EvdavanServer.Reply.ok(detail(thread, request, user));
        } else if ("categories".equals(method)) {
            List<Map<String, Object>> list = new ArrayList<>();
            List<String> names = categoriesOf((int) number(request.get("sectionId")));
            for (int i = 0; i < names.size(); i++) {
                Map<String, Object> category = new LinkedHashMap<>();
                category.put("id", i + 1);
                category.put("name", names.get(i));
                list.add(category);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("categories", list);
            return EvdavanServer.Reply.ok(data);
        }
        if (user <= 0) {
            return EvdavanServer.Reply.fail(10004, "token invalid");
        }
        if ("publish".equals(method)) {
            String title = request.get("title");
            String content = request.get("content");
            if (title == null || title.trim().isEmpty() || content == null || content.trim().isEmpty()) {
                return EvdavanServer.Reply.fail(1, "title and content are needed");
            }
            publish(user, (int) number(request.get("sectionId")), (int) number(request.get("categoryId")), title,
                    withImages(content, request.get("images")));
            return EvdavanServer.Reply.ok(null);
        } else if ("upload".equals(method)) {
            if (request.file == null || request.file.length == 0) {
                return EvdavanServer.Reply.fail(1, "no image");
            }
            int id = nextId++;
            images.put(id, request.file);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("id", id);
            return EvdavanServer.Reply.ok(data);
        } else if ("collections".equals(method)) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Thread collected : newestFirst()) {
                if (collected.collectedBy.contains(user)) {
                    Map<String, Object> item = theme(collected);
                    item.put("collectionId", collected.post.id);
                    list.add(item);
                }
            }
            Map<String, Object> page = new LinkedHashMap<>();
            page.put("list", list);
            page.put("total", list.size());
            return EvdavanServer.Reply.ok(page);
        }
        Thread thread = threads.get((int) number(request.get("themeId")));
        if (thread == null) {
            return EvdavanServer.Reply.fail(1, "no such thread");
        }
        if ("reply".equals(method)) {
            String content = request.get("content");
            if (content == null || content.trim().isEmpty()) {
                return EvdavanServer.Reply.fail(1, "empty reply");
            }
            Post reply = new Post(nextId++, user, "", withImages(content, request.get("images")));
            thread.replies.add(reply);
            return EvdavanServer.Reply.ok(comment(reply, user));
        } else if ("praise".equals(method)) {
            int commentId = (int) number(request.get("commentId"));
            Post target = thread.post.id == commentId ? thread.post : null;
            for (Post reply : thread.replies) {
                if (reply.id == commentId) {
                    target = reply;
                }
            }
            if (target == null) {
                return EvdavanServer.Reply.fail(1, "no such post", "no such post");
            }
            if (!target.praisedBy.add(user)) {
                return EvdavanServer.Reply.fail(1, "already praised", "already praised");
            }
            return EvdavanServer.Reply.ok(String.valueOf(target.praisedBy.size()));
        } else if ("collect".equals(method)) {
            thread.collectedBy.add(user);
            return EvdavanServer.Reply.ok(null);
        } else if ("uncollect".equals(method)) {
            thread.collectedBy.remove(user);
            return EvdavanServer.Reply.ok(null);
        }
        return EvdavanServer.Reply.fail(1, "unknown method " + method);
    }

    private Thread publish(long authorId, int board, int categoryId, String title, String content) {
        Thread thread = new Thread(new Post(nextId++, authorId, title, content), board, categoryId);
        threads.put(thread.post.id, thread);
        return thread;
    }

    private List<String> categoriesOf(int board) {
        List<String> names = categories.get(board);
        if (names == null) {
            names = new ArrayList<>();
            categories.put(board, names);
        }
        return names;
    }

    private String withImages(String content, String imageIds) {
        if (imageIds == null || imageIds.isEmpty()) {
            return content;
        }
        StringBuilder text = new StringBuilder(content);
        for (String id : imageIds.split(",")) {
            if (images.containsKey(Integer.parseInt(id))) {
                text.append(" [img=").append(id).append(']');
            }
        }
        return text.toString();
    }

    private List<Thread> newestFirst() {
        List<Thread> list = new ArrayList<>(threads.values());
        Collections.reverse(list);
        return list;
    }

    private Map<String, Object> subjectPage(List<Thread> list, int from) {
        List<Map<String, Object>> themes = new ArrayList<>();
        for (int i = from; i < list.size() && i < from + PAGE_SIZE; i++) {
            themes.add(theme(list.get(i)));
        }
        Map<String, Object> page = new LinkedHashMap<>();
        page.put("themes", themes);
        page.put("total", list.size());
        return page;
    }

    private Map<String, Object> theme(Thread thread) {
        Map<String, Object> theme = new LinkedHashMap<>();
        theme.put("id", thread.post.id);
        theme.put("themeId", thread.post.id);
        theme.put("title", thread.post.title);
        theme.put("publishName", nick(thread.post.authorId));
        theme.put("publishTime", thread.post.time);
        theme.put("sawNum", thread.views);
        theme.put("commentNum", thread.replies.size());
        theme.put("hot", thread.replies.size() >= PAGE_SIZE);
        return theme;
    }

    private Map<String, Object> detail(Thread thread, EvdavanServer.Request request, long user) {
        List<Post> replies = new ArrayList<>();
        String authorOnly = request.get("onlyAuthor");
        for (Post reply : thread.replies) {
            if (!"1".equals(authorOnly) || reply.authorId == thread.post.authorId) {
                replies.add(reply);
            }
        }
        if ("1".equals(request.get("desc"))) {
            Collections.reverse(replies);
        }
        long lastId = number(request.get("lastId"));
        int from = 0;
        for (int i = 0; i < replies.size(); i++) {
            if (replies.get(i).id == lastId) {
                from = i + 1;
            }
        }
        List<Map<String, Object>> comments = new ArrayList<>();
        for (int i = from; i < replies.size() && i < from + PAGE_SIZE; i++) {
            comments.add(comment(replies.get(i), user));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        Map<String, Object> base = comment(thread.post, user);
        base.put("viewCount", thread.views);
        base.put("replyCount", thread.replies.size());
        data.put("mainPost", base);
        data.put("baseComment", base);
        data.put("comments", comments);
        data.put("normalComments", comments);
        data.put("pageCount", Math.max(1, (replies.size() + PAGE_SIZE - 1) / PAGE_SIZE));
        data.put("normalCommentCount", replies.size());
        data.put("sectionId", thread.board);
        data.put("sectionName", thread.board == 1 ? "customer" : "game");
        data.put("detail", thread.post.message);
        data.put("collected", user > 0 && thread.collectedBy.contains(user));
        data.put("deleted", false);
        return data;
    }

    private Map<String, Object> comment(Post post, long viewer) {
        Map<String, Object> comment = new LinkedHashMap<>();
        comment.put("id", post.id);
        comment.put("authorId", post.authorId);
        comment.put("authorName", nick(post.authorId));
        comment.put("nickname", nick(post.authorId));
        comment.put("title", post.title);
        comment.put("message", post.message);
        comment.put("postTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(post.time)));
        comment.put("praiseCount", post.praisedBy.size());
        comment.put("likeCount", post.praisedBy.size());
        comment.put("approved", true);
        comment.put("praised", viewer > 0 && post.praisedBy.contains(viewer));
        comment.put("icons", new LinkedHashMap<String, Object>());
        return comment;
    }

    private String nick(long userId) {
        EvdavanServer.User user = server.user(userId);
        return user == null ? String.valueOf(userId) : user.nick;
    }

    private static long number(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}

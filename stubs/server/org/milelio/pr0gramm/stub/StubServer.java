/*
 * Stand-in for the site's API and its image and thumbnail hosts, which can't be reached here: a
 * small HTTP server on 127.0.0.1 that holds users, items with their image files, tags, comments,
 * votes, messages, sessions and uploads in memory and computes every answer from that state and the
 * request (see shared API.md). It is started in-process by the tests and the start example, seeded
 * by seed(), and points the app at itself through the address properties that Host reads.
 */
package org.milelio.pr0gramm.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class StubServer {

    public static class User {
        public final long id;
        public final String name, password, email;
        public final int mark;
        final long baseScore, registered;
        String banReason;
        long banTill;
        boolean likesArePublic = true;

        public long banTill() {
            return banTill;
        }
        final List<String> badges = new ArrayList<>();
        public final List<Long> likes = new ArrayList<>();
        public final Map<Long, Integer> itemVotes = new HashMap<>(), commentVotes = new HashMap<>(), tagVotes = new HashMap<>();
        /** The sync log: item/comment/tag id and action code pairs. */
        public final List<long[]> log = new ArrayList<>();
        final List<Long> read = new ArrayList<>();

        User(long id, String name, String password, String email, int mark, long score, long registered) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.email = email;
            this.mark = mark;
            this.baseScore = score;
            this.registered = registered;
        }
    }

    public static class Item {
        public final long id;
        public long promoted;
        public int up, down, flags;
        public final long created;
        public final String image, thumb, user;
        public final List<Tag> tags = new ArrayList<>();

        Item(long id, long promoted, int flags, long created, String image, String thumb, String user) {
            this.id = id;
            this.promoted = promoted;
            this.flags = flags;
            this.created = created;
            this.image = image;
            this.thumb = thumb;
            this.user = user;
        }
    }

    public static class Tag {
        public final long id;
        public final String tag;
        public double confidence;
        String by = "";

        public Tag(long id, String tag, double confidence) {
            this.id = id;
            this.tag = tag;
            this.confidence = confidence;
        }
    }

    public static class Comment {
        public final long id, itemId, parent, created;
        public final String content, name;
        public int up, down;

        Comment(long id, long itemId, long parent, String content, long created, String name) {
            this.id = id;
            this.itemId = itemId;
            this.parent = parent;
            this.content = content;
            this.created = created;
            this.name = name;
        }
    }

    public static class Message {
        public final long id, created;
        public final String from, to, message;

        Message(long id, String from, String to, String message, long created) {
            this.id = id;
            this.from = from;
            this.to = to;
            this.message = message;
            this.created = created;
        }
    }

    private static final int PAGE = 120, COMMENT_PAGE = 10;
    private static StubServer running;

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Item> items = new ArrayList<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<Message> messages = new ArrayList<>();
    public final Map<String, String> sessions = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, String> uploads = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private long nextId = 1000;
    private volatile java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(0);
    public final long now = System.currentTimeMillis() / 1000;

    private StubServer() throws IOException {
        seed();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                gate.await();
                handle(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    /**
     * Starts a freshly seeded server and points the app's addresses at it.
     */
    public static synchronized StubServer start() throws IOException {
        if (running != null) {
            running.server.stop(0);
        }
        running = new StubServer();
        String base = "http://127.0.0.1:" + running.server.getAddress().getPort() + "/";
        System.setProperty("pr0gramm.api", base + "api/");
        System.setProperty("pr0gramm.img", base + "img/");
        System.setProperty("pr0gramm.thumb", base + "thumb/");
        return running;
    }

    /** Holds every answer back until release(), as a slow network would. */
    public void hold() {
        gate = new java.util.concurrent.CountDownLatch(1);
    }

    public void release() {
        gate.countDown();
    }

    /** Takes a file off the image hosts, so that fetching it fails. */
    public synchronized void removeFile(String path) {
        files.remove(path);
    }

    // ---------------------------------------------------------------- seed

    private void seed() throws IOException {
        addUser(1, "cha0s", "geheim", "cha0s@example.org", 2, 1234, now - 3 * 365 * 86400L, "social-share.png", "secret-santa-2014");
        addUser(2, "gamb", "passwort", "gamb@example.org", 1, 321, now - 100 * 86400L, "keyboard.png");
        addUser(3, "holzmann", "hammer", "holz@example.org", 5, 9001, now - 800 * 86400L, "bad_secret-santa-2015");
        User banned = addUser(4, "spammer", "spam", "spam@example.org", 4, -50, now - 10 * 86400L);
        banned.banReason = "Spam";
        banned.banTill = now + 30 * 86400L;
        users.get("gamb").likesArePublic = false;

        Color[] colors = {new Color(0xEE4D2E), new Color(0x1CB992), new Color(0x008FFF), new Color(0xE108E9), new Color(0x5BB91C)};
        String[] colorNames = {"orange", "teal", "blau", "pink", "gruen"};
        String[] uploaders = {"cha0s", "gamb", "holzmann"};
        byte[] gif = Images.gif(64, colors, 50);
        long promotion = 0;
        for (int id = 1; id <= 400; id++) {
            int flags = id % 6 == 0 ? 2 : id % 9 == 0 ? 4 : 1;
            String ext = new String[]{".webm", ".jpg", ".png", ".gif"}[id % 4];
            Color color = colors[id % colors.length];
            String image = "i/" + id + ext, thumb = "t/" + id + ".jpg";
            files.put("thumb/" + thumb, Images.write(Images.picture(64, color, id % 2 == 0), "jpg"));
            files.put("img/" + image, ext.equals(".gif") ? gif : ext.equals(".webm") ? Images.webm()
                    : Images.write(Images.picture(256, color, id % 2 == 0), ext.substring(1)));
            Item item = new Item(id, id % 3 != 0 ? ++promotion : 0, flags, now - (401 - id) * 3600L, image, thumb, uploaders[id % 3]);
            item.up = 10 + id % 17;
            item.down = id % 5;
            item.tags.add(new Tag(nextId++, colorNames[id % colors.length], 0.5 + (id % 5) / 10.0));
            item.tags.add(new Tag(nextId++, ext.substring(1), 0.3));
            if (id % 11 == 0) item.tags.add(new Tag(nextId++, "repost", 0.9));
            if (id % 13 == 0) item.tags.add(new Tag(nextId++, "original content", 0.8));
            items.add(item);
            for (int c = 0; c < id % 3; c++) {
                Comment top = addComment(id, 0, "Kommentar " + (c + 1) + " zu " + id, item.created + 60 * (c + 1), uploaders[(id + c + 1) % 3]);
                if (c == 0) addComment(id, top.id, "Antwort auf " + top.id, item.created + 300, uploaders[(id + 2) % 3]);
            }
        }
        addComment(2, 0, "Schau mal https://pr0gramm.com/new/5 und https://example.org/", now - 60, "gamb");
        messages.add(new Message(nextId++, "holzmann", "cha0s", "Hallo cha0s, alles klar?", now - 7200));
        messages.add(new Message(nextId++, "cha0s", "holzmann", "Ja, danke!", now - 3600));
    }

    private User addUser(long id, String name, String password, String email, int mark, long score, long registered, String... badges) {
        User user = new User(id, name, password, email, mark, score, registered);
        Collections.addAll(user.badges, badges);
        users.put(name, user);
        return user;
    }

    private Comment addComment(long itemId, long parent, String content, long created, String name) {
        Comment comment = new Comment(nextId++, itemId, parent, content, created, name);
        comment.up = (int) (comment.id % 7);
        comment.down = (int) (comment.id % 3);
        comments.add(comment);
        return comment;
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException, JSONException {
        String path = ex.getRequestURI().getPath().substring(1);
        if (files.containsKey(path)) {
            byte[] body = files.get(path);
            send(ex, 200, path.endsWith(".webm") ? "video/webm" : "image/" + path.substring(path.lastIndexOf('.') + 1), body);
            return;
        }
        if (!path.startsWith("api/")) {
            json(ex, 404, error("notFound", "Unknown path " + path));
            return;
        }
        path = path.substring(4);
        byte[] body = read(ex.getRequestBody());
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            p.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        User me = session(ex.getRequestHeaders().getFirst("Cookie"));

        switch (path) {
            case "items/get": json(ex, 200, itemsGet(p, me)); return;
            case "items/info": json(ex, 200, itemInfo(Long.parseLong(p.get("itemId")))); return;
            case "profile/info": json(ex, 200, profileInfo(p, me)); return;
            case "profile/comments": json(ex, 200, profileComments(p)); return;
            case "user/login": login(ex, p); return;
            case "user/sendpasswordresetmail": json(ex, 200, new JSONObject().put("success", byEmail(p.get("email")))); return;
        }
        if (me == null) {
            json(ex, 403, error("forbidden", "Nicht angemeldet"));
            return;
        }
        switch (path) {
            case "user/sync": json(ex, 200, sync(me, p)); return;
            case "inbox/unread": json(ex, 200, inbox(me, true)); return;
            case "inbox/all": json(ex, 200, inbox(me, false)); return;
            case "inbox/messages": json(ex, 200, privateMessages(me)); return;
            case "inbox/post":
                messages.add(new Message(nextId++, me.name, byId(Long.parseLong(p.get("recipientId"))).name, p.get("comment"), now()));
                json(ex, 200, new JSONObject().put("success", true));
                return;
            case "items/vote": voteItem(me, Long.parseLong(p.get("id")), Integer.parseInt(p.get("vote"))); json(ex, 200, new JSONObject()); return;
            case "comments/vote": voteComment(me, Long.parseLong(p.get("id")), Integer.parseInt(p.get("vote"))); json(ex, 200, new JSONObject()); return;
            case "tags/vote": voteTag(me, Long.parseLong(p.get("id")), Integer.parseInt(p.get("vote"))); json(ex, 200, new JSONObject()); return;
            case "tags/add": json(ex, 200, new JSONObject().put("tags", addTags(item(Long.parseLong(p.get("itemId"))), p.get("tags"), me))); return;
            case "comments/post": {
                long itemId = Long.parseLong(p.get("itemId"));
                Comment c = addComment(itemId, Long.parseLong(p.get("parentId")), p.get("comment"), now(), me.name);
                c.up = 1;
                c.down = 0;
                json(ex, 200, new JSONObject().put("commentId", c.id).put("comments", itemComments(itemId)));
                return;
            }
            case "items/upload": json(ex, 200, new JSONObject().put("key", upload(contentType, body))); return;
            case "items/post": json(ex, 200, post(me, p)); return;
        }
        json(ex, 404, error("notFound", "Unknown path " + path));
    }

    private static JSONObject error(String error, String msg) throws JSONException {
        return new JSONObject().put("error", error).put("msg", msg);
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> form(String query) throws IOException {
        Map<String, String> result = new HashMap<>();
        if (query == null) return result;
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (!result.containsKey(key)) {
                result.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    /** The session named by the "me" cookie's id. */
    private User session(String cookieHeader) throws IOException {
        if (cookieHeader == null) return null;
        for (String cookie : cookieHeader.split(";")) {
            cookie = cookie.trim();
            if (cookie.startsWith("me=")) {
                try {
                    String id = new JSONObject(URLDecoder.decode(cookie.substring(3), "UTF-8")).getString("id");
                    if (sessions.containsKey(id)) return users.get(sessions.get(id));
                } catch (JSONException | IllegalArgumentException ignored) {
                }
            }
        }
        return null;
    }

    private long now() {
        return System.currentTimeMillis() / 1000;
    }

    public Item item(long id) {
        for (Item item : items) if (item.id == id) return item;
        throw new IllegalArgumentException("No item " + id);
    }

    public User byId(long id) {
        for (User user : users.values()) if (user.id == id) return user;
        throw new IllegalArgumentException("No user " + id);
    }

    private boolean byEmail(String email) {
        for (User user : users.values()) if (user.email.equalsIgnoreCase(email)) return true;
        return false;
    }

    private long score(User user) {
        long score = user.baseScore;
        for (Item item : items) if (item.user.equals(user.name)) score += item.up - item.down;
        return score;
    }

    // ---------------------------------------------------------------- answers

    private JSONObject itemsGet(Map<String, String> p, User me) throws JSONException {
        int flags = p.containsKey("flags") ? Integer.parseInt(p.get("flags")) : 1;
        if (me == null) flags &= 1;
        final boolean promoted = "1".equals(p.get("promoted"));
        List<Item> list = new ArrayList<>();
        User likes = p.containsKey("likes") ? users.get(p.get("likes")) : null;
        if (likes != null && !likes.likesArePublic && likes != me) {
            return new JSONObject().put("error", "likesArePrivate").put("items", new JSONArray());
        }
        for (Item item : items) {
            if ((item.flags & flags) == 0 || (promoted && item.promoted == 0)) continue;
            if (p.containsKey("user") && !item.user.equals(p.get("user"))) continue;
            if (p.containsKey("likes") && (likes == null || !likes.likes.contains(item.id))) continue;
            if (p.containsKey("tags") && !hasTag(item, p.get("tags"))) continue;
            list.add(item);
        }
        // sorted newest first, by promotion id in promoted mode, else by id
        Collections.sort(list, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                return Long.compare(key(b, promoted), key(a, promoted));
            }
        });
        List<Item> page = new ArrayList<>();
        boolean atEnd, atStart;
        if (p.containsKey("newer")) {
            long newer = Long.parseLong(p.get("newer"));
            for (int i = list.size() - 1; i >= 0 && page.size() < PAGE; i--) {
                if (key(list.get(i), promoted) > newer) page.add(list.get(i));
            }
            atEnd = false;
            atStart = page.isEmpty() || key(page.get(page.size() - 1), promoted) == key(list.get(0), promoted);
        } else {
            long older = p.containsKey("older") ? Long.parseLong(p.get("older")) : Long.MAX_VALUE;
            int skipped = 0;
            for (Item item : list) {
                if (key(item, promoted) >= older) skipped++;
                else if (page.size() < PAGE) page.add(item);
            }
            atStart = skipped == 0;
            atEnd = skipped + page.size() == list.size();
        }
        JSONArray array = new JSONArray();
        for (Item item : page) {
            array.put(new JSONObject().put("id", item.id).put("promoted", item.promoted).put("up", item.up)
                    .put("down", item.down).put("created", item.created).put("image", item.image)
                    .put("thumb", item.thumb).put("source", "").put("flags", item.flags)
                    .put("user", item.user).put("mark", users.get(item.user).mark));
        }
        return new JSONObject().put("atEnd", atEnd).put("atStart", atStart).put("error", JSONObject.NULL).put("items", array);
    }

    private static long key(Item item, boolean promoted) {
        return promoted ? item.promoted : item.id;
    }

    private static boolean hasTag(Item item, String tag) {
        for (Tag t : item.tags) if (t.tag.equalsIgnoreCase(tag.trim())) return true;
        return false;
    }

    private JSONObject itemInfo(long itemId) throws JSONException {
        return new JSONObject().put("tags", tags(item(itemId))).put("comments", itemComments(itemId));
    }

    private JSONArray tags(Item item) throws JSONException {
        JSONArray tags = new JSONArray();
        for (Tag tag : item.tags) {
            tags.put(new JSONObject().put("id", tag.id).put("tag", tag.tag).put("confidence", tag.confidence));
        }
        return tags;
    }

    private JSONArray itemComments(long itemId) throws JSONException {
        JSONArray array = new JSONArray();
        for (Comment c : comments) {
            if (c.itemId != itemId) continue;
            array.put(new JSONObject().put("id", c.id).put("parent", c.parent).put("content", c.content)
                    .put("created", c.created).put("up", c.up).put("down", c.down)
                    .put("mark", users.get(c.name).mark).put("name", c.name));
        }
        return array;
    }

    private JSONArray addTags(Item item, String text, User by) throws JSONException {
        for (String tag : text.split(",")) {
            if (!tag.trim().isEmpty() && !hasTag(item, tag)) {
                Tag added = new Tag(nextId++, tag.trim(), 0.2);
                added.by = by.name;
                item.tags.add(added);
            }
        }
        return tags(item);
    }

    private JSONObject userComment(Comment c) throws JSONException {
        return new JSONObject().put("id", c.id).put("itemId", c.itemId).put("content", c.content)
                .put("created", c.created).put("thumb", item(c.itemId).thumb).put("up", c.up).put("down", c.down);
    }

    private List<Comment> commentsBy(String name, int flags) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments) {
            if (c.name.equals(name) && (item(c.itemId).flags & flags) != 0) list.add(c);
        }
        Collections.sort(list, new Comparator<Comment>() {
            @Override
            public int compare(Comment a, Comment b) {
                return Long.compare(b.created, a.created);
            }
        });
        return list;
    }

    private JSONObject profileInfo(Map<String, String> p, User me) throws JSONException {
        User user = users.get(p.get("name"));
        if (user == null) {
            return error("notFound", "Benutzer \"" + p.get("name") + "\" existiert nicht.");
        }
        int flags = p.containsKey("flags") ? Integer.parseInt(p.get("flags")) : 1;
        JSONArray badges = new JSONArray();
        for (String badge : user.badges) badges.put(new JSONObject().put("image", badge));
        JSONArray uploads = new JSONArray(), likes = new JSONArray(), recent = new JSONArray();
        int uploadCount = 0;
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            if (!item.user.equals(user.name)) continue;
            uploadCount++;
            if ((item.flags & flags) != 0 && uploads.length() < 7) uploads.put(new JSONObject().put("id", item.id).put("thumb", item.thumb));
        }
        boolean likesVisible = user.likesArePublic || user == me;
        for (int i = user.likes.size() - 1; i >= 0 && likesVisible && likes.length() < 7; i--) {
            Item item = item(user.likes.get(i));
            if ((item.flags & flags) != 0) likes.put(new JSONObject().put("id", item.id).put("thumb", item.thumb));
        }
        List<Comment> byUser = commentsBy(user.name, flags);
        for (int i = 0; i < byUser.size() && i < COMMENT_PAGE; i++) recent.put(userComment(byUser.get(i)));
        int tagCount = 0;
        for (Item item : items) for (Tag tag : item.tags) if (tag.by.equals(user.name)) tagCount++;
        int commentCount = 0;
        for (Comment c : comments) if (c.name.equals(user.name)) commentCount++;
        return new JSONObject()
                .put("user", new JSONObject().put("id", user.id).put("name", user.name)
                        .put("registered", user.registered).put("score", score(user)).put("mark", user.mark))
                .put("badges", badges).put("commentCount", commentCount).put("uploadCount", uploadCount)
                .put("likeCount", user.likes.size()).put("tagCount", tagCount).put("likesArePublic", likesVisible)
                .put("uploads", uploads).put("likes", likes).put("comments", recent);
    }

    private JSONObject profileComments(Map<String, String> p) throws JSONException {
        int flags = p.containsKey("flags") ? Integer.parseInt(p.get("flags")) : 1;
        List<Comment> all = commentsBy(p.get("name"), flags);
        List<Comment> page = new ArrayList<>();
        if (p.containsKey("after")) {
            long after = Long.parseLong(p.get("after"));
            for (int i = all.size() - 1; i >= 0 && page.size() < COMMENT_PAGE; i--) {
                if (all.get(i).created > after) page.add(0, all.get(i));
            }
        } else {
            long before = Long.parseLong(p.get("before"));
            for (Comment c : all) {
                if (c.created < before && page.size() < COMMENT_PAGE) page.add(c);
            }
        }
        JSONArray array = new JSONArray();
        for (Comment c : page) array.put(userComment(c));
        boolean hasOlder = !page.isEmpty() && all.indexOf(page.get(page.size() - 1)) < all.size() - 1;
        boolean hasNewer = !page.isEmpty() && all.indexOf(page.get(0)) > 0;
        return new JSONObject().put("hasOlder", hasOlder).put("hasNewer", hasNewer).put("comments", array);
    }

    private void login(HttpExchange ex, Map<String, String> p) throws IOException, JSONException {
        User user = users.get(p.get("name"));
        if (user == null || !user.password.equals(p.get("password"))) {
            json(ex, 200, new JSONObject().put("success", false).put("ban", JSONObject.NULL));
            return;
        }
        if (user.banTill > now()) {
            json(ex, 200, new JSONObject().put("success", false).put("ban", new JSONObject()
                    .put("banned", true).put("reason", user.banReason).put("till", user.banTill)));
            return;
        }
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder id = new StringBuilder();
        for (byte b : bytes) id.append(String.format("%02x", b));
        sessions.put(id.toString(), user.name);
        String me = new JSONObject().put("n", user.name).put("id", id.toString()).toString();
        ex.getResponseHeaders().add("Set-Cookie", "me=" + URLEncoder.encode(me, "UTF-8") + "; Path=/");
        json(ex, 200, new JSONObject().put("success", true).put("ban", JSONObject.NULL));
    }

    private JSONObject sync(User me, Map<String, String> p) throws JSONException {
        int lastId = Integer.parseInt(p.containsKey("lastId") ? p.get("lastId") : "0");
        JSONArray log = new JSONArray();
        for (int i = Math.max(0, Math.min(lastId, me.log.size())); i < me.log.size(); i++) {
            log.put(me.log.get(i)[0]).put(me.log.get(i)[1]);
        }
        return new JSONObject().put("inboxCount", unread(me)).put("lastId", me.log.size()).put("log", log);
    }

    public synchronized int unread(User user) throws JSONException {
        int unread = 0;
        for (JSONObject m : inboxEntries(user)) if (!user.read.contains(m.getLong("id"))) unread++;
        return unread;
    }

    /** Comments by others on the user's items and replies to the user's comments, then private messages to the user. */
    private List<JSONObject> inboxEntries(User me) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (Comment c : comments) {
            if (c.name.equals(me.name)) continue;
            boolean reply = false;
            for (Comment parent : comments) if (parent.id == c.parent && parent.name.equals(me.name)) reply = true;
            if (!reply && !item(c.itemId).user.equals(me.name)) continue;
            User from = users.get(c.name);
            list.add(new JSONObject().put("id", c.id).put("itemId", c.itemId).put("thumb", item(c.itemId).thumb)
                    .put("name", c.name).put("mark", from.mark).put("senderId", from.id).put("score", c.up - c.down)
                    .put("created", c.created).put("message", c.content));
        }
        for (Message m : messages) {
            if (!m.to.equals(me.name)) continue;
            User from = users.get(m.from);
            list.add(new JSONObject().put("id", m.id).put("itemId", 0).put("thumb", JSONObject.NULL)
                    .put("name", m.from).put("mark", from.mark).put("senderId", from.id).put("score", 0)
                    .put("created", m.created).put("message", m.message));
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("created"), a.optLong("created"));
            }
        });
        return list;
    }

    private JSONObject inbox(User me, boolean unreadOnly) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject m : inboxEntries(me)) {
            if (unreadOnly && me.read.contains(m.getLong("id"))) continue;
            array.put(m);
            if (unreadOnly) me.read.add(m.getLong("id"));
        }
        return new JSONObject().put("messages", array);
    }

    private JSONObject privateMessages(User me) throws JSONException {
        JSONArray array = new JSONArray();
        for (int i = messages.size() - 1; i >= 0; i--) {
            Message m = messages.get(i);
            if (!m.to.equals(me.name) && !m.from.equals(me.name)) continue;
            User from = users.get(m.from);
            array.put(new JSONObject().put("id", m.id).put("created", m.created).put("message", m.message)
                    .put("sent", m.from.equals(me.name)).put("senderId", from.id).put("senderName", from.name)
                    .put("senderMark", from.mark));
        }
        return new JSONObject().put("messages", array);
    }

    private void voteItem(User me, long id, int vote) {
        Item item = item(id);
        Integer before = me.itemVotes.get(id);
        int old = before == null ? 0 : before;
        if (old >= 1) item.up--;
        if (old == -1) item.down--;
        if (vote >= 1) item.up++;
        if (vote == -1) item.down++;
        me.itemVotes.put(id, vote);
        if (vote == 2 && !me.likes.contains(id)) me.likes.add(id);
        if (vote != 2) me.likes.remove(id);
        me.log.add(new long[]{id, vote == 2 ? 10 : 2 + vote});
    }

    private void voteComment(User me, long id, int vote) {
        for (Comment c : comments) {
            if (c.id != id) continue;
            Integer before = me.commentVotes.get(id);
            int old = before == null ? 0 : before;
            if (old >= 1) c.up--;
            if (old == -1) c.down--;
            if (vote >= 1) c.up++;
            if (vote == -1) c.down++;
        }
        me.commentVotes.put(id, vote);
        me.log.add(new long[]{id, 5 + vote});
    }

    private void voteTag(User me, long id, int vote) {
        me.tagVotes.put(id, vote);
        me.log.add(new long[]{id, 8 + vote});
    }

    /** Keeps the multipart field "image" and answers the key that items/post names it by. */
    private String upload(String contentType, byte[] body) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"image\"")) continue;
            String headers = part.substring(0, headerEnd);
            int name = headers.indexOf("filename=\"");
            String fileName = name < 0 ? "upload.jpg" : headers.substring(name + 10, headers.indexOf('"', name + 10));
            byte[] data = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String key = Long.toHexString(random.nextLong());
            String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase().replace(".jpeg", ".jpg") : ".jpg";
            files.put("upload/" + key + ext, data);
            uploads.put(key, "upload/" + key + ext);
            return key;
        }
        throw new IOException("No image in the upload");
    }

    private JSONObject post(User me, Map<String, String> p) throws IOException, JSONException {
        String upload = uploads.remove(p.get("key"));
        if (upload == null) {
            return error("invalidKey", "Unbekannter Upload");
        }
        byte[] data = files.get(upload);
        boolean picture = data.length > 4 && ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8
                || data[0] == (byte) 0x89 && data[1] == 'P' || data[0] == 'G' && data[1] == 'I'
                || data[0] == 0x1A && data[1] == 0x45);
        if (!picture) {
            files.remove(upload);
            return error("invalidType", "Kein Bild und kein Video");
        }
        long id = items.get(items.size() - 1).id + 1;
        String ext = upload.substring(upload.lastIndexOf('.'));
        String image = "i/" + id + ext, thumb = "t/" + id + ".jpg";
        files.put("img/" + image, files.remove(upload));
        // Every upload gets the same white circle as its thumbnail here, whereas the site's own
        // thumbnail shows the uploaded picture.
        files.put("thumb/" + thumb, Images.write(Images.picture(64, Color.WHITE, true), "jpg"));
        int flags = "nsfl".equals(p.get("sfwstatus")) ? 4 : "nsfw".equals(p.get("sfwstatus")) ? 2 : 1;
        Item item = new Item(id, 0, flags, now(), image, thumb, me.name);
        addTags(item, p.get("tags"), me);
        items.add(item);
        return new JSONObject().put("error", JSONObject.NULL).put("itemId", id);
    }
}

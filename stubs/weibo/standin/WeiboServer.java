// Stand-in for the Weibo API server (api.weibo.com and rm.api.weibo.com) and its OAuth sign-in,
// which can't be had here. It serves on 127.0.0.1 the calls that engine/WeiboAPIHelper makes,
// keeping its own state in memory from stubs/weibo/seed.json, plus the pictures it hands out and
// the release that the Umeng stand-in asks for. Sign-in approves at once.
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Answers the Weibo API from memory. handle gathers query, form and multipart parameters into one
 * map, then sends API paths to api() under the object's lock, the authorize path to authorizePage,
 * and every other path to the in-memory files. reset() rebuilds users, follows, statuses,
 * comments, favourites and pictures from the seed, and ids for new statuses and comments continue
 * from 5000. Counts of reposts, comments, followers, friends and favourites are not stored but
 * recounted from that state in every answer. holdPicturesAfter and openPictures let tests delay
 * pic/ downloads.
 */
public class WeiboServer {
    private static final Pattern MENTION = Pattern.compile("@([\u4e00-\u9fa5\\w_-]+)");
    private static final String SOURCE = "<a href=\"http://weibo.com/\" rel=\"nofollow\">KesoGo</a>";
    private static WeiboServer instance;

    private final HttpServer http;
    private final String base;

    // state, rebuilt from the seed by reset()
    private final Map<Long, JSONObject> users = new LinkedHashMap<>();
    private final Set<String> follows = new HashSet<>();
    private final TreeMap<Long, JSONObject> statuses = new TreeMap<>();
    private final TreeMap<Long, JSONObject> comments = new TreeMap<>();
    private final Map<Long, LinkedHashMap<Long, Long>> favorites = new HashMap<>();
    private final Map<Long, Map<String, Integer>> unread = new HashMap<>();
    private final Map<String, Long> codes = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private volatile java.util.concurrent.Semaphore pictureGate;
    private JSONObject seed;
    private long nextId;
    private int nextCode;

    /** Starts the one server of this JVM on a free loopback port, or returns it. */
    public static synchronized WeiboServer start() throws IOException {
        if (instance == null)
            instance = new WeiboServer();
        return instance;
    }

    private WeiboServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::handle);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        reset();
    }

    /** The base URL, e.g. http://127.0.0.1:PORT/, for the weibo.server setting. */
    public String getBase() {
        return base;
    }

    /** Throws away every change and starts again from the seed. */
    public synchronized void reset() throws IOException {
        seed = JSON.parseObject(new String(Files.readAllBytes(new File("stubs/weibo/seed.json").toPath()),
                StandardCharsets.UTF_8));
        pictureGate = null;
        users.clear(); follows.clear(); statuses.clear(); comments.clear(); favorites.clear();
        unread.clear(); codes.clear(); tokens.clear(); files.clear();
        long now = System.currentTimeMillis();
        for (Object o : seed.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            users.put(u.getLongValue("id"), u);
            files.put("img/avatar_" + u.get("id") + ".jpg", image(u.getString("color"), 120, 120, true));
            files.put("img/cover_" + u.get("id") + ".jpg", image(u.getString("color"), 480, 200, false));
        }
        for (Object o : seed.getJSONArray("follows"))
            follows.add(((JSONArray) o).getLong(0) + ">" + ((JSONArray) o).getLong(1));
        nextId = 5000;
        for (Object o : seed.getJSONArray("statuses")) {
            JSONObject s = (JSONObject) ((JSONObject) o).clone();
            s.put("time", now - s.getLongValue("minutes_ago") * 60000);
            if (s.containsKey("pic")) {
                String name = "pic/" + s.get("id") + ".jpg";
                files.put(name, image(s.getString("pic"), 400, 300, false));
                s.put("pic", name);
            }
            statuses.put(s.getLongValue("id"), s);
        }
        for (Object o : seed.getJSONArray("comments")) {
            JSONObject c = (JSONObject) ((JSONObject) o).clone();
            c.put("time", now - c.getLongValue("minutes_ago") * 60000);
            comments.put(c.getLongValue("id"), c);
        }
        for (Object o : seed.getJSONArray("favorites"))
            favoritesOf(((JSONArray) o).getLong(0)).put(((JSONArray) o).getLong(1), now);
        JSONArray emotions = seed.getJSONArray("emotions");
        for (int i = 0; i < emotions.size(); i++)
            files.put("emotion/" + i + ".gif", gif(emotions.getJSONObject(i).getString("color")));
        JSONObject release = seed.getJSONObject("release");
        byte[] apk = new byte[release.getIntValue("size")];
        for (int i = 0; i < apk.length; i++)
            apk[i] = (byte) (i * 31 + i / 256);
        files.put("apk/KesoGo_" + release.getString("version") + ".apk", apk);
    }

    /** The unread counts of a user, as remind/unread_count reports them. */
    public synchronized Map<String, Integer> unreadOf(long uid) {
        Map<String, Integer> counts = unread.get(uid);
        if (counts == null) {
            counts = new HashMap<>();
            counts.put("cmt", 0);
            counts.put("mention_status", 0);
            unread.put(uid, counts);
        }
        return counts;
    }

    /** Whether a status of this id is still there (tests look at the server's state). */
    public synchronized boolean hasStatus(long id) {
        return statuses.containsKey(id);
    }

    /** The newest status, as the timeline of its author shows it. */
    public synchronized JSONObject newestStatus() {
        JSONObject s = statuses.lastEntry().getValue();
        return statusJson(s, s.getLongValue("user"));
    }

    /** Whether one user follows another. */
    public synchronized boolean isFollowing(long uid, long target) {
        return follows.contains(uid + ">" + target);
    }

    /** Posts a status as a user, as statuses/update does. */
    public synchronized JSONObject post(long uid, String text) {
        return statusJson(newStatus(uid, text, null, null), uid);
    }

    /** Comments on a status as a user, as comments/create does. */
    public synchronized JSONObject comment(long uid, long statusId, String text) {
        return commentJson(newComment(uid, statusId, text, null), uid, true);
    }

    /** Posts a status with a picture of the given colour, as statuses/upload does. */
    public synchronized JSONObject postWithPicture(long uid, String text, String color) {
        String pic = "pic/" + (nextId + 1) + ".jpg";
        files.put(pic, image(color, 400, 300, false));
        return statusJson(newStatus(uid, text, null, pic), uid);
    }

    /**
     * Lets only the next n picture requests through; the rest wait for openPictures(), as on a
     * slow network.
     */
    public void holdPicturesAfter(int n) {
        pictureGate = new java.util.concurrent.Semaphore(n);
    }

    public void openPictures() {
        pictureGate.release(1000);
        pictureGate = null;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> q = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), q);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> parts = new HashMap<>();
            if (type != null && type.startsWith("multipart/form-data"))
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), q, parts);
            else
                parseForm(new String(body, StandardCharsets.UTF_8), q);
            if (path.equals("oauth2/authorize")) {
                send(ex, 200, "text/html; charset=utf-8", authorizePage(q).getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("2/") || path.startsWith("oauth2/") || path.equals("umeng/update")) {
                Object answer;
                synchronized (this) {
                    answer = api(path, q, parts);
                }
                if (answer instanceof ApiError) {
                    ApiError e = (ApiError) answer;
                    JSONObject err = new JSONObject();
                    err.put("error", e.error);
                    err.put("error_code", e.code);
                    err.put("request", "/" + path);
                    send(ex, e.http, "application/json; charset=utf-8", err.toJSONString().getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8));
                }
            } else {
                byte[] file;
                synchronized (this) {
                    file = files.get(path);
                }
                java.util.concurrent.Semaphore gate = pictureGate;
                if (gate != null && path.startsWith("pic/"))
                    gate.acquireUninterruptibly();
                if (file == null)
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else
                    sendFile(ex, path, file);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A page that sends the browser on to redirect_uri with a code, approving at once. */
    private synchronized String authorizePage(Map<String, String> q) {
        // Unlike the real authorize page, where the user logs in, a uid parameter picks the
        // account here; without one the first seeded user is signed in.
        long uid = q.containsKey("uid") ? Long.parseLong(q.get("uid")) : users.keySet().iterator().next();
        String code = "code" + (++nextCode);
        codes.put(code, uid);
        String target = q.get("redirect_uri") + "?code=" + code;
        return "<html><body><a id=\"go\" href=\"" + target + "\">授权</a><script>location.href='" + target
                + "';</script></body></html>";
    }

    private Object api(String path, Map<String, String> q, Map<String, byte[]> parts) {
        if (path.equals("oauth2/access_token")) {
            Long uid = codes.remove(q.get("code"));
            if (uid == null)
                return new ApiError(400, 21325, "invalid_grant");
            String token = "2.00" + Long.toHexString(Double.doubleToLongBits(Math.random()));
            tokens.put(token, uid);
            JSONObject o = new JSONObject(true);
            o.put("access_token", token);
            o.put("expires_in", 157679999);
            o.put("remind_in", "157679999");
            o.put("uid", String.valueOf(uid));
            return o;
        }
        if (path.equals("umeng/update")) {
            JSONObject release = (JSONObject) seed.getJSONObject("release").clone();
            release.put("path", base + "apk/KesoGo_" + release.getString("version") + ".apk");
            return release;
        }
        Long me = tokens.get(q.get("access_token"));
        if (me == null)
            return new ApiError(401, 21327, "expired_token");
        int count = q.containsKey("count") ? Integer.parseInt(q.get("count")) : 20;
        // Apart from favorites.json, lists page only by max_id and count; the page and since_id
        // parameters of the real API are ignored.
        long maxId = q.containsKey("max_id") ? Long.parseLong(q.get("max_id")) : 0;
        switch (path.substring(2)) {
        case "users/show.json": {
            JSONObject u = q.containsKey("uid") ? users.get(Long.parseLong(q.get("uid"))) : byName(q.get("screen_name"));
            return u == null ? new ApiError(400, 20003, "User does not exists!") : userJson(u, me);
        }
        case "statuses/home_timeline.json": {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject s : statuses.descendingMap().values()) {
                long author = s.getLongValue("user");
                if (author == me || follows.contains(me + ">" + author))
                    list.add(s);
            }
            return statusPage("statuses", list, maxId, count, me);
        }
        case "statuses/user_timeline.json": {
            long uid = q.containsKey("uid") ? Long.parseLong(q.get("uid")) : me;
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject s : statuses.descendingMap().values())
                if (s.getLongValue("user") == uid)
                    list.add(s);
            return statusPage("statuses", list, maxId, count, me);
        }
        case "statuses/mentions.json": {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject s : statuses.descendingMap().values())
                if (mentioned(s.getString("text")).contains(me))
                    list.add(s);
            return statusPage("statuses", list, maxId, count, me);
        }
        case "statuses/repost_timeline.json": {
            long id = Long.parseLong(q.get("id"));
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject s : statuses.descendingMap().values())
                if (s.getLongValue("retweet") == id)
                    list.add(s);
            return statusPage("reposts", list, maxId, count, me);
        }
        case "statuses/show.json": {
            JSONObject s = statuses.get(Long.parseLong(q.get("id")));
            return s == null ? new ApiError(400, 20101, "Target weibo does not exist!") : statusJson(s, me);
        }
        case "statuses/update.json":
        case "statuses/upload.json": {
            String pic = null;
            if (parts.containsKey("pic")) {
                pic = "pic/" + (nextId + 1) + ".jpg";
                files.put(pic, parts.get("pic"));
            } else if (path.endsWith("upload.json")) {
                return new ApiError(400, 20007, "Does multipart has image?");
            }
            if (q.get("status") == null || q.get("status").isEmpty())
                return new ApiError(400, 20008, "Content is null!");
            return statusJson(newStatus(me, q.get("status"), null, pic), me);
        }
        case "statuses/repost.json": {
            JSONObject s = statuses.get(Long.parseLong(q.get("id")));
            if (s == null)
                return new ApiError(400, 20101, "Target weibo does not exist!");
            long origin = s.containsKey("retweet") ? s.getLongValue("retweet") : s.getLongValue("id");
            String text = q.get("status") == null || q.get("status").isEmpty() ? "转发微博" : q.get("status");
            JSONObject repost = newStatus(me, text, origin, null);
            if ("1".equals(q.get("is_comment")) || "3".equals(q.get("is_comment")))
                newComment(me, s.getLongValue("id"), text, null);
            return statusJson(repost, me);
        }
        case "statuses/destroy.json": {
            JSONObject s = statuses.get(Long.parseLong(q.get("id")));
            if (s == null)
                return new ApiError(400, 20101, "Target weibo does not exist!");
            if (s.getLongValue("user") != me)
                return new ApiError(403, 20102, "Not your own weibo!");
            JSONObject answer = statusJson(s, me);
            statuses.remove(s.getLongValue("id"));
            return answer;
        }
        case "comments/show.json": {
            long id = Long.parseLong(q.get("id"));
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject c : comments.descendingMap().values())
                if (c.getLongValue("status") == id)
                    list.add(c);
            return commentPage(list, maxId, count, me, false);
        }
        case "comments/to_me.json": {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject c : comments.descendingMap().values())
                if (c.getLongValue("user") != me && toMe(c, me))
                    list.add(c);
            return commentPage(list, maxId, count, me, true);
        }
        case "comments/create.json":
        case "comments/reply.json": {
            JSONObject s = statuses.get(Long.parseLong(q.get("id")));
            if (s == null)
                return new ApiError(400, 20101, "Target weibo does not exist!");
            Long reply = null;
            if (path.endsWith("reply.json")) {
                JSONObject replied = comments.get(Long.parseLong(q.get("cid")));
                if (replied == null)
                    return new ApiError(400, 20201, "Target weibo comment does not exist!");
                reply = replied.getLongValue("id");
            }
            if (q.get("comment") == null || q.get("comment").isEmpty())
                return new ApiError(400, 20008, "Content is null!");
            return commentJson(newComment(me, s.getLongValue("id"), q.get("comment"), reply), me, true);
        }
        case "comments/destroy.json": {
            JSONObject c = comments.get(Long.parseLong(q.get("cid")));
            if (c == null)
                return new ApiError(400, 20201, "Target weibo comment does not exist!");
            if (c.getLongValue("user") != me)
                return new ApiError(403, 20203, "Not your own comment!");
            JSONObject answer = commentJson(c, me, true);
            comments.remove(c.getLongValue("id"));
            return answer;
        }
        case "favorites.json": {
            int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
            List<Map.Entry<Long, Long>> all = new ArrayList<>(favoritesOf(me).entrySet());
            JSONArray list = new JSONArray();
            for (int i = all.size() - 1 - (page - 1) * count; i >= 0 && list.size() < count; i--) {
                JSONObject s = statuses.get(all.get(i).getKey());
                JSONObject f = new JSONObject(true);
                f.put("status", s != null ? statusJson(s, me) : deletedJson(all.get(i).getKey()));
                f.put("tags", new JSONArray());
                f.put("favorited_time", date(all.get(i).getValue()));
                list.add(f);
            }
            JSONObject o = new JSONObject(true);
            o.put("favorites", list);
            o.put("total_number", all.size());
            return o;
        }
        case "favorites/create.json":
        case "favorites/destroy.json": {
            long id = Long.parseLong(q.get("id"));
            JSONObject s = statuses.get(id);
            if (s == null)
                return new ApiError(400, 20101, "Target weibo does not exist!");
            boolean create = path.endsWith("create.json");
            if (create == favoritesOf(me).containsKey(id))
                return create ? new ApiError(403, 20704, "Your has collected this status!")
                        : new ApiError(403, 20705, "This status has not been collected!");
            if (create)
                favoritesOf(me).put(id, System.currentTimeMillis());
            else
                favoritesOf(me).remove(id);
            JSONObject f = new JSONObject(true);
            f.put("status", statusJson(s, me));
            f.put("favorited_time", date(System.currentTimeMillis()));
            return f;
        }
        case "friendships/friends.json":
        case "friendships/followers.json": {
            long uid = q.containsKey("uid") && !q.get("uid").isEmpty() ? Long.parseLong(q.get("uid")) : me;
            boolean friends = path.endsWith("friends.json");
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject u : users.values()) {
                long id = u.getLongValue("id");
                if (friends ? follows.contains(uid + ">" + id) : follows.contains(id + ">" + uid))
                    list.add(u);
            }
            int cursor = Math.max(0, q.containsKey("cursor") ? Integer.parseInt(q.get("cursor")) : 0);
            JSONArray page = new JSONArray();
            for (int i = cursor; i < list.size() && page.size() < count; i++)
                page.add(userJson(list.get(i), me));
            JSONObject o = new JSONObject(true);
            o.put("users", page);
            o.put("next_cursor", cursor + count < list.size() ? cursor + count : 0);
            o.put("previous_cursor", cursor);
            o.put("total_number", list.size());
            return o;
        }
        case "friendships/create.json":
        case "friendships/destroy.json": {
            JSONObject u = users.get(Long.parseLong(q.get("uid")));
            if (u == null)
                return new ApiError(400, 20003, "User does not exists!");
            String key = me + ">" + u.getLongValue("id");
            if (path.endsWith("create.json")) {
                if (u.getLongValue("id") == me)
                    return new ApiError(403, 20504, "Can not follow yourself!");
                if (!follows.add(key))
                    return new ApiError(403, 20506, "Already followed!");
            } else if (!follows.remove(key)) {
                return new ApiError(403, 20522, "Not followed!");
            }
            return userJson(u, me);
        }
        case "friendships/groups.json": {
            JSONArray lists = new JSONArray();
            JSONArray mine = seed.getJSONObject("groups").getJSONArray(String.valueOf(me));
            for (int i = 0; mine != null && i < mine.size(); i++) {
                JSONObject g = mine.getJSONObject(i);
                JSONObject o = new JSONObject(true);
                o.put("id", g.getLongValue("id"));
                o.put("idstr", g.getString("id"));
                o.put("name", g.getString("name"));
                // Every group comes back as private with no likes, and its created_at is the time
                // of the call.
                o.put("mode", "private");
                o.put("visible", 0);
                o.put("like_count", 0);
                o.put("member_count", g.getJSONArray("members").size());
                o.put("description", "");
                o.put("created_at", date(System.currentTimeMillis()));
                lists.add(o);
            }
            JSONObject o = new JSONObject(true);
            o.put("lists", lists);
            o.put("total_number", lists.size());
            return o;
        }
        case "emotions.json": {
            JSONArray list = new JSONArray();
            JSONArray emotions = seed.getJSONArray("emotions");
            for (int i = 0; i < emotions.size(); i++) {
                JSONObject e = emotions.getJSONObject(i);
                JSONObject o = new JSONObject(true);
                o.put("phrase", e.getString("phrase"));
                o.put("type", "face");
                o.put("url", base + "emotion/" + i + ".gif");
                o.put("hot", e.getBooleanValue("hot"));
                o.put("common", e.getBooleanValue("common"));
                o.put("category", e.getString("category"));
                o.put("icon", base + "emotion/" + i + ".gif");
                o.put("value", e.getString("phrase"));
                o.put("picid", "");
                list.add(o);
            }
            return list;
        }
        // Only cmt and mention_status are counted here; status, follower, dm and mention_cmt
        // always report 0.
        case "remind/unread_count.json": {
            long uid = q.containsKey("uid") ? Long.parseLong(q.get("uid")) : me;
            JSONObject o = new JSONObject(true);
            o.put("status", 0);
            o.put("follower", 0);
            o.put("cmt", unreadOf(uid).get("cmt"));
            o.put("dm", 0);
            o.put("mention_status", unreadOf(uid).get("mention_status"));
            o.put("mention_cmt", 0);
            return o;
        }
        case "remind/set_count.json": {
            // Only those two types can be cleared; any other type the real API accepts, such as dm
            // or follower, answers error 10017 here.
            if (!unreadOf(me).containsKey(q.get("type")))
                return new ApiError(400, 10017, "parameter (type)'s value invalid");
            unreadOf(me).put(q.get("type"), 0);
            JSONObject o = new JSONObject();
            o.put("result", true);
            return o;
        }
        default:
            return new ApiError(404, 10020, "Request Api not found!");
        }
    }

    // ---------------------------------------------------------------- state changes

    private JSONObject newStatus(long uid, String text, Long retweet, String pic) {
        JSONObject s = new JSONObject();
        s.put("id", ++nextId);
        s.put("user", uid);
        s.put("text", text);
        s.put("time", System.currentTimeMillis());
        if (retweet != null)
            s.put("retweet", retweet);
        if (pic != null)
            s.put("pic", pic);
        statuses.put(nextId, s);
        for (long mentioned : mentioned(text))
            if (mentioned != uid)
                bump(mentioned, "mention_status");
        return s;
    }

    private JSONObject newComment(long uid, long statusId, String text, Long reply) {
        JSONObject c = new JSONObject();
        c.put("id", ++nextId);
        c.put("user", uid);
        c.put("status", statusId);
        c.put("text", text);
        c.put("time", System.currentTimeMillis());
        if (reply != null)
            c.put("reply", reply);
        comments.put(nextId, c);
        Set<Long> told = new HashSet<>();
        told.add(statuses.get(statusId).getLongValue("user"));
        if (reply != null)
            told.add(comments.get(reply).getLongValue("user"));
        for (long target : told)
            if (target != uid)
                bump(target, "cmt");
        return c;
    }

    private void bump(long uid, String type) {
        unreadOf(uid).put(type, unreadOf(uid).get(type) + 1);
    }

    private LinkedHashMap<Long, Long> favoritesOf(long uid) {
        LinkedHashMap<Long, Long> f = favorites.get(uid);
        if (f == null)
            favorites.put(uid, f = new LinkedHashMap<>());
        return f;
    }

    /** A comment on one of the user's statuses, or a reply to one of the user's comments. */
    private boolean toMe(JSONObject c, long me) {
        JSONObject s = statuses.get(c.getLongValue("status"));
        JSONObject replied = c.containsKey("reply") ? comments.get(c.getLongValue("reply")) : null;
        return (s != null && s.getLongValue("user") == me) || (replied != null && replied.getLongValue("user") == me);
    }

    private Set<Long> mentioned(String text) {
        Set<Long> ids = new HashSet<>();
        Matcher m = MENTION.matcher(text == null ? "" : text);
        while (m.find()) {
            JSONObject u = byName(m.group(1));
            if (u != null)
                ids.add(u.getLongValue("id"));
        }
        return ids;
    }

    private JSONObject byName(String name) {
        for (JSONObject u : users.values())
            if (u.getString("screen_name").equals(name))
                return u;
        return null;
    }

    // ---------------------------------------------------------------- answers

    /** A page newest first: ids at or below max_id (when given), at most count of them. */
    private JSONObject statusPage(String key, List<JSONObject> list, long maxId, int count, long me) {
        JSONArray page = new JSONArray();
        for (JSONObject s : list)
            if ((maxId == 0 || s.getLongValue("id") <= maxId) && page.size() < count)
                page.add(statusJson(s, me));
        JSONObject o = new JSONObject(true);
        o.put(key, page);
        o.put("total_number", list.size());
        return o;
    }

    /** With a cursor, next_cursor is the id of the next page's first comment, or 0 at the end. */
    private JSONObject commentPage(List<JSONObject> list, long maxId, int count, long me, boolean cursor) {
        JSONArray page = new JSONArray();
        long next = 0;
        for (JSONObject c : list) {
            if (maxId != 0 && c.getLongValue("id") > maxId)
                continue;
            if (page.size() == count) {
                next = c.getLongValue("id");
                break;
            }
            page.add(commentJson(c, me, true));
        }
        JSONObject o = new JSONObject(true);
        o.put("comments", page);
        if (cursor)
            o.put("next_cursor", next);
        o.put("total_number", list.size());
        return o;
    }

    private JSONObject userJson(JSONObject u, long me) {
        long id = u.getLongValue("id");
        int friends = 0, followers = 0, count = 0;
        for (String f : follows) {
            if (f.startsWith(id + ">"))
                friends++;
            if (f.endsWith(">" + id))
                followers++;
        }
        for (JSONObject s : statuses.values())
            if (s.getLongValue("user") == id)
                count++;
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("idstr", String.valueOf(id));
        o.put("screen_name", u.getString("screen_name"));
        o.put("name", u.getString("screen_name"));
        // Every user gets the same fixed province and city, and url and domain are always empty,
        // where the real API returns each user's own values.
        o.put("province", "11");
        o.put("city", "1");
        o.put("location", u.getString("location"));
        o.put("description", u.getString("description"));
        o.put("url", "");
        o.put("profile_image_url", base + "img/avatar_" + id + ".jpg");
        o.put("avatar_large", base + "img/avatar_" + id + ".jpg");
        o.put("cover_image", base + "img/cover_" + id + ".jpg");
        o.put("domain", "");
        o.put("gender", u.getString("gender"));
        o.put("followers_count", followers);
        o.put("friends_count", friends);
        o.put("statuses_count", count);
        o.put("favourites_count", favoritesOf(id).size());
        // created_at comes from the id alone, one day per id after a fixed instant: user 1001
        // shows 1001 days after it.
        o.put("created_at", date(1300000000000L + id * 86400000L));
        o.put("following", follows.contains(me + ">" + id));
        o.put("follow_me", follows.contains(id + ">" + me));
        o.put("allow_all_act_msg", true);
        o.put("allow_all_comment", true);
        o.put("geo_enabled", false);
        o.put("verified", u.getBooleanValue("verified"));
        o.put("verified_type", u.containsKey("verified_type") ? u.getIntValue("verified_type") : -1);
        o.put("verified_reason", u.containsKey("verified_reason") ? u.getString("verified_reason") : "");
        return o;
    }

    private JSONObject statusJson(JSONObject s, long me) {
        long id = s.getLongValue("id");
        int reposts = 0, commentCount = 0;
        for (JSONObject r : statuses.values())
            if (r.getLongValue("retweet") == id)
                reposts++;
        for (JSONObject c : comments.values())
            if (c.getLongValue("status") == id)
                commentCount++;
        JSONObject o = new JSONObject(true);
        o.put("created_at", date(s.getLongValue("time")));
        o.put("id", id);
        o.put("idstr", String.valueOf(id));
        o.put("mid", String.valueOf(id));
        o.put("text", s.getString("text"));
        // Every status and comment carries the same source link, whichever client posted it.
        o.put("source", SOURCE);
        o.put("favorited", favoritesOf(me).containsKey(id));
        o.put("truncated", false);
        o.put("in_reply_to_status_id", "");
        o.put("in_reply_to_user_id", "");
        o.put("in_reply_to_screen_name", "");
        // All three picture sizes point at the same file, where the real API serves a thumbnail, a
        // middle and a large version.
        if (s.containsKey("pic")) {
            o.put("thumbnail_pic", base + s.getString("pic"));
            o.put("bmiddle_pic", base + s.getString("pic"));
            o.put("original_pic", base + s.getString("pic"));
        }
        o.put("reposts_count", reposts);
        o.put("comments_count", commentCount);
        o.put("user", userJson(users.get(s.getLongValue("user")), me));
        if (s.containsKey("retweet")) {
            JSONObject origin = statuses.get(s.getLongValue("retweet"));
            o.put("retweeted_status", origin != null ? statusJson(origin, me) : deletedJson(s.getLongValue("retweet")));
        }
        return o;
    }

    private JSONObject deletedJson(long id) {
        JSONObject o = new JSONObject(true);
        o.put("id", id);
        o.put("idstr", String.valueOf(id));
        o.put("text", "抱歉，此微博已被作者删除。");
        o.put("deleted", "1");
        return o;
    }

    private JSONObject commentJson(JSONObject c, long me, boolean withStatus) {
        JSONObject o = new JSONObject(true);
        o.put("created_at", date(c.getLongValue("time")));
        o.put("id", c.getLongValue("id"));
        o.put("idstr", c.getString("id"));
        o.put("text", c.getString("text"));
        o.put("source", SOURCE);
        o.put("mid", c.getString("id"));
        o.put("user", userJson(users.get(c.getLongValue("user")), me));
        JSONObject s = statuses.get(c.getLongValue("status"));
        if (withStatus)
            o.put("status", s != null ? statusJson(s, me) : deletedJson(c.getLongValue("status")));
        JSONObject replied = c.containsKey("reply") ? comments.get(c.getLongValue("reply")) : null;
        if (replied != null)
            o.put("reply_comment", commentJson(replied, me, false));
        return o;
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH);
        format.setTimeZone(java.util.TimeZone.getTimeZone("GMT+08:00"));
        return format.format(new Date(millis));
    }

    // ---------------------------------------------------------------- pictures

    /** A plain placeholder: one solid shape in the given colour on white. */
    private static byte[] image(String color, int w, int h, boolean round) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.decode(color));
        if (round)
            g.fillOval(w / 10, h / 10, w * 8 / 10, h * 8 / 10);
        else
            g.fillRect(w / 10, h / 10, w * 8 / 10, h * 8 / 10);
        g.dispose();
        return encode(img, "jpg");
    }

    private static byte[] gif(String color) {
        BufferedImage img = new BufferedImage(24, 24, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 24, 24);
        g.setColor(Color.decode(color));
        g.fillOval(2, 2, 20, 20);
        g.dispose();
        return encode(img, "gif");
    }

    private static byte[] encode(BufferedImage img, String format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, format, out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- plumbing

    private static void sendFile(HttpExchange ex, String path, byte[] file) throws IOException {
        String type = path.endsWith(".gif") ? "image/gif" : path.endsWith(".apk")
                ? "application/vnd.android.package-archive" : "image/jpeg";
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", -1);
            int start = Integer.parseInt(se[0]);
            int end = se[1].isEmpty() ? file.length - 1 : Math.min(Integer.parseInt(se[1]), file.length - 1);
            byte[] part = new byte[end - start + 1];
            System.arraycopy(file, start, part, 0, part.length);
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + file.length);
            send(ex, 206, type, part);
        } else {
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            send(ex, 200, type, file);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        while ((len = is.read(buffer)) > 0)
            out.write(buffer, 0, len);
        return out.toByteArray();
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty())
            return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts go into the form, file parts into files. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> form, Map<String, byte[]> files) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int headerStart = pos + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0)
                break;
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            byte[] content = new byte[next - 2 - (headerEnd + 4)];
            System.arraycopy(body, headerEnd + 4, content, 0, content.length);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                if (headers.contains("filename="))
                    files.put(name.group(1), content);
                else
                    form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static class ApiError {
        final int http, code;
        final String error;

        ApiError(int http, int code, String error) {
            this.http = http;
            this.code = code;
            this.error = error;
        }
    }
}

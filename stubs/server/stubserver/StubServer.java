package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import stubserver.Store.Music;
import stubserver.Store.Msg;
import stubserver.Store.User;
import stubserver.Store.Video;

import static stubserver.Json.obj;

/**
 * Stand-in for the app's backend: an HTTP server on a loopback port answering the app's API and
 * passport endpoints (POST, form-encoded or multipart, always 200 with JSON) from in-memory state,
 * and serving media under /media/ (uploads as sent, otherwise generated placeholders). The current
 * user of a request is its user_id parameter (see Req.me()).
 */
public final class StubServer {
    private static final int PART_SIZE = 64 * 1024;
    private final int requestedPort;
    private final Store store;
    private HttpServer http;
    private ExecutorService pool;

    /** A server for the port (0 = any free port), with fresh state from the seed data. */
    public StubServer(int port) throws IOException {
        requestedPort = port;
        store = new Store();
    }

    public static void main(String[] args) throws IOException {
        StubServer s = new StubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println(s.baseUrl());
    }

    public StubServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        pool = Executors.newCachedThreadPool();
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** "http://127.0.0.1:<port>/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The in-memory state; hold its lock while reading it from another thread. */
    public Store store() {
        return store;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                media(ex, path);
                return;
            }
            Object out;
            try {
                Req r = new Req(ex);
                synchronized (store) {
                    out = api(path, r);
                }
            } catch (RuntimeException e) {
                out = fail(0, String.valueOf(e));
            }
            byte[] body = Json.write(out).getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
        } finally {
            ex.close();
        }
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("result", 1L);
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> fail(long result, String msg) {
        return obj("result", result, "error_msg", msg);
    }

    @SuppressWarnings("fallthrough")
    private Object api(String path, Req r) {
        Store s = store;
        User me = s.users.get(r.me());
        Video v = s.videos.get(r.num("video_id", 0));
        if (v != null && v.removed) v = null;
        Music mu = s.music.get(r.num(path.startsWith("/rest/music/") ? "id" : "music_id", 0));
        List<Video> visible = new ArrayList<>();
        for (Video x : s.videos.values()) if (!x.removed) visible.add(x);
        String tag = r.get("tag");
        switch (path) {
            case "/pass/joyo/sns/login":
            case "/pass/joyo/sns/login/code": {
                String token = r.get(path.endsWith("code") ? "code" : "access_token");
                if (token == null || token.isEmpty() || token.endsWith("-token-")) return fail(0, "empty token");
                // Twitter's OAuth 1.0a token is only good with its secret.
                if ("joyo_twitter".equals(r.get("app_id")) && (r.get("secret") == null || r.get("secret").isEmpty())) return fail(0, "no token secret");
                User u = s.signIn(Store.identity(token, String.valueOf(r.get("app_id"))));
                return ok("userId", u.id, "ssecurity", random(), "token", random());
            }
            case "/rest/feed/list": {
                // played ids are kept per user: the app drops its list once a featured page comes back
                Set<Long> played = me != null ? me.played : new HashSet<>();
                played.addAll(ids(r.get("played")));
                return page(visible, r, 20, "feeds", x -> !played.contains(x.id), x -> item(x, me));
            }
            case "/rest/feed/follow": {
                List<Video> list = s.followFeed(me);
                if (me != null && !list.isEmpty() && pageStart(r, list) == 0) me.followSeen = Math.max(me.followSeen, list.get(0).id);
                Map<String, Object> out = page(list, r, 20, "feeds", x -> true, x -> item(x, me));
                out.put("empty_follow_video", baseUrl() + "media/empty_follow.mp4");
                return out;
            }
            case "/rest/feed/follow/new": {
                User u = s.users.get(r.num("user", r.me()));
                List<Video> list = s.followFeed(u);
                return ok("has_new", u != null && !list.isEmpty() && list.get(0).id > u.followSeen);
            }
            case "/rest/feed/profile":
                return page(s.postsOf(r.num("user_id", 0)), r, 24, "feeds", x -> true, x -> item(x, me));
            case "/rest/feed/liked": {
                User u = s.users.get(r.num("user_id", 0));
                List<Video> list = new ArrayList<>();
                if (u != null) for (long id : u.liked) if (!s.videos.get(id).removed) list.add(s.videos.get(id));
                return page(list, r, 24, "feeds", x -> true, x -> item(x, me));
            }
            case "/rest/tag/feed_popular":
                visible.sort(Comparator.comparingInt(x -> -x.likers.size())); // falls through
            case "/rest/tag/feed_recent":
                return page(visible, r, 24, "feeds", x -> x.tags.stream().anyMatch(t -> t.equalsIgnoreCase(tag)), x -> item(x, me));
            case "/rest/feed/music_liked":
                visible.sort(Comparator.comparingInt(x -> -x.likers.size())); // falls through
            case "/rest/feed/music_time":
                return page(visible, r, 24, "feeds", x -> x.musicId == r.num("music_id", -1), x -> item(x, me));
            case "/rest/feed/list/ignored":
                for (long id : ids(r.get("video_id"))) s.ignoredFeeds.add(new long[]{r.me(), id});
                return ok();
            case "/rest/video/info":
                return v == null ? fail(205, "video unavailable") : ok("video", item(v, me));
            case "/rest/video/comment/list":
                return v == null ? fail(205, "video unavailable") : page(v.comments, r, 20, "comments", x -> true, c -> {
                    User a = s.users.get(c.user());
                    Map<String, Object> mentions = mentions(c.content());
                    return obj("author_id", c.user(), "author_name", a.name, "content", c.content(), "timestamp", c.ts(),
                            "headurls", urls("head/" + c.user() + ".png"), "at_user_info", mentions.isEmpty() ? null : mentions);
                });
            case "/rest/video/comment/add":
                if (me == null || v == null) return fail(v == null ? 205 : 0, "cannot comment");
                s.comment(me, v, String.valueOf(r.get("content")), r.num("reply_to", 0));
                return ok();
            case "/rest/video/like":
                if (me == null || v == null) return fail(v == null ? 205 : 0, "cannot like");
                s.like(me.id, v, r.num("cancel", 0) == 0, true);
                return ok();
            case "/rest/video/delete":
                if (me == null || v == null || v.owner != me.id) return fail(0, "not your video");
                v.removed = true;
                return ok();
            case "/rest/relation/follow": {
                User to = s.users.get(r.num("touid", 0));
                long type = r.num("ftype", 0);
                if (me == null || to == null || (type != 1 && type != 2)) return fail(0, "cannot follow");
                s.follow(me, to, type == 1);
                return ok();
            }
            case "/rest/user/profile": {
                User u = s.users.get(r.num("user", 0));
                if (u == null) return fail(0, "no such user");
                List<Video> posts = s.postsOf(u.id);
                long received = posts.stream().mapToLong(x -> x.likers.size()).sum();
                long liked = u.liked.stream().filter(id -> !s.videos.get(id).removed).count();
                return ok("user_following_count", (long) u.following.size(), "user_fans_count", s.fans(u.id),
                        "user_received_like_count", received, "user_post", (long) posts.size(), "user_liked", liked,
                        "user_profile", obj("user_id", u.id, "following", me != null && me.following.contains(u.id), "profile", profile(u)));
            }
            case "/rest/system/report":
                s.abuseReports.add(new long[]{r.me(), r.num("video_id", 0), r.num("type", 0)});
                return ok();
            case "/rest/system/client_log_report":
                return clientLog(r);
            case "/rest/system/report_token":
                s.pushTokens.put(r.me(), String.valueOf(r.get("token")));
                return ok("fb_social_share", true, "twitter_social_share", true, "prefetch_start_percent", 60L,
                        "prefetch_total_size", 655360L, "prefetch_speed", 300L, "prefetch_quick_percent", 30L,
                        "prefetch_quick_speed", 500L, "upgrade", s.upgrade);
            case "/rest/video/part/prepublish":
                return ok("file_key", s.prepublish(r.num("file_size", 0), r.num("crc32", 0)), "part_size", (long) PART_SIZE);
            case "/rest/video/part/upload": {
                Store.Upload up = s.uploads.get(r.num("file_key", 0));
                byte[] part = r.file("__part_file");
                if (up == null || part == null) return fail(0, "invalid file key");
                up.parts.put(r.num("part_index", 0), part);
                return ok();
            }
            case "/rest/video/part/publish": {
                Store.Upload up = s.uploads.get(r.num("file_key", 0));
                if (up == null || me == null) return fail(0, "invalid file key");
                if (r.file("__cover") != null) up.cover = r.file("__cover");
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                long index = 0;
                for (Map.Entry<Long, byte[]> e : up.parts.entrySet()) {
                    if (e.getKey() != index++) break;
                    all.writeBytes(e.getValue());
                }
                CRC32 crc = new CRC32();
                crc.update(all.toByteArray());
                if (all.size() != up.size || crc.getValue() != up.crc) return fail(11, "crc32 mismatch");
                s.uploads.remove(r.num("file_key", 0));
                return posted(s.publish(me, r.get("caption"), r.num("music_id", 0), all.toByteArray(), up.cover));
            }
            case "/rest/video/upload": {
                byte[] video = r.file("__video");
                if (me == null || video == null) return fail(0, "no video");
                String key = String.valueOf(r.get("debug_info")).replaceAll("\\D", "");
                Store.Upload up = key.isEmpty() ? null : s.uploads.remove(Long.parseLong(key));
                return posted(s.publish(me, r.get("caption"), r.num("music_id", 0), video, up == null ? null : up.cover));
            }
            case "/rest/msg/new_msg":
                return ok("new_msg", me != null && me.msgs.stream().anyMatch(m -> !m.read));
            case "/rest/msg/mark_readed":
                if (me != null) me.msgs.forEach(m -> m.read = true);
                return ok();
            case "/rest/msg/get_msg":
                return page(me == null ? List.<Msg>of() : me.msgs, r, 20, "msg", x -> true, m -> message(m, me));
            case "/rest/music/channel": {
                List<Object> out = new ArrayList<>();
                s.channels.forEach((id, name) -> out.add(obj("id", id, "name", name,
                        "cover_urls", urls("channel/" + id + ".jpg"), "image", urls("channel/" + id + ".jpg"))));
                return ok("channels", out);
            }
            case "/rest/music/channel/music":
                return page(new ArrayList<>(s.music.values()), r, 20, "music",
                        x -> x.channels().contains(r.num("channel", 0)), this::music);
            case "/rest/music/music_info":
                return mu == null ? fail(0, "no such music") : ok("music", music(mu));
            case "/rest/search/music/name": {
                String word = String.valueOf(r.get("word")).trim().toLowerCase();
                List<Music> found = new ArrayList<>();
                for (Music x : s.music.values()) {
                    if (!word.isEmpty() && (x.name() + " " + x.artist()).toLowerCase().contains(word)) found.add(x);
                }
                if (!found.isEmpty()) return page(found, r, 10, "music", x -> true, this::music);
                List<Music> all = new ArrayList<>(s.music.values());
                all.sort(Comparator.comparingLong(x -> -visible.stream().filter(y -> y.musicId == x.id()).count()));
                List<Object> rec = new ArrayList<>();
                for (Music x : all.subList(0, Math.min(3, all.size()))) rec.add(music(x));
                return ok("pcursor", "no_more", "recommend", rec);
            }
            case "/rest/tag/list": {
                List<String> names = new ArrayList<>(s.tags.keySet());
                return page(names, r, 50, "tags", x -> true, x -> tagObj(x, visible));
            }
            case "/rest/tag/info": {
                String name = s.tags.keySet().stream().filter(t -> t.equalsIgnoreCase(tag)).findFirst().orElse(tag);
                return ok("tag", tagObj(name, visible));
            }
            case "/rest/tag/recommend": {
                Map<String, String> from = new LinkedHashMap<>();
                if (mu != null) for (Object t : mu.tags()) from.put((String) t, "music");
                List<String> hot = new ArrayList<>(s.tags.keySet());
                hot.sort(Comparator.comparingLong(t -> -visible.stream().filter(x -> x.tags.contains(t)).count()));
                for (String t : hot) if (from.size() < 8) from.putIfAbsent(t, "hot");
                List<Object> out = new ArrayList<>();
                from.forEach((t, f) -> out.add(obj("tag", t, "from", f, "description", s.tags.get(t),
                        "cover_urls", urls("tag/" + enc(t) + ".jpg"))));
                return ok("recommend", out);
            }
            case "/rest/search/tag/ref": {
                String word = String.valueOf(r.get("word")).replace("#", "").trim().toLowerCase();
                List<String> words = new ArrayList<>();
                for (String t : s.tags.keySet()) if (t.toLowerCase().startsWith(word)) words.add(t);
                for (String t : s.tags.keySet()) if (!words.contains(t) && t.toLowerCase().contains(word)) words.add(t);
                return ok("words", words.subList(0, (int) Math.min(words.size(), r.num("size", 6))));
            }
            default:
                return fail(0, "unknown endpoint " + path);
        }
    }

    private static String random() {
        byte[] b = new byte[16];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    /** The ids in a comma-separated list such as "3,5,9". */
    private static List<Long> ids(String csv) {
        List<Long> out = new ArrayList<>();
        for (String id : String.valueOf(csv).split(",")) if (id.trim().matches("\\d+")) out.add(Long.parseLong(id.trim()));
        return out;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** The offset a pcursor names: "" or absent = 0, "no_more" = the end. */
    private static int pageStart(Req r, List<?> all) {
        String c = r.get("pcursor");
        if (c == null || c.isEmpty()) return 0;
        return c.matches("\\d+") ? Math.min(Integer.parseInt(c), all.size()) : all.size();
    }

    /**
     * One page of `all` from the request's pcursor: up to `count` items that pass `keep`, rendered.
     * The next pcursor is the offset reached in `all`, or "no_more" once the list is exhausted (an
     * exhausted list answers an empty page with "no_more" again).
     */
    private static <T> Map<String, Object> page(List<T> all, Req r, int count, String key, Predicate<T> keep, Function<T, Object> render) {
        int i = pageStart(r, all);
        long n = r.num("count", count);
        List<Object> out = new ArrayList<>();
        for (; i < all.size() && out.size() < n; i++) if (keep.test(all.get(i))) out.add(render.apply(all.get(i)));
        while (i < all.size() && !keep.test(all.get(i))) i++;
        return ok(key, out, "pcursor", i >= all.size() ? "no_more" : String.valueOf(i));
    }

    private List<Object> urls(String mediaPath) {
        List<Object> l = new ArrayList<>();
        l.add(obj("url", baseUrl() + "media/" + mediaPath));
        return l;
    }

    /** {uid: name} for each "@<uid>" of a known user in the text. */
    private Map<String, Object> mentions(String text) {
        Map<String, Object> m = new LinkedHashMap<>();
        Matcher x = Pattern.compile("@(\\d+)").matcher(text == null ? "" : text);
        while (x.find()) {
            User u = store.users.get(Long.parseLong(x.group(1)));
            if (u != null) m.put(x.group(1), u.name);
        }
        return m;
    }

    private Map<String, Object> profile(User u) {
        return obj("user_id", u.id, "user_name", u.name, "user_sex", u.sex, "user_sid", u.sid,
                "user_text", u.text, "headurls", urls("head/" + u.id + ".png"));
    }

    /** A feed item as seen by `me` (liked/following as 0/1). */
    private Map<String, Object> item(Video v, User me) {
        User u = store.users.get(v.owner);
        List<Object> tags = new ArrayList<>();
        for (String t : v.tags) tags.add(obj("tag", t));
        Music mu = store.music.get(v.musicId);
        return obj("video_id", v.id, "user_id", v.owner, "user_sid", u.sid, "user_name", u.name,
                "video_caption", v.caption, "tags", tags,
                "liked", me != null && v.likers.contains(me.id) ? 1L : 0L,
                "following", me != null && me.following.contains(v.owner) ? 1L : 0L,
                "like_count", (long) v.likers.size(), "comment_count", (long) v.comments.size(), "view_count", v.views,
                "featured", v.featured, "duration", (long) v.duration, "timestamp", v.ts,
                "cover_urls", urls("cover/" + v.id + ".jpg"), "cover_thumbnail_urls", urls("cover/" + v.id + "_t.jpg"),
                "headurls", urls("head/" + v.owner + ".png"), "main_mv_urls", urls("video/" + v.id + ".mp4"),
                "main_origin_mv_urls", urls("video/" + v.id + "_hd.mp4"), "mv_urls_logo", urls("video/" + v.id + "_logo.mp4"),
                "music", mu == null ? null : music(mu));
    }

    private Map<String, Object> music(Music m) {
        List<Object> tags = new ArrayList<>();
        for (Object t : m.tags()) tags.add(obj("tag", t, "desc", store.tags.get(t)));
        return obj("id", m.id(), "type", m.type(), "name", m.name(), "artist", m.artist(), "duration", (long) m.duration(),
                "beats", m.beats(), "tags", tags, "image", urls("music/" + m.id() + ".jpg"),
                "urls", urls("music/" + m.id() + ".wav"), "head_urls", urls("music/" + m.id() + "_head.jpg"));
    }

    private Map<String, Object> tagObj(String name, List<Video> visible) {
        Video cover = visible.stream().filter(x -> x.tags.stream().anyMatch(name::equalsIgnoreCase)).findFirst().orElse(null);
        return obj("tag", name, "description", store.tags.getOrDefault(name, ""),
                "cover_urls", urls(cover != null ? "cover/" + cover.id + ".jpg" : "tag/" + enc(name) + ".jpg"));
    }

    private Map<String, Object> message(Msg m, User me) {
        User from = store.users.get(m.from);
        Video v = store.videos.get(m.videoId);
        Map<String, Object> infos = mentions(m.content);
        if (from != null) infos.put(String.valueOf(from.id), from.name);
        return obj("id", m.id, "msg_time", m.time, "msg_type", m.type, "sys_msg_type", m.sysType,
                "user_id", m.from, "video_id", m.videoId, "user_name", from == null ? null : from.name,
                "user_sid", from == null ? null : from.sid, "msg_title", m.title, "msg_content", m.content,
                "user_infos", infos, "thumbnail", v == null ? null : urls("cover/" + v.id + "_t.jpg"),
                "headurls", urls("head/" + m.from + ".png"), "following", me.following.contains(m.from),
                "r", m.read, "scheme", m.scheme);
    }

    private Map<String, Object> posted(Video v) {
        return ok("video_id", v.id, "video_caption", v.caption, "duration", (long) v.duration,
                "cover_urls", urls("cover/" + v.id + ".jpg"));
    }

    private Map<String, Object> clientLog(Req r) {
        String log = r.get("log"), event = r.get("event");
        for (String text : new String[]{log, event}) {
            if (text == null) continue;
            Object parsed;
            try {
                parsed = Json.parse(text);
            } catch (RuntimeException e) {
                parsed = text;
            }
            if (text == event && parsed instanceof List) store.clientLogs.addAll((List<?>) parsed);
            else store.clientLogs.add(parsed);
            // each played entry counts as a view of its video
            Object played = parsed instanceof Map ? ((Map<?, ?>) parsed).get("video_played") : null;
            if (played instanceof List) {
                for (Object p : (List<?>) played) {
                    Video v = p instanceof Map ? store.videos.get(Store.num(((Map<?, ?>) p).get("video_id"))) : null;
                    if (v != null) v.views++;
                }
            }
        }
        return ok();
    }

    /** Serves /media/ paths: uploaded bytes as stored, else a placeholder by extension; honours Range. */
    private void media(HttpExchange ex, String path) throws IOException {
        byte[] b;
        String type;
        synchronized (store) {
            b = store.media.get(path);
            long id = Store.num(path.matches("/media/(video|music)/\\d+.*") ? Long.valueOf(path.replaceAll("\\D*(\\d+).*", "$1")) : null);
            if (path.endsWith(".mp4")) {
                type = "video/mp4";
                if (b == null) b = mp4(store.videos.containsKey(id) ? store.videos.get(id).duration : 15);
            } else if (path.endsWith(".wav")) {
                type = "audio/wav";
                if (b == null) b = wav(store.music.containsKey(id) ? store.music.get(id).duration() : 1);
            } else if (path.endsWith(".jpg")) {
                type = "image/jpeg";
                if (b == null) b = image("jpg");
            } else if (path.endsWith(".png")) {
                type = "image/png";
                if (b == null) b = image("png");
            } else {
                type = null;
            }
        }
        if (type == null) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        int from = 0, to = b.length - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range == null ? "" : range);
        boolean partial = m.matches() && !m.group(1).isEmpty();
        if (partial) {
            from = Math.min(Integer.parseInt(m.group(1)), b.length);
            if (!m.group(2).isEmpty()) to = Math.min(Integer.parseInt(m.group(2)), to);
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        int len = Math.max(0, to - from + 1);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(len));
        ex.sendResponseHeaders(partial ? 206 : 200, head || len == 0 ? -1 : len);
        if (!head && len > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(b, from, len);
            }
        }
    }

    /** A 16x16 placeholder picture in the format ("png" or "jpg"). */
    private static byte[] image(String format) throws IOException {
        BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) img.setRGB(x, y, 0x3050a0 + x * 8 + y * 0x800);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, format, out);
        return out.toByteArray();
    }

    /** A minimal MP4 (ftyp and a moov holding only mvhd) declaring the duration in seconds. */
    static byte[] mp4(int seconds) {
        ByteBuffer b = ByteBuffer.allocate(24 + 8 + 108);
        b.putInt(24).put("ftypisom".getBytes(StandardCharsets.US_ASCII)).putInt(0x200).put("isommp41".getBytes(StandardCharsets.US_ASCII));
        b.putInt(8 + 108).put("moov".getBytes(StandardCharsets.US_ASCII));
        b.putInt(108).put("mvhd".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0)
                .putInt(1000).putInt(seconds * 1000).putInt(0x10000).putShort((short) 0x100).put(new byte[10]);
        for (int v : new int[]{0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000}) b.putInt(v);
        b.put(new byte[24]).putInt(2);
        return b.array();
    }

    /** A silent 8 kHz 8-bit mono WAV of the duration in seconds. */
    static byte[] wav(int seconds) {
        int n = 8000 * Math.max(1, seconds);
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + n).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                .putShort((short) 8).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(n);
        byte[] a = b.array();
        Arrays.fill(a, 44, a.length, (byte) 0x80);
        return a;
    }
}

package stubserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend: the in-memory state, seeded from seed.json (next to this class on
 * the classpath, else the file named by the system property stubserver.seed, else
 * stubs/server/stubserver/seed.json relative to the working directory), and the operations that
 * change it. Callers hold the Store's lock (StubServer synchronizes on it).
 */
public final class Store {
    public static final class User {
        public final long id;
        public String sid, name, sex, text;
        /** Ids this user follows, in follow order. */
        public final Set<Long> following = new LinkedHashSet<>();
        /** Liked video ids, newest like first. */
        public final List<Long> liked = new ArrayList<>();
        /** Messages to this user, newest first. */
        public final List<Msg> msgs = new ArrayList<>();
        /** Newest follow-feed video id this user has been served (for has_new). */
        long followSeen;
        /** Video ids this user has played (sent as played), left out of later featured pages. */
        public final Set<Long> played = new HashSet<>();

        User(long id) {
            this.id = id;
        }
    }

    public static final class Video {
        public final long id, owner, musicId, ts;
        public final String caption;
        public final List<String> tags;
        public int duration;
        public long views;
        public boolean featured, removed;
        /** Likers in like order. */
        public final Set<Long> likers = new LinkedHashSet<>();
        /** Comments, newest first. */
        public final List<Comment> comments = new ArrayList<>();

        Video(long id, long owner, String caption, long musicId, long ts) {
            this.id = id;
            this.owner = owner;
            this.caption = caption;
            this.musicId = musicId;
            this.ts = ts;
            this.tags = tagsOf(caption);
        }
    }

    public record Comment(long user, String content, long replyTo, long ts) {
    }

    public record Music(long id, long type, String name, String artist, int duration, List<Object> beats,
                        List<Object> tags, List<Object> channels) {
    }

    public static final class Msg {
        public long id, time, from, videoId;
        public String type, sysType, title, content, scheme;
        public boolean read;
    }

    /** A chunked upload between prepublish and publish. */
    static final class Upload {
        final long size, crc;
        final TreeMap<Long, byte[]> parts = new TreeMap<>();
        byte[] cover;

        Upload(long size, long crc) {
            this.size = size;
            this.crc = crc;
        }
    }

    public final Map<Long, User> users = new LinkedHashMap<>();
    /** Sign-in identity ("provider:identity") to user id. */
    public final Map<String, Long> logins = new HashMap<>();
    /** All videos, removed ones included (flagged), newest (highest id) first. */
    public final Map<Long, Video> videos = new TreeMap<>(Collections.reverseOrder());
    public final Map<Long, Music> music = new LinkedHashMap<>();
    /** Music channel id to name. */
    public final Map<Long, String> channels = new LinkedHashMap<>();
    /** Tag name to description, in seed order, then tags first used by published captions. */
    public final Map<String, String> tags = new LinkedHashMap<>();
    /** Client log entries: each `log` object as sent, and each element of an `event` array. */
    public final List<Object> clientLogs = new ArrayList<>();
    /** {user, video_id, type} per abuse report. */
    public final List<long[]> abuseReports = new ArrayList<>();
    /** {user, video_id} per ignored feed reported. */
    public final List<long[]> ignoredFeeds = new ArrayList<>();
    /** The app version report_token announces (ver, force_update, download_url, ver_title, ver_msg). */
    public final Map<String, Object> upgrade = Json.obj("ver", "0.0.1", "force_update", false,
            "download_url", "", "ver_title", "", "ver_msg", "");
    /** Push token by user id (0 when sent without a user). */
    public final Map<Long, String> pushTokens = new HashMap<>();
    final Map<Long, Upload> uploads = new HashMap<>();
    /** Uploaded media bytes by URL path (e.g. /media/video/121.mp4). */
    final Map<String, byte[]> media = new HashMap<>();
    private final List<Map<String, Object>> welcome = new ArrayList<>();
    private long nextUser = 2001, nextVideo = 1, nextMsg = 1, nextKey = 7001;

    @SuppressWarnings("unchecked")
    Store() throws IOException {
        InputStream res = Store.class.getResourceAsStream("seed.json");
        Map<String, Object> seed;
        try (InputStream in = res != null ? res : new FileInputStream(System.getProperty("stubserver.seed", "stubs/server/stubserver/seed.json"))) {
            seed = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        long now = System.currentTimeMillis();
        for (Object o : (List<Object>) seed.get("users")) {
            Map<String, Object> m = (Map<String, Object>) o;
            User u = new User(num(m.get("id")));
            u.sid = (String) m.get("sid");
            u.name = (String) m.get("name");
            u.sex = (String) m.get("sex");
            u.text = (String) m.get("text");
            users.put(u.id, u);
            logins.put(identity((String) m.get("login"), ""), u.id);
        }
        for (Object o : (List<Object>) seed.get("follows")) {
            List<Object> f = (List<Object>) o;
            users.get(num(f.get(0))).following.add(num(f.get(1)));
        }
        for (Object o : (List<Object>) seed.get("channels")) {
            List<Object> c = (List<Object>) o;
            channels.put(num(c.get(0)), (String) c.get(1));
        }
        for (Object o : (List<Object>) seed.get("tags")) {
            List<Object> t = (List<Object>) o;
            tags.put((String) t.get(0), (String) t.get(1));
        }
        for (Object o : (List<Object>) seed.get("music")) {
            Map<String, Object> m = (Map<String, Object>) o;
            Music mu = new Music(num(m.get("id")), 4, (String) m.get("name"), (String) m.get("artist"),
                    (int) num(m.get("duration")), (List<Object>) m.get("beats"), (List<Object>) m.get("tags"),
                    (List<Object>) m.get("channels"));
            music.put(mu.id(), mu);
        }
        List<Object> vs = (List<Object>) seed.get("videos");
        for (int i = 0; i < vs.size(); i++) {
            // [id, owner, caption, music_id, duration, views, featured]; older ids are older posts
            List<Object> v = (List<Object>) vs.get(i);
            Video video = new Video(num(v.get(0)), num(v.get(1)), (String) v.get(2), num(v.get(3)),
                    now - (vs.size() - i) * 3_600_000L);
            video.duration = (int) num(v.get(4));
            video.views = num(v.get(5));
            video.featured = (Boolean) v.get(6);
            videos.put(video.id, video);
            nextVideo = Math.max(nextVideo, video.id + 1);
        }
        for (Object o : (List<Object>) seed.get("likes")) {
            List<Object> l = (List<Object>) o;
            like(num(l.get(0)), videos.get(num(l.get(1))), true, false);
        }
        for (Object o : (List<Object>) seed.get("comments")) {
            // [video_id, author, content, reply_to]
            List<Object> c = (List<Object>) o;
            Video v = videos.get(num(c.get(0)));
            v.comments.add(0, new Comment(num(c.get(1)), (String) c.get(2), num(c.get(3)),
                    v.ts + (v.comments.size() + 1) * 60_000L));
        }
        for (Object o : (List<Object>) seed.get("messages")) {
            Map<String, Object> m = (Map<String, Object>) o;
            if (num(m.get("to")) == 0) welcome.add(m);
            for (User u : users.values()) {
                if (num(m.get("to")) == 0 || num(m.get("to")) == u.id) seedMessage(u, m);
            }
        }
    }

    static long num(Object o) {
        return o == null ? 0 : ((Number) o).longValue();
    }

    /** Tags written as #word in a caption, in order, without repeats. */
    static List<String> tagsOf(String caption) {
        Set<String> out = new LinkedHashSet<>();
        Matcher m = Pattern.compile("#([\\p{L}\\p{N}_]+)").matcher(caption == null ? "" : caption);
        while (m.find()) out.add(m.group(1));
        return new ArrayList<>(out);
    }

    /**
     * The sign-in identity of a token: "<provider>-token-<identity>" gives "provider:identity"; any
     * other non-empty token is itself the identity under the app id.
     */
    static String identity(String token, String appId) {
        int at = token.indexOf("-token-");
        return at > 0 ? token.substring(0, at) + ":" + token.substring(at + 7) : appId + ":" + token;
    }

    /** Signs in the identity, creating its account the first time. */
    User signIn(String identity) {
        Long id = logins.get(identity);
        if (id != null) return users.get(id);
        User u = new User(nextUser++);
        String name = identity.substring(identity.indexOf(':') + 1);
        u.sid = identity.replaceAll("[^A-Za-z0-9]+", "_");
        u.name = name;
        u.sex = "M";
        u.text = "";
        users.put(u.id, u);
        logins.put(identity, u.id);
        for (Map<String, Object> m : welcome) seedMessage(u, m);
        return u;
    }

    /** Delivers a seed message ({type, sys_type, from, title, content, scheme}) to the user. */
    private void seedMessage(User u, Map<String, Object> m) {
        Msg msg = message(u, (String) m.get("type"), num(m.get("from")), 0, (String) m.get("content"));
        msg.sysType = (String) m.get("sys_type");
        msg.title = (String) m.get("title");
        msg.scheme = (String) m.get("scheme");
    }

    /** Adds a message at the top of the user's list. */
    Msg message(User to, String type, long from, long videoId, String content) {
        Msg m = new Msg();
        m.id = nextMsg++;
        m.time = System.currentTimeMillis();
        m.type = type;
        m.from = from;
        m.videoId = videoId;
        m.content = content;
        m.scheme = videoId != 0 ? "joyo://app/video/" + videoId : "joyo://app/profile/" + from;
        to.msgs.add(0, m);
        return m;
    }

    /** Likes or unlikes; a new like of someone else's video tells its owner. */
    void like(long userId, Video v, boolean like, boolean notify) {
        User u = users.get(userId);
        u.liked.remove(v.id);
        if (!like) {
            v.likers.remove(userId);
            return;
        }
        u.liked.add(0, v.id);
        if (v.likers.add(userId) && notify && userId != v.owner) {
            message(users.get(v.owner), "video_liked", userId, v.id, "@" + userId + " liked your video");
        }
    }

    /** Follows or unfollows; a new follow tells the followed user. */
    void follow(User me, User to, boolean follow) {
        if (!follow) {
            me.following.remove(to.id);
        } else if (me.id != to.id && me.following.add(to.id)) {
            message(to, "new_follower", me.id, 0, "@" + me.id + " followed you");
        }
    }

    /** Adds a comment at the top; tells the owner and the user replied to. */
    void comment(User me, Video v, String content, long replyTo) {
        v.comments.add(0, new Comment(me.id, content, replyTo, System.currentTimeMillis()));
        if (me.id != v.owner) message(users.get(v.owner), "video_commented", me.id, v.id, content);
        User r = users.get(replyTo);
        if (r != null && r.id != me.id && r.id != v.owner) message(r, "reply_comment", me.id, v.id, content);
    }

    /** Stores a new video with its media; new caption tags join the tag list. */
    Video publish(User owner, String caption, long musicId, byte[] video, byte[] cover) {
        Video v = new Video(nextVideo++, owner.id, caption, musicId, System.currentTimeMillis());
        Music mu = music.get(musicId);
        v.duration = Math.max(0, mp4Seconds(video));
        if (v.duration == 0 && mu != null) v.duration = mu.duration();
        for (String t : v.tags) {
            if (tags.keySet().stream().noneMatch(t::equalsIgnoreCase)) tags.put(t, "");
        }
        for (String s : new String[]{"", "_hd", "_logo"}) media.put("/media/video/" + v.id + s + ".mp4", video);
        if (cover != null) {
            media.put("/media/cover/" + v.id + ".jpg", cover);
            media.put("/media/cover/" + v.id + "_t.jpg", cover);
        }
        videos.put(v.id, v);
        return v;
    }

    long prepublish(long size, long crc) {
        uploads.put(nextKey, new Upload(size, crc));
        return nextKey++;
    }

    /** The movie duration in whole seconds from an MP4's mvhd box, or -1 when there is none. */
    static int mp4Seconds(byte[] b) {
        for (int p = 4; p + 32 <= b.length; p++) {
            if (b[p] == 'm' && b[p + 1] == 'v' && b[p + 2] == 'h' && b[p + 3] == 'd') {
                java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b);
                boolean v1 = b[p + 4] == 1;
                long scale = bb.getInt(p + (v1 ? 24 : 16)) & 0xffffffffL;
                long dur = v1 ? bb.getLong(p + 28) : bb.getInt(p + 20) & 0xffffffffL;
                return scale == 0 ? -1 : (int) Math.round((double) dur / scale);
            }
        }
        return -1;
    }

    /** A user's visible videos, newest first. */
    List<Video> postsOf(long userId) {
        List<Video> out = new ArrayList<>();
        for (Video v : videos.values()) if (!v.removed && v.owner == userId) out.add(v);
        return out;
    }

    /** Visible videos by users that the user follows, newest first. */
    List<Video> followFeed(User me) {
        List<Video> out = new ArrayList<>();
        for (Video v : videos.values()) if (!v.removed && me != null && me.following.contains(v.owner)) out.add(v);
        return out;
    }

    /** The number of users following the user. */
    long fans(long userId) {
        return users.values().stream().filter(u -> u.following.contains(userId)).count();
    }
}

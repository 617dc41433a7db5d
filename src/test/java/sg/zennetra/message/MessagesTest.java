/*
 * Robolectric tests of the message center, MsgActivity, against a stub server, with the user
 * signed in as 1001 before each test. post makes the server act as another user, for example a
 * follow or a like by 1005, which adds a message for 1001. message puts system messages straight
 * into the store. open then shows the list, row scrolls to a position and tap clicks a view and
 * returns the intent it started. The tests check row kinds, paging, read marks, the empty view,
 * where each message leads and following back.
 */
package sg.zennetra.message;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.Host;
import sg.zennetra.WebActivity;
import sg.zennetra.profile.ProfileActivity;
import sg.zennetra.video.VideoActivity;
import stubserver.StubServer;
import stubserver.Store;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /**
     * Set in setUp; tests also read and change its store, and stop it to make requests fail.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        Host.signIn();
    }

    /** Calls the stand-in server as another user does (a form POST carrying that user's id). */
    private void post(String path, String form) throws IOException {
        // The request bypasses the app and goes straight to the server, as another client would.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the whole response waits until the server has handled the form before the test
        // goes on.
        c.getInputStream().readAllBytes();
    }

    /** Puts a message to user 1001 into the server's state, newest first or oldest last. */
    private void message(long id, String type, String sysType, String scheme, boolean newest) {
        Store.Msg m = new Store.Msg();
        m.id = id;
        m.type = type;
        m.sysType = sysType;
        m.scheme = scheme;
        m.title = "t" + id;
        m.content = "c" + id;
        synchronized (server.store()) {
            List<Store.Msg> msgs = server.store().users.get(1001L).msgs;
            // Index 0 puts the message above all others; msgs.size() appends it after the last.
            msgs.add(newest ? 0 : msgs.size(), m);
        }
    }

    /** Opens the message center and waits until its first page is shown and the refresh ended. */
    private ActivityController<MsgActivity> open(int rows) throws InterruptedException {
        ActivityController<MsgActivity> c = Robolectric.buildActivity(MsgActivity.class).setup();
        RecyclerView rv = c.get().findViewById(R.id.rv_list);
        // Waiting for the row count shows that the first page has arrived.
        Host.waitUntil(() -> rv.getAdapter().getItemCount() == rows);
        // A further second of main-looper time lets the pull-to-refresh finish after the rows are
        // shown.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        return c;
    }

    /** The row at the position, scrolled into view. */
    private static View row(MsgActivity a, int position) {
        RecyclerView rv = a.findViewById(R.id.rv_list);
        rv.scrollToPosition(position);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // The holder is null if the row isn't laid out, so the list is scrolled to it and the
        // looper run first.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static Intent tap(MsgActivity a, View view) {
        view.performClick();
        // Null when the click started no activity.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void theListShowsThreeRowKindsPagesAndIsMarkedReadOnLeaving() throws Exception {
        for (int i = 0; i < 20; i++) {
            message(900 + i, "joyo", "sys_offical_letter", "", false);
        }
        // Three messages come from the seed, 20 letters are added and the follow and like each add
        // one, 25 in all; the first page shows 20.
        post("rest/relation/follow", "user_id=1005&touid=1001&ftype=1");
        post("rest/video/like", "user_id=1005&video_id=101&cancel=0");
        ActivityController<MsgActivity> c = open(20);
        RecyclerView rv = c.get().findViewById(R.id.rv_list);
        // The like from 1005 was posted last and is newest, so row 0 is a like (type 2), row 1 the
        // follow (type 1) and row 2 a plain letter (type 0).
        assertEquals(2, rv.getAdapter().getItemViewType(0));
        assertEquals(1, rv.getAdapter().getItemViewType(1));
        assertEquals(0, rv.getAdapter().getItemViewType(2));
        assertTrue(((TextView) row(c.get(), 1).findViewById(R.id.tv_content)).getText().toString().contains("Emi"));
        // Scrolling far past the end loads the next page, which brings the count from 20 to 25.
        rv.scrollBy(0, 100000);
        Host.waitUntil(() -> rv.getAdapter().getItemCount() == 25);
        c.pause().stop().destroy();
        // Leaving the message center marks every one of 1001's messages read on the server.
        Host.waitUntil(() -> server.store().users.get(1001L).msgs.stream().allMatch(m -> m.read));
    }

    @Test
    public void aFailedLoadShowsTheEmptyView() throws Exception {
        // With the server stopped before the activity opens, the first load fails.
        server.stop();
        ActivityController<MsgActivity> c = Robolectric.buildActivity(MsgActivity.class).setup();
        Host.waitUntil(() -> c.get().findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, c.get().findViewById(R.id.rv_list).getVisibility());
    }

    @Test
    public void tappingAMessageOpensItsTarget() throws Exception {
        // Each message is added newest-first, so 904 ends up above 903, 903 above 902 and 902
        // above 901, all under the like and the follow.
        message(901, "joyo", "sys_offical_notice", "joyo://app/notice?url=http%3A%2F%2Fweb.example%2Fn", true);
        message(902, "joyo", "sys_offical_user_video_top", "joyo://outer-link?url=http%3A%2F%2Fout.example%2Fa", true);
        message(903, "joyo", "sys_offical_user_video_top", "http://web.example/page", true);
        message(904, "joyo", "sys_offical_user_video_top", "joyo://inner-link?url=http%3A%2F%2Fweb.example%2Fin", true);
        post("rest/relation/follow", "user_id=1005&touid=1001&ftype=1");
        post("rest/video/like", "user_id=1005&video_id=101&cancel=0");
        // a browser, as a device has one
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        // A browser activity for ACTION_VIEW on http is registered, so an outer link resolves to
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        MsgActivity a = open(9).get();

        // Rows, top down: like, follow, 904, 903, 902, 901, then the three seeded messages.
        Intent video = tap(a, row(a, 0));
        assertEquals(VideoActivity.class.getName(), video.resolveActivity(a.getPackageManager()).getClassName());
        assertEquals("joyo://app/video/101", video.getDataString());
        assertEquals("message_center", video.getStringExtra("from"));
        Intent profile = tap(a, row(a, 1));
        assertEquals(ProfileActivity.class.getName(), profile.resolveActivity(a.getPackageManager()).getClassName());
        assertEquals("joyo://app/profile/1005", profile.getDataString());
        Intent inner = tap(a, row(a, 2));
        assertEquals(WebActivity.class.getName(), inner.getComponent().getClassName());
        assertEquals("http://web.example/in", inner.getStringExtra("url"));
        // The inner link opens the in-app web page with the signed-in user's id in its args.
        assertTrue(inner.getStringExtra("args").contains("1001"));
        Intent web = tap(a, row(a, 3));
        assertEquals("http://web.example/page", web.getStringExtra("url"));
        assertEquals("t903", web.getStringExtra("title"));
        Intent outer = tap(a, row(a, 4));
        assertEquals("http://out.example/a", outer.getDataString());
        // The outer link leaves the app: it is a view intent on the decoded url that only the
        // registered browser handles.
        assertEquals(browser, outer.resolveActivity(a.getPackageManager()));
        Intent notice = tap(a, row(a, 5));
        assertEquals("http://web.example/n", notice.getStringExtra("url"));
        // the seeded music news opens the music page; the welcome letter opens nothing
        assertEquals("joyo://app/music/4?music_type=4", tap(a, row(a, 6)).getDataString());
        // Row 8 is the welcome letter, whose tap starts nothing.
        assertNull(tap(a, row(a, 8)));
    }

    @Test
    public void followingBackFromAFollowMessage() throws Exception {
        post("rest/relation/follow", "user_id=1005&touid=1001&ftype=1");
        // Four rows: the follow from 1005 above the three seeded messages.
        MsgActivity a = open(4).get();
        View row = row(a, 0);
        row.findViewById(R.id.iv_follow).performClick();
        Host.waitUntil(() -> server.store().users.get(1001L).following.contains(1005L));
        MsgFragment f = (MsgFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment);
        // Besides the server, the adapter item for the row records the follow.
        assertTrue(((MessageItem) f.adapter.getItem(0)).following);
        Intent profile = tap(a, row(a, 0).findViewById(R.id.iv_icon));
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1005L, profile.getLongExtra("user_id", 0));

        // a failed unfollow leaves the row following
        server.stop();
        row(a, 0).findViewById(R.id.iv_follow).performClick();
        // The follow button is redrawn with an icon other than message_icon_sure_w once the failed
        // unfollow has been handled.
        Host.waitUntil(() -> shadowOf(((ImageView) row(a, 0).findViewById(R.id.iv_follow)).getDrawable())
                .getCreatedFromResId() != R.drawable.message_icon_sure_w);
        assertTrue(((MessageItem) f.adapter.getItem(0)).following);
    }
}

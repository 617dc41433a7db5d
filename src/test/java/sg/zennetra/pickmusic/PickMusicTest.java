/*
 * Drives the music picker under Robolectric against the stub server. Each test starts the server
 * and signs in through Host, then opens PickMusicActivity with the tag "dance". It waits with
 * Host.await until the rows it needs are laid out, then checks the screen or the Intent the picker
 * starts. The static helpers find a RecyclerView inside a given container, read row names, add
 * tracks to the server's store under its lock, script the shadow media player, and tap the search
 * box. The media-info provider of ShadowMediaPlayer and the AudioPlayer singleton are global, so
 * the tests that preview or pick a track install the provider they need first.
 */
package sg.zennetra.pickmusic;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.Host;
import sg.zennetra.JoyoApp;
import sg.zennetra.camera.CameraActivity;
import sg.zennetra.music.MusicActivity;
import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * A fixed 360x640dp xhdpi screen keeps the laid-out rows and scroll heights the same on every run,
 * which the scrolling and paging checks depend on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PickMusicTest {

    /**
     * setup() takes the activity through create, start, resume and visible. The controller is
     * returned so a test can drive later lifecycle steps such as pause().
     */
    private static ActivityController<PickMusicActivity> picker() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PickMusicActivity.class).putExtra("tag", "dance");
        return Robolectric.buildActivity(PickMusicActivity.class, intent).setup();
    }

    /**
     * For tests that never need the lifecycle controller.
     */
    private static PickMusicActivity openPicker() {
        return picker().get();
    }

    /** The list of music rows inside the container. */
    private static RecyclerView list(Activity a, int container) {
        // The container is looked up first because several containers (top list, search page,
        // channel list) each hold a list with the id list_recycler, and a plain lookup from the
        // activity would return whichever comes first.
        return a.findViewById(container).findViewById(R.id.list_recycler);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so
        // callers await that position first or this throws NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The names on the first n rows. */
    private static List<String> names(RecyclerView list, int n) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Every row from 0 to n-1 must already be laid out; see row().
            out.add(((TextView) row(list, i).findViewById(R.id.name)).getText().toString());
        }
        return out;
    }

    /** Adds tracks "Extra 1".."Extra n" to the channel on the server. */
    private static void addTracks(StubServer server, int n, long channel) {
        // Locks the store because the server's threads read it while serving. Ids start at 101, so
        // n = 22 adds ids 101 to 122, each listed only in the given channel.
        synchronized (server.store()) {
            for (int i = 1; i <= n; i++) {
                server.store().music.put(100L + i, new Store.Music(100 + i, 4, "Extra " + i, "Band", 10,
                        List.of("00:500"), List.of(), List.of(channel)));
            }
        }
    }

    /** The system player as the shadow plays it: it reads the whole source, which must be `url`. */
    private static void playerReads(String url) {
        // The provider is handed the data source the player was given. It throws for any source
        // other than url, so a player given another address fails. It then reads the whole stream,
        // which is what fills a cache that sits behind a proxy URL.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            if (!source.equals(DataSource.toDataSource(url))) throw new IllegalArgumentException("not " + url);
            try (InputStream in = new URL(url).openStream()) {
                in.readAllBytes();
            } catch (Exception e) {
                // The lambda cannot throw checked exceptions, so a failed read is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            // The MediaInfo reports a 15000 ms duration with no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(15000, 0);
        });
    }

    /** Touches the search box; returns the search page. */
    private static View openSearch(PickMusicActivity pick) {
        View tips = pick.findViewById(R.id.fl_search_music_tips);
        long now = SystemClock.uptimeMillis();
        // A DOWN then UP at the same point inside the view is read as a tap.
        tips.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        tips.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        // Running the queued main-looper work lets the search page become visible before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        View search = pick.findViewById(R.id.fl_search_music);
        assertEquals(View.VISIBLE, search.getVisibility());
        return search;
    }

    private static int imageRes(View row) {
        // Compares by the drawable resource the button was last given, so the checks can use
        // R.drawable ids directly.
        return shadowOf(((ImageView) row.findViewById(R.id.pre_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void channelsOpenTheirListWithTheTag() throws Exception {
        // The returned server is not needed here; the call only starts it.
        Host.server();
        Host.signIn();
        PickMusicActivity pick = openPicker();
        View channels = pick.findViewById(R.id.music_channel);
        // The fixture fills the first two channel slots. The check below shows that the third slot
        // and the page indicator stay invisible.
        Host.await(() -> channels.findViewById(R.id.item_2) != null
                && channels.findViewById(R.id.item_2).getVisibility() == View.VISIBLE);
        assertEquals("Chill", ((TextView) channels.findViewById(R.id.item_1).findViewById(R.id.music_channel_name)).getText());
        assertEquals(View.INVISIBLE, channels.findViewById(R.id.item_3).getVisibility());
        assertEquals(View.INVISIBLE, channels.findViewById(R.id.indicator).getVisibility());

        channels.findViewById(R.id.item_1).performClick();
        // getNextStartedActivity removes the intent it returns, so each start is read once.
        Intent intent = shadowOf(pick).getNextStartedActivity();
        assertEquals(MusicListActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("dance", intent.getStringExtra("tag"));
        // Building the list from the started intent itself carries the tag and channel extras into
        // it.
        MusicListActivity channel = Robolectric.buildActivity(MusicListActivity.class, intent).setup().get();
        assertEquals("Chill", ((TextView) channel.findViewById(R.id.activity_title)).getText());
        RecyclerView rows = list(channel, R.id.top_music_list);
        Host.await(() -> rows.findViewHolderForAdapterPosition(2) != null);
        assertEquals(Arrays.asList("Night Drive", "Paper Boats", "Rainy Cafe"), names(rows, 3));
    }

    @Test
    public void theTopListIsChannelOneAndPagesToItsEnd() throws Exception {
        StubServer server = Host.server();
        Host.signIn();
        // Twenty-two extra tracks join channel 1. Together with the channel's own tracks they make
        // 25, so the first page holds 20 and the second page holds the last 5.
        addTracks(server, 22, 1);
        PickMusicActivity pick = openPicker();
        RecyclerView rows = list(pick, R.id.top_music_list);
        Host.await(() -> rows.findViewHolderForAdapterPosition(3) != null);
        assertEquals(20, rows.getAdapter().getItemCount());
        assertEquals(Arrays.asList("Summer Steps", "Night Drive", "Jump Up", "Extra 1"), names(rows, 4));

        rows.smoothScrollToPosition(19);
        // Scrolling to the last row of page one triggers the next page: 20 + 5 = 25.
        Host.await(() -> rows.getAdapter().getItemCount() == 25);
        rows.smoothScrollToPosition(24);
        // Advancing the looper clock lets the smooth-scroll animation run out. The count must then
        // still be 25, meaning reaching the end made no further request that added rows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Host.waitUntil(() -> rows.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
        assertEquals(25, rows.getAdapter().getItemCount());
    }

    @Test
    public void aCoverTapPreviewsTheTrackThroughTheCacheAndASecondTapStopsIt() throws Exception {
        StubServer server = Host.server();
        Host.signIn();
        String url = server.baseUrl() + "media/music/2.wav";
        // Checking that the track is not cached beforehand makes the later isCached check prove
        // that the preview went through the cache.
        assertFalse(JoyoApp.getProxyCache().isCached(url));
        // The player must be given the cache's proxy URL for this track; the provider throws on
        // any other source.
        playerReads(JoyoApp.getProxyCache().getProxyUrl(url));
        ActivityController<PickMusicActivity> picker = picker();
        PickMusicActivity pick = picker.get();
        RecyclerView rows = list(pick, R.id.top_music_list);
        Host.await(() -> rows.findViewHolderForAdapterPosition(2) != null);

        row(rows, 1).findViewById(R.id.music_cover_image).performClick();
        Host.await(() -> AudioPlayer.getInstance().isPlaying());
        assertEquals(R.drawable.music_btn_stop_normal, imageRes(row(rows, 1)));
        // The cache fills as the provider reads the proxy stream to its end.
        Host.waitUntil(() -> JoyoApp.getProxyCache().isCached(url));

        row(rows, 1).findViewById(R.id.music_cover_image).performClick();
        // The second tap stops playback at once, with no waiting.
        assertFalse(AudioPlayer.getInstance().isPlaying());
        assertEquals(R.drawable.music_btn_play_normal, imageRes(row(rows, 1)));

        // a preview left before its track is ready stays silent
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        row(rows, 2).findViewById(R.id.music_cover_image).performClick();
        // The activity is paused right after the tap, before the preview can start, and playback
        // must stay off.
        picker.pause();
        Host.idle(1000);
        assertFalse(AudioPlayer.getInstance().isPlaying());
    }

    @Test
    public void aRowTapInTheListOrTheSearchOpensTheCameraWithTheTrackAndTheTag() throws Exception {
        StubServer server = Host.server();
        Host.signIn();
        // The 15000 ms reported here is what reaches the camera intent as "duration".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        PickMusicActivity pick = openPicker();
        RecyclerView rows = list(pick, R.id.top_music_list);
        Host.await(() -> rows.findViewHolderForAdapterPosition(2) != null);

        // Tapping the row itself, not its cover, picks the track.
        row(rows, 0).performClick();
        // The camera start can follow asynchronous work, so the test awaits it rather than reading
        // at once.
        Host.await(() -> shadowOf(pick).peekNextStartedActivity() != null);
        Intent camera = shadowOf(pick).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals(1L, camera.getLongExtra("musicId", 0));
        assertEquals(4, camera.getIntExtra("musicType", 0));
        assertEquals(15000, camera.getIntExtra("duration", 0));
        assertEquals(server.baseUrl() + "media/music/1.wav", camera.getStringExtra("musicUrl"));
        assertEquals("The Loopers", camera.getStringExtra("artist"));
        // The beat times are compared with a tolerance of 1e-9.
        assertArrayEquals(new double[]{0.5, 1.5, 3.0, 4.5, 6.0}, camera.getDoubleArrayExtra("beats"), 1e-9);
        assertEquals("dance", camera.getStringExtra("tag"));

        // a searched track carries the tag as well
        View search = openSearch(pick);
        ((TextView) search.findViewById(R.id.et_search)).setText("night");
        search.findViewById(R.id.iv_search).performClick();
        // Search results live in their own container, fl_search_music.
        RecyclerView found = list(pick, R.id.fl_search_music);
        Host.await(() -> found.findViewHolderForAdapterPosition(0) != null);
        row(found, 0).performClick();
        Host.await(() -> shadowOf(pick).peekNextStartedActivity() != null);
        camera = shadowOf(pick).getNextStartedActivity();
        // The only result for "night" is track 2.
        assertEquals(2L, camera.getLongExtra("musicId", 0));
        assertEquals("dance", camera.getStringExtra("tag"));
    }

    @Test
    public void theHeadImageOpensTheMusicPageWithTheTrack() throws Exception {
        Host.server();
        Host.signIn();
        PickMusicActivity pick = openPicker();
        RecyclerView rows = list(pick, R.id.top_music_list);
        Host.await(() -> rows.findViewHolderForAdapterPosition(2) != null);

        // The head image of row 2 opens that track's page rather than picking it.
        row(rows, 2).findViewById(R.id.head_img).performClick();
        Intent intent = shadowOf(pick).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("pick_music", intent.getStringExtra("from"));
        // Building the page from the started intent shows the track that row 2 held.
        MusicActivity page = Robolectric.buildActivity(MusicActivity.class, intent).setup().get();
        assertEquals("Jump Up", ((TextView) page.findViewById(R.id.name)).getText().toString());
        assertEquals("Beat Crew", ((TextView) page.findViewById(R.id.artist)).getText().toString());
    }

    @Test
    public void searchPagesByNameRecommendsWhenNothingMatchesAndShowsTheError() throws Exception {
        StubServer server = Host.server();
        Host.signIn();
        // Twelve tracks named "Extra n" are added. A search for "extra" then fills a first page of
        // 10 and a second page of 2.
        addTracks(server, 12, 3);
        PickMusicActivity pick = openPicker();
        View search = openSearch(pick);
        TextView word = search.findViewById(R.id.et_search);
        RecyclerView rows = list(pick, R.id.fl_search_music);

        // Searching with an empty word makes no request and shows a tip toast instead.
        search.findViewById(R.id.iv_search).performClick();
        assertEquals(pick.getString(R.string.KS_SEARCH_MUSIC_TIPS), ShadowToast.getTextOfLatestToast());

        word.setText("extra");
        search.findViewById(R.id.iv_search).performClick();
        // Waits for all 10 rows of the first page; the load-more footer stays visible because more
        // results remain.
        Host.await(() -> rows.findViewHolderForAdapterPosition(9) != null);
        assertEquals(10, rows.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, search.findViewById(R.id.ll_load_more).getVisibility());
        NestedScrollView scroll = search.findViewById(R.id.sl_data);
        // with the word cleared, the end of the list asks for nothing and leaves it usable
        word.setText("");
        // Scrolling to the content height minus the viewport height puts the view at its very
        // bottom, which is where the next page is requested.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        Host.idle(500);
        // With the word empty, no request is made and the loading mask does not stay shown.
        assertEquals(View.GONE, search.findViewById(R.id.loading_mask).getVisibility());
        assertEquals(10, rows.getAdapter().getItemCount());
        word.setText("extra");
        // Scrolling back to the top first makes the next scroll to the bottom a real change, so
        // the scroll listener fires again.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
        // The second page adds the last 2 rows (10 + 2 = 12), and the footer hides since the list
        // is complete.
        Host.await(() -> rows.getAdapter().getItemCount() == 12);
        assertEquals(View.GONE, search.findViewById(R.id.ll_load_more).getVisibility());

        word.setText("zzz");
        search.findViewById(R.id.iv_search).performClick();
        // With no match, the no_data view is removed and 3 recommended tracks are listed instead.
        Host.await(() -> search.findViewById(R.id.no_data) == null);
        assertEquals(3, rows.getAdapter().getItemCount());
        // the no-result line stands above the recommended list, not over its first row
        View none = ((ViewGroup) search.findViewById(R.id.ll_data)).getChildAt(0);
        assertEquals("No music found", ((TextView) none).getText().toString());

        // With the server stopped, the search shows the error view, hides the data area and starts
        // no activity.
        server.stop();
        word.setText("night");
        search.findViewById(R.id.iv_search).performClick();
        Host.await(() -> search.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, search.findViewById(R.id.ll_data).getVisibility());
        assertNull(shadowOf(pick).getNextStartedActivity());
    }
}

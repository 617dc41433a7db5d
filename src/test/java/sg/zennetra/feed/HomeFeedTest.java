/*
 * Tests Home's feed container on a fixed-size screen, signed in as user 1001, against the
 * StubServer from Host. Each test starts the server first, since the stopped-server test depends
 * on that order, then opens Home and drives the featured, follow, empty and wow fragments through
 * scrolls, taps, drags and broadcasts. Outcomes are read from the fragments' adapters, the player
 * in the item at the fragment's index, started intents, preferences and the server's store, which
 * is locked while read. Loading and playing are asynchronous, so Host.idle advances the main
 * looper and Host.waitUntil polls for each expected state.
 */
package sg.zennetra.feed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.AppConstants;
import sg.zennetra.Home;
import sg.zennetra.Host;
import sg.zennetra.JoyoApp;
import sg.zennetra.WebActivity;
import sg.zennetra.cache.PrefetchService;
import sg.zennetra.player.VideoPlayerView;
import sg.zennetra.tag.TagActivity;
import sg.zennetra.video.VideoBoxView;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tests run on a 360x640 dp xhdpi screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeFeedTest {
    private StubServer server;
    private ActivityController<Home> controller;
    private Home home;
    /**
     * The container is Home's first fragment and holds each feed fragment plus currentFragment,
     * the one on screen.
     */
    private FeedsContainerFragment feeds;

    /** Starts Home signed in as 1001, the way the splash does, and waits for the first video to play. */
    private void startHome() throws Exception {
        openHome();
        Host.waitUntil(() -> playing(feeds.featuredFragment));
    }

    private void openHome() {
        Host.signIn();
        // the process-wide list of ignored feeds starts empty, as in a fresh process
        IgnoredFeeds.getInstance().feeds.clear();
        controller = Robolectric.buildActivity(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class)).setup();
        home = controller.get();
        // Home's first fragment is expected to be the feed container; the cast fails otherwise.
        feeds = (FeedsContainerFragment) home.getSupportFragmentManager().getFragments().get(0);
    }

    private static VideoPlayerView player(FeedsFragment f) {
        // The item at the fragment's index may not be laid out yet, in which case there is no
        // player to return.
        VideoBoxView box = (VideoBoxView) f.layoutManager.findViewByPosition(f.index);
        return box == null ? null : (VideoPlayerView) box.findViewById(R.id.player);
    }

    private static boolean playing(FeedsFragment f) {
        VideoPlayerView p = player(f);
        // A missing player counts as not playing, so waitUntil keeps polling until the item is
        // laid out and started.
        return p != null && p.getCurrentState() == VideoPlayerView.CURRENT_STATE_PLAYING;
    }

    private static long videoAt(FeedsFragment f, int i) {
        // Yields 0 when an item has no video_id.
        return f.adapter.getItem(i).getLongOrZero("video_id");
    }

    /** Taps a bound view; the looper then runs, as ButterKnife takes one tap per frame. */
    private void click(int id) {
        feeds.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts a video as user 1002 through the stand-in's upload endpoint. */
    private void postVideo() throws Exception {
        byte[] mp4;
        // The uploaded content is the stub server's own video 101.
        try (InputStream in = new URL(server.baseUrl() + "media/video/101.mp4").openStream()) {
            mp4 = in.readAllBytes();
        }
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "rest/video/upload?user_id=1002&music_id=1&caption=new").openConnection();
        c.setDoOutput(true);
        // A hand-built multipart body with boundary "b" and a single file part named "__video".
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        try (OutputStream out = c.getOutputStream()) {
            out.write("--b\r\nContent-Disposition: form-data; name=\"__video\"; filename=\"v.mp4\"\r\n\r\n".getBytes());
            out.write(mp4);
            out.write("\r\n--b--\r\n".getBytes());
        }
        // Reading the answer completes the request, so the video is on the server before Home
        // starts.
        c.getInputStream().readAllBytes();
    }

    @Test
    public void featuredFeedPagesOnAndTheNewBarReloadsWithoutPlayedVideos() throws Exception {
        server = Host.server();
        // Two uploads put 122 and 121 at the head of the feed: the first page holds 20 items
        // headed by 122, and 22 videos exist in all.
        postVideo();
        postVideo();
        startHome();
        FeedsFragment f = feeds.featuredFragment;
        assertEquals(20, f.adapter.getItemCount());
        assertEquals(122, videoAt(f, 0));
        assertTrue(player(f).getPlayUrl().endsWith("/video/122.mp4"));

        // the last page loads the next one
        f.mRecyclerView.scrollToPosition(19);
        Host.idle(600);
        // The second page brings the remaining 2, ending at 101.
        Host.waitUntil(() -> f.adapter.getItemCount() == 22);
        assertEquals(101, videoAt(f, 21));
        assertEquals(View.GONE, f.mNewView.getVisibility());
        // The new bar is hidden at position 19 and shows once the list scrolls to position 20.
        f.mRecyclerView.scrollToPosition(20);
        assertEquals(View.VISIBLE, f.mNewView.getVisibility());
        // the end of the feed: an empty page keeps the list
        f.mRecyclerView.scrollToPosition(21);
        Host.idle(600);
        Host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(home.getString(R.string.KS_REFRESH_NO_DATA), ShadowToast.getTextOfLatestToast());
        assertEquals(22, f.adapter.getItemCount());

        // the new bar reloads from the top, without the videos played so far
        f.mNewView.performClick();
        assertEquals(View.GONE, f.mNewView.getVisibility());
        Host.waitUntil(() -> f.adapter.getItemCount() < 22);
        assertEquals(121, videoAt(f, 0));
        for (int i = 0; i < f.adapter.getItemCount(); i++) {
            assertTrue(videoAt(f, i) != 122 && videoAt(f, i) != 101);
        }
    }

    @Test
    public void aFailedLoadShowsTheErrorViewAndATapOnItRetries() throws Exception {
        server = Host.server();
        // With the server stopped before Home opens, the first load fails and the error view
        // appears.
        server.stop();
        openHome();
        FeedsFragment f = feeds.featuredFragment;
        Host.waitUntil(() -> f.mErrorView.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, f.mErrorText.getVisibility());
        // A fresh server is running before the tap, so the retry loads and plays.
        server = Host.server();
        f.mErrorView.performClick();
        Host.waitUntil(() -> playing(f));
        assertEquals(View.GONE, f.mErrorView.getVisibility());
    }

    @Test
    public void followFeedEmptyPageAndFindFriends() throws Exception {
        server = Host.server();
        startHome();
        click(R.id.tab_follow_btn);
        // The follow feed has 8 videos, newest 118; the adapter is created only when the tab
        // opens, hence the null check.
        Host.waitUntil(() -> feeds.followFragment.adapter != null && feeds.followFragment.adapter.getItemCount() == 8);
        assertEquals(118, videoAt(feeds.followFragment, 0));
        Host.waitUntil(() -> playing(feeds.followFragment));

        // nobody followed any more: a refresh shows the empty page with its video
        synchronized (server.store()) {
            // With nobody followed, a reload from the home tab switches to the empty fragment and
            // its own video.
            server.store().users.get(1001L).following.clear();
        }
        click(R.id.tab_home);
        Host.waitUntil(() -> feeds.currentFragment == feeds.emptyFragment && feeds.emptyFragment.getView() != null);
        VideoPlayerView emptyPlayer = feeds.emptyFragment.getView().findViewById(R.id.player);
        assertEquals(server.baseUrl() + "media/empty_follow.mp4", emptyPlayer.getPlayUrl());

        // find friends opens the web page for a result; back from it the follow feed reloads
        feeds.emptyFragment.getView().findViewById(R.id.btn_find).performClick();
        // Find friends starts WebActivity for a result, with the find-people URL.
        Intent web = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(AppConstants.findPeopleUrl, web.getStringExtra("url"));
        synchronized (server.store()) {
            // Following 1003 before the result comes back gives the reload 4 videos, again headed
            // by 118.
            server.store().users.get(1001L).following.add(1003L);
        }
        shadowOf(home).receiveResult(web, Activity.RESULT_OK, null);
        Host.idle(600);
        Host.waitUntil(() -> feeds.currentFragment == feeds.followFragment && feeds.followFragment.adapter.getItemCount() == 4);
        assertEquals(118, videoAt(feeds.followFragment, 0));
    }

    @Test
    public void wowTagGridOpensATag() throws Exception {
        server = Host.server();
        startHome();
        click(R.id.tab_activity_btn);
        // The wow grid lists 6 tags; idling lays it out so position 1, tag "cat", has a view
        // holder.
        Host.waitUntil(() -> feeds.wowFragment.getItems().size() == 6);
        RecyclerView grid = feeds.wowFragment.getView().findViewById(R.id.swipe_target);
        Host.idle(100);
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent tag = shadowOf(home).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), tag.getComponent().getClassName());
        assertEquals("cat", tag.getStringExtra("name"));
        assertEquals("wow", tag.getStringExtra("from"));
    }

    private static void pullDown(View v) {
        long t = SystemClock.uptimeMillis();
        // A drag from y = 100 to 900 within 150 ms, far enough to trigger pull-to-refresh.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 300, 900, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 300, 900, 0));
    }

    /** The feeds user 1001 has reported as ignored, in order. */
    private List<Long> ignoredOnServer() {
        List<Long> ids = new ArrayList<>();
        synchronized (server.store()) {
            // Each entry is a pair of user id and video id; only user 1001's reports are kept.
            for (long[] x : server.store().ignoredFeeds) {
                if (x[0] == 1001) ids.add(x[1]);
            }
        }
        return ids;
    }

    @Test
    public void pullToRefreshAndHomeReTapReportTheIgnoredFeeds() throws Exception {
        server = Host.server();
        startHome();
        FeedsFragment f = feeds.featuredFragment;
        // received but not played: 101..119 (120 played)
        pullDown(f.mSwipeRefreshLayout);
        Host.idle(1000);
        Host.waitUntil(() -> ignoredOnServer().size() == 19 && f.adapter.getItemCount() == 19 && playing(f));
        assertFalse(ignoredOnServer().contains(120L));
        assertEquals(119, videoAt(f, 0));

        // tapping the home tab again reloads too, after the same report (of what is left: ids the
        // reload brought again may have gone with the first report's answer)
        click(R.id.tab_home);
        Host.idle(1000);
        // The second reload leaves 18 videos, headed by 118.
        Host.waitUntil(() -> f.adapter.getItemCount() == 18 && playing(f));
        assertEquals(118, videoAt(f, 0));
    }

    @Test
    public void autoPlayPausesOnScreenOffAndPrefetchesTheNext() throws Exception {
        server = Host.server();
        startHome();
        // Home asks for the prefetch service, and the intent is then run by hand to build and
        // start it.
        Intent prefetch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("sg.zennetra.SERVICE_PREFETCH", prefetch.getAction());
        Robolectric.buildService(PrefetchService.class, prefetch).create().startCommand(0, 1);
        List<String> prefetched = new ArrayList<>();
        // Records each prefetch broadcast as "type url".
        LocalBroadcastManager.getInstance(home).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                prefetched.add(intent.getStringExtra("type") + " " + intent.getStringExtra("url"));
            }
        }, new IntentFilter("sg.zennetra.ACTION_PREFETCH"));
        FeedsFragment f = feeds.featuredFragment;
        assertTrue(player(f).getPlayUrl().endsWith("/video/120.mp4"));
        f.mRecyclerView.scrollToPosition(1);
        Host.idle(600);
        Host.waitUntil(() -> f.index == 1 && playing(f));
        assertTrue(player(f).getPlayUrl().endsWith("/video/119.mp4"));
        // Moving to 119 prefetches the cover image of the following video, 118.
        assertTrue(prefetched.contains("image " + server.baseUrl() + "media/cover/118.jpg"));
        // the player tells once the current video has buffered (the stand-in's loopback media skip
        // the proxy, so the player's cache progress never does here): the next video is prefetched
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("sg.zennetra.ACTION_BUFFERED"));
        // After the buffered broadcast, the video of 118 itself ends up in the proxy cache.
        Host.waitUntil(() -> JoyoApp.getProxyCache().isCached(server.baseUrl() + "media/video/118.mp4"));

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle(100);
        // The screen-off broadcast pauses the playing video.
        assertEquals(VideoPlayerView.CURRENT_STATE_PAUSE, player(f).getCurrentState());
    }

    @Test
    public void hdOnMobilePlaysTheOriginalQuality() throws Exception {
        server = Host.server();
        startHome();
        FeedsFragment f = feeds.featuredFragment;
        assertTrue(player(f).getPlayUrl().endsWith("/video/120.mp4"));
        // The HD tip shows on the first video; turning it on stores "mobile_video_hd" as true and
        // hides the tip.
        assertEquals(View.VISIBLE, f.mVideoHDBox.getVisibility());
        Host.idle(600);
        f.getView().findViewById(R.id.video_hd_switch).performClick();
        assertEquals(View.GONE, f.mVideoHDBox.getVisibility());
        assertTrue(JoyoApp.getPreferences().getBoolean("mobile_video_hd", false));
        // from the next video on the original quality plays, and the tip stays away
        f.mRecyclerView.scrollToPosition(1);
        Host.idle(600);
        Host.waitUntil(() -> f.index == 1 && playing(f));
        // The original quality is the same URL with "_hd" before the extension.
        assertTrue(player(f).getPlayUrl().endsWith("/video/119_hd.mp4"));
        assertEquals(View.GONE, f.mVideoHDBox.getVisibility());
    }

    /** The video ids of the plays the app has reported, in order. */
    private List<Long> reportedPlays() {
        List<Long> ids = new ArrayList<>();
        synchronized (server.store()) {
            for (Object log : server.store().clientLogs) {
                // Client logs are maps; only their "video_played" lists are read, and each entry's
                // video_id is collected.
                Object played = log instanceof Map ? ((Map<?, ?>) log).get("video_played") : null;
                for (Object p : played instanceof List ? (List<?>) played : new ArrayList<>()) {
                    ids.add(((Number) ((Map<?, ?>) p).get("video_id")).longValue());
                }
            }
        }
        return ids;
    }

    @Test
    public void playedVideosAreReportedPeriodically() throws Exception {
        server = Host.server();
        startHome();
        FeedsFragment f = feeds.featuredFragment;
        // leaving a played video queues its play; the report Home's feeds make a second after
        // they start sends the queue at the next start (later ones are due every 2 minutes of
        // wall time, which the host's looper clock does not move)
        f.mRecyclerView.scrollToPosition(1);
        // Leaving 120 queues its play in the preference "video_played_data".
        Host.idle(1000);
        Host.waitUntil(() -> JoyoApp.getPreferences().getJsonArray("video_played_data") != null);
        // Home is fully destroyed and reopened, so the report at the next start sends the queue.
        controller.pause().stop().destroy();
        startHome();
        Host.idle(1000);
        // The plays arrive as 120 then 119, and the preference is removed once they are sent.
        Host.waitUntil(() -> reportedPlays().equals(Arrays.asList(120L, 119L)));
        Host.waitUntil(() -> JoyoApp.getPreferences().getJsonArray("video_played_data") == null);
    }
}

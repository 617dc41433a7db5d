/*
 * Robolectric tests that drive the Home activity against a stub server and check its bars: the
 * unread and follow badges, the message center, the personal tab, swiping to the author page, the
 * "+" button and the upgrade dialog. Each test gets the server from Host.server(), then startHome
 * signs in, builds Home and keeps the activity, its controller and its first fragment in fields.
 * The helpers view, click, name and playingVideo read from those fields. Time passes through
 * Host.idle, and Host.waitUntil polls until a condition holds. Checks read view visibility, the
 * intents Home started, toasts and the latest dialog.
 */
package sg.zennetra.feed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.Home;
import sg.zennetra.Host;
import sg.zennetra.JoyoApp;
import sg.zennetra.api.VideoUploader;
import sg.zennetra.camera.VideoProject;
import sg.zennetra.message.MsgActivity;
import sg.zennetra.pickmusic.PickMusicActivity;
import sg.zennetra.player.VideoPlayerView;
import sg.zennetra.profile.ImagesFragment;
import sg.zennetra.profile.ProfileFragment;
import sg.zennetra.video.VideoBoxView;
import sg.zennetra.widget.ScrollViewPager;
import stubserver.StubServer;

import com.kwai.video.editorsdk2.ExportTask;
import com.kwai.video.editorsdk2.a.a.a_2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home's bars: badges, message center, the personal tab, the author page, "+" and the upgrade prompt. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTabsTest {
    /**
     * Server for the current test; tests change its store under the store's monitor, and call
     * stop() to make later requests fail.
     */
    private StubServer server;
    /**
     * Kept so a test can put Home through pause, stop, restart or destroy after setup.
     */
    private ActivityController<Home> controller;
    private Home home;
    /**
     * Home's first fragment; tests compare its currentFragment by identity against
     * featuredFragment, followFragment and profileFragment.
     */
    private FeedsContainerFragment feeds;

    /** Starts Home signed in as 1001, the way the splash does, and waits for the first video to play. */
    private void startHome() throws Exception {
        Host.signIn();
        // setup() runs create, start and resume, so Home's fragments exist when the next lines
        // read them.
        controller = Robolectric.buildActivity(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class)).setup();
        home = controller.get();
        // Index 0 of Home's fragments is taken as the feeds container; the swipe test reads the
        // author ProfileFragment at index 1.
        feeds = (FeedsContainerFragment) home.getSupportFragmentManager().getFragments().get(0);
        Host.waitUntil(() -> playingVideo() != 0);
    }

    /** The id of the featured video playing, 0 if none. */
    private long playingVideo() {
        FeedsFragment f = feeds.featuredFragment;
        // Each step may be null: the layout manager before the list is attached, and the row when
        // position f.index is not laid out.
        VideoBoxView box = f.layoutManager == null ? null : (VideoBoxView) f.layoutManager.findViewByPosition(f.index);
        VideoPlayerView p = box == null ? null : box.findViewById(R.id.player);
        // A box for video 120 whose player is playing gives 120; the same box paused, or no box,
        // gives 0.
        return p != null && p.getCurrentState() == VideoPlayerView.CURRENT_STATE_PLAYING ? box.getVideoId() : 0;
    }

    private View view(int id) {
        return feeds.getView().findViewById(id);
    }

    /** Taps a bound view; the looper then runs, as ButterKnife takes one tap per frame. */
    private void click(int id) {
        view(id).performClick();
        // Without running the main looper, work posted by the click would not be done before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String name(ProfileFragment p) {
        return ((TextView) p.getView().findViewById(R.id.name)).getText().toString();
    }

    @Test
    public void badgesAndTheMessageCenter() throws Exception {
        server = Host.server();
        startHome();
        // unread messages: the badge shows a second after Home resumes
        Host.idle(1000);
        Host.waitUntil(() -> view(R.id.iv_msg_new).getVisibility() == View.VISIBLE);
        // new videos from the people followed: the follow badge after the 5-minute poll
        assertEquals(View.INVISIBLE, view(R.id.follow_new).getVisibility());
        Host.idle(5 * 60 * 1000);
        Host.waitUntil(() -> view(R.id.follow_new).getVisibility() == View.VISIBLE);

        click(R.id.iv_msg);
        // getNextStartedActivity removes the intent it returns, so each started activity is read
        // once.
        Intent msgs = shadowOf(home).getNextStartedActivity();
        assertEquals(MsgActivity.class.getName(), msgs.getComponent().getClassName());
        assertEquals("explore", msgs.getStringExtra("from_type"));
        // Opening the message center hides the unread badge as GONE, which differs from the follow
        // badge's INVISIBLE.
        assertEquals(View.GONE, view(R.id.iv_msg_new).getVisibility());

        // the follow tab clears its badge; seen, the next poll finds nothing new
        click(R.id.tab_follow_btn);
        assertEquals(View.INVISIBLE, view(R.id.follow_new).getVisibility());
        // Eight items in the follow list show that the tab loaded the followed users' videos
        // before the test returns to featured.
        Host.waitUntil(() -> feeds.followFragment.adapter != null && feeds.followFragment.adapter.getItemCount() == 8);
        click(R.id.tab_featured_btn);
        Host.idle(5 * 60 * 1000);
        // This condition is true at once; the call stands only for the waiting Host.waitUntil does
        // around its check, after the poll.
        Host.waitUntil(() -> true);
        assertEquals(View.INVISIBLE, view(R.id.follow_new).getVisibility());
    }

    /** The profile's grid of the type (5 posts, 8 likes). */
    private static ImagesFragment grid(ProfileFragment p, int type) {
        for (Fragment f : p.getChildFragmentManager().getFragments()) {
            if (f instanceof ImagesFragment && ((ImagesFragment) f).getFeedType() == type) return (ImagesFragment) f;
        }
        // Null until the profile has created a grid of that type, so callers test for null before
        // reading its count.
        return null;
    }

    @Test
    public void personalTabShowsOwnProfileAndHomeRestoresTheFeed() throws Exception {
        server = Host.server();
        // the shot tip over the profile bounces until left, and a bounce restarted from its own end
        // never lets the host's looper go idle: the tip is taken as tapped before
        JoyoApp.getPreferences().putBoolean("shot_tip_clicked", true);
        startHome();
        click(R.id.tab_personal);
        ProfileFragment own = feeds.profileFragment;
        assertTrue(feeds.currentFragment == own);
        // The profile is the signed-in user's own, user 1001, whose name begins with "Alice".
        Host.waitUntil(() -> own.getView() != null && name(own).startsWith("Alice"));
        Host.waitUntil(() -> grid(own, 5) != null && grid(own, 5).getAdapterItemCount() == 5);
        assertEquals(View.GONE, view(R.id.shot_tip).getVisibility());

        // tapped again, the profile's grids reload
        synchronized (server.store()) {
            // Marking video 109 removed drops one of the user's five posts, so a reload shows
            // four.
            server.store().videos.get(109L).removed = true;
        }
        click(R.id.tab_personal);
        Host.waitUntil(() -> grid(own, 5).getAdapterItemCount() == 4);

        // home brings back the featured list where it was
        click(R.id.tab_home);
        // Video 120 is the first one Home plays, so seeing it again means the featured list came
        // back at its first position.
        Host.waitUntil(() -> feeds.currentFragment == feeds.featuredFragment && playingVideo() == 120);
        // Twenty items in the featured adapter mean the list was kept as it was rather than
        // reloaded to a shorter page.
        assertEquals(20, feeds.featuredFragment.adapter.getItemCount());
    }

    @Test
    public void aFreshHomeAskedForThePersonalTabOpensItOnce() throws Exception {
        server = Host.server();
        JoyoApp.getPreferences().putBoolean("shot_tip_clicked", true);
        Host.signIn();
        // The "jump" extra with "profile" asks a fresh Home to open on the personal tab.
        controller = Robolectric.buildActivity(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class)
                .putExtra("jump", "profile")).setup();
        home = controller.get();
        feeds = (FeedsContainerFragment) home.getSupportFragmentManager().getFragments().get(0);
        Host.idle(1000);
        Host.waitUntil(() -> feeds.currentFragment != null && feeds.currentFragment == feeds.profileFragment);

        // back on the home tab, Home coming to the front again stays there
        click(R.id.tab_home);
        Host.waitUntil(() -> feeds.currentFragment == feeds.featuredFragment);
        // The intent still carries the jump extra, so this round trip checks that coming to the
        // front again does not reopen the profile.
        controller.pause().stop().restart().start().resume();
        Host.idle(1500);
        assertTrue(feeds.currentFragment == feeds.featuredFragment);
    }

    @Test
    public void swipingLeftShowsThePlayingVideosAuthor() throws Exception {
        server = Host.server();
        startHome();
        ScrollViewPager pager = home.findViewById(R.id.pager);
        // Home's second fragment is the author page that the pager shows at item 1.
        ProfileFragment author = (ProfileFragment) home.getSupportFragmentManager().getFragments().get(1);
        assertEquals(120, playingVideo());
        pager.setCurrentItem(1);
        // The author page shows the owner of the playing video 120, whose name starts with "Emi".
        Host.waitUntil(() -> name(author).startsWith("Emi"));
        pager.setCurrentItem(0);
        feeds.featuredFragment.mRecyclerView.scrollToPosition(1);
        Host.idle(600);
        // Position 1 of the featured list holds video 119, by the user named Alice, so the author
        // page must change to that user.
        Host.waitUntil(() -> playingVideo() == 119);
        pager.setCurrentItem(1);
        Host.waitUntil(() -> name(author).startsWith("Alice"));
    }

    @Test
    public void plusPicksMusicUnlessAnExportRunsOrADraftWaits() throws Exception {
        server = Host.server();
        startHome();
        Host.idle(2500);
        // Intents started by Home during startup are cleared, so the next read returns only the
        // one the "+" tap starts.
        shadowOf(home).clearNextStartedActivities();
        click(R.id.btn_add);
        Host.idle(600);
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(PickMusicActivity.class.getName(), pick.getComponent().getClassName());
        // Tapping "+" also records the shot tip as seen.
        assertTrue(JoyoApp.getPreferences().getBoolean("shot_tip_clicked", false));

        // while a video exports, only a toast
        File clip = new File(home.getFilesDir(), "clip.mp4");
        // An empty clip file is enough for the project to point at a path that exists.
        new FileOutputStream(clip).close();
        a_2.v track = new a_2.v();
        track.c = clip.getPath();
        a_2.x project = new a_2.x();
        project.c = new a_2.v[]{track};
        String out = new File(home.getFilesDir(), "out.mp4").getPath();
        // Handing the uploader an export task makes a video export appear to be running when "+"
        // is tapped next.
        VideoUploader.getInstance().uploadVideo(new ExportTask(home, project, out, null), out, "t", 1, null, null, null, null, null, null, false);
        click(R.id.btn_add);
        assertEquals(home.getString(R.string.KS_UPLOAD_UNFINISHED_TIP), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());
        // The uploader is logged out before the draft case, which expects a dialog rather than the
        // unfinished-upload toast.
        VideoUploader.getInstance().logout();

        // a draft left from a recording: its dialog instead
        VideoProject.deleteCurrentProject();
        JoyoApp.getPreferences().putString("current_video_project", "{\"mVideoFiles\":[\"" + clip.getPath()
                + "\"],\"mSegmentProcess\":[4000],\"mSegmentFrameNum\":[100],\"mVideoDelayDurations\":[0],\"mDuration\":15000}");
        click(R.id.btn_add);
        AlertDialog draft = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(draft.isShowing());
        assertEquals(home.getString(R.string.KS_DRAFT_TITLE), shadowOf(draft).getTitle().toString());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void aNewerVersionIsPromptedOnWifi() throws Exception {
        server = Host.server();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is a connected WiFi network, which the prompt in this test's name
        // needs.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        synchronized (server.store()) {
            // A version of 9.0.0 from the upgrade endpoint is taken as newer than the installed
            // app.
            server.store().upgrade.put("ver", "9.0.0");
        }
        startHome();
        Host.idle(5000);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        assertEquals(View.VISIBLE, prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        // The neutral button opens the app's store page and closes an optional prompt.
        prompt.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals("https://play.google.com/store/apps/details?id=joyo.musicvideo.showcommunity", store.getDataString());
        assertFalse(prompt.isShowing());

        // a forced update can't be dismissed
        synchronized (server.store()) {
            server.store().upgrade.put("force_update", true);
            server.store().upgrade.put("download_url", server.baseUrl() + "media/joyo.apk");
        }
        // The first Home is destroyed before startHome builds a new one and replaces the fields.
        controller.pause().stop().destroy();
        startHome();
        Host.idle(5000);
        AlertDialog forced = ShadowAlertDialog.getLatestAlertDialog();
        // A new dialog must appear; the prompt from the first Home does not count.
        assertTrue(forced != prompt && forced.isShowing());
        assertEquals(View.GONE, forced.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertFalse(shadowOf(forced).isCancelable());
        forced.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // In a forced update the same button leaves the dialog open, since it can't be dismissed.
        assertTrue(forced.isShowing());

        // a download that fails closes its progress
        server.stop();
        forced.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress != forced && progress.isShowing());
        // The progress dialog closes by itself once the download fails.
        Host.waitUntil(() -> !progress.isShowing());
    }
}

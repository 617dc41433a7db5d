/*
 * Robolectric tests of the overlay on a playing video in Home's feed, on a 360x640 dp xhdpi
 * screen. Each test starts Home signed in as user 1001 and waits until the box of video 120 is
 * found in the view tree and playing. The test then taps overlay views or sends touch events to
 * the box. It checks the views and counts on screen, the started intents, and the server's store,
 * read under its own lock. The clicks idle the main looper after each tap, because bound views
 * take only one tap per frame.
 */
package sg.zennetra.video;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lib.json.Json;
import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;


import joyo.musicvideo.showcommunity.R;
import sg.zennetra.Home;
import sg.zennetra.Host;
import sg.zennetra.JoyoApp;
import sg.zennetra.feed.FeedsContainerFragment;
import sg.zennetra.feed.FeedsFragment;
import sg.zennetra.music.MusicActivity;
import sg.zennetra.player.VideoPlayerView;
import sg.zennetra.profile.ProfileActivity;
import sg.zennetra.tag.TagActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The overlay of a playing video in Home's featured feed (video 120 by 1005, liked by 1001). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VideoOverlayTest {
    /**
     * The server of the current test; liked() and the follow check read its store.
     */
    private StubServer server;
    /**
     * Kept so later steps can read its fragments and the intents it started.
     */
    private Home home;

    /** Starts Home signed in as 1001, the way the splash does, and returns the box of the first video once it plays. */
    private VideoBoxView startHome() throws Exception {
        server = Host.server();
        Host.signIn();
        home = Robolectric.buildActivity(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class)).setup().get();
        VideoBoxView[] box = new VideoBoxView[1];
        // The box is searched for again on each check, because it exists only once the feed has
        // been laid out; the search result is stored before its player state is read.
        Host.waitUntil(() -> (box[0] = find(home.getWindow().getDecorView(), 120)) != null
                && box[0].mPlayerView.getCurrentState() == VideoPlayerView.CURRENT_STATE_PLAYING);
        return box[0];
    }

    /**
     * Depth-first search of the view tree for the first VideoBoxView showing the given video; it
     * returns null when there is none.
     */
    private static VideoBoxView find(View v, long videoId) {
        if (v instanceof VideoBoxView && ((VideoBoxView) v).getVideoId() == videoId) return (VideoBoxView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            VideoBoxView found = find(((ViewGroup) v).getChildAt(i), videoId);
            if (found != null) return found;
        }
        return null;
    }

    /** Taps a bound view; the looper then runs, as ButterKnife takes one tap per frame. */
    private static void click(View box, int id) {
        // The looper runs after each click, so the next click is not dropped.
        box.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the video once, or twice in quick succession. */
    private static void tap(View box, int taps) {
        // Each tap is a down at t and an up 50 ms later, and the next tap starts 100 ms after
        // that. On this xhdpi screen, with 2 px per dp, 360 by 640 dp is 720 by 1280 px, so (360,
        // 640) is its centre.
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < taps; i++, t += 100) {
            box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 360, 640, 0));
            box.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 360, 640, 0));
        }
    }

    private boolean liked(long videoId) {
        // The store is written on the server's thread, so it is read under the store's lock.
        synchronized (server.store()) {
            return server.store().videos.get(videoId).likers.contains(1001L);
        }
    }

    private static String text(View box, int id) {
        return ((TextView) box.findViewById(id)).getText().toString();
    }

    @Test
    public void likeUnlikeDoubleTapAndPauseByTap() throws Exception {
        VideoBoxView box = startHome();
        // Video 120 starts out liked by 1001, so the like button is selected.
        assertTrue(box.findViewById(R.id.btn_like).isSelected());
        click(box, R.id.btn_like);
        // The count drops to "0" at once on screen, while the server catches up in the background.
        assertEquals("0", text(box, R.id.num_like));
        assertFalse(box.findViewById(R.id.btn_like).isSelected());
        Host.waitUntil(() -> !liked(120));

        // The second like control also likes, taking the count back to "1".
        click(box, R.id.image_like);
        assertEquals("1", text(box, R.id.num_like));
        Host.waitUntil(() -> liked(120));

        // the home tip over the video goes at a tap; then a double tap likes, never unlikes
        click(box, R.id.tips);
        assertEquals(View.GONE, box.findViewById(R.id.tips).getVisibility());
        click(box, R.id.btn_like);
        Host.waitUntil(() -> !liked(120));
        tap(box, 2);
        assertEquals("1", text(box, R.id.num_like));
        Host.waitUntil(() -> liked(120));
        // The second double tap on a liked video leaves it liked. One second passes so any late
        // change would show.
        tap(box, 2);
        Host.idle(1000);
        assertEquals("1", text(box, R.id.num_like));
        assertTrue(liked(120));

        // a single tap pauses, another resumes
        tap(box, 1);
        // 400 ms pass before the state is read, which is longer than the 100 ms gap between the
        // taps of a double tap.
        Host.idle(400);
        assertEquals(VideoPlayerView.CURRENT_STATE_PAUSE, box.mPlayerView.getCurrentState());
        assertEquals(View.VISIBLE, box.findViewById(R.id.btn_play).getVisibility());
        tap(box, 1);
        Host.idle(400);
        assertEquals(VideoPlayerView.CURRENT_STATE_PLAYING, box.mPlayerView.getCurrentState());
        assertEquals(View.GONE, box.findViewById(R.id.btn_play).getVisibility());
    }

    @Test
    public void followTheAuthor() throws Exception {
        VideoBoxView box = startHome();
        // The follow button shows because 1001 does not follow the author yet.
        assertEquals(View.VISIBLE, box.findViewById(R.id.btn_follow).getVisibility());
        click(box, R.id.btn_follow);
        // The video's data record that 1001 now follows the author.
        assertEquals(1, box.data.getLongOrZero("following"));
        // The button hides only after the server answers, so the test waits for INVISIBLE.
        Host.waitUntil(() -> box.findViewById(R.id.btn_follow).getVisibility() == View.INVISIBLE);
        synchronized (server.store()) {
            assertTrue(server.store().users.get(1001L).following.contains(1005L));
        }
        // Following also turns off the follow tip preference.
        assertFalse(JoyoApp.getPreferences().getBoolean("show_follow_tip", true));
        // the feed's other videos by the author show the follow too
        FeedsContainerFragment feeds = (FeedsContainerFragment) home.getSupportFragmentManager().getFragments().get(0);
        JsonArray list = ((FeedsFragment) feeds.getChildFragmentManager().getFragments().get(0)).getData();
        int following = 0;
        // Adds up "following" over the author's videos in the feed. Four videos by 1005, each with
        // following now 1, give the expected 4.
        for (int i = 0; i < list.size(); i++) {
            JsonObject v = list.getJsonObjectAt(i);
            following += v.getLongOrZero("user_id") == 1005 ? v.getLongOrZero("following") : 0;
        }
        assertEquals(4, following);
    }

    @Test
    public void avatarMusicAndCaptionTagOpenTheirPages() throws Exception {
        VideoBoxView box = startHome();
        click(box, R.id.user_image);
        // Both the avatar and the uid open the author's profile, user 1005.
        Intent profile = shadowOf(home).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(1005, profile.getLongExtra("user_id", 0));
        click(box, R.id.uid);
        assertEquals(1005, shadowOf(home).getNextStartedActivity().getLongExtra("user_id", 0));

        click(box, R.id.music_image);
        Intent music = shadowOf(home).getNextStartedActivity();
        assertEquals(MusicActivity.class.getName(), music.getComponent().getClassName());
        assertEquals(3, music.getLongExtra("music_id", 0));
        // The music page also gets the music's data as a JSON string, here with name "Paper
        // Boats".
        assertEquals("Paper Boats", ((JsonObject) Json.parse(music.getStringExtra("data"))).getStringOrEmpty("name"));
        click(box, R.id.music_title);
        assertEquals(3, shadowOf(home).getNextStartedActivity().getLongExtra("music_id", 0));

        // "Sunset picnic #sunset #food": the tag in the caption opens its page
        TextView caption = box.findViewById(R.id.video_title);
        Spanned text = (Spanned) caption.getText();
        // In "Sunset picnic #sunset #food", "#food" starts at 22, so at is 24, inside the tag.
        // getSpans(at, at) returns the span covering that point.
        int at = text.toString().indexOf("#food") + 2;
        ClickableSpan[] spans = text.getSpans(at, at, ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(caption);
        Intent tag = shadowOf(home).getNextStartedActivity();
        assertEquals(TagActivity.class.getName(), tag.getComponent().getClassName());
        // The '#' is removed before comparing, so the check holds whether or not the extra keeps
        // it.
        assertEquals("food", tag.getStringExtra("name").replace("#", ""));
        // Opening a tag from a caption also logs a CLICK_TAG analytics event under the "FA" log
        // tag.
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(l -> l.msg.startsWith("logEvent CLICK_TAG ")));
    }
}

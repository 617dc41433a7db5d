/*
 * Exercises VideoPlayerActivity, the post editor, against a stub server with a signed-in user. The
 * tests cover the preview, caption tag suggestions, music volume, beat effects, the cover choice,
 * auto-share toggles and the final post. Each test saves a 5 s project through openEditor and
 * opens the activity on it. Settings made in the editor are checked both on the preview player,
 * read from its private previewPlayer field, and in the project JSON saved under
 * current_video_project. The post test runs Home around the editor and reads the stub server's
 * store to match the uploaded video against Home's profile grid.
 */
package sg.zennetra.camera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.kwai.video.editorsdk2.PreviewPlayer;
import com.lib.json.JsonObject;

import org.byteam.superadapter.SuperAdapter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.Home;
import sg.zennetra.Host;
import sg.zennetra.JoyoApp;
import sg.zennetra.adapter.JsonArrayRecyclerViewAdapter;
import sg.zennetra.model.Channel;
import sg.zennetra.push.JoyoFirebaseInstanceIDService;
import sg.zennetra.util.SnsManager;
import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditPostTest {

    /**
     * Set before each test, because openEditor builds the music URL from its base URL and some
     * tests read its store.
     */
    private StubServer server;

    @Before
    public void signedIn() throws Exception {
        server = Host.server();
        Host.signIn();
    }

    /**
     * Records a 5 s project to music 1 the way CameraActivity does (its extras, one segment file,
     * the encoder size) and opens the editor as openVideoPlayer does, past its 150 ms player setup.
     */
    private VideoPlayerActivity openEditor(double[] beats) throws Exception {
        // Deleting first makes getCurrentProject start from an empty project, so the second
        // openEditor call in the beat test does not add to the first project's segments.
        VideoProject.deleteCurrentProject();
        VideoProject p = VideoProject.getCurrentProject();
        p.mMusicId = 1;
        p.mMusicType = 4;
        p.mDuration = 15000;
        p.mMusicUrl = server.baseUrl() + "media/music/1.m4a";
        p.mMusicName = "Summer Steps";
        p.mArtist = "The Loopers";
        // Beat times are in seconds and are checked against the 5 s video length set below.
        p.mBeats = beats;
        // The current time plus a suffix gives each call its own id; that id also names the cover
        // thumbnail path.
        p.mProjectId = System.currentTimeMillis() + "_1";
        // addVideoSegment picks the segment's path, and 200 KiB of zeros are written there so the
        // file exists and is not empty before the length is set.
        p.addVideoSegment(0);
        try (FileOutputStream out = new FileOutputStream(p.mVideoFiles.get(0))) {
            out.write(new byte[200 * 1024]);
        }
        // The project is 5000 ms long; the beat and cover tests measure against this length.
        p.updateProcess(5000);
        p.mInVideoPlayerActivity = true;
        p.mVideoWidth = 720;
        p.mVideoHeight = 1280;
        p.saveAsCurrentProject();
        VideoPlayerActivity editor = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class)).setup().get();
        // 300 ms of looper time covers the editor's 150 ms player setup with margin to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return editor;
    }

    @Test
    public void previewPlaysTheSegmentsAndATapPauses() throws Exception {
        VideoPlayerActivity editor = openEditor(new double[]{0.5, 1.5});
        ViewGroup container = editor.findViewById(R.id.video_preview_container);
        // The preview view is the last child added to the container.
        assertTrue(container.getChildAt(container.getChildCount() - 1) instanceof com.kwai.video.editorsdk2.e);
        View play = editor.findViewById(R.id.btn_play);
        // A first tap pauses the preview and shows the play button; a second tap hides it again.
        editor.findViewById(R.id.background_for_video_click).performClick();
        assertEquals(View.VISIBLE, play.getVisibility());
        editor.findViewById(R.id.background_for_video_click).performClick();
        assertEquals(View.GONE, play.getVisibility());
    }

    @Test
    public void captionSuggestsTagsAndStopsAt250() throws Exception {
        VideoPlayerActivity editor = openEditor(new double[]{0.5, 1.5});
        EditText text = editor.findViewById(R.id.post_text);
        RecyclerView chips = editor.findViewById(R.id.rv_tag_chips);
        // a bare '#' shows the music's recommended tags once they have come
        Host.waitUntil(() -> {
            text.setText("");
            text.append("#");
            return chips.getVisibility() == View.VISIBLE;
        });
        assertEquals("dance", ((Channel) ((SuperAdapter<?>) chips.getAdapter()).getItem(0)).name);
        // Typing "tr" narrows the lookup. The 300 ms of looper time lets the delayed lookup run,
        // and waitUntil waits until its answer is a single travel chip.
        text.append("tr");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Host.waitUntil(() -> "travel".equals(((Channel) ((SuperAdapter<?>) chips.getAdapter()).getItem(0)).name)
                && chips.getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Clicking the chip replaces the typed fragment with the tag plus a trailing space, hides
        // the chips and saves the caption as mTitle.
        chips.getChildAt(0).performClick();
        assertEquals("#travel ", text.getText().toString());
        assertEquals(View.GONE, chips.getVisibility());
        assertTrue(JoyoApp.getPreferences().getString("current_video_project", "").contains("\"mTitle\":\"#travel \""));

        text.setText("");
        // 249 x's plus '#' reach the 250-character limit; one more character is refused and a
        // toast reports the limit.
        text.append(new String(new char[249]).replace('\0', 'x'));
        text.append("#");
        assertEquals(250, text.length());
        text.append("y");
        assertEquals(250, text.length());
        assertEquals(editor.getString(R.string.KS_EXCEED_MAX_LENGTH_LIMIT), ShadowToast.getTextOfLatestToast());
    }

    private static PreviewPlayer player(VideoPlayerActivity editor) throws Exception {
        // previewPlayer is private, so it is read by reflection.
        Field f = VideoPlayerActivity.class.getDeclaredField("previewPlayer");
        f.setAccessible(true);
        return (PreviewPlayer) f.get(editor);
    }

    private static String savedProject() {
        return JoyoApp.getPreferences().getString("current_video_project", "");
    }

    @Test
    public void musicVolumeGoesToThePreviewAndTheProject() throws Exception {
        VideoPlayerActivity editor = openEditor(new double[]{0.5, 1.5});
        editor.findViewById(R.id.sound_tuning_button).performClick();
        assertEquals(View.VISIBLE, editor.findViewById(R.id.sound_tuning_panel).getVisibility());
        ((SeekBar) editor.findViewById(R.id.music_seek_bar)).setProgress(100);
        assertEquals(2.0, player(editor).a.e[0].g, 0.001);
        assertTrue(savedProject().contains("\"mMusicVolume\":100"));
    }

    @Test
    public void beatEffectAtEachBeatUnlessTheMusicBeatsComeTooLate() throws Exception {
        VideoPlayerActivity editor = openEditor(new double[]{0.5, 1.5, 3.0});
        // With beats at 0.5, 1.5 and 3.0 s, all inside the 5 s video, the effect adds three timed
        // entries to the preview, the second starting at 1.5 s, and mVideoEffect 1 is saved.
        editor.findViewById(R.id.add_effect_button).performClick();
        editor.findViewById(R.id.effect_dazzled).performClick();
        assertEquals(3, player(editor).a.g.length);
        assertEquals(1.5, player(editor).a.g[1].range.start, 0.001);
        assertTrue(savedProject().contains("\"mVideoEffect\":1"));

        // A single beat at 4.95 s, 50 ms before the 5 s end, is too late. A toast reports that the
        // time is too short, the preview gets no entries and mVideoEffect stays 0.
        editor = openEditor(new double[]{4.95});
        editor.findViewById(R.id.add_effect_button).performClick();
        editor.findViewById(R.id.effect_dazzled).performClick();
        assertEquals(editor.getString(R.string.KS_EFFECTS_TOO_SHORT_TIME), ShadowToast.getTextOfLatestToast());
        assertNull(player(editor).a.g);
        assertTrue(savedProject().contains("\"mVideoEffect\":0"));
    }

    @Test
    public void coverChosenOnTheThumbnailStripIsSavedAsJpeg() throws Exception {
        VideoPlayerActivity editor = openEditor(new double[]{0.5, 1.5});
        editor.findViewById(R.id.change_cover_button).performClick();
        // The editor starts the cover screen for a result; building an activity from that same
        // intent runs the cover screen here.
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(ChangeCoverActivity.class.getName(), started.intent.getComponent().getClassName());
        ChangeCoverActivity cover = Robolectric.buildActivity(ChangeCoverActivity.class, started.intent).setup().get();
        ViewGroup strip = cover.findViewById(R.id.thumbnails);
        // The thumbnail strip fills in the background, so the test waits for all 8 frames.
        Host.waitUntil(() -> strip.getChildCount() == 8);
        View seeker = cover.findViewById(R.id.frames_seeker_container);
        // A tap at 75% of the seeker's width picks about 3.75 s of the 5 s video, which falls
        // inside the 3 to 5 s range checked below.
        float x = seeker.getWidth() * 0.75f;
        long t = SystemClock.uptimeMillis();
        seeker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        seeker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 10, 0));
        cover.findViewById(R.id.done).performClick();
        assertTrue(cover.isFinishing());
        double sec = VideoProject.getCurrentProject().mCoverSec;
        assertTrue("cover at " + sec, sec > 3 && sec < 5);

        // Returning RESULT_OK to the editor makes it write the cover to the project's thumbnail
        // path; the test waits until that file has bytes.
        shadowOf(editor).receiveResult(started.intent, Activity.RESULT_OK, null);
        File jpeg = new File(VideoFileUtils.getThumbnailPath(VideoProject.getCurrentProject().mProjectId));
        Host.waitUntil(() -> jpeg.length() > 0);
        byte[] head = new byte[2];
        try (FileInputStream in = new FileInputStream(jpeg)) {
            in.read(head);
        }
        // The two bytes are combined big-endian and must equal 0xFFD8, the start-of-image marker
        // every JPEG file begins with.
        assertEquals(0xFFD8, (head[0] & 0xFF) << 8 | head[1] & 0xFF);
    }

    /** Runs a sign-in screen the activity started for a result, if any, and hands its answer back. */
    private static void answerSignIn(Activity host) throws Exception {
        // Null when the activity started nothing for a result; nothing is answered in that case.
        ShadowActivity.IntentForResult req = shadowOf(host).getNextStartedActivityForResult();
        if (req != null) {
            // The started component's class is loaded by name and run through setup. Its result
            // code and intent are then passed back to the host as if it had finished.
            Activity signIn = Robolectric.buildActivity(Class.forName(req.intent.getComponent().getClassName())
                    .asSubclass(Activity.class), req.intent).setup().get();
            shadowOf(host).receiveResult(req.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
        }
    }

    @Test
    public void autoShareConnectsTheAccountThenToggles() throws Exception {
        // Push registration is made first, and the wait ends once the Twitter item is visible,
        // before the editor opens.
        JoyoFirebaseInstanceIDService.registerPush();
        Host.waitUntil(() -> SnsManager.getInstance().getItem(SnsManager.SnsType.Twitter).isVisible());
        VideoPlayerActivity editor = openEditor(new double[]{0.5, 1.5});
        TextView tip = editor.findViewById(R.id.yellow_tip_text);
        // The YouTube button stays hidden.
        assertEquals(View.GONE, editor.findViewById(R.id.btn_youtube).getVisibility());
        // For each service the loop taps the button, confirms the connect dialog, runs any sign-in
        // screen and idles so the account becomes active.
        for (int id : new int[]{R.id.btn_facebook, R.id.btn_twitter}) {
            editor.findViewById(id).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            answerSignIn(editor);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // Index 0 is Facebook, as the toggle below shows. The tip reports the last service turned
        // on, and Facebook's on state is saved in the preferences.
        assertTrue(SnsManager.getInstance().isActive(0));
        assertTrue(SnsManager.getInstance().isActive(1));
        assertEquals("Will post to Twitter", tip.getText().toString());
        assertTrue(JoyoApp.getPreferences().getString("multi_sns_item_Facebook", "").contains("\"mIsOn\":true"));

        // Tapping a connected service again turns it off, and the tip says so.
        editor.findViewById(R.id.btn_facebook).performClick();
        assertFalse(SnsManager.getInstance().isActive(0));
        assertEquals("Will not post to Facebook", tip.getText().toString());
    }

    @Test
    public void postExportsUploadsAndOpensTheProfileWithTheNewVideo() throws Exception {
        // the user went from Home through its "+" button (past its tip) to shoot
        JoyoApp.getPreferences().putBoolean("shot_tip_clicked", true);
        // Home is set up and then left stopped, so the editor's post can bring it back with a new
        // intent.
        ActivityController<Home> home = Robolectric.buildActivity(Home.class,
                new Intent(RuntimeEnvironment.getApplication(), Home.class)).setup().pause().stop();
        VideoPlayerActivity editor = openEditor(new double[]{0.5, 1.5});
        ((EditText) editor.findViewById(R.id.post_text)).setText("First post #dance");
        // Posting starts Home with jump=profile and finishes the editor.
        editor.findViewById(R.id.post_button).performClick();
        Intent next = shadowOf(editor).getNextStartedActivity();
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertEquals("profile", next.getStringExtra("jump"));
        assertTrue(editor.isFinishing());
        // Delivering the intent and restarting Home brings it back to the front the way the system
        // would.
        home.newIntent(next).restart().resume();
        // the personal tab opens a second after Home resumes
        Host.idle(1000);
        View panel = home.get().findViewById(R.id.share_panel);
        // Once the share panel shows, the store is read for the uploaded video.
        Host.waitUntil(() -> panel.getVisibility() == View.VISIBLE);
        Store.Video posted;
        synchronized (server.store()) {
            posted = server.store().videos.values().iterator().next();
        }
        assertEquals("First post #dance", posted.caption);
        // 1001 is the user Host.signIn signs in.
        assertEquals(1001, posted.owner);
        // the personal tab's posts grid leads with the uploaded video under its new id
        RecyclerView grid = ((View) panel.getParent()).findViewById(R.id.list);
        // The first grid item must carry the id the server gave the upload and the same caption.
        JsonObject first = ((JsonArrayRecyclerViewAdapter<?>) grid.getAdapter()).getItem(0);
        assertEquals(posted.id, first.getLongOrZero("video_id"));
        assertEquals("First post #dance", first.getStringOrEmpty("video_caption"));
    }
}

/*
 * Drives CameraActivity under Robolectric with shadow cameras, a shadow media player and a stored
 * VideoProject draft. The tests cover camera choice, flash, filters, permissions, recording, the
 * countdown, deleting segments and handing the project to the editor. setUp registers two cameras,
 * makes every media source report a 15 s length, resets the shared AudioPlayer and clears both the
 * draft and the saved camera side, so each test starts from the same state. Tests build a draft
 * with draft(), open the activity with launch(), reach private fields such as recorder and
 * cameraController through ReflectionHelpers, and use stored() to reread the draft from its saved
 * form.
 */
package sg.zennetra.camera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.Host;
import sg.zennetra.JoyoApp;
import sg.zennetra.pickmusic.AudioPlayer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Built from the stub server's base URL in setUp; pick() and draft() both use it, so extras
     * and drafts name the same music source.
     */
    private String musicUrl;

    /** A back (id 0) and a front (id 1) camera, music the player can prepare, no draft. */
    @Before
    public void setUp() throws Exception {
        musicUrl = Host.server().baseUrl() + "media/music/1.m4a";
        Host.signIn();
        // Camera 0 has facing 0 (CAMERA_FACING_BACK) and orientation 90; camera 1 has facing 1
        // (CAMERA_FACING_FRONT) and orientation 270.
        for (int i = 0; i < 2; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = i;
            info.orientation = i == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(i, info);
        }
        // Every data source reports a 15000 ms duration and a preparation delay of 0, so the music
        // player can finish preparing whenever the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(15000, 0));
        AudioPlayer.getInstance().resetPlayer();
        VideoProject.deleteCurrentProject();
        // With this key removed the activity opens camera 1 at first; switching sets the key to
        // true.
        JoyoApp.getPreferences().remove("current_camera_back_key");
    }

    /** The extras a music pick hands to the camera (MusicListFragment.openCamera). */
    private Bundle pick(int duration) {
        // duration is the music length in ms; with 15000 there is room left for the short
        // recordings made here.
        Bundle b = new Bundle();
        b.putLong("musicId", 1L);
        b.putInt("musicType", 4);
        b.putInt("duration", duration);
        b.putString("musicUrl", musicUrl);
        return b;
    }

    /** Stores a draft to the given music length with one segment file per end (ms). */
    private void draft(int duration, int... ends) throws Exception {
        // Works on the shared current project, which setUp has deleted, so the draft holds only
        // the segments added below.
        VideoProject p = VideoProject.getCurrentProject();
        p.mMusicId = 1;
        p.mDuration = duration;
        p.mMusicUrl = musicUrl;
        p.mProjectId = "1_1";
        for (int end : ends) {
            // Each segment file is created with one byte before addVideoSegment records it, so the
            // file exists and is not empty.
            try (FileOutputStream out = new FileOutputStream(p.getNextVideoFile())) {
                out.write(1);
            }
            p.addVideoSegment(0);
            // updateProcess takes the segment's end time in ms, so draft(15000, 2000, 5000) gives
            // two segments ending at 2000 and 5000 ms.
            p.updateProcess(end);
        }
        // Saves the draft under current_video_project, the key that the discard test later expects
        // to be gone.
        p.saveAsCurrentProject();
    }

    /** Opens the camera as a music pick (extras) or a draft (null) does, past the music's preparation. */
    private CameraActivity launch(Bundle extras, boolean granted) {
        // When permissions are not granted here, the activity requests them itself, which the
        // microphone test depends on.
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // setup() runs create, start, resume and the first layout. idle() then runs only the tasks
        // that are already due, so delayed work still needs idleFor.
        CameraActivity a = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return a;
    }

    private static void touch(View v, int action) {
        // Every time and coordinate is 0; only the action changes between calls.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /**
     * Stands in for the GL pass that draws a camera frame into the encoder's input surface (no GL
     * on the host): one key frame reaches the encoder, stamped on System.nanoTime as the GL pass does.
     */
    private static void encodeFrame(CameraActivity a) {
        // Both recorder and its encoder are private fields, so they are reached by reflection.
        MediaCodec encoder = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "recorder"), "encoder");
        encoder.getInputBuffer(0).put(new byte[]{0, 0, 0, 1, 0x65});
        // queueInputBuffer takes its timestamp in microseconds, hence the division by 1000; 5 is
        // the number of bytes just written.
        encoder.queueInputBuffer(0, 0, 5, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        shadowOf(getMainLooper()).idle();
    }

    /** The stored draft as the next start of the app reads it. */
    private static VideoProject stored() {
        // Clearing the cached static makes getCurrentProject load from what was saved, so the
        // assertions check the persisted draft and not the object held in memory.
        ReflectionHelpers.setStaticField(VideoProject.class, "sCurrentProject", null);
        return VideoProject.getCurrentProject();
    }

    private static AlertDialog clickDialog(int button) {
        // Acts on the most recently shown dialog, so the step that opens it has to run first;
        // idling afterwards runs the work the click posted.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void opensTheFrontCameraThenSwitchesToTheBackAndTurnsOnItsFlash() {
        // With no saved side, the front camera (id 1) opens and the flash control stays invisible.
        CameraActivity a = launch(pick(15000), true);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        View flash = a.findViewById(R.id.flash);
        assertEquals(View.INVISIBLE, flash.getVisibility());

        // Switching opens camera 0, stores true under the back-camera key and shows the flash
        // control.
        a.findViewById(R.id.camera_switcher).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(JoyoApp.getPreferences().getBoolean("current_camera_back_key", false));
        assertEquals(View.VISIBLE, flash.getVisibility());

        flash.performClick();
        // cameraController holds the open Camera. Its parameters show the torch mode the flash
        // click set, and the project records that the flash was used.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "cameraController"), "camera");
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertTrue(VideoProject.getCurrentProject().mUsedFlash);
    }

    @Test
    public void theFilterPanelSelectsOneLookup() {
        CameraActivity a = launch(pick(15000), true);
        // Opening the filter panel hides the record button and stores false under show_filter_tip.
        a.findViewById(R.id.filter).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.filter_panel).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.camera).getVisibility());
        assertFalse(JoyoApp.getPreferences().getBoolean("show_filter_tip", true));
        ViewGroup filters = a.findViewById(R.id.filter_selector_panel);
        // The panel holds ten entries; the first one is selected at start, and choosing the sixth
        // sets BW.png and moves the selection frame to it.
        assertEquals(10, filters.getChildCount());
        View none = filters.getChildAt(0).findViewById(R.id.select_frame);
        assertEquals(View.VISIBLE, none.getVisibility());

        filters.getChildAt(5).performClick();
        assertEquals("BW.png", VideoProject.getCurrentProject().mVideoFilter);
        assertEquals(View.VISIBLE, filters.getChildAt(5).findViewById(R.id.select_frame).getVisibility());
        assertEquals(View.INVISIBLE, none.getVisibility());

        // Closing the panel brings the record button back.
        a.findViewById(R.id.close_option).performClick();
        assertEquals(View.INVISIBLE, a.findViewById(R.id.filter_panel).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.camera).getVisibility());
    }

    @Test
    public void aDeniedMicrophoneOffersTheAppSettingsAndLeaves() {
        // Without granted permissions the activity requests them, with the camera first, and the
        // camera stays closed until they are answered.
        CameraActivity a = launch(pick(15000), false);
        String[] asked = shadowOf(a).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.CAMERA, asked[0]);
        assertFalse(((CameraInterface) ReflectionHelpers.getField(a, "cameraController")).isOpen());

        // The results follow the request order, where 0 is PERMISSION_GRANTED and -1 is
        // PERMISSION_DENIED, so only the second requested permission is refused. The dialog that
        // follows has the microphone title.
        a.onRequestPermissionsResult(1, asked, new int[]{0, -1, 0});
        assertEquals(a.getString(R.string.KS_MICROPHONE_NOT_WORK_TITLE),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Confirming opens this app's details page in the system settings and finishes the
        // activity.
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getDataString());
        assertTrue(a.isFinishing());
    }

    @Test
    public void holdingRecordWritesASegmentToANewDraftWithTheMusic() throws Exception {
        // A 4000 ms draft already exists when a new music pick opens the camera.
        draft(15000, 4000);
        String old = VideoProject.getCurrentProject().mVideoFiles.get(0);
        CameraActivity a = launch(pick(15000), true);
        // Opening from a pick replaces the old draft and deletes its segment file.
        assertFalse(new File(old).exists());
        View record = a.findViewById(R.id.camera);
        touch(record, MotionEvent.ACTION_DOWN);
        // The touch down starts recording. One frame is encoded and a second of looper time passes
        // before the finger lifts, so the new segment file gets data.
        encodeFrame(a);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(record, MotionEvent.ACTION_UP);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        MediaPlayer music = ReflectionHelpers.getField(AudioPlayer.getInstance(), "mediaPlayer");
        // Lifting the finger pauses the music and shows the delete control for the new segment.
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(music).getState());
        assertEquals(View.VISIBLE, a.findViewById(R.id.delete).getVisibility());
        VideoProject draft = stored();
        assertEquals(1, draft.mVideoFiles.size());
        assertTrue(new File(draft.mVideoFiles.get(0)).length() > 0);
        assertTrue(draft.mVideoFiles.get(0).contains("/files/videorecord/music_"));
        // the old draft's length is not carried into the new one
        assertTrue(draft.getTotalTime() < 4000);
    }

    @Test
    public void recordingStopsAtTheEndOfTheMusicAndOpensTheEditor() throws Exception {
        // The 4000 ms music already holds 3500 ms, so the one second recorded here runs past the
        // music's end. Recording stops by itself and the editor opens without a touch up.
        draft(4000, 3500);
        CameraActivity a = launch(null, true);
        touch(a.findViewById(R.id.camera), MotionEvent.ACTION_DOWN);
        encodeFrame(a);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(VideoPlayerActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The new segment joins the saved draft, which is marked as being in the editor and
        // carries the recorded width of 540.
        VideoProject draft = stored();
        assertEquals(2, draft.mVideoFiles.size());
        assertTrue(draft.mInVideoPlayerActivity);
        assertEquals(540, draft.mVideoWidth);
    }

    @Test
    public void theTimerCountsDownThenRecordsHandsFree() throws Exception {
        CameraActivity a = launch(pick(15000), true);
        // The timer shows a countdown starting at 5 and hides the record button while it runs.
        a.findViewById(R.id.timer).performClick();
        TextView count = a.findViewById(R.id.count_down);
        assertEquals("5", count.getText().toString());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.camera).getVisibility());

        CameraRecorder recorder = ReflectionHelpers.getField(a, "recorder");
        // waitUntil lets the countdown run out. Recording then starts without a touch, the count
        // is hidden again and the project notes that the countdown was used.
        Host.waitUntil(recorder::isRecording);
        assertEquals(View.INVISIBLE, count.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.camera).getVisibility());
        assertTrue(VideoProject.getCurrentProject().mUsedCountDown);
    }

    @Test
    public void aCountdownEndingBeforeTheMusicIsReadyGivesTheControlsBack() throws Exception {
        CameraActivity a = launch(pick(15000), true);
        // Resetting the player after launch leaves the music unprepared. The test checks that the
        // countdown still ends and that the record button comes back.
        AudioPlayer.getInstance().resetPlayer();
        a.findViewById(R.id.timer).performClick();
        TextView count = a.findViewById(R.id.count_down);
        Host.waitUntil(() -> count.getVisibility() == View.INVISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.camera).getVisibility());
    }

    @Test
    public void deleteAsksThenDropsTheLastSegmentAndTooShortCannotGoOn() throws Exception {
        // The two segments end at 2000 and 5000 ms; confirming delete removes the last one
        // together with its file.
        draft(15000, 2000, 5000);
        String last = VideoProject.getCurrentProject().mVideoFiles.get(1);
        CameraActivity a = launch(null, true);
        a.findViewById(R.id.delete).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        assertFalse(new File(last).exists());
        // Progress falls back to the first segment's end, 2000 ms, and the saved draft keeps a
        // single file.
        assertEquals(2000, ((SegmentProgressBar) a.findViewById(R.id.progressBar)).getProgress());
        assertEquals(1, stored().mVideoFiles.size());
        // With only 2000 ms recorded, the play button starts no activity.
        a.findViewById(R.id.play).performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void doneHandsTheProjectToTheEditor() throws Exception {
        draft(15000, 4000);
        CameraActivity a = launch(null, true);
        a.findViewById(R.id.play).performClick();
        assertEquals(VideoPlayerActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The editor receives the draft as saved: flagged as in the editor, with its 4000 ms
        // total.
        VideoProject draft = stored();
        assertTrue(draft.mInVideoPlayerActivity);
        assertEquals(4000, draft.getTotalTime());
    }

    @Test
    public void backOnADraftAsksThenDiscardsIt() throws Exception {
        draft(15000, 2000);
        String file = VideoProject.getCurrentProject().mVideoFiles.get(0);
        CameraActivity a = launch(null, true);
        // On launch the progress bar is restored from the draft's 2000 ms.
        assertEquals(2000, ((SegmentProgressBar) a.findViewById(R.id.progressBar)).getProgress());
        a.findViewById(R.id.go_back).performClick();
        // Confirming the back dialog deletes the segment file, removes the saved project and
        // finishes the activity.
        clickDialog(AlertDialog.BUTTON_POSITIVE);

        assertFalse(new File(file).exists());
        assertNull(JoyoApp.getPreferences().getString("current_video_project", null));
        assertTrue(a.isFinishing());
    }
}

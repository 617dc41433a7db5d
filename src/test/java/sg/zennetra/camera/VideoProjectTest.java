/*
 * Tests VideoProject's process-wide draft: recording segments against a music length, removing the
 * last one, saving the draft to preferences and resuming it, and the draft dialog shown from a
 * home screen. Each test starts from a deleted project, because the project lives in a static
 * field that outlives single tests. The record helper writes a real one-byte file for each
 * segment, since resuming checks that segment files still exist. The stored helper clears the
 * static field, so the next getCurrentProject call rebuilds the project from what
 * saveAsCurrentProject wrote under "current_video_project".
 */
package sg.zennetra.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

import sg.zennetra.JoyoApp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoProjectTest {

    @Before
    public void setUp() {
        // Tests share VideoProject's static current project, so each one starts by deleting
        // whatever an earlier test left there.
        VideoProject.deleteCurrentProject();
    }

    /** Adds a recorded segment (its file written) that ends at the given progress (ms). */
    private static String record(VideoProject p, int end) throws Exception {
        String file = p.getNextVideoFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The file has to exist: a resumed draft whose segment file is gone is dropped as a
            // whole (second test).
            out.write(1);
        }
        p.addVideoSegment(40);
        p.updateProcess(end);
        return file;
    }

    /** The stored draft as the next start of the app reads it. */
    private static VideoProject stored() {
        // With the static field cleared, getCurrentProject has no project in memory and builds one
        // from the saved preference, as on a fresh start.
        ReflectionHelpers.setStaticField(VideoProject.class, "sCurrentProject", null);
        return VideoProject.getCurrentProject();
    }

    @Test
    public void segmentsAddUpToTheMusicAndTheLastOneCanBeRemoved() throws Exception {
        VideoProject p = VideoProject.getCurrentProject();
        // Music of 10000 ms; the second segment ends at 12000, past the music, so the total is
        // capped.
        p.mDuration = 10000;
        p.mProjectId = "7_1";
        record(p, 2000);
        p.addOneFrame();
        String second = record(p, 12000);
        // Worked case: progress reaches 12000, but getTotalTime reports 10000, the music length,
        // and the project counts as finished.
        assertEquals(10000, p.getTotalTime());
        assertTrue(p.isFinished());
        assertEquals(1, p.getTotalFrameNum());

        p.mCoverSec = 6.5;
        // Removing the last segment deletes its file, returns the total to the first segment's
        // 2000, resets the cover time to 0 and hands out the same file name again for the next
        // take.
        p.removeLastVideoSegment();
        assertFalse(new File(second).exists());
        assertEquals(2000, p.getTotalTime());
        assertEquals(0, p.mCoverSec, 0);
        assertEquals(second, p.getNextVideoFile());
        assertFalse(p.isLongEnough());
    }

    @Test
    public void aStoredDraftResumesWithoutAnEmptyLastSegmentAndIsDroppedWhenAFileIsGone() throws Exception {
        VideoProject p = VideoProject.getCurrentProject();
        p.mDuration = 15000;
        p.mProjectId = "7_1";
        String first = record(p, 3000);
        // A segment ending at progress 0 is empty; resuming must drop it and delete its file while
        // keeping the 3000 ms one.
        String empty = record(p, 0);
        p.saveAsCurrentProject();

        VideoProject resumed = stored();
        assertEquals(1, resumed.mVideoFiles.size());
        assertEquals(3000, resumed.getTotalTime());
        assertFalse(new File(empty).exists());

        // With the only remaining segment file gone, the reload yields no segments and clears the
        // saved preference.
        new File(first).delete();
        assertFalse(stored().hasVideoFiles());
        assertNull(JoyoApp.getPreferences().getString("current_video_project", null));
    }

    @Test
    public void aDraftStoredWithoutDelaysStillResumes() throws Exception {
        VideoProject p = VideoProject.getCurrentProject();
        p.mDuration = 15000;
        p.mProjectId = "7_1";
        record(p, 3000);
        record(p, 0);
        p.saveAsCurrentProject();
        JsonObject draft = new JsonParser().parse(JoyoApp.getPreferences().getString("current_video_project", null)).getAsJsonObject();
        // Removing this key gives a draft without delay durations; resuming it must still drop the
        // empty segment and keep 3000 ms.
        draft.remove("mVideoDelayDurations");
        JoyoApp.getPreferences().putString("current_video_project", draft.toString());

        VideoProject resumed = stored();
        assertEquals(1, resumed.mVideoFiles.size());
        assertEquals(3000, resumed.getTotalTime());
    }

    @Test
    public void theDraftDialogContinuesInTheEditorOrDeletesTheDraft() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // With no saved draft there is nothing to offer, so no dialog is shown.
        assertFalse(VideoProject.showDraftDialog(home));
        VideoProject p = VideoProject.getCurrentProject();
        p.mProjectId = "7_1";
        String file = record(p, 4000);
        // With this flag set, continuing opens the editor as well as the camera.
        p.mInVideoPlayerActivity = true;
        p.saveAsCurrentProject();

        assertTrue(VideoProject.showDraftDialog(home));
        // The positive button continues the draft.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // the editor opens on top of the camera (started activities come back latest first)
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertEquals(CameraActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        assertTrue(VideoProject.showDraftDialog(home));
        // The negative button deletes the draft: the segment file, the in-memory segments and the
        // saved preference.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(new File(file).exists());
        assertFalse(VideoProject.getCurrentProject().hasVideoFiles());
        assertNull(JoyoApp.getPreferences().getString("current_video_project", null));
    }
}

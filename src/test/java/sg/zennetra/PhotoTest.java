/*
 * Checks the full-screen photo screen against the stub server. A held press on the photo brings up
 * a dialog, and its positive button saves the image into the public Downloads folder; a quick tap
 * closes the screen. Fresco is restarted without native code before the screen is built so that
 * the image can load on the host. The saved file is then compared byte for byte with what the
 * server serves at the same URL.
 */
package sg.zennetra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import joyo.musicvideo.showcommunity.R;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    /**
     * Sends one touch at (100, 100) with meta state 0. Passing the same downTime for DOWN and UP
     * makes them one gesture, and the event time is always now, so the gap between them is however
     * far the looper clock moved between the two calls.
     */
    private static void touch(View v, int action, long downTime) {
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 100, 100, 0));
    }

    /**
     * The host has no native libraries for Fresco's image pipeline: it is started again with its
     * Java code (buffers on the Java heap, Java transcoder).
     */
    private static void useJavaCodeImagePipeline() {
        Context app = RuntimeEnvironment.getApplication();
        // Fresco is shut down before initialize so that the new config, with native code disabled,
        // replaces any earlier setup.
        Fresco.shutDown();
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).experiment().setNativeCodeDisabled(true).build());
    }

    @Test
    public void thePhotoSavesOnLongPressAndClosesOnTap() throws Exception {
        StubServer server = Host.server();
        Host.signIn();
        // Must run before the activity is built so the photo view loads through the Java pipeline.
        useJavaCodeImagePipeline();
        String url = server.baseUrl() + "media/head/1002.png";
        PhotoActivity act = Robolectric.buildActivity(PhotoActivity.class,
                new Intent().putExtra("img_url", url)).setup().get();
        View photo = act.findViewById(R.id.photo_drawee_view);

        long down = SystemClock.uptimeMillis();
        touch(photo, MotionEvent.ACTION_DOWN, down);
        // Moving the clock one second while the finger is down makes this a long press, and the UP
        // then ends the gesture before the dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        touch(photo, MotionEvent.ACTION_UP, down);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The save finishes off the main thread, and the success toast is the signal that it is
        // done, so the Downloads folder is listed only after it appears.
        Host.waitUntil(() -> act.getString(R.string.KS_SAVE_SUCCESS).equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = downloads.listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, saved.length);
        // The expected bytes are fetched again from the server's URL rather than read from a file
        // in the test.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(saved[0].toPath()));
        }

        down = SystemClock.uptimeMillis();
        touch(photo, MotionEvent.ACTION_DOWN, down);
        // A DOWN and UP with no clock move between them form a tap, and the second of clock that
        // follows lets delayed tap handling run before isFinishing is checked.
        touch(photo, MotionEvent.ACTION_UP, down);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(act.isFinishing());
    }
}

/*
 * Exercises the settings screen for signed-in user 1001: the video cache size and its clear
 * dialog, the mobile video quality choice kept in preferences, the web pages opened for terms,
 * privacy and feedback, and the debug switch reached by tapping the version label. Row clicks go
 * through click, which idles the main looper afterwards, so click handlers and the work they post
 * have run before views, dialogs or started Intents are read.
 */
package sg.zennetra;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.util.CacheDirs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Builds a fresh screen on each call, so a second open reads its state back from preferences
     * instead of reusing the first instance.
     */
    private static SettingActivity open() {
        return Robolectric.buildActivity(SettingActivity.class).setup().get();
    }

    private static String text(SettingActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks as a user does: ButterKnife's click debounce is lifted on the next loop, so it runs. */
    private static void click(SettingActivity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null if the click started nothing, and callers dereference the result, so a missing
     * start fails with a NullPointerException.
     */
    private static Intent clickAndGetStarted(SettingActivity a, int id) {
        click(a, id);
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void theCacheRowShowsTheVideoCacheSizeAndClearsIt() throws Exception {
        Host.signIn();
        // what the video proxy has cached: 3 MB
        File cached = new File(CacheDirs.getCacheDirectory(JoyoApp.getInstance()), "video.mp4");
        try (RandomAccessFile f = new RandomAccessFile(cached, "rw")) {
            f.setLength(3 * 1024 * 1024);
        }
        SettingActivity a = open();
        assertEquals("3M", text(a, R.id.cache_size));
        click(a, R.id.cache);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The clear work is posted from the dialog button, so the looper runs once before the file
        // and the label are checked, and the size then reads 0M.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cached.exists());
        assertEquals("0M", text(a, R.id.cache_size));

        // an empty cache asks nothing
        click(a, R.id.cache);
        // With nothing cached, the click is expected to open no dialog, so the latest dialog is
        // still the earlier confirm.
        assertSame(confirm, ShadowDialog.getLatestDialog());
    }

    @Test
    public void mobileVideoQualityIsChosenAndKept() {
        Host.signIn();
        SettingActivity a = open();
        assertEquals(a.getString(R.string.KS_VIDEO_360P), text(a, R.id.mode));
        click(a, R.id.video);
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking list position 1 is expected to switch the mode to HD, store mobile_video_hd and
        // close the dialog.
        choice.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(choice.isShowing());
        assertTrue(JoyoApp.getPreferences().getBoolean("mobile_video_hd", false));
        // A second open reads the choice from preferences, which shows it was stored and not only
        // displayed.
        assertEquals(a.getString(R.string.KS_VIDEO_HD), text(open(), R.id.mode));
    }

    @Test
    public void termsPrivacyAndFeedbackOpenInTheWebPage() {
        Host.signIn();
        SettingActivity a = open();
        Intent term = clickAndGetStarted(a, R.id.term);
        assertEquals(WebActivity.class.getName(), term.getComponent().getClassName());
        // The terms page gets its URL plus an args extra that holds the user id as a JSON string.
        assertEquals("http://www.vendor.example/term", term.getStringExtra("url"));
        assertEquals("{\"user_id\":\"1001\"}", term.getStringExtra("args"));
        assertEquals("http://www.vendor.example/privacy", clickAndGetStarted(a, R.id.privacy).getStringExtra("url"));
        Intent feedback = clickAndGetStarted(a, R.id.feedback);
        assertEquals(AppConstants.feedbackUrl, feedback.getStringExtra("url"));
        // The feedback args add an email field, which is empty for this account.
        assertEquals("{\"user_id\":\"1001\",\"email\":\"\"}", feedback.getStringExtra("args"));
    }

    @Test
    public void tapsOnTheVersionToggleDebugModeWhichOpensTheDebugScreen() throws Exception {
        Host.server();
        Host.signIn();
        // debugMode is a static shared across tests, so it is set false here and set false again
        // at the end so later tests start with it off.
        AppConstants.debugMode = false;
        SettingActivity a = open();
        View version = a.findViewById(R.id.version_name);
        // While debug mode is off, a long press on the version opens nothing.
        version.performLongClick();
        assertNull(shadowOf(a).getNextStartedActivity());

        // Eleven taps, each at least 20 ms of wall clock after the last, with waitUntil idling the
        // looper in between. A keep clicking toast is expected after the seventh tap (i == 6), and
        // a confirm dialog after the last.
        for (int i = 0; i < 11; i++) {
            click(a, R.id.version_name);
            long t = System.currentTimeMillis();
            Host.waitUntil(() -> System.currentTimeMillis() - t > 20);
            if (i == 6) assertEquals("keep clicking......", ShadowToast.getTextOfLatestToast());
        }
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppConstants.debugMode);
        assertTrue(JoyoApp.getPreferences().getBoolean("debug", false));
        // In debug mode the version label shows the api server host, which Host.server pointed at
        // the local stub server.
        assertTrue(text(a, R.id.version_name).contains("api: 127.0.0.1"));

        version.performLongClick();
        Intent debug = shadowOf(a).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), debug.getComponent().getClassName());
        AppConstants.debugMode = false;
    }
}

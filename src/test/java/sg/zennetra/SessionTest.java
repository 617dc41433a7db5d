/*
 * Drives sign-out and Back-key quitting through real screens. Each test starts from the launcher
 * intent, lets the splash pick the next screen, and then builds that screen from the Intent the
 * splash started. Logging out from the settings screen is expected to clear the cached auth, the
 * user id, the saved tokens and the pending upload list, to finish both Home and settings, and to
 * open Login. Pressing Back twice on Login or Home is expected to quit and to leave a non-empty
 * event log in the files directory.
 */
package sg.zennetra;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.splash.WelcomeActivity;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /** From the launcher through the splash to the screen it opens. */
    private <T extends Activity> T startAt(Class<T> screen) {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // Two seconds of looper clock carry the splash past its delay, and the assertion fails
        // right away if the splash chose a different screen from the one the caller expects.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The new screen is built from the splash's own Intent, so it sees the same extras the app
        // would pass.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    @Test
    public void logOutFromSettingsShowsLogin() throws Exception {
        Host.server();
        Login login = startAt(Login.class);
        login.findViewById(R.id.login_facebook).performClick();
        // Login starts the Facebook sign-in page for a result. Robolectric does not deliver
        // results between activities, so the page is built here and its result code and Intent are
        // handed back to Login by hand.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        Activity page = Robolectric.buildActivity(LoginManager.SignInActivity.class, signIn.intent).setup().get();
        shadowOf(login).receiveResult(signIn.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // Login finishing marks the end of the server exchange, and the next Intent it started is
        // the Home screen.
        Host.waitUntil(login::isFinishing);
        Home home = Robolectric.buildActivity(Home.class, shadowOf(login).getNextStartedActivity()).setup().get();

        home.profileFragment.getView().findViewById(R.id.btn_setting).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), next.getComponent().getClassName());
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, next).setup().get();
        // Negative is pressed first, and the check at the top of the second pass that the user id
        // is still positive shows that cancelling left the session alone. Positive then logs out.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            assertTrue(JoyoApp.userId > 0);
            settings.findViewById(R.id.logout).performClick();
            AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(settings.getString(R.string.KS_LOG_OUT_TITLE), ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
            confirm.getButton(button).performClick();
            // Idling lets the work posted by the button click run before the next pass or the
            // checks below.
            shadowOf(getMainLooper()).idle();
        }

        assertNull(JoyoApp.authCache);
        assertEquals(0, JoyoApp.userId);
        assertNull(JoyoApp.getPreferences().getJsonObject("auth"));
        assertNull(JoyoApp.getPreferences().getString("facebook_token", null));
        assertNull(AccessToken.getCurrentAccessToken());
        // After logout the upload task list is expected to hold an empty JSON array rather than be
        // missing.
        assertEquals("[]", JoyoApp.getPreferences().getString("video_uploader_taskes", null));
        assertTrue(home.isFinishing());
        assertTrue(settings.isFinishing());
        assertEquals(Login.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** The first Back shows the toast and stays; the second, right after, quits. */
    private void backTwiceQuits(Activity screen) {
        // Both presses reuse one event object, and with no clock move between them the second
        // counts as right after the first.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(screen.getString(R.string.KS_BACK_TWICE_TO_QUIT), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backTwiceQuitsLoginAndHome() throws Exception {
        Host.server();
        backTwiceQuits(startAt(Login.class));
        // Signing in between the two launches makes the splash choose Home on the second start.
        Host.signIn();
        Home home = startAt(Home.class);
        backTwiceQuits(home);
        // The event log in the files directory is expected to hold something once Home has quit.
        assertTrue(new File(home.getFilesDir(), "reporter_event.log").length() > 0);
    }
}

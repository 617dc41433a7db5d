/*
 * Checks where the splash screen leads. launch builds the splash from an Intent, runs two seconds
 * of looper clock, and returns the Intent it started next, or null if it started none. With no
 * account it goes to Login, and with one signed in it goes to Home. A push tap's extras are passed
 * on as a push bundle, destroying the splash early opens nothing, and the shortcut broadcast is
 * sent once across two starts.
 */
package sg.zennetra;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import sg.zennetra.splash.WelcomeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    private Intent launch(Intent intent) {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return shadowOf(welcome).getNextStartedActivity();
    }

    private Intent launcherIntent() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Also checks that the manifest's launcher entry is the splash screen.
        assertEquals(WelcomeActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void withoutAnAccountTheSplashGoesToLogin() {
        assertEquals(Login.class.getName(), launch(launcherIntent()).getComponent().getClassName());
    }

    @Test
    public void backingOutOfTheSplashOpensNothing() {
        // The activity is taken through pause, stop and destroy before its clock runs, as when the
        // user backs out, and the delayed start must then not happen.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcherIntent())
                .setup().pause().stop().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void theFirstStartMakesOneHomeScreenShortcut() {
        launch(launcherIntent());
        // The second start must add no install broadcast, and the short_cut preference is expected
        // to be true afterwards.
        launch(launcherIntent());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count());
        assertTrue(JoyoApp.getPreferences().getBoolean("short_cut", false));
    }

    @Test
    public void signedInTheSplashGoesHome() {
        Host.signIn();
        assertEquals(Home.class.getName(), launch(launcherIntent()).getComponent().getClassName());
    }

    @Test
    public void aPushTapGoesHomeWithThePushBundle() {
        Host.signIn();
        // The push id and type ride on the launcher Intent as extras, and Home is expected to
        // receive them inside a bundle extra named push.
        Intent intent = launcherIntent().putExtra("push_msg_id", "77").putExtra("type", "new_follower");
        Intent next = launch(intent);
        assertEquals(Home.class.getName(), next.getComponent().getClassName());
        assertNotNull(next.getBundleExtra("push"));
        assertEquals("77", next.getBundleExtra("push").getString("push_msg_id"));
    }
}

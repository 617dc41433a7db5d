/*
 * Signs in through each provider that Login offers and checks the result against the stub server.
 * A button click makes Login start the provider's sign-in screen; the test builds that screen and
 * hands its result back to Login, which is expected to exchange the provider token with the
 * server, store the auth answer and start Home. Other tests cover the failure and cancel paths,
 * the background video that Login copies out of its assets and plays, and the terms and privacy
 * links in its text. startAtLogin sets the server field, which assertAtHome and the failure test
 * then read.
 */
package sg.zennetra;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.view.View;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.identity.OAuthActivity;

import jp.line.android.sdk.activity.WebLoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.Supplier;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.player.VideoPlayerView;
import sg.zennetra.splash.WelcomeActivity;
import sg.zennetra.widget.LinkUrlSpan;
import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Replaced on every startAtLogin call, so assertAtHome reads the store of the server the
     * current Login talks to.
     */
    private StubServer server;

    /** From the launcher through the splash to Login, against a fresh stand-in server. */
    private Login startAtLogin() throws Exception {
        server = Host.server();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
        // Two seconds of clock carry the splash past its wait, and with no account stored it is
        // expected to start Login.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Login.class, next).setup().get();
    }

    /** Login opened Home for the account, as the server signs in the sign-in token's identity. */
    private void assertAtHome(Login login, String accout, Supplier<String> signInToken) throws Exception {
        // The token supplier is called only after Login finishes, so it can read SDK state that
        // the sign-in set.
        Host.waitUntil(login::isFinishing);
        String token = signInToken.get();
        Intent home = shadowOf(login).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        assertEquals(accout, home.getStringExtra("accout"));
        Long id;
        synchronized (server.store()) {
            // The store keys logins by provider and token with the first -token- turned into a
            // colon, so google-token-x is looked up as google:x and ins-token-7 as ins:7. The read
            // is synchronized on the store object.
            id = server.store().logins.get(token.replaceFirst("-token-", ":"));
        }
        // Unboxing id throws a NullPointerException if the server has no login under that key, so
        // an unknown token fails here.
        assertEquals((long) id, JoyoApp.userId);
        // The auth object held in memory and the one saved in preferences must serialize to the
        // same text.
        assertEquals(JoyoApp.authCache.toString(), JoyoApp.getPreferences().getJsonObject("auth").toString());
    }

    /** Runs the sign-in screen Login started for a result and hands its answer back to Login. */
    private Intent signInOn(Login login, Class<? extends Activity> screen) {
        // Throws a NullPointerException if Login started nothing for a result.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        Activity page = Robolectric.buildActivity(screen, started.intent).setup().get();
        // Robolectric does not pass results between activities, so the page's result code and
        // Intent are delivered to Login by hand.
        shadowOf(login).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // Returned so a caller can read what the page answered, as the Google test does for the
        // email.
        return shadowOf(page).getResultIntent();
    }

    @Test
    public void facebookSignInOpensHome() throws Exception {
        Login login = startAtLogin();
        login.findViewById(R.id.login_facebook).performClick();
        signInOn(login, LoginManager.SignInActivity.class);
        // The same token string must also be stored under facebook_token.
        assertAtHome(login, "facebook", () -> AccessToken.getCurrentAccessToken().getToken());
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), JoyoApp.getPreferences().getString("facebook_token", null));
    }

    @Test
    public void lineSignInOpensHome() throws Exception {
        Login login = startAtLogin();
        login.findViewById(R.id.login_line).performClick();
        // LINE's screen is opened with a plain start rather than for a result. Building its web
        // login screen is enough here, no result is relayed, and the token is read from the
        // line_token preference.
        Robolectric.buildActivity(WebLoginActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        assertAtHome(login, "line", () -> JoyoApp.getPreferences().getString("line_token", null));
    }

    @Test
    public void theBackgroundVideoIsCopiedAndPlays() throws Exception {
        Login login = startAtLogin();
        File copy = new File(login.getFilesDir(), "login.mp4");
        VideoPlayerView player = login.findViewById(R.id.player);
        // The playing state is reached through other threads, so the looper runs until the player
        // reports it.
        Host.waitUntil(() -> player.getCurrentState() == VideoPlayerView.CURRENT_STATE_PLAYING);
        // The player plays the copy in the files directory rather than the asset, and that copy
        // must match the asset byte for byte.
        assertEquals("file://" + copy.getAbsolutePath(), player.getPlayUrl());
        try (InputStream asset = login.getAssets().open("videos/login.mp4")) {
            assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void termsAndPrivacyLinksOpenTheirPages() throws Exception {
        Login login = startAtLogin();
        View link = login.findViewById(R.id.link);
        Spanned text = (Spanned) ((android.widget.TextView) link).getText();
        // Exactly two link spans are expected, in text order: terms, then privacy.
        LinkUrlSpan[] spans = text.getSpans(0, text.length(), LinkUrlSpan.class);
        assertEquals(2, spans.length);
        String[] pages = {"http://www.videoapp.example/term", "http://www.videoapp.example/privacy"};
        String[] titles = {login.getString(R.string.KS_LOGIN_TERMS_OF_USE_KEY), login.getString(R.string.KS_LOGIN_PRIVACY_POLICY_KEY)};
        for (int i = 0; i < 2; i++) {
            assertEquals(titles[i], text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
            // The span's onClick is called directly with the link view, which skips hit-testing on
            // the text.
            spans[i].onClick(link);
            Intent web = shadowOf(login).getNextStartedActivity();
            assertEquals(titles[i], web.getStringExtra("title"));
            WebActivity page = Robolectric.buildActivity(WebActivity.class, web).setup().get();
            WebView view = page.findViewById(R.id.web);
            // The loaded URL only has to start with the page address, so query parameters may
            // follow, and the URL doubles as the failure message.
            assertTrue(shadowOf(view).getLastLoadedUrl(), shadowOf(view).getLastLoadedUrl().startsWith(pages[i]));
        }
    }

    @Test
    public void googleTwitterAndInstagramSignInOpenHome() throws Exception {
        Login login = startAtLogin();
        login.findViewById(R.id.login_google).performClick();
        String email = signInOn(login, SignInHubActivity.class).getStringExtra(SignInHubActivity.EXTRA_EMAIL);
        assertAtHome(login, "google", () -> "google-token-" + email);

        // clearUserData drops the previous account so the next provider starts signed out, and
        // startAtLogin brings up a new server with fresh seed data.
        JoyoApp.clearUserData();
        login = startAtLogin();
        login.findViewById(R.id.login_tw).performClick();
        signInOn(login, OAuthActivity.class);
        assertAtHome(login, "twitter", () -> TwitterCore.getInstance().getSessionManager().getActiveSession().getAuthToken().token);

        JoyoApp.clearUserData();
        login = startAtLogin();
        login.findViewById(R.id.login_instagram).performClick();
        // Instagram sign-in runs in the app's WebActivity, opened for a result with the callback
        // URL as its url extra.
        ShadowActivity.IntentForResult open = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(AppConstants.instagramCallbackUrl, open.intent.getStringExtra("url"));
        WebActivity web = Robolectric.buildActivity(WebActivity.class, open.intent).setup().get();
        WebView view = web.findViewById(R.id.web);
        // The page is driven by handing its WebViewClient the app's redirect URL with the code.
        // WebActivity is expected to finish with a result, which is then relayed to Login.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "joyo://app/login?type=instagram&code=ins-token-7");
        assertTrue(web.isFinishing());
        shadowOf(login).receiveResult(open.intent, shadowOf(web).getResultCode(), shadowOf(web).getResultIntent());
        assertAtHome(login, "instagram", () -> "ins-token-7");
    }

    @Test
    public void aFailedServerExchangeHidesTheSpinner() throws Exception {
        // Each pass builds a new server and a new Login, then stops the server before the click,
        // so the token exchange cannot reach it.
        for (int button : new int[]{R.id.login_facebook, R.id.login_line}) {
            Login login = startAtLogin();
            server.stop();
            login.findViewById(button).performClick();
            if (button == R.id.login_line) {
                Robolectric.buildActivity(WebLoginActivity.class, shadowOf(login).getNextStartedActivity()).setup();
            } else {
                signInOn(login, LoginManager.SignInActivity.class);
            }
            View progress = login.findViewById(R.id.progress);
            // The spinner turning INVISIBLE marks the failed exchange as handled, and Login must
            // stay open.
            Host.waitUntil(() -> progress.getVisibility() == View.INVISIBLE);
            assertFalse(login.isFinishing());
        }
    }

    @Test
    public void aCancelledSignInStaysOnLogin() throws Exception {
        Login login = startAtLogin();
        View progress = login.findViewById(R.id.progress);
        // Facebook, Google, Twitter and LINE are tried in turn on the same Login. Each press must
        // show the spinner, and each cancel must hide it again before the next press.
        for (int button : new int[]{R.id.login_facebook, R.id.login_google, R.id.login_tw, R.id.login_line}) {
            login.findViewById(button).performClick();
            assertEquals(View.VISIBLE, progress.getVisibility());
            if (button == R.id.login_line) {
                // LINE's web screen is only created and then backed out of, instead of being set
                // up to sign in.
                Robolectric.buildActivity(WebLoginActivity.class, shadowOf(login).getNextStartedActivity()).create().get().onBackPressed();
            } else {
                // Each of the other providers is cancelled by returning RESULT_CANCELED with no
                // data for the Intent that Login started.
                shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
            }
            shadowOf(getMainLooper()).idle();
            assertEquals(View.INVISIBLE, progress.getVisibility());
            // Drains every Intent that Login started during this pass and checks that none of them
            // is Home.
            for (Intent started; (started = shadowOf(login).getNextStartedActivity()) != null; ) {
                assertNotEquals(Home.class.getName(), started.getComponent().getClassName());
            }
        }
        assertFalse(login.isFinishing());
        // No auth may be cached after all four cancels.
        assertNull(JoyoApp.authCache);
    }
}

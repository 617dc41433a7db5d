package sg.zennetra;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.event.UserItem;
import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    /**
     * Filled only while this object is registered on the default EventBus; the follow test
     * registers around a single navigation and expects exactly one entry.
     */
    private final List<UserItem> followEvents = new ArrayList<>();

    /**
     * EventBus finds this handler by its annotation and parameter type, so each UserItem posted
     * while this object is registered is added here.
     */
    @Subscribe
    public void onFollow(UserItem item) {
        followEvents.add(item);
    }

    /**
     * The activity reads the page from "url" and optional JSON query values from "args". setup()
     * takes it through create, start and resume, so the first load has already been requested when
     * this returns.
     */
    private static WebActivity open(String url, String args) {
        Intent intent = new Intent().putExtra("url", url).putExtra("title", "Following");
        if (args != null) intent.putExtra("args", args);
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    private static WebView web(WebActivity a) {
        return a.findViewById(R.id.web);
    }

    /** The page navigates to a link: the app's WebViewClient decides, as the WebView would ask it. */
    private static boolean navigate(WebActivity a, String url) {
        return shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), url);
    }

    @Test
    public void thePageLoadsWithTheSessionTheArgsAndTheCommonParams() {
        Host.signIn();
        // With args {"user_id":"1002"} the URL starts with the session's ssecurity value and then
        // the arg. The signed-in user's own user_id=1001 appears later among the common params, so
        // both ids are present in the query.
        String loaded = shadowOf(web(open(AppConstants.followingUrl, "{\"user_id\":\"1002\"}"))).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(AppConstants.followingUrl + "?ssecurity=s-1001&user_id=1002&"));
        assertTrue(loaded, loaded.contains("&user_id=1001&"));

        // After the user data is cleared, the feedback page still gets its common params, and the
        // query now starts with au=1.
        JoyoApp.clearUserData();
        loaded = shadowOf(web(open(AppConstants.feedbackUrl, null))).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(AppConstants.feedbackUrl + "?au=1&"));
    }

    @Test
    @Config(instrumentedPackages = "com.lib.cache") // its clock is the looper's
    public void theDownloadFollowAndAppLinksAreHandledByTheApp() throws Exception {
        StubServer server = Host.server();
        Host.signIn();
        WebActivity a = open(AppConstants.followingUrl, "{\"user_id\":\"1001\"}");

        String image = server.baseUrl() + "media/cover/101.jpg";
        // The image URL is percent-encoded into src so that its own ':' and '/' survive inside the
        // link. A true return means the app handled the link itself instead of letting the WebView
        // load it.
        assertTrue(navigate(a, "joyo://app/download?src_type=image&src=" + Uri.encode(image)));
        assertEquals(a.getString(R.string.KS_SAVE_SUCCESS), ShadowToast.getTextOfLatestToast());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        assertEquals(image, shadowOf(request).getUri().toString());
        // The download is saved in the public Pictures directory under a name like
        // joyo.<digits>.jpg, so the file name is checked against a pattern and not an exact value.
        File dest = new File(shadowOf(request).getDestination().getPath());
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), dest.getParentFile());
        assertTrue(dest.getName().matches("joyo\\.\\d+\\.jpg"));

        // The subscription is limited to the follow link so this object is on the bus for no other
        // step. Unregistering in finally also runs when the navigation throws.
        EventBus.getDefault().register(this);
        try {
            assertTrue(navigate(a, "joyo://app/webview?uid=1002&follow=0&index=1&from=following"));
        } finally {
            EventBus.getDefault().unregister(this);
        }
        // follow=0 for uid 1002 produces one UserItem whose data holds user_id 1002 and following
        // false.
        assertEquals(1, followEvents.size());
        assertEquals(105, followEvents.get(0).type);
        assertEquals(1002, followEvents.get(0).data.getLongOrZero("user_id"));
        assertFalse(followEvents.get(0).data.getBoolean("following"));
        // the page's follow state is kept for ten minutes
        assertFalse(JoyoApp.getPreferences().getBoolean(" user_following_1002", true));
        // Moving the main looper just past ten minutes lets the stored false expire, so the read
        // falls back to its default of true.
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10).plusSeconds(1));
        assertTrue(JoyoApp.getPreferences().getBoolean(" user_following_1002", true));

        // A link that is not a download, webview or back link is passed on as an ACTION_VIEW
        // intent with the same data, and the page stays open.
        assertTrue(navigate(a, "joyo://app/tag/dance"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("joyo://app/tag/dance", view.getDataString());
        assertFalse(a.isFinishing());

        navigate(a, "joyo://back");
        assertTrue(a.isFinishing());
    }

    @Test
    public void anInstagramSignInCodeIsHandedBackAndBackReturnsOk() {
        // The callback page answers with a joyo login link. A code finishes the activity with
        // RESULT_OK and puts the code in instagram_auth_code; an error finishes it with
        // RESULT_CANCELED and puts the error text in "error".
        WebActivity a = open(AppConstants.instagramCallbackUrl, null);
        assertTrue(navigate(a, "joyo://app/login?type=instagram&code=abc123"));
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("abc123", shadowOf(a).getResultIntent().getStringExtra("instagram_auth_code"));

        a = open(AppConstants.instagramCallbackUrl, null);
        navigate(a, "joyo://app/login?type=instagram&error=access_denied");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals("access_denied", shadowOf(a).getResultIntent().getStringExtra("error"));

        // Pressing back on an ordinary page also finishes the activity with RESULT_OK.
        a = open(AppConstants.feedbackUrl, null);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
    }
}

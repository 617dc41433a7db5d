package sg.zennetra.share;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.internal.CallbackManagerImpl;
import com.kwai.video.editorsdk2.ExportTask;
import com.kwai.video.editorsdk2.a.a.a_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Map;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.AppConstants;
import sg.zennetra.Host;
import sg.zennetra.api.VideoUploader;
import sg.zennetra.profile.ProfileActivity;
import sg.zennetra.video.VideoActivity;
import sg.zennetra.video.VideoFeedsActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 35-39g: the share sheet of a playing video (VideoActivity opened by its link), as user 1001. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The Robolectric application, used for system services, the package manager shadow and the
     * files and cache folders.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set anew by signIn() before every test; served() and the store checks use the server of the
     * current test.
     */
    private StubServer server;

    /**
     * Runs before each test: it empties the FileProvider root cache, starts the stub server, signs
     * in, and grants INTERNET, which the Facebook dialogs need.
     */
    @Before
    public void signIn() throws Exception {
        // FileProvider keeps each authority's roots statically; the host gives each test new folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection must lift the access check before it can
        // be read.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Host.server() hands back the server this test talks to; it is kept so media bytes and
        // store records can be checked later.
        server = Host.server();
        Host.signIn();
        // granted at install on a device (a normal permission); the Facebook SDK checks it
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
    }

    /** Lets ButterKnife's click debouncer re-enable itself before the next test clicks. */
    @After
    public void idle() {
        // Runs the tasks still queued on the main looper, including the delayed one that turns
        // clicks back on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String link(String channel) {
        return "http://web.example/102?user_id=1002&fr=" + channel + "&ver=1.0.0&oid=1001";
    }

    /**
     * Only packageName is filled in; registering it with the shadow package manager is enough for
     * the app's installed-app checks to find it.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Paths are given without a leading slash and appended straight to baseUrl(). The raw bytes
     * let a shared file be compared with what the server holds.
     */
    private byte[] served(String path) throws Exception {
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            return in.readAllBytes();
        }
    }

    /**
     * Opens the screen the way a deep link would. setup() takes the activity through create, start
     * and resume before the wait.
     */
    private VideoActivity play(long videoId) throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("joyo://app/video/" + videoId));
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, link).setup().get();
        TextView uid = activity.findViewById(R.id.uid);
        // The uid text stays empty until the video's data have arrived, so the tests act only on a
        // loaded screen.
        Host.waitUntil(() -> uid.getText().length() > 0);
        return activity;
    }

    /** Taps the share button of the video the screen plays and returns the sheet. */
    private SharePopWindow sheet(android.app.Activity activity) {
        // The click posts the popup instead of showing it at once; idling the looper lets it
        // appear before getLatestPopupWindow() is read.
        activity.findViewById(R.id.btn_share).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (SharePopWindow) shadowOf(app).getLatestPopupWindow();
    }

    /** Plays video 102 (Bob's), picks the share item and returns the screen. */
    private VideoActivity share(int item) throws Exception {
        // Video 102 belongs to user 1002, not to the signed-in user, so the sheet shows the
        // sharing items and not the owner's buttons.
        VideoActivity activity = play(102);
        SharePopWindow sheet = sheet(activity);
        // The share row tags each item view with its resource id, so findViewWithTag(item) finds
        // the button for that target.
        sheet.mShareLine.findViewWithTag(item).performClick();
        // Every share item is expected to dismiss the sheet before its target opens.
        assertFalse(sheet.isShowing());
        return activity;
    }

    /** The posts grid (type 5) of a profile screen, once it lists n videos or more (uploads join them). */
    private static RecyclerView posts(ProfileActivity profile, int n) throws Exception {
        // A one-element array, because the lambda below cannot assign to a local variable.
        RecyclerView[] grid = new RecyclerView[1];
        Host.waitUntil(() -> {
            // Looks through the child fragments of the first top-level fragment and keeps the one
            // whose "type" argument is 5 and whose view exists.
            for (Fragment f : profile.getSupportFragmentManager().getFragments().get(0).getChildFragmentManager().getFragments()) {
                if (f.getArguments().getInt("type") == 5 && f.getView() != null) grid[0] = f.getView().findViewById(R.id.list);
            }
            // The condition is false until the grid has an adapter with at least n items. Uploads
            // are added to the same list, so n is a lower bound.
            return grid[0] != null && grid[0].getAdapter() != null && grid[0].getAdapter().getItemCount() >= n;
        });
        return grid[0];
    }

    /**
     * Facebook and Messenger both go through FacebookActivity, started for a result; only the
     * request code and the link inside the SDK's arguments are checked.
     */
    @Test
    public void facebookAndMessengerHandOverToTheFacebookSdk() throws Exception {
        ShadowActivity.IntentForResult fb = shadowOf(share(R.id.share_to_facebook)).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), fb.intent.getComponent().getClassName());
        assertEquals(1000, fb.requestCode);
        // The SDK nests the share content: the METHOD_ARGS bundle holds a "params" bundle, and its
        // "link" is the URL with channel "fb".
        assertEquals(link("fb"), fb.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")
                .getBundle("params").getString("link"));

        // No Messenger app here answers the platform protocol (its provider, Facebook's signature), so
        // MessageDialog hands its "cannot show" result back through FacebookActivity
        install("com.facebook.orca");
        // With the package present, the Messenger item still ends in FacebookActivity, now with
        // the Message request code offset.
        fb = shadowOf(share(R.id.share_to_messenger)).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), fb.intent.getComponent().getClassName());
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Message.toRequestCode(), fb.requestCode);
    }

    @Test
    public void lineAndWhatsAppGetTheLinkUnlessTheAppIsMissing() throws Exception {
        // Without LINE installed nothing is started, and the user is told with a toast.
        assertNull(shadowOf(share(R.id.share_to_line)).getNextStartedActivity());
        assertEquals("LINE is not installed", ShadowToast.getTextOfLatestToast());

        install("jp.naver.line.android");
        install("com.whatsapp");
        // The target is set with setPackage rather than a component, and the text carries the link
        // with channel "ln".
        Intent line = shadowOf(share(R.id.share_to_line)).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, line.getAction());
        assertEquals("jp.naver.line.android", line.getPackage());
        assertEquals(link("ln"), line.getStringExtra(Intent.EXTRA_TEXT));
        Intent whatsApp = shadowOf(share(R.id.share_to_whatsapp)).getNextStartedActivity();
        assertEquals("whatsapp://send?text=" + URLEncoder.encode(link("wa"), "UTF-8"), whatsApp.getDataString());
    }

    @Test
    public void twitterGetsTheLinkAndTheCachedCover() throws Exception {
        install("com.twitter.android");
        ComponentName composer = new ComponentName("com.twitter.android", "com.twitter.composer.ComposerActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(composer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(composer, filter);
        // The host can't load Fresco's native code (its memory chunks, transcoder): Fresco without it
        Fresco.shutDown();
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).experiment().setNativeCodeDisabled(true).build());
        VideoActivity activity = play(102);
        // Fresco keys its disk cache by the request URI, so the same string is used for
        // prefetching and for the ShareManager lookup.
        String cover = server.baseUrl() + "media/cover/102.jpg";
        // what PrefetchService does for the cover of the next video in a feed
        Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(cover), null);
        // Sharing attaches the cover only if it is already on disk, so the test waits until
        // ShareManager finds the cached file.
        Host.waitUntil(() -> ShareManager.getCachedFile(cover) != null);

        sheet(activity).mShareLine.findViewWithTag(R.id.share_to_twitter).performClick();
        Intent tweet = shadowOf(activity).getNextStartedActivity();
        assertEquals(composer, tweet.getComponent());
        // The text is a fixed line, then a newline, then the link with channel "tw".
        assertEquals("Look at this video\n" + link("tw"), tweet.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = tweet.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image is offered through the app's FileProvider authority, and its last path segment
        // names the copy in the external cache folder.
        assertEquals("sg.zennetra.fileprovider", image.getAuthority());
        // The copy must hold exactly the bytes the server serves for the cover.
        assertArrayEquals(served("media/cover/102.jpg"),
                Files.readAllBytes(new File(activity.getExternalCacheDir(), image.getLastPathSegment()).toPath()));
    }

    @Test
    public void instagramAndYouTubeGetTheReexportedVideoThroughTheFileProvider() throws Exception {
        // Both apps are installed up front, and each pass of the loop opens a new screen and sheet
        // through share().
        install("com.instagram.android");
        install("com.google.android.youtube");
        for (int item : new int[]{R.id.share_to_instagram, R.id.share_to_youtube}) {
            VideoActivity activity = share(item);
            // The video file is produced in the background, so the intent appears later; peek
            // leaves it in the queue and the get on the next line takes it.
            Host.waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("video/*", sent.getType());
            Uri video = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("sg.zennetra.fileprovider", video.getAuthority());
            // The file handed over is the export, named with an "_export.mp4" suffix, and not the
            // downloaded original.
            assertTrue(video.getLastPathSegment().endsWith("_export.mp4"));
            // The exported file must match the bytes the server serves for video 102.
            assertArrayEquals(served("media/video/102.mp4"),
                    Files.readAllBytes(new File(activity.getExternalCacheDir(), video.getLastPathSegment()).toPath()));
            // Only YouTube also gets a subject: the video's caption, then a newline, then a fixed
            // line.
            if (item == R.id.share_to_youtube) {
                assertEquals("com.google.android.youtube", sent.getPackage());
                assertEquals("Morning nap #cat\nWatch this video on JoYo", sent.getStringExtra(Intent.EXTRA_SUBJECT));
            } else {
                assertEquals("com.instagram.android", sent.getPackage());
            }
        }
    }

    @Test
    public void othersCopyTheLinkAndReportAbuse() throws Exception {
        // On another user's video the sheet hides Save and Remove; the second half shows that
        // Report is there.
        SharePopWindow sheet = sheet(play(102));
        assertEquals(View.GONE, sheet.mSaveBtn.getVisibility());
        assertEquals(View.GONE, sheet.mRemoveBtn.getVisibility());
        // The copy button sits in the content view rather than in the share row; it puts the link
        // with channel "cp" on the clipboard.
        sheet.getContentView().findViewById(R.id.to_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(link("cp"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(sheet.isShowing());

        sheet = sheet(play(102));
        // Report opens a list dialog. The item at position 2 is picked, and it is expected to
        // reach the server as reason 3.
        sheet.mReportBtn.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals("Thanks for your report", ShadowToast.getTextOfLatestToast());
        Host.waitUntil(() -> {
            // The store is written on the server's thread, so it is read under the store's lock.
            synchronized (server.store()) {
                return server.store().abuseReports.size() == 1;
            }
        });
        // The report is recorded as reporter 1001, video 102 and reason 3.
        assertArrayEquals(new long[]{1001, 102, 3}, server.store().abuseReports.get(0));
    }

    @Test
    public void ownersSaveTheVideoAndRemoveItFromListsAndServer() throws Exception {
        // Video 101 belongs to the signed-in user, so Report is hidden and Save is offered.
        SharePopWindow sheet = sheet(play(101));
        assertEquals(View.GONE, sheet.mReportBtn.getVisibility());
        sheet.mSaveBtn.performClick();
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        // The download asks for the "_logo" variant of the video, not the plain file.
        assertEquals(server.baseUrl() + "media/video/101_logo.mp4", shadowOf(request).getUri().toString());
        // The saved file is named after the video id, here JoYo_101.mp4.
        assertEquals("JoYo_101.mp4", shadowOf(request).getDestination().getLastPathSegment());

        // A profile screen of user 1001 is opened first so the test can check that the removal
        // also reaches its posts grid.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra("user_id", 1001L)).setup().get();
        RecyclerView grid = posts(profile, 5);
        // The count is taken once loading is done, because removal is checked as one fewer than
        // this.
        int listed = grid.getAdapter().getItemCount();
        // The feeds screen with type 5 shows the same user's posts. Its sheet is the one the video
        // is removed from.
        VideoFeedsActivity feeds = Robolectric.buildActivity(VideoFeedsActivity.class, new Intent(app,
                VideoFeedsActivity.class).putExtra("type", 5).putExtra("user_id", 1001L)).setup().get();
        RecyclerView pager = feeds.findViewById(R.id.swipe_target);
        Host.waitUntil(() -> pager.getAdapter().getItemCount() == 5);
        sheet(feeds).mRemoveBtn.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling delivers the removal to both lists before their counts are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The pager drops from 5 to 4, and the profile grid loses one item as well.
        assertEquals(4, pager.getAdapter().getItemCount());
        assertEquals(listed - 1, grid.getAdapter().getItemCount());
        Host.waitUntil(() -> {
            synchronized (server.store()) {
                // Video 119 is the one the feed shows when the sheet opens; the server only marks
                // it removed, it does not delete it.
                return server.store().videos.get(119L).removed;
            }
        });
    }

    @Test
    public void theSharePanelAfterPostingSharesTheNewVideo() throws Exception {
        // LINE is installed so that its item in the panel starts an activity instead of showing a
        // toast.
        install("jp.naver.line.android");
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra("user_id", 1001L)).setup().get();
        // The grid is loaded before the upload so the panel opens on a profile that is already
        // filled.
        posts(profile, 5);

        // what VideoPlayerActivity.exportVideo hands over: an export of the project and its upload
        File clip = new File(app.getFilesDir(), "clip.mp4");
        // The clip's bytes come from the server's copy of video 101, written to a local file.
        Files.write(clip.toPath(), served("media/video/101.mp4"));
        a_2.x project = new a_2.x();
        project.c = new a_2.v[]{new a_2.v()};
        // The first and only entry of the structure given to ExportTask holds the path of that
        // local clip.
        project.c[0].c = clip.getPath();
        String out = new File(app.getFilesDir(), "export.mp4").getPath();
        ExportTask export = new ExportTask(app, project, out, null);
        export.a();
        // Uploading the export as caption "Panel #dance" creates a new video on the server; after
        // it the profile shows the share panel.
        VideoUploader.getInstance().uploadVideo(export, out, "Panel #dance", 1, "", "", "", "", "None", "None", false);

        View panel = profile.findViewById(R.id.share_panel);
        // The panel becomes visible only once the upload has progressed far enough, so the test
        // waits for it.
        Host.waitUntil(() -> panel.getVisibility() == View.VISIBLE);
        // placed before its row fills, the panel still ends at the bottom bar
        shadowOf(Looper.getMainLooper()).idle();
        // The panel's bottom edge, its Y plus its height, must equal the screen height minus the
        // bar height, with no tolerance.
        assertEquals(AppConstants.getScreenHeight(profile) - (int) profile.getResources().getDimension(R.dimen.bar_height),
                panel.getY() + panel.getHeight(), 0);
        ShareLineView line = panel.findViewById(R.id.share_box);
        // This panel's row offers no Facebook item.
        assertNull(line.findViewWithTag(R.id.share_to_facebook));
        line.findViewWithTag(R.id.share_to_line).performClick();
        Intent sent = shadowOf(profile).getNextStartedActivity();
        // The new video got id 121 and user 1001 as author, so the link carries those ids with
        // channel "ln".
        assertEquals("http://web.example/121?user_id=1001&fr=ln&ver=1.0.0&oid=1001", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}

/*
 * Checks that an upload which failed while the server was down heads the user's own posts with a
 * re-upload label, and that a tap on it sends it again. The clip and cover are first downloaded
 * from the stub server into app files, because the server is stopped next. The video is then
 * posted through VideoUploader until its task fails. A new server is then started, the profile of
 * user 1001 is opened, and its first tile is tapped. The test waits until the server stores a
 * video with the caption and the task reports SUCCESS.
 */
package sg.zennetra.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.kwai.video.editorsdk2.ExportTask;
import com.kwai.video.editorsdk2.a.a.a_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import joyo.musicvideo.showcommunity.R;
import sg.zennetra.Host;
import sg.zennetra.api.VideoUploader;
import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ProfileUploadTest {

    private static File download(StubServer server, String path, File to) throws Exception {
        // Copies the server resource into the given file, replacing its contents.
        try (InputStream in = new URL(server.baseUrl() + path).openStream()) {
            Files.write(to.toPath(), in.readAllBytes());
        }
        return to;
    }

    private static Store.Video posted(StubServer server, String caption) {
        synchronized (server.store()) {
            // Returns the first stored video with exactly this caption, or null. The store is
            // locked while its values are streamed.
            return server.store().videos.values().stream().filter(v -> caption.equals(v.caption)).findFirst().orElse(null);
        }
    }

    @Test
    public void aFailedUploadLeadsTheOwnPostsAndATapRetriesIt() throws Exception {
        StubServer server = Host.server();
        Host.signIn();
        Context app = RuntimeEnvironment.getApplication();
        // Both files are fetched while the server is still up.
        File clip = download(server, "media/video/101.mp4", new File(app.getFilesDir(), "clip.mp4"));
        File cover = download(server, "media/cover/101.jpg", new File(app.getFilesDir(), "cover.jpg"));

        // posted (as the editor does) while the network is down: the upload fails
        server.stop();
        a_2.v track = new a_2.v();
        track.c = clip.getPath();
        a_2.x project = new a_2.x();
        project.c = new a_2.v[]{track};
        String exported = new File(app.getFilesDir(), "export.mp4").getPath();
        // The ExportTask is built on the downloaded clip with export.mp4 as its output, and the
        // same path is handed to the uploader.
        ExportTask export = new ExportTask(app, project, exported, null);
        export.a();
        VideoUploader.getInstance().uploadVideo(export, exported, "Retry me #dance", 1, cover.getPath(), "",
                "The Loopers", "Summer Steps", "None", "None", false);
        // The uploader's first task is the post just made; its state is polled below.
        VideoUploader.Task task = VideoUploader.getInstance().getTasks().getFirst();
        Host.waitUntil(() -> task.getState() == VideoUploader.State.FAILED);

        // Host.server() brings a server up again so the retry can reach it.
        server = Host.server();
        ProfileActivity act = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("user_id", 1001L)).setup().get();
        ImagesFragment posts = act.fragment.postsFragment;
        // The own 5 posts plus the failed upload give 6 tiles, with the failed one at position 0.
        Host.waitUntil(() -> posts.getAdapterItemCount() == 6);
        ImagesAdapter.ItemHolder first = (ImagesAdapter.ItemHolder) posts.mRecyclerView.findViewHolderForAdapterPosition(0);
        assertEquals(act.getString(R.string.KS_REUPLOAD), first.resultText.getText().toString());

        first.image.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The lambda needs an effectively final variable, and server was reassigned above.
        StubServer up = server;
        Host.waitUntil(() -> posted(up, "Retry me #dance") != null && task.getState() == VideoUploader.State.SUCCESS);
        assertEquals(1001, posted(up, "Retry me #dance").owner);
        // The task records the id that the server gave the stored video.
        assertEquals(task.getVideoId(), posted(up, "Retry me #dance").id);
        assertEquals(act.getString(R.string.KS_SUCCESSFUL), first.resultText.getText().toString());
    }
}

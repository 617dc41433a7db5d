/*
 * Checks that VideoUploader keeps a failed upload in the preferences and completes it when Home
 * next starts. The test writes a segment file, builds an export task over it, stops the stub
 * server, posts the upload and waits until the stored task list shows FAILED. It then rewrites the
 * exported file with other bytes, starts a new server and Home, and waits for SUCCESS. Finally it
 * reads the posted video from the server's store and checks its caption, its id in the stored task
 * and the bytes the server serves for it.
 */
package sg.zennetra.api;

import android.content.Intent;

import com.kwai.video.editorsdk2.EditorSdk2Utils;
import com.kwai.video.editorsdk2.ExportTask;
import com.kwai.video.editorsdk2.a.a.a_2.v;
import com.kwai.video.editorsdk2.a.a.a_2.x;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import sg.zennetra.Home;
import sg.zennetra.Host;
import sg.zennetra.JoyoApp;
import stubserver.Store;
import stubserver.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UploadTest {

    /**
     * Returns the uploader's stored task list as JSON text. When nothing is stored the result is
     * empty, so the contains() checks fail instead of throwing.
     */
    private static String storedTasks() {
        return JoyoApp.getPreferences().getString("video_uploader_taskes", "");
    }

    /**
     * value is cast to a byte, so bytes(120 * 1024, 2) is 122880 bytes of 0x02.
     */
    private static byte[] bytes(int size, int value) {
        byte[] b = new byte[size];
        Arrays.fill(b, (byte) value);
        return b;
    }

    /**
     * An upload posted offline fails after its retries and is kept in the preferences; the next
     * start of Home resumes it. The file changed on disk since its CRC32 was taken, so publishing
     * the parts answers 11 and the whole file is uploaded instead.
     */
    @Test
    public void failedUploadIsKeptResumedAtHomeAndSentWholeOnResult11() throws Exception {
        StubServer server = Host.server();
        Host.signIn();
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File segment = new File(dir, "segment.mp4");
        File video = new File(dir, "export.mp4");
        Files.write(segment.toPath(), bytes(100 * 1024, 1));
        x project = new x();
        project.c = new v[]{new v()};
        project.c[0].c = segment.getPath();
        ExportTask export = new ExportTask(RuntimeEnvironment.getApplication(), project, video.getPath(), EditorSdk2Utils.b());

        // With the server stopped before uploadVideo, every request fails, so the retries run out
        // and the task is stored with state FAILED.
        server.stop();
        export.a();
        VideoUploader.getInstance().uploadVideo(export, video.getPath(), "Offline #travel", 2, "", null, null, null,
                "None", "Dazzled", true);
        Host.waitUntil(() -> storedTasks().contains("\"state\":\"FAILED\""));

        // The new length and content make the file on disk differ from the file the CRC32 was
        // taken over, which is what leads to the answer 11 when the parts are published.
        byte[] changed = bytes(120 * 1024, 2);
        Files.write(video.toPath(), changed);
        // Later lookups use this new server's store, so the checks read what was posted during the
        // resume.
        server = Host.server();
        Robolectric.buildActivity(Home.class, new Intent(RuntimeEnvironment.getApplication(), Home.class)).setup();
        Host.waitUntil(() -> storedTasks().contains("\"state\":\"SUCCESS\""));
        Store.Video posted;
        // The store is read under its own lock because the server writes to it while handling
        // requests. The first video is taken because a single upload was posted.
        synchronized (server.store()) {
            posted = server.store().videos.values().iterator().next();
        }
        assertEquals("Offline #travel", posted.caption);
        assertTrue(storedTasks().contains("\"videoId\":" + posted.id));
        // Downloading the served media must return exactly the rewritten bytes, which shows that
        // the whole current file reached the server.
        try (InputStream in = new URL(server.baseUrl() + "media/video/" + posted.id + ".mp4").openStream()) {
            assertArrayEquals(changed, in.readAllBytes());
        }
    }
}

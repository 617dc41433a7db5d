package sg.zennetra.util;

import com.appsflyer.AppsFlyerLib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import sg.zennetra.Host;
import sg.zennetra.JoyoApp;
import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The clock of the app's classes in this package is the host's, so minutes can pass. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "sg.zennetra.util")
public class EventLogTest {

    /** The event entries the server has received with the given event name. */
    private static long received(StubServer server, String event) {
        synchronized (server.store()) {
            return server.store().clientLogs.stream()
                    .filter(e -> e instanceof Map && event.equals(((Map<?, ?>) e).get("ga_event"))).count();
        }
    }

    @Test
    public void eventsAreSentInBatchesAndKeptInAFileWhileTheServerFails() throws Exception {
        StubServer server = Host.server();
        Host.signIn();
        AppsFlyerLib.getInstance().setDebugLog(true);
        EventReporter r = EventReporter.getInstance();
        // an event 5 minutes after the last upload goes at once, also to Firebase and AppsFlyer
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(6));
        r.reportMessageFollow(true, 7, "new_follower", "", 1005);
        Host.waitUntil(() -> received(server, "FOLLOW_USER") == 1);
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(l -> l.msg.startsWith("logEvent FOLLOW_USER")));
        assertEquals(1, JoyoApp.getPreferences().getInt("appsflier_follow_num", 0));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.tag.startsWith("AppsFlyer") && l.msg.contains("TrackEvent")));

        // sooner, 101 events make a batch, and so do 30 KB
        for (int i = 0; i < 100; i++) {
            r.reportPullDownMessage();
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, received(server, "PULL_DOWN"));
        r.reportPullDownMessage();
        Host.waitUntil(() -> received(server, "PULL_DOWN") == 101);
        r.reportError("big", new String(new char[31 * 1024]).replace('\0', 'x'));
        Host.waitUntil(() -> received(server, "ERROR_REPORT") == 1);

        // a failed batch goes to a file and is sent after the next batch that succeeds
        server.stop();
        r.reportError("lost", new String(new char[31 * 1024]).replace('\0', 'y'));
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "reporter_event.log");
        Host.waitUntil(file::exists);
        StubServer again = Host.server();
        r.reportError("next", new String(new char[31 * 1024]).replace('\0', 'z'));
        Host.waitUntil(() -> received(again, "ERROR_REPORT") == 2);
        assertFalse(file.exists());
    }

    @Test
    public void playsAreReportedAtMostEveryTwoMinutes() throws Exception {
        StubServer server = Host.server();
        Host.signIn();
        // the first play only starts the clock; the next is not due before 2 minutes
        VideoPlayReporter.recordVideoPlay(101, 2, 3);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(100));
        VideoPlayReporter.recordVideoPlay(104, 1, 1);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(30));
        VideoPlayReporter.recordVideoPlay(109, 1, 1);
        Host.waitUntil(() -> JoyoApp.getPreferences().getJsonArray("video_played_data") == null);
        synchronized (server.store()) {
            assertEquals(1, server.store().clientLogs.size());
            assertEquals(121, server.store().videos.get(101L).views);
            assertEquals(301, server.store().videos.get(109L).views);
        }
    }
}

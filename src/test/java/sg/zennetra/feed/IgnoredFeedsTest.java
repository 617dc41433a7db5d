/*
 * Checks that IgnoredFeeds, on its first getInstance, sends the video ids saved by an earlier run
 * to the server and then empties the saved list.
 */
package sg.zennetra.feed;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.zennetra.Host;
import sg.zennetra.JoyoApp;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class IgnoredFeedsTest {

    @Test
    public void idsLeftByTheLastRunAreSentOnFirstUse() throws Exception {
        StubServer server = Host.server();
        Host.signIn();
        // Ids 104 and 109 are saved as a JSON array, as if left by a previous run.
        JoyoApp.getPreferences().putString("FeedsPlayStatistic_Feeds", "[104,109]");
        IgnoredFeeds.getInstance();
        // The saved list becomes "[]" only after the ids have been sent.
        Host.waitUntil(() -> "[]".equals(JoyoApp.getPreferences().getStringOrNull("FeedsPlayStatistic_Feeds")));
        synchronized (server.store()) {
            assertEquals(2, server.store().ignoredFeeds.size());
            // Each stored entry is a pair: index 0 is the signed-in user 1001, index 1 is the
            // video id, in the saved order.
            assertEquals(1001, server.store().ignoredFeeds.get(0)[0]);
            assertEquals(104, server.store().ignoredFeeds.get(0)[1]);
            assertEquals(109, server.store().ignoredFeeds.get(1)[1]);
        }
    }
}

package sg.zennetra;

import android.os.Looper;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the stand-in server the app is pointed at, a signed-in account as the app
 * keeps it, and running the main looper while work the app hands to other threads comes back.
 */
public final class Host {
    private static StubServer server;

    private Host() {
    }

    /**
     * Starts the stand-in server with fresh seed data (on the same port as before in this JVM, since
     * the app builds its services once) and sets the app's api_server setting to it. The app reads
     * that setting when its process starts; under the host the process outlives a test, so the
     * setting is applied here the way a restart would apply it.
     */
    public static StubServer server() throws Exception {
        int port = 0;
        if (server != null) {
            port = URI.create(server.baseUrl()).getPort();
            server.stop();
        }
        server = new StubServer(port).start();
        JoyoApp.getPreferences().putString("api_server", server.baseUrl());
        AppConstants.apiServer = JoyoApp.getPreferences().getString("api_server", null);
        return server;
    }

    /** Signs in as user 1001 (fb-token-1 in the seed) the way Login stores a passport answer. */
    public static void signIn() {
        JsonObject auth = new JsonObject();
        auth.put("result", 1L);
        auth.put("userId", 1001L);
        auth.put("ssecurity", "s-1001");
        JoyoApp.authCache = auth;
        JoyoApp.getPreferences().putJsonObject("auth", auth);
        JoyoApp.userId = 1001L;
    }

    /** Runs the main looper until the condition holds (at most 10 s), letting other threads post. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Runs the main looper (clock included) until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        waitUntil(() -> {
            idle(50);
            return condition.getAsBoolean();
        });
    }

    /** Runs the main looper with its clock moved on by ms. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The video ids of a feed list, in order. */
    public static List<Long> ids(JsonArray feeds) {
        List<Long> out = new ArrayList<>();
        for (int i = 0; i < feeds.size(); i++) out.add(feeds.getJsonObjectAt(i).getLongOrZero("video_id"));
        return out;
    }
}

/*
 * Checks that starting Home starts PrefetchService, that the service downloads an image into
 * Fresco's disk cache, and that destroying Home stops the service. Fresco is restarted with heap
 * memory before Home is built. The intent Home started is resolved to confirm its target and is
 * then handed to a service built by Robolectric, and the image URL points at the stub server.
 */
package sg.zennetra.cache;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import sg.zennetra.Home;
import sg.zennetra.Host;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrefetchTest {

    @Test
    public void theServiceHomeRunsPrefetchesImagesAndStopsWithHome() throws Exception {
        StubServer server = Host.server();
        Host.signIn();
        Application app = RuntimeEnvironment.getApplication();
        // the host can't load Fresco's native memory library: Fresco keeps its bytes on the Java heap
        Fresco.shutDown();
        Fresco.initialize(app, ImagePipelineConfig.newBuilder(app).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).build());
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, new Intent(app, Home.class)).setup();
        // Returns the intent Home passed to startService; resolving it through the package manager
        // confirms which service class it targets.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(PrefetchService.class.getName(), app.getPackageManager().resolveService(start, 0).serviceInfo.name);
        // Robolectric does not run a started service by itself, so the service is created here and
        // given the intent.
        Robolectric.buildService(PrefetchService.class, start).create().startCommand(0, 1);

        String image = server.baseUrl() + "media/cover/9001.jpg";
        PrefetchService.prefetchImage(app, image);
        Host.waitUntil(() -> Fresco.getImagePipeline().isInDiskCacheSync(Uri.parse(image)));

        home.pause().stop().destroy();
        // The intent passed to stopService must carry the same action as the one that started the
        // service.
        assertEquals(start.getAction(), shadowOf(app).getNextStoppedService().getAction());
    }
}

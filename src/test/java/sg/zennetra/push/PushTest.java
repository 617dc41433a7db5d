/*
 * Delivers push payloads to JoyoFirebaseMessagingService the way Firebase starts it: a
 * MESSAGING_EVENT intent with string extras. It then reads the notifications that the shadowed
 * NotificationManager holds. setUp starts the stub server and signs in before each test. The tests
 * cover token registration and the settings it brings back, the text and content intent of
 * notifications, one message per notification, and how the message center forwards a tapped push.
 * The notification list accumulates within a test, so counts are totals of everything shown so
 * far.
 */
package sg.zennetra.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import sg.zennetra.AppConstants;
import sg.zennetra.Home;
import sg.zennetra.Host;
import sg.zennetra.JoyoApp;
import sg.zennetra.message.MessageItem;
import sg.zennetra.message.MsgActivity;
import sg.zennetra.tag.TagActivity;
import sg.zennetra.util.SnsManager;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Set before each test by setUp.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.server();
        Host.signIn();
    }

    /** Delivers a push the way Firebase starts the messaging service; returns the notifications then shown. */
    private Notification[] push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        // Arguments come as key, value pairs. An odd count throws ArrayIndexOutOfBoundsException
        // when data[i + 1] is read.
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // The service is created and started once per push, with flags 0 and start id 1.
        Robolectric.buildService(JoyoFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        return shown();
    }

    private static Notification[] shown() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns every notification posted so far, not only the latest.
        return shadowOf(nm).getAllNotifications().toArray(new Notification[0]);
    }

    @Test
    public void theRefreshedTokenIsRegisteredAndTheSettingsApplied() throws Exception {
        // Removing upgrade_info lets its return signal that the settings reply has been applied.
        // The prefetch values and the hidden share item are preset so that the reply visibly
        // changes them.
        JoyoApp.getPreferences().remove("upgrade_info");
        AppConstants.prefetchTotalSize = 1;
        AppConstants.prefetchStartPercent = 1;
        SnsManager.getInstance().getItem(SnsManager.SnsType.Facebook).setVisible(false);
        Robolectric.buildService(JoyoFirebaseInstanceIDService.class).create().startCommand(0, 1);
        Host.waitUntil(() -> JoyoApp.getPreferences().getJsonObject("upgrade_info") != null);
        // The refreshed token is stored on the server under user 1001.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.store().pushTokens.get(1001L));
        assertEquals(655360, AppConstants.prefetchTotalSize);
        assertEquals(60, AppConstants.prefetchStartPercent);
        assertEquals(300, JoyoApp.getPreferences().getInt("prefetch_speed", 0));
        assertTrue(SnsManager.getInstance().getItem(SnsManager.SnsType.Facebook).isVisible());
        assertEquals("0.0.1", JoyoApp.getPreferences().getJsonObject("upgrade_info").getStringOrEmpty("ver"));
    }

    @Test
    public void aPushShowsANotificationThatOpensTheMessageCenter() throws Exception {
        // A payload without push_msg_id or body shows no notification.
        assertEquals(0, push("type", "joyo", "new_url", "joyo://app/tag/dance").length);
        Notification[] shown = push("push_msg_id", "77", "type", "joyo", "sub_type", "sys_tag",
                "new_url", "joyo://app/tag/dance", "gcm.notification.body", "Dance with us");
        assertEquals(1, shown.length);
        assertEquals("Dance with us", shadowOf(shown[0]).getContentText().toString());
        // The content intent opens the message center marked as coming from a push and carries the
        // push as a MessageItem.
        Intent open = shadowOf(shown[0].contentIntent).getSavedIntent();
        assertEquals(MsgActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("push", open.getStringExtra("from_type"));
        MessageItem item = (MessageItem) open.getSerializableExtra("message");
        assertEquals("77", item.pushMsgId);
        assertEquals("sys_tag", item.sysMsgType);
        assertEquals("joyo://app/tag/dance", item.scheme);

        // with a picture, the notification waits for it (the host can't load Fresco's native
        // code: Fresco keeps its bytes on the Java heap and transcodes in Java)
        Fresco.shutDown();
        // The pipeline is rebuilt with native code disabled and Java-heap buffers, so an image can
        // load on the test host.
        Fresco.initialize(RuntimeEnvironment.getApplication(), ImagePipelineConfig.newBuilder(RuntimeEnvironment.getApplication())
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).experiment().setNativeCodeDisabled(true).build());
        push("push_msg_id", "80", "type", "joyo", "img_url", server.baseUrl() + "media/head/1005.png");
        // The picture notification appears only after the image loads, so its arrival is awaited.
        Host.waitUntil(() -> shown().length == 2);
        // signed out, nothing is shown
        JoyoApp.userId = 0;
        assertEquals(2, push("push_msg_id", "78", "type", "new_follower").length);
    }

    @Test
    public void eachNotificationOpensItsOwnMessage() throws Exception {
        push("push_msg_id", "90", "type", "joyo", "gcm.notification.body", "First");
        // The first notification is given time to post before the second push arrives.
        Host.idle(1000);
        for (Notification shown : push("push_msg_id", "91", "type", "video_commented", "gcm.notification.body", "Second")) {
            MessageItem item = (MessageItem) shadowOf(shown.contentIntent).getSavedIntent().getSerializableExtra("message");
            // Each notification's intent must carry its own message, matching its text, so two
            // notifications never share one intent's extras.
            assertEquals(shadowOf(shown).getContentText().toString(), item.msgContent);
            assertTrue(shadowOf(shown.contentIntent).isImmutable());
        }
        assertEquals(2, shown().length);
    }

    @Test
    public void theMessageCenterOpenedFromAPushGoesOnToItsTarget() throws Exception {
        Intent open = shadowOf(push("push_msg_id", "77", "type", "joyo", "sub_type", "sys_tag",
                "new_url", "joyo://app/tag/dance")[0].contentIntent).getSavedIntent();
        MsgActivity msgs = Robolectric.buildActivity(MsgActivity.class, open).setup().get();
        Intent next = shadowOf(msgs).getNextStartedActivity();
        // The next intent is resolved through the package manager, since it may name only a link
        // rather than a class.
        assertEquals(TagActivity.class.getName(), next.resolveActivity(msgs.getPackageManager()).getClassName());
        assertEquals("push", next.getStringExtra("from"));
        assertEquals("77", next.getStringExtra("push_msg_id"));
        // The push click is also logged under the tag FA with the push's message id.
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(l -> l.msg.startsWith("logEvent CLICK_PUSH") && l.msg.contains("message=77")));

        // a push tapped in the tray while the app was closed comes through Home; a like stays in
        // the message center
        Bundle push = new Bundle();
        push.putString("push_msg_id", "81");
        push.putString("type", "video_liked");
        push.putString("new_url", "joyo://app/video/101");
        // The push payload reaches Home as a Bundle in the "push" extra, as when the app starts
        // from the tray.
        Home home = Robolectric.buildActivity(Home.class, new Intent(msgs, Home.class).putExtra("push", push)).setup().get();
        open = shadowOf(home).getNextStartedActivity();
        assertEquals(MsgActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("81", ((MessageItem) open.getSerializableExtra("message")).pushMsgId);
        // A liked-video push opens the message center but starts nothing further from there.
        assertNull(shadowOf(Robolectric.buildActivity(MsgActivity.class, open).setup().get()).getNextStartedActivity());
    }
}

/*
 * Turns incoming Firebase data messages into system notifications that open MsgActivity.
 * onMessageReceived ignores messages with no data payload, reports each arrival with its push id,
 * type and sub type, and picks the text from the notification part or the app slogan before
 * calling sendNotification. sendNotification posts only for a logged-in user and a message with a
 * push_msg_id, packing the fields into a MessageItem extra. When img_url is set it waits for the
 * image loader callback and uses the picture as the large icon before posting.
 */
package sg.zennetra.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.facebook.imagepipeline.request.ImageRequest;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.velbeno.image.ImageCallback;
import com.velbeno.image.ImageLoader;
import com.velbeno.util.Logger;

import java.util.Map;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.JoyoApp;
import sg.zennetra.message.MessageItem;
import sg.zennetra.message.MsgActivity;
import sg.zennetra.util.BitmapUtils;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;

/**
 * firebase service 用来接收push消息
 */
public class JoyoFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Tools.logWarn("PUSH", "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Tools.logWarn("PUSH", "Message data payload: " + remoteMessage.getData());

            // sub_type is preferred and sys_msg_type is the fallback, the same rule
            // sendNotification uses for MessageItem.sysMsgType.
            String subType = remoteMessage.getData().get("sub_type");
            if (TextUtils.isEmpty(subType)) {
                subType = remoteMessage.getData().get("sys_msg_type");
            }
            //统计推送到达
            EventReporter.getInstance().reportReceivePush(
                    remoteMessage.getData().get("push_msg_id"),
                    remoteMessage.getData().get("type"),
                    subType);

            //如果有消息，发出通知栏消息
            String body = getString(R.string.sologan);
            // A data message without a notification part keeps the slogan text as its body.
            if (remoteMessage.getNotification() != null) {
                body = remoteMessage.getNotification().getBody();
                Tools.logWarn("PUSH", "Message Notification Body: "
                        + body);
            }
            sendNotification(body, remoteMessage.getData());
        }
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param body    FCM message body received.
     * @param jsonMap FCM message data received.
     */
    private void sendNotification(String body, Map<String, String> jsonMap) {
        Tools.logWarn("PUSH", "sendNotification " + body + "-->" + jsonMap);
        // The arrival was already reported by the caller, so these early returns only skip the
        // visible notification.
        if (JoyoApp.userId <= 0) {
            return;
        }

        String pushMsgId = jsonMap.get("push_msg_id");
        if (TextUtils.isEmpty(pushMsgId)) {
            return;
        }

        Intent intent = new Intent(this, MsgActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // The whole message travels as a serialized MessageItem under the key "message", with
        // from_type "push" marking where it came from.
        MessageItem item = new MessageItem();
        item.msgType = jsonMap.get("type");
        item.scheme = jsonMap.get("new_url");
        item.msgContent = body;
        item.pushMsgId = jsonMap.get("push_msg_id");
        item.sysMsgType = jsonMap.get("sub_type");
        if (TextUtils.isEmpty(item.sysMsgType)) {
            item.sysMsgType = jsonMap.get("sys_msg_type");
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("message", item);
        bundle.putString("from_type", "push");
        intent.putExtras(bundle);

        Tools.logWarn("PUSH", "notify intent=" + intent.toString());
        // Each push_msg_id gives its own request code, so each notification keeps its own message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, pushMsgId.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel id "joyo" must match the channel created below on Android O and later; ic_notify
        // stays the large icon unless a downloaded image replaces it.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,
                "joyo").setSmallIcon(R.drawable.ic_notify).setLargeIcon(BitmapFactory
                .decodeResource(getResources(), R.drawable.ic_notify)).setContentTitle(getString
                (R.string.app_name)).setContentText(body).setAutoCancel(true).setContentIntent
                (pendingIntent);

        // On O and later the channel governs lights, vibration and sound, so lights and vibration
        // are turned off there and the default-importance channel is created on every post; below
        // O the default notification sound is set on the builder instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel("joyo", "JOYO_ANDROID",
                    importance);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            notificationBuilder.setSmallIcon(R.drawable.ic_notify_small);

            notificationManager.createNotificationChannel(mChannel);
        } else {
            notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager
                    .TYPE_NOTIFICATION));
        }

        //适配通知栏显示
        String imgUrl = jsonMap.get("img_url");
        if (TextUtils.isEmpty(imgUrl)) {
            // Using the current time as the id gives each post its own notification rather than
            // replacing the last one; the int cast truncates the millisecond count, and two posts
            // in the same millisecond share an id.
            notificationManager.notify((int) System.currentTimeMillis(),
                    notificationBuilder.build());
        } else {
            // The builder and manager are captured by the callback and the notification is posted
            // only from onLoaded, so if the loader never calls it nothing is shown.
            ImageLoader.load(ImageRequest.fromUri(imgUrl),
                    new ImageCallback() {
                        @Override
                        public void onLoaded(@Nullable Drawable drawable) {
                            Bitmap b = null;
                            // Any drawable that is not a BitmapDrawable, including null, leaves b
                            // null; when the scaled result is null the builder keeps ic_notify as
                            // the large icon.
                            if (drawable instanceof BitmapDrawable) {
                                b = ((BitmapDrawable) drawable).getBitmap();
                            }
                            Logger.debug("PUSH", "bitmap == null ?" + (b == null));

                            b = BitmapUtils.centerSquareScale(b, getResources()
                                    .getDimensionPixelOffset(R.dimen.notification_ic_size));

                            if (b != null) {
                                notificationBuilder.setLargeIcon(b);
                            }

                            notificationManager.notify((int) System.currentTimeMillis(),
                                    notificationBuilder.build());
                        }
                        @Override
                        public void onProgress(float v) {
                        }
                    });
        }
    }
}

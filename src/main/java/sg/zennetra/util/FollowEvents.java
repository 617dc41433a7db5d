/*
 * Broadcasts a follow-state change for one user on the default EventBus, wrapped once each as a
 * video, user, music and feed event. All four events share the same code 105 and the same
 * JsonObject, and the data is logged after they are posted.
 */
package sg.zennetra.util;

import com.lib.json.JsonObject;

import org.greenrobot.eventbus.EventBus;

import sg.zennetra.event.FeedItem;
import sg.zennetra.event.MusicItem;
import sg.zennetra.event.UserItem;
import sg.zennetra.event.VideoItem;

public class FollowEvents {
    public static void postFollowEvents(long userId, boolean isFollowing) {
        JsonObject data = new JsonObject();
        data.put("user_id", userId);
        data.put("following", isFollowing);
        VideoItem video = new VideoItem(105, data);
        EventBus.getDefault().post(video);
        UserItem user = new UserItem(105, data);
        EventBus.getDefault().post(user);
        MusicItem music = new MusicItem(105, data);
        EventBus.getDefault().post(music);
        FeedItem feed = new FeedItem(105, data);
        EventBus.getDefault().post(feed);
        Tools.logWarn("EventUtils", data.toJsonString());
    }
}

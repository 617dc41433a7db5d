/*
 * Reports app events to the AppsFlyer SDK, each named by an AnalyticsEvent constant and most
 * carrying the current JoyoApp.userId. Some events are milestones computed from counters kept in
 * the app preferences, so they survive restarts: total foreground time, upload count, follow count
 * and completed watches. sessionStartTime is the shared clock for foreground time: trackLogin or
 * onAppForeground starts it, and onAppBackground adds the elapsed span to the stored total and
 * clears it. Renaming an enum constant changes the event name or feed_type value that is sent.
 */
package sg.zennetra.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import sg.zennetra.JoyoApp;

public class Analytics {
    private static final String TAG = Analytics.class.getName();

    /**
     * Zero means no session is being timed, and onAppBackground then adds nothing.
     */
    private static long sessionStartTime;

    /**
     * Constant names double as the event names sent, through name().
     */
    private enum AnalyticsEvent {
        INSTALL, LAUNCH, COMMENTS, LIKES, FIRST_WATCH_5_SECONDS, FIRST_WATCH_30_MINS
        , SELECT_CHANNEL, LOGIN, SHARE, PLAY_INFO
        , CLICK_SHOOT, UPLOAD_VIDEO_FINISH, UPLOAD_2_VIDEO
        , WATCH_COMPLETE_30, WATCH_COMPLETE_60
        , FOLLOW, FOLLOW_5, FOLLOW_10, UNFOLLOW
    }

    public static void trackDeeplink(String deeplinkValue) {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("user_id", JoyoApp.userId);
        eventValue.put("deeplink", deeplinkValue);
        // The deeplink is sent under the INSTALL event name.
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.INSTALL.name(), eventValue);
    }

    public static void trackLogin(long userId) {
        Tools.logWarn(TAG, "login() called with: userId = [" + userId + "]");
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("user_id", JoyoApp.userId);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.LOGIN.name(), eventValue);
        // Starts the timer only if none is running, so a login mid-session keeps the earlier
        // start.
        if (sessionStartTime == 0) {
            sessionStartTime = System.currentTimeMillis();
            Log.d(TAG, "login() called with: startTime = [" + sessionStartTime + "]");
        }
    }

    public static void trackOpenChannel(long channelId) {
        Tools.logWarn(TAG, "openChannel() called with: channelId = [" + channelId + "]");
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("user_id", JoyoApp.userId);
        eventValue.put("channelId", channelId);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.SELECT_CHANNEL.name(), eventValue);
    }

    public static void trackComments(long video_id) {
        Tools.logWarn(TAG, "comments() called with: videoId = [" + video_id + "]");
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("user_id", JoyoApp.userId);
        eventValue.put("video_id", video_id);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.COMMENTS.name(), eventValue);
    }

    public static void trackLikes(long video_id) {
        Tools.logWarn(TAG, "likes() called with: videoId = [" + video_id + "]");
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("user_id", JoyoApp.userId);
        eventValue.put("video_id", video_id);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.LIKES.name(), eventValue);
    }

    public static void trackShare() {
        Tools.logWarn(TAG, "share() called");
        HashMap<String, Object> eventValue = new HashMap<>();
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.SHARE.name(), eventValue);
    }

    public static void trackFirstWatch5Seconds() {
        Tools.logWarn(TAG, "use5sec() called");
        // Carries no user id; whether it fires is decided by onAppBackground.
        HashMap<String, Object> eventValue = new HashMap<>();
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.FIRST_WATCH_5_SECONDS.name(), eventValue);
    }

    public static void trackFirstWatch30Mins() {
        Tools.logWarn(TAG, "use30min() called");
        HashMap<String, Object> eventValue = new HashMap<>();
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.FIRST_WATCH_30_MINS.name(), eventValue);
    }

    public static void onAppForeground() {
        Log.d(TAG, "appGoForeground() called");
        // Timing resumes only while JoyoApp.authCache is set.
        if (JoyoApp.authCache != null) {
            sessionStartTime = System.currentTimeMillis();
        }
    }

    public static void onAppBackground() {
        // getLongOrZero yields 0 on the first background, so the total starts from nothing.
        long useAmount = JoyoApp.getPreferences().getLongOrZero("appsflier_total_use_time");
        Log.d(TAG, "appGoBackground() called total use=" + useAmount);
        // Accumulated foreground time is only tracked until it passes 30 minutes.
        if (sessionStartTime != 0 && useAmount < 30 * 60 * 1000) {
            // For example, a stored 4000 ms plus a 3000 ms session gives 7000, which is above
            // 5000, so the 5-second event fires and its flag is saved.
            useAmount += (System.currentTimeMillis() - sessionStartTime);
            // The saved flag keeps the 5-second event from repeating across later backgrounds and
            // restarts.
            if (useAmount > 5000 && !JoyoApp.getPreferences().getBooleanOrFalse("appsflier_total_use_5s")) {
                trackFirstWatch5Seconds();
                JoyoApp.getPreferences().putBoolean("appsflier_total_use_5s", true);
            }
            // This fires at most once, because after a total above 30 minutes is stored the guard
            // skips the whole block.
            if (useAmount > 30 * 60 * 1000) {
                trackFirstWatch30Mins();
            }
            // The total is stored only inside the guard, so once it passes 30 minutes it stays
            // frozen.
            JoyoApp.getPreferences().putLong("appsflier_total_use_time", useAmount);
        }
        // Cleared in every case, so the next foreground starts a fresh span.
        sessionStartTime = 0;
    }

    /**
     * Times are forwarded as given; nothing here checks their units or order.
     */
    public static void trackPlayInfo(int page, long authorId, long videoId, long totalDuration, long playDuration, long stayLength) {
        Log.d(TAG, "playInfo() called with: page = [" + page + "], authorId = [" + authorId + "], videoId = [" + videoId + "], videoDuration = [" + totalDuration + "], playTime = [" + playDuration + "], stayTime = [" + stayLength + "]");
        // Each case below reassigns feedType, so this initial value never reaches the event.
        FeedType feedType = FeedType.featured;
        switch (page) {
            case 5:
                feedType = FeedType.post;
                break;
            case 6:
                feedType = FeedType.follow;
                break;
            case 7:
                feedType = FeedType.featured;
                break;
            case 8:
                feedType = FeedType.like;
                break;
            case 100:
            case 101:
            case 102:
            case 103:
                feedType = FeedType.music_tag;
                break;
            default:
                feedType = FeedType.push_or_html5;
        }
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("feed_type", feedType.name());
        eventValue.put("author_id", authorId);
        eventValue.put("video_id", videoId);
        eventValue.put("total_duration", totalDuration);
        eventValue.put("play_duration", playDuration);
        eventValue.put("stay_length", stayLength);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.PLAY_INFO.name(), eventValue);
    }

    public static void trackClickShoot() {
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("user_id", JoyoApp.userId);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.CLICK_SHOOT.name(), eventValue);
    }

    /**
     * Always sends UPLOAD_VIDEO_FINISH first, then updates the milestone counter.
     */
    public static void trackUploadVideoSuccess(long videoId) {
        Log.d(TAG, "uploadVideoSuccess() called with: videoId = [" + videoId + "]");
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("user_id", JoyoApp.userId);
        eventValue.put("video_id", videoId);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.UPLOAD_VIDEO_FINISH.name(), eventValue);
        // Counting stops at 2: 0 becomes 1 with no event, 1 becomes 2 and fires UPLOAD_2_VIDEO,
        // and later uploads skip the block.
        int uploadTimes = JoyoApp.getPreferences().getInt("appsflier_upload_times", 0);
        if (uploadTimes <= 1) {
            uploadTimes++;
            JoyoApp.getPreferences().putInt("appsflier_upload_times", uploadTimes);
            if (uploadTimes == 2) {
                trackUpload2Video();
            }
        }
    }

    /**
     * Public, so it can also be sent directly without touching the upload counter.
     */
    public static void trackUpload2Video() {
        Log.d(TAG, "upload2Video() called");
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("user_id", JoyoApp.userId);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.UPLOAD_2_VIDEO.name(), eventValue);
    }

    public static void trackFollow(long visitedUid) {
        Log.d(TAG, "follow() called");
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("user_id", JoyoApp.userId);
        eventValue.put("visited_uid", visitedUid);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.FOLLOW.name(), eventValue);
        // The follow counter rises on every call with no cap, and trackUnfollow never lowers it,
        // so FOLLOW_5 and FOLLOW_10 fire only on the 5th and 10th follow recorded.
        int followTimes = JoyoApp.getPreferences().getInt("appsflier_follow_num", 0);
        followTimes++;
        JoyoApp.getPreferences().putInt("appsflier_follow_num", followTimes);
        if (followTimes == 5) {
            eventValue = new HashMap<>();
            eventValue.put("user_id", JoyoApp.userId);
            com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.FOLLOW_5.name(), eventValue);
        } else if (followTimes == 10) {
            // A fresh map is built for each milestone, so it carries only user_id and not
            // visited_uid.
            eventValue = new HashMap<>();
            eventValue.put("user_id", JoyoApp.userId);
            com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.FOLLOW_10.name(), eventValue);
        }
    }

    public static void trackUnfollow(long visitedUid) {
        Log.d(TAG, "unfollow() called");
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("user_id", JoyoApp.userId);
        eventValue.put("visited_uid", visitedUid);
        com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.UNFOLLOW.name(), eventValue);
    }

    public static void trackWatchVideo() {
        Log.d(TAG, "watchVideo() called");
        // This map is built on every call but sent only at the two milestones.
        Map<String, Object> eventValue = new HashMap<>();
        eventValue.put("user_id", JoyoApp.userId);
        // Counts every call; WATCH_COMPLETE_30 and WATCH_COMPLETE_60 go out only on exactly the
        // 30th and 60th call, and other calls send nothing.
        int watchTimes = JoyoApp.getPreferences().getInt("appsflier_watch_num", 0);
        watchTimes++;
        JoyoApp.getPreferences().putInt("appsflier_watch_num", watchTimes);
        if (watchTimes == 30) {
            com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.WATCH_COMPLETE_30.name(), eventValue);
        } else if (watchTimes == 60) {
            com.appsflyer.AppsFlyerLib.getInstance().trackEvent(JoyoApp.getInstance(), AnalyticsEvent.WATCH_COMPLETE_60.name(), eventValue);
        }
    }

    /**
     * Constant names are sent verbatim as the feed_type value.
     */
    public enum FeedType {
        follow, featured, post, like, push_or_html5, music_tag;
    }
}

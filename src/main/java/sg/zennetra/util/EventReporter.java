/*
 * Collects app analytics events as flat lists of alternating key/value strings, puts the common
 * device and session pairs in front, and sends each event both to Firebase Analytics (except the
 * API-cost and CDN stats) and into an in-memory buffer of JSON entries. The many reportX helpers
 * only choose a page, an event and extra pairs, then call report. appendLog flushes the buffer
 * when it holds more than 100 entries or 30,720 characters, or when five minutes have passed, and
 * onAppBackground flushes it too. A flush posts the joined entries through the API service. A
 * failed post is written to a private file, which a later successful post reads, deletes and
 * resends in the background.
 */
package sg.zennetra.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lib.json.JsonObject;
import com.velbeno.utility.HashUtils;
import com.velbeno.utility.array.ArrayUtils;
import io.reactivex.functions.Consumer;
import sg.zennetra.AppConstants;
import sg.zennetra.JoyoApp;

/**
 * Singleton whose fields are shared, unlocked state for every caller of getInstance; report and
 * uploadLogs change the buffer only on the main thread.
 */
public final class EventReporter {

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * lazy-init locking.
     */
    private static EventReporter instance = new EventReporter();
    /**
     * Entry-count threshold: appendLog flushes once the buffer holds more than this, so with 100
     * entries waiting, the 101st triggers the upload.
     */
    private final int maxLogCount = 100;
    /**
     * Character threshold, 30 × 1024 = 30,720; it is compared with totalLogLength, which sums
     * String lengths rather than encoded bytes.
     */
    private final int maxLogBytes = 1024 * 30;
    /**
     * Time-based flush window, 1000 × 60 × 5 = 300,000 ms.
     */
    private final int uploadIntervalMs = 1000 * 60 * 5;
    /**
     * Holds JSON entry strings awaiting upload. It is touched by report, uploadLogs, addUsageLog
     * and saveAllToFile.
     */
    private List<String> logs = new LinkedList<>();
    /**
     * Sum of the lengths of the entries added through appendLog since the last flush; it resets to
     * 0 whenever logs is cleared, and entries added by addUsageLog are never counted in it.
     */
    private long totalLogLength = 0;
    /**
     * Cached "widthxheight" text, built on the first getCommonArgs call and reused after that; a
     * width of 1080 and a height of 1920 give "1080x1920".
     */
    private String screenSize;
    /**
     * Time of the last interim usage entry, used to keep those entries at least 30 s apart; it
     * starts at 0, so the first check always passes.
     */
    private long lastUsageLogTime;
    /**
     * Null until startSession or resumeUsage runs, so earlier events carry a null session_id,
     * which both toJsonObject and toBundle skip as empty.
     */
    private String sessionId;
    /**
     * Start of the open usage period in epoch ms; 0 means no period is open, and reportUsageStat,
     * stopUsageTimer, resumeUsage and addUsageLog all branch on that.
     */
    private long usageStartTime;
    /**
     * Starting at 0 makes the first appendLog see the interval as already elapsed, so the very
     * first buffered event is flushed at once.
     */
    private long lastUploadTime = 0;
    /**
     * Bound to the main looper; the reporters that may run on other threads post through it to
     * reach the thread where report buffers events.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Private so the eager instance stays the only one.
     */
    private EventReporter() {
    }

    public static EventReporter getInstance() {
        return instance;
    }

    /**
     * Opens a usage period with no check, replacing any open one; the session id is derived from
     * the new start time, so each start gets a fresh id.
     */
    public void startSession() {
        usageStartTime = System.currentTimeMillis();
        sessionId = HashUtils.digest(AppConstants.clientId + usageStartTime);
    }

    /**
     * The background event and the usage stat are buffered before uploadLogs so that they go out
     * in this flush instead of waiting in memory.
     */
    public void onAppBackground() {
        reportGoBackground();
        reportUsageStat();
        uploadLogs();
    }

    /**
     * reportUsageStat already zeroes usageStartTime when a period is open, so the reset here only
     * changes anything when none was.
     */
    public void stopUsageTimer() {
        reportUsageStat();
        usageStartTime = 0;
    }

    /**
     * Only opens a period and a session when none is open, so repeated calls during use keep the
     * existing start time and session id.
     */
    public void resumeUsage() {
        if (usageStartTime == 0) {
            usageStartTime = System.currentTimeMillis();
            sessionId = HashUtils.digest(AppConstants.clientId + usageStartTime);
        }
    }

    /**
     * A null or empty deeplink is left out of both the JSON entry and the Bundle, because both
     * converters skip empty values.
     */
    public void reportAppInstall(String deeplink) {
        report(PageName.APP, LogEvent.APP_INSTALL, "deeplink", deeplink);
    }

    public void reportAppLaunch() {
        report(PageName.APP, LogEvent.APP_LAUNCH);
    }

    public void reportGoBackground() {
        report(PageName.APP, LogEvent.GO_BACK_GROUND);
    }

    /**
     * Each JoyoApp timing value is turned into a decimal string and sent under the key written
     * just before it.
     */
    public void reportAppShowTime() {
        report(PageName.APP, LogEvent.APP_SHOW_TIME, "app_created_time", String.valueOf(JoyoApp.appCreateDurationMs),
                "splash_start_time", String.valueOf(JoyoApp.lastPlaybackMillis),
                "splash_started_time", String.valueOf(JoyoApp.lastUploadMillis),
                "splash_end_time", String.valueOf(JoyoApp.lastCameraMillis),
                "video_set_data_time", String.valueOf(JoyoApp.lastEditMillis),
                "video_do_play_time", String.valueOf(JoyoApp.lastExportMillis),
                "video_first_frame_time", String.valueOf(JoyoApp.lastResumeMillis));
    }

    /**
     * Sends the whole seconds of the open period and closes it; a start at 1,000 ms and an end at
     * 62,500 ms give (62,500 − 1,000) / 1000 = 61. With no open period it does nothing, so a
     * second call is harmless.
     */
    public void reportUsageStat() {
        if (usageStartTime != 0) {
            long endTime = System.currentTimeMillis();
            report(PageName.APP, LogEvent.APP_USAGE_STAT, "usage_time", String
                    .valueOf((endTime - usageStartTime) / 1000));
            usageStartTime = 0;
        }
    }

    /**
     * Builds an interim usage entry the same way report does, but keeps the period open, skips
     * Firebase and adds straight to logs. Its only caller is appendLog's flush path.
     */
    private void addUsageLog() {
        if (usageStartTime == 0) {
            Log.w("EventReporter", "addUsageLog: use time start time is 0");
            return;
        }
        long endTime = System.currentTimeMillis();
        // Interim entries are spaced at least 30,000 ms apart, and lastUsageLogTime moves only
        // when this check passes.
        if (endTime - lastUsageLogTime < 30000) {
            return;
        }
        lastUsageLogTime = endTime;
        String[] commonArgs = getCommonArgs(PageName.APP, LogEvent.APP_USAGE_STAT);
        long usageTime = (endTime - usageStartTime) / 1000;
        // Periods shorter than one second give 0 after integer division and add no entry.
        if (usageTime > 0) {
            String logJson = toJsonObject(ArrayUtils.concat(commonArgs,
                    new String[]{"usage_time", String.valueOf(usageTime)})).toJsonString();
            Log.d("EventReporter", "addUsageLog() use time log=" + logJson);
            logs.add(logJson);
        }
    }

    /**
     * A null or empty subType becomes "", which the converters drop, so sub_type appears only when
     * a value is given; a null message is dropped the same way.
     */
    public void reportClickPush(final String message, final String type, final String subType) {
        report(PageName.APP, LogEvent.CLICK_PUSH, "message", message, "type", type, "sub_type",
                TextUtils.isEmpty(subType) ? "" : subType);
    }

    /**
     * Unlike reportClickPush, the event is built and buffered later, when the main looper runs the
     * posted task, using the captured final arguments.
     */
    public void reportReceivePush(final String message, final String type, final String subType) {
        // Posted to the main thread because report buffers only on the main thread, and this may
        // be called from elsewhere.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                report(PageName.APP, LogEvent.RECEIVE_PUSH, "message", message, "type", type,
                        "sub_type", TextUtils.isEmpty(subType) ? "" : subType);
            }
        });
    }

    /**
     * Either value reaches Firebase only if it is shorter than 36 characters, while the JSON entry
     * keeps it at any length.
     */
    public void reportError(String errorType, String errorInfo) {
        report(PageName.APP, LogEvent.ERROR_REPORT, "error_type", errorType, "error_info",
                errorInfo);
    }

    /**
     * Booleans become "true" or "false", and effectName goes under the key "camera".
     */
    public void reportPostVideo(boolean shareFacebook, boolean shareTwitter, boolean countdown,
                                String effectName, boolean flash) {
        report(PageName.VIDEO_EDIT, LogEvent.POST_VIDEO, "facebook",
                String.valueOf(shareFacebook), "twitter", String.valueOf(shareTwitter),
                "countdown", String.valueOf(countdown), "camera", effectName, "flashlight",
                String.valueOf(flash));
    }

    /**
     * Both durations are sent as decimal strings with no unit conversion.
     */
    public void reportSyntheticVideo(int originalDuration, int syntheticDuration) {
        report(PageName.VIDEO_EDIT, LogEvent.SYNTHETIC_VIDEO_STAT, "original_duration",
                String.valueOf(originalDuration), "synthetic_duration",
                String.valueOf(syntheticDuration));
    }

    /**
     * A boolean is mapped to the literals SUCCESS or FAIL.
     */
    public void reportPostVideoStatus(boolean success) {
        report(PageName.VIDEO_EDIT, LogEvent.POST_VIDEO_STATUS, "status", success ? "SUCCESS" :
                "FAIL");
    }

    public void reportChooseImageAsCover() {
        report(PageName.VIDEO_EDIT, LogEvent.CHOOSE_IMAGE_AS_COVER);
    }

    public void reportFinishChooseCover() {
        report(PageName.VIDEO_EDIT, LogEvent.FINISH_CHOOSE_COVER);
    }

    public void reportSelectTagRecommend(String type, String name) {
        report(PageName.VIDEO_EDIT, LogEvent.SELECT_TAG_RECOMMEND, "type", type, "name", name);
    }

    public void reportSelectAssociationTag(String name) {
        report(PageName.VIDEO_EDIT, LogEvent.SELECT_ASSOCIATION_TAG, "name", name);
    }

    public void reportShowPopupUnfinish() {
        report(PageName.EXPLORE, LogEvent.SHOW_POPUP_UNFINISH);
    }

    public void reportCancelPopupUnfinish() {
        report(PageName.EXPLORE, LogEvent.CANCEL_POPUP_UNFINISH);
    }

    public void reportConfirmPopupUnfinish() {
        report(PageName.EXPLORE, LogEvent.CONFIRM_POPUP_UNFINISH);
    }

    public void reportExploreClickProfile() {
        report(PageName.EXPLORE, LogEvent.CLICK_PROFILE);
    }

    public void reportExplorePickMusic() {
        report(PageName.EXPLORE, LogEvent.PICK_MUSIC);
    }

    public void reportFollowClickProfile() {
        report(PageName.FOLLOW, LogEvent.CLICK_PROFILE);
    }

    public void reportFollowPickMusic() {
        report(PageName.FOLLOW, LogEvent.PICK_MUSIC);
    }

    public void reportClickFriendRecommend() {
        report(PageName.FOLLOW, LogEvent.CLICK_FRIEND_RECOMMEND);
    }

    public void reportWowPickMusic() {
        report(PageName.WOW, LogEvent.PICK_MUSIC);
    }

    public void reportWowClickProfile() {
        report(PageName.WOW, LogEvent.CLICK_PROFILE);
    }

    /**
     * Concatenating with "" gives the same text as String.valueOf, so index 3 is sent as "3".
     */
    public void reportShowTagList(String tagName, int index) {
        report(PageName.WOW, LogEvent.SHOW_TAG_LIST, "tag_name", tagName, "tag_index", "" + index);
    }

    public void reportClickTagList(String tagName, int index) {
        report(PageName.WOW, LogEvent.CLICK_TAG_LIST, "tag_name", tagName, "tag_index", "" + index);
    }

    /**
     * The event depends on isFollow, and Analytics gets the same follower id in either branch,
     * after the report.
     */
    public void reportFollowerListAction(boolean isFollow, long uid, long followerId, int position) {
        report(PageName.FOLLOWER_LIST, isFollow ? LogEvent.FOLLOW_USER : LogEvent
                .CANCEL_FOLLOW_USER, "visited_uid", String.valueOf(uid), "follower_id",
                String.valueOf(followerId), "follower_index", String.valueOf(position));
        if (isFollow) {
            Analytics.trackFollow(followerId);
        } else {
            Analytics.trackUnfollow(followerId);
        }
    }

    /**
     * Same pattern as reportFollowerListAction, but the keys are following_id and following_index,
     * under page FOLLOWING_LIST.
     */
    public void reportFollowingListAction(boolean isFollow, long uid, long followingId,
                                          int position) {
        report(PageName.FOLLOWING_LIST, isFollow ? LogEvent.FOLLOW_USER : LogEvent
                .CANCEL_FOLLOW_USER, "visited_uid", String.valueOf(uid), "following_id",
                String.valueOf(followingId), "following_index", String.valueOf(position));
        if (isFollow) {
            Analytics.trackFollow(followingId);
        } else {
            Analytics.trackUnfollow(followingId);
        }
    }

    /**
     * No visited uid here; only the recommended id and its position are sent, and Analytics gets
     * the same id.
     */
    public void reportRecommendFollow(boolean isFollow, long recommendId, int position) {
        report(PageName.RECOMMEND_FOLLOW_LIST, isFollow ? LogEvent.FOLLOW_USER : LogEvent
                        .CANCEL_FOLLOW_USER, "recommend_id", String.valueOf(recommendId),
                "recommend_index", String.valueOf(position));
        if (isFollow) {
            Analytics.trackFollow(recommendId);
        } else {
            Analytics.trackUnfollow(recommendId);
        }
    }

    /**
     * "platform" is in isReservedKey's list, so the Firebase Bundle never carries it; only the
     * JSON entry keeps the platform.
     */
    public void reportClickLogin(String platform) {
        report(PageName.LOGIN, LogEvent.CLICK_LOGIN, "platform", platform);
    }

    /**
     * Each login-status method fixes a platform and one of success, cancel or fail. Because
     * platform is reserved, Firebase gets only the status, while the JSON entry keeps both.
     */
    public void reportInstagramLoginSuccess() {
        report(PageName.LOGIN, LogEvent.USER_LOGIN_STATUS, "platform", "instagram", "status",
                "success");
    }

    public void reportInstagramLoginCancel() {
        report(PageName.LOGIN, LogEvent.USER_LOGIN_STATUS, "platform", "instagram", "status",
                "cancel");
    }

    public void reportInstagramLoginFail() {
        report(PageName.LOGIN, LogEvent.USER_LOGIN_STATUS, "platform", "instagram", "status",
                "fail");
    }

    public void reportLineLoginSuccess() {
        report(PageName.LOGIN, LogEvent.USER_LOGIN_STATUS, "platform", "line", "status",
                "success");
    }

    public void reportLineLoginCancel() {
        report(PageName.LOGIN, LogEvent.USER_LOGIN_STATUS, "platform", "line", "status", "cancel");
    }

    public void reportLineLoginFail() {
        report(PageName.LOGIN, LogEvent.USER_LOGIN_STATUS, "platform", "line", "status", "fail");
    }

    public void reportFacebookLoginSuccess() {
        report(PageName.LOGIN, LogEvent.USER_LOGIN_STATUS, "platform", "facebook", "status",
                "success");
    }

    public void reportFacebookLoginCancel() {
        report(PageName.LOGIN, LogEvent.USER_LOGIN_STATUS, "platform", "facebook", "status",
                "cancel");
    }

    public void reportFacebookLoginFail() {
        report(PageName.LOGIN, LogEvent.USER_LOGIN_STATUS, "platform", "facebook", "status",
                "fail");
    }

    public void reportGoogleLoginSuccess() {
        report(PageName.LOGIN, LogEvent.USER_LOGIN_STATUS, "platform", "google", "status",
                "success");
    }

    public void reportGoogleLoginFail() {
        report(PageName.LOGIN, LogEvent.USER_LOGIN_STATUS, "platform", "google", "status", "fail");
    }

    public void reportTwitterLoginSuccess() {
        report(PageName.LOGIN, LogEvent.USER_LOGIN_STATUS, "platform", "twitter", "status",
                "success");
    }

    public void reportTwitterLoginFail() {
        report(PageName.LOGIN, LogEvent.USER_LOGIN_STATUS, "platform", "twitter", "status", "fail");
    }

    /**
     * Like reportTagClickAvatar, but under page MUSIC; musicId is sent under the key "music".
     */
    public void reportMusicClickAvatar(String tab, long videoId, long authorId, int index,
                                       String tagName, long musicId) {
        report(PageName.MUSIC, LogEvent.CLICK_AVATAR, "tab", tab, "video_id", String.valueOf(videoId),
                "author_id", String.valueOf(authorId), "video_index", String.valueOf(index),
                "tagname", tagName, "music", String.valueOf(musicId));
    }

    public void reportMusicPlayVideo(String tab, long videoId, long authorId,
                                     int index, String tagName, long musicId) {
        report(PageName.MUSIC, LogEvent.PLAY_VIDEO, "tab", tab, "video_id", String.valueOf(videoId),
                "author_id", String.valueOf(authorId), "video_index", String.valueOf(index),
                "tagname", tagName, "music", String.valueOf(musicId));
    }

    public void reportRecVideoMusic() {
        report(PageName.MUSIC, LogEvent.REC_VIDEO);
    }

    public void reportMusicShowVideo(long videoId, long authorId, int index, String tagName) {
        report(PageName.MUSIC, LogEvent.SHOW_VIDEO, "video_id", String.valueOf(videoId),
                "author_id", String.valueOf(authorId), "video_index", String.valueOf(index),
                "tagname", tagName);
    }

    /**
     * reportMusicList takes channelId before musicType, so these three wrappers swap the two when
     * forwarding; the keys written still match the values.
     */
    public void reportPlayMusic(int position, long musicId, long musicType, long channelId, String type,
                                String key) {
        reportMusicList(LogEvent.PLAY_MUSIC, position, musicId, channelId, musicType, type, key);
    }

    public void reportRecVideo(int position, long musicId, long musicType, long channelId, String type,
                               String key) {
        reportMusicList(LogEvent.REC_VIDEO, position, musicId, channelId, musicType, type, key);
    }

    public void reportViewMusic(int position, long musicId, long musicType, long channelId, String type,
                                String key) {
        reportMusicList(LogEvent.VIEW_MUSIC, position, musicId, channelId, musicType, type, key);
    }

    public void reportSwitchChannel(long channelId) {
        report(PageName.MUSIC_LIST, LogEvent.SWITCH_CHANNEL, "channel_id", String.valueOf
                (channelId));
    }

    public void reportActivateSearchBox() {
        report(PageName.MUSIC_LIST, LogEvent.ACTIVATE_SEARCH_BOX);
    }

    public void reportInitiateSearch(String keyword) {
        report(PageName.MUSIC_LIST, LogEvent.INITIATE_SEARCH_REQUEST, "keyword", keyword);
    }

    /**
     * Shared by the music-list wrappers above and public, so callers can pass any LogEvent; null
     * type or key values are dropped by the converters.
     */
    public void reportMusicList(LogEvent event, int position, long musicId, long channelId, long musicType,
                                String type, String key) {
        report(PageName.MUSIC_LIST, event, "index", String.valueOf(position), "music_id",
                String.valueOf(musicId), "music_type", String.valueOf(musicType), "channel_id",
                String.valueOf(channelId), "type", type, "key", key);
    }

    /**
     * The report comes first and Analytics.trackUnfollow second, and the second runs even when the
     * call is off the main thread and the report is therefore not buffered.
     */
    public void cancelFollowFromProfile(long uid) {
        report(PageName.PROFILE, LogEvent.CANCEL_FOLLOW_USER, "visited_uid", String.valueOf(uid));
        Analytics.trackUnfollow(uid);
    }

    public void reportClickFansList(long uid) {
        report(PageName.PROFILE, LogEvent.CLICK_FANS_LIST, "visited_uid", String.valueOf(uid));
    }

    public void reportClickFollowingList(long uid) {
        report(PageName.PROFILE, LogEvent.CLICK_FOLLOWING_LIST, "visited_uid",
                String.valueOf(uid));
    }

    public void reportPostCompletedShare(String platform) {
        report(PageName.VIDEO_POST_COMPLETED, LogEvent.SHARE_VIDEO, "third_party_platform",
                platform);
    }

    /**
     * Mirror of cancelFollowFromProfile, using FOLLOW_USER and Analytics.trackFollow.
     */
    public void followUserFromProfile(long uid) {
        report(PageName.PROFILE, LogEvent.FOLLOW_USER, "visited_uid", String.valueOf(uid));
        Analytics.trackFollow(uid);
    }

    public void reportProfilePlayVideo(long uid, long videoId, long authorId, int index) {
        report(PageName.PROFILE, LogEvent.PLAY_VIDEO, "visited_uid", String.valueOf(uid), "video_id",
                String.valueOf(videoId), "author_id", String.valueOf(authorId),
                "video_index", String.valueOf(index));
    }

    /**
     * Same pairs as reportProfilePlayVideo; only the event differs.
     */
    public void reportProfileShowVideo(long uid, long videoId, long authorId, int index) {
        report(PageName.PROFILE, LogEvent.SHOW_VIDEO, "visited_uid", String.valueOf(uid),
                "video_id", String.valueOf(videoId), "author_id", String.valueOf(authorId),
                "video_index", String.valueOf(index));
    }

    public void reportTagClickAvatar(String tab, long videoId, long authorId, int index,
                                     String tagName, long musicId) {
        report(PageName.TAG, LogEvent.CLICK_AVATAR, "tab", tab, "video_id", String.valueOf(videoId),
                "author_id", String.valueOf(authorId), "video_index", String.valueOf(index),
                "tagname", tagName, "music", String.valueOf(musicId));
    }

    public void reportTagPlayVideo(String tab, long videoId, long authorId, int index,
                                   String tagName, long music) {
        report(PageName.TAG, LogEvent.PLAY_VIDEO, "tab", tab, "video_id", String.valueOf(videoId),
                "author_id", String.valueOf(authorId), "video_index", String.valueOf(index),
                "tagname", tagName, "music", String.valueOf(music));
    }

    public void reportTagPickMusic() {
        report(PageName.TAG, LogEvent.PICK_MUSIC);
    }

    public void reportTagShowVideo(long videoId, long authorId, int index, String tagName) {
        report(PageName.TAG, LogEvent.SHOW_VIDEO, "video_id", String.valueOf(videoId),
                "author_id", String.valueOf(authorId), "index", String.valueOf(index),
                "tagname", tagName);
    }

    /**
     * Like the video-play wrappers below, it forwards to reportVideoPlay, so the page is always
     * VIDEO_PLAY whatever screen calls it.
     */
    public void reportCancelLikeVideo(String tab, long videoId, long authorId, int index,
                                      String tagName, long musicId) {
        reportVideoPlay(LogEvent.CANCEL_LIKE_VIDEO, tab, videoId, authorId, index, tagName, musicId);
    }

    public void reportClickAvatarFollow(String tab, long videoId, long authorId, int index,
                                        String tagName, long musicId) {
        // Among the reportVideoPlay wrappers, only this one also tells Analytics, passing the
        // author id.
        reportVideoPlay(LogEvent.CLICK_AVATAR_FOLLOW, tab, videoId, authorId, index, tagName, musicId);
        Analytics.trackFollow(authorId);
    }

    public void reportClickAlbum(String tab, long videoId, long authorId, int index, String tagName,
                                 long musicId) {
        reportVideoPlay(LogEvent.CLICK_ALBUM, tab, videoId, authorId, index, tagName, musicId);
    }

    public void reportClickAvatar(String tab, long videoId, long authorId, int index,
                                  String tagName, long musicId) {
        reportVideoPlay(LogEvent.CLICK_AVATAR, tab, videoId, authorId, index, tagName, musicId);
    }

    public void reportClickMusicName(String tab, long videoId, long authorId, int index,
                                     String tagName, long musicId) {
        reportVideoPlay(LogEvent.CLICK_MUSIC_NAME, tab, videoId, authorId, index, tagName, musicId);
    }

    public void reportClickTag(String tab, long videoId, long authorId, int index, String tagName,
                               long musicId) {
        reportVideoPlay(LogEvent.CLICK_TAG, tab, videoId, authorId, index, tagName, musicId);
    }

    public void reportCommentVideo(String tab, long videoId, long authorId, int index,
                                   String tagName, long musicId) {
        reportVideoPlay(LogEvent.COMMENT_VIDEO, tab, videoId, authorId, index, tagName, musicId);
    }

    public void reportDoubleClickLike(String tab, long videoId, long authorId, int index,
                                      String tagName, long musicId) {
        reportVideoPlay(LogEvent.DOUBLE_CLICK_LIKE_VIDEO, tab, videoId, authorId, index, tagName,
                musicId);
    }

    public void reportLikeVideo(String tab, long videoId, long authorId, int index, String tagName,
                                long musicId) {
        reportVideoPlay(LogEvent.LIKE_VIDEO, tab, videoId, authorId, index, tagName, musicId);
    }

    public void reportPostCommentVideo(String tab, long videoId, long authorId, int index,
                                       String tagName, long musicId) {
        reportVideoPlay(LogEvent.POST_COMMENT_VIDEO, tab, videoId, authorId, index, tagName,
                musicId);
    }

    /**
     * No index or music pair here, unlike reportVideoPlay; a null tagName is dropped.
     */
    public void reportShareVideoInPlay(String tab, long videoId, long authorId, String tagName) {
        report(PageName.VIDEO_PLAY, LogEvent.SHARE_VIDEO, "tab", tab, "video_id",
                String.valueOf(videoId), "author_id", String.valueOf(authorId), "tagname", tagName);
    }

    /**
     * isCancel true gives type "cancel", false gives "continue".
     */
    public void reportNonWifiToast(boolean isCancel) {
        report(PageName.VIDEO_PLAY, LogEvent.SHOW_NON_WIFI_TOAST, "type",
                isCancel ? "cancel" : "continue");
    }

    public void reportShowSwitchHdTips() {
        report(PageName.VIDEO_PLAY, LogEvent.SHOW_SWITCH_HIGH_DEFINITION_TIPS);
    }

    public void reportClickSwitchHdTips() {
        report(PageName.VIDEO_PLAY, LogEvent.CLICK_SWITCH_HIGH_DEFINITION_TIPS);
    }

    public void reportShowVideo(String tab, long videoId, long authorId, int index, String tagName,
                                long musicId) {
        reportVideoPlay(LogEvent.SHOW_VIDEO, tab, videoId, authorId, index, tagName, musicId);
    }

    public void reportPullDownRefresh() {
        report(PageName.VIDEO_PLAY, LogEvent.PULL_DOWN_REFRESH);
    }

    /**
     * Every numeric and boolean measure is made a string, and null string arguments are dropped.
     * This event still goes to Firebase, but any value of 36 or more characters, such as a long
     * play_url or qosInfo, is left out of the Bundle.
     */
    public void reportVideoPlayStat(String tab, long videoId, long authorId, String tagName,
                                    long musicId, int playCount, int status, long playDuration,
                                    long totalDuration, String leaveAction, boolean downloaded,
                                    int prepareDuration, int bufferDuration, int stalledCount,
                                    String dnsResolveHost, String dnsResolvedIp, String playUrl,
                                    int prefetchSize, int averageFps, String qosInfo,
                                    String playUrlIp, boolean firstVideo, long firstFrameCost,
                                    int texturePlayer) {
        report(PageName.VIDEO_PLAY, LogEvent.VIDEO_PLAY_STAT, "tab", tab, "video_id",
                String.valueOf(videoId), "author_id", String.valueOf(authorId), "tagname", tagName,
                "music_id", String.valueOf(musicId), "play_count", String.valueOf(playCount), "status",
                String.valueOf(status), "play_duration", String.valueOf(playDuration), "total_duration",
                String.valueOf(totalDuration), "Leaveaction", leaveAction, "downloaded", String.valueOf
                (downloaded), "prepare_duration", String.valueOf(prepareDuration), "buffer_duration",
                String.valueOf(bufferDuration), "stalled_count", String.valueOf(stalledCount),
                "dns_resolve_host", dnsResolveHost, "dns_resolved_ip", dnsResolvedIp, "play_url", playUrl,
                "prefetch_size", String.valueOf(prefetchSize), "average_fps", String.valueOf(averageFps),
                "qos_info", qosInfo, "play_url_ip", playUrlIp, "first_video", String.valueOf(firstVideo),
                "first_frame_cost", String.valueOf(firstFrameCost),
                "texture_player", String.valueOf(texturePlayer));
        // Analytics.trackWatchVideo runs only for status 1; every other status is reported without
        // it.
        if (status == 1) {
            Analytics.trackWatchVideo();
        }
    }

    /**
     * Shared builder for the VIDEO_PLAY wrappers; the caller chooses the event, and musicId is
     * sent under the key "music".
     */
    public void reportVideoPlay(LogEvent event, String tab, long videoId, long authorId, int index,
                                String tagName, long musicId) {
        report(PageName.VIDEO_PLAY, event, "tab", tab, "video_id", String.valueOf(videoId),
                "author_id", String.valueOf(authorId), "video_index", String.valueOf(index),
                "tagname", tagName, "music", String.valueOf(musicId));
    }

    public void reportRecordFinish(String magic, int frameCount, int recordTime) {
        report(PageName.VIDEO_RECORD, LogEvent.RECORD_FINISH, "magic", magic, "frame_count",
                String.valueOf(frameCount), "record_time", String.valueOf(recordTime));
    }

    public void reportStartCamera() {
        report(PageName.VIDEO_RECORD, LogEvent.START_CAMERA);
    }

    public void reportVideoShare(String platform) {
        report(PageName.VIDEO_SHARE, LogEvent.SHARE_VIDEO, "third_party_platform", platform);
    }

    public void reportVideoShareSuccess(String platform) {
        report(PageName.VIDEO_SHARE, LogEvent.SHARE_VIDEO_STATUS, "third_party_platform", platform,
                "status", "success");
    }

    public void reportVideoShareCancel(String platform) {
        report(PageName.VIDEO_SHARE, LogEvent.SHARE_VIDEO_STATUS, "third_party_platform", platform,
                "status", "cancel");
    }

    public void reportVideoShareFail(String platform) {
        report(PageName.VIDEO_SHARE, LogEvent.SHARE_VIDEO_STATUS, "third_party_platform", platform,
                "status", "fail");
    }

    public void reportClickAvatarMessage(long uid, long id, String type, String subType) {
        report(PageName.MESSAGE_CENTER, LogEvent.CLICK_AVATAR, "visited_uid", String.valueOf(uid),
                "message_id", String.valueOf(id), "type", type, "sub_type",
                TextUtils.isEmpty(subType) ? "" : subType);
    }

    public void reportClickMessageList(long messageId, String type, String subType, String taskId) {
        report(PageName.MESSAGE_CENTER, LogEvent.CLICK_MESAGE_LIST, "message_id",
                String.valueOf(messageId), "type", type, "sub_type", TextUtils.isEmpty(subType) ? "" :
                        subType, "taskid", TextUtils.isEmpty(taskId) ? "" : taskId);
    }

    public void reportMessageFollow(boolean isFollow, long id, String type, String subType,
                                    long authorId) {
        report(PageName.MESSAGE_CENTER, isFollow ? LogEvent.FOLLOW_USER : LogEvent
                        .CANCEL_FOLLOW_USER, "message_id", String.valueOf(id), "type", type,
                "sub_type", TextUtils.isEmpty(subType) ? "" : subType, "following_id",
                String.valueOf(authorId));
        if (isFollow) {
            Analytics.trackFollow(authorId);
        } else {
            Analytics.trackUnfollow(authorId);
        }
    }

    public void reportPullDownMessage() {
        report(PageName.MESSAGE_CENTER, LogEvent.PULL_DOWN);
    }

    /**
     * Posts to the main thread so the entry is buffered whichever thread calls this; report keeps
     * this event out of Firebase, so it reaches only the JSON upload.
     */
    public void reportCdnResourceLoad(final int resourceType, final int imageType,
                                      final int loadSource, final float ratio,
                                      final long queueCost, final long downloadedSize,
                                      final long expectedSize, final String url, final String host,
                                      final String ip, final boolean lastUrl, final int cdnFailCount,
                                      final int cdnSuccessCount, final String kslogid,
                                      final int loadStatus, final long networkCost, final long totalCost,
                                      final String extraMsg, final long videoDuration, final int rank,
                                      final long dnsCost, final long connectCost,
                                      final long requestCost, final long offset, final int stop) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // kslogid goes through String.valueOf, so a null becomes the text "null" and is
                // kept, while a null url, host, ip or extraMsg is dropped as empty.
                report(PageName.APP, LogEvent.CDN_RESOURCE_LOAD_STAT, "resource_type",
                        String.valueOf(resourceType), "image_type", String.valueOf(imageType),
                        "load_source", String.valueOf(loadSource), "ratio", String.valueOf
                                (ratio), "queue_cost", String.valueOf(queueCost),
                        "downloaded_size", String.valueOf(downloadedSize), "expected_size",
                        String.valueOf(expectedSize), "url", url, "host", host, "ip", ip,
                        "last_url", String.valueOf(lastUrl), "cdn_fail_count", String
                                .valueOf(cdnFailCount), "cdn_success_count", String.valueOf(cdnSuccessCount),
                        "load_status", String.valueOf(loadStatus), "network_cost", String.valueOf
                                (networkCost), "total_cost", String.valueOf(totalCost),
                        "extra_message", extraMsg, "video_duration", String.valueOf(videoDuration),
                        "rank", String.valueOf(rank), "dns_cost", String.valueOf(dnsCost),
                        "connect_cost", String.valueOf(connectCost), "request_cost", String.valueOf
                                (requestCost), "x_kslogid", String.valueOf(kslogid), "offset",
                        String.valueOf(offset), "stop", String.valueOf(stop));
            }
        });
    }

    /**
     * Built like reportCdnResourceLoad and likewise kept out of Firebase; requestId and kslogid
     * pass through String.valueOf, so nulls become "null", while a null url, host or errorDomain
     * is dropped.
     */
    public void reportApiCost(final String url, final String host, final int httpCode, final String
            errorDomain, final int errorCode, final boolean keepAlive, final long dnsStart, final long
                                      dnsCost, final long connectStart, final long connectCost,
                              final long requestStart, final long requestCost, final long
                                      requestByteCount, final long responseStart, final long
                                      responseCost, final long responseByteCount, final long
                                      waitingResponseCost, final long totalCost, final boolean
                                      proxyUsed, final String requestId, final String kslogid, final
                              float ratio) {
        // the log upload request itself is not reported
        if (mainHandler == null || (url != null && url.contains("rest/system/client_log_report"))) {
            return;
        }
        // Posting moves report onto the main thread, which is the only thread where the event is
        // buffered.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                report(PageName.APP, LogEvent.API_COST_STAT, "url", url, "host", host, "http_code",
                        String.valueOf(httpCode), "error_domain", errorDomain, "error_code",
                        String.valueOf(errorCode), "keep_alive", String.valueOf(keepAlive),
                        "dns_start", String.valueOf(dnsStart), "dns_cost", String.valueOf(dnsCost),
                        "connect_establish_start", String.valueOf(connectStart),
                        "connect_establish_cost", String.valueOf(connectCost), "request_start",
                        String.valueOf(requestStart), "request_cost", String.valueOf(requestCost),
                        "request_size", String.valueOf(requestByteCount), "response_start", String
                                .valueOf(responseStart), "response_cost", String.valueOf
                                (responseCost), "response_size", String.valueOf(responseByteCount),
                        "waiting_response_cost", String.valueOf(waitingResponseCost), "total_cost",
                        String.valueOf(totalCost), "proxy_used", String.valueOf(proxyUsed),
                        "ratio", String.valueOf(ratio), "request_id", String.valueOf(requestId),
                        "x_kslogid", String.valueOf(kslogid));
            }
        });
    }

    /**
     * The common pairs come first and the caller's pairs after them, so in the Bundle a duplicate
     * key takes the caller's value. args is null only when an explicit null array is passed; a
     * call with no extras gives an empty array.
     */
    public void report(PageName pageName, LogEvent event, String... args) {
        Tools.logWarn("EventReporter", "report() called with: page = [" + pageName + "], event = [" +
                event + "], args =" + Arrays.toString(args));
        String[] commonArgs = getCommonArgs(pageName, event);
        if (args != null) {
            commonArgs = ArrayUtils.concat(commonArgs, args);
        }
        // API-cost and CDN stats are only buffered; every other event goes to Firebase under its
        // enum name, and is skipped there when no instance is available.
        if (event != LogEvent.CDN_RESOURCE_LOAD_STAT && event != LogEvent.API_COST_STAT) {
            FirebaseAnalytics fa = JoyoApp.getFirebaseAnalytics();
            if (fa != null) {
                fa.logEvent(event.name(), toBundle(commonArgs));
            }
        }
        // Off the main thread the event has already gone to Firebase but is not buffered, so it
        // never reaches the JSON upload; the post-based reporters hop threads to avoid this.
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            Log.e("EventReporter", "uploadNow: wrong thread to call EventReporter");
        } else {
            appendLog(toJsonObject(commonArgs).toJsonString());
        }
    }

    /**
     * Keeps a pair only if the value is non-empty and under 36 characters, the key is under 24
     * characters, does not start with "ga_" and is not reserved. An odd-length array is logged and
     * gives an empty Bundle. For example, ["event","task_event","ga_event","PICK_MUSIC"] keeps
     * only event=task_event.
     */
    public Bundle toBundle(String[] args) {
        Bundle bundle = new Bundle();
        if (args == null) {
            return bundle;
        }
        if (args.length % 2 != 0) {
            Log.e("EventReporter", "report: report wrong args" + Arrays.toString(args));
            return bundle;
        }
        int size = 0;
        for (int i = 0; i < args.length; i += 2) {
            String key = args[i];
            String value = args[i + 1];
            // ga_event holds event.name(), which report already passes to Firebase as the event
            // name.
            if (TextUtils.isEmpty(value) || key.startsWith("ga_")) {
                continue;
            }
            // Skipping is done per pair, so a 40-character url drops only that key and every other
            // pair is still kept.
            if (value.length() >= 36) {
                Log.w("EventReporter", "length of value is over 36 : key=" + key + " v=" + value);
                continue;
            }
            if (key.length() >= 24) {
                Log.w("EventReporter", "length of key is over 24 : key=" + key + " v=" + value);
                continue;
            }
            // The reserved names include did, ver, os, lang and platform, so those common fields
            // never reach Firebase as parameters.
            if (isReservedKey(key)) {
                continue;
            }
            // Only kept pairs add to size, so skipped long values never push the Bundle toward the
            // limit.
            size += key.length() + value.length();
            bundle.putString(key, value);
        }
        // A kept pair is at most 23 + 35 = 58 chars, so reaching 1,048,576 needs roughly 18,000
        // pairs. When it does, the exception escapes report before appendLog, and the event is
        // lost from both sinks.
        if (size > 1024 * 1024) {
            throw new IllegalArgumentException("size too big for FA");
        }
        return bundle;
    }

    /**
     * Linear scan over eight fixed names with an exact, case-sensitive match, so "OS" would not
     * count as reserved.
     */
    private boolean isReservedKey(String key) {
        String[] reserved = {"ver", "did", "country", "os", "lang", "mod", "platform", "gaid"};
        for (String s : reserved) {
            if (s.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks the pairs like toBundle but skips only null or empty values, so long values, ga_ keys
     * and reserved keys all stay in the JSON entry. An odd-length array is logged and gives an
     * empty object.
     */
    public JsonObject toJsonObject(String[] args) {
        JsonObject obj = new JsonObject();
        if (args == null) {
            return obj;
        }
        if (args.length % 2 != 0) {
            Log.e("EventReporter", "arrayToJsonObject: report wrong args" + Arrays.toString(args));
            return obj;
        }
        int totalLen = 0;
        for (int i = 0; i < args.length; i += 2) {
            String key = args[i];
            String value = args[i + 1];
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            totalLen += key.length() + value.length();
            obj.put(key, value);
        }
        return obj;
    }

    public String[] getCommonArgs(PageName page, LogEvent event) {
        // Screen size is resolved only once; if AppConstants.screenWidth is still 0, the getters
        // are called with the app instance before width and height are read.
        if (screenSize == null) {
            if (AppConstants.screenWidth == 0) {
                AppConstants.getScreenWidth(JoyoApp.getInstance());
                AppConstants.getScreenHeight(JoyoApp.getInstance());
                Log.d("EventReporter", "getCommonArgs() init screen info = [" + AppConstants
                        .screenWidth + "], [" + AppConstants.screenHeight + "]");
            }
            screenSize = String.valueOf(AppConstants.screenWidth) + "x" + String
                    .valueOf(AppConstants.screenHeight);
        }
        // carrier stays "" when encoding fails, and the converters then drop it. URL encoding
        // turns spaces into + and escapes reserved characters, so "A B" becomes "A+B".
        String carrier = "";
        try {
            carrier = URLEncoder.encode(AppConstants.carrierName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Twenty-one pairs in fixed order, read from statics at call time so later changes show up
        // in the next event; tm is whole seconds, so 12,345,678 ms becomes 12,345.
        return new String[]{
                "session_id", sessionId, // session id
                "system", "android", // system
                "url_page", page.name(), // url page
                "event", getEventCategory(event), // event
                "ga_event", event.name(), // event
                "user_id", String.valueOf(JoyoApp.userId), // user id
                "did", AppConstants.clientId, // did
                "lang", AppConstants.language, // language
                "tz", AppConstants.timeZone, // time zone
                "tm", String.valueOf(System.currentTimeMillis() / 1000), // timestamp
                "ver", AppConstants.versionName, // version name
                "os", AppConstants.osVersion, // os version
                "mod", AppConstants.deviceModel, // device model
                "chn", AppConstants.did, // channel
                "net", AppConstants.networkType, // network type
                "country", AppConstants.country, // country
                "dgpv", String.valueOf(AppConstants.gmsVersionCode), // google play version code
                "wxh", screenSize, // screen size
                "imsi", AppConstants.subscriberId, // subscriber id
                "op", carrier, // carrier name
                "gaid", AppConstants.advertisingId,
        };
    }

    /**
     * Events listed here map to "task_event", and any other, such as SHOW_VIDEO or SHOW_TAG_LIST,
     * falls through to "show_event"; a new LogEvent constant counts as a show event unless it is
     * added to this list.
     */
    String getEventCategory(LogEvent event) {
        switch (event) {
            case APP_INSTALL:
            case APP_LAUNCH:
            case GO_BACK_GROUND:
            case APP_TWICE_BACK:
            case APP_USAGE_STAT:
            case CANCEL_FOLLOW_USER:
            case CANCEL_LIKE_VIDEO:
            case CANCEL_POPUP_UNFINISH:
            case CLICK_ALBUM:
            case CLICK_AVATAR:
            case CLICK_AVATAR_FOLLOW:
            case CLICK_FANS_LIST:
            case CLICK_MESAGE_LIST:
            case CLICK_FOLLOWING_LIST:
            case CLICK_FRIEND_RECOMMEND:
            case CLICK_HEAD_H5:
            case CLICK_LOGIN:
            case CLICK_MUSIC_NAME:
            case CLICK_PROFILE:
            case CLICK_PUSH:
            case CLICK_TAG:
            case COMMENT_VIDEO:
            case COMPLETE_SHARE_VIDEO:
            case CONFIRM_POPUP_UNFINISH:
            case DOUBLE_CLICK_LIKE_VIDEO:
            case FINISH_CAMERA:
            case FOLLOW_USER:
            case FOLLOW_USER_H5:
            case LIKE_VIDEO:
            case OPEN_APP_H5:
            case PICK_MUSIC:
            case PLAY_MUSIC:
            case PLAY_VIDEO:
            case PLAY_VIDEO_END_H5:
            case PLAY_VIDEO_H5:
            case POST_COMMENT_VIDEO:
            case POST_VIDEO:
            case POST_VIDEO_STATUS:
            case REC_VIDEO:
            case RECEIVE_PUSH:
            case SHARE_VIDEO:
            case SHARE_VIDEO_STATUS:
            case SHOW_POPUP_UNFINISH:
            case START_CAMERA:
            case VIDEO_PLAY_STAT:
            case VIEW_MUSIC:
            case CLICK_NON_WIFI_TOAST:
            case CLICK_SWITCH_HIGH_DEFINITION_TIPS:
            case API_COST_STAT:
            case CDN_RESOURCE_LOAD_STAT:
            case PULL_DOWN:
            case CHOOSE_IMAGE_AS_COVER:
            case FINISH_CHOOSE_COVER:
            case SWITCH_CHANNEL:
            case ACTIVATE_SEARCH_BOX:
            case INITIATE_SEARCH_REQUEST:
            case CLICK_TAG_LIST:
            case RECORD_FINISH:
            case SYNTHETIC_VIDEO_STAT:
                return "task_event";
            default:
                return "show_event";
        }
    }

    /**
     * Buffers one entry and decides whether to flush; report calls it only on the main thread,
     * which is what keeps logs and totalLogLength consistent.
     */
    private void appendLog(String logJson) {
        logs.add(logJson);
        totalLogLength += logJson.length();
        long now = System.currentTimeMillis();
        // dover is true only after more than 300,000 ms since the last timed flush. lastUploadTime
        // moves only then, so a size-triggered flush does not push back the next timed one.
        boolean dover = now - lastUploadTime > uploadIntervalMs;
        if (dover) {
            lastUploadTime = now;
        }
        Tools.logWarn("EventReporter", "reportLog() called with: mLogs size = [" + logs.size() +
                "] mTotalLen=" + totalLogLength + " dover=" + dover);
        // upload once the buffer is full or the upload interval has passed
        if (logs.size() > maxLogCount || totalLogLength > maxLogBytes || dover) {
            // addUsageLog adds straight to logs instead of going through appendLog. That keeps
            // this path from calling itself again, and the usage entry rides in the batch flushed
            // on the next line without adding to totalLogLength.
            addUsageLog();
            // The flush clears logs and resets totalLogLength, so counting starts again from zero
            // with the next entry.
            uploadLogs();
        }
    }

    /**
     * Sends every entry as one string: Arrays.toString joins them with ", " inside brackets, so
     * the JSON objects {a} and {b} become [{a}, {b}], a JSON array. The buffer is cleared right
     * after posting, before any response arrives, so a failed batch survives only through
     * postLogs' file fallback.
     */
    private void uploadLogs() {
        if (logs.size() > 0) {
            // Off the main thread nothing is sent or cleared, and the entries wait for a later
            // flush.
            if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
                Log.e("EventReporter", "uploadNow: wrong thread to call EventReporter");
            } else {
                postLogs(Arrays.toString(logs.toArray()));
                logs.clear();
                totalLogLength = 0;
            }
        }
    }

    /**
     * A response whose "result" is not "1" and a stream error both hand this batch to
     * saveLogsAsync, while a success starts a pass over the saved file. The parameter shadows the
     * field, so the callbacks hold this batch's text, not the live buffer.
     */
    private void postLogs(final String logs) {
        Tools.logWarn("EventReporter", "post() called with: logs = " + logs);
        // subscribe() is given no scheduler here, so the threads used for the request and its
        // callbacks are whatever reportClientLog's Observable sets.
        JoyoApp.getApiService().reportClientLog(null, logs).doOnNext(new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject jsonObject) throws Exception {
                Tools.logWarn("EventReporter", "accept() called with: resp = [" + jsonObject + "]");
                if (!"1".equals(jsonObject.getStringOrEmpty("result"))) {
                    Log.e("EventReporter", "reportClientLog result is not success");
                    saveLogsAsync(logs);
                } else {
                    uploadFileLogs();
                }
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Log.e("EventReporter", "reportClientLog onError: ", throwable);
                saveLogsAsync(logs);
            }
        }).subscribe();
    }

    /**
     * AsyncTask.execute runs the write on AsyncTask's default serial executor, so file writes
     * leave the calling thread and run one at a time with other such tasks.
     */
    private void saveLogsAsync(final String log) {
        Tools.logWarn("EventReporter", "writeLogsToFile() called with: log =" + log);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                writeLogFile(log);
            }
        });
    }

    /**
     * Runs synchronously on the calling thread with no thread check, writing the whole buffer as
     * one array string and then clearing it; an empty buffer returns at once.
     */
    public void saveAllToFile() {
        if (logs.size() == 0) {
            return;
        }
        Log.d("EventReporter", "saveAllToFile() called");
        writeLogFile(Arrays.toString(logs.toArray()));
        logs.clear();
        totalLogLength = 0;
    }

    /**
     * Writes through the app context's private file API in append mode; an IOException is logged
     * and swallowed, and the finally block closes the writer on every path.
     */
    private void writeLogFile(String logs) {
        OutputStreamWriter outputStreamWriter = null;
        try {
            if (!new File(JoyoApp.getInstance().getFilesDir() + "/reporter_event.log").exists()) {
                outputStreamWriter = new OutputStreamWriter(JoyoApp
                        .getInstance().openFileOutput("reporter_event.log", Context.MODE_APPEND));
                outputStreamWriter.write(logs);
                outputStreamWriter.close();
            }
        } catch (IOException e) {
            Log.e("EventReporter", "File write failed: ", e);
        } finally {
            if (outputStreamWriter != null) {
                try {
                    outputStreamWriter.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private void uploadFileLogs() {
        FileLogUploader uploader = new FileLogUploader();
        uploader.execute();
    }

    /**
     * Reads the private file line by line and joins the lines with no separator, since readLine
     * strips terminators. It returns null when the file is missing or unreadable, and "" for an
     * empty file.
     */
    private static String readLogFile() {
        String ret = null;
        InputStream inputStream = null;
        try {
            inputStream = JoyoApp.getInstance().openFileInput("reporter_event.log");
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
        } catch (IOException e) {
            Log.e("EventReporter", "Can not read file: " + e.toString());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
        }
        return ret;
    }

    /**
     * Shares the APP page with the launch and background events and counts as a task event.
     */
    public void reportAppTwiceBack() {
        report(PageName.APP, LogEvent.APP_TWICE_BACK);
    }

    /**
     * Moves the file backlog into one upload: doInBackground reads and deletes the file off the
     * main thread, and onPostExecute sends the text on it. Being static, it holds no reference to
     * the reporter.
     */
    static class FileLogUploader extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            File file = new File(JoyoApp.getInstance().getFilesDir() + "/reporter_event.log");
            boolean exist = file.exists();
            String logs = null;
            // No file means nothing to send, and onPostExecute receives null.
            if (!exist) {
                return logs;
            }
            logs = readLogFile();
            // A null read leaves the file where it is for a later pass.
            if (logs == null) {
                return logs;
            }
            // The file is deleted before the resend starts; a failed delete is only logged, and
            // the text is still returned for sending.
            if (file.delete()) {
                Log.d("EventReporter", "delete log file " + file);
            } else {
                Log.e("EventReporter", "uploadFileLog doInBackground: delete failed " + file);
            }
            return logs;
        }


        @Override
        protected void onPostExecute(String result) {
            // AsyncTask runs this on the main thread with doInBackground's result, which may be
            // null.
            sendLogs(result);
        }

        /**
         * Null or empty text is not sent; the resend subscribes with no callbacks, so its outcome
         * is neither checked nor saved back to the file.
         */
        protected void sendLogs(String logs) {
            if (!TextUtils.isEmpty(logs)) {
                JoyoApp.getApiService().reportClientLog(null, logs).subscribe();
            }
        }
    }
}

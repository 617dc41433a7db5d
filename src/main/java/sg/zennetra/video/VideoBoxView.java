/*
 * Shows one feed video in a full-screen frame layout and drives its player, gestures and social
 * actions. setData binds a JSON video record to the cover, author, caption, tag and music views,
 * and startVideo then sets up and starts a VideoPlayerView. Player callbacks record first-frame
 * and prepare times, which reportPlay sends when the view detaches. Taps, double taps and button
 * clicks become likes, follows, comments, shares and analytics reports. While attached, the view
 * is registered on the EventBus and updates its shared data object from VideoItem events, then
 * re-posts the record as MusicItem and FeedItem. Two static fields number plays across every
 * instance in the process.
 */
package sg.zennetra.video;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;
import butterknife.OnTouch;

import io.reactivex.functions.Consumer;

import java.util.HashMap;
import java.util.Random;

import joyo.musicvideo.showcommunity.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sg.zennetra.AppConstants;
import sg.zennetra.Home;
import sg.zennetra.JoyoApp;
import sg.zennetra.event.FeedItem;
import sg.zennetra.event.MusicItem;
import sg.zennetra.event.TagItem;
import sg.zennetra.event.UserItem;
import sg.zennetra.event.VideoItem;
import sg.zennetra.theme.ThemeConfig;
import sg.zennetra.theme.ThemeManager;
import sg.zennetra.comment.CommentPopWindow;
import sg.zennetra.util.Analytics;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.LogEvent;
import sg.zennetra.util.Tools;
import sg.zennetra.util.VideoPlayReporter;
import sg.zennetra.feed.IgnoredFeeds;
import sg.zennetra.music.MusicActivity;
import sg.zennetra.player.PlayerCallback;
import sg.zennetra.player.VideoManager;
import sg.zennetra.player.VideoPlayerView;
import sg.zennetra.profile.ProfileActivity;
import sg.zennetra.share.SharePopWindow;
import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoTextView;

import com.kwai.player.qos.PlayerStats;
import com.lib.json.JsonArray;
import com.lib.json.JsonObject;
import com.velbeno.utility.network.DeviceUtils;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

/**
 * Mosby frame layout that serves as its own VideoView for a VideoPresenter. It receives player
 * callbacks through PlayerCallback and Callback, and sends every touch on itself to a gesture
 * detector.
 */
public class VideoBoxView extends com.hannesdorfmann.mosby3.mvp.layout.MvpFrameLayout<VideoView, VideoPresenter> implements View.OnTouchListener, PlayerCallback, Callback, VideoView {
    private final static String TAG = "VideoBoxView";
    /**
     * Source type code, set through setType. It is rewritten by getReportType for reports, is
     * passed as is to Analytics, and value 7 makes startVideo remove the video from IgnoredFeeds.
     */
    int type;
    /**
     * Wall-clock time of the last startVideo call that passed the 500 ms debounce. setData resets
     * it to 0, so the first start after new data is never skipped.
     */
    long lastStartTime;
    /**
     * Milliseconds from startTime to onStarted. reportPlay sends it as whole seconds, so 1500
     * becomes 1.
     */
    long prepareTime;
    /**
     * Wall-clock time of the last attach. reportPlay subtracts it to get how long the view was on
     * screen.
     */
    private long attachTime;
    /**
     * Process-wide counter, shared by all instances and raised on every startPlayback call.
     */
    private static int playIndex = 0;
    /**
     * Maps a video id to the playIndex value of its first playback in this process. Later plays of
     * the same id do not overwrite it, and isFirstVideo checks for the value 1.
     */
    private static HashMap<Long, Integer> videoPlayIndexes = new HashMap<>();
    /**
     * True when the proxy cache already holds the play URL. It is reset in setData and reported as
     * cacheVideo.
     */
    boolean cached;
    /**
     * JSON record of the current video. The same object is posted in bus events and may be
     * replaced by one received from the bus, so changes made here are seen by other holders of
     * that instance.
     */
    JsonObject data;
    /**
     * User-facing pause state. It drives the play button and the toggle in onPlayerClick, and
     * onStarted only starts playback when it is false.
     */
    boolean paused;
    /**
     * Set while the comment or share popup is open and cleared when it closes.
     */
    boolean popupShowing;
    /**
     * Cleared in init and invoke.
     */
    boolean ready;
    GestureDetector gestureDetector;
    /**
     * Shared debounce clock for onComment and onShare, so a click on either one within 500 ms of
     * an accepted click on the other is also dropped.
     */
    private long lastClickTime;
    @BindView(R.id.player_view)
    VideoPlayerView mPlayerView;
    @BindView(R.id.image)
    JoyoDraweeView mImage;
    @BindView(R.id.music_image)
    JoyoDraweeView mMusicImage;
    @BindView(R.id.music_title_text)
    TextView mMusicTitleText;
    @BindView(R.id.user_image)
    JoyoDraweeView mUserImage;
    @BindView(R.id.iv_headIcon_decorator)
    ImageView mIvHeadIconDecorator;
    @BindView(R.id.uid_text)
    TextView mUidText;
    @BindView(R.id.video_title_text)
    TextView mVideoTitleText;
    @BindView(R.id.btn_play)
    ImageView mBtnPlay;
    @BindView(R.id.btn_comment)
        RelativeLayout mButtonComment;
    @BindView(R.id.btn_like)
        RelativeLayout mButtonLike;
    @BindView(R.id.btn_follow)
    ImageView mBtnFollow;
    @BindView(R.id.num_like)
    JoyoTextView mNumLike;
    @BindView(R.id.num_comment)
    JoyoTextView mNumComment;
    @BindView(R.id.featured)
    LinearLayout mFeatured;
    @BindView(R.id.img_like)
    ImageView mImageLike;
    @BindView(R.id.img_comment)
        ImageView mImageComment;
    @BindView(R.id.debug_text)
    TextView mDebugText;
    @BindView(R.id.anim_like)
    ImageView mAnimImageLike;
    @BindView(R.id.tip_box)
    RelativeLayout mTipBox;
    @BindView(R.id.layoutFollowTip)
    LinearLayout mFollowTip;

    /**
     * Message 100 refreshes the debug overlay and re-posts itself every 200 ms. Message 101 starts
     * the music disc rotation; it is posted 200 ms after a start or resume and removed on pause.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    if (mDebugText != null) {
                        // Without a media player the buffer stays empty, so the overlay is cleared
                        // rather than left showing stale figures.
                        IjkMediaPlayer ijkMediaPlayer = mPlayerView.getMediaPlayer();
                        StringBuffer buf = new StringBuffer();
                        if (ijkMediaPlayer != null) {
                            buf.append(ijkMediaPlayer.getVideoWidth() + "x" + ijkMediaPlayer.getVideoHeight() + "\n");
                            buf.append(String.format("%.01f fps\n", ijkMediaPlayer.getVideoDecodeFramesPerSecond()));
                            buf.append(String.format("%.01f s\n", ijkMediaPlayer.getDuration() / 1000.f));
                            buf.append(String.format("uid: %d\n", data.getLongOrZero("user_id")));
                            buf.append(String.format("vid: %d\n", data.getLongOrZero("video_id")));
                            buf.append(String.format("env: %d\n", AppConstants.debugEnv ? 1 : 0));
                            buf.append(String.format("cdn: %s\n", Tools.getRegionCode()));

                            // A failure reading score or country skips only those two lines; the
                            // lines below are still appended.
                            try {
                                buf.append(String.format("score: %.01f\n", data.getDouble("score")));
                                buf.append(String.format("country: %s\n", data.getStringOrEmpty("user_country")));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            buf.append(String.format("count: %d\n", mPlayerView.getPlayCount()));
                            buf.append(String.format("played: %.01f s\n", mPlayerView.getTotalDuration() / 1000.0f));


                            buf.append(String.format("player: %s\n", mPlayerView.hasTextureView() ? "texture" : "surface"));

                            // Both first-frame values are -1 from startVideo until onTimeout fills
                            // them in, so the diff line reads 0 until then.
                            buf.append(String.format("ui first fr: %dms\n", firstFrameUiTime));
                            buf.append(String.format("qos first fr: %dms\n", firstFrameQosTime));
                            buf.append(String.format("diff first fr: %dms\n", firstFrameUiTime - firstFrameQosTime));

                            buf.append("\n");
                        }
                        mDebugText.setText(buf.toString());
                    }

                    // Re-posting here keeps the overlay refreshing every 200 ms for as long as the
                    // message loop runs.
                    handler.sendMessageDelayed(handler.obtainMessage(100), 200);
                    break;

                case 101:
                    startMusicRotate();
                    break;
            }
        }
    };
    /**
     * Wall-clock time of the last startVideo call. It is the base for prepareTime and
     * firstFrameUiTime.
     */
    long startTime;
    VideoMarker netPauseListener;

    /**
     * A double tap likes the video only when it is not liked yet; it never unlikes. It shows the
     * heart animation whenever the video id is positive. A confirmed single tap toggles play and
     * pause.
     */
    GestureDetector.SimpleOnGestureListener gestureListener =
            new GestureDetector.SimpleOnGestureListener() {

                // elapsedRealtime of the last double tap, checked by onSingleTapConfirmed.
                public long lastTapTime;
                @Override
                public boolean onDoubleTap(MotionEvent event) {
                    lastTapTime = SystemClock.elapsedRealtime();
                    Tools.logWarn(TAG, "onDoubleTap");
                    // Records without a positive video id get neither a like nor the heart
                    // animation.
                    if (data.getLongOrZero("video_id") > 0) {
                        if (data.getLongOrZero("liked") == 0) {
                            // The report is sent before toggleLike, so getReportType still sees
                            // the unliked state; for type 8 this reports as 10.
                            EventReporter.getInstance().reportDoubleClickLike(AppConstants.getSourceTag(getReportType(type)), getVideoId(), getAuthorId(), getVideoIndex(), getTagName(), getMusicId());
                            toggleLike();
                        }
                        showLikeAnimation(event.getRawX(), event.getRawY());
                    }
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    Tools.logWarn(TAG, "onSingleTapConfirmed");
                    // 双击后的单击确认不处理
                    if (SystemClock.elapsedRealtime() - lastTapTime < ViewConfiguration.getDoubleTapTimeout() * 2) {
                        return true;
                    }
                    onPlayerClick();
                    return super.onSingleTapConfirmed(e);
                }
            };

    public void setOnNetPauseListener(VideoMarker l) {
        this.netPauseListener = l;
    }

    @Override
    public VideoPresenter createPresenter() {
        return newPresenter();
    }

    /**
     * All three constructors finish in init, so views are inflated and bound whichever one the
     * inflater uses.
     */
    public VideoBoxView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public VideoBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public VideoBoxView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * 根据type区分视频曝光和点赞数据的真实上报类型：
     * 5 且非本人视频 -> 9
     * 8 且未点赞 -> 10
     * */
    private int getReportType(int type) {
        // The result depends on the current data as well as on type, so the same view can report
        // different types before and after a like. For example, type 8 with liked 0 gives 10,
        // while type 8 with liked 1 stays 8.
        int result = type;
        if (type == 5 && !isSelfVideo()){
            result = 9;
        }

        if (type == 8 && !isLiked()){
            result = 10;
        }

        Tools.logWarn(TAG, "getEventReportRealType:" + type + "-->" + result);
        return result;
    }

    /**
     * Compares the video's author id with the signed-in user id from the application class. It
     * returns false when no data is set or the lookup throws.
     */
    private boolean isSelfVideo() {
        boolean result = false;
        if (data != null) {
            try {
                if (data.getLongOrZero("user_id") == JoyoApp.userId) {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Only the exact value 1 counts as liked; any other number is treated as not liked.
     */
    private boolean isLiked(){
        boolean result = false;
        if (data != null) {
            try {
                if (data.getLongOrZero("liked") == 1) {
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Spins the music disc around its centre once every 6 s, linearly and without end. It clears
     * any earlier animation first so repeated calls do not stack. Selecting the title is what lets
     * its marquee scroll.
     */
    void startMusicRotate() {
        mMusicImage.clearAnimation();
        RotateAnimation anim = new RotateAnimation(
                0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(6000);
        anim.setInterpolator(new LinearInterpolator());
        anim.setRepeatCount(Animation.INFINITE);
        mMusicImage.startAnimation(anim);
        mMusicTitleText.setSelected(true);
    }

    /**
     * Stops the disc and deselects the title, which halts the marquee.
     */
    void stopMusicRotate() {
        mMusicImage.clearAnimation();
        mMusicTitleText.setSelected(false);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // The layout is inflated and attached before ButterKnife.bind, because binding looks up
        // the child views that inflation creates.
        LayoutInflater.from(getContext()).inflate(R.layout.view_video, this, true);
        ButterKnife.bind(this);
        gestureDetector = new GestureDetector(context, gestureListener);
        paused = false;
        popupShowing = false;
        ready = false;
        // The overlay is shown only in debug mode, which is also the only mode in which setData
        // starts the message-100 loop.
        mDebugText.setVisibility(AppConstants.debugMode ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns 0 when no data is set or the lookup throws.
     */
    public long getVideoId() {
        try {
            if (data != null) {
                return data.getLongOrZero("video_id");
            }
        } catch (Exception e) {
        }

        return 0;
    }

    public long getAuthorId() {
        if (data == null) {
            return 0;
        } else {
            return data.getLongOrZero("user_id");
        }
    }

    /**
     * Reads the position from this view's tag. It returns -1 when there is no tag, and the cast
     * requires the tag to be an Integer.
     */
    public int getVideoIndex() {
        Tools.logWarn(TAG, this.toString() + " getTag:" + getTag());
        if (getTag() == null) {
            return -1;
        } else {
            return (int) getTag();
        }
    }

    /**
     * Returns an empty string when joining fails.
     */
    public String getTagName() {
        try {
            return joinTags(data);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Joins the "tag" field of each entry in "tags" with "#" between entries and none at the
     * front. For example, tags a and b give "a#b". A missing or empty array gives "".
     */
    public String joinTags(JsonObject data) {
        if (data == null) {
            return "";
        } else {
            StringBuffer buf = new StringBuffer();
            JsonArray tags = data.getJsonArray("tags");
            if (tags != null && tags.size() > 0) {
                int count = tags.size();
                for (int i = 0; i < count; i++) {
                    if (i == 0) {
                        buf.append(((JsonObject) tags.get(i)).getStringOrEmpty("tag"));
                    } else {
                        buf.append("#").append(((JsonObject) tags.get(i)).getStringOrEmpty("tag"));
                    }
                }
            }
            return buf.toString();
        }
    }

    /**
     * Returns -1 when there is no data, the video id is not positive, or the record has no music
     * object; otherwise it returns the music object's id.
     */
    public long getMusicId() {
        long musicId = -1L;
        if (data != null && data.getLongOrZero("video_id") > 0) {
            JsonObject musicObj = data.getJsonObject("music");
            if (musicObj != null) {
                musicId = musicObj.getLongOrZero("id");
            }
        }
        return musicId;
    }

    @OnClick(R.id.music_image)
    void clickMusicCover() {
        // The music screen is opened before the click is reported.
        if (data != null) {
            openMusic(true);
            EventReporter.getInstance().reportClickAlbum(AppConstants.getSourceTag(getReportType(type)), getVideoId(), getAuthorId(), getVideoIndex(), getTagName(), getMusicId());
        }
    }

    @OnClick(R.id.music_title)
    void clickMusicTitle() {
        if (data != null) {
            openMusic(false);
            EventReporter.getInstance().reportClickMusicName(AppConstants.getSourceTag(getReportType(type)), getVideoId(), getAuthorId(), getVideoIndex(), getTagName(), getMusicId());
        }
    }

    /**
     * Opens the music screen with the music id, the whole music object as a JSON string and the
     * source "video". Nothing opens when the video id is not positive or there is no music object.
     */
    void openMusic(boolean isClickCover) {
        long videoId = data.getLongOrZero("video_id");
        if (videoId > 0) {
            try {
                JsonObject musicObj =  data.getJsonObject("music");
                if (musicObj != null) {
                    Intent i = new Intent(getContext(), MusicActivity.class);
                    i.putExtra("music_id", musicObj.getLongOrZero("id"));
                    i.putExtra("data", musicObj.toString());
                    i.putExtra("from", "video");
                    getContext().startActivity(i);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Both the avatar and the user-id view open the author's profile with the action flag set and
     * the source "video".
     */
    @OnClick({R.id.user_image, R.id.uid})
    void toUserProfile() {
        if (data != null) {
            EventReporter.getInstance().reportClickAvatar(AppConstants.getSourceTag(getReportType(type)), getVideoId(), getAuthorId(), getVideoIndex(), getTagName(), getMusicId());
            Intent intent = new Intent(getContext(), ProfileActivity.class);
            intent.putExtra("user_id", data.getLongOrZero("user_id"));
            intent.putExtra("action", true);
            intent.putExtra("from", "video");
            Tools.logWarn(TAG, "to profile with userId=" + data.getLongOrZero("user_id"));
            getContext().startActivity(intent);
        }
    }



    @OnClick(R.id.btn_follow)
    void doFollow() {
        if (data != null) {
            EventReporter.getInstance().reportClickAvatarFollow(AppConstants.getSourceTag(getReportType(type)), getVideoId(), getAuthorId(), getVideoIndex(), getTagName(), getMusicId());
            // The local record is marked before the events are posted, so the 104 events, which
            // carry this same object, already show following as 1.
            data.put("following", 1L);
            // This small payload holds only the user id and the new follow state, and the 105
            // events carry it. The 104 events carry the full record.
            JsonObject evtData = new JsonObject();
            evtData.put("user_id", data.getLongOrZero("user_id"));
            evtData.put("following", true);

            UserItem userItem = new UserItem(105, evtData);
            EventBus.getDefault().post(userItem);

            MusicItem evtData2 = new MusicItem(105, evtData);
            EventBus.getDefault().post(evtData2);

            MusicItem evtData3 = new MusicItem(104, data);
            EventBus.getDefault().post(evtData3);

            FeedItem evtData4 = new FeedItem(104, data);
            EventBus.getDefault().post(evtData4);

            FeedItem evtData5 = new FeedItem(105, evtData);
            EventBus.getDefault().post(evtData5);

            JoyoApp.getApiService().userFollow(data.getLongOrZero("user_id"), 1)
                    .doOnNext(new Consumer<JsonObject>() {
                        @Override
                        public void accept(@NonNull JsonObject jsonObject) throws Exception {
                            Tools.logWarn(TAG, "resp: " + jsonObject.toString());
                            mBtnFollow.setVisibility(View.INVISIBLE);
                        }
                    }).subscribe();

            //点击follow按钮，并且发送follow请求后，不再显示follow tip
            JoyoApp.getPreferences().putBoolean("show_follow_tip", false);

            // The follow button shrinks away, and a confirmation view animates in its place.
            showFollowAnimation();
        }
    }
    /**
     * Clears any pending follow tip first, then shrinks the follow button to nothing around its
     * centre over 250 ms. When that ends, the confirmation view plays its animation and is hidden
     * when it finishes.
     */
    private void showFollowAnimation(){
        hideFollowTips();
        ScaleAnimation anim = new ScaleAnimation(
                1,
                0,
                1,
                0,
                Animation.RELATIVE_TO_SELF,
                .5f,
                Animation.RELATIVE_TO_SELF,
                .5f);
        anim.setDuration(250);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mBtnFollow.clearAnimation();

                final View followSureView = findViewById(R.id.btn_follow_sure);
                Animation sureAnim = AnimationUtils.loadAnimation(getContext(), R.anim.follow_tip_follow_btn_sure);
                followSureView.startAnimation(sureAnim);
                sureAnim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        followSureView.setVisibility(View.GONE);
                        followSureView.clearAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        // The button is made visible first so the shrink can be seen even if it was hidden.
        mBtnFollow.setVisibility(VISIBLE);
        mBtnFollow.startAnimation(anim);
    }

    @OnLongClick(R.id.debug)
    boolean onCopyDebug() {
        if (AppConstants.debugMode) {
            ClipboardManager clipboard = (ClipboardManager) JoyoApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("label", mDebugText.getText().toString());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(getContext(), R.string.KS_SHARE_COPY_TIP, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    /**
     * Prepares the player without starting it, and startVideo calls start afterwards. Any
     * exception here is printed and swallowed, so the player may be left without a URL.
     */
    void startPlayback() {
        String playUrl = "";
        try {
            playUrl = Tools.pickMvUrl(data);
            if (TextUtils.isEmpty(playUrl)) {
                Log.e(TAG, "setData: get a empty url for playing" + " url=" + playUrl);
            }

            if (!playUrl.startsWith("file://")) {
                cached = JoyoApp.getProxyCache().isCached(playUrl);
                Tools.logWarn("CACHE", "is cached " + cached);
                // A cached URL is swapped for the cache file path only when local caching is
                // turned on, and a buffered broadcast is sent.
                if (cached && AppConstants.useLocalCache) {
                    playUrl = VideoManager.getCacheUrl(getContext(), playUrl);
                    Tools.logWarn("CACHE", "get file path= " + playUrl);

                    getContext().sendBroadcast(new Intent("sg.zennetra.ACTION_BUFFERED"));
                }
            }

            //记录每个视频的index，只保留第一次的；
            playIndex += 1;
            // For example, the first playback in the process gives playIndex 1, so that video is
            // stored with 1 and isFirstVideo returns true for it. Replaying it later keeps the 1.
            Long videoId = data.getLongOrZero("video_id");
            if (!videoPlayIndexes.containsKey(videoId)) {
                videoPlayIndexes.put(videoId, playIndex);
            }

            Tools.logWarn(TAG, "VideoPlayIndexs: " + videoPlayIndexes.toString());

            mPlayerView.setUp(playUrl, data.getLongOrZero("video_id"));
            mPlayerView.setVideoAllCallBack(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stored only while still 0, so it marks the first playback set-up of the process.
        if (JoyoApp.lastExportMillis == 0) {
            JoyoApp.lastExportMillis = JoyoApp.getElapsedTime();
            Tools.logWarn("TTM", "VideoBoxView doplay done " + JoyoApp.lastExportMillis);
        }
    }

    /**
     * Binds a new record and resets per-video state. It must run before startVideo. The argument
     * must not be null, because the first log line reads it.
     */
    public void setData(JsonObject data) {
        Tools.logWarn("TTT", "setData video_id=" + data.getLongOrZero("video_id") + " index=" + getVideoIndex());
        Tools.logWarn("CACHE", "setData video_id=" + data.getLongOrZero("video_id") + " index=" + getVideoIndex());

        if (JoyoApp.lastEditMillis == 0) {
            JoyoApp.lastEditMillis = JoyoApp.getElapsedTime();
            Tools.logWarn("TTM", "VideoBoxView setData start " + JoyoApp.lastEditMillis);
        }

        // The cover stays visible until onTimeout hides it at the first frame.
        mImage.setVisibility(View.VISIBLE);
        this.data = data;
        // With lastStartTime at 0, the next startVideo cannot fall inside the 500 ms debounce.
        lastStartTime = 0;
        cached = false;

        if (this.data != null) {
            MusicItem evtData = new MusicItem(202, this.data);
            EventBus.getDefault().post(evtData);
        }
        // A failure partway through skips the remaining bindings. The touch listener, the pause
        // reset and the tip box below still run.
        try {
            mImage.setImageURI(Uri.parse(Tools.getFirstUrl(data.getJsonArray("cover_urls"))));
            mUserImage.setImageURI(Uri.parse(Tools.getFirstUrl(data.getJsonArray("headurls"))));
            // The avatar decoration is chosen from the theme active at the current time and is
            // hidden when none applies.
            ThemeConfig msgTheme = ThemeManager.getInstance().getConfigAt(System.currentTimeMillis());
            if (null != msgTheme) {
                mIvHeadIconDecorator.setImageResource(msgTheme.headIconDecoratorResId);
                mIvHeadIconDecorator.setVisibility(VISIBLE);
            } else {
                mIvHeadIconDecorator.setVisibility(GONE);
            }
            mFeatured.setVisibility(data.getBoolean("featured") ? View.VISIBLE : View.INVISIBLE);
            mUidText.setText(String.format("@%s", data.getStringOrEmpty("user_sid")));

            JsonArray tags = data.getJsonArray("tags");
            // Caption tags are made into spans, and tapping one reports a tag click.
            Tools.setTagSpans(getContext(), mVideoTitleText, data.getStringOrEmpty("video_caption"), tags, new Tools.Callback() {
                @Override
                public void onComplete() {
                    EventReporter.getInstance().reportClickTag(AppConstants.getSourceTag(getReportType(type)), getVideoId(), getAuthorId(), getVideoIndex(), getTagName(), getMusicId());
                }
            });

            mBtnPlay.setVisibility(paused ? View.VISIBLE : View.GONE);

            refreshLikeState();
            refreshFollowState();
            refreshCommentCount();

            // The title stays hidden unless the music has a non-empty name.
            mMusicTitleText.setVisibility(INVISIBLE);
            if (data.getJsonObject("music") != null) {
                mMusicImage.setImageURI(Uri.parse(Tools.getFirstUrl(data.getJsonObject("music").getJsonArray("image"))));
                String musicName = data.getJsonObject("music").getStringOrEmpty("name");
                String musicArtist = data.getJsonObject("music").getStringOrEmpty("artist");
                // For example, name "Song" with artist "Band" gives "Song - Band", and an empty
                // artist leaves just "Song".
                if (!TextUtils.isEmpty(musicArtist)) {
                    musicName = String.format("%s - %s", musicName, musicArtist);
                }
                if (!TextUtils.isEmpty(musicName)) {
                    StringBuffer buf = new StringBuffer();
                    // The name is repeated 16 times with three spaces after each. With the marquee
                    // set and a repeat limit of -1, the text scrolls without end while the title
                    // is selected.
                    for (int i = 0; i < 16; i++) {
                        buf.append(musicName).append("   ");
                    }
                    mMusicTitleText.setVisibility(View.VISIBLE);
                    mMusicTitleText.setText(buf.toString());
                    mMusicTitleText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    mMusicTitleText.setMarqueeRepeatLimit(-1);
                    mMusicTitleText.setSingleLine(true);
                    mMusicTitleText.setMaxLines(1);
                    mMusicTitleText.setHorizontallyScrolling(true);
                    mMusicTitleText.setMovementMethod(new ScrollingMovementMethod());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // onTouch consumes every event and passes it to the gesture detector.
        setOnTouchListener(this);
        paused = false;

        if (AppConstants.debugMode) {
            handler.sendMessageDelayed(handler.obtainMessage(100), 200);
        }

        // The tip box shows on every bound video until the home_tip_shown preference becomes true.
        mTipBox.setVisibility(View.GONE);
        if (!JoyoApp.getPreferences().getBoolean("home_tip_shown", false)) {
            mTipBox.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Like count text comes from like_count, and the like button is selected exactly when liked is
     * 1.
     */
    void refreshLikeState() {
        Tools.logWarn("VideoBoxView", this + " setLike count="+data.getLongOrZero("like_count") + " liked="+data.getLongOrZero("liked"));
        mNumLike.setText(Tools.formatBytesDecimal(data.getLongOrZero("like_count")));
        mButtonLike.setSelected(data.getLongOrZero("liked") == 1);
    }

    /**
     * The follow button is never shown on the user's own videos; otherwise it shows only while
     * following is not 1.
     */
    void refreshFollowState() {
        Tools.logWarn("VideoBoxView", "set follow author_id " + data.getLongOrZero("user_id") + " following " + (data.getLongOrZero("following") == 1));
        if (data.getLongOrZero("user_id") == JoyoApp.userId) {
            mBtnFollow.setVisibility(View.INVISIBLE);
        } else {
            mBtnFollow.setVisibility(data.getLongOrZero("following") == 1 ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * A count stored in preferences under video_comment_num_ followed by the video id wins over
     * the record's comment_count. For video 42 the key is video_comment_num_42.
     */
    void refreshCommentCount() {
        String key = String.format("video_comment_num_%d", data.getLongOrZero("video_id"));
        if (JoyoApp.getPreferences().contains(key)) {
            long v = JoyoApp.getPreferences().getLongOrZero(key);
            mNumComment.setText(Tools.formatBytesDecimal(v));
        } else {
            mNumComment.setText(Tools.formatBytesDecimal(data.getLongOrZero("comment_count")));
        }
    }

    /**
     * The bus registration made in onAttachedToWindow is undone here. A play report with type
     * "detach" is sent only if rendering started. Tips are hidden so a pending bounce runnable is
     * removed.
     */
    @Override
    public void onDetachedFromWindow() {
        Tools.logWarn(TAG, "onDetachedFromWindow " + this);
        EventBus.getDefault().unregister(this);

        if (data != null && mPlayerView != null && mPlayerView.isRenderingStarted()) {
            Tools.logWarn("QOS", "reportVideoPlay " + data.getLongOrZero("video_id"));
            reportPlay("detach");
        }

        hideFollowTips();
        super.onDetachedFromWindow();
    }

    /**
     * Milliseconds from startVideo to the first frame as seen in onTimeout, or -1 until then.
     */
    long firstFrameUiTime;
    /**
     * First-frame time taken from the player's QoS stats, or -1 until onTimeout reads them.
     */
    long firstFrameQosTime;

    /**
     * Sends one play report, but only when the player has QoS stats with details; otherwise it
     * only logs. recordVideoPlay and trackPlayInfo get the player durations as whole seconds (2999
     * ms becomes 2), while reportVideoPlayStat gets them in milliseconds.
     */
    void reportPlay(String playType) {
        try {
            PlayerStats stats = mPlayerView.getQosInfo();
            if (stats != null && stats.details != null) {
                VideoPlayReporter.recordVideoPlay(data.getLongOrZero("video_id"), mPlayerView.getDuration() / 1000, mPlayerView.getTotalDuration() / 1000);
                // Milliseconds the view has been attached, used as the on-screen time for
                // analytics.
                long duration = System.currentTimeMillis() - attachTime;
                Analytics.trackPlayInfo(type, data.getLongOrZero("user_id"), data.getLongOrZero("video_id"), mPlayerView.getDuration() / 1000, mPlayerView.getTotalDuration() / 1000, duration);
                String reportType = AppConstants.getSourceTag(getReportType(type));
                long videoId = getVideoId();
                long authorId = getAuthorId();
                String forId = getTagName();
                long musicId = getMusicId();
                // 播放次数
                int index = mPlayerView.getPlayCount();
                // 这个值是是否播放过；
                int isPlay = mPlayerView.getPlayCount() > 0 ? 1 : 0;
                long totalDuration = mPlayerView.getTotalDuration();
                long playDuration = mPlayerView.getDuration();
                boolean cacheVideo = cached;
                // prepareTime in whole seconds, truncated.
                int openDuration = (int) (prepareTime / 1000);
                // 缓冲时间
                int bufferDuration = mPlayerView.getBufferDuration();
                // 播放中卡顿次数
                int stallTime = mPlayerView.getStalledCount();
                String videoPlayUrl = mPlayerView.getPlayUrl();
                int cdnType = 0;
                IjkMediaPlayer ijkMediaPlayer = mPlayerView.getMediaPlayer();
                // Average decode frame rate truncated to an int, or 0 when there is no media
                // player.
                int playSpeed = (ijkMediaPlayer != null) ? ((int) ijkMediaPlayer.getVideoAvgFps()) : 0;
                String jsonStat = Tools.playerStatsToJson(stats);
                Tools.logWarn("QQOS", getVideoIndex() + " : " + videoId + " : " + jsonStat);
                Tools.logWarn("QQOS", getVideoIndex() + " : " + videoId + " : " + stats.firstFrameTime);

                // True only when this video held play index 1, the first playback set up in the
                // process.
                boolean firstVideo = isFirstVideo(videoId);
                Tools.logWarn(TAG, getVideoIndex() + " : " + videoId + " : firstVideo =" + firstVideo);

                EventReporter.getInstance().reportVideoPlayStat(reportType, videoId, authorId, forId, musicId, index, isPlay, totalDuration, playDuration, playType, cacheVideo, openDuration, bufferDuration, stallTime, "", "", videoPlayUrl, cdnType, playSpeed, jsonStat, "", firstVideo, firstFrameUiTime, mPlayerView.hasTextureView() ? 1 : 0);
            } else {
                Tools.logWarn("QOS", "reportVideoPlay no info upload!!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the video has no recorded index. For example, the index map {7: 1, 9: 2}
     * gives true for 7 and false for 9.
     */
    public boolean isFirstVideo(long videoId) {
        return ((videoPlayIndexes == null) || !videoPlayIndexes.containsKey(videoId))
                ? false : videoPlayIndexes.get(videoId) == 1;
    }

    public VideoPresenter newPresenter() {
        return new VideoPresenter();


    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Tools.logWarn(TAG, "onAttachedToWindow " + this);
        attachTime = System.currentTimeMillis();
        EventBus.getDefault().register(this);
    }

    /**
     * Shows the play button, pauses the player and marks the view paused. The pending message 101
     * is removed so a rotation queued by a recent start cannot begin after the pause.
     */
    public void pausePlayback() {
        Tools.logWarn(TAG, "pause " + this.mPlayerView.getCurrentState());
        mBtnPlay.setVisibility(View.VISIBLE);
        this.mPlayerView.pauseVideo();
        paused = true;
        handler.removeMessages(101);

        stopMusicRotate();
    }

    public void startVideo() {
        // Requires data, which is read on the first line. The cover is shown and both first-frame
        // timers are reset before set-up, so onTimeout measures from this call.
        Tools.logWarn(TAG, "start video id=" + data.getLongOrZero("video_id") + " mLastStartTime=" + lastStartTime);

        mImage.setVisibility(View.VISIBLE);
        startTime = System.currentTimeMillis();
        firstFrameUiTime = -1;
        firstFrameQosTime = -1;

        Long videoId = data.getLongOrZero("video_id");
        // For type 7 the video is taken out of IgnoredFeeds.
        if (videoId != null && type == 7) {
            IgnoredFeeds.getInstance().removeFeeds(videoId);
        }

        //播放视频时记录视频id
        JsonArray videoIds = JoyoApp.getPreferences().getJsonArray("played_video_ids");
        if (null == videoIds) {
            videoIds = new JsonArray();
        }

        // The stored list of played ids keeps each id only once, and it is written back to
        // preferences every time.
        if (videoIds.indexOf(videoId) < 0) {
            videoIds.add(videoId);
        }

        JoyoApp.getPreferences().putJsonArray("played_video_ids", videoIds);

        paused = false;
        // Set-up runs even when the debounce below then returns early.
        startPlayback();

        // A second call within 500 ms of the last accepted one sets up the player again but does
        // not start it, rotate the disc or report. For example, calls at 1000 ms and 1300 ms start
        // playback only once.
        if (System.currentTimeMillis() - lastStartTime <= 500) {
            return;
        }

        lastStartTime = System.currentTimeMillis();
        mPlayerView.start();
        handler.removeMessages(101);
        handler.sendMessageDelayed(handler.obtainMessage(101), 200);
        mBtnPlay.setVisibility(View.GONE);

        try {
            // A context that is not an Activity throws here and is caught below. Only the Home
            // activity gets the TagItem 202 event.
            Activity act = (Activity) getContext();
            if (act instanceof Home) {
                TagItem eventData = new TagItem(202, data);
                EventBus.getDefault().post(eventData);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        EventReporter.getInstance().reportVideoPlay(LogEvent.PLAY_VIDEO,
                AppConstants.getSourceTag(getReportType(type)), getVideoId(),
                getAuthorId(), getVideoIndex(), getTagName(), getMusicId());
    }

    /**
     * Acts only in the PAUSE and PREPARED states. PAUSE resumes the player, and PREPARED starts it
     * through doPlay, which covers the case where onStarted skipped doPlay because the view was
     * paused. In any other state it only hides the button and clears paused.
     */
    public void resumePlayback() {
        Tools.logWarn(TAG, "resume " + this.mPlayerView.getCurrentState());

        int state = this.mPlayerView.getCurrentState();
        mBtnPlay.setVisibility(View.GONE);
        if (state == VideoPlayerView.CURRENT_STATE_PAUSE || state == VideoPlayerView.CURRENT_STATE_PREPARED) {
            if (state == VideoPlayerView.CURRENT_STATE_PAUSE) {
                this.mPlayerView.resumeVideo();
            } else {
                this.mPlayerView.doPlay();
            }
            handler.removeMessages(101);
            handler.sendMessageDelayed(handler.obtainMessage(101), 200);
        }
        paused = false;
    }

    @Override
    public void onTimeout() {
        Tools.logWarn(TAG, "onCompletion");
        if (mImage != null) {
            mImage.setVisibility(View.GONE);
        }

        firstFrameUiTime = System.currentTimeMillis() - startTime;

        PlayerStats stats = mPlayerView.getQosInfo();
        if (stats != null) {
            firstFrameQosTime = stats.firstFrameTime;
        }

        // 第一帧；
        if (JoyoApp.lastResumeMillis == 0) {
            // Stored only while still 0, so the show-time report is sent once per process.
            JoyoApp.lastResumeMillis = JoyoApp.getElapsedTime();
            Tools.logWarn("TTM", "VideoBoxView first frame " + JoyoApp.lastResumeMillis);
            EventReporter.getInstance().reportAppShowTime();
        }
    }

    @Override
    public void onFailed(String errorMsg) {
        Tools.logWarn(TAG, "onPlayError " + errorMsg);
    }

    @Override
    public void onReady() {
        Tools.logWarn(TAG, "onCompletion");
    }

    /**
     * 点击切换暂停/播放；
     */
    public void onPlayerClick() {
        Tools.logWarn(TAG, "onPlayerClick mPaused=" + paused);
        DeviceUtils.onUserInteraction(getContext());
        if (paused) {
            resumePlayback();
        } else {
            pausePlayback();
        }
    }

    /**
     * Records the prepare time and starts playback unless the user has paused. The show report is
     * sent either way.
     */
    @Override
    public void onStarted(String url) {
        Tools.logWarn(TAG, "onPrepared " + url + " paused: " + paused);
        prepareTime = System.currentTimeMillis() - startTime;



        if (!paused) {
            mPlayerView.doPlay();
        }
        EventReporter.getInstance().reportShowVideo(AppConstants.getSourceTag(getReportType(type)), getVideoId(),
                getAuthorId(), getVideoIndex(), getTagName(), getMusicId());
    }

    @OnClick({R.id.btn_like, R.id.image_like})
    public void onLike() {
        Tools.logWarn(TAG, "onClickLike");
        if (data != null && data.getLongOrZero("video_id") > 0) {
            try {
                if (data.getLongOrZero("liked") == 0) {
                    EventReporter.getInstance().reportLikeVideo(AppConstants.getSourceTag(getReportType(type)), getVideoId(), getAuthorId(), getVideoIndex(), getTagName(), getMusicId());
                } else {
                    EventReporter.getInstance().reportCancelLikeVideo(AppConstants.getSourceTag(getReportType(type)), getVideoId(), getAuthorId(), getVideoIndex(), getTagName(), getMusicId());
                }

                toggleLike();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Places the heart near the touch point, pops it in, then floats it up while it grows, fades
     * and untilts. The start point is clamped to a box on screen. For a 1080x1920 screen, x is
     * held between 135 and 900 and y between 320 and 1152, so a tap at x 50 starts at 135.
     */
    private void showLikeAnimation(float x, float y) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        //动画起始位置的纵坐标修正一下，否则是手指的位置，太底了
        int startX = (int) x;
        int startY = (int) y - mAnimImageLike.getHeight();


        int screenWidth = AppConstants.getScreenWidth(getContext());
        int screenHeight = AppConstants.getScreenHeight(getContext());

        //限制动画的起始位置的坐标区域
        if(startX < screenWidth / 8) {
            startX = screenWidth / 8;
        } else if (startX > screenWidth * 5 / 6){
            startX = screenWidth * 5 / 6;
        }

        if(startY < screenHeight / 6) {
            startY = screenHeight / 6;
        } else if (startY > screenHeight * 3 / 5){
            startY = screenHeight * 3 / 5;
        }
        // The left margin puts the heart's horizontal centre on startX.
        params.setMargins(startX - mAnimImageLike.getWidth() / 2, startY, 0, 0);
        mAnimImageLike.setLayoutParams(params);
        mAnimImageLike.setVisibility(VISIBLE);

        final AnimatorSet showSet = new AnimatorSet();
        final AnimatorSet hideSet = new AnimatorSet();
        int duration;

        //最后消失前的偏移角度
        final AccelerateInterpolator interpolator = new AccelerateInterpolator();
        Random random = new Random();
        // The sign comes from whether the current millisecond count is even, and nextInt(16) % 7 +
        // 10 gives a size from 10 to 16. For example, an odd time and a draw of 9 give a tilt of
        // -12 degrees.
        int rotate = (System.currentTimeMillis() % 2 == 0 ? 1 : -1) * (random.nextInt(16) % 7 + 10);

        //初始值
        ObjectAnimator translationBounce = ObjectAnimator.ofFloat(mAnimImageLike, "translationY", 0, 0);
        translationBounce.setDuration(0);
        ObjectAnimator rotate2 = ObjectAnimator.ofFloat(mAnimImageLike, "rotation", 0, rotate);
        rotate2.setDuration(0);


        // Pop-in phase of 133 ms: scale from 1.2 down to 1 while fading in from 0.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mAnimImageLike, "scaleX", 1.2f, 1);
        duration = 133;
        scaleX.setDuration(duration);
        scaleX.setInterpolator(interpolator);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mAnimImageLike, "scaleY", 1.2f, 1);
        scaleY.setDuration(duration);
        scaleY.setInterpolator(interpolator);
        ObjectAnimator alpha = ObjectAnimator.ofFloat(mAnimImageLike, "alpha", 0, 1);
        alpha.setDuration(duration);
        alpha.setInterpolator(interpolator);




        // These hide animators have no duration set, so they use the default animator duration.
        // Only the upward move below runs for 666 ms.
        final AccelerateInterpolator interpolator2 = new AccelerateInterpolator();
        ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(mAnimImageLike, "scaleX", 1, 1.8f);
        scaleX2.setInterpolator(interpolator2);
        ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(mAnimImageLike, "scaleY", 1, 1.8f);
        scaleY2.setInterpolator(interpolator2);
        ObjectAnimator alpha2 = ObjectAnimator.ofFloat(mAnimImageLike, "alpha", 1, 0);
        alpha2.setInterpolator(interpolator);
        ObjectAnimator rotate3 = ObjectAnimator.ofFloat(mAnimImageLike, "rotation", rotate, 0);
        rotate3.setInterpolator(interpolator2);

        duration = 666;
        // Rises by a fifth of the screen height, so a 1920-pixel screen gives -384.
        ObjectAnimator translationAnim = ObjectAnimator.ofFloat(mAnimImageLike, "translationY", 0, (-1 * screenHeight / 5));
        translationAnim.setDuration(duration);


        showSet.play(translationBounce).with(scaleX).with(scaleY).with(alpha).with(rotate2);
        // The hide phase waits 330 ms after it is started before running.
        hideSet.play(translationAnim).with(scaleX2).with(scaleY2).with(alpha2).with(rotate3).after(330);



        showSet.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animator) {
                mAnimImageLike.setVisibility(VISIBLE);
                mAnimImageLike.setAlpha(0f);
            }

            public void onAnimationCancel(Animator animator) {
            }

            // Listeners are removed before end is called, so ending the set cannot call this
            // listener again before the hide set starts.
            public void onAnimationEnd(Animator animator) {
                if (showSet != null) {
                    showSet.removeAllListeners();
                    showSet.end();
                    showSet.cancel();
                }

                hideSet.start();
            }
        });
        showSet.start();
    }

    /**
     * Flips liked and adjusts like_count, never going below 0, then sends the change through the
     * presenter. It posts VideoItem 101 with this same record, and this view receives that event
     * too and refreshes the like display in onBusEvent. For example, a count of 5 becomes 6 on
     * like and back to 5 on unlike.
     */
    private void toggleLike() {
        if (data != null) {
            long likeCount = data.getLongOrZero("like_count");
            if (data.getLongOrZero("liked") == 0) {
                data.put("liked", 1L);
                likeCount++;
                getPresenter().sendLike(data, true);
                // The follow tip can appear only on a like, never on an unlike.
                showFollowTipIfNeeded();
            } else {
                data.put("liked", 0L);
                likeCount = likeCount > 0 ? likeCount - 1 : likeCount;
                getPresenter().sendLike(data, false);
            }
            data.put("like_count", likeCount);
            VideoItem eventData = new VideoItem(101, data);
            EventBus.getDefault().post(eventData);
        }
    }

    /**
     * Shows the follow tip at most once, because the preference is cleared before anything is
     * shown. The tip hides itself when its animation ends, and the follow button starts bouncing
     * 500 ms later.
     */
    private void showFollowTipIfNeeded() {
        if (mBtnFollow.getVisibility() != View.VISIBLE) {
            Tools.logWarn(TAG, "no need to show follow tip mBtnFollow is Invisible");
            return;
        }
        if (!JoyoApp.getPreferences().getBoolean("show_follow_tip", true)) {
            Tools.logWarn(TAG, "no need to show follow tip");
            return;
        }
        Tools.logWarn(TAG, "showFollowTipIfNeeds() called");
        JoyoApp.getPreferences().putBoolean("show_follow_tip", false);
        mFollowTip.setVisibility(VISIBLE);
        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.follow_tip_text);
        mFollowTip.startAnimation(anim);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mFollowTip.setVisibility(GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        //延迟执行followBtn动画
        postDelayed(bounceFollowRunnable, 500);
    }

    /**
     * Kept as a field so hideFollowTips can remove it from the queue.
     */
    private Runnable bounceFollowRunnable = new Runnable() {
        @Override
        public void run() {
            bounceFollowButton();
        }
    };

    /**
     * Cancels the bounce chain and every follow-tip animation. It runs before the follow animation
     * and on detach, so no runnable stays queued for a detached view.
     */
    private void hideFollowTips() {
        removeCallbacks(bounceFollowRunnable);
        mFollowTip.clearAnimation();
        mFollowTip.setVisibility(GONE);
        mBtnFollow.clearAnimation();
        findViewById(R.id.btn_follow_for_ani).clearAnimation();
        findViewById(R.id.btn_follow_sure).clearAnimation();
        findViewById(R.id.btn_follow_sure).setVisibility(GONE);
    }

    /**
     * Counts bounces in the current chain; the chain stops after the third and the count is reset
     * to 0.
     */
    private int bounceCount = 0;

    /**
     * Scales the follow button up to 1.1 and back, 250 ms each way, while the helper view plays
     * its own animation. When that animation ends, the next bounce is queued 400 ms later until
     * three have run.
     */
    private void bounceFollowButton() {
        ScaleAnimation anim = new ScaleAnimation(
                1.0f,
                1.1f,
                1.0f,
                1.1f,
                Animation.RELATIVE_TO_SELF,
                .5f,
                Animation.RELATIVE_TO_SELF,
                .5f);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(1);
        anim.setDuration(250);
        mBtnFollow.startAnimation(anim);

        final ImageView view = (ImageView) findViewById(R.id.btn_follow_for_ani);
        Animation anim2 = AnimationUtils.loadAnimation(getContext(), R.anim.follow_tip_bottom_follow_btn);
        view.startAnimation(anim2);

        bounceCount++;

        anim2.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (bounceCount >= 3) {
                    bounceCount = 0;
                } else {
                    postDelayed(bounceFollowRunnable, 400);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    @OnClick({R.id.btn_comment, R.id.image_comment})
    public void onComment() {
        Tools.logWarn(TAG, "onComment");

        if (data != null) {
            long nowTime = System.currentTimeMillis();
            if ((nowTime - lastClickTime) < 500) {
                return;
            } else {
                lastClickTime = nowTime;
            }
            try {
                EventReporter.getInstance().reportCommentVideo(
                        AppConstants.getSourceTag(getReportType(type)),
                        getVideoId(),
                        getAuthorId(),
                        getVideoIndex(),
                        getTagName(),
                        getMusicId());
                popupShowing = true;
                CommentPopWindow popupWindow = new CommentPopWindow(getContext(), data);
                popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        Tools.logWarn(TAG, "onDismiss");
                        popupShowing = false;
                    }
                });
                popupWindow.setDataChangeListener(new CommentPopWindow.DataChangeListener() {
                    @Override
                    public void onDataChanged() {
                        Tools.logWarn(TAG, "onWindowOpened");
                        popupShowing = false;
                        pausePlayback();
                    }
                });

                popupWindow.setCommentSentListener(new CommentPopWindow.CommentSentListener() {
                    @Override
                    public void onCommentSent() {
                        EventReporter.getInstance().reportPostCommentVideo(
                                AppConstants.getSourceTag(getReportType(type)),
                                getVideoId(),
                                getAuthorId(),
                                getVideoIndex(),
                                getTagName(),
                                getMusicId());
                    }
                });

                // The popup is anchored to the player view, at the bottom and centred
                // horizontally.
                popupWindow.showAtLocation(mPlayerView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(VideoItem event) {
        Tools.logWarn("EVT", "Video " + this + " onBusEvent type=" + event.type + " data=" + event.data.toString());

        switch (event.type) {
            case 101:
                if (event.data.getLongOrZero("video_id") == data.getLongOrZero("video_id")) {
                    // After this, the view holds the very object carried by the event.
                    data = event.data;
                }
                refreshLikeState();
                break;

            case 102:
                if (event.data.getLongOrZero("video_id") == data.getLongOrZero("video_id")) {
                    data = event.data;
                }
                refreshCommentCount();
                break;

            case 103:
                // Type 103 carries the author under a nested "profile" object, while type 105
                // carries user_id at the top level.
                if (event.data.getJsonObject("profile").getLongOrZero("user_id") == data.getLongOrZero("user_id")) {
                    data.put("following", event.data.getBoolean("following") ? 1L : 0L);
                }
                refreshFollowState();
                break;

            case 105:
                if (event.data.getLongOrZero("user_id") == data.getLongOrZero("user_id")) {
                    data.put("following", event.data.getBoolean("following") ? 1L : 0L);
                }

                refreshFollowState();

                break;
        }

        MusicItem evtData = new MusicItem(104, data);
        EventBus.getDefault().post(evtData);

        FeedItem evtData2 = new FeedItem(104, data);
        EventBus.getDefault().post(evtData2);
    }

    @OnClick(R.id.btn_share)
    void onShare() {
        if (data != null) {
            long nowTime = System.currentTimeMillis();
            if ((nowTime - lastClickTime) < 500) {
                return;
            } else {
                lastClickTime = nowTime;
            }

            popupShowing = true;
            EventReporter.getInstance().reportShareVideoInPlay(AppConstants.getSourceTag(getReportType(type)), getVideoId(), getAuthorId(), getTagName());
            SharePopWindow menuWindow = new SharePopWindow(getContext(), data);
            menuWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    Tools.logWarn(TAG, "onDismiss");
                    setBackgroundAlpha(1.0f);
                    popupShowing = false;
                }
            });
            menuWindow.showAtLocation(mPlayerView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            setBackgroundAlpha(0.4f);
        }
    }

    /**
     * Sets the alpha of the host window. The cast sits outside the try, so a context that is not
     * an Activity throws to the caller.
     */
    public void setBackgroundAlpha(float f) {

        Activity activity = (Activity) getContext();
        try {
            WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
            lp.alpha = f;
            activity.getWindow().setAttributes(lp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.tips)
    void onClickTips() {
        if (mTipBox != null) {
            mTipBox.setVisibility(View.GONE);
        }
        JoyoApp.getPreferences().putBoolean("home_tip_shown", true);
    }

    @OnTouch(R.id.tips)
    boolean onTouchTips(MotionEvent ev) {
        // The box is hidden only on the down event, but the preference is written for every touch
        // event. Returning false lets the click handler still run.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (mTipBox != null) {
                mTipBox.setVisibility(View.GONE);
            }
        }
        JoyoApp.getPreferences().putBoolean("home_tip_shown", true);
        return false;
    }

    @Override
    public void invoke() {
        resumePlayback();
        ready = false;
    }


}

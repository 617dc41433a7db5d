/*
 * Plays one video source at a time through a VideoManager it may share with other listeners. setUp
 * picks the URL, routing remote files through the local HTTP caching proxy. start and prepareVideo
 * make this view the manager's listener and hand over the source, and the PlayerListener callbacks
 * then move currentState through preparing, prepared, playing, buffering, paused, completed or
 * error. Playback begins in doPlay once the state is PREPARED and a surface is ready, and only the
 * view that is currently the manager's listener releases the player. Along the way it tracks
 * wall-clock played time, stalls, loops and QoS stats for reporting.
 */
package sg.zennetra.player;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.g;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import sg.zennetra.AppConstants;
import sg.zennetra.JoyoApp;
import sg.zennetra.event.MusicItem;
import sg.zennetra.util.CacheDirs;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.FileUtils;
import sg.zennetra.util.Tools;

import com.lib.json.JsonObject;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoPlayerView extends BaseRenderView implements PlayerListener {

    private final static String TAG = "VideoPlayerView";

    // state
    public static final int CURRENT_STATE_NORMAL = 0;
    public static final int CURRENT_STATE_PREPAREING = 1;
    public static final int CURRENT_STATE_PLAYING = 2;
    public static final int CURRENT_STATE_PLAYING_BUFFERING_START = 3;
    
    public static final int CURRENT_STATE_PAUSE = 5;
    public static final int CURRENT_STATE_AUTO_COMPLETE = 6;
    public static final int CURRENT_STATE_ERROR = 7;
    public static final int CURRENT_STATE_PREPARED = 8;
    
    /**
     * -1 until the first setUp; pauseVideo and setUp assign it directly, while other paths go
     * through setStateAndUi so each state's side effects run.
     */
    protected int currentState = -1;
    protected Context context;
    protected File cacheFile;              //缓存文件
    protected long videoId;
    protected String sourceUrl;
    protected String playUrl;
    protected PlayerCallback videoCallback;//所有自定义的回调
    
    protected int bufferPoint;
    protected int screenWidth;
    protected int screenHeight;
    protected AudioManager audioManager;
    protected int backupState = -1;
    /**
     * Position in ms that doPlay seeks to right after starting; only values above 0 seek, and it
     * is cleared to 0 once used.
     */
    protected long seekOnStart = -1;
    /**
     * Handed to the manager's setSeekPosition on every prepare.
     */
    protected int playPosition = -22;
    /**
     * setUp refuses a new source while this view owns the manager and this is under 2000 ms old;
     * it is reset to 0 on release and completion.
     */
    protected long lastStartTime = 0;
    
    protected long pauseTime;
    protected long pausePosition;
    protected long setUpTime = 0;
    protected long duration;

    protected long bufferDurationMs = 0;
    protected long startTime = 0;
    protected long stopTime = 0;
    /**
     * Played-time accounting: playStartTime marks where counting began (0 means not counting) and
     * each stop adds stop minus start to playedDuration, e.g. start 10000 and pause 13500 add
     * 3500.
     */
    protected long playStartTime = 0;
    protected long playedDuration = 0;

    protected int playCount = 0;
    private com.kwai.player.qos.PlayerStats qosInfo;
    protected boolean renderingStarted = false;
    private int stalledCount;       //卡顿次数
    /**
     * True when playUrl is a file rather than a stream; selects what deleteCacheFile removes and
     * whether doPlay registers a cache listener.
     */
    protected boolean isLocalSource = false;

    /**
     * One-shot retry switch read by onError.
     */
    protected boolean retryOnError = false;

    protected Map<String, String> headers = new HashMap<>();

    public VideoPlayerView(Context context) {
        super(context);
        init(context);
    }

    public VideoPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoPlayerView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        this.context = context;
        screenWidth = AppConstants.getScreenWidth(context);
        screenHeight = AppConstants.getScreenHeight(context);
        audioManager = (AudioManager) JoyoApp.getInstance().getSystemService(Context.AUDIO_SERVICE);
        videoId = -1;
        Tools.logWarn(TAG, toString() + "  init...");
    }

    /**
     * Closes the played-time interval before the view goes, then stops the proxy reporting cache
     * progress for this source to the manager; every step shares one try, so a failure skips the
     * rest.
     */
    @Override
    public void onDetachedFromWindow() {
        Tools.logWarn(TAG, "onDetachedFromWindow " + this + " " + videoId);
        try {
            updatePlayedTime();
            super.onDetachedFromWindow();

            HttpProxyCacheServer cache = JoyoApp.getProxyCache();
            Tools.logWarn(TAG, "!!!! unregisterCacheListener manager=" + videoManager + " url=" + sourceUrl);
            cache.unregisterCacheListener(videoManager, sourceUrl);

            g c = cache.d(sourceUrl);
            if (c != null) c.a(1);
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }

    /**
     * If preparation finished before the texture existed, playback starts here; in any other state
     * nothing more happens.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        super.onSurfaceTextureAvailable(surface, width, height);
        Tools.logWarn(TAG, "onSurfaceTextureAvailable...mCurrentState=" + currentState);
        Tools.logWarn(TAG, "onSurfaceTextureAvailable... video=" + videoId);
        if (currentState == CURRENT_STATE_PREPARED) {
            // 未释放surface ,可以播放
            doPlay();
        }
    }

    /**
     * Returning true tells the framework the SurfaceTexture may be released and nothing more will
     * be drawn into it.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Tools.logWarn(TAG, "onSurfaceTextureDestroyed " + this);
        Tools.logWarn(TAG, "onSurfaceTextureDestroyed video=" + videoId);
        super.onSurfaceTextureDestroyed(surface);
        return true;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Tools.logWarn(TAG, "onAttachedToWindow " + this);
    }

    public void start(){
        Tools.logWarn(TAG, "start " + this + " id=" + videoId);
        Tools.logWarn(TAG, "call start to prepare");
        renderingStarted = false;
        prepareVideo();
        Tools.logWarn("JOYO_PLAY", "prepare video_id[" + videoId + "] url[" + sourceUrl + "] start_time=" + startTime);
        stalledCount = 0;
    }

    /**
     * Takes over the manager: the previous listener, possibly this view, gets onCompletion while
     * it is still the listener, so it releases the player and drops focus; only afterwards does
     * this view become the listener.
     */
    protected void prepareVideo() {
        if (videoManager.getListener() != null) {
            videoManager.getListener().onCompletion();
        }
        videoManager.setListener(this);
        videoManager.setSeekPosition(playPosition);
        if (AppConstants.texturePlayer) {
            addTextureView(sourceUrl);
        } else {
            addSurfaceView(sourceUrl);
        }
        // Focus and keep-screen-on are given up again in onCompletion and onAutoCompletion; the
        // window cast below requires the context to be an Activity.
        audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        backupState = -1;
        Tools.logWarn("CACHE", "manager " + videoManager + " prepare url=" + playUrl);
        videoManager.setDataSource(playUrl, headers);

        Tools.logWarn(TAG, "CURRENT_STATE_PREPAREING");
        setStateAndUi(CURRENT_STATE_PREPAREING);
    }

    /**
     * Records the state and runs its side effects: PAUSE pauses the player, NORMAL and ERROR
     * release the manager only if this view owns it, and NORMAL also drops audio focus; other
     * states only log.
     */
    protected void setStateAndUi(int state) {
        Tools.logWarn(TAG, "setStateAndUi");
        currentState = state;
        switch (currentState) {
            case CURRENT_STATE_PREPAREING:
                Tools.logWarn(TAG, "CURRENT_STATE_PREPAREING");
                break;
            case CURRENT_STATE_PREPARED:
                Tools.logWarn(TAG, "CURRENT_STATE_PREPARED");
                break;
            case CURRENT_STATE_PLAYING:
                Tools.logWarn(TAG, "CURRENT_STATE_PLAYING");
                break;
            case CURRENT_STATE_PAUSE:
                Tools.logWarn(TAG, "CURRENT_STATE_PAUSE");
                if (videoManager.getPlayer() != null) {
                    videoManager.getPlayer().pause();
                }
                break;
            case CURRENT_STATE_NORMAL:
                Tools.logWarn(TAG, "CURRENT_STATE_NORMAL");
                // Keeps a view that has lost the manager from releasing a player another view now
                // uses.
                if (isCurrentPlayer()) {
                    videoManager.release();
                    bufferPoint = 0;
                    lastStartTime = 0;
                }
                if (audioManager != null) {
                    audioManager.abandonAudioFocus(audioFocusListener);
                }
                break;
            case CURRENT_STATE_ERROR:
                Tools.logWarn(TAG, "CURRENT_STATE_ERROR");
                if (isCurrentPlayer()) {
                    videoManager.release();
                }
                break;
            case CURRENT_STATE_AUTO_COMPLETE:
                Tools.logWarn(TAG, "CURRENT_STATE_AUTO_COMPLETE");
                break;

        }
    }

    
    public boolean setUp(String url, long videoId) {
        return this.setUp(url, videoId, null);
    }

    /**
     * Returns true when the id is unchanged or the source was set up, false when this view still
     * owns the manager and started under 2 s ago; duration and setUpTime are reset even for a
     * repeated id.
     */
    public boolean setUp(String url, long videoId, Map<String, String> headerMap) {
        Tools.logWarn("CACHE", "player setUp url=" + url + " video id=" + videoId);
        this.duration = -1;

        this.setUpTime = System.currentTimeMillis();
        if (surfaceView != null) {
            surfaceView.setVisibility(View.GONE);
        }
        if (videoId == this.videoId) {
            return true;
        }
        this.videoId = videoId;

        this.headers.clear();
        if (null != headerMap) {
            this.headers.putAll(headerMap);
        }
        sourceUrl = url;

        //时间太短则返回
        if (isCurrentPlayer() && (System.currentTimeMillis() - lastStartTime) < 2000) {
            // At this point the new id, headers and sourceUrl are already stored, while playUrl
            // and the state keep their old values.
            return false;
        }
        this.currentState = CURRENT_STATE_NORMAL;
        // Remote non-HLS URLs not already on the loopback proxy are rewritten through the cache
        // proxy, e.g. an http address ending in .mp4 but not one containing .m3u8; a returned
        // address not starting with http counts as local.
        if (AppConstants.proxyCacheEnabled && url.startsWith("http") && !url.contains("127.0.0.1") && !url.contains(".m3u8")) {
            HttpProxyCacheServer cache = JoyoApp.getProxyCache();
            url = cache.getProxyUrl(url, true);
            Tools.logWarn(TAG, "proxy url = " + url);
            isLocalSource = !url.startsWith("http");
        } else if (url.startsWith("http") || url.startsWith("rtmp") || url.startsWith("rtsp") || url.contains(".m3u8")) {
            isLocalSource = false;
        } else {
            isLocalSource = true;
        }
        this.playUrl = url;
        Tools.logWarn(TAG, "play url: " + this.playUrl);
        // Releases the player only if this view is the manager's listener, and drops audio focus.
        setStateAndUi(CURRENT_STATE_NORMAL);

        return true;
    }

    /**
     * Sets PAUSE directly, not through setStateAndUi, so the player is paused once; the state is
     * set even with no player, which makes onPrepared keep it paused until resumeVideo.
     */
    public void pauseVideo() {
        try {
            Tools.logWarn(TAG, "onVideoPause " + this);
            currentState = CURRENT_STATE_PAUSE;
            if (videoManager.getPlayer() != null) {
                Tools.logWarn(TAG, "CURRENT_STATE_PAUSE");
                pauseTime = System.currentTimeMillis();
                pausePosition = videoManager.getPlayer().getCurrentPosition();
                Tools.logWarn(TAG, "CURRENT_STATE_PAUSE pos=" + pausePosition);
                videoManager.getPlayer().pause();

                stopTime = System.currentTimeMillis();
                // playStartTime 0 means the interval was already counted, so a second pause adds
                // nothing.
                if (playStartTime > 0L) {
                    playedDuration += (stopTime - playStartTime);
                }
                playStartTime = 0;
                Tools.logWarn("YYY", "start=" + playStartTime + " stop=" + stopTime + " played=" + playedDuration);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a paused view with a player resumes; counting restarts at the resume time, so the
     * paused gap is not added.
     */
    public void resumeVideo() {
        Tools.logWarn(TAG, "onVideoResume " + currentState + " " + this);
        try {
            pauseTime = 0;
            if (currentState == CURRENT_STATE_PAUSE) {
                Tools.logWarn(TAG, "onVideoResume CURRENT_STATE_PAUSE " + pausePosition);
                if (videoManager.getPlayer() != null) {
                    Tools.logWarn(TAG, "CURRENT_STATE_PLAYING");
                    setStateAndUi(CURRENT_STATE_PLAYING);
                    videoManager.getPlayer().start();
                    playStartTime = System.currentTimeMillis();
                    stopTime = playStartTime;
                    Tools.logWarn("YYY", "start=" + playStartTime + " stop=" + stopTime + " played=" + playedDuration);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the player at the current position: release now, then after 500 ms prepare again
     * with it as seekOnStart. The position is 0 outside PLAYING and PAUSE, e.g. while buffering,
     * and doPlay skips a seek of 0, so such a rebuild starts from the beginning.
     */
    protected void reconnectOnNetChange() {
        final long currentPosition = getCurrentPositionWhenPlaying();
        Tools.logWarn(TAG, "******* Net State Changed. renew player to connect *******" + currentPosition);
        videoManager.release();
        this.postDelayed(new Runnable() {
            @Override
            public void run() {
                setSeekOnStart(currentPosition);
                prepareVideo();
            }
        }, 500);
    }

    public long getVideoId() {
        return videoId;
    }

    protected void handleCacheError() {
        deleteCacheFile();
        Tools.logWarn(TAG, "Link Or mCache Error, Please Try Again" + playUrl);
        playUrl = sourceUrl;
    }

    /**
     * A pause during preparation keeps PAUSE, so playback waits for resumeVideo; otherwise
     * PREPARED lets doPlay start it, and onStarted goes out only if this view still owns the
     * manager.
     */
    @Override
    public void onPrepared() {
        Tools.logWarn(TAG, "onPrepared " + currentState + " 1");
        if (videoManager.getPlayer() != null) {
            duration = videoManager.getPlayer().getDuration();
        }
        if (currentState != CURRENT_STATE_PAUSE) {
            setStateAndUi(CURRENT_STATE_PREPARED);
            if (videoCallback != null && isCurrentPlayer()) {
                Tools.logWarn(TAG, "onPrepared");
                videoCallback.onStarted(this.sourceUrl);
            }
        }
    }

    /**
     * Caches the player's stream QoS stats for getQosInfo; a failure keeps the previous stats.
     */
    void updateQosInfo() {
        Tools.logWarn("QOS", "setQosInfo " + videoId);

        if (videoManager.getPlayer() == null) return;
        try {
            qosInfo = videoManager.getPlayer().getStreamQosInfo();
            Tools.logWarn("QOS", "setQosInfo : " + Tools.playerStatsToJson(qosInfo));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the interval but keeps counting, because playStartTime becomes stopTime: calls at
     * 10000 and 12000 add 2000 on the second, not the span since the first start.
     */
    public void updatePlayedTime() {
        Tools.logWarn(TAG, "stop " + this + " " + videoId);
        stopTime = System.currentTimeMillis();
        if (playStartTime > 0L) {
            playedDuration += (stopTime - playStartTime);
        }
        playStartTime = stopTime;
        Tools.logWarn("YYY", "start=" + playStartTime + " stop=" + stopTime + " played=" + playedDuration);
    }

    /**
     * 播放在这里开始
     */
    public synchronized void doPlay() {
        // Starts playback when conditions allow, checked in order: with no ready surface and the
        // skip flag set, a skip event is posted and reported; with the screen off the view pauses,
        // so resumeVideo can start it later; otherwise only PREPARED starts the player, and other
        // states do nothing. Exceptions are swallowed.
        Tools.logWarn(TAG, "doPlay " + currentState + " 1");
        try {
            Tools.logWarn(TAG, " isSurfaceInited " + isSurfaceReady());

            if (surface != null) {
                Tools.logWarn(TAG, "surface isValid" + surface.isValid());
            }
            if (textureView != null) {
                Tools.logWarn(TAG, "texture isAvailable " + textureView.isAvailable());
                Tools.logWarn(TAG, "texture attached " + textureView.isAttachedToWindow());
                Tools.logWarn(TAG, "texture shown " + textureView.isShown());
                Tools.logWarn(TAG, "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            }
            if (surfaceView != null) {
                // setUp hid the SurfaceView; it is shown again whichever branch follows.
                surfaceView.setVisibility(View.VISIBLE);
            }
            if (!isSurfaceReady() && AppConstants.skipWithoutSurface) {
                // send skip event
                MusicItem skip = new MusicItem(203, new JsonObject());
                EventBus.getDefault().post(skip);

                EventReporter.getInstance().reportError("skip_video", "skip video=" + videoId);
                Tools.logWarn(TAG, "send TYPE_VIDEO_SKIP");

            } else if (!Tools.isScreenOn(context)) {
                Tools.logWarn(TAG, "screen off !!!");
                // 屏幕关闭时暂停
                pauseVideo();

            } else if (currentState == CURRENT_STATE_PREPARED) {

                // Only streamed sources register the manager for proxy cache updates;
                // onDetachedFromWindow unregisters it.
                if (!isLocalSource && videoManager != null) {
                    Tools.logWarn("CACHE", "!!!! registerCacheListener manager=" + videoManager + " url=" + sourceUrl);
                    HttpProxyCacheServer cache = JoyoApp.getProxyCache();
                    cache.registerCacheListener(videoManager, sourceUrl);
                }
                if (videoManager.getPlayer() != null) {
                    Tools.logWarn(TAG, "start from zero");
                    videoManager.getPlayer().start();
                    playStartTime = System.currentTimeMillis();
                    stopTime = playStartTime;
                    // A fresh start resets playedDuration, dropping time from any earlier run of
                    // this view.
                    playedDuration = 0;
                    Tools.logWarn("YYY", "start=" + playStartTime + " stop=" + stopTime + " played=" + playedDuration);
                    Tools.logWarn("JOYO_PLAY", "play video_id[" + videoId + "] url[" + sourceUrl + "] start_time=" + playStartTime + " time to play=" + (playStartTime - startTime));
                }
                Tools.logWarn(TAG, "CURRENT_STATE_PLAYING");
                setStateAndUi(CURRENT_STATE_PLAYING);
                // Seeks after starting, e.g. a reconnect saved at 42000 ms resumes there; 0 and
                // the initial -1 mean no seek, and clearing it keeps a later doPlay from repeating
                // the seek.
                if (videoManager.getPlayer() != null && seekOnStart > 0) {
                    videoManager.getPlayer().seekTo(seekOnStart);
                    seekOnStart = 0;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends playback without releasing the player: records AUTO_COMPLETE, removes the child render
     * views and drops focus and keep-screen-on; no callback method is invoked.
     */
    @Override
    public void onAutoCompletion() {
        Tools.logWarn(TAG, "onAutoCompletion");
        setStateAndUi(CURRENT_STATE_AUTO_COMPLETE);
        lastStartTime = 0;
        if (getChildCount() > 0) {
            removeAllViews();
        }
        audioManager.abandonAudioFocus(audioFocusListener);
        ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (videoCallback != null && isCurrentPlayer()) {
            Tools.logWarn(TAG, "onAutoComplete");
        }
    }

    /**
     * Also invoked by prepareVideo and releaseAllVideos on the manager's listener; releases the
     * player if this view still owns it, zeroes the manager's video size, drops focus and
     * keep-screen-on, and sends onReady to the callback.
     */
    @Override
    public void onCompletion() {
        Tools.logWarn(TAG, "onCompletion");
        setStateAndUi(CURRENT_STATE_NORMAL);
        lastStartTime = 0;

        videoManager.setVideoHeight(0);
        videoManager.setVideoWidth(0);

        audioManager.abandonAudioFocus(audioFocusListener);
        Tools.logWarn(TAG, "abandonAudioFocus");
        ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (videoCallback != null && isCurrentPlayer()) {
            videoCallback.onReady();
        }
    }

    /**
     * Only a 100% report counts: the gap since setUp is stored and each later 100% report
     * overwrites it. E.g. setUp at 50000 and 100% at 52750 give 2750 ms, which getBufferDuration
     * truncates to 2.
     */
    @Override
    public void onBufferingUpdate(int percent) {
        Tools.logWarn("BUFFER", "onBufferingUpdate " + percent);
        if (percent == 100) {
            bufferDurationMs = System.currentTimeMillis() - setUpTime;
        }
    }

    /**
     * Sends onReady to any callback, whether or not this view owns the manager.
     */
    @Override
    public void onSeekComplete() {
        Tools.logWarn(TAG, "onSeekComplete");
        Tools.logWarn("QOS", "onSeekComplete");
        updateQosInfo();

        if (videoCallback != null) {
            videoCallback.onReady();
        }
    }

    /**
     * With retryOnError set, the flag is cleared first, so a second error takes the normal path,
     * the player is rebuilt at the current position and onFailed is reported. Codes 38 and -38
     * change nothing. Any other error enters ERROR, releasing an owned player, deletes the cache
     * file, falls back to sourceUrl and reports onFailed.
     */
    @Override
    public void onError(int what, int extra) {
        Tools.logWarn(TAG, "onError what=" + what + " extra=" + extra);
        if (retryOnError) {
            retryOnError = false;
            reconnectOnNetChange();
            if (videoCallback != null) {
                videoCallback.onFailed(sourceUrl);
            }
            return;
        } else if (what == 38 || what == -38) {
            //Error (38,0) is not an error; ignore it.
        } else {
            Tools.logWarn(TAG, "CURRENT_STATE_ERROR");
            setStateAndUi(CURRENT_STATE_ERROR);
            handleCacheError();
            if (videoCallback != null) {
                videoCallback.onFailed(sourceUrl);
            }
        }
    }

    /**
     * Refreshes QoS on every info event, then handles loop ends, the first frame and buffering;
     * buffering start and end bracket a stall for both the state and played time.
     */
    @Override
    public void onInfo(int what, int extra) {
        Tools.logWarn("BUFFER", "onInfo what=" + what + " extra=" + extra);
        try {
            Tools.logWarn("QOS", "onInfo");
            updateQosInfo();
            // Code 704 increments playCount, which getTotalDuration multiplies by the duration.
            if (what == 704) {
                Tools.logWarn("LOOP", "IMediaPlayer.MEDIA_INFO_PLAY_TO_END)");
                ++playCount;
            } else if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                Tools.logWarn(TAG, "MEDIA_INFO_VIDEO_RENDERING_START");
                // From the first rendered frame on, buffering counts as a stall in the state and
                // in stalledCount.
                renderingStarted = true;
                if (videoCallback != null) {
                    videoCallback.onTimeout();
                }
            } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
                Tools.logWarn(TAG, "MEDIA_INFO_BUFFERING_START");
                // The stall closes the played interval; buffering end later restarts counting, so
                // stall time is not added.
                stopTime = System.currentTimeMillis();
                if (playStartTime > 0L) {
                    playedDuration += (stopTime - playStartTime);
                }
                Tools.logWarn("YYY", "start=" + playStartTime + " stop=" + stopTime + " played=" + playedDuration);
                // Saved even when no stall is shown, e.g. while PREPAREING; buffering end then
                // just discards it.
                backupState = currentState;
                // E.g. PLAYING (2) becomes PLAYING_BUFFERING_START (3) and stalledCount rises by
                // one; before the first frame, while preparing, or in NORMAL or -1 the state
                // stays.
                if (renderingStarted && currentState != CURRENT_STATE_PREPAREING && currentState > 0) {
                    Tools.logWarn(TAG, "CURRENT_STATE_PLAYING_BUFFERING_START");
                    setStateAndUi(CURRENT_STATE_PLAYING_BUFFERING_START);
                    stalledCount++;
                }
            } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
                playStartTime = System.currentTimeMillis();
                stopTime = playStartTime;
                Tools.logWarn("YYY", "start=" + playStartTime + " stop=" + stopTime + " played=" + playedDuration);
                // Set before the check below, so restoring depends only on the state.
                renderingStarted = true;
                Tools.logWarn(TAG, "MEDIA_INFO_BUFFERING_END");
                if (backupState != -1) {
                    // E.g. a saved 2 with state 3 returns to PLAYING; if the state has become
                    // NORMAL or PREPAREING it stays, and the saved value is dropped either way.
                    if (renderingStarted && currentState != CURRENT_STATE_PREPAREING && currentState > 0) {
                        Tools.logWarn(TAG, "mBackUpPlayingBufferState");
                        setStateAndUi(backupState);
                    }
                    backupState = -1;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Lays out again once both video dimensions are non-zero; the texture view takes precedence
     * when both exist.
     */
    @Override
    public void onVideoSizeChanged() {
        int videoWidth = videoManager.getVideoWidth();
        int videoHeight = videoManager.getVideoHeight();
        if (videoWidth != 0 && videoHeight != 0) {
            if (textureView != null) {
                textureView.requestLayout();
            } else if (surfaceView != null) {
                surfaceView.requestLayout();
            }
        }
    }

    public void deleteCacheFile() {
        if (isLocalSource) {
            //如果是本地文件报错的话，缓存失败.
            Tools.logWarn(TAG, " mCacheFile Local Error " + playUrl);
            FileUtils.deleteRecursively(playUrl.replace("file://", ""));
            playUrl = sourceUrl;
        } else if (playUrl.contains("127.0.0.1")) {
            // file name
            com.danikula.videocache.file.Md5FileNameGenerator fileNameGenerator = new com.danikula.videocache.file.Md5FileNameGenerator();
            String name = fileNameGenerator.generate(sourceUrl);
            if (null != cacheFile) {
                FileUtils.deleteRecursively(cacheFile.getAbsolutePath() + File.separator + name + ".download");
            } else {
                File cacheD = CacheDirs.getCacheDirectory(JoyoApp.getInstance());
                FileUtils.deleteRecursively(cacheD.getAbsolutePath() + File.separator + name + ".download");
            }
        }
    }

    /**
     * 播放中的时间
     */
    public int getCurrentPositionWhenPlaying() {
        // Returns 0 in every state but PLAYING and PAUSE, buffering included, and when the player
        // throws IllegalStateException; other exceptions, such as from a null player, reach the
        // caller.
        int position = 0;
        if (currentState == CURRENT_STATE_PLAYING ||
                currentState == CURRENT_STATE_PAUSE) {
            try {
                position = (int) videoManager.getPlayer().getCurrentPosition();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                return position;
            }
        }
        return position;
    }

    /**
     * 视频时长
     */
    public long getDuration() {
        // setUp resets duration to -1 and onPrepared fills it; a still-negative value is fetched
        // here, and if that throws, -1 is returned and the next call tries again.
        if (duration < 0) {
            try {
                duration = videoManager.getPlayer().getDuration();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return duration;
    }

    /**
     * Lets the current listener wind down through onCompletion before releasing the manager,
     * whoever owns it.
     */
    public void releaseAllVideos() {
        Tools.logWarn(TAG, "releaseAllVideos");
        if (videoManager.getListener() != null) {
            videoManager.getListener().onCompletion();
        }
        videoManager.release();
    }

    /**
     * True only when this exact view is the manager's listener; guards releases and callbacks.
     */
    protected boolean isCurrentPlayer() {
        return (videoManager.getListener() != null && videoManager.getListener() == this);
    }

    public int getCurrentState() {
        return currentState;
    }

    public int getPlayCount() {
        return playCount;
    }

    /**
     * Position plus playCount full durations, e.g. position 5000 after two loops of 30000 gives
     * 65000; if reading the position throws, as with no player, 0 is used.
     */
    public long getTotalDuration() {
        IjkMediaPlayer player = videoManager.getPlayer();
        long pos = 0;
        try {
            pos = player.getCurrentPosition();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pos + playCount * getDuration();
    }

    public String getPlayUrl() {
        return this.playUrl;
    }

    public int getBufferDuration() {
        return (int) (bufferDurationMs / 1000);
    }

    public int getStalledCount() {
        return  stalledCount;
    }

    public int getPlayPosition() {
        return playPosition;
    }
    
    public com.kwai.player.qos.PlayerStats getQosInfo() {
        return qosInfo;
    }

    public IjkMediaPlayer getMediaPlayer() {
        return videoManager.getPlayer();
    }

    public void setPlayPosition(int playPositon) {
        this.playPosition = playPositon;
    }

    public long getSeekOnStart() {
        return seekOnStart;
    }

    public void setSeekOnStart(long progress) {
        this.seekOnStart = progress;
    }

    public int getBuffterPoint() {
        return bufferPoint;
    }

    public void setVideoAllCallBack(PlayerCallback videoCallback) {
        this.videoCallback = videoCallback;
    }

    public boolean isRenderingStarted() { 
        return renderingStarted;
    }

    public boolean hasTextureView() {
        return textureView != null;
    }

    /**
     * Handles focus requested in prepareVideo: permanent loss posts releaseAllVideos to the view's
     * queue instead of running it inside the callback, transient loss pauses, and ducking or
     * regaining focus only logs, so nothing resumes on regain.
     */
    protected AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    Tools.logWarn(TAG, "AUDIOFOCUS_GAIN");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Tools.logWarn(TAG, "AUDIOFOCUS_LOSS");
                    post(new Runnable() {
                        @Override
                        public void run() {
                            releaseAllVideos();
                        }
                    });
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Tools.logWarn(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                    pauseVideo();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Tools.logWarn(TAG, "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
            }
        }
    };
}

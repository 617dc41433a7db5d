// Stands in for ijkplayer 0.8.8 (tv.danmaku.ijk.media.player.IjkMediaPlayer) with the fork's calls; it renders nothing.
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.kwai.player.qos.PlayerStats;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

/**
 * A player without a decoder. prepareAsync opens the data source (an http(s) URL, a file:// URI
 * or a path) on a background thread and keeps reading it to its end, as a player buffering would;
 * if the first bytes hold an MP4 header, the duration and video size come from it. The listeners
 * are called on the main thread: onBufferingUpdate as more of the source is read, onPrepared once
 * the source is open (onError(1, -1004) when it cannot be), onInfo(MEDIA_INFO_VIDEO_RENDERING_START)
 * at the first start(), then at the end of the clip onInfo(704) and a restart when looping, else
 * onCompletion. With the option
 * "start-on-prepared" (default 1) playback starts by itself once prepared.
 */
public class IjkMediaPlayer implements IMediaPlayer {
    private static final int MEDIA_INFO_PLAY_TO_END = 704;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private OnPreparedListener mOnPreparedListener;
    private OnCompletionListener mOnCompletionListener;
    private OnBufferingUpdateListener mOnBufferingUpdateListener;
    private OnSeekCompleteListener mOnSeekCompleteListener;
    private OnVideoSizeChangedListener mOnVideoSizeChangedListener;
    private OnErrorListener mOnErrorListener;
    private OnInfoListener mOnInfoListener;
    private OnLogEventListener mOnLogEventListener;
    private boolean mLogEnabled;
    private boolean mStartOnPrepared = true;
    private boolean mLooping;
    private String mDataSource;
    private Map<String, String> mHeaders = Collections.emptyMap();
    private volatile boolean mReleased;
    private boolean mPrepared;
    private boolean mPlaying;
    private boolean mRenderingStarted;
    private long mPositionMs;
    private long mPlayStartedAt;
    private long mDurationMs;
    private long mSourceLength;
    private int mBufferedPercent;
    private int mVideoWidth;
    private int mVideoHeight;
    private long mPrepareStartedAt;
    private final PlayerStats mStats = new PlayerStats();
    private final Runnable mEndOfClip = new Runnable() {
        @Override
        public void run() {
            onEndOfClip();
        }
    };

    /**
     * Private here, unlike ijkplayer, whose IjkMediaPlayer has a public no-argument constructor;
     * only Builder makes one.
     */
    private IjkMediaPlayer() {
    }

    /**
     * The fork's way to create a player.
     */
    public static class Builder {
        public Builder(Context context) {
        }

        public IjkMediaPlayer build() {
            return new IjkMediaPlayer();
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        mOnPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mOnCompletionListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mOnBufferingUpdateListener = listener;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
        mOnSeekCompleteListener = listener;
    }

    public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
        mOnVideoSizeChangedListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mOnErrorListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mOnInfoListener = listener;
    }

    /**
     * The fork's log events: with logging enabled, each step of the player is told as a line.
     */
    public void setOnLogEventListener(OnLogEventListener listener) {
        mOnLogEventListener = listener;
    }

    public void setLogEnabled(boolean enabled) {
        mLogEnabled = enabled;
    }

    /**
     * The fork's cap on buffered media; nothing is buffered here, so it is only logged.
     */
    public void setBufferTimeMax(float seconds) {
        log("setBufferTimeMax " + seconds);
    }

    /**
     * Only "start-on-prepared" has an effect; the rest are logged.
     */
    public void setOption(int category, String name, long value) {
        log("setOption " + category + " " + name + "=" + value);
        // The category is ignored, so the name counts under any category; ijkplayer reads
        // start-on-prepared only as a player-category option.
        if ("start-on-prepared".equals(name)) {
            mStartOnPrepared = value != 0;
        }
    }

    /**
     * Nothing is played aloud, so the stream type is only logged.
     */
    public void setAudioStreamType(int streamType) {
        log("setAudioStreamType " + streamType);
    }

    /**
     * Nothing is drawn, so the surface is only logged.
     */
    public void setSurface(Surface surface) {
        log("setSurface " + surface);
    }

    public void setDataSource(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            throw new IOException("empty data source");
        }
        mDataSource = path;
    }

    /**
     * The headers go with each http(s) request for the source.
     */
    public void setDataSource(String path, Map<String, String> headers) throws IOException {
        setDataSource(path);
        // A null map is stored as given and later iterated for an http(s) source; ijkplayer sets
        // headers only from a non-null map.
        mHeaders = headers;
    }

    public synchronized void setLooping(boolean looping) {
        mLooping = looping;
    }

    public void prepareAsync() {
        final String source = mDataSource;
        final Map<String, String> headers = mHeaders;
        if (source == null) {
            throw new IllegalStateException("no data source");
        }
        mPrepareStartedAt = SystemClock.elapsedRealtime();
        log("prepareAsync " + source);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                readSource(source, headers);
            }
        }, "IjkMediaPlayer");
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void start() {
        if (!mPrepared || mPlaying || mReleased) {
            return;
        }
        log("start at " + mPositionMs);
        mPlaying = true;
        mPlayStartedAt = SystemClock.elapsedRealtime();
        if (!mRenderingStarted) {
            mRenderingStarted = true;
            mStats.firstFrameTime = mStats.firstScreenTimeTotal = mPlayStartedAt - mPrepareStartedAt;
            post(MEDIA_INFO_VIDEO_RENDERING_START);
        }
        scheduleEndOfClip();
    }

    public synchronized void pause() {
        if (mPlaying) {
            mPositionMs = getCurrentPosition();
            mPlaying = false;
            mMainHandler.removeCallbacks(mEndOfClip);
            log("pause at " + mPositionMs);
        }
    }

    public synchronized void seekTo(long msec) {
        mPositionMs = mDurationMs > 0 ? Math.max(0, Math.min(msec, mDurationMs)) : Math.max(0, msec);
        mPlayStartedAt = SystemClock.elapsedRealtime();
        log("seekTo " + mPositionMs);
        scheduleEndOfClip();
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnSeekCompleteListener != null && !mReleased) {
                    mOnSeekCompleteListener.onSeekComplete(IjkMediaPlayer.this);
                }
            }
        });
    }

    /**
     * Derived from the clock rather than from decoded frames as in ijkplayer: position 2000 ms
     * plus 500 ms of playing gives 2500, capped at the duration.
     */
    public synchronized long getCurrentPosition() {
        long position = mPositionMs + (mPlaying ? SystemClock.elapsedRealtime() - mPlayStartedAt : 0);
        return mDurationMs > 0 ? Math.min(position, mDurationMs) : position;
    }

    /**
     * From the MP4 header; 0 when the source has none in its first 64 KB.
     */
    public synchronized long getDuration() {
        return mDurationMs;
    }

    @Override
    public synchronized int getVideoWidth() {
        return mVideoWidth;
    }

    @Override
    public synchronized int getVideoHeight() {
        return mVideoHeight;
    }

    /**
     * Nothing is decoded, so no frames are counted.
     */
    public float getVideoDecodeFramesPerSecond() {
        return 0f;
    }

    /**
     * The fork's average frame rate; nothing is decoded, so 0.
     */
    public float getVideoAvgFps() {
        return 0f;
    }

    /**
     * The fork's QoS snapshot: a copy of the figures so far.
     */
    public synchronized PlayerStats getStreamQosInfo() {
        PlayerStats stats = new PlayerStats();
        for (java.lang.reflect.Field field : PlayerStats.class.getFields()) {
            try {
                field.set(stats, field.get(mStats));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return stats;
    }

    /**
     * Besides release, this stub has no stop or reset, both of which ijkplayer provides.
     */
    public synchronized void release() {
        log("release");
        mReleased = true;
        mPlaying = false;
        mMainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Opens the source, reads its first 64 KB (looking for an MP4 header), reports it prepared,
     * then reads the rest until its end or release().
     */
    private void readSource(String source, Map<String, String> headers) {
        long openStartedAt = SystemClock.elapsedRealtime();
        InputStream in = null;
        HttpURLConnection connection = null;
        boolean opened = false;
        try {
            if (source.startsWith("http://") || source.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(source).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (connection.getResponseCode() >= 400) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                in = connection.getInputStream();
                mSourceLength = connection.getContentLengthLong();
            } else {
                // Any source that is not http(s), such as an rtmp URL, is opened as a local file
                // path; ijkplayer hands other schemes to FFmpeg's protocols.
                File file = new File(source.startsWith("file:") ? Uri.parse(source).getPath() : source);
                in = new FileInputStream(file);
                mSourceLength = file.length();
            }
            long connected = SystemClock.elapsedRealtime();
            // Only these first 64 KB are searched for MP4 boxes, so a file whose header lies later
            // gets duration 0, no video size and no onCompletion; ijkplayer reads the header
            // wherever it sits.
            byte[] head = new byte[64 * 1024];
            int length = 0;
            int n;
            while (length < head.length && !mReleased && (n = in.read(head, length, head.length - length)) != -1) {
                length += n;
            }
            synchronized (this) {
                parseMp4Header(head, length);
                mStats.hostInfo = connection != null ? Uri.parse(source).getHost() : null;
                mStats.firstScreenTimeHttpConnect = connection != null ? connected - openStartedAt : 0;
                mStats.firstScreenTimeInputOpen = SystemClock.elapsedRealtime() - mPrepareStartedAt;
                addBytes(length, source);
            }
            opened = true;
            prepared();
            byte[] buffer = new byte[8192];
            while (!mReleased && (n = in.read(buffer)) != -1) {
                synchronized (this) {
                    addBytes(n, source);
                }
            }
        } catch (IOException | RuntimeException e) {
            log("open failed: " + e);
            if (!opened) {
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mOnErrorListener != null && !mReleased) {
                            mOnErrorListener.onError(IjkMediaPlayer.this, MEDIA_ERROR_UNKNOWN, -1004);
                        }
                    }
                });
            }
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void addBytes(int n, String source) {
        mStats.totalDataSize += n;
        mStats.videoTotalDataSize += n;
        mStats.details = source + " read=" + mStats.totalDataSize + " duration=" + mDurationMs;
        final int percent = mSourceLength > 0 ? (int) (mStats.totalDataSize * 100 / mSourceLength) : 0;
        if (percent > mBufferedPercent) {
            mBufferedPercent = percent;
            mMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mOnBufferingUpdateListener != null && !mReleased) {
                        mOnBufferingUpdateListener.onBufferingUpdate(IjkMediaPlayer.this, percent);
                    }
                }
            });
        }
    }

    private void prepared() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mReleased) {
                    return;
                }
                synchronized (IjkMediaPlayer.this) {
                    mPrepared = true;
                }
                log("prepared duration=" + mDurationMs + " size=" + mVideoWidth + "x" + mVideoHeight);
                if (mVideoWidth > 0 && mOnVideoSizeChangedListener != null) {
                    // The sample aspect ratio is always given as 1:1 here, whereas ijkplayer
                    // passes the stream's own sar_num and sar_den.
                    mOnVideoSizeChangedListener.onVideoSizeChanged(IjkMediaPlayer.this, mVideoWidth, mVideoHeight, 1, 1);
                }
                if (mOnPreparedListener != null) {
                    mOnPreparedListener.onPrepared(IjkMediaPlayer.this);
                }
                if (mStartOnPrepared) {
                    start();
                }
            }
        });
    }

    /**
     * Reads the duration from the "mvhd" box and the size from the first "tkhd" box with a width.
     */
    private void parseMp4Header(byte[] b, int length) {
        for (int i = 4; i + 12 <= length; i++) {
            boolean mvhd = b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd';
            boolean tkhd = b[i] == 't' && b[i + 1] == 'k' && b[i + 2] == 'h' && b[i + 3] == 'd';
            boolean v1 = b[i + 4] == 1;
            if (mvhd && i + (v1 ? 40 : 28) <= length) {
                int p = i + 8 + (v1 ? 16 : 8);
                long timescale = readInt(b, p, 4);
                long duration = readInt(b, p + 4, v1 ? 8 : 4);
                if (timescale > 0) {
                    mDurationMs = duration * 1000 / timescale;
                }
            } else if (tkhd && mVideoWidth == 0) {
                int p = i + 8 + (v1 ? 32 : 20) + 16 + 36;
                if (p + 8 <= length) {
                    mVideoWidth = (int) (readInt(b, p, 4) >> 16);
                    mVideoHeight = (int) (readInt(b, p + 4, 4) >> 16);
                }
            }
        }
    }

    private static long readInt(byte[] b, int p, int size) {
        long value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (b[p + i] & 0xff);
        }
        return value;
    }

    private synchronized void scheduleEndOfClip() {
        mMainHandler.removeCallbacks(mEndOfClip);
        if (mPlaying && mDurationMs > 0) {
            mMainHandler.postDelayed(mEndOfClip, Math.max(0, mDurationMs - getCurrentPosition()));
        }
    }

    private void onEndOfClip() {
        boolean looping;
        synchronized (this) {
            if (!mPlaying || mReleased) {
                return;
            }
            looping = mLooping;
            mPositionMs = looping ? 0 : mDurationMs;
            mPlayStartedAt = SystemClock.elapsedRealtime();
            mPlaying = looping;
        }
        log(looping ? "loop" : "completed");
        if (looping) {
            if (mOnInfoListener != null) {
                mOnInfoListener.onInfo(this, MEDIA_INFO_PLAY_TO_END, 0);
            }
            scheduleEndOfClip();
        } else if (mOnCompletionListener != null) {
            mOnCompletionListener.onCompletion(this);
        }
    }

    /**
     * Only MEDIA_INFO_VIDEO_RENDERING_START is posted through here; this stub never sends
     * MEDIA_INFO_BUFFERING_START or MEDIA_INFO_BUFFERING_END, which ijkplayer reports when
     * playback stalls and resumes.
     */
    private void post(final int info) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mOnInfoListener != null && !mReleased) {
                    mOnInfoListener.onInfo(IjkMediaPlayer.this, info, 0);
                }
            }
        });
    }

    private void log(final String line) {
        if (mLogEnabled && mOnLogEventListener != null) {
            mOnLogEventListener.onLogEvent(this, line);
        }
    }
}

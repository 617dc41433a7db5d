/*
 * Wraps an ijkplayer instance for one video at a time and relays its events to a weakly held
 * PlayerListener. Outside calls (setDataSource, updateSurface, release) become messages that a
 * private HandlerThread processes in order; there the player is rebuilt, given a surface or
 * released. Player callbacks are reposted to a Handler on the constructing thread, which also runs
 * the optional buffering timeout. As a CacheListener, it tracks how much of the current URL is
 * cached and the network speed. It broadcasts one prefetch request per prepared video once both
 * are high enough.
 */
package sg.zennetra.player;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.Surface;

import com.danikula.videocache.CacheListener;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import sg.zennetra.AppConstants;
import sg.zennetra.JoyoApp;
import sg.zennetra.util.CacheDirs;
import sg.zennetra.util.FileUtils;
import sg.zennetra.util.Tools;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class VideoManager implements	CacheListener,
		IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener,
		IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener,
		IMediaPlayer.OnPreparedListener, IMediaPlayer.OnSeekCompleteListener,
		IMediaPlayer.OnVideoSizeChangedListener {

	public static String TAG = "VideoManager";
	private IjkMediaPlayer player;
	private Context context;
	private String url;
	private com.danikula.videocache.HttpProxyCacheServer cache;
	private PlayerHandler handler;
	private Handler mainHandler;
	private int videoWidth = 0;
	private int videoHeight = 0;
	private int seekPosition = -22;
	/**
	 * Delay in milliseconds before timeoutRunnable reports an error; it applies only while
	 * timeoutEnabled is set.
	 */
	private int timeoutMillis = 8000;
	private boolean timeoutEnabled;
	/**
	 * Percent of the current video reported by the cache. onBufferingUpdate never reports less
	 * than this, and release resets it to 0.
	 */
	private int cachedPercent;
	/**
	 * Set after one prefetch broadcast; prepare clears it so each new video can send one.
	 */
	private boolean prefetchSent;
	/**
	 * Time and traffic counters from the previous cache callback. A zero time means there is no
	 * earlier sample, so the first computed speed is 0.
	 */
	private long lastCallbackTime;
	private long lastRxBytes;
	private long lastTxBytes;
	/**
	 * Running average in KB/s; any value below 1 is treated as unset.
	 */
	private float avgSpeed = 0.0f;

	private Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			// The listener may already be gone, because it is only weakly referenced.
			if(getListener() == null) {
				return;
			}
			Tools.logWarn(TAG, "time out for error listener");
			// Runs on mainHandler after timeoutMillis unless it is cancelled first by prepare,
			// completion, seek, error, release or info code 702.
			getListener().onError(-192, -192);
		}
	};

	/**
	 * The caller must keep its own strong reference to the listener, or callbacks silently stop
	 * once it is collected.
	 */
	private WeakReference<PlayerListener> listener;
	public PlayerListener getListener() {
		return listener == null ? null : listener.get();
	}

	public void setListener(PlayerListener listener) {
		if(listener == null) {
			this.listener = null;
		} else {
			this.listener = new WeakReference<PlayerListener>(listener);
		}
	}

	public VideoManager(Context ctx) {
		// initPlayer releases this instance and builds a new one on each prepare, so the reference
		// returned by getPlayer changes with every video.
		this.player = new IjkMediaPlayer.Builder(JoyoApp.getInstance()) .build();
		HandlerThread handlerThread = new HandlerThread(TAG);
		handlerThread.start();
		this.handler = new PlayerHandler(handlerThread.getLooper());
		// A Handler built without a looper binds to the constructing thread's Looper, so that
		// thread must have one. All listener callbacks and timeouts run there.
		this.mainHandler = new Handler();
		this.prefetchSent = false;
		this.context = ctx;
	}

	public static void clearDefaultCache(Context ctx) {
		// Deletes everything under the same cache directory that getCacheUrl points into.
		String path = CacheDirs.getCacheDirectory(ctx.getApplicationContext()).getAbsolutePath();
		Tools.logWarn(TAG, "clearAllDefaultCache " + path);
		FileUtils.deleteFiles(new File(path));
	}

	// Local file URL of the cached copy of the given video
	public static String getCacheUrl(Context context, String videoUrl) {
		// The video cache library's MD5 generator names the file, so the same URL always maps to
		// the same path.
		String fileName = new com.danikula.videocache.file.Md5FileNameGenerator().generate(videoUrl);
		String cachedPath = CacheDirs.getCacheDirectory(context.getApplicationContext()).getAbsolutePath() + File.separator + fileName;
		return "file://" + cachedPath;
	}

	/**
	 * Runs on the handler thread. The size is reset so the previous video's dimensions are not
	 * reported. Listeners are attached before prepareAsync so no early callback is lost, and the
	 * prefetch flag is reset for the new video. An exception reaches the listener as an error.
	 */
	private void prepare(final Message msg) {
		try {
			this.videoWidth = 0;
			this.videoHeight = 0;
			initPlayer(msg);
			if (AppConstants.debugMode) {
				this.player.setLogEnabled(true);
				this.player.setOnLogEventListener(new IMediaPlayer.OnLogEventListener() {
					@Override
					public void onLogEvent(IMediaPlayer mp, String logEvent) {
						Tools.logWarn("JPLAYER", logEvent);
					}
				});
			}
			this.player.setOnCompletionListener(this);
			this.player.setOnBufferingUpdateListener(this);
			this.player.setBufferTimeMax(5.0f);
			this.player.setOnPreparedListener(this);
			this.player.setOnSeekCompleteListener(this);
			this.player.setOnErrorListener(this);
			this.player.setOnInfoListener(this);
			this.player.setOnVideoSizeChangedListener(this);
			this.player.prepareAsync();
			this.prefetchSent = false;
		} catch (Exception e) {
			e.printStackTrace();
			onError(this.player, IMediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	/**
	 * Always releases the previous player and builds a new one, then applies options and the data
	 * source from the message. The message's obj holds the URL and its bundle holds the headers
	 * map. An IOException is rethrown unchecked, so prepare's catch reports it as an unknown
	 * error.
	 */
	private void initPlayer(Message msg) {
		if (this.player != null) {
			this.player.release();
		}
		this.player = new IjkMediaPlayer.Builder(JoyoApp.getInstance()).build();
		this.player.setAudioStreamType(AudioManager.STREAM_MUSIC);

		try {
			if (PlayerConfig.isMediaCodecEnabled()) {
				Tools.logWarn(TAG, "enable mediaCodec");
				this.player.setOption(4, "mediacodec", 1L);
			} else {
				this.player.setOption(4, "mediacodec", 0L);
			}

			player.setOption(4, "skip_loop_filter", 48L);
			player.setOption(4, "start-on-prepared", 0L);
			player.setOption(1, "reconnect", 1L);
			// Also stored in the field, so onCacheAvailable can match cache reports against the
			// current URL.
			url = (String) msg.obj;
			Tools.logWarn("CACHE", "VideoManager init with url=" + url);
			this.player.setDataSource(url, (Map<String, String>) msg.getData().getSerializable("headers"));
			this.player.setLooping(true);
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}
	}

	private void startTimeout() {
		Tools.logWarn(TAG, "startTimeOutBuffer");
		this.mainHandler.postDelayed(this.timeoutRunnable, this.timeoutMillis);
	}

	private void cancelTimeout() {
		Tools.logWarn(TAG, "cancelTimeOutBuffer");
		// Removal is skipped unless timeoutEnabled is set, the same condition that guards every
		// call to startTimeout.
		if (this.timeoutEnabled) {
			this.mainHandler.removeCallbacks(this.timeoutRunnable);
		}
	}

	private void applySurface(Message msg) {
		// A null obj detaches the player's surface. A non-null Surface is applied only while it is
		// valid, so a surface that was already torn down is ignored.
		if (msg.obj == null && this.player != null) {
			this.player.setSurface((Surface)null);
		} else {
			Surface surface = (Surface) msg.obj;
			if (this.player != null && surface.isValid()) {
				this.player.setSurface(surface);
			}
		}
	}

	/**
	 * Null or empty URLs are ignored. Prepare runs after any surface or release messages queued
	 * earlier. The headers are copied, and the player sends them with each request.
	 */
	public void setDataSource(String url, Map<String, String> headers) {
		if (!TextUtils.isEmpty(url)) {
			Message message = new Message();
			message.what = 0;
			message.obj = url;
			message.getData().putSerializable("headers", new HashMap<String, String>(headers));
			this.handler.sendMessage(message);
			// The timeout clock starts when the request is queued, not when prepare actually runs
			// on the handler thread.
			if (this.timeoutEnabled) {
				this.startTimeout();
			}

		}
	}

	/**
	 * The release is queued behind any earlier message, so a pending prepare or surface change is
	 * handled first. seekPosition, however, is reset at once on the caller's thread.
	 */
	public void release() {
		Message message = new Message();
		message.what = 2;
		this.handler.sendMessage(message);
		seekPosition = -22;
	}

	/**
	 * Null detaches the surface. The message is handled in order with prepare and release
	 * messages.
	 */
	public void updateSurface(Surface surface) {
		Message message = new Message();
		message.what = 1;
		message.obj = surface;
		this.handler.sendMessage(message);
	}

	public void onPrepared(IMediaPlayer mp) {
		Tools.logWarn(TAG, "onPrepared");
		// Each player callback below is reposted to mainHandler, so timeout handling and listener
		// calls run on the constructing thread.
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				VideoManager.this.cancelTimeout();
				if (VideoManager.this.getListener() != null) {
					VideoManager.this.getListener().onPrepared();
				}

			}
		});
	}

	public void onCompletion(IMediaPlayer mp) {
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				VideoManager.this.cancelTimeout();
				if (VideoManager.this.getListener() != null) {
					VideoManager.this.getListener().onAutoCompletion();
				}

			}
		});
	}

	/**
	 * Reports the larger of the player's buffer percent and the cache percent. With percent 30 and
	 * cachedPercent 55 the listener gets 55; with 80 and 55 it gets 80.
	 */
	public void onBufferingUpdate(IMediaPlayer mp, final int percent) {
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (VideoManager.this.getListener() != null) {
					if(percent > VideoManager.this.cachedPercent) {
						VideoManager.this.getListener().onBufferingUpdate(percent);
					} else {
						VideoManager.this.getListener().onBufferingUpdate(VideoManager.this.cachedPercent);
					}
				}

			}
		});
	}

	public void onSeekComplete(IMediaPlayer mp) {
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				VideoManager.this.cancelTimeout();
				if (VideoManager.this.getListener() != null) {
					VideoManager.this.getListener().onSeekComplete();
				}

			}
		});
	}

	public boolean onError(IMediaPlayer mp, final int what, final int extra) {
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				VideoManager.this.cancelTimeout();
				if (VideoManager.this.getListener() != null) {
					VideoManager.this.getListener().onError(what, extra);
				}

			}
		});
		// Returning true tells the player the error has been handled.
		return true;
	}

	public boolean onInfo(IMediaPlayer mp, final int what, final int extra) {
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Info 701 starts the timeout and 702 cancels it. Other codes only pass through to
				// the listener.
				if (VideoManager.this.timeoutEnabled) {
					if (what == 701) {
						VideoManager.this.startTimeout();
					} else if (what == 702) {
						VideoManager.this.cancelTimeout();
					}
				}

				if (VideoManager.this.getListener() != null) {
					VideoManager.this.getListener().onInfo(what, extra);
				}

			}
		});
		return false;
	}

	public void onVideoSizeChanged(IMediaPlayer mp, int width, int height, int sarNum, int sarDen) {
		// The size is read from the player rather than the parameters, and stored on the calling
		// thread before the listener is notified.
		this.videoWidth = mp.getVideoWidth();
		this.videoHeight = mp.getVideoHeight();
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (VideoManager.this.getListener() != null) {
					VideoManager.this.getListener().onVideoSizeChanged();
				}

			}
		});
	}

	@Override
	public void onCacheAvailable(File file, String cachedurl, int percentsAvailable) {
		// Decoding uses UTF-8, which every Java platform must support, so the catch does not fire
		// in practice.
		String decodedUrl = url;
		try {
			decodedUrl = URLDecoder.decode(this.url, "utf-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("Error decoding url", e);
		}

		// Reports whose URL is not a suffix of the current decoded URL are ignored, so only the
		// playing video's cache progress counts.
		if(!decodedUrl.endsWith(cachedurl)) {
			return;
		}
		this.cachedPercent = percentsAvailable;

		Tools.logWarn("CACHE", "onCacheAvailable url=" + cachedurl + " percent=" + percentsAvailable);
		long now = System.currentTimeMillis();
		long nowRxBytes = Tools.getTotalRxKilobytes();
		// Despite the field names, nowTxBytes and lastTxBytes hold the mobile receive counter, in
		// kilobytes like the total.
		long nowTxBytes = Tools.getMobileRxKilobytes();
		float speed = 0f;  //KB/S
		float mobileSpeed = 0f;
		// Speed is kilobytes per millisecond times 1000, so 500 KB received over 250 ms gives 2000
		// KB/s. With no earlier sample, or if the clock has not advanced, both speeds stay 0.
		if(lastCallbackTime > 0 && now > lastCallbackTime) {
			speed = 1000f * (nowRxBytes - lastRxBytes) / (now - lastCallbackTime); //KB/S
			mobileSpeed = 1000f * (nowTxBytes - lastTxBytes) / (now - lastCallbackTime);
		}
		// An average below 1 is replaced by the new sample; otherwise the two are averaged
		// equally. So 400 and 200 give 300, and older samples fade by half on each call.
		if(avgSpeed < 1f) {
			avgSpeed = speed;
		} else {
			avgSpeed = (avgSpeed + speed)/2;
		}

		// Ask for the next prefetch once, when enough is cached at a high enough speed
		boolean shouldSendFetch = false;
		if (!prefetchSent) {
			// The quick tier is checked only below prefetchStartPercent. At or above that percent,
			// the prefetchSpeed rule alone decides.
			if (percentsAvailable >= AppConstants.prefetchStartPercent) {
				shouldSendFetch = avgSpeed >= AppConstants.prefetchSpeed;
			} else if (percentsAvailable >= AppConstants.prefetchQuickPercent) {
				shouldSendFetch = avgSpeed >= AppConstants.prefetchQuickSpeed;
			}
		}
		Tools.logWarn("CACHE", "total now net speed kb/s=" + speed + " avg net speed kb/s=" + avgSpeed );
		if(shouldSendFetch) {
			Tools.logWarn("CACHE", "now video cached " + percentsAvailable + "%, send next prefetch");
			Intent intent = new Intent("sg.zennetra.ACTION_BUFFERED");
			// The broadcast carries no extras, so receivers learn only that the current video is
			// buffered enough.
			context.sendBroadcast(intent);

			prefetchSent = true;
		}

		if (percentsAvailable == 100) {
			Tools.logWarn("CACHE", "url=" + cachedurl + " percent=" + percentsAvailable);
		}
		// Saved last, so the next callback measures its speed from this one.
		lastCallbackTime = now;
		lastRxBytes = nowRxBytes;
		lastTxBytes = nowTxBytes;
	}

	public IjkMediaPlayer getPlayer() {
		return this.player;
	}

	public int getVideoWidth() {
		return this.videoWidth;
	}

	public int getVideoHeight() {
		return this.videoHeight;
	}

	public void setVideoHeight(int videoHeight) {
		this.videoHeight = videoHeight;
	}

	public void setVideoWidth(int w) {
		this.videoWidth = w;
	}

	public void setSeekPosition(int position) {
		this.seekPosition = position;
	}

	// Runs player preparation, surface changes and release off the main thread
	private class PlayerHandler extends Handler {
		PlayerHandler(Looper looper) {
			super(looper);
		}

		/**
		 * Message codes match their senders: 0 from setDataSource, 1 from updateSurface and 2 from
		 * release. A single thread handles them in the order they were sent.
		 */
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					Tools.logWarn(TAG, "HANDLER_PREPARE");
					VideoManager.this.prepare(msg);
					break;
				case 1:
					VideoManager.this.applySurface(msg);
					break;
				case 2:
					// The reference is kept, so getPlayer still returns this released instance
					// until the next prepare builds another.
					if (VideoManager.this.player != null) {
						VideoManager.this.player.release();
					}

					if (VideoManager.this.cache != null) {
						VideoManager.this.cache.unregisterCacheListener(VideoManager.this);
					}

					// Clearing cachedPercent stops the next video's buffering reports from being
					// raised to this video's cache level.
					VideoManager.this.cachedPercent = 0;
					VideoManager.this.cancelTimeout();
			}

		}
	}
}

/*
 * Streams audio from http URLs through a single shared MediaPlayer, routing each URL through the
 * app's local proxy cache. prepareToPlayUrl resets all state, sets the proxied data source and
 * starts asynchronous preparation. The prepared listener then marks the player ready, runs the
 * one-shot prepared callback and notifies the listener. play refuses to start until that has
 * happened. A start timestamp and a seek offset track playback position, and reset drops the
 * listener and both callbacks, so they must be supplied again after each prepare.
 */
package sg.zennetra.pickmusic;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.Log;

import com.danikula.videocache.HttpProxyCacheServer;

import java.io.IOException;

import sg.zennetra.JoyoApp;
import sg.zennetra.util.Tools;

public class AudioPlayer {
    /**
     * Created eagerly in the static initializer, so getInstance never returns null and every
     * caller drives the same MediaPlayer.
     */
    private static AudioPlayer instance;

    static {
        instance = new AudioPlayer();
    }

    private MediaPlayer mediaPlayer;
    private PlayerListener listener;
    private boolean prepared;
    /**
     * Wall-clock milliseconds of the last play; 0 means stopped or paused, which getElapsedTime
     * relies on.
     */
    private long startTime;
    /**
     * Set by seekTo, increased by pause with the time played since the last play, and zeroed by
     * stopPlayback.
     */
    private int seekPosition;
    /**
     * One-shot: the prepared listener runs it once and then clears it.
     */
    private Runnable preparedCallback;
    private Runnable completionCallback;

    private AudioPlayer() {
        mediaPlayer = new MediaPlayer();
        prepared = false;
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.e("AudioPlayer", "onError: what = " + what + " extra = " + extra);
                // Returning the MediaPlayer to idle lets a later prepareToPlayUrl set a new
                // source; returning false makes MediaPlayer also call the completion listener.
                prepared = false;
                mediaPlayer.reset();
                if (listener != null) {
                    listener.onError();
                }
                return false;
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                Tools.logWarn("AudioPlayer","onPrepared() called with: mediaPlayer = ["+mp+"] thread="+Thread.currentThread().getName());
                prepared = true;
                if(preparedCallback!=null){
                    preparedCallback.run();
                    // Cleared after running so a later preparation does not fire it again unless a
                    // new one is passed in.
                    preparedCallback = null;
                }
                if (null != listener)
                    listener.onPrepared(instance);
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Tools.logWarn("AudioPlayer","onCompletion() called with: mediaPlayer = ["+mediaPlayer+"]");
                if(completionCallback!=null){
                    completionCallback.run();
                    completionCallback = null;
                }
                if (null != listener)
                    listener.onCompletion();
            }
        });
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    public static AudioPlayer getInstance() {
        return instance;
    }

    public void setCompletionCallback(Runnable completionCallback) {
        this.completionCallback = completionCallback;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public void clearListener() {
        listener = null;
    }

    public boolean play() {
        if (!prepared) {
            Log.e("AudioPlayer", "play: not prepared ");
            return false;
        }
        Log.d("AudioPlayer", "play() called");
        // Zero is not a valid time here, so a nonzero startTime marks the player as playing.
        startTime = System.currentTimeMillis();
        mediaPlayer.start();
        return true;
    }

    public void pause() {
        if (isPlaying()) {
            mediaPlayer.pause();
            // Folds the time just played into the offset, e.g. seekTo(10000), play, then pause
            // after 3000 ms leaves seekPosition at 13000.
            seekPosition += getElapsedTime();
            startTime = 0;
        }
    }

    public void seekTo(int mSec) {
        if (null != mediaPlayer) {
            Log.d("AudioPlayer", "seek() called with: mSec = [" + mSec + "]");
            seekPosition = mSec;
            mediaPlayer.seekTo(mSec);
        }
    }

    /**
     * Milliseconds since the last play, or 0 while stopped or paused.
     */
    public int getElapsedTime() {
        return startTime == 0 ? 0 : (int) (System.currentTimeMillis() - startTime);
    }

    public boolean prepareToPlayUrl(String url, Runnable preparedCallback) {
        Tools.logWarn("AudioPlayer","prepareToPlayUrl() called with: url = ["+url+"]");
        // Reset runs before validation, so even a rejected URL leaves the player idle with no
        // listener or callbacks.
        reset();
        if (TextUtils.isEmpty(url)) {
            Log.e("AudioPlayer", "prepareToPlayUrl: get a empty url");
            return false;
        }
        // Accepts only strings beginning with "http", which covers both http and https; anything
        // else returns false without preparing.
        if (!url.startsWith("http")) {
            Log.e("AudioPlayer", "prepareToPlayUrl: get a wrong url " + url);
            return false;
        }
        this.preparedCallback = preparedCallback;

        HttpProxyCacheServer proxyCache = JoyoApp.getProxyCache();
        // The player reads from the proxy's local URL, which lets the cache server store the
        // download as it streams.
        String cacheUrl = proxyCache.getProxyUrl(url);
        try {
            Tools.logWarn("AudioPlayer", "prepareToPlayUrl() cacheUrl="+cacheUrl);
            mediaPlayer.setDataSource(cacheUrl);
        } catch (IOException e) {
            e.printStackTrace();
            reset();
            return false;
        }
        this.preparedCallback = preparedCallback;
        mediaPlayer.prepareAsync();

        // The return value reports whether the proxy already holds this URL, not whether
        // preparation worked; that outcome arrives later through the prepared or error listener.
        return proxyCache.isCached(url);
    }

    public void stopPlayback() {
        if (isPlaying())
            mediaPlayer.stop();
        startTime = 0;
        seekPosition = 0;
    }

    public void reset() {
        // Stopping first keeps isPlaying true only while the MediaPlayer is still in a started
        // state, before reset returns it to idle.
        stopPlayback();
        prepared = false;
        mediaPlayer.reset();
        clearListener();
        preparedCallback = null;
        completionCallback = null;
    }

    /**
     * Unlike reset, this leaves the MediaPlayer, its source and the prepared flag untouched and
     * only drops the listener and callbacks.
     */
    public void clearCallbacks() {
        clearListener();
        preparedCallback = null;
        completionCallback = null;
    }

    public void resetPlayer() { //if reset player ,you should set listener aggain
        reset();
    }

    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    /**
     * The player notifies this listener after it has run its own prepared and completion
     * callbacks.
     */
    public interface PlayerListener {

        void onError();

        void onPrepared(AudioPlayer mp);

        void onCompletion();

    }
}

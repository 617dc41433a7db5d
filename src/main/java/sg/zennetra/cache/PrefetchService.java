/*
 * Takes prefetch requests as local broadcasts and carries them out one at a time on a background
 * thread. The static helpers send an intent with a URL and a type. The receiver registered in
 * onCreate turns the type into a message code and posts it to a handler on a dedicated
 * HandlerThread, which calls the image or video fetch. Images go into Fresco's disk cache. Videos
 * are read through the proxy cache server's URL until a byte limit is reached, so the proxy stores
 * that leading part. The receiver and thread exist only between onCreate and onDestroy, so
 * broadcasts sent outside that window have no receiver.
 */
package sg.zennetra.cache;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.danikula.videocache.CacheListener;
import com.danikula.videocache.HttpProxyCacheServer;
import com.danikula.videocache.g;
import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import sg.zennetra.AppConstants;
import sg.zennetra.JoyoApp;
import sg.zennetra.util.Tools;

public class PrefetchService extends Service implements CacheListener {

    private BroadcastReceiver receiver;
    private HandlerThread handlerThread;
    /**
     * Bound to handlerThread's looper, so fetches run in arrival order and off the main thread.
     */
    private Handler handler;

    public static void prefetchVideo(Context context, String url) {
        sendPrefetchBroadcast(context, url, "video");
    }

    public static void prefetchImage(Context context, String url) {
        sendPrefetchBroadcast(context, url, "image");
    }

    /**
     * The action string must match the IntentFilter in onCreate and the check in
     * handlePrefetchIntent, or the request is dropped.
     */
    private static void sendPrefetchBroadcast(Context context, String url, String type) {
        Tools.logWarn("PrefetchService", "prefetch " + url);
        Intent intent = new Intent("sg.zennetra.ACTION_PREFETCH");
        intent.putExtra("url", url);
        intent.putExtra("type", type);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Dispatches on msg.what: 100 fetches an image and 102 a video; other codes are ignored.
     * msg.obj carries the URL string.
     */
    private class PrefetchHandler extends Handler {

        PrefetchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String url = (String) msg.obj;

            switch (msg.what) {
                case 100:
                    fetchImage(url);
                    break;
                case 102:
                    fetchVideo(url);
                    break;
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Tools.logWarn("PrefetchService", "onCreate");
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handlePrefetchIntent(context, intent);
            }
        };

        IntentFilter filter = new IntentFilter("sg.zennetra.ACTION_PREFETCH");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        handlerThread = new HandlerThread("PrefetchService");
        handlerThread.start();
        handler = new PrefetchHandler(handlerThread.getLooper());

    }

    /**
     * Any type other than "image" or "video", including a missing extra, creates no message and is
     * silently ignored. The URL is passed on unchecked and may be null.
     */
    private void handlePrefetchIntent(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), "sg.zennetra.ACTION_PREFETCH")) {
            String url = intent.getStringExtra("url");
            String type = intent.getStringExtra("type");
            Tools.logWarn("PrefetchService", "doReceive url=" + url + " type=" + type);

            Message msg = null;
            if (TextUtils.equals(type, "image")) {
                msg = handler.obtainMessage(100);
            } else if (TextUtils.equals(type, "video")) {
                msg = handler.obtainMessage(102);
            }

            if (msg != null) {
                msg.obj = url;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Every exception is caught and printed, so a bad URL cannot end the handler thread's loop.
     */
    void fetchImage(String url) {
        try {
            Tools.logWarn("PrefetchService", "fetchImage url=" + url);
            Fresco.getImagePipeline().prefetchToDiskCache(com.facebook.imagepipeline.request.ImageRequest.fromUri(url), getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Already-cached URLs are skipped entirely. The cache listener is registered only to log
     * progress through onCacheAvailable.
     */
    void fetchVideo(String url) {
        try {
            Tools.logWarn("PrefetchService", "fetchVideo url=" + url);
            HttpProxyCacheServer proxyCache = JoyoApp.getProxyCache();
            boolean cached = proxyCache.isCached(url);
            Tools.logWarn("PrefetchService", "cached? " + cached);
            if (!cached) {
                proxyCache.registerCacheListener(this, url);
                InputStream in = null;
                try {

                    // Reading from the proxy URL rather than the original one is what makes the
                    // proxy server download and store the bytes.
                    URL videoUrl = new URL(proxyCache.getProxyUrl(url));
                    Tools.logWarn("PrefetchService", "proxy url=" + videoUrl.toString());
                    in = videoUrl.openStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    long total = 0;

                    // Reading through the proxy fills its cache; stop at the prefetch limit
                    while ((total < AppConstants.prefetchTotalSize) && (-1 != (n = in.read(buffer)))) {
                        // The limit is checked before each read, so the total can go past it by up
                        // to one buffer. For example, with a limit of 100000 and full 8192-byte
                        // reads, reading stops at 106496.
                        total += n;
                    }

                    Tools.logWarn("PrefetchService", "read total bytes " +  total);
                    // The listener is unregistered on both the success path and the error path, so
                    // this service is not left registered for the URL.
                    proxyCache.unregisterCacheListener(this, url);
                    g proxyVideo = proxyCache.d(url);
                    if (proxyVideo != null) {
                        proxyVideo.a(2);
                    }
                } catch (Exception e) {
                    proxyCache.unregisterCacheListener(this, url);
                    e.printStackTrace();
                    Tools.logWarn("PrefetchService", "Failed while reading bytes from=" + url
                            + " error=" + e.getMessage());
                } finally {
                    // Closing in finally releases the proxy connection whether reading finished,
                    // hit the limit or failed.
                    if (in != null) {
                        try {
                            in.close();
                            Tools.logWarn("PrefetchService", "close");
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * HandlerThread.quit drops queued messages that have not been handled yet. A fetch already
     * running finishes on its own.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Tools.logWarn("PrefetchService", "onDestroy");
        if (receiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        }
        if (handlerThread != null) {
            handlerThread.quit();
        }
    }

    /**
     * Used only for logging. The prefetch logic does not depend on the reported percentage.
     */
    @Override
    public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
        Tools.logWarn("PrefetchService", "onCacheAvailable url=" + url + " percent=" + percentsAvailable);
    }
}

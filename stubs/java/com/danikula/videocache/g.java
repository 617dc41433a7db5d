// Stands in for the app's fork of AndroidVideoCache: the per-URL fetch handle HttpProxyCacheServer.d(url) returns.
package com.danikula.videocache;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

/**
 * One source URL of the proxy: its cache file, the single background fetch that fills it, the
 * requests being served from it and its CacheListeners. The fetch keeps running after a request
 * ends, until the file is complete or a(int) stops it.
 */
public class g {
    private static final String TAG = "ProxyCache";
    final Set<CacheListener> listeners = new CopyOnWriteArraySet<>();
    private final String mUrl;
    private final File mCacheFile;
    private final File mTempFile;
    private final ExecutorService mExecutor;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private long mAvailable;
    private long mLength = -1;
    private String mMime = "video/mp4";
    private boolean mFetching;
    private boolean mHeadersKnown;
    private boolean mStopped;
    private int mLastPercent = -1;

    g(String url, File cacheFile, ExecutorService executor) {
        mUrl = url;
        mCacheFile = cacheFile;
        mTempFile = new File(cacheFile.getPath() + ".download");
        mExecutor = executor;
        if (cacheFile.exists()) {
            mAvailable = mLength = cacheFile.length();
            mHeadersKnown = true;
        }
    }

    /**
     * Stops the fetch of this URL; reason is the caller's code and is only logged. The partial
     * file stays, and the next request resumes it.
     */
    public void a(int reason) {
        Log.w(TAG, "stop fetching " + mUrl + " reason=" + reason);
        synchronized (this) {
            mStopped = true;
            notifyAll();
        }
    }

    /**
     * Writes the response for a request from offset: 206 with Content-Range when the request
     * had a Range header, else 200; then the bytes as the fetch stores them. Writes nothing when
     * the source cannot be read.
     */
    void serve(OutputStream out, long offset, boolean partial) throws IOException, InterruptedException {
        long length;
        String mime;
        synchronized (this) {
            startFetch();
            while (mFetching && !mHeadersKnown) {
                wait();
            }
            if (!mHeadersKnown) {
                return;
            }
            length = mLength;
            mime = mMime;
        }
        if (mCacheFile.exists()) {
            notifyListeners(mCacheFile, true);
        }
        StringBuilder head = new StringBuilder(partial ? "HTTP/1.1 206 PARTIAL CONTENT\r\n" : "HTTP/1.1 200 OK\r\n");
        head.append("Accept-Ranges: bytes\r\n");
        if (length >= 0) {
            head.append("Content-Length: ").append(length - offset).append("\r\n");
            if (partial) {
                head.append("Content-Range: bytes ").append(offset).append('-').append(length - 1).append('/').append(length).append("\r\n");
            }
        }
        out.write(head.append("Content-Type: ").append(mime).append("\r\n\r\n").toString().getBytes("UTF-8"));
        RandomAccessFile file = new RandomAccessFile(mCacheFile.exists() ? mCacheFile : mTempFile, "r");
        try {
            byte[] buffer = new byte[8192];
            long position = offset;
            while (true) {
                long available;
                synchronized (this) {
                    while (position >= mAvailable && mFetching) {
                        wait();
                    }
                    available = mAvailable;
                }
                if (position >= available) {
                    break;
                }
                file.seek(position);
                int n = file.read(buffer, 0, (int) Math.min(buffer.length, available - position));
                if (n <= 0) {
                    break;
                }
                out.write(buffer, 0, n);
                position += n;
            }
            out.flush();
        } finally {
            file.close();
        }
    }

    private void startFetch() {
        if (mCacheFile.exists() || mFetching) {
            return;
        }
        mFetching = true;
        mStopped = false;
        mHeadersKnown = false;
        mAvailable = mTempFile.length();
        mLength = -1;
        mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                fetch();
            }
        });
    }

    /**
     * Downloads the rest of the source into the ".download" file (asking for a Range when part
     * is stored) and renames it to the cache file once complete.
     */
    private void fetch() {
        HttpURLConnection connection = null;
        RandomAccessFile file = null;
        try {
            long offset;
            synchronized (this) {
                offset = mAvailable;
            }
            connection = (HttpURLConnection) new URL(mUrl).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (offset > 0) {
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("Error fetching " + mUrl + ": HTTP " + code);
            }
            if (code != 206) {
                offset = 0;
            }
            String range = connection.getHeaderField("Content-Range");
            String contentLength = connection.getHeaderField("Content-Length");
            long length = range != null && range.lastIndexOf('/') != -1 && !range.endsWith("*")
                    ? Long.parseLong(range.substring(range.lastIndexOf('/') + 1))
                    : contentLength != null ? offset + Long.parseLong(contentLength) : -1;
            file = new RandomAccessFile(mTempFile, "rw");
            file.setLength(offset);
            file.seek(offset);
            synchronized (this) {
                mAvailable = offset;
                mLength = length;
                if (connection.getContentType() != null) {
                    mMime = connection.getContentType();
                }
                mHeadersKnown = true;
                notifyAll();
            }
            InputStream in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int n;
            while (!isStopped() && (n = in.read(buffer)) != -1) {
                file.write(buffer, 0, n);
                synchronized (this) {
                    mAvailable += n;
                    notifyAll();
                }
                notifyListeners(mTempFile, false);
            }
            file.close();
            file = null;
            synchronized (this) {
                if ((mLength < 0 ? !mStopped : mAvailable == mLength) && mTempFile.renameTo(mCacheFile)) {
                    mLength = mAvailable;
                }
            }
            if (mCacheFile.exists()) {
                notifyListeners(mCacheFile, false);
            }
        } catch (IOException | RuntimeException e) {
            Log.w(TAG, "Error fetching " + mUrl, e);
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            synchronized (this) {
                mFetching = false;
                notifyAll();
            }
        }
    }

    private synchronized boolean isStopped() {
        return mStopped;
    }

    /**
     * Posts the cached share (in whole percents) to the listeners when it has changed, or always.
     */
    private void notifyListeners(final File file, boolean always) {
        final int percent;
        synchronized (this) {
            percent = mCacheFile.exists() ? 100 : mLength > 0 ? (int) (mAvailable * 100 / mLength) : 0;
            if (percent == mLastPercent && !always) {
                return;
            }
            mLastPercent = percent;
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (CacheListener listener : listeners) {
                    listener.onCacheAvailable(file, mUrl, percent);
                }
            }
        });
    }
}

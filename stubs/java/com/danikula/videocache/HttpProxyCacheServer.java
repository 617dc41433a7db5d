// Stands in for AndroidVideoCache 2.7.x (com.danikula.videocache.HttpProxyCacheServer) with the fork's d(url).
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.danikula.videocache.file.Md5FileNameGenerator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A local HTTP proxy on 127.0.0.1 that caches what it serves. A request for
 * http://127.0.0.1:port/<url-encoded source URL> is answered from the source URL's cache file,
 * which one background fetch per URL fills from the source (resuming a partial file) while the
 * bytes are served. The file is named by Md5FileNameGenerator inside the cache directory; while
 * incomplete it carries the suffix ".download".
 */
public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private static final Pattern RANGE = Pattern.compile("(?i)range:\\s*bytes=(\\d*)-");
    private final File mCacheRoot;
    private final ServerSocket mServerSocket;
    private final ConcurrentHashMap<String, g> mClients = new ConcurrentHashMap<>();
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    private final Md5FileNameGenerator mNameGenerator = new Md5FileNameGenerator();

    /**
     * Caches into <app cache dir>/video-cache.
     */
    public HttpProxyCacheServer(Context context) {
        this(new File(context.getCacheDir(), "video-cache"));
    }

    private HttpProxyCacheServer(File cacheRoot) {
        mCacheRoot = cacheRoot;
        mCacheRoot.mkdirs();
        try {
            mServerSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
        } catch (IOException e) {
            throw new IllegalStateException("Error starting local proxy server", e);
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                waitForRequests();
            }
        }, "ProxyCacheServer");
        thread.setDaemon(true);
        thread.start();
    }

    public String getProxyUrl(String url) {
        return getProxyUrl(url, true);
    }

    /**
     * The file:// URI of the complete cache file when allowCachedFileUri is set and the file
     * exists; otherwise the proxy URL.
     */
    public String getProxyUrl(String url, boolean allowCachedFileUri) {
        if (allowCachedFileUri && isCached(url)) {
            return Uri.fromFile(getCacheFile(url)).toString();
        }
        try {
            return "http://127.0.0.1:" + mServerSocket.getLocalPort() + "/" + URLEncoder.encode(url, "utf-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isCached(String url) {
        return getCacheFile(url).exists();
    }

    public void registerCacheListener(CacheListener cacheListener, String url) {
        getClients(url).listeners.add(cacheListener);
    }

    public void unregisterCacheListener(CacheListener cacheListener, String url) {
        getClients(url).listeners.remove(cacheListener);
    }

    public void unregisterCacheListener(CacheListener cacheListener) {
        for (g clients : mClients.values()) {
            clients.listeners.remove(cacheListener);
        }
    }

    /**
     * The fork's handle on the fetch of url, or null when the proxy has not seen url.
     */
    public g d(String url) {
        return mClients.get(url);
    }

    private File getCacheFile(String url) {
        return new File(mCacheRoot, mNameGenerator.generate(url));
    }

    private g getClients(String url) {
        g clients = mClients.get(url);
        if (clients == null) {
            clients = new g(url, getCacheFile(url), mExecutor);
            g old = mClients.putIfAbsent(url, clients);
            clients = old != null ? old : clients;
        }
        return clients;
    }

    private void waitForRequests() {
        while (!Thread.currentThread().isInterrupted()) {
            try {
                final Socket socket = mServerSocket.accept();
                mExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        processSocket(socket);
                    }
                });
            } catch (IOException e) {
                Log.w(TAG, "Error accepting a request", e);
                return;
            }
        }
    }

    /**
     * Reads "GET /<encoded url> …" and an optional "Range: bytes=N-" header, then serves the URL
     * from offset N.
     */
    private void processSocket(Socket socket) {
        try {
            String request = readRequest(socket.getInputStream());
            String path = request.substring(request.indexOf(' ') + 2, request.indexOf(' ', request.indexOf(' ') + 1));
            String url = URLDecoder.decode(path, "utf-8");
            Matcher range = RANGE.matcher(request);
            boolean partial = range.find();
            long offset = partial && !range.group(1).isEmpty() ? Long.parseLong(range.group(1)) : 0;
            getClients(url).serve(socket.getOutputStream(), offset, partial);
        } catch (Exception e) {
            Log.w(TAG, "Error processing a request", e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readRequest(InputStream in) throws IOException {
        StringBuilder request = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            request.append((char) c);
            if (c == '\n' && request.toString().endsWith("\r\n\r\n")) {
                break;
            }
        }
        return request.toString();
    }
}

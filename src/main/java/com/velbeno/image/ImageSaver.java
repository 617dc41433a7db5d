/*
 * Fetches a request's encoded image bytes through Fresco's pipeline and copies them unchanged to a
 * file. The subscriber runs on whatever thread delivers the result, so the copy happens there, and
 * only the boolean outcome is posted to a main-thread Handler for the callback. The pipeline's
 * buffer reference is closed in a finally block after each copy attempt.
 */
package com.velbeno.image;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.memory.PooledByteBuffer;
import com.facebook.common.memory.PooledByteBufferInputStream;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Saves images fetched through Fresco's image pipeline to files.
 */
public class ImageSaver {

    /** Receives the outcome of {@link #saveImage}, on the main thread. */
    public interface SaveCallback {
        /**
         * True only when every byte was copied and the streams closed without error.
         */
        void onResult(boolean success);
    }

    /**
     * Fetches the encoded bytes of request (from the caches or the network) and writes them
     * unchanged to destPath, then reports whether the file was written.
     */
    public static void saveImage(Context context, ImageRequest request, final String destPath,
                                 final SaveCallback callback) {
        // The callback is posted through this Handler, because CallerThreadExecutor runs the
        // subscriber on the delivering thread.
        final Handler main = new Handler(Looper.getMainLooper());
        DataSource<CloseableReference<PooledByteBuffer>> source =
                Fresco.getImagePipeline().fetchEncodedImage(request, null);
        source.subscribe(new BaseDataSubscriber<CloseableReference<PooledByteBuffer>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                // Intermediate results are skipped; only the final one is written.
                if (!dataSource.isFinished()) {
                    return;
                }
                CloseableReference<PooledByteBuffer> ref = dataSource.getResult();
                // Stays false when the result is null or the copy throws.
                boolean saved = false;
                if (ref != null) {
                    // FileOutputStream truncates an existing file at destPath; try-with-resources
                    // closes both streams before the finally runs.
                    try (InputStream in = new PooledByteBufferInputStream(ref.get());
                         OutputStream out = new FileOutputStream(destPath)) {
                        byte[] buffer = new byte[8192];
                        // Copies in 8 KB chunks until read returns -1 at the end of the buffer.
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                        saved = true;
                    } catch (IOException e) {
                        Log.w("ImageSaver", "save to " + destPath + " failed", e);
                    } finally {
                        // Closing the reference in finally hands the pooled buffer back even when
                        // the write fails.
                        CloseableReference.closeSafely(ref);
                    }
                }
                // The outcome is posted whether or not the copy succeeded.
                post(saved);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<PooledByteBuffer>> dataSource) {
                post(false);
            }

            // Both the success and failure paths go through here, so onResult always runs on the
            // main thread.
            private void post(final boolean saved) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(saved);
                    }
                });
            }
        }, CallerThreadExecutor.getInstance());
    }
}

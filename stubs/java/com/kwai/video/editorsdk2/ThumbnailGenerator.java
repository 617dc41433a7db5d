package com.kwai.video.editorsdk2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;

import com.kwai.video.editorsdk2.a.a.a_2.v;
import com.kwai.video.editorsdk2.a.a.a_2.x;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the video editor SDK (an outside renderer that can't be had): makes thumbnails of a
 * project's timeline, width x height each, from the video tracks' frames (a black image where no
 * frame can be decoded). Frames are decoded in the background; callbacks come on the main thread.
 */
public class ThumbnailGenerator {

    /** Receives a thumbnail. */
    public interface a_2 {
        void a(ThumbnailGenerator generator, Bitmap bitmap);
    }

    private final double interval;
    private final int width;
    private final int height;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile x project;

    /** @param interval seconds between the frames that {@link #a(int, a_2)} counts */
    public ThumbnailGenerator(Context context, double interval, int width, int height) {
        this.interval = interval;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    public void a(x project) {
        this.project = project;
    }

    /** The thumbnail of frame index, i.e. at index times the interval. */
    public void a(int index, a_2 callback) {
        a(index * interval, callback);
    }

    /** The thumbnail at timeSec of the project's timeline. */
    public void a(double timeSec, a_2 callback) {
        worker.execute(() -> {
            Bitmap bitmap = thumbnailAt(timeSec);
            handler.post(() -> {
                if (!worker.isShutdown()) {
                    callback.a(this, bitmap);
                }
            });
        });
    }

    /** Releases the generator; pending thumbnails are dropped. */
    public void a() {
        worker.shutdownNow();
    }

    private Bitmap thumbnailAt(double timeSec) {
        Bitmap frame = null;
        x p = project;
        if (p != null && p.c != null && p.c.length > 0) {
            // Finds the track that plays at timeSec (past the end: the last track's end), and the
            // time within its file.
            v track = p.c[0];
            double offset = timeSec;
            for (v t : p.c) {
                track = t;
                double length = EditorSdk2Utils.duration(t);
                if (offset < length || t == p.c[p.c.length - 1]) {
                    offset = Math.min(offset, length);
                    break;
                }
                offset -= length;
            }
            double fileTime = (track.e != null ? track.e.start : 0) + offset;
            try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
                retriever.setDataSource(track.c);
                frame = retriever.getFrameAtTime((long) (fileTime * 1000000), MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            } catch (IOException | RuntimeException e) {
                frame = null;
            }
        }
        if (frame == null) {
            Bitmap black = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            black.eraseColor(Color.BLACK);
            return black;
        }
        return Bitmap.createScaledBitmap(frame, width, height, true);
    }
}

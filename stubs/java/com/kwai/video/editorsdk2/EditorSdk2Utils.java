package com.kwai.video.editorsdk2;

import android.media.MediaMetadataRetriever;

import com.kwai.video.editorsdk2.a.a.a_2.TimeRange;
import com.kwai.video.editorsdk2.a.a.a_2.g;
import com.kwai.video.editorsdk2.a.a.a_2.r;
import com.kwai.video.editorsdk2.a.a.a_2.v;
import com.kwai.video.editorsdk2.a.a.a_2.x;
import com.kwai.video.editorsdk2.a.a.a_2.z;

import java.io.File;
import java.io.IOException;
import java.security.SecureRandom;

/**
 * Stand-in for the video editor SDK (an outside renderer that can't be had): helpers that build
 * project model objects.
 */
public class EditorSdk2Utils {

    private static final SecureRandom RANDOM = new SecureRandom();

    /** A time range of duration seconds from start seconds. */
    public static TimeRange a(double start, double duration) {
        TimeRange range = new TimeRange();
        range.start = start;
        range.duration = duration;
        return range;
    }

    /** A visual effect of type over range. */
    public static z a(int type, TimeRange range) {
        z effect = new z();
        effect.type = type;
        effect.range = range;
        return effect;
    }

    /** An image overlay of the image file at path; throws if there is no such file. */
    public static r a(String path) throws IOException {
        if (!new File(path).isFile()) {
            throw new IOException("no image file " + path);
        }
        return new r();
    }

    /** The default export options. */
    public static g b() throws EditorSdk2InternalErrorException {
        return new g();
    }

    /** A new random asset id. */
    public static long d() {
        return RANDOM.nextLong();
    }

    /** Length of the project in seconds: the sum of its video tracks' lengths. */
    static double duration(x project) {
        double total = 0;
        for (v track : project.c) {
            total += duration(track);
        }
        return total;
    }

    /** Length of a video track in seconds: its range, or else its whole file (0 if unreadable). */
    static double duration(v track) {
        if (track.e != null) {
            return track.e.duration;
        }
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(track.c);
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000.0;
        } catch (IOException | RuntimeException e) {
            return 0;
        }
    }
}

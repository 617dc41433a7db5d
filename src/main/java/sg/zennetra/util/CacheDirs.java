package sg.zennetra.util;

import android.content.Context;

import java.io.File;

import sg.zennetra.JoyoApp;

/**
 * The video cache directory shared by the proxy cache, VideoManager and the settings screen.
 */
public class CacheDirs {

    /** "video-cache" under the app's cache dir; created when missing. */
    public static File getCacheDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "video-cache");
        dir.mkdirs();
        return dir;
    }

    /** Total size of the files in the video cache directory, in whole MB. */
    public static long getCacheSize() {
        long bytes = 0;
        File[] files = getCacheDirectory(JoyoApp.getInstance()).listFiles();
        if (files != null) {
            for (File file : files) {
                bytes += file.length();
            }
        }
        return bytes / (1024 * 1024);
    }
}

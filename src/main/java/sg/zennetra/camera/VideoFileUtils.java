/*
 * Builds paths for recorded videos and their thumbnails inside one directory under the app's
 * internal files area, and decodes bitmaps from the asset manager. Both path helpers go through
 * getVideoDir, so any path request may create that directory or throw.
 */
package sg.zennetra.camera;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import sg.zennetra.JoyoApp;

public class VideoFileUtils {
    private static boolean sRecordingStarted = false;
    private static boolean sFileReady = false;
    private static boolean sCancelled = false;

    static File getVideoDir() {
        File videoDir = new File(JoyoApp.getInstance().getFilesDir() + "/videorecord/");
        // exists() is tested first because mkdirs() returns false for a directory that is already
        // there; if both fail, a RuntimeException is thrown instead of returning an unusable path.
        if (videoDir.exists() || videoDir.mkdirs()) {
            return videoDir;
        }
        throw new RuntimeException("create dir failed " + videoDir);
    }

    public static String getVideoPath(String name) {
        return getVideoDir() + "/" + name + ".mp4";
    }

    public static String getThumbnailPath(String name) {
        return getVideoDir() + "/" + name + ".jpg";
    }


    /**
     * Returns null when the asset cannot be opened or decoded, and closes the stream in either
     * case.
     */
    public static Bitmap loadAssetBitmap(final AssetManager am, String fileName) {
        Bitmap bitmap = null;
        InputStream is = null;
        try {
            is = am.open(fileName);
            bitmap = BitmapFactory.decodeStream(is);
        } catch (IOException e) {
            Log.e("Utils", "getBitmapFromAsset: ", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e("Utils", "getBitmapFromAsset: ", e);
                }
            }
        }
        return bitmap;
    }
}

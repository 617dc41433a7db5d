/*
 * Picks a storage directory for recorded video and image files and builds file paths inside it,
 * plus a helper that decodes bitmaps from app assets. The storage state is read once and cached in
 * static flags, so later calls reuse the first answer. When external storage is not both readable
 * and writable, a directory under the app's data folder is used instead.
 */
package sg.zennetra.camera;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import sg.zennetra.JoyoApp;

public class CameraUtils {
    //region video path
    private static boolean storageChecked = false;
    private static boolean canWrite = false;
    private static boolean canRead = false;

    private static boolean canUseExternalStorage() {
        if (storageChecked) {
            return canWrite && canRead;
        }

        // Marked checked before the query, so if it throws, both flags stay false and every later
        // call returns false without retrying.
        storageChecked = true;
        try {
            String state = Environment.getExternalStorageState();
            if (Environment.MEDIA_MOUNTED.equals(state)) {
                canWrite = true;
                canRead = true;
            } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                canWrite = false;
                canRead = true;
            } else {
                canWrite = false;
                canRead = false;
            }
        } catch (Exception e) {
            Log.e("Utils", "canUseExternalStorage: ", e);
        }
        return canWrite && canRead;
    }

    static File getVideoDir() {
        File file;
        if (!canUseExternalStorage()) {
            Log.w("Utils", "getVideoDir() called cant use external storage!");
            file = new File("/data/data/" + JoyoApp.getInstance().getPackageName() + "/videorecord/");
        } else {
            file = Environment.getExternalStorageDirectory();
        }

        // mkdir creates only the last path component, so a missing parent also ends in the
        // exception.
        if (!file.exists() && !file.mkdir()) {
            throw new RuntimeException("create dir failed " + file);
        }
        return file;
    }

    public static String getVideoPath(String file) {
        // For example, "clip" becomes the directory path followed by "/clip.mp4".
        return getVideoDir() + "/" + file + ".mp4";
    }

    public static String getImagePath(String path) {
        return getVideoDir() + "/" + path + ".jpg";
    }
    //endregion

    public static Bitmap getBitmapFromAsset(AssetManager am, String strName) {
        Bitmap bitmap = null;
        InputStream istr = null;
        try {
            istr = am.open(strName);
            // Yields null when the stream cannot be decoded; an IOException from open also leaves
            // null, so callers must check.
            bitmap = BitmapFactory.decodeStream(istr);
        } catch (IOException e) {
            Log.e("Utils", "getBitmapFromAsset: ", e);
        } finally {
            if (istr != null) {
                try {
                    istr.close();
                } catch (IOException e) {
                    Log.e("Utils", "getBitmapFromAsset: ", e);
                }
            }
        }
        return bitmap;
    }
}

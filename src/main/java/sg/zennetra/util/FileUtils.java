/*
 * Static helpers for local files: delete the plain files in one directory, delete a whole tree,
 * compute a file's CRC32, and copy one file to another. Errors during deletion and checksumming
 * are printed rather than thrown, while copy failures propagate to the caller.
 */
package sg.zennetra.util;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

public class FileUtils {
    private static final String externalStoragePath = Environment
            .getExternalStorageDirectory().getPath();

    /**
     * Removes only the direct children that are files, so subdirectories and their contents stay.
     * listFiles returns null when dirs is not a directory or can't be read, and then nothing
     * happens.
     */
    public static void deleteFiles(File dirs) {
        File[] files = dirs.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.isDirectory() && f.exists()) {
                    try {
                        f.delete();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    public static void deleteRecursively(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else {
                    // Children are removed first because File.delete fails on a directory that
                    // still has entries.
                    String[] content = file.list();
                    for (String tmp_string : content) {
                        deleteRecursively(path + File.separator + tmp_string);
                    }
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static long computeCrc32(String path) {
        CheckedInputStream check = null;
        try {
            check = new CheckedInputStream(new FileInputStream(path), new CRC32());
        } catch (FileNotFoundException e) {
            Log.e("CRC32", "file not found " + path, e);
            // 0 also comes back when reading fails, so callers get 0 for any file that could not
            // be checksummed.
            return 0;
        }
        try {
            byte[] buf = new byte[512];
            // read to the end so the checksum covers the whole file
            while (check.read(buf) >= 0) {
            }
            long result = check.getChecksum().getValue();
            Log.d("CRC32", "" + result + " " + path);
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } finally {
            try {
                check.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void copyFile(File source, File dest) throws IOException {
        InputStream in = new FileInputStream(source);
        // The nested try blocks close out before in, and in still closes when opening dest throws.
        try {
            OutputStream out = new FileOutputStream(dest);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at the end of the file, which ends the loop. An existing dest is
                // overwritten.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}

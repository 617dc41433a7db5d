package com.velbeno.retrofit.multipart;

/**
 * Upload progress listener of the parts built by {@link FileParts}.
 */
public interface ProgressListener {

    /**
     * Called as bytes are written: current of total bytes of the part so far, with the extra
     * object the part was built with. Returning true cancels the upload.
     */
    boolean onProgress(int current, int total, Object extra);
}

package com.velbeno.image;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

/**
 * Receives the result of {@link ImageLoader#load}, on the main thread.
 */
public interface ImageCallback {

    /** The loaded image, or null when the load failed or the image is not a still bitmap. */
    void onLoaded(@Nullable Drawable drawable);

    /** Load progress from 0 to 1. */
    void onProgress(float progress);
}

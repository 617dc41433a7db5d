package com.velbeno.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.request.ImageRequest;

/**
 * Loads images through Fresco's image pipeline.
 */
public class ImageLoader {

    /**
     * Fetches and decodes the image of request and hands a copy of its bitmap to callback on the
     * main thread (null on failure or for an image that is not a still bitmap).
     */
    public static void load(ImageRequest request, final ImageCallback callback) {
        DataSource<CloseableReference<CloseableImage>> source =
                Fresco.getImagePipeline().fetchDecodedImage(request, null);
        source.subscribe(new BaseDataSubscriber<CloseableReference<CloseableImage>>() {
            @Override
            protected void onNewResultImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                if (!dataSource.isFinished()) {
                    return;
                }
                CloseableReference<CloseableImage> ref = dataSource.getResult();
                Drawable drawable = null;
                try {
                    if (ref != null && ref.get() instanceof CloseableStaticBitmap) {
                        // The pipeline may reuse its bitmap once the reference is closed.
                        Bitmap bitmap = ((CloseableStaticBitmap) ref.get()).getUnderlyingBitmap();
                        drawable = new BitmapDrawable(Resources.getSystem(), bitmap.copy(bitmap.getConfig(), false));
                    }
                } finally {
                    CloseableReference.closeSafely(ref);
                }
                callback.onLoaded(drawable);
            }

            @Override
            protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                callback.onLoaded(null);
            }

            @Override
            public void onProgressUpdate(DataSource<CloseableReference<CloseableImage>> dataSource) {
                callback.onProgress(dataSource.getProgress());
            }
        }, UiThreadImmediateExecutorService.getInstance());
    }
}

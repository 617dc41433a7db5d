/*
 * This Fresco image view gives every controller it builds the same controller listener. Each
 * constructor calls init, which creates that listener once per view. setImageURI builds a pipeline
 * controller for the URI with the listener attached and the current controller passed as the old
 * one.
 */
package sg.zennetra.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Subclass of SimpleDraweeView that attaches the same listener to every controller it builds.
 */
public class JoyoDraweeView extends SimpleDraweeView {

    /**
     * Created in init and reused for every controller setImageURI builds.
     */
    ControllerListener listener;
    Uri imageUri;


    public JoyoDraweeView(Context context, com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init(context, null);
    }

    public JoyoDraweeView(Context context) {
        super(context);
        init(context, null);
    }

    public JoyoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public JoyoDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public JoyoDraweeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    void init(Context context, AttributeSet attrs) {


        listener = new com.facebook.drawee.controller.BaseControllerListener() {

            @Override
            public void onIntermediateImageSet(String id, @Nullable Object imageInfo) { // onIntermediateImageSet

                // The image info is cast to the pipeline's ImageInfo type before it is handed on.
                // A null value passes the cast.
                onIntermediateImage(id, (com.facebook.imagepipeline.image.ImageInfo) imageInfo);

            }

            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {  // onFinalImageSet

                onFinalImage(id, (com.facebook.imagepipeline.image.ImageInfo) imageInfo, animatable);
            }

            @Override
            public void onFailure(String id, Throwable throwable) { // onFailure

            }

            // This hook and onFinalImage have empty bodies, so loads run with no extra action, and
            // failures are ignored as well.
            public void onIntermediateImage(String id, @Nullable com.facebook.imagepipeline.image.ImageInfo imageInfo) {
            }

            public void onFinalImage(String id, @Nullable com.facebook.imagepipeline.image.ImageInfo imageInfo, @Nullable Animatable animatable) {
            }

        };


    }

    @Override
    public void setImageURI(Uri uri) {
        // The URI is stored before the new controller is built.
        imageUri = uri;

        // Passing the current controller as the old one lets Fresco reuse it instead of creating a
        // new controller for each URI.
        setController(((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) ((com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder) com.facebook.drawee.backends.pipeline.Fresco.newDraweeControllerBuilder().setControllerListener(listener)).setUri(uri)
                .setOldController(getController())).build());
    }

}

// Stands in for PhotoDraweeView 1.1.x (me.relex.photodraweeview.PhotoDraweeView): a Fresco drawee that zooms.
package me.relex.photodraweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * Draws its image through the Attacher's matrix and hands every touch to the Attacher, which
 * pinch-zooms, drags, toggles the zoom on double tap and reports taps.
 */
public class PhotoDraweeView extends SimpleDraweeView {
    private Attacher mAttacher;

    public PhotoDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    public PhotoDraweeView(Context context) {
        super(context);
        init();
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PhotoDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Shows the photo whole (fit centre) and creates the Attacher once; later calls keep it.
     */
    protected void init() {
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        if (mAttacher == null || mAttacher.getDraweeView() == null) {
            mAttacher = new Attacher(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mAttacher.onTouch(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int saveCount = canvas.save();
        canvas.concat(mAttacher.mMatrix);
        super.onDraw(canvas);
        canvas.restoreToCount(saveCount);
    }

    public Attacher getAttacher() {
        return mAttacher;
    }

    public void setMinimumScale(float minimumScale) {
        mAttacher.mMinScale = minimumScale;
    }

    public void setMediumScale(float mediumScale) {
        mAttacher.mMidScale = mediumScale;
    }

    public void setMaximumScale(float maximumScale) {
        mAttacher.mMaxScale = maximumScale;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        mAttacher.mPhotoTapListener = listener;
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mAttacher.mViewTapListener = listener;
    }

    /**
     * Replaces the Attacher's own double-tap handling; null restores it.
     */
    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        mAttacher.setOnDoubleTapListener(listener);
    }

    /**
     * Loads the photo through Fresco; the zoom is reset now and again once the photo is shown.
     */
    public void setPhotoUri(Uri uri) {
        mAttacher.reset(false);
        setController(Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setOldController(getController())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        mAttacher.reset(true);
                    }
                })
                .build());
    }
}

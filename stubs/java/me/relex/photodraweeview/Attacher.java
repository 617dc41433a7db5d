// Stands in for PhotoDraweeView 1.1.x (me.relex.photodraweeview.Attacher): the zoom/drag/tap logic.
package me.relex.photodraweeview;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.DraweeView;

import java.lang.ref.WeakReference;

/**
 * Keeps the drawee's draw matrix. Pinch scales it within [minimum, maximum], a drag moves it
 * (the photo is kept over the view, or centred when smaller), a double tap steps the scale to
 * medium, then maximum, then back to minimum, a single tap goes to the photo-tap listener when it
 * lands on the photo and to the view-tap listener otherwise, and a long press performs the view's
 * long click.
 */
public class Attacher implements GestureDetector.OnDoubleTapListener {
    final Matrix mMatrix = new Matrix();
    float mMinScale = 1.0f, mMidScale = 1.75f, mMaxScale = 3.0f;
    OnPhotoTapListener mPhotoTapListener;
    OnViewTapListener mViewTapListener;
    private final WeakReference<DraweeView<GenericDraweeHierarchy>> mDraweeView;
    private final GestureDetector mGestureDetector;
    private final ScaleGestureDetector mScaleDetector;
    private final RectF mDisplayRect = new RectF();
    private final float[] mValues = new float[9];
    private boolean mImageShown;

    public Attacher(DraweeView<GenericDraweeHierarchy> draweeView) {
        mDraweeView = new WeakReference<>(draweeView);
        mScaleDetector = new ScaleGestureDetector(draweeView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        float factor = detector.getScaleFactor();
                        float target = Math.max(mMinScale, Math.min(mMaxScale, getScale() * factor));
                        postScale(target / getScale(), detector.getFocusX(), detector.getFocusY());
                        return true;
                    }
                });
        mGestureDetector = new GestureDetector(draweeView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (!mScaleDetector.isInProgress()) {
                    mMatrix.postTranslate(-dx, -dy);
                    checkAndInvalidate();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                DraweeView<GenericDraweeHierarchy> view = getDraweeView();
                if (view != null) {
                    view.performLongClick();
                }
            }
        });
        mGestureDetector.setOnDoubleTapListener(this);
    }

    public DraweeView<GenericDraweeHierarchy> getDraweeView() {
        return mDraweeView.get();
    }

    public float getMinimumScale() {
        return mMinScale;
    }

    public float getMaximumScale() {
        return mMaxScale;
    }

    public float getScale() {
        mMatrix.getValues(mValues);
        return (float) Math.hypot(mValues[Matrix.MSCALE_X], mValues[Matrix.MSKEW_Y]);
    }

    public OnPhotoTapListener getOnPhotoTapListener() {
        return mPhotoTapListener;
    }

    public OnViewTapListener getOnViewTapListener() {
        return mViewTapListener;
    }

    /**
     * The photo's rect on screen after the zoom, or null while no photo is shown.
     */
    public RectF getDisplayRect() {
        DraweeView<GenericDraweeHierarchy> view = getDraweeView();
        if (view == null || !view.hasHierarchy() || !mImageShown) {
            return null;
        }
        view.getHierarchy().getActualImageBounds(mDisplayRect);
        if (mDisplayRect.isEmpty()) {
            return null;
        }
        mMatrix.mapRect(mDisplayRect);
        return mDisplayRect;
    }

    /**
     * Scales to the given scale around (focalX, focalY), in 200 ms when animate is set.
     */
    public void setScale(float scale, final float focalX, final float focalY, boolean animate) {
        if (!animate) {
            postScale(scale / getScale(), focalX, focalY);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofFloat(getScale(), scale);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                postScale((Float) animation.getAnimatedValue() / getScale(), focalX, focalY);
            }
        });
        animator.start();
    }

    void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        mGestureDetector.setOnDoubleTapListener(listener != null ? listener : this);
    }

    /**
     * Back to scale 1, noting whether a photo is now shown.
     */
    void reset(boolean imageShown) {
        mImageShown = imageShown;
        mMatrix.reset();
        checkAndInvalidate();
    }

    boolean onTouch(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        DraweeView<GenericDraweeHierarchy> view = getDraweeView();
        if (view == null) {
            return false;
        }
        RectF rect = getDisplayRect();
        if (mPhotoTapListener != null && rect != null && rect.contains(e.getX(), e.getY())) {
            mPhotoTapListener.onPhotoTap(view, (e.getX() - rect.left) / rect.width(),
                    (e.getY() - rect.top) / rect.height());
            return true;
        }
        if (mViewTapListener != null) {
            mViewTapListener.onViewTap(view, e.getX(), e.getY());
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        float scale = getScale();
        float target = scale < mMidScale ? mMidScale : scale < mMaxScale ? mMaxScale : mMinScale;
        setScale(target, e.getX(), e.getY(), true);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    private void postScale(float factor, float focalX, float focalY) {
        mMatrix.postScale(factor, factor, focalX, focalY);
        checkAndInvalidate();
    }

    /**
     * Moves the matrix so the photo covers the view where it is larger than the view and is
     * centred where it is smaller, then redraws.
     */
    private void checkAndInvalidate() {
        DraweeView<GenericDraweeHierarchy> view = getDraweeView();
        if (view == null) {
            return;
        }
        RectF rect = getDisplayRect();
        if (rect != null) {
            mMatrix.postTranslate(fix(rect.left, rect.right, view.getWidth()),
                    fix(rect.top, rect.bottom, view.getHeight()));
        }
        view.invalidate();
    }

    private static float fix(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        return start > 0 ? -start : end < size ? size - end : 0;
    }
}

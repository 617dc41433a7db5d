package sg.zennetra.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import me.relex.photodraweeview.PhotoDraweeView;

/**
 * Subclass of PhotoDraweeView whose init() installs DoubleTapListener on top of the inherited setup.
 */
public class JoyoPhotoView extends PhotoDraweeView {

    public JoyoPhotoView(Context context, com.facebook.drawee.generic.GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    public JoyoPhotoView(Context context) {
        super(context);
        init();
    }

    public JoyoPhotoView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public JoyoPhotoView(Context context, AttributeSet attr, int flags) {
        super(context, attr, flags);
        init();
    }

    @Override
    protected void init() {
        // super.init() runs first so that getAttacher() is available for the listener.
        super.init();
        setOnDoubleTapListener(new DoubleTapListener(getAttacher()));
    }

    public static class DoubleTapListener implements GestureDetector.OnDoubleTapListener {

        protected me.relex.photodraweeview.Attacher attacher;

        public DoubleTapListener(me.relex.photodraweeview.Attacher attacher) {
            setAttacher(attacher);
        }

        /**
         * A tap inside the display rect reports its position to the photo tap listener as fractions of the
         * rect. For example, x 300 on a rect with left 100 and width 400 gives 0.5. Otherwise
         * the view tap listener gets the raw coordinates. A null attacher or view returns false.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean onClick = false;
            if (attacher == null)
                return onClick;

            com.facebook.drawee.view.DraweeView<com.facebook.drawee.generic.GenericDraweeHierarchy> draweeView = attacher.getDraweeView();
            if (draweeView == null)
                return onClick;


            if (attacher.getOnPhotoTapListener() != null) {
                RectF displayRect = attacher.getDisplayRect();
                if (null != displayRect) {
                    final float x = e.getX(), y = e.getY();

                    // Check to see if the user tapped on the photo
                    if (displayRect.contains(x, y)) {
                        float xResult = (x - displayRect.left)
                                / displayRect.width();
                        float yResult = (y - displayRect.top)
                                / displayRect.height();
                        attacher.getOnPhotoTapListener().onPhotoTap(draweeView, xResult, yResult);
                        return true;
                    }
                }
            }
            if (attacher.getOnViewTapListener() != null) {
                attacher.getOnViewTapListener().onViewTap(draweeView, e.getX(), e.getY());
                onClick = true;
            }

            return onClick;
        }

        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            boolean onDoubleTap = false;
            if(attacher == null)
                return onDoubleTap;
            onDoubleTap = true;
            try {
                float scale = attacher.getScale();
                float x = ev.getX();
                float y = ev.getY();
                // Toggles between two scales around the tap: below the maximum scale it goes to the
                // maximum, otherwise to the minimum. Exceptions are swallowed, and the method still returns true
                // once an attacher exists.
                if (scale < attacher.getMaximumScale()) {
                    attacher.setScale(attacher.getMaximumScale(), x, y, true);
                } else {
                    attacher.setScale(attacher.getMinimumScale(), x, y, true);
                }
            } catch (Exception e) {
                // ignored
            }
            return onDoubleTap;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            // Wait for the confirmed onDoubleTap() instead
            return false;
        }

        public void setAttacher(me.relex.photodraweeview.Attacher attacher) {
            this.attacher = attacher;
        }
    }
}

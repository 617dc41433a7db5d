package sg.zennetra.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import me.relex.a.g;

/**
 * Subclass of g whose e() installs DoubleTapListener on top of the inherited setup.
 */
public class JoyoPhotoView extends g {

    public JoyoPhotoView(Context context, com.facebook.g.f.a_2 hierarchy) {
        super(context, hierarchy);
        e();
    }

    public JoyoPhotoView(Context context) {
        super(context);
        e();
    }

    public JoyoPhotoView(Context context, AttributeSet attr) {
        super(context, attr);
        e();
    }

    public JoyoPhotoView(Context context, AttributeSet attr, int flags) {
        super(context, attr, flags);
        e();
    }

    @Override
    protected void e() {
        // super.e() runs first so that getAttacher() is available for the listener.
        super.e();
        setOnDoubleTapListener(new DoubleTapListener(getAttacher()));
    }

    public static class DoubleTapListener implements GestureDetector.OnDoubleTapListener {

        protected me.relex.a.a_2 attacher;

        public DoubleTapListener(me.relex.a.a_2 attacher) {
            setAttacher(attacher);
        }

        /**
         * A tap inside the display rect reports its position to attacher.f() as fractions of the
         * rect. For example, x 300 on a rect with left 100 and width 400 gives 0.5. Otherwise
         * attacher.g() gets the raw coordinates. A null attacher or view returns false.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            boolean onClick = false;
            if (attacher == null)
                return onClick;

            com.facebook.g.i.c_2<com.facebook.g.f.a_2> draweeView = attacher.a();
            if (draweeView == null)
                return onClick;


            if (attacher.f() != null) {
                RectF displayRect = attacher.i();
                if (null != displayRect) {
                    final float x = e.getX(), y = e.getY();

                    // Check to see if the user tapped on the photo
                    if (displayRect.contains(x, y)) {
                        float xResult = (x - displayRect.left)
                                / displayRect.width();
                        float yResult = (y - displayRect.top)
                                / displayRect.height();
                        attacher.f().a(draweeView, xResult, yResult);
                        return true;
                    }
                }
            }
            if (attacher.g() != null) {
                attacher.g().a(draweeView, e.getX(), e.getY());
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
                float scale = attacher.e();
                float x = ev.getX();
                float y = ev.getY();
                // Toggles between two scales around the tap: below attacher.d() it goes to d(),
                // otherwise to b(). Exceptions are swallowed, and the method still returns true
                // once an attacher exists.
                if (scale < attacher.d()) {
                    attacher.a(attacher.d(), x, y, true);
                } else {
                    attacher.a(attacher.b(), x, y, true);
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

        public void setAttacher(me.relex.a.a_2 attacher) {
            this.attacher = attacher;
        }
    }
}

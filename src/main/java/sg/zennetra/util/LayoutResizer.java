/*
 * Keeps an activity's content view sized to the area left above the soft keyboard by resetting the
 * content's height on every global layout pass. attach must be called after the content view is
 * set, since it takes the first child of the content frame.
 */
package sg.zennetra.util;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class LayoutResizer {

    private View contentView;

    private int lastVisibleHeight;

    private FrameLayout.LayoutParams contentParams;

    /**
     * The registered listener holds the instance, so no reference needs to be kept.
     */
    public static void attach(Activity activity) {
        new LayoutResizer(activity);
    }

    private LayoutResizer(Activity activity) {
        FrameLayout content = (FrameLayout) activity.findViewById(android.R.id.content);
        contentView = content.getChildAt(0);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                adjustLayout();
            }
        });
        contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
    }

    // Shrinks the content to the visible area while the soft keyboard covers more than a quarter of the screen.
    private void adjustLayout() {
        int height = getVisibleHeight();
        if (height != lastVisibleHeight) {
            int rootHeight = contentView.getRootView().getHeight();
            int keyboardHeight = rootHeight - height;
            // For example, a root of 2000 with 1200 visible gives a keyboard of 800, which is
            // above 500, so the height becomes 1200; 1950 visible leaves 50, and the height
            // returns to 2000.
            if (keyboardHeight > (rootHeight / 4)) {
                contentParams.height = rootHeight - keyboardHeight;
            } else {
                contentParams.height = rootHeight;
            }
            contentView.requestLayout();

            // Remembering the height stops the layout pass triggered by requestLayout from
            // adjusting again.
            lastVisibleHeight = height;
        }
    }

    private int getVisibleHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        return r.bottom - r.top;
    }
}

/*
 * Keeps a weak reference to a view, so the view is not held alive, plus a width and height that
 * are only read here.
 */
package sg.zennetra.player;

import android.view.View;

import java.lang.ref.WeakReference;

public final class ViewSize {
    private WeakReference<View> viewRef;
    private int width;
    private int height;
    private int mode = 0;

    public ViewSize(View view) {
        viewRef = new WeakReference<>(view);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

/*
 * Holds a weakly referenced view, so the view is not kept alive by it, plus a width and height
 * that VideoTextureView reads back through its getters.
 */
package sg.zennetra.player;

import android.view.View;

import java.lang.ref.WeakReference;

public final class TextureSize {
    private WeakReference<View> viewRef;
    private int width;
    private int height;
    private int reserved = 0;

    public TextureSize(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

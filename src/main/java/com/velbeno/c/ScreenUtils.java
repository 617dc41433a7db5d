package com.velbeno.c;

import android.content.Context;

/**
 * Screen metrics.
 */
public class ScreenUtils {

    /** Returns the screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

package com.velbeno.c;

import android.content.Context;

/**
 * Screen metrics.
 */
public class h {

    /** Returns the screen width in pixels. */
    public static int a(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}

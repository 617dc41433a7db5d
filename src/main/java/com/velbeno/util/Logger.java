package com.velbeno.util;

import android.util.Log;

/**
 * Debug logging.
 */
public class Logger {

    /** Writes msg to the debug log under tag. */
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}

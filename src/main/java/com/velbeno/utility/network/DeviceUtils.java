package com.velbeno.utility.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

/**
 * Network state of the device and the time of the user's last interaction.
 */
public class DeviceUtils {

    /** {@link SystemClock#elapsedRealtime()} of the last {@link #onUserInteraction} call, 0 if none. */
    public static volatile long lastInteractionMillis;

    /**
     * Returns "WIFI" on a connected Wi-Fi network, "MOBILE" on any other connected network and
     * "NONE" when there is no connection.
     */
    public static String getNetworkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return "NONE";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
    }

    /** True while some network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /** Records the time of a user interaction (e.g. a tap on the player). */
    public static void onUserInteraction(Context context) {
        lastInteractionMillis = SystemClock.elapsedRealtime();
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}

// Stands in for Firebase Analytics (support-library era; com.google.firebase.analytics.FirebaseAnalytics): events go to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Analytics can't be had here: each event is written to the log under the tag "FA".
 */
public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        Log.i("FA", "logEvent " + name + " " + params);
    }
}

package com.crash.report;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Stand-in for the crash-report service (a Fabric kit that can't be had). It sends no reports; it
 * keeps the id of the signed-in user that reports would carry.
 */
public class CrashReporter extends Kit<Void> {

    private static volatile String userId;

    /** Sets the id of the user that crash reports are filed under. */
    public static void setUserId(String id) {
        userId = id;
        Log.i("CrashReporter", "user id " + id);
    }
}

/*
 * Supplies the values LogReporter reads for each report: session, user, app, version and network
 * data, an enable switch, optional extra parameters and a location.
 */
package com.velbeno.gifshow.log;

import android.support.annotation.Nullable;

import com.velbeno.gifshow.log.model.LogEvent;

import java.util.Map;

public interface LogParams {
    /**
     * A non-null value makes LogReporter mark its time zone section with category type 1 and this
     * ID.
     */
    Long getCategoryId();

    String getAppName();

    String getChannel();

    int getAppId();

    String getVersionName();

    int getVersionCode();

    int getNetworkType();

    String getSessionKey();

    String getUserId();

    /**
     * A null uid is sent as 0.
     */
    Long getUid();

    long getTimestamp();

    long getDuration();

    int getPageType();

    boolean isEnabled();

    /**
     * May return null; LogReporter turns null or empty into an empty key-value array.
     */
    @Nullable
    Map<String, String> getExtraParams();

    LogFilter getLogFilter();

    LogEvent getLocation();
}

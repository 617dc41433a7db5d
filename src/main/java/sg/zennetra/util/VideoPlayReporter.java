/*
 * Queues one record per video play in the preferences under video_played_data. It uploads the
 * whole queue through the API service at most about every two minutes, or at once when forced. The
 * queue survives restarts because it lives in preferences, and the sent part is removed only after
 * the server answers.
 */
package sg.zennetra.util;

import android.support.annotation.NonNull;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import io.reactivex.functions.Consumer;

import sg.zennetra.JoyoApp;

public class VideoPlayReporter {
    // queues a played-video record and reports the stored batch when due
    public static void recordVideoPlay(long videoId, long loadingTimeHitCache, long loadingTimeHitNetwork) {
        JsonObject playedData = new JsonObject();
        playedData.put("video_id", videoId);
        playedData.put("duration", loadingTimeHitCache);
        playedData.put("p_duration", loadingTimeHitNetwork);
        JsonArray playedList = JoyoApp.getPreferences().getJsonArray(
                "video_played_data");
        if (playedList == null) {
            playedList = new JsonArray();
        }
        playedList.add(playedData);
        Tools.logWarn("LogUtils", "reportVideoPlay " + playedList.toString());
        JoyoApp.getPreferences().putJsonArray("video_played_data",
                playedList);
        checkToReportVideoPlay(false);
    }

    /**
     * Time of the last upload in milliseconds; 0 means no timing window has started yet. The field
     * is static, so it resets when the process restarts.
     */
    private static long lastReportTime = 0;

    public static void checkToReportVideoPlay(boolean force) {
        long now = System.currentTimeMillis();
        boolean report = false;
        if (force) {
            report = true;
        } else {
            // The first unforced check only starts the clock and never reports. For example, with
            // last set to 1000 and now at 121000 the gap is 120000, so a later call reports.
            if (lastReportTime == 0) {
                lastReportTime = now;
            } else if (lastReportTime > 0) {
                long internal = now - lastReportTime;
                // report at most every two minutes
                if (internal >= 120000L) {
                    report = true;
                } else {
                    report = false;
                }
            }
            Tools.logWarn("LogUtils",
                    "checkToReportVideoPlay now=" + now + " last="
                            + lastReportTime);
        }
        Tools.logWarn("LogUtils", "checkToReportVideoPlay report=" + report
                + " force=" + force);
        if (report) {
            JsonArray playedArray = JoyoApp.getPreferences().getJsonArray(
                    "video_played_data");
            // An empty or missing queue sends nothing and leaves lastReportTime unchanged, so the
            // next play can report at once.
            if (playedArray != null && playedArray.size() > 0) {
                JsonObject json = new JsonObject();
                json.put("video_played", playedArray);
                // Plays queued while the request is in flight are added after these entries, so
                // removing sentCount items from the front drops only what was sent; for example, 3
                // sent with 5 stored keeps the last 2.
                final int sentCount = playedArray.size();
                JoyoApp.getApiService()
                        .reportClientLog(json.toString(), null)
                        .doOnNext(new Consumer<JsonObject>() {
                            @Override
                            public void accept(@NonNull JsonObject resp) throws Exception {
                                Tools.logWarn("LogUtils", "resp: " + resp.toString());
                                // The sent records are removed from the stored queue only in the
                                // response callback, so a failed request keeps them for the next report.
                                JsonArray current = JoyoApp.getPreferences().getJsonArray(
                                        "video_played_data");
                                if (current == null || current.size() <= sentCount) {
                                    JoyoApp.getPreferences().remove(
                                            "video_played_data");
                                } else {
                                    for (int i = 0; i < sentCount; i++) {
                                        current.remove(0);
                                    }
                                    JoyoApp.getPreferences().putJsonArray("video_played_data",
                                            current);
                                }
                            }
                        }).subscribe();
                // The clock restarts when the request is sent, not when the server answers, so an
                // unforced retry after a failed upload waits another two minutes.
                lastReportTime = System.currentTimeMillis();
            }
        }
    }
}

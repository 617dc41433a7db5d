/*
 * Keeps one process-wide list of video ids, saved as text in preferences under one key, reported
 * to the server and removed once the server accepts them. getInstance loads the saved ids on its
 * first call only and immediately uploads them. The add methods skip duplicate ids and save after
 * each change; uploadIgnoreFeeds sends a snapshot and, on a result of "1", removes only that
 * snapshot, so ids added while the request is pending remain for the next upload.
 */
package sg.zennetra.feed;

import android.util.Log;

import io.reactivex.functions.Consumer;

import java.util.LinkedList;
import java.util.List;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import sg.zennetra.JoyoApp;
import sg.zennetra.util.Tools;

public class IgnoredFeeds {

    private static final String TAG = IgnoredFeeds.class.getName();
    /**
     * Starts as an empty JsonArray used as a List of Long; load replaces it with the stored array
     * when one is found. The saved text is the list's toString, and load reads it back with
     * getJsonArray.
     */
    List<Long> feeds = new JsonArray();

    /**
     * Built eagerly; getInstance is the only public way in and triggers the one-time load.
     */
    private static final IgnoredFeeds instance = new IgnoredFeeds();

    private boolean loaded;

    public static IgnoredFeeds getInstance() {
        instance.load();
        return instance;
    }

    /**
     * contains makes each id check linear in the list size; the whole list is saved again on every
     * call that gets past the empty check.
     */
    void addFeeds(long... args) {
        Tools.logWarn(TAG, "addNewFeeds() called with: feeds = [" + args + "]");
        if (args == null || args.length == 0) return;

        for (long feed : args) {
            if (!feeds.contains(feed)) {
                feeds.add(feed);
            }
        }
        Log.w(TAG, "after addFeeds = " + feeds);
        JoyoApp.getPreferences().putString("FeedsPlayStatistic_Feeds", feeds.toString());
    }

    /**
     * Gathers video_id from each object entry, skipping entries that are not objects, then adds
     * them all through addFeeds in one save.
     */
    void addFeedsFromJson(JsonArray feedsArr) {
        if (feedsArr == null || feedsArr.isEmpty()) return;
        List<Long> tmp = new LinkedList<>();
        for (int j = 0; j < feedsArr.size(); j++) {

            JsonObject feedObj = feedsArr.getJsonObjectAt(j);
            if (feedObj != null) {
                Long id = feedObj.getLongOrZero("video_id");
                if (id != null) {
                    tmp.add(id);
                } else {
                    Log.e(TAG, "addFeeds: get a null video_id" + feedObj);
                }
            }
        }
        addFeeds(toLongArray(tmp));
    }

    /**
     * feed is a long, so remove boxes it and calls List.remove(Object): ids are removed by value,
     * not treated as indexes.
     */
    public void removeFeeds(long... args) {
        Log.w(TAG, "removeFeeds() called with: feedId = [" + args + "]");

        if (args == null || args.length == 0) return;
        for (long feed : args) {
            if (!feeds.remove(feed)) {
                Log.w(TAG, "removeFeeds: cant find this feed=" + feed);
            }
        }
        JoyoApp.getPreferences().putString("FeedsPlayStatistic_Feeds", feeds.toString());
        Log.w(TAG, "after removeFeeds = " + feeds);
    }

    /**
     * Unboxes a list into a primitive array for the varargs methods; null or empty gives a
     * zero-length array.
     */
    private long[] toLongArray(List<Long> list) {
        long[] rt = new long[0];
        if (list == null || list.isEmpty()) {
            return rt;
        }
        rt = new long[list.size()];
        for (int j = 0; j < list.size(); j++) {
            rt[j] = list.get(j);
        }
        return rt;
    }

    public void removeFeedList(List<Long> feeds) {
        removeFeeds(toLongArray(feeds));
    }

    /**
     * loaded is set before reading, so load runs once per process even when nothing is stored.
     */
    private void load() {
        if (!loaded) {
            loaded = true;
            JsonArray json = JoyoApp.getPreferences().getJsonArray("FeedsPlayStatistic_Feeds");
            if (json != null && !json.isEmpty()) {
                feeds = json;
            }
            Log.w(TAG, "load() called mFeeds=" + feeds);
            // Saved ids left from an earlier run are sent on first access.
            uploadIgnoreFeeds();
        }
    }

    public void uploadIgnoreFeeds() {
        // No request is made for an empty list.
        if (feeds.isEmpty()) return;
        // Example: [5, 9] is sent, then 12 is added; on success 5 and 9 are removed and [12] stays
        // for the next upload.
        final List<Long> snapshot = new LinkedList<>(feeds);
        // Strips the brackets from the list's text form to get the comma-separated id list the
        // request takes.
        String feedsStr = feeds.toString().replace("[", "").replace("]", "");
        Log.w(TAG, "uploadIgnoreFeeds() called mFeeds=" + feedsStr);
        JoyoApp.getApiService().reportIgnoreVideo(feedsStr)
                .doOnNext(new Consumer<JsonObject>() {
                    @Override
                    public void accept(JsonObject rsp) throws Exception {
                        Log.w(TAG, "resp: " + rsp.toString());
                        // Any result other than "1" keeps every id, so the same ids are sent again
                        // on the next upload.
                        if ("1".equals(rsp.getStringOrEmpty("result"))) {
                            Tools.logWarn(TAG, "uploadIgnoreFeeds accept() success remove [" + snapshot + "]");
                            removeFeedList(snapshot);
                        } else {
                            Log.e(TAG, "uploadIgnoreFeeds get a failed result " + rsp);
                        }
                    }
                })
                .subscribe();
    }


}

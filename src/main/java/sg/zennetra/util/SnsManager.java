/*
 * Singleton that owns one SnsItem per supported network, hands out items by SnsType, passes
 * activity results to them, and holds the listener that their login callbacks notify. The items
 * load their saved state from preferences the first time getInstance runs.
 */
package sg.zennetra.util;

import android.content.Intent;
import android.util.Log;

public class SnsManager {
    private static String TAG = SnsManager.class.getName();
    private static SnsManager instance = new SnsManager();
    /**
     * The order here must match SnsType, because getItem and isActive index this array by
     * position.
     */
    private SnsItem[] items = {new FacebookSns(), new TwitterSns(), new YoutubeProvider()};
    /**
     * Read by the items' login callbacks, which skip the notification while it is null.
     */
    SnsListener listener;

    public void resetItems() {
        for (SnsItem item : items) {
            item.logout();
        }
        items = new SnsItem[]{new FacebookSns(), new TwitterSns(), new YoutubeProvider()};
    }

    private SnsManager() {
    }

    public static SnsManager getInstance() {
        if (!instance.loaded) {
            instance.loadItems();
        }
        return instance;
    }

    public enum SnsType {
        Facebook, Twitter, Youtube
    }

    private boolean loaded;

    private void loadItems() {
        // The flag is set before loading, so a nested getInstance call made during load doesn't
        // start a second load.
        loaded = true;
        for (SnsItem item : items) {
            item.load();
        }
    }


    public SnsItem getItem(SnsType idx) {
        return items[idx.ordinal()];
    }

    /**
     * forwards the activity result to every item
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult() called with: requestCode = [" + requestCode + "], resultCode = [" + resultCode + "], data = [" + data + "]");
        for (SnsItem item : items) {
            item.onActivityResult(requestCode, resultCode, data);
        }
    }

    public boolean isActive(int idx) {
        SnsItem item = items[idx];
        return item.hasPublishPermission() && item.isOn();
    }

    public void setListener(SnsListener listener) {
        this.listener = listener;
    }

    public interface SnsListener {
        void onSuccess(SnsType type);

        void onCancel(SnsType type);

        void onError(SnsType type);
    }
}

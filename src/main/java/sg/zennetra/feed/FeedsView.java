/*
 * Feed view contract: load-content-error view over a JsonArray, plus append and empty-message
 * calls.
 */
package sg.zennetra.feed;

import com.hannesdorfmann.mosby3.mvp.lce.MvpLceView;
import com.lib.json.JsonArray;

public interface FeedsView extends MvpLceView<JsonArray> {

    void showFeeds(JsonArray data);

    void showEmptyMessage(String message);
}

/*
 * Callbacks a feed list screen gives its presenter: replace, append, and the feed type it shows.
 */
package sg.zennetra.profile;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import com.lib.json.JsonArray;

public interface FeedsView extends MvpView {
    void showFeeds(JsonArray data);
    void appendFeeds(JsonArray data);
    int getFeedType();
}

/*
 * Lets the presenter replace or extend the feeds and read the feed type.
 */
package sg.zennetra.music;

import com.hannesdorfmann.mosby3.mvp.MvpView;
import com.lib.json.JsonArray;

public interface MusicImagesView extends MvpView {
    void setFeeds(JsonArray feeds);
    void appendFeeds(JsonArray feeds);
    int getFeedType();
}

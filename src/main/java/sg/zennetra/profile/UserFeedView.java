/*
 * Lets the feed presenter replace or append items and read the feed type.
 */
package sg.zennetra.profile;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import com.lib.json.JsonArray;

public interface UserFeedView extends MvpView {
  void setFeeds(JsonArray data);
  void addFeeds(JsonArray data);
  int getFeedType();
}

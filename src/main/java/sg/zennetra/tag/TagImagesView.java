/*
 * The view side used by TagImagesPresenter: it supplies the feed type and receives full or
 * appended pages.
 */
package sg.zennetra.tag;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import com.lib.json.JsonArray;

public interface TagImagesView extends MvpView {

  public int getType();

  void showFeeds(JsonArray feeds);

  void appendFeeds(JsonArray feeds);
}

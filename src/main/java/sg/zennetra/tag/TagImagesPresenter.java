/*
 * Loads pages of a tag's feeds for a TagImagesView, 24 items per request, and keeps the paging
 * cursor between calls. A refresh clears the cursor, fetches the first page and hands it to
 * showFeeds. Any other call sends the stored cursor to fetch the next page, which goes to
 * appendFeeds.
 */
package sg.zennetra.tag;

import android.support.annotation.NonNull;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import io.reactivex.functions.Consumer;

import sg.zennetra.JoyoApp;
import sg.zennetra.util.Tools;

public class TagImagesPresenter extends MvpBasePresenter<TagImagesView> {
  /**
   * Empty means the first page; each successful response replaces it with that response's
   * "pcursor".
   */
  String cursor = "";

  public void loadFeeds(String tagName, final boolean refresh) {
    if (refresh)
      cursor = "";

    Consumer<JsonObject> onSuccess = new Consumer<JsonObject>() {
      @Override
      public void accept(@NonNull JsonObject response) throws Exception {
        Tools.logWarn("TagImagesPresenter", "resp: " + response.toString());
        JsonArray feeds = response.getJsonArray("feeds");
        // The cursor is updated even when no view is attached, so the next load continues from
        // this page.
        cursor = response.getStringOrEmpty("pcursor");
        if(isViewAttached()) {
          if (refresh) {
            getView().showFeeds(feeds);
          } else {
            getView().appendFeeds(feeds);
          }
        }
      }
    };
    Consumer<Throwable> onError = new Consumer<Throwable>() {
      @Override
      public void accept(@NonNull Throwable error) throws Exception {
        Tools.logWarn("TagImagesPresenter", "error: " + error);
        // An empty page ends the pending refresh or load-more, so the grid can ask again.
        if (isViewAttached()) {
          getView().appendFeeds(new JsonArray());
        }
      }
    };
    // No request is sent without an attached view, because the view's type decides which endpoint
    // is called.
    if(getView() != null) {
      // Type 102 loads popular feeds, any other type recent feeds.
      if (getView().getType() == 102)
        JoyoApp.getApiService().getTagPopularFeeds(tagName, 24, cursor).subscribe(onSuccess, onError);
      else
        JoyoApp.getApiService().getTagRecentFeeds(tagName, 24, cursor).subscribe(onSuccess, onError);
    }
  }
}

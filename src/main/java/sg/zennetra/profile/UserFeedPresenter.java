/*
 * Fetches a user's feed pages from the API service and pushes them to the attached view. It also
 * builds placeholder feed entries from the video uploader's queued tasks. Paging state lives in
 * the cursor field: a refresh resets it to empty, and each response overwrites it with the
 * returned pcursor, so the next non-refresh call continues from there. The view's feed type picks
 * the endpoint, and the refresh flag picks whether results replace or extend the list.
 */
package sg.zennetra.profile;

import android.support.annotation.NonNull;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.functions.Consumer;

import java.util.LinkedList;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import sg.zennetra.JoyoApp;
import sg.zennetra.api.VideoUploader;
import sg.zennetra.util.Tools;

public class UserFeedPresenter extends MvpBasePresenter<UserFeedView> {
  /**
   * Paging token sent with each request. Empty starts from the first page, and only responses
   * update it.
   */
  String cursor = "";

  public void loadFeeds(long user_id, final boolean refresh) {
    if (refresh) {
      cursor = "";
    }
    // Runs when a response arrives. The cursor is stored even if the view has detached by then,
    // but the list is only touched while a view is attached.
    Consumer<JsonObject> consumer = new Consumer<JsonObject>() {
      @Override
      public void accept(@NonNull JsonObject resp) throws Exception {
        Tools.logDebug("ImagesPresenter", "resp: " + resp.toString());
        JsonArray data = resp.getJsonArray("feeds");
        cursor = resp.getString("pcursor");
        if (isViewAttached()) {
          if (refresh) {
            getView().setFeeds(data);
          } else {
            getView().addFeeds(data);
          }
        }
      }
    };
    // Without a view there is no feed type to choose from, so no request is made.
    if (getView() != null) {
      // feed type 5 lists the user's own posts, any other type the liked feeds
      if (getView().getFeedType() == 5) {
        // Requests 24 items after the current cursor, and the response reaches the view only
        // through doOnNext.
        JoyoApp.getApiService().getUserPostFeeds(user_id, 24, cursor)
                .doOnNext(consumer).subscribe();
      } else {
        JoyoApp.getApiService().getUserLikedFeeds(user_id, 24, cursor)
                .doOnNext(consumer).subscribe();
      }
    }
  }

  /**
   * Turns each pending upload task into an object shaped like a server feed entry. It is marked
   * type "task", with zeroed counts and local file and thumbnail URIs, so uploads can be shown
   * among fetched feeds.
   */
  public JsonArray loadLocalData(long user_id) {
    JsonArray data = new JsonArray();
    Tools.logDebug("YYY", "loadLocalData " + user_id);
    LinkedList<VideoUploader.UploadTask> tasks = VideoUploader.getInstance().getTasks();
    if (tasks.size() > 0) {
      for (int i = 0; i < tasks.size(); i++) {
        VideoUploader.UploadTask t = tasks.get(i);
        JsonObject feed = new JsonObject();
        feed.put("type", "task");
        feed.put("uploading", t.isInProgress());
        feed.put("user_id", JoyoApp.userId);
        feed.put("video_id", t.getVideoId());
        feed.put("task_id", t.getTaskId());
        feed.put("featured", false);
        feed.put("video_caption", t.getTitle());
        feed.put("like_count", 0L);
        feed.put("comment_count", 0L);
        feed.put("following", 0L);
        feed.put("liked", 0L);
        feed.put("user_sid", JoyoApp.userCache.getString("user_sid"));
        JsonArray mv_urls = new JsonArray();
        JsonObject mv = new JsonObject();
        mv.put("url", t.getFileUri());
        mv_urls.add(mv);
        feed.put("main_mv_urls", mv_urls);
        JsonArray origin_mv_urls = new JsonArray();
        JsonObject mv2 = new JsonObject();
        // The same local file URI fills both the main and origin video URL arrays.
        mv2.put("url", t.getFileUri());
        origin_mv_urls.add(mv2);
        feed.put("main_origin_mv_urls", origin_mv_urls);
        JsonArray thumbnail_urls = new JsonArray();
        JsonObject pic = new JsonObject();
        pic.put("url", t.getThumbnailUri());
        thumbnail_urls.add(pic);
        feed.put("cover_thumbnail_urls", thumbnail_urls);
        JsonArray ps = new JsonArray();
        JsonObject p = new JsonObject();
        // The avatar comes from the first entry of the cached user's headurls array, so that array
        // must be non-empty here.
        p.put("url", JoyoApp.userCache.getJsonArray("headurls").getJsonObject(0).getString("url"));
        ps.add(p);
        feed.put("headurls", ps);
        JsonObject music = new JsonObject();
        music.put("name", t.getMusicName());
        music.put("artist", t.getArtist());
        JsonArray music_ps = new JsonArray();
        JsonObject p2 = new JsonObject();
        p2.put("url", t.getCoverUrl());
        music_ps.add(p2);
        feed.put("music", music);
        Tools.logDebug("YYY", "add data " + feed.toString());
        data.add(feed);
      }
    }
    Tools.logDebug("ImagesPresenter", "loadLocalData data=" + data.toString());
    return data;
  }
}

/*
 * Fetches a user's feed list page by page and hands each page to a FeedsView, either replacing or
 * extending what it shows. loadFeeds keeps the server's paging cursor in pageCursor between calls,
 * so a reset call must come first and later calls continue from where the last response ended.
 * loadLocalData separately turns the upload queue into JSON entries for the same kind of list.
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

public class FeedsPresenter extends MvpBasePresenter<FeedsView> {
    /**
     * Cursor sent with the next request; empty asks for the first page, and each successful
     * response overwrites it.
     */
    String pageCursor = "";

    public void loadFeeds(long key, final boolean reset) {
        if (reset) {
            pageCursor = "";
        }

        Consumer<JsonObject> consumer = new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject resp) throws Exception {
                Tools.logWarn("ImagesPresenter", "resp: " + resp.toString());

                JsonArray data = resp.getJsonArray("feeds");
                // The cursor is stored before the attach check, so paging continues even if the
                // view detached while the request ran.
                pageCursor = resp.getStringOrEmpty("pcursor");

                if (!isViewAttached()) {
                    return;
                }
                // For example, loadFeeds(key, true) sends an empty cursor and replaces the list,
                // and a following loadFeeds(key, false) sends the stored cursor and appends.
                if (reset) {
                    getView().showFeeds(data);
                } else {
                    getView().appendFeeds(data);
                }
            }
        };

        Consumer<Throwable> onError = new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable e) throws Exception {
                Tools.logWarn("ImagesPresenter", "loadFeeds failed: " + e);
                // An empty page ends the pending refresh or load-more, so the grid can ask again.
                if (isViewAttached()) {
                    getView().appendFeeds(new JsonArray());
                }
            }
        };

        // With no view there is no feed type to read, so no request is sent and nothing is shown.
        if (getView() != null) {
            // feed type 5 lists the user's own posts, any other type the liked ones
            if (getView().getFeedType() == 5) {
                JoyoApp.getApiService().getUserPostFeeds(key, 24, pageCursor).subscribe(consumer, onError);
            } else {
                JoyoApp.getApiService().getUserLikedFeeds(key, 24, pageCursor).subscribe(consumer, onError);
            }
        }
    }

    public JsonArray loadLocalData(long userId) {
        JsonArray data = new JsonArray();

        Tools.logWarn("YYY", "loadLocalData " + userId);

        // Each queued task becomes one entry in queue order; an empty queue returns an empty
        // array.
        LinkedList<VideoUploader.Task> tasks = VideoUploader.getInstance().getTasks();

        if (tasks.size() > 0) {
            for (int i = 0; i < tasks.size(); ++i) {
                data.add(Tools.uploadTaskToJson(tasks.get(i)));
            }
        }

        Tools.logWarn("ImagesPresenter", "loadLocalData data=" + data.toString());
        return data;
    }
}

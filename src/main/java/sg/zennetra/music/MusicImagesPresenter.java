/*
 * Fetches feed pages for one piece of music, 24 items per request, and hands them to the attached
 * view. The paging cursor is kept in the presenter between calls. A reset request starts from the
 * empty cursor, and each response stores the next cursor from pcursor. A view feed type of 100
 * selects the popular feeds call; any other value selects the recent feeds call.
 */
package sg.zennetra.music;

import android.support.annotation.NonNull;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import io.reactivex.functions.Consumer;

import sg.zennetra.JoyoApp;
import sg.zennetra.util.Tools;

public class MusicImagesPresenter extends MvpBasePresenter<MusicImagesView> {
    String pageCursor = "";

    public void loadFeeds(long musicId, long musicType, boolean reset) {
        if (reset) {
            pageCursor = "";
        }

        // Copied into a final local so the response callback knows whether to replace the list or
        // append to it.
        final boolean refresh = reset;
        Consumer<JsonObject> resResponse = new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject resp) throws Exception {
                Tools.logWarn("MusicImagesPresenter", "resp: " + resp.toString());

                JsonArray feeds = resp.getJsonArray("feeds");
                pageCursor = resp.getStringOrEmpty("pcursor");
                // The view may have detached while the request ran; the cursor is stored either
                // way.
                if (isViewAttached()) {
                    if (refresh) {
                        getView().setFeeds(feeds);
                    } else {
                        getView().appendFeeds(feeds);
                    }
                }
            }
        };

        Consumer<Throwable> resError = new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable e) throws Exception {
                // An empty page ends the pending refresh or load-more, so the grid can ask again.
                if (isViewAttached()) {
                    getView().appendFeeds(new JsonArray());
                }
            }
        };

        // Without a view the feed type cannot be read, so no request is sent.
        if (getView() == null) {
            return;
        }

        if (getView().getFeedType() == 100) {
            JoyoApp.getApiService()
                    .getMusicPopularFeeds(musicId, musicType, 24, pageCursor)
                    .doOnNext(resResponse).doOnError(resError).subscribe();
        } else {
            JoyoApp.getApiService()
                    .getMusicRecentFeeds(musicId, musicType, 24, pageCursor)
                    .doOnNext(resResponse).doOnError(resError).subscribe();
        }
    }
}

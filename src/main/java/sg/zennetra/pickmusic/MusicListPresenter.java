/*
 * Loads pages of music, either for a channel or for a search word, and passes them to a
 * MusicListView. An empty or null request cursor marks a first page, which replaces the list
 * through showMusicList. Any other cursor appends through appendMusicList. The server's "pcursor"
 * goes with each page for the next request. Responses whose "result" is not "1", or that arrive
 * after the view detaches, are dropped. Search also falls back to a "recommend" array and reports
 * request failures to the view.
 */
package sg.zennetra.pickmusic;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.functions.Consumer;
import sg.zennetra.JoyoApp;
import sg.zennetra.util.Tools;

public class MusicListPresenter extends MvpBasePresenter<MusicListView> {

    /**
     * The cursor is final because the response consumer reads it later to choose between replacing
     * and appending.
     */
    public void loadMusicList(long channelId, int count, final String cursor) {
        Tools.logWarn("MusicListPresenter","loadData() called with: channelId = ["+channelId+"], count = ["+count+"], cursor = ["+cursor+"]");
        Consumer<JsonObject> c = new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject jsonObject) throws Exception {
                Tools.logWarn("MusicListPresenter","resp: "+jsonObject.toString());
                if (!"1".equals(jsonObject.getStringOrEmpty("result"))) {
                    Log.e("MusicListPresenter", "loadData get a failed result " + jsonObject);
                    return;
                }
                // The response arrives asynchronously, so the view may be gone by then; getView
                // would not be usable.
                if (!isViewAttached()) {
                    return;
                }
                // Null when the response has no "pcursor", and the view receives it unchanged.
                String pcursorStr = jsonObject.getString("pcursor", null);
                Type type = new TypeToken<List<MusicDetailModel>>() {
                }.getType();
                JsonArray array = jsonObject.getJsonArray("music");
                List<MusicDetailModel> list = new Gson().fromJson(array.toJsonString(), type);
                if (TextUtils.isEmpty(cursor)) {
                    getView().showMusicList(list, pcursorStr);
                } else {
                    getView().appendMusicList(list, pcursorStr);
                }
            }
        };
        JoyoApp.getApiService().getMusicChannelMusic(channelId, cursor, count).doOnNext(c).subscribe();

    }

    /**
     * Page size is fixed at 10 in the request below; the caller supplies only the word and cursor.
     */
    public void searchMusic(String word, final String cursor) {

        Tools.logWarn("MusicListPresenter","searchData() called with: word= "+word+", cusor="+cursor);

        Consumer<JsonObject> c = new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject jsonObject) throws Exception {
                Tools.logWarn("MusicListPresenter","resp: "+jsonObject.toString());
                if (!"1".equals(jsonObject.getStringOrEmpty("result"))) {
                    Log.e("MusicListPresenter", "searchData get a failed result " + jsonObject);
                    return;
                }
                if (!isViewAttached()) {
                    return;
                }
                String pcursorStr = jsonObject.getString("pcursor", null);
                Type type = new TypeToken<List<MusicDetailModel>>() {
                }.getType();
                JsonArray array = jsonObject.getJsonArray("music");
                // Without a "music" array the response is treated as having no matches, and the
                // recommendation branch below runs.
                if (array != null) {
                    List<MusicDetailModel> list = new Gson().fromJson(array.toJsonString(), type);
                    if (TextUtils.isEmpty(cursor)) {
                        getView().showMusicList(list, pcursorStr);
                    } else {
                        getView().appendMusicList(list, pcursorStr);
                    }
                } else {
                    // Falls back to "recommend", and to an empty array if that is missing too, so
                    // the view still gets a list, possibly empty.
                    array = jsonObject.getJsonArray("recommend");
                    if (array == null) {
                        array = new JsonArray();
                    }
                    List<MusicDetailModel> list = new Gson()
                            .fromJson(array.toJsonString(), type);
                    if (TextUtils.isEmpty(cursor)) {
                        getView().showMusicList(list, pcursorStr);
                    } else {
                        getView().appendMusicList(list, pcursorStr);
                    }
                    // Called after the list is delivered, so the view already holds the
                    // recommended items when told they are recommendations.
                    getView().showRecommendations();
                }
            }
        };
        JoyoApp.getApiService().searchMusics(word, 10, cursor)
                .doOnNext(c)
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Tools.logWarn("MusicListPresenter", "doOnError:" + throwable.getMessage());
                        if (!isViewAttached()){
                            return;
                        }
                        // On a first page the view shows a search error; on a later page it gets
                        // an empty append carrying the same cursor, so the existing list stays.
                        if (TextUtils.isEmpty(cursor)) {
                            getView().showSearchError();
                        } else {
                            getView().appendMusicList(new ArrayList<MusicDetailModel>(),cursor);
                        }
                    }
                }).subscribe();

    }

}

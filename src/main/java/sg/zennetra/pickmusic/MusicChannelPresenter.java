/*
 * Fetches the list of music channels from the API service and hands it to the attached view. A
 * response is used only when its "result" field equals "1". Its "channels" array is then turned by
 * Gson into MusicChannelModel objects and passed to showChannels.
 */
package sg.zennetra.pickmusic;

import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import java.lang.reflect.Type;
import java.util.List;

import io.reactivex.functions.Consumer;
import sg.zennetra.JoyoApp;
import sg.zennetra.util.Tools;

public class MusicChannelPresenter extends MvpBasePresenter<MusicChannelView> {

    public void loadChannels() {
        Tools.logWarn("MusicChannelPresenter","loadData "+this);
        Consumer<JsonObject> c = new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject jsonObject) throws Exception {
                Tools.logWarn("MusicChannelPresenter","resp: "+jsonObject.toString());
                // getStringOrEmpty makes a missing result compare unequal, so such responses are
                // logged and skipped.
                if (!"1".equals(jsonObject.getStringOrEmpty("result"))) {
                    Log.e("MusicChannelPresenter", "loadData get a failed result " + jsonObject);
                    return;
                }
                // The anonymous TypeToken subclass keeps the List element type that erasure would
                // otherwise lose, so Gson builds MusicChannelModel items.
                Type type = new TypeToken<List<MusicChannelModel>>() {
                }.getType();
                JsonArray array = jsonObject.getJsonArray("channels");
                List<MusicChannelModel> list = new Gson().fromJson(array.toJsonString(), type);
                getView().showChannels(list);

            }
        };
        // Subscribing starts the request; each emitted response goes through the consumer above.
        JoyoApp.getApiService().getMusicChannels().doOnNext(c).subscribe();
    }

}

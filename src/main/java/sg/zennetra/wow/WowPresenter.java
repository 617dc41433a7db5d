/*
 * Loads one page of up to 50 channels at a time from the API's getActivities call, paging with the
 * cursor returned in each response. The "tags" array is parsed into Channel objects with Gson, and
 * the result goes to the attached view: setTags on a refresh and addTags on a next-page load, each
 * after showContent. An error is passed to showError and is also posted as an event on the default
 * EventBus.
 */
package sg.zennetra.wow;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.lib.json.JsonArray;
import com.lib.json.JsonObject;
import com.velbeno.retrofit.model.RetrofitException;

import io.reactivex.functions.Consumer;

import java.lang.reflect.Type;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import sg.zennetra.JoyoApp;
import sg.zennetra.event.FeedItem;
import sg.zennetra.model.Channel;
import sg.zennetra.util.Tools;

public class WowPresenter extends MvpBasePresenter<WowView> {

    /**
     * An empty cursor asks for the first page; it is reset on refresh and replaced by each
     * response's value.
     */
    String pcursor = "";

    public WowPresenter() {
    }

    public void loadTags(final boolean refresh) {
        if (refresh) {
            pcursor = "";
        }
        Consumer<JsonObject> consumerObj = new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject resp) throws Exception {
                Tools.logWarn("WowPresenter", "resp: " + resp.toString());
                Type tagListType = new TypeToken<List<Channel>>() {
                }.getType();
                JsonArray arr = resp.getJsonArray("tags");
                // A missing "tags" array is treated as an empty page.
                if (arr == null)
                    arr = new JsonArray();
                List<Channel> list = new Gson().fromJson(arr.toJsonString(), tagListType);
                // Missing "pcursor" becomes an empty string.
                pcursor = resp.getStringOrEmpty("pcursor");
                if (WowPresenter.this.isViewAttached()) {
                    if (refresh) {
                        // showContent clears the fragment's loading flag and hides the error view before
                        // the data is applied.
                        WowPresenter.this.getView().showContent();
                        WowPresenter.this.getView().setTags(list);
                    } else {
                        WowPresenter.this.getView().showContent();
                        WowPresenter.this.getView().addTags(list);
                    }
                }
            }
        };

        Consumer<Throwable> consumerErr = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable err) throws Exception {
                Tools.logWarn("WowPresenter", "onError " + err);
                if (err instanceof RetrofitException) {
                    // A RetrofitException is logged with its cause message.
                    Tools.logWarn("WowPresenter", "RetrofitException) " + ((RetrofitException)err).cause.getMessage());
                }
                if (WowPresenter.this.isViewAttached()) {
                    WowPresenter.this.getView().showError(err, refresh);
                }
                // Posted on every failure, even when no view is attached.
                FeedItem event = new FeedItem(306, new JsonObject());
                EventBus.getDefault().post(event);
            }
        };

        // No request is made when no view is attached.
        if(getView() != null) {
            JoyoApp.getApiService().getActivities(50, pcursor)
                    .doOnNext(consumerObj)
                    .doOnError(consumerErr)
                    .subscribe();
        }
    }
}

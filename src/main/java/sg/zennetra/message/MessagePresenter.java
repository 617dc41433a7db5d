/*
 * Loads message pages from the API service and delivers them to the attached MessageView. Each
 * request asks for 20 messages. A successful response stores its "pcursor" value, so the next
 * load-more request continues from there. markReaded tells the server that messages were read and
 * only logs a failure. Both calls subscribe with no arguments, and all handling happens in the
 * doOnNext and doOnError callbacks.
 */
package sg.zennetra.message;

import android.support.annotation.NonNull;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import io.reactivex.functions.Consumer;

import java.lang.reflect.Type;
import java.util.List;

import sg.zennetra.JoyoApp;
import sg.zennetra.util.Tools;

public class MessagePresenter extends MvpBasePresenter<MessageView> {
    /**
     * The paging token from the latest successful response. It is empty until the first success
     * and is replaced by every success, first pages included.
     */
    private String cursor = "";

    public void loadMessages(long userId, final boolean firstPage) {
        String pcursor = "";
        // A first page sends an empty cursor. A later page sends the one stored by the previous
        // success.
        if (!firstPage) {
            pcursor = cursor;
        }
        JoyoApp.getApiService().getUserMessages(20, pcursor).doOnNext(new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject obj) throws Exception {
                Tools.logWarn("MsgPresenter", "resp: " + obj.toString());
                // Only a "result" of "1" counts as success. Any other value, including a missing
                // one, leads to showError.
                if ("1".equals(obj.getStringOrEmpty("result"))) {
                    cursor = obj.getStringOrEmpty("pcursor");
                    Type listType = new TypeToken<List<MessageItem>>() {
                    }.getType();
                    JsonArray msg_array = obj.getJsonArray("msg");
                    // A missing "msg" array is treated as an empty list, so the view gets an empty
                    // list and shows its empty state.
                    if (msg_array == null) msg_array = new JsonArray();
                    List<MessageItem> messages = new Gson().fromJson(msg_array.toJsonString(), listType);

                    // A successful result is dropped if the view has detached.
                    if (getView() != null && isViewAttached()) {
                        if (firstPage) {
                            getView().showMessages(messages);
                        } else {
                            getView().showMoreMessages(messages);
                        }
                    }
                } else {
                    Tools.logWarn("MsgPresenter", "loadData get a failed result " + obj);
                    if (getView() != null) {
                        getView().showError();
                    }
                }
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                Tools.logWarn("MsgPresenter", "doOnError:" + e.getMessage());
                if (getView() != null) {
                    getView().showError();
                }
            }
        }).subscribe();
    }

    /**
     * Fire-and-forget: neither the response nor an error reaches the view.
     */
    public void markReaded() {
        JoyoApp.getApiService().markReadedMessages().doOnNext(new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject obj) throws Exception {
                Tools.logWarn("MsgPresenter", "resp: " + obj.toString());
                if (!"1".equals(obj.getStringOrEmpty("result"))) {
                    Tools.logWarn("MsgPresenter", "markReaded get a failed result " + obj);
                }
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable e) throws Exception {
                Tools.logWarn("MsgPresenter", "markReaded get a failed result " + e.getMessage());
            }
        }).subscribe();
    }
}

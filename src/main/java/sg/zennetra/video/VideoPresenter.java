/*
 * Sends like state changes for a video to the API and logs the response. It also records likes in
 * Analytics. attachView and detachView are empty, so the presenter keeps no reference to its view.
 */
package sg.zennetra.video;

import android.support.annotation.NonNull;

import com.hannesdorfmann.mosby3.mvp.MvpPresenter;

import io.reactivex.functions.Consumer;

import com.lib.json.JsonObject;

import sg.zennetra.JoyoApp;
import sg.zennetra.util.Analytics;
import sg.zennetra.util.Tools;

public class VideoPresenter implements MvpPresenter<VideoView> {

    /**
     * A like is tracked only when favored is true. The request is sent only for a nonzero
     * video_id, so tracking can happen with no request. The second argument is 0 when favored is
     * true and 1 otherwise, and the response is only logged.
     */
    public void sendLike(JsonObject videoInfo, boolean favored) {

        if (favored) {
            Analytics.trackLikes(videoInfo.getLongOrZero("video_id"));
        }

        if (videoInfo.getLongOrZero("video_id") != 0) {
            JoyoApp.getApiService().videoLike(videoInfo.getLongOrZero("video_id"), favored ? 0 : 1, JoyoApp.userId)
                    .doOnNext(new Consumer<JsonObject>() {
                        @Override
                        public void accept(@NonNull JsonObject jsonObject) throws Exception {
                            Tools.logWarn("VideoPresenter", "like resp: " + jsonObject.toString());
                        }
                    }).subscribe();

        }
    }

    @Override
    public void attachView(VideoView view) {

    }

    @Override
    public void detachView(boolean viewChanged) {

    }
}

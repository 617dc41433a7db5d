/*
 * Loads pages of feed JSON for one feed kind, fixed at construction, and hands them to an attached
 * FeedsView. loadData picks the API call from feedType and pages with a cursor taken from each
 * applied response's "pcursor"; a pull resets the cursor so the first page loads again and
 * replaces the list. For the featured kind (7) it sends the video ids stored in preferences and,
 * on response, drops exactly the ones it sent. Errors are logged, passed to the view and posted on
 * EventBus, but only for kinds 5, 6, 7 and 8; kinds 100 to 103 attach no error consumer.
 */
package sg.zennetra.feed;

import android.support.annotation.NonNull;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;
import com.lib.json.JsonArray;
import com.lib.json.JsonObject;
import com.velbeno.retrofit.model.RetrofitException;

import io.reactivex.functions.Consumer;

import org.greenrobot.eventbus.EventBus;

import sg.zennetra.JoyoApp;
import sg.zennetra.event.FeedItem;
import sg.zennetra.util.Tools;

public class FeedsPresenter extends MvpBasePresenter<FeedsView> {

    /**
     * Selects the endpoint in loadData's switch; a value matching no case sends no request.
     */
    int feedType;
    /**
     * Empty string asks for the first page; it only changes when a page is applied, not on an
     * empty follow pull or an error.
     */
    String cursor;
    /** How many stored played ids the last featured request sent. */
    int sentPlayedIds;

    public FeedsPresenter(int param) {
        this.feedType = param;
        cursor = "";
    }

    /**
     * userId is used by kinds 5 and 8, musicId and musicType by 100 and 101, tagName by 102 and
     * 103; the other kinds ignore them.
     */
    public void loadData(long userId, long musicId, long musicType, String tagName, final boolean pull) {
        Tools.logWarn("FeedsPresenter", "loadData " + this + " pull " + pull);
        Tools.logWarn("FeedsPresenter", "userId=" + userId + " musicId=" + musicId + " tagName=" + tagName);
        if (pull) {
            cursor = "";
        }

        // Runs through doOnNext for every response the chosen request emits, on the thread the API
        // service delivers it on.
        Consumer<JsonObject> successAction = new Consumer<JsonObject>() {

            @Override
            public void accept(@NonNull JsonObject rsp) throws Exception {
                Tools.logWarn("FeedsPresenter", "resp: " + rsp.toString());
                final JsonArray feeds = rsp.getJsonArray("feeds");
                // Played ids are sent with the featured request, so any response clears the sent
                // ones; ids stored while the request was out stay for the next request.
                if (feedType == 7) {
                    JsonArray played = JoyoApp.getPreferences().getJsonArray("played_video_ids");
                    if (played == null || played.size() <= sentPlayedIds) {
                        JoyoApp.getPreferences().remove("played_video_ids");
                    } else {
                        // Example: 3 ids were sent and the store now holds [a, b, c, d, e] because
                        // two were added meanwhile; three removals from the front leave [d, e].
                        for (int i = 0; i < sentPlayedIds; i++) {
                            played.remove(0);
                        }
                        JoyoApp.getPreferences().putJsonArray("played_video_ids", played);
                    }
                }

                // Only logging: each follow-feed video's id and its first main URL after region
                // rewriting.
                if (feedType == 6) {
                    for (int j = 0; j < feeds.size(); j++) {
                        JsonObject video = feeds.getJsonObjectAt(j);
                        Tools.logWarn("FeedsPresenter", "i=" + j + " id=" + video.getLongOrZero("video_id") + " url=" + Tools.applyRegionHost(Tools.getFirstUrl(video.getJsonArray("main_origin_mv_urls"))));
                    }
                }
                // In this branch the cursor is not updated; it stays empty from the pull reset, so
                // the next request asks for the first page again.
                if ((feeds.size() == 0) && (feedType == 6) && pull) {
                    // 下拉且feed长度为0时显示空提示文案
                    String emptyMessage = rsp.getStringOrEmpty("empty_follow_video");
                    if (getView() != null) {
                        getView().showEmptyMessage(emptyMessage);
                    }
                } else {
                    // A pull replaces the list and switches the view to content; a load-more appends
                    // the page through showFeeds.
                    if (getView() != null && isViewAttached()) {
                        if (pull) {
                            Tools.logWarn("FeedsPresenter", "set data");
                            getView().setData(feeds);
                            getView().showContent();
                        } else {
                            Tools.logWarn("FeedsPresenter", "add data");
                            getView().showFeeds(feeds);
                        }
                    }
                    // Saved even when no view is attached, so the next load-more continues after
                    // this page.
                    cursor = rsp.getStringOrEmpty("pcursor");
                }
            }
        };

        // Attached only to kinds 6, 5, 8 and 7; the view gets the error with false as the second
        // argument.
        Consumer<Throwable> errorAction = new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                Tools.logWarn("FeedsPresenter", "onError " + throwable);
                if (throwable instanceof RetrofitException) {
                    RetrofitException err = (RetrofitException) throwable;
                    Tools.logWarn("FeedsPresenter", "RetrofitException) " + err.cause.getMessage());
                }
                if (getView() != null) {
                    getView().showError(throwable, false);
                }
                // Posted on the default EventBus whether or not a view is attached, with code 306
                // and an empty JSON object.
                FeedItem event = new FeedItem(306, new JsonObject());
                EventBus.getDefault().post(event);
            }
        };

        // Stays empty for every kind but 7.
        String ids = "";
        if (feedType == 7) {
            JsonArray array = JoyoApp.getPreferences().getJsonArray("played_video_ids");
            if (array == null) {
                array = new JsonArray();
            }
            // Joins the stored ids with commas and no trailing comma, e.g. stored [11, 42, 7]
            // gives "11,42,7"; a missing or empty store gives "".
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.size(); i++) {
                sb.append(array.getLongAt(i));
                if (i < array.size() - 1) {
                    sb.append(",");
                }
            }
            ids = sb.toString();
            // Recorded when the request is built, so the success handler trims only the ids
            // actually sent in it.
            sentPlayedIds = array.size();
        }
        Tools.logWarn("FeedsPresenter", "played video ids=" + ids);
        // Page size is 20 for kinds 6 and 7 and 24 for all other kinds.
        switch (feedType) {
            case 6: {
                JoyoApp.getApiService().getFollowFeeds(20, cursor)
                        .doOnNext(successAction)
                        .doOnError(errorAction)
                        .subscribe();
                break;
            }

            case 5: {
                JoyoApp.getApiService().getUserPostFeeds(userId,
                        24, cursor)
                        .doOnNext(successAction)
                        .doOnError(errorAction)
                        .subscribe();
                break;
            }

            case 8: {
                JoyoApp.getApiService().getUserLikedFeeds(userId,
                        24, cursor)
                        .doOnNext(successAction)
                        .doOnError(errorAction)
                        .subscribe();
                break;
            }

            // No doOnError here or in the next three cases, so a failure reaches neither the view
            // nor EventBus.
            case 100: {
                JoyoApp.getApiService().getMusicPopularFeeds(musicId,
                        musicType,
                        24, cursor)
                        .doOnNext(successAction)
                        .subscribe();
                break;
            }

            case 101: {
                JoyoApp.getApiService().getMusicRecentFeeds(musicId,
                        musicType,
                        24, cursor)
                        .doOnNext(successAction)
                        .subscribe();
                break;
            }

            case 102: {
                JoyoApp.getApiService().getTagPopularFeeds(tagName,
                        24, cursor)
                        .doOnNext(successAction)
                        .subscribe();
                break;
            }

            case 103: {
                JoyoApp.getApiService().getTagRecentFeeds(tagName,
                        24, cursor)
                        .doOnNext(successAction)
                        .subscribe();
                break;
            }

            case 7: {
                JoyoApp.getApiService().getFeaturedFeeds(20, cursor, ids)
                        .doOnNext(successAction)
                        .doOnError(errorAction)
                        .subscribe();
                break;
            }
        }
    }

}

/*
 * Loads a user's profile for a ProfileView and sends follow changes, both through the app's API
 * service. loadProfile shows the response. When the profile's user_id equals JoyoApp.userId, it
 * also caches the profile in JoyoApp.userCache and saves it, with three counters, to preferences.
 * setFollow only logs the reply.
 */
package sg.zennetra.profile;

import android.support.annotation.NonNull;

import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter;

import io.reactivex.functions.Consumer;

import com.lib.json.JsonObject;

import sg.zennetra.JoyoApp;
import sg.zennetra.util.Tools;

public class ProfilePresenter extends MvpBasePresenter<ProfileView>{
    public void loadProfile(long key) {
        JoyoApp
            .getApiService()
            .getUserProfile(key)
            .doOnNext(new Consumer<JsonObject>() {
                @Override
                public void accept(@NonNull JsonObject resp) throws Exception {
                    Tools.logWarn("ProfilePresenter", "resp: " + resp.toString());
                    // The view is updated first; the caching below runs whether or not a view is
                    // attached.
                    if (getView() != null && isViewAttached()) {
                        getView().showProfile(resp);
                    }
                    JsonObject profile = resp.getJsonObject("user_profile").getJsonObject("profile");
                    Tools.logWarn("ProfilePresenter", "user " + profile + " " + JoyoApp.userId);
                    // Profiles of other users are shown but not stored; only a match with
                    // JoyoApp.userId overwrites the cache and the saved values.
                    if (profile.getLongOrZero("user_id") == JoyoApp.userId) {
                        JoyoApp.userCache = profile;
                        JoyoApp.getPreferences().putJsonObject("user", profile);
                        Tools.logWarn("ProfilePresenter", "save user " + JoyoApp.userCache);
                        JoyoApp.getPreferences().putLong("user_post", resp.getLongOrZero("user_post"));
                        JoyoApp.getPreferences().putLong("user_fans_count", resp.getLongOrZero("user_fans_count"));
                        JoyoApp.getPreferences().putLong("user_received_like_count", resp.getLongOrZero("user_received_like_count"));
                    }
                }
            })
            .subscribe();
    }

    public void setFollow(long key, boolean ok) {
        JoyoApp
            .getApiService()
            .userFollow(key, ok ? 1 : 2)
            .doOnNext(new Consumer<JsonObject>() {
                @Override
                public void accept(@NonNull JsonObject resp) throws Exception {
                    Tools.logWarn("ProfilePresenter", "resp: " + resp.toString());
                }
            })
            .subscribe();
    }
}

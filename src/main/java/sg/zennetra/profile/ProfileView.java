/*
 * Callback through which ProfilePresenter passes the raw profile response to the screen.
 */
package sg.zennetra.profile;

import com.hannesdorfmann.mosby3.mvp.MvpView;

import com.lib.json.JsonObject;

public interface ProfileView extends MvpView {
    void showProfile(JsonObject data);
}

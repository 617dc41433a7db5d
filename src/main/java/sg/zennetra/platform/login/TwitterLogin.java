/*
 * Thin wrapper that starts Twitter sign-in from the given activity through one TwitterAuthClient
 * and hands the outcome to the caller's callback.
 */
package sg.zennetra.platform.login;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLogin {
    private Activity activity;
    private TwitterAuthClient authClient;

    public TwitterLogin(Activity activity) {
        this.activity = activity;
        authClient = new TwitterAuthClient();
    }

    public void login(@NonNull final Callback<TwitterSession> callback) {
        authClient.authorize(activity, callback);
    }

    /**
     * Exposes the same client that login used, so activity results can be forwarded to it.
     */
    public TwitterAuthClient getAuthClient() {
        return authClient;
    }
}

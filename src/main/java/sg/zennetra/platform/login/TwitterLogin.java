package sg.zennetra.platform.login;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.twitter.sdk.android.core.c_2;
import com.twitter.sdk.android.core.identity.h;
import com.twitter.sdk.android.core.t;

/**
 * Keeps one auth client for the activity. login hands the activity and the required callback to
 * it.
 */
public class TwitterLogin {
    private Activity activity;
    private h authClient;

    public TwitterLogin(Activity activity) {
        this.activity = activity;
        authClient = new h();
    }

    public void login(@NonNull final c_2<t> callback) {
        authClient.a(activity, callback);
    }

    public h getAuthClient() {
        return authClient;
    }
}

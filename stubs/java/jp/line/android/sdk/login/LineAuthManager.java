// Stands in for LINE SDK v3 (jp.line.android.sdk.login.LineAuthManager): a sign-in stand-in.
package jp.line.android.sdk.login;

import android.app.Activity;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicInteger;

import jp.line.android.sdk.activity.WebLoginActivity;
import jp.line.android.sdk.model.AccessToken;

/**
 * Signs in without LINE: both the app-to-app login (login) and the web login (webLogin) open the
 * login page (WebLoginActivity) and return the pending login, which the page ends: SUCCESS with
 * mid "line-mid-<n>" and access token "line-token-<n>" (n counts logins in this process from 1), or
 * CANCELED when the user backs out of the page.
 */
public class LineAuthManager {
    private static final AtomicInteger LOGINS = new AtomicInteger();
    private LineLoginFuture pending;

    public LineLoginFuture login(Activity activity) {
        return webLogin(activity);
    }

    public LineLoginFuture webLogin(Activity activity) {
        pending = new LineLoginFuture();
        activity.startActivity(new Intent(activity, WebLoginActivity.class));
        return pending;
    }

    /**
     * The login page's answer: ends the pending login, if any.
     */
    public void onLoginPageAnswered(boolean signedIn) {
        if (pending != null) {
            int n = LOGINS.incrementAndGet();
            pending.complete(signedIn ? LineLoginFuture.ProgressOfLogin.SUCCESS : LineLoginFuture.ProgressOfLogin.CANCELED,
                    signedIn ? new AccessToken("line-mid-" + n, "line-token-" + n) : null);
            pending = null;
        }
    }

    /**
     * Nothing is kept between logins, so there is nothing to forget.
     */
    public void logout() {
    }
}

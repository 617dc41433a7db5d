// Stands in for LINE SDK v3 (jp.line.android.sdk.login.LineAuthManager): a sign-in stand-in.
package jp.line.android.sdk.login;

import android.app.Activity;

import java.util.concurrent.atomic.AtomicInteger;

import jp.line.android.sdk.model.AccessToken;

/**
 * Signs in without LINE: login answers SUCCESS with mid "line-mid-<n>" and access token
 * "line-token-<n>" (n counts logins in this process from 1).
 */
public class LineAuthManager {
    private static final AtomicInteger LOGINS = new AtomicInteger();

    public LineLoginFuture login(Activity activity) {
        int n = LOGINS.incrementAndGet();
        LineLoginFuture future = new LineLoginFuture();
        future.complete(LineLoginFuture.ProgressOfLogin.SUCCESS, new AccessToken("line-mid-" + n, "line-token-" + n));
        return future;
    }

    /**
     * Nothing is kept between logins, so there is nothing to forget.
     */
    public void logout() {
    }
}

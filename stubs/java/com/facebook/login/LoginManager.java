// Stands in for the Facebook SDK 4.42 sign-in (com.facebook.login.LoginManager of facebook-common): a sign-in stand-in.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Signs in without Facebook: a login makes an AccessToken "fb-token-<n>" for user "fb-user-<n>"
 * (n counts logins in this process from 1) holding the asked permissions, makes it the current
 * token and posts onSuccess on the main thread to the callback registered last. The SDK must be
 * initialized (FacebookSdk.sdkInitialize) with an application id.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static final AtomicInteger LOGINS = new AtomicInteger();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    /**
     * The answer does not come through an activity result, so callbackManager is not used.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Collection<String> permissions) {
        int n = LOGINS.incrementAndGet();
        final AccessToken token = new AccessToken("fb-token-" + n, FacebookSdk.getApplicationId(), "fb-user-" + n,
                permissions, null, AccessTokenSource.WEB_VIEW, null, null, null);
        final FacebookCallback<LoginResult> target = callback;
        handler.post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(token);
                if (target != null) {
                    target.onSuccess(new LoginResult(token, new HashSet<>(token.getPermissions()), new HashSet<String>()));
                }
            }
        });
    }
}

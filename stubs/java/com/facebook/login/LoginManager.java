// Stands in for the Facebook SDK 4.42 sign-in (com.facebook.login.LoginManager of facebook-common): a sign-in stand-in.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Signs in without Facebook: a login starts the sign-in screen (SignInActivity) for a result with
 * the SDK's login request code, and the host hands that result to the CallbackManager given to
 * registerCallback. RESULT_OK carries an AccessToken "fb-token-<n>" for user "fb-user-<n>" (n counts
 * sign-ins in this process from 1) holding the asked permissions: it becomes the current token and
 * goes to onSuccess. RESULT_CANCELED (the user backed out) calls onCancel, any other answer onError.
 * The SDK must be initialized (FacebookSdk.sdkInitialize) with an application id.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private static final AtomicInteger LOGINS = new AtomicInteger();
    private static final int REQUEST_CODE = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();

    LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_CANCELED) {
                    callback.onCancel();
                } else if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onError(new FacebookException("Facebook sign-in failed"));
                } else {
                    AccessToken token = new AccessToken(data.getStringExtra("token"), FacebookSdk.getApplicationId(),
                            data.getStringExtra("user"), data.getStringArrayListExtra("permissions"), null,
                            AccessTokenSource.WEB_VIEW, null, null, null);
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token, new HashSet<>(token.getPermissions()), new HashSet<String>()));
                }
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void logIn(Activity activity, Collection<String> permissions) {
        activity.startActivityForResult(new Intent(activity, SignInActivity.class)
                .putStringArrayListExtra("permissions", new ArrayList<>(permissions)), REQUEST_CODE);
    }

    /**
     * The sign-in screen: it signs in at once, answering RESULT_OK with the next token, its user and
     * the asked permissions.
     */
    public static class SignInActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            int n = LOGINS.incrementAndGet();
            setResult(RESULT_OK, new Intent(getIntent()).putExtra("token", "fb-token-" + n).putExtra("user", "fb-user-" + n));
            finish();
        }
    }
}

/*
 * Wraps the Facebook SDK as one SnsItem: it reads the current access token, checks whether that
 * token has publish permission, and starts a publish-permission login whose outcome is passed to
 * SnsManager's listener. The SDK is initialized on demand with the app instance before any token
 * is read. Login results arrive only after the host passes activity results to onActivityResult,
 * which hands them to the callback manager that login creates.
 */
package sg.zennetra.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;
import java.util.Date;
import java.util.Set;

import sg.zennetra.JoyoApp;

class FacebookSns extends SnsItem {
    /**
     * Created and tied to the login callback on the first login; it stays null until then, so
     * activity results that arrive earlier are ignored.
     */
    private CallbackManager callbackManager;

    FacebookSns() {
        name = "Facebook";
    }

    @Override
    public String getToken() {
        String token = null;
        // Returns null when the item is switched off or when the SDK holds no current token.
        if (on) {
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(JoyoApp.getInstance());
            }
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null) {
                token = accessToken.getToken();
            }
        }
        return token;
    }

    @Override
    public String getTokenSecret() {
        return null;
    }

    /**
     * Unlike getToken, this ignores on; SnsManager.isActive adds that check.
     */
    @Override
    public boolean hasPublishPermission() {
        boolean hasToken = false;
        if (!FacebookSdk.isInitialized()) {
            FacebookSdk.sdkInitialize(JoyoApp.getInstance());
        }
        AccessToken token = AccessToken.getCurrentAccessToken();
        Log.d(TAG, "hasToken() called token=" + token);
        if (token != null) {
            Date expiration = token.getExpires();
            // isExpiringSoon counts whole days left, so a token that expires in 9.5 days gives 9
            // and triggers a refresh, and a null expiry also counts as soon. The refresh runs in
            // the background, so this call still judges the old token.
            if (isExpiringSoon(expiration)) {
                AccessToken.refreshCurrentAccessTokenAsync();
            }
            boolean expired = token.isExpired();
            if (!expired) {
                Set<String> permissions = token.getPermissions();
                if (permissions != null && permissions.contains("publish_actions")) {
                    hasToken = true;
                } else {
                    Log.w(TAG, "hasPublishToken: token has not publish permission");
                }
            } else {
                Log.w(TAG, "hasPublishToken: token is expired");
            }
        }
        return hasToken;
    }

    @Override
    public void login(Activity activity) {
        try {
            // The callback is registered only once per instance, so repeated logins reuse it
            // instead of stacking more callbacks.
            if (callbackManager == null) {
                callbackManager = CallbackManager.Factory.create();
                LoginManager.getInstance().registerCallback(callbackManager,
                        new FacebookCallback<LoginResult>() {
                            @Override
                            public void onSuccess(LoginResult loginResult) {
                                // Stores the new token as current so that later getToken and
                                // hasPublishPermission calls see it at once.
                                AccessToken.setCurrentAccessToken(loginResult.getAccessToken());
                                Log.d(TAG, "facebook onSuccess() called with: loginResult = [" + loginResult + "]");
                                if (SnsManager.getInstance().listener != null) {
                                    SnsManager.getInstance().listener.onSuccess(SnsManager.SnsType.Facebook);
                                }
                            }

                            @Override
                            public void onCancel() {
                                Log.d(TAG, "facebook onCancel() called");
                                if (SnsManager.getInstance().listener != null) {
                                    SnsManager.getInstance().listener.onCancel(SnsManager.SnsType.Facebook);
                                }
                            }

                            @Override
                            public void onError(FacebookException e) {
                                Log.d(TAG, "facebook onError() called with: error = [" + e + "]");
                                if (SnsManager.getInstance().listener != null) {
                                    SnsManager.getInstance().listener.onError(SnsManager.SnsType.Facebook);
                                }
                            }
                        });

            }
            // The tip is marked shown and persisted before the login screen opens, even if the
            // login later fails or is cancelled.
            tipShown = true;
            save();
            LoginManager.getInstance().logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    void logout() {
    }
}

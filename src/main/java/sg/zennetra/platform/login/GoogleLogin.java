/*
 * Signs a user in with Google and turns the chosen account into an OAuth2 access token. The
 * constructor builds sign-in options asking for email, id and an ID token for the server client
 * id, plus an API client whose connection follows the activity's lifecycle. The expected order is
 * construct, setListener, startSignIn, then pass the activity's sign-in result to
 * handleSignInResult, which stores the account and calls fetchAccessToken. Outcomes reach the
 * caller through GoogleLoginListener rather than through return values.
 */
package sg.zennetra.platform.login;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.JoyoApp;
import sg.zennetra.util.Tools;

public class GoogleLogin {
    private FragmentActivity activity;
    public GoogleSignInOptions signInOptions;
    public GoogleApiClient.OnConnectionFailedListener connectionCallbacks;
    public GoogleApiClient apiClient;
    private GoogleLoginListener listener;
    /**
     * Set only by a successful handleSignInResult; fetchAccessToken needs it.
     */
    private GoogleSignInAccount account;

    public GoogleLogin(FragmentActivity activity, GoogleApiClient.OnConnectionFailedListener callbacks) {
        this.activity = activity;
        this.connectionCallbacks = callbacks;
        signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestId()
                .requestIdToken(activity.getString(R.string.google_server_client_id))
                .build();
        // enableAutoManage connects and disconnects the client with the activity's lifecycle and
        // reports unresolved connection failures to callbacks.
        apiClient = new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, callbacks)
                .addApi(com.google.android.gms.auth.api.Auth.GOOGLE_SIGN_IN_API, signInOptions)
                .build();
    }

    public void startSignIn() {
        Intent intent = com.google.android.gms.auth.api.Auth.GoogleSignInApi.getSignInIntent(apiClient);
        // The sign-in screen's result comes back to the activity's onActivityResult under request
        // code 1003.
        activity.startActivityForResult(intent, 1003);
    }

    public String handleSignInResult(com.google.android.gms.auth.api.signin.GoogleSignInResult result) {
        if (result.isSuccess()) {
            account = result.getSignInAccount();
            // The result carries the account's tokens, so it is not dumped here.
            Tools.logWarn("GooglePlatform", "login success");
            fetchAccessToken();
        } else {
            Tools.logWarn("GooglePlatform", "login fail:" + new GsonBuilder().create().toJson(result));
            if (listener != null) {
                listener.onLoginFailed();
            }
        }
        return "";
    }

    /**
     * Without a stored account it reports failure at once, on the calling thread.
     */
    public void fetchAccessToken() {
        if (account != null) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... p0) {
                    try {
                        String scopes = "oauth2:https://www.googleapis.com/auth/userinfo.profile";
                        String token = com.google.android.gms.auth.GoogleAuthUtil.getToken(JoyoApp.getInstance(), account.getEmail(), scopes);
                        if (!TextUtils.isEmpty(token)) {
                            if (listener != null) {
                                listener.onTokenReceived(token);
                            }
                        } else if (listener != null) {
                            listener.onLoginFailed();
                        }
                    } catch (UserRecoverableAuthException e) {
                        e.printStackTrace();
                        // The user must grant access first; the consent screen's result returns
                        // under request code 1004, and the listener is not told anything in this
                        // branch.
                        activity.startActivityForResult(e.getIntent(), 1004);
                    } catch (GoogleAuthException e) {
                        e.printStackTrace();
                        if (listener != null) {
                            listener.onLoginFailed();
                        }
                    } catch (IOException e) {
                        if (listener != null) {
                            listener.onLoginFailed();
                        }
                        e.printStackTrace();
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            if (listener != null) {
                listener.onLoginFailed();
            }
        }
    }

    /**
     * Returns this so it can be chained onto the constructor.
     */
    public GoogleLogin setListener(GoogleLoginListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * onTokenReceived gets a non-empty token; onLoginFailed carries no cause.
     */
    public interface GoogleLoginListener {
        void onLoginFailed();

        void onTokenReceived(String token);
    }
}

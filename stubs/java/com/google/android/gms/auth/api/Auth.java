// Stands in for Google Play services auth 16 (com.google.android.gms.auth.api.Auth): Google sign-in for the real GoogleApiClient.
package com.google.android.gms.auth.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * GOOGLE_SIGN_IN_API adds to a GoogleApiClient a client that connects at once, with no Google
 * Play services. GoogleSignInApi's sign-in intent opens SignInHubActivity, which answers with a
 * signed-in account's email; getSignInResultFromIntent turns that answer into a (real)
 * GoogleSignInAccount.
 */
public final class Auth {
    /**
     * A GoogleApiClient built with GOOGLE_SIGN_IN_API gets a SignInClient that marks itself
     * connected at once and then posts binding success and onConnected to the client's looper,
     * while GoogleSignInApi turns the email extra into an account.
     */
    private static final Api.ClientKey<SignInClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API",
            new Api.AbstractClientBuilder<SignInClient, GoogleSignInOptions>() {
                @Override
                public SignInClient buildClient(Context context, Looper looper, ClientSettings settings,
                        GoogleSignInOptions options, GoogleApiClient.ConnectionCallbacks callbacks,
                        GoogleApiClient.OnConnectionFailedListener failedListener) {
                    return new SignInClient(looper, callbacks);
                }
            }, CLIENT_KEY);

    public static final GoogleSignInApi GoogleSignInApi = new GoogleSignInApi() {
        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            return new Intent(client.getContext(), SignInHubActivity.class);
        }

        /**
         * The account comes from play-services-base's own restore-from-JSON entry (zaa), as
         * its constructor is not public.
         */
        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra(SignInHubActivity.EXTRA_EMAIL);
            if (email == null) {
                return new GoogleSignInResult(null);
            }
            try {
                return new GoogleSignInResult(GoogleSignInAccount.zaa(new JSONObject().put("id", email).put("email", email)
                        .put("expirationTime", String.valueOf(Long.MAX_VALUE)).put("obfuscatedIdentifier", email)
                        .put("grantedScopes", new JSONArray()).toString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    };

    private Auth() {
    }

    /**
     * The sign-in API's connection: it needs no service, so connecting succeeds at once. The
     * GoogleApiClient is told on its own looper, as it requires: first that the service is bound,
     * then (when it asks for the remote service) that the client is connected.
     */
    private static final class SignInClient implements Api.Client {
        private final Handler handler;
        private final GoogleApiClient.ConnectionCallbacks callbacks;
        private boolean connected;

        SignInClient(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
            handler = new Handler(looper);
            this.callbacks = callbacks;
        }

        @Override
        public void connect(final BaseGmsClient.ConnectionProgressReportCallbacks progress) {
            connected = true;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    progress.onReportServiceBinding(ConnectionResult.RESULT_SUCCESS);
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            return false;
        }

        @Override
        public void getRemoteService(IAccountAccessor accountAccessor, Set<Scope> scopes) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callbacks.onConnected(null);
                }
            });
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @Override
        public void onUserSignOut(BaseGmsClient.SignOutCallbacks callbacks) {
            callbacks.onSignOutComplete();
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            // Answers false, so connecting needs no Google Play services in this stub, unlike the
            // real sign-in client, which binds to the Play services sign-in service.
            return false;
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }

        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }

        @Override
        public String getEndpointPackageName() {
            return null;
        }

        @Override
        public int getMinApkVersion() {
            return 0;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }
    }
}

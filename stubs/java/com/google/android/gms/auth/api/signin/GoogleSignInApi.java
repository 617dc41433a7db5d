// Stands in for Google Play services auth 16 (com.google.android.gms.auth.api.signin.GoogleSignInApi).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public interface GoogleSignInApi {
    /** The intent to start for a result to sign in. */
    Intent getSignInIntent(GoogleApiClient client);

    /** Reads the result data the sign-in activity answered with. */
    GoogleSignInResult getSignInResultFromIntent(Intent data);
}

// Stands in for Google Play services auth 16 (com.google.android.gms.auth.GoogleAuthUtil): a sign-in stand-in.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

/**
 * Gives OAuth tokens without Google: the token for an account is "google-token-<account name>".
 */
public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null || accountName.isEmpty()) {
            throw new GoogleAuthException("BadUsername");
        }
        return "google-token-" + accountName;
    }
}

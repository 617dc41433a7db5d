// Stands in for Google Play services auth 16 (com.google.android.gms.auth.UserRecoverableAuthException).
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * Thrown when the user has to act (e.g. consent) before a token can be had; getIntent opens that.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}

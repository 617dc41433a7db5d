// Stands in for Google Play services auth 16 (com.google.android.gms.auth.GoogleAuthException).
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}

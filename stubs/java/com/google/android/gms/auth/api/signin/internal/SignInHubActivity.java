// Stands in for Google Play services auth 16 (com.google.android.gms.auth.api.signin.internal.SignInHubActivity): a sign-in stand-in.
package com.google.android.gms.auth.api.signin.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Signs in without Google: answers RESULT_OK at once with the account
 * "google-user-<n>@example.com" (n counts sign-ins in this process from 1).
 */
public class SignInHubActivity extends Activity {
    public static final String EXTRA_EMAIL = "googleSignInAccountEmail";
    private static final AtomicInteger SIGN_INS = new AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, "google-user-" + SIGN_INS.incrementAndGet() + "@example.com"));
        finish();
    }
}

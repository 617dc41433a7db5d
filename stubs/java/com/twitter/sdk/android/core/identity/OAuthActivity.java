// Stands in for Twitter Kit 3.x (com.twitter.sdk.android.core.identity.OAuthActivity): a sign-in stand-in.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Signs in without Twitter: answers RESULT_OK at once with token "tw-token-<n>" and secret
 * "tw-secret-<n>" (n counts sign-ins in this process from 1).
 */
public class OAuthActivity extends Activity {
    private static final AtomicInteger SIGN_INS = new AtomicInteger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int n = SIGN_INS.incrementAndGet();
        setResult(RESULT_OK, new Intent().putExtra("tk", "tw-token-" + n).putExtra("ts", "tw-secret-" + n));
        finish();
    }
}

// Stands in for Twitter Kit 3.x (com.twitter.sdk.android.core.identity.TwitterAuthClient): a sign-in stand-in.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Signs in without Twitter: authorize makes a new session with token "tw-token-<n>" and secret
 * "tw-secret-<n>" (n counts sign-ins in this process from 1), makes it the active session and
 * posts success to the callback on the main thread.
 */
public class TwitterAuthClient {
    private static final AtomicInteger SIGN_INS = new AtomicInteger();

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        int n = SIGN_INS.incrementAndGet();
        final TwitterSession session = new TwitterSession(new TwitterAuthToken("tw-token-" + n, "tw-secret-" + n));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                callback.success(new Result<>(session));
            }
        });
    }

    /**
     * The answer comes straight from authorize, so no activity result is awaited.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

// Stands in for Twitter Kit 3.x (com.twitter.sdk.android.core.identity.TwitterAuthClient): a sign-in stand-in.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Signs in without Twitter: authorize starts the sign-in screen (OAuthActivity) for a result with
 * request code 140, which the host hands to onActivityResult. RESULT_OK carries the session's token
 * and secret: the session becomes the active one and goes to success. Any other answer (the user
 * backed out) calls failure.
 */
public class TwitterAuthClient {
    private static final int REQUEST_CODE = 140;
    private Callback<TwitterSession> callback;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        this.callback = callback;
        activity.startActivityForResult(new Intent(activity, OAuthActivity.class), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        Callback<TwitterSession> target = callback;
        callback = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            TwitterSession session = new TwitterSession(new TwitterAuthToken(data.getStringExtra("tk"), data.getStringExtra("ts")));
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            target.success(new Result<>(session));
        } else {
            target.failure(new TwitterException("Authorization failed, request was canceled."));
        }
    }
}

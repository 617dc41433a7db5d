/*
 * Wraps the Twitter SDK as one SnsItem and takes the token and secret from the SDK's active
 * session. Token reads return null while the item is switched off or when the session's token is
 * missing or expired, while hasPublishPermission checks only the token. Login starts through an
 * auth client created on first use; its result arrives through onActivityResult and is passed to
 * SnsManager's listener. Logout clears web cookies and the active session.
 */
package sg.zennetra.util;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.webkit.CookieManager;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

class TwitterSns extends SnsItem {
    /**
     * Null until the first login, so onActivityResult ignores any results that come before it.
     */
    private TwitterAuthClient twitterAuthClient;

    TwitterSns() {
        name = "Twitter";
    }

    @Override
    public String getToken() {
        String result = null;
        if (on) {
            TwitterAuthToken token = currentAuthToken();
            Log.d(TAG, "Twitter getToken() called token=" + token);
            if (token != null && !token.isExpired()) {
                result = token.token;
            }
        }
        return result;
    }

    @Override
    public String getTokenSecret() {
        String result = null;
        if (on) {
            TwitterAuthToken token = currentAuthToken();
            if (token != null && !token.isExpired()) {
                result = token.secret;
            }
        }
        return result;
    }

    private TwitterAuthToken currentAuthToken() {
        TwitterSession currentUser = TwitterCore.getInstance().getSessionManager().getActiveSession();
        // No active session means no token, which every caller in this class treats as not logged
        // in.
        return currentUser == null ? null : currentUser.getAuthToken();
    }

    @Override
    public boolean hasPublishPermission() {
        TwitterAuthToken token = currentAuthToken();
        Log.d(TAG, "twitter hasPublishToken() token=" + token);
        // Unlike getToken, this does not look at on; SnsManager.isActive adds that check.
        return token != null && !token.isExpired();
    }

    @Override
    public void login(Activity activity) {
        if (twitterAuthClient == null) {
            twitterAuthClient = new TwitterAuthClient();
        }
        // The result comes back through the activity result, so the host must forward it via
        // SnsManager.onActivityResult.
        twitterAuthClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                Log.d(TAG, "twitter success() called with: result = [" + result + "]");
                if (SnsManager.getInstance().listener != null) {
                    SnsManager.getInstance().listener.onSuccess(SnsManager.SnsType.Twitter);
                }
            }


            @Override
            public void failure(TwitterException exception) {
                Log.e(TAG, "failure: twitter", exception);
                if (SnsManager.getInstance().listener != null) {
                    // Each failure, whatever its cause, reaches the listener as onError; onCancel
                    // is never called for Twitter.
                    SnsManager.getInstance().listener.onError(SnsManager.SnsType.Twitter);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (twitterAuthClient != null) {
            twitterAuthClient.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    void logout() {
        TwitterSession currentUser = TwitterCore.getInstance().getSessionManager().getActiveSession();
        if (currentUser != null) {
            // Removes all web cookies without a completion callback, and flush writes that removal
            // to storage before the session itself is cleared.
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
            TwitterCore.getInstance().getSessionManager().clearActiveSession();
        }
    }
}

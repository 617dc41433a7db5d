// Stands in for Twitter Kit 3.x (com.twitter.sdk.android.core.TwitterAuthToken).
package com.twitter.sdk.android.core;

/**
 * An OAuth 1.0a user token and secret.
 */
public class TwitterAuthToken {
    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    /**
     * Twitter user tokens do not expire.
     */
    public boolean isExpired() {
        return false;
    }

    @Override
    public String toString() {
        return "token=" + token;
    }
}

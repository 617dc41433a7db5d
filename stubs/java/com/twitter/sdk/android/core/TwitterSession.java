// Stands in for Twitter Kit 3.x (com.twitter.sdk.android.core.TwitterSession).
package com.twitter.sdk.android.core;

/**
 * A signed-in Twitter user.
 */
public class TwitterSession {
    private final TwitterAuthToken authToken;

    public TwitterSession(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}

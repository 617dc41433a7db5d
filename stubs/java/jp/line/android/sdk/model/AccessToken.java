// Stands in for LINE SDK v3 (jp.line.android.sdk.model.AccessToken).
package jp.line.android.sdk.model;

/**
 * A LINE user's id (mid) and access token.
 */
public class AccessToken {
    public final String mid;
    public final String accessToken;

    public AccessToken(String mid, String accessToken) {
        this.mid = mid;
        this.accessToken = accessToken;
    }
}

// Stands in for LINE SDK v3 (jp.line.android.sdk.login.LineLoginFutureListener).
package jp.line.android.sdk.login;

public interface LineLoginFutureListener {
    void loginComplete(LineLoginFuture future);
}

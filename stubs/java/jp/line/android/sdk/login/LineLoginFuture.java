// Stands in for LINE SDK v3 (jp.line.android.sdk.login.LineLoginFuture).
package jp.line.android.sdk.login;

import android.os.Handler;
import android.os.Looper;

import jp.line.android.sdk.model.AccessToken;

/**
 * A login in progress. Listeners hear of its end on the main thread (at once when added after
 * it ended).
 */
public class LineLoginFuture {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressOfLogin progress = ProgressOfLogin.STARTED;
    private AccessToken accessToken;
    private LineLoginFutureListener listener;

    public enum ProgressOfLogin {
        STARTED, SUCCESS, CANCELED
    }

    public ProgressOfLogin getProgress() {
        return progress;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public void addFutureListener(LineLoginFutureListener listener) {
        this.listener = listener;
        if (progress != ProgressOfLogin.STARTED) {
            post();
        }
    }

    void complete(ProgressOfLogin progress, AccessToken accessToken) {
        this.progress = progress;
        this.accessToken = accessToken;
        if (listener != null) {
            post();
        }
    }

    private void post() {
        final LineLoginFutureListener target = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.loginComplete(LineLoginFuture.this);
            }
        });
    }
}

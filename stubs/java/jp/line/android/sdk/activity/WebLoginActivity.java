// Stands in for LINE SDK v3 (jp.line.android.sdk.activity.WebLoginActivity): a sign-in stand-in.
package jp.line.android.sdk.activity;

import android.app.Activity;

import jp.line.android.sdk.LineSdkContextManager;

/**
 * The LINE login page: once shown it signs in; Back before that cancels the login.
 */
public class WebLoginActivity extends Activity {
    @Override
    protected void onResume() {
        super.onResume();
        answer(true);
    }

    @Override
    public void onBackPressed() {
        answer(false);
    }

    private void answer(boolean signedIn) {
        LineSdkContextManager.getSdkContext().getAuthManager().onLoginPageAnswered(signedIn);
        finish();
    }
}

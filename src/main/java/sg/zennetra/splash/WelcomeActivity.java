/*
 * Starts the app in one of two ways. If launched with a push notification's extras, it forwards
 * them straight to Home. Otherwise it shows WelcomeFragment as a splash and waits for the
 * SplashListener callback to pick Login or Home. The splash path also calls Tools.createShortcut
 * and asks the Facebook SDK for deferred app-link data, storing any target URI in JoyoApp.
 * Elapsed-time stamps go into JoyoApp fields at the start and end of onCreate and when the splash
 * ends.
 */
package sg.zennetra.splash;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.applinks.AppLinkData;

import sg.zennetra.Home;
import sg.zennetra.JoyoActivity;
import sg.zennetra.JoyoApp;
import sg.zennetra.Login;
import sg.zennetra.util.Tools;

public class WelcomeActivity extends JoyoActivity implements WelcomeFragment.SplashListener {
    WelcomeFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Taken before super.onCreate, so together with the stamp at the end of onCreate it
        // brackets the whole method.
        JoyoApp.lastPlaybackMillis = JoyoApp.getElapsedTime();
        Tools.logWarn("TTM", "Welcome start " + JoyoApp.lastPlaybackMillis);
        super.onCreate(savedInstanceState);
        Tools.logWarn("Welcome", "onCreate " + this);

        Window window = getWindow();
        // Window features must be requested before any content is set, which is why this runs
        // before the fragment is attached below.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.setFormat(PixelFormat.TRANSLUCENT);
        Intent intent = getIntent();
        Bundle extras = getIntent().getExtras();
        Tools.logWarn("Welcome", "bundle=" + extras);
        boolean hasPushMsg = false;
        if (extras != null) {
            for (String key : extras.keySet())
                Tools.logWarn("Welcome", key + " => " + extras.get(key));
            // Only the presence of push_msg_id counts; its value is not checked, and the whole
            // extras Bundle is forwarded under push.
            hasPushMsg = extras.containsKey("push_msg_id");
        }
        if (hasPushMsg) {
            // Opened from a push notification: pass the payload straight to Home
            intent = new Intent(this, Home.class);
            intent.putExtra("push", extras);
            Tools.logWarn("Welcome", "push bundle=" + extras.toString());
            startActivity(intent);
            // Calling finish right after startActivity takes Welcome off the back stack, so Back
            // from Home does not return here.
            finish();
        } else {
            fragment = new WelcomeFragment();
            Bundle args = new Bundle();
            args.putBoolean("show_image", false);
            fragment.setArguments(args);
            // The fragment replaces android.R.id.content, the window's root content container, so
            // this activity sets no layout of its own. The listener set on the next line is in
            // place before the fragment posts its first timer message, which happens only in
            // onViewCreated.
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
            fragment.setSplashListener(this);
            Tools.createShortcut(this);
            fetchDeferredAppLink();
        }
        JoyoApp.lastUploadMillis = JoyoApp.getElapsedTime();
        Tools.logWarn("TTM", "Welcome started " + JoyoApp.lastUploadMillis);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Tools.hasNavigationBar(this)) {
            Tools.keepImmersive(getWindow());
        }
    }

    @Override
    public void onSplashFinished() {
        JoyoApp.lastCameraMillis = JoyoApp.getElapsedTime();
        Tools.logWarn("TTM", "Welcome splash done " + JoyoApp.lastCameraMillis);
        Intent intent;
        // A null authCache routes to Login; any non-null value goes to Home.
        if (JoyoApp.authCache == null) {
            intent = new Intent(this, Login.class);
        } else {
            intent = new Intent(this, Home.class);
        }
        startActivity(intent);
        finish();
    }

    void fetchDeferredAppLink() {

            AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    Tools.logWarn("UUU", "onDeferredAppLinkDataFetched");
                    // The callback can receive null when there is no deferred link; only a
                    // non-null target URI is stored.
                    if (appLinkData != null) {
                        Uri url = appLinkData.getTargetUri();
                        if (url != null) {
                            String nativeUri = url.toString();
                            Tools.logWarn("UUU", nativeUri);
                            JoyoApp.lastSessionToken = nativeUri;

                        }
                    }
                }
            });

    }
}

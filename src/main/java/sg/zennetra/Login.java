/*
 * Shows a full-screen login screen that loops a bundled video behind buttons for Facebook, LINE,
 * Google, Twitter and Instagram sign-in. Each provider yields a token or code that goes to the
 * HTTPS service's snsLogin or snsLoginByCode. The returned JSON becomes JoyoApp.authCache, is
 * saved under "auth" in preferences and supplies JoyoApp.userId, and then the activity finishes
 * and opens Home with the provider name. Results of flows run in other activities arrive through
 * onActivityResult, which routes them to the Facebook callback manager, the GoogleLogin or
 * TwitterLogin helper, or the Instagram branch. One Handler puts playback starts and login
 * outcomes onto the main thread.
 */
package sg.zennetra;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import com.google.android.gms.auth.api.Auth;

import com.lib.json.JsonObject;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import java.io.File;
import java.util.Arrays;

import joyo.musicvideo.showcommunity.R;

import jp.line.android.sdk.LineSdkContextManager;
import jp.line.android.sdk.login.LineAuthManager;
import jp.line.android.sdk.login.LineLoginFuture;
import jp.line.android.sdk.login.LineLoginFutureListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sg.zennetra.event.MusicItem;
import sg.zennetra.platform.login.GoogleLogin;
import sg.zennetra.platform.login.TwitterLogin;
import sg.zennetra.player.PlayerCallback;
import sg.zennetra.player.VideoPlayerView;
import sg.zennetra.util.Analytics;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.JoyoTextView;
import sg.zennetra.widget.LinkUrlSpan;

/**
 * Implements PlayerCallback so the player's onStarted callback can call doPlay once the video is
 * prepared.
 */
public class Login extends JoyoActivity implements PlayerCallback {

    @BindView(R.id.login_google)
    ImageView mLoginGoogle;

    @BindView(R.id.progress)
    ProgressBar mProgress;

    @BindView(R.id.player)
    VideoPlayerView mPlayerView;

    @BindView(R.id.link)
    JoyoTextView mLinkText;

    /**
     * Created in onCreate and given every onActivityResult call, which is how the FacebookCallback
     * registered there receives the login outcome.
     */
    CallbackManager callbackManager;

    static final String[] publishPermissions = {"publish_actions"};
    /**
     * Requested by doLogin through logInWithReadPermissions.
     */
    static final String[] readPermissions = {"public_profile", "email", "user_friends"};

    /**
     * Reset to false in onCreate, set true when a granted Facebook token lists "publish_actions",
     * persisted as "facebook_publish" and reloaded from preferences in each onResume.
     */
    boolean hasPublishPermission;

    /**
     * Local copy of the login video in the app's files directory; onCreate copies it from the
     * assets when absent, and onResume queues playback only when it exists.
     */
    File videoFile;
    String videoPath;

    /**
     * Built lazily on the first Google tap and reused; onActivityResult passes request codes 1003
     * and 1004 to it only while it is non-null.
     */
    GoogleLogin googleLogin;
    /**
     * Replaced on every Twitter tap; onActivityResult hands otherwise unmatched results to the
     * latest instance's auth client.
     */
    TwitterLogin twitterLogin;

    @OnClick(R.id.login_facebook)
    void doLogin() {
        EventReporter.getInstance().reportClickLogin("facebook");

        // The progress bar shown here is hidden again by the Facebook callback's onCancel or
        // onError, by the server response, or by MSG_SNS_LOGIN_FAILED.
        mProgress.setVisibility(View.VISIBLE);
        // The outcome comes back through onActivityResult, then callbackManager, then the
        // FacebookCallback registered in onCreate.
        LoginManager.getInstance().logInWithReadPermissions(Login.this, Arrays.asList(readPermissions));
    }

    @OnClick(R.id.login_line)
    void doLineLogin() {
        EventReporter.getInstance().reportClickLogin("line");

        mProgress.setVisibility(View.VISIBLE);
        LineAuthManager lineSdk = LineSdkContextManager.getSdkContext().getAuthManager();
        LineLoginFuture pendingIntent;
        // The LINE app decides which login flow is used
        if (!Tools.isPackageInstalled("jp.naver.line.android")) {
            pendingIntent = lineSdk.webLogin(this);
        } else {
            pendingIntent = lineSdk.login(this);
        }
        if (pendingIntent != null) {
            pendingIntent.addFutureListener(new LineLoginFutureListener() {
                @Override
                public void loginComplete(LineLoginFuture loginResult) {
                    // SUCCESS exchanges the LINE token with the server; CANCELED and every other
                    // progress value only hide the progress bar and differ in which event is
                    // reported.
                    switch (loginResult.getProgress()) {
                        case SUCCESS:
                            String token = loginResult.getAccessToken().accessToken;
                            Tools.logWarnIfDebug("LOGIN", "Login success!");

                            // The raw LINE token is stored before the server exchange, so it stays
                            // saved even when the exchange fails.
                            JoyoApp.getPreferences().putString("line_token", token);

                            Tools.logWarnIfDebug("LOGIN", "line token received");
                            // The second argument names the provider to the server, as "joyo_fb",
                            // "joyo_google" and "joyo_twitter" do in the other paths.
                            JoyoApp.getHttpsService().snsLogin("joyo.api", "joyo_line", token)
                                    .doOnNext(new Consumer<JsonObject>() {
                                        @Override
                                        public void accept(@NonNull JsonObject resp) throws Exception {
                                            mProgress.setVisibility(View.INVISIBLE);
                                            JoyoApp.authCache = resp;
                                            JoyoApp.getPreferences().putJsonObject("auth", JoyoApp.authCache);
                                            Tools.logWarnIfDebug("LOGIN", "resp: " + resp.toString());
                                            Tools.logWarnIfDebug("LOGIN", "save AUTH !!! ");
                                            Tools.logWarnIfDebug("LOGIN", "auth=" + JoyoApp.getPreferences().getJsonObject("auth"));
                                            JoyoApp.userId = JoyoApp.authCache.getLongOrZero("userId");

                                            Tools.logWarnIfDebug("LOGIN", "sendMessage");
                                            EventReporter.getInstance().reportLineLoginSuccess();
                                            // Home is opened from the handler rather than
                                            // directly, so navigation runs on the looper the
                                            // Handler was created on, the main thread that builds
                                            // the activity.
                                            handler.sendMessage(handler.obtainMessage(MSG_LINE_LOGIN_DONE));
                                        }
                                    }).doOnError(new Consumer<Throwable>() {
                                @Override
                                public void accept(@NonNull Throwable throwable) throws Exception {
                                    EventReporter.getInstance().reportLineLoginFail();
                                    handler.sendEmptyMessage(MSG_SNS_LOGIN_FAILED);
                                }
                            }).subscribe();
                            break;
                        case CANCELED:
                            Tools.logWarnIfDebug("LOGIN", "Login canceled!");
                            mProgress.setVisibility(View.INVISIBLE);
                            EventReporter.getInstance().reportLineLoginCancel();
                            break;
                        default:
                            Tools.logWarnIfDebug("LOGIN", "Login error!");
                            mProgress.setVisibility(View.INVISIBLE);
                            EventReporter.getInstance().reportLineLoginFail();
                            break;
                    }
                }
            });
        }
    }

    /**
     * Google sign-in; the token GoogleLogin fetches goes to the same snsLogin exchange. One
     * GoogleLogin is kept, since its client is auto-managed by this activity.
     */
    @OnClick(R.id.login_google)
    void doGoogleLogin() {
        EventReporter.getInstance().reportClickLogin("google");
        mProgress.setVisibility(View.VISIBLE);
        if (googleLogin == null) {
            googleLogin = new GoogleLogin(this, null).setListener(new GoogleLogin.GoogleLoginListener() {
                @Override
                public void onLoginFailed() {
                    EventReporter.getInstance().reportGoogleLoginFail();
                    handler.sendEmptyMessage(MSG_SNS_LOGIN_FAILED);
                }

                @Override
                public void onTokenReceived(String token) {
                    snsLogin(JoyoApp.getHttpsService().snsLogin("joyo.api", "joyo_google", token), "google");
                }
            });
        }
        // Runs on every tap, reusing the listener attached when the helper was first built.
        googleLogin.startSignIn();
    }

    /**
     * Twitter sign-in; the session's token and secret go to the four-argument snsLogin.
     */
    @OnClick(R.id.login_tw)
    void doTwitterLogin() {
        EventReporter.getInstance().reportClickLogin("twitter");
        mProgress.setVisibility(View.VISIBLE);
        // onActivityResult forwards results to this newest instance, so the result must arrive
        // while it is still the current one.
        twitterLogin = new TwitterLogin(this);
        twitterLogin.login(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                TwitterAuthToken token = result.data.getAuthToken();
                snsLogin(JoyoApp.getHttpsService().snsLogin("joyo.api", "joyo_twitter", token.token, token.secret), "twitter");
            }

            @Override
            public void failure(TwitterException exception) {
                EventReporter.getInstance().reportTwitterLoginFail();
                handler.sendEmptyMessage(MSG_SNS_LOGIN_FAILED);
            }
        });
    }

    /**
     * Instagram sign-in runs in WebActivity on the passport's Instagram callback page, which hands
     * the code back (joyo://app/login?type=instagram&code=) to onActivityResult.
     */
    @OnClick(R.id.login_instagram)
    void doInstagramLogin() {
        EventReporter.getInstance().reportClickLogin("instagram");
        Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", AppConstants.instagramCallbackUrl);
        // The result returns with REQUEST_INSTAGRAM; unlike the other providers no progress bar is
        // shown before leaving.
        startActivityForResult(intent, REQUEST_INSTAGRAM);
    }

    /**
     * Stores the auth record as the Facebook and LINE paths do, then opens Home (the answer comes on
     * the main thread). A failure only hides the progress bar.
     */
    void snsLogin(Observable<JsonObject> login, final String accout) {
        // Shared by the Google, Twitter and Instagram paths; on success it calls navigateToHome
        // directly from doOnNext instead of posting MSG_*_LOGIN_DONE as the Facebook and LINE
        // paths do.
        login.doOnNext(new Consumer<JsonObject>() {
            @Override
            public void accept(@NonNull JsonObject resp) throws Exception {
                JoyoApp.authCache = resp;
                JoyoApp.getPreferences().putJsonObject("auth", JoyoApp.authCache);
                JoyoApp.userId = JoyoApp.authCache.getLongOrZero("userId");
                navigateToHome(accout);
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(@NonNull Throwable throwable) throws Exception {
                handler.sendEmptyMessage(MSG_SNS_LOGIN_FAILED);
            }
        }).subscribe();
    }

    void navigateToHome(String accout) {
        // Finishing first takes the login screen off the back stack, so Back from Home does not
        // return here.
        finish();
        // Uses the userId the caller stored just before from the auth response.
        Analytics.trackLogin(JoyoApp.userId);
        Intent intent = new Intent(this, Home.class);
        intent.putExtra("from", "login");
        // Home reads the provider name under the key spelled "accout", so the spelling must match
        // on both sides.
        intent.putExtra("accout", accout);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Tools.logWarnIfDebug("LOGIN", "onCreate");
        Window window = getWindow();
        //去掉Activity上面的状态栏
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.setFormat(PixelFormat.TRANSLUCENT);

        // The Facebook SDK must be initialized before the LoginManager calls that follow.
        FacebookSdk.sdkInitialize(getApplicationContext());

        try {
            // Logging out clears any earlier Facebook session so each visit starts a new sign-in;
            // a failure here is only printed.
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
        }
        hasPublishPermission = false;

        // Registered so onBusEvent receives MusicItem events; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        setContentView(R.layout.act_login);
        // Binding must follow setContentView so the @BindView fields resolve before mPlayerView is
        // used below.
        ButterKnife.bind(this);

        mPlayerView.setVideoAllCallBack(this);

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.v("LOGIN", "FacebookCallback onSuccess");

                AccessToken token = loginResult.getAccessToken();
                // Each granted permission is logged; finding "publish_actions" sets the flag and
                // persists it for later onResume calls.
                for (String permission : token.getPermissions()) {
                    Log.v("LOGIN", "allow permission " + permission);
                    if (permission.equals("publish_actions")) {
                        hasPublishPermission = true;
                        JoyoApp.getPreferences().putBoolean("facebook_publish", true);
                    }
                }
                if (token != null) {
                    // The raw Facebook token is saved under "facebook_token" before the exchange
                    // with the server.
                    EventReporter.getInstance().resumeUsage();
                    JoyoApp.getPreferences().putString("facebook_token", token.getToken());
                    Tools.logWarnIfDebug("LOGIN", "token received");
                    JoyoApp.getHttpsService().snsLogin("joyo.api", "joyo_fb", token.getToken())
                            .doOnNext(new Consumer<JsonObject>() {
                                @Override
                                public void accept(@NonNull JsonObject resp) throws Exception {
                                    mProgress.setVisibility(View.INVISIBLE);
                                    JoyoApp.authCache = resp;
                                    JoyoApp.getPreferences().putJsonObject("auth", JoyoApp.authCache);
                                    Tools.logWarnIfDebug("LOGIN", "resp: " + resp.toString());
                                    Tools.logWarnIfDebug("LOGIN", "save AUTH !!! ");
                                    Tools.logWarnIfDebug("LOGIN", "auth=" + JoyoApp.getPreferences().getJsonObject("auth"));
                                    JoyoApp.userId = JoyoApp.authCache.getLongOrZero("userId");
                                    EventReporter.getInstance().reportFacebookLoginSuccess();
                                    handler.sendMessage(handler.obtainMessage(MSG_FACEBOOK_LOGIN_DONE));
                                }
                            }).doOnError(new Consumer<Throwable>() {
                        @Override
                        public void accept(@NonNull Throwable throwable) throws Exception {
                            EventReporter.getInstance().reportFacebookLoginFail();
                            handler.sendEmptyMessage(MSG_SNS_LOGIN_FAILED);
                        }
                    }).subscribe();
                    // A missing publish permission is only logged; login goes on regardless.
                    if (!hasPublishPermission) {
                        Tools.logWarnIfDebug("LOGIN", "NO PUSLISH");
                    }
                }

            }

            @Override
            public void onCancel() {
                Log.v("LOGIN", "FacebookCallback onCancel");
                mProgress.setVisibility(View.INVISIBLE);
                EventReporter.getInstance().reportFacebookLoginCancel();
            }

            @Override
            public void onError(FacebookException error) {
                Log.e("LOGIN", "FacebookCallback onError", error);
                mProgress.setVisibility(View.INVISIBLE);
                EventReporter.getInstance().reportFacebookLoginFail();
            }
        });

        String text = getString(R.string.KS_LOGIN_PRIVACY_POLICY);
        String linkText = getString(R.string.KS_LOGIN_TERMS_OF_USE_KEY);

        // Turns the two key phrases inside the consent sentence into links: for text "Agree to
        // Terms and Privacy" and key "Terms", linkPos is 9 and linkLen 5, so the span covers
        // characters 9 to 14.
        SpannableStringBuilder sb = new SpannableStringBuilder(text);
        try {
            int linkPos = text.indexOf(linkText);
            int linkLen = linkText.length();
            // The privacy link is tried only when the terms key was found in the sentence.
            if (linkPos >= 0) {
                int position = linkPos + linkLen;
                LinkUrlSpan linkSpan = new LinkUrlSpan("http://www.videoapp.example/term", getString(R.string.KS_LOGIN_TERMS_OF_USE_KEY));
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link.
                sb.setSpan(linkSpan, linkPos, position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                linkText = getString(R.string.KS_LOGIN_PRIVACY_POLICY_KEY);
                linkPos = text.indexOf(linkText);
                linkLen = linkText.length();
                position = linkPos + linkLen;
                linkSpan = new LinkUrlSpan("http://www.videoapp.example/privacy", getString(R.string.KS_LOGIN_PRIVACY_POLICY_KEY));
                sb.setSpan(linkSpan, linkPos, position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mLinkText.setText(sb);
        // Without LinkMovementMethod the TextView would not pass taps to the link spans.
        mLinkText.setMovementMethod(LinkMovementMethod.getInstance());

        videoFile = new File(getFilesDir().getAbsolutePath() + File.separator + "login.mp4");
        videoPath = videoFile.getAbsolutePath();
        Tools.logWarnIfDebug("LOGIN", "login mp4 path: " + videoPath);
        boolean checked = videoFile.exists() && videoFile.isFile();
        if (!checked) {
            // The copy runs in the background and posts MSG_SETUP when done, which starts the
            // first playback.
            copyLoginVideo();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Paired with activateApp in onResume for Facebook app-event tracking.
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        AppEventsLogger.activateApp(this);
        hasPublishPermission = JoyoApp.getPreferences().getBoolean("facebook_publish", false);
        Tools.logWarnIfDebug("LOGIN", "onResume fb token  " + JoyoApp.authCache + " publish " + hasPublishPermission);

        int width = AppConstants.getScreenWidth(this);
        int height = AppConstants.getScreenHeight(this);

        // The player is sized to the full screen on every resume.
        RelativeLayout.LayoutParams wrapper = new RelativeLayout.LayoutParams(width, height);
        mPlayerView.setLayoutParams(wrapper);

        if (videoFile.exists() && videoFile.isFile()) {
            Tools.logWarnIfDebug("LOGIN", "sdcard file ready");
            // Playback is queued only when the copied file exists; on the first launch the copy's
            // MSG_SETUP starts it instead.
            handler.sendMessageDelayed(handler.obtainMessage(MSG_PLAY), 100);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Tools.logWarnIfDebug("LOGIN", "requestCode " + requestCode + " resultCode " + resultCode);
        // Every result goes to the Facebook manager first whatever the request code, and the
        // branches below may also handle it.
        callbackManager.onActivityResult(requestCode, resultCode, data);
        // Code 1003 carries the Google sign-in result; code 1004 only triggers the token fetch
        // when it returns RESULT_OK.
        if (requestCode == 1003 && googleLogin != null) {
            googleLogin.handleSignInResult(Auth.GoogleSignInApi.getSignInResultFromIntent(data));
        } else if (requestCode == 1004 && resultCode == RESULT_OK && googleLogin != null) {
            googleLogin.fetchAccessToken();
        } else if (requestCode == REQUEST_INSTAGRAM) {
            if (resultCode == RESULT_OK) {
                // The code returned by WebActivity is exchanged through snsLoginByCode and follows
                // the shared snsLogin path.
                snsLogin(JoyoApp.getHttpsService().snsLoginByCode("joyo.api", "joyo_ins", data.getStringExtra("instagram_auth_code")), "instagram");
            } else {
                EventReporter.getInstance().reportInstagramLoginCancel();
            }
        } else if (twitterLogin != null) {
            twitterLogin.getAuthClient().onActivityResult(requestCode, resultCode, data);
        }

        // Playback is queued 500 ms later after any returned result, whatever its request code.
        handler.sendMessageDelayed(handler.obtainMessage(MSG_PLAY), 500);
    }

    @Override
    protected void onDestroy() {
        // Dropping pending messages first keeps MSG_PLAY or a navigation message from running on a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
        Tools.logWarnIfDebug("LOGIN", "onDestroy");
        EventBus.getDefault().unregister(this);
    }

    // Copies the bundled login video from the assets into the app's files directory
    void copyLoginVideo() {
        // The asset copy is file I/O, so it runs off the main thread and signals completion
        // through the handler.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... arg0) {
                try {
                    String path = "videos" + File.separator + "login.mp4";
                    Tools.logWarnIfDebug("LOGIN", "copy assets from " + path + " to sdcard: " + videoPath);
                    Tools.copyAssetsToFile(JoyoApp.getInstance(), path, videoPath);

                    // MSG_SETUP is posted only after a successful copy; on an exception nothing is
                    // posted and this path starts no playback.
                    handler.sendMessage(handler.obtainMessage(MSG_SETUP));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        }.execute(null, null, null);
    }

    long lastBackPressTime = 0;

    // Back has to be pressed twice within two seconds to quit
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here; every other key falls through to the default handling.
        boolean result = true;
        long now = System.currentTimeMillis();
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // With presses at 10000 ms and 11500 ms the gap is 1500, under 2000, so the
                // activity finishes; a second press at 12500 ms instead shows the toast again and
                // restarts the window. The first press always shows the toast because
                // lastBackPressTime starts at 0.
                if (now - lastBackPressTime < 2000) {
                    finish();
                } else {
                    Toast.makeText(this, R.string.KS_BACK_TWICE_TO_QUIT, Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                }
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    /**
     * Created during field initialization on the main thread, so every message here is handled on
     * the main looper.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY: {
                    Tools.logWarnIfDebug("LOGIN", "MSG_PLAY");
                    mPlayerView.setUp("file://" + videoPath, 0L);
                    mPlayerView.start();
                }
                break;

                case MSG_SETUP: {
                    Tools.logWarnIfDebug("LOGIN", "MSG_SETUP");
                    mPlayerView.setUp("file://" + videoPath, 0L);
                    mPlayerView.start();
                }
                break;

                case MSG_FACEBOOK_LOGIN_DONE: {
                    Tools.logWarnIfDebug("LOGIN", "MSG_FACEBOOK_LOGIN_DONE");
                    // Reached after the Facebook exchange stored the auth record, so Home sees the
                    // new userId.
                    navigateToHome("facebook");
                }
                break;

                case MSG_LINE_LOGIN_DONE: {
                    navigateToHome("line");
                }
                break;

                // Any provider failure only hides the progress bar and leaves the buttons usable
                // for another try.
                case MSG_SNS_LOGIN_FAILED: {
                    mProgress.setVisibility(View.INVISIBLE);
                }
                break;
            }
        }
    };

    @Override
    public void onStarted(String path) {
        // Playback begins only once the player reports it has started preparing this path.
        Tools.logWarnIfDebug("LOGIN", "onPrepared " + path);
        if (mPlayerView != null) {
            mPlayerView.doPlay();
        }
    }

    /**
     * Failure, timeout and ready callbacks from the player are ignored.
     */
    @Override
    public void onFailed(String path) {

    }

    @Override
    public void onTimeout() {

    }

    @Override
    public void onReady() {

    }

    /**
     * MAIN thread mode delivers events on the UI thread, so the player can be touched; only type
     * 203 restarts it and other types are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(MusicItem event) {
        Tools.logWarnIfDebug("EVT", "onBusEvent type=" + event.type + " data=" + event.data.toString());
        switch (event.type) {
            case 203: {
                mPlayerView.start();
            }
            break;
        }
    }

    /**
     * Message codes for the handler; they only need to be distinct within this activity.
     */
    static final int MSG_PLAY = 100;
    static final int MSG_SETUP = 101;
    static final int MSG_FACEBOOK_LOGIN_DONE = 200;
    static final int MSG_LINE_LOGIN_DONE = 201;
    static final int MSG_SNS_LOGIN_FAILED = 203;
    /**
     * Kept apart from 1003 and 1004, the codes handled for Google, so the onActivityResult
     * branches never overlap.
     */
    static final int REQUEST_INSTAGRAM = 1005;
}

/*
 * Shows the cache size, mobile video quality and version text, and opens the terms, privacy and
 * feedback pages in WebActivity with the user id passed in a JSON "args" extra. ButterKnife.bind
 * in onCreate attaches the views and click handlers, so every annotated field and handler depends
 * on that call having run. The choices are stored in JoyoApp preferences under "mobile_video_hd"
 * and "debug". AppConstants.debugMode decides both how much updateVersionText shows and whether a
 * long press on the version opens DebugActivity. Logging out clears user data, signs out of both
 * login SDKs, posts an event and returns to Login.
 */
package sg.zennetra;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.lib.json.JsonObject;

import joyo.musicvideo.showcommunity.R;

import jp.line.android.sdk.LineSdkContextManager;

import org.greenrobot.eventbus.EventBus;

import sg.zennetra.api.VideoUploader;
import sg.zennetra.event.TagItem;
import sg.zennetra.player.VideoManager;
import sg.zennetra.util.CacheDirs;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.JoyoTextView;

public class SettingActivity extends JoyoActivity {
    @BindView(R.id.toolbar)
    Toolbar mToolbar;
    @BindView(R.id.toolbar_title)
    JoyoTextView mToolbarTitle;
    @BindView(R.id.cache_size)
    JoyoTextView mCacheSizeText;
    @BindView(R.id.version_name)
    JoyoTextView mVersionName;
    @BindView(R.id.mode)
    JoyoTextView mVideoModeText;

    /**
     * Last size read from CacheDirs, shown with an "M" suffix; toClearCache skips its dialog while
     * this is zero or less.
     */
    long cacheSize;

    // Tapping the version label repeatedly toggles debug mode
    @OnClick(R.id.version_name)
    void onDebugClick() {
        // A tap counts only when it comes within 2 s of the previous tap and more than 10 ms after
        // it, and a longer gap resets the count to 0. From a fresh start the first tap only sets
        // lastTapTime, taps 2 to 11 raise the count to 1 through 10, and taps 7 to 10 (count 6 to
        // 9) show "keep clicking" with one dot per count. Tap 11 opens the toggle dialog.
        if(lastTapTime == 0) lastTapTime = System.currentTimeMillis();
        long diff = System.currentTimeMillis() - lastTapTime;
        if(diff > 2000) {
            debugTapCount = 0;
        } else if(diff > 10) {
            debugTapCount++;
        }
        if(debugTapCount > 5 && debugTapCount < 10) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append("keep clicking");
            for(int i = 0; i < debugTapCount; i++) {
                stringBuffer.append(".");
            }
            Toast.makeText(this, stringBuffer.toString(), Toast.LENGTH_SHORT).show();
        } else if(debugTapCount >= 10) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.JoyoAlert)
                    .setMessage(AppConstants.debugMode ? "Disable Debug Mode?" : "Enable Debug Mode?")
                    .setNegativeButton(getString(R.string.KS_LOG_OUT_ACTION_CANCEL), null)
                    .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Flips the flag in memory and saves it under "debug", then rebuilds
                            // the version text so the extra lines appear or disappear at once.
                            AppConstants.debugMode = !AppConstants.debugMode;
                            JoyoApp.getPreferences().putBoolean("debug", AppConstants.debugMode);
                            updateVersionText();
                        }
                    }).create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The count resets as soon as the dialog opens, whether or not the user confirms.
            debugTapCount = 0;
        }
        // Updated after every tap, so the 2 s window is measured between consecutive taps, not
        // from the first tap of the series.
        lastTapTime = System.currentTimeMillis();
    }
    /**
     * Always returns true, so the long press is consumed and does not also count as a tap; outside
     * debug mode it does nothing else.
     */
    @OnLongClick(R.id.version_name)
    boolean openDebug() {
        boolean res = AppConstants.debugMode;
        if(res) {
            Intent me = new Intent(this, DebugActivity.class);
            startActivity(me);
        }
        return true;
    }
    /**
     * Time of the previous version tap in milliseconds, where 0 means no tap yet.
     */
    long lastTapTime = 0;
    int debugTapCount;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Facebook SDK is initialised here, before logout may call its LoginManager.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.act_setting);
        // Must follow setContentView, because binding looks up the annotated views in the content
        // just set and the lines below use them.
        ButterKnife.bind(this);
        cacheSize = CacheDirs.getCacheSize();
        mCacheSizeText.setText(String.format("%dM", cacheSize));

        // A missing preference defaults to false, which shows the 360P label.
        boolean mobileVideoHd = JoyoApp.getPreferences().getBoolean("mobile_video_hd", false);
        mVideoModeText.setText(mobileVideoHd ? R.string.KS_VIDEO_HD : R.string.KS_VIDEO_360P);
        // Both are reset so that a new instance starts a fresh tap series.
        debugTapCount = 0;
        lastTapTime = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title, back arrow and version text are set on every resume, so the version text is
        // rebuilt from the current AppConstants values each time the screen comes back.
        mToolbarTitle.setText(R.string.KS_SETTING);
        mToolbar.setNavigationIcon(R.drawable.btn_back);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow only finishes this screen.
                finish();
            }
        });
        updateVersionText();
    }

    @OnClick(R.id.term)
    void toTerm() {
        // WebActivity gets the page address, a title and an "args" JSON string; user_id is stored
        // as a string, so an id of 42 becomes "42".
        final Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", "http://www.vendor.example/term");
        intent.putExtra("title", getString(R.string.KS_LOGIN_TERMS_OF_USE_KEY));
        com.lib.json.JsonObject args = new JsonObject();
        args.put("user_id", String.valueOf(JoyoApp.userId));
        intent.putExtra("args", args.toString());
        startActivity(intent);
    }
    @OnClick(R.id.privacy)
    void toPrivacy() {
        final Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", "http://www.vendor.example/privacy");
        intent.putExtra("title", getString(R.string.KS_LOGIN_PRIVACY_POLICY_KEY));
        com.lib.json.JsonObject args = new JsonObject();
        args.put("user_id", String.valueOf(JoyoApp.userId));
        intent.putExtra("args", args.toString());
        startActivity(intent);
    }
    @OnClick(R.id.feedback)
    void toFeedback() {
        final Intent intent = new Intent(this, WebActivity.class);
        intent.putExtra("url", AppConstants.feedbackUrl);
        intent.putExtra("title", getString(R.string.KS_FEEDBACK));
        com.lib.json.JsonObject args = new JsonObject();
        args.put("user_id", String.valueOf(JoyoApp.userId));
        // Only the feedback page also receives the email from JoyoApp.
        args.put("email", JoyoApp.getEmail());
        intent.putExtra("args", args.toString());
        startActivity(intent);
    }
    @OnClick(R.id.cache)
    void toClearCache() {
        // show dialog
        if (cacheSize <= 0) return;
        // Uses the size read earlier instead of measuring again, so nothing is offered when that
        // value was 0 or less; after clearing, the size is read and shown again.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.JoyoAlert)
                .setMessage(getString(R.string.KS_CLEAR_CACHE_TIP))
                .setNegativeButton(getString(R.string.KS_LOG_OUT_ACTION_CANCEL), null)
                .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        VideoManager.clearDefaultCache(JoyoApp.getInstance());
                        cacheSize = CacheDirs.getCacheSize();
                        mCacheSizeText.setText(String.format("%dM", cacheSize));
                    }
                })
                .create();
        dialog.show();
    }

    @OnClick(R.id.logout)
    void onLogout() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.JoyoAlert);

        // With an unfinished upload the dialog gets a title plus a warning message; otherwise the
        // title string itself serves as the message.
        if(VideoUploader.getInstance().hasUnfinishedTask()) {
            builder.setTitle(getString(R.string.KS_LOG_OUT_TITLE));
            builder.setMessage(getString(R.string.KS_LOG_OUT_UNFINISHED_TASK_TIP));
        } else {
            builder.setMessage(getString(R.string.KS_LOG_OUT_TITLE));
        }

        builder.setNegativeButton(getString(R.string.KS_LOG_OUT_ACTION_CANCEL), null)
                .setPositiveButton(getString(R.string.KS_LOG_OUT_SURE), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                })
                .create().show();
    }

    /**
     * Clears local user data first, then signs out of each SDK in its own try block, so a failure
     * in one does not stop the other or the return to Login. The second block catches Throwable,
     * which also covers errors and not just exceptions.
     */
    void logout() {
        JoyoApp.clearUserData();
        try {
            LoginManager.getInstance().logOut();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            LineSdkContextManager.getSdkContext().getAuthManager().logout();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // finish only schedules the close, so the event post and the start of Login below still
        // run in this method.
        finish();
        // Posts a TagItem with code 302 and an empty JSON object to EventBus subscribers.
        TagItem event = new TagItem(302, new JsonObject());
        EventBus.getDefault().post(event);
        startActivity(new Intent(this, Login.class));
    }

    @OnClick(R.id.video)
    void mobileVideo() {
        String titles[] = new String[] {getString(R.string.KS_VIDEO_360P), getString(R.string.KS_VIDEO_HD)};
        boolean mobileVideoHd = JoyoApp.getPreferences().getBoolean("mobile_video_hd", false);
        // Index 0 is 360P and index 1 is HD, matching the titles array, and the saved preference
        // decides which one is preselected.
        int currVideo = mobileVideoHd ? 1 : 0;
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.JoyoAlert)
                .setTitle(getString(R.string.KS_VIDEO_MOBILE_SETTING))
                .setSingleChoiceItems(titles, currVideo, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Picking an item closes the dialog at once, with no OK step, and both the
                        // label and the preference are updated from the same index.
                        boolean hd = (which == 1);
                        mVideoModeText.setText(hd ? R.string.KS_VIDEO_HD : R.string.KS_VIDEO_360P);
                        JoyoApp.getPreferences().putBoolean("mobile_video_hd", (which == 1));
                    }
                }).create();
        dialog.show();
    }

    void updateVersionText() {
        StringBuffer version = new StringBuffer();
        if(AppConstants.debugMode) {
            String region = Tools.getRegionCode();
            version.append(String.format("v %s-%d\n", AppConstants.versionName, AppConstants.versionCode));
            version.append(String.format("api: %s\n", AppConstants.apiServer.replace("http://", "")));
            version.append(String.format("lang: %s | country: %s\n", AppConstants.language, AppConstants.country));
            version.append(String.format("env: %d | cdn:%s\n", AppConstants.debugEnv ? 1 : 0, region));
        } else {
            version.append(String.format("v %s\n", AppConstants.versionName));
        }
        mVersionName.setText(version.toString());
    }
}

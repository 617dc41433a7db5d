/*
 * Hosts a two-page swipe pager: page 0 is the feeds container and page 1 is the signed-in user's
 * profile. onCreate sets up the window, the SDKs, the event bus and both fragments. Each onResume
 * then either sends the user to login, acts on a stored deeplink or a pending push, or switches
 * tabs, and the one-time work is gated by firstLaunch. onNewIntent only stores the new push bundle
 * and jump tab, and the next onResume acts on them. The feeds fragment reports its state through
 * the FeedsLifecycle callbacks, which turn pager swiping on or off, and a Handler runs delayed
 * startup checks by message code.
 */
package sg.zennetra;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.crash.report.CrashReporter;
import com.facebook.FacebookSdk;
import com.lib.json.JsonObject;

import io.fabric.sdk.android.Fabric;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import joyo.musicvideo.showcommunity.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sg.zennetra.api.VideoUploader;
import sg.zennetra.event.TagItem;
import sg.zennetra.camera.VideoProject;
import sg.zennetra.util.Analytics;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;
import sg.zennetra.feed.FeedsContainerFragment;
import sg.zennetra.feed.FeedsLifecycle;
import sg.zennetra.message.MessageItem;
import sg.zennetra.message.MsgActivity;
import sg.zennetra.profile.ProfileFragment;
import sg.zennetra.profile.ProfilePresenter;
import sg.zennetra.push.JoyoFirebaseInstanceIDService;
import sg.zennetra.share.ShareManager;
import sg.zennetra.widget.ScrollViewPager;

public class Home extends JoyoActivity implements ViewPager.OnPageChangeListener, FeedsLifecycle {
    /**
     * Time in milliseconds of the back press that last showed the quit toast. It starts at 0, and
     * a second press within 2000 ms of it finishes the activity.
     */
    long lastBackPressTime;
    /**
     * Tab requested by a link's "tab" parameter or by the "jump" extra. Only "profile" is acted
     * on, and it is cleared once handled so the switch happens once.
     */
    String jumpTab;
    @BindView(R.id.pager)
    ScrollViewPager mViewPager;
    JsonObject userInfo;
    FeedsContainerFragment feedsFragment;
    ProfileFragment profileFragment;
    HomeAdapter pagerAdapter;
    /**
     * Push payload waiting to be handled. handlePush sets it to null after one use, so a push
     * opens the message screen at most once.
     */
    Bundle pushBundle;
    /**
     * True from onCreate until the end of the first onResume. It gates push registration, profile
     * loading, the delayed startup checks and starting the prefetch service.
     */
    boolean firstLaunch;
    /**
     * Set to true when a drag turns into settling and to false when settling ends in idle. In this
     * class it is only logged.
     */
    boolean isDragging = false;
    /**
     * How the app was entered: "icon" by default, changed to "share", "deeplink" or "push" in
     * onResume.
     */
    String entrySource;
    /**
     * Previous pager scroll state, compared with the new state in onPageScrollStateChanged.
     */
    int lastScrollState;

    private static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Runs deferred work by message code: 100 checks Google Play services, 101 asks for storage
     * permission, 102 shows the draft dialog and 103 refreshes the feeds. Codes are posted from
     * onResume and onActivityResult, and all pending ones are removed in onDestroy. Other codes do
     * nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    Tools.checkGooglePlayServices(Home.this);
                    break;
                case 101:
                    requestStoragePermission();
                    break;
                case 102:
                    VideoProject.showDraftDialog(Home.this);
                    break;
                case 103:
                    Tools.logWarn("Home", "MSG_SWITCH_FOLLOW");
                    if (feedsFragment != null) {
                        feedsFragment.onRefresh2();
                    }
                    break;
            }
        }
    };

    public void selectFeedsTab() {
        mViewPager.setCurrentItem(0);
    }
    @Override
    public void onShow() {

    }

    @Override
    public void onHide() {
        // While the feeds show their empty state, swiping to the profile stays off; otherwise it
        // is allowed.
        mViewPager.setCanScroll(!feedsFragment.isInEmptyState());
    }

    @Override
    public void onRetry() {
        mViewPager.setCanScroll(true);
    }

    @Override
    public void onEmpty() {
        mViewPager.setCanScroll(false);
    }

    @Override
    public void onDestroy2() {
        mViewPager.setCanScroll(false);
    }

    /**
     * Serves the two fragments held in the activity's fields instead of creating them, so the
     * pages are whatever those fields point at. Any position other than 0 gives the profile.
     */
    public class HomeAdapter extends FragmentPagerAdapter {

        public HomeAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return feedsFragment;
            } else {
                return profileFragment;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Pages have no titles.
            return "";
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Tools.logWarn("Home", "onCreate " + this);
        // Crash reporting is started before anything else, so failures later in onCreate are
        // captured.
        Fabric.with(this, new CrashReporter());

        // Window features must be requested before setContentView further down; Android throws if
        // requestFeature comes after content has been added.
        Window window = getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.setFormat(PixelFormat.TRANSLUCENT);

        userInfo = null;
        // Only a positive user id is attached to crash reports.
        if (JoyoApp.userId > 0) {
            CrashReporter.setUserId(String.valueOf(JoyoApp.userId));
        }

        FacebookSdk.sdkInitialize(getApplicationContext());
        // Registered here so onBusEvent can receive events while the activity lives; it is
        // unregistered in onDestroy.
        EventBus.getDefault().register(this);
        // Upload tasks kept from an earlier run are restored and resumed before the profile lists them.
        VideoUploader.getInstance().loadTasks();

        entrySource = "icon";
        firstLaunch = true;
        lastBackPressTime = 0;
        // The push from the launching intent is kept until onResume handles it.
        pushBundle = getIntent().getBundleExtra("push");
        if (pushBundle != null) {
            Tools.logWarn("Home", "onCreate new push=" + pushBundle.toString());
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Tools.logWarn("Home", key + " => " + bundle.get(key));
            }
        }
        setContentView(R.layout.act_home);
        ButterKnife.bind(this);

        feedsFragment = new FeedsContainerFragment();
        feedsFragment.setCallback(this);
        profileFragment = new ProfileFragment();
        // The profile page shows the signed-in user's own id, with "action" true and enter_type
        // "slide".
        Bundle arguments = new Bundle();
        arguments.putBoolean("action", true);
        arguments.putLong("user_id", JoyoApp.userId);
        arguments.putString("enter_type", "slide");
        profileFragment.setArguments(arguments);
        pagerAdapter = new HomeAdapter(getSupportFragmentManager());
        if (savedInstanceState != null) {
            // Fragments restored by the fragment manager are reused by the pager, so the fields
            // must point at them.
            pagerAdapter.startUpdate(mViewPager);
            // Between startUpdate and finishUpdate, instantiateItem returns the fragment the
            // fragment manager restored for that page. If there is none, it calls getItem, which
            // returns the new fragments built above.
            feedsFragment = (FeedsContainerFragment) pagerAdapter.instantiateItem(mViewPager, 0);
            profileFragment = (ProfileFragment) pagerAdapter.instantiateItem(mViewPager, 1);
            pagerAdapter.finishUpdate(mViewPager);
            // The restored feeds fragment gets this activity as its callback, as the new one did
            // above.
            feedsFragment.setCallback(this);
        }
        mViewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps both pages created whichever one is showing, so neither fragment is
        // torn down by swiping.
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.setOnPageChangeListener(this);
    }

    /**
     * Only a push carrying push_msg_id is reported and opened in MsgActivity. The sub type falls
     * back to sys_msg_type when sub_type is empty. The pending bundle is cleared in every case.
     */
    void handlePush() {
        if (pushBundle.containsKey("push_msg_id")) {
            String subType = pushBundle.getString("sub_type");
            if (TextUtils.isEmpty(subType)) {
                subType = pushBundle.getString("sys_msg_type");
            }
            EventReporter.getInstance().reportReceivePush(
                    pushBundle.getString("push_msg_id"), pushBundle.getString("type"), subType);
            Intent intent = new Intent(Home.this,
                    MsgActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            // The message is built from the push fields and passed serialized under "message",
            // with from_type "push" so the message screen knows its source.
            MessageItem m = new MessageItem();
            m.msgType = pushBundle.getString("type");
            m.scheme = pushBundle.getString("new_url");
            m.pushMsgId = pushBundle.getString("push_msg_id");
            m.sysMsgType = pushBundle.getString("sub_type", "");
            if (TextUtils.isEmpty(m.sysMsgType)) {
                m.sysMsgType = pushBundle.getString("sys_msg_type", "");
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable("message", m);
            bundle.putString("from_type", "push");
            intent.putExtras(bundle);
            startActivity(intent);
        }
        pushBundle = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Tools.logWarn("Home", key + " => " + bundle.get(key));
            }
        }
        // On the first resume, a link URI takes precedence for the tab and marks the entry as a
        // share. The "jump" extra is used only when no tab was found.
        Uri intentUri = getIntent().getData();
        if (firstLaunch && intentUri != null) {
            Tools.logWarn("Home", "intent uri=" + intentUri.toString());
            jumpTab = Tools.getQueryParam(intentUri.toString(), "tab");
            entrySource = "share";
        }
        if (firstLaunch && TextUtils.isEmpty(jumpTab)) {
            jumpTab = getIntent().getStringExtra("jump");
        }

        Bundle newPush = getIntent().getBundleExtra("push");
        // On a later resume, the pending push is replaced only by one with a newer
        // google.sent_time; a missing time reads as 0. For example, new 1500 against old 1200
        // replaces it, while 1200 against 1500 keeps the old one.
        if (newPush != null && pushBundle != null && !firstLaunch) {
            long newTime = newPush.getLong("google.sent_time");
            long oldTime = pushBundle.getLong("google.sent_time");
            Tools.logWarn("Home", "onResume push newTime=" + newTime + " oldTime=" + oldTime);
            if (newTime > oldTime) {
                pushBundle = newPush;
                Tools.logWarn("Home", "onResume newTime " + pushBundle.toString());
            }
        }

        Tools.logWarn("Home", "onResume jump=" + jumpTab);
        // Without cached auth, the user is sent to Login and this activity finishes; no deeplink,
        // push or tab is handled.
        if (JoyoApp.authCache == null) {
            startActivity(new Intent(Home.this, Login.class));
            finish();
        } else {
            if (firstLaunch) {
                JoyoFirebaseInstanceIDService.registerPush();
                new ProfilePresenter().loadProfile(JoyoApp.userId);
            }
            // A stored deeplink takes priority over a pending push and any tab switch.
            // processDeeplink clears it, so it runs only once.
            String deeplink = JoyoApp.lastSessionToken;
            Tools.logWarn("Home", "deeplink=" + deeplink);
            if (!TextUtils.isEmpty(deeplink)) {
                entrySource = "deeplink";
                processDeeplink(deeplink);
            } else {
                if (pushBundle != null) {
                    Tools.logWarn("Home", "mPush=" + pushBundle.toString());
                    Tools.logWarn("Home", "handle push");
                    entrySource = "push";
                    handlePush();
                } else if (feedsFragment != null) {
                    Tools.logWarn("Home", "feeds container");
                    // A "profile" jump is consumed once by hiding the feeds top bar.
                    if (TextUtils.equals(jumpTab, "profile")) {
                        jumpTab = null;
                        Tools.logWarn("Home", "switchToProfile");
                        feedsFragment.hideTopBar(true);
                    }

                    // On first launch the startup steps are staggered: the draft dialog at 500 ms,
                    // the storage permission request at 1000 ms only if it is missing, and the
                    // Play services check at 2000 ms.
                    if (firstLaunch) {
                        handler.sendMessageDelayed(handler.obtainMessage(102), 500);
                        if (!hasPermissions(STORAGE_PERMISSIONS)) {
                            handler.sendMessageDelayed(handler.obtainMessage(101), 1000);
                        }
                        handler.sendMessageDelayed(handler.obtainMessage(100), 2000);
                    }
                }
            }
        }

        // firstLaunch is cleared only after every branch above has read it, so later resumes skip
        // all the one-time steps. The prefetch service is started with an explicit package and
        // stopped in onDestroy.
        if (firstLaunch) {
            firstLaunch = false;
            Intent prefetchIntent = new Intent("sg.zennetra.SERVICE_PREFETCH");
            prefetchIntent.setPackage(getString(R.string.packge_name));
            startService(prefetchIntent);
        }
    }

    /**
     * Runs on the main thread. Type 202 stores the user info and points the profile at its
     * user_id. Type 301 re-registers push and refreshes both lists. Type 302 closes this screen.
     * Other types only log.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(TagItem evt) {
        Tools.logWarn("EVT", "onBusEvent type=" + evt.type + " data=" + evt.data.toString());
        switch(evt.type) {
            case 202:
                userInfo = evt.data;
                profileFragment.setUserId(userInfo.getLongOrZero("user_id"));
                break;
            case 301:
                JoyoFirebaseInstanceIDService.registerPush();
                if (feedsFragment != null) {
                    feedsFragment.refreshCurrentList();
                }
                if (profileFragment != null) {
                    profileFragment.onRefresh();
                }
                break;
            case 302:
                finish();
                break;

        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        Tools.logWarn("Home", "onPageScrolled " + position + " positionOffset " + positionOffset +
                " " + positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        Tools.logWarn("Home", "onPageSelected " + position + " " + isDragging);
        if (feedsFragment != null) {
            if (position == 0) {
                feedsFragment.setUserVisible(true);
                feedsFragment.onRefresh2();

            } else {
                feedsFragment.onLoadMore();
            }

        }
        if (position == 1) {
            profileFragment.setUserVisibleHint(true);
            profileFragment.onRefresh();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only the transitions dragging to settling and settling to idle change isDragging. Any
        // other pair, such as idle to dragging, leaves it as it was.
        if (lastScrollState == ViewPager.SCROLL_STATE_DRAGGING &&
                state == ViewPager.SCROLL_STATE_SETTLING) {
            isDragging = true;
        } else if (lastScrollState == ViewPager.SCROLL_STATE_SETTLING &&
                state == ViewPager.SCROLL_STATE_IDLE) {
            isDragging = false;
        }
        Tools.logWarn("Home", "onPageScrollStateChanged " + state + " " + isDragging);
        lastScrollState = state;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Tools.logWarn("Home", "onNewIntent");
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Tools.logWarn("Home", key + " => " + bundle.get(key));
            }
        }
        pushBundle = intent.getBundleExtra("push");
        if (pushBundle != null) {
            Tools.logWarn("Home", "onNewIntent new push" + pushBundle.toString());
        }
        jumpTab = intent.getStringExtra("jump");
        Uri intentUri = intent.getData();
        if (intentUri != null) {
            Tools.logWarn("Home", "intent uri=" + intentUri.toString());
            String tab = Tools.getQueryParam(intentUri.toString(), "tab");
            if (!TextUtils.isEmpty(tab)) {
                jumpTab = tab;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            super.onActivityResult(requestCode, resultCode, intent);
            Tools.logWarn("Home", "requestCode " + requestCode + " resultCode " + resultCode);
            // A result for request 1001 while the feeds page is showing schedules a feeds refresh
            // after 500 ms through message 103. Any exception in this method is printed and
            // swallowed.
            if (requestCode == 1001 && mViewPager.getCurrentItem() == 0) {
                Tools.logWarn("Home", "send MSG_SWITCH_FOLLOW");
                handler.sendMessageDelayed(handler.obtainMessage(103), 500);
            }

            ShareManager.onActivityResult(requestCode, resultCode, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        Tools.logWarn("Home", "onDestroy");
        try {
            // Pending messages are removed first so that none of them runs against a destroyed
            // activity.
            handler.removeCallbacksAndMessages(null);
            super.onDestroy();

            EventBus.getDefault().unregister(this);
            stopService(new Intent("sg.zennetra.SERVICE_PREFETCH").setPackage(getString(R.string.packge_name)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void processDeeplink(String deeplink) {
        Tools.logWarn("UUU", "processDeeplink " + deeplink);
        try {
            EventReporter.getInstance().reportAppInstall(deeplink);
            Analytics.trackDeeplink(deeplink);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Intent intent = null;
        if (deeplink.startsWith("joyo://app/home")) {
            if (TextUtils.equals(Tools.getQueryParam(deeplink, "tab"), "profile")) {
                feedsFragment.hideTopBar(true);
            }
        } else if (deeplink.startsWith("joyo://app")) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(deeplink));
        } else if (deeplink.startsWith("joyo://inner-link")) {
            intent = new Intent(Home.this, WebActivity.class);
            try {
                // The url parameter is percent-decoded as UTF-8, and the page also gets a JSON
                // "args" holding the user id as a string.
                intent.putExtra("url", URLDecoder.decode(Tools.getQueryParam(deeplink, "url"),
                        "utf-8"));
                JsonObject args = new JsonObject();
                args.put("user_id", String.valueOf(JoyoApp.userId));
                intent.putExtra("args", args.toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (deeplink.startsWith("http://")) {
            intent = new Intent(Home.this, WebActivity.class);
            intent.putExtra("url", deeplink);
        }

        // Every intent started from here is tagged from=deeplink, and a failure to start it is
        // swallowed. The stored link is then cleared whether or not an intent was started.
        if (intent != null) {
            intent.putExtra("from", "deeplink");
            try {
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //清空deeplink
        JoyoApp.lastSessionToken = "";
    }

    /**
     * Restarts the screen with the same intent by finishing this instance and starting a new one.
     */
    private void recreateActivity() {
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Tools.logWarn("Home", "onConfigurationChanged");

        // Any configuration change delivered here restarts the activity. The new non-empty
        // language is still copied into AppConstants.language before this instance goes away.
        recreateActivity();

        String language = newConfig.locale.getLanguage();
        Tools.logWarn("Home", "new lang=" + language);
        if (!TextUtils.isEmpty(language)) {
            AppConstants.language = language;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Tools.logWarn("Home", "onKeyDown");
        long now = System.currentTimeMillis();
        boolean ret = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mViewPager.getCurrentItem() == 1) {
                mViewPager.setCurrentItem(0);
            } else {
                if (now - lastBackPressTime < 2000) {
                    //按两次退出
                    EventReporter.getInstance().reportAppTwiceBack();
                    finish();
                } else {
                    Toast.makeText(Home.this, R.string.KS_BACK_TWICE_TO_QUIT,
                            Toast.LENGTH_SHORT).show();
                    lastBackPressTime = System.currentTimeMillis();
                    // Pending report events are written to file on the first press, before a
                    // possible quit.
                    EventReporter.getInstance().saveAllToFile();
                }
            }
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    /**
     * Returns false at the first permission that is not granted; an empty array gives true. When
     * all permissions are granted, it also initializes AppConstants before returning true.
     */
    private boolean hasPermissions(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        AppConstants.initConstants(getApplicationContext());
        return true;
    }

    private void requestStoragePermission() {
        // The rationale dialog is shown only when needed and while the activity is not finishing.
        // OK requests the permissions with request code 1, and cancel does nothing. Below Android
        // M, no request is made in either branch.
        if (shouldShowPermissionRationale(STORAGE_PERMISSIONS) && !isFinishing()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.KS_REQUEST_STORAGE_PERMISSION)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(STORAGE_PERMISSIONS, 1);
                                    }
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create().show();
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(STORAGE_PERMISSIONS, 1);
            }
        }
    }

    /**
     * True if any permission needs a rationale. Below Android M it is always false.
     */
    private boolean shouldShowPermissionRationale(String[] permissions) {
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }

        return false;
    }
}

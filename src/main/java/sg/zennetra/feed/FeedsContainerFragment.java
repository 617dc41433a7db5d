/*
 * Runs the home screen: a top bar with three feed tabs (follow, featured, wow) and a bottom bar
 * with home and personal buttons. Only one child page at a time sits in the R.id.box container.
 * tabType names the feed on show, and currentFragment is the child that gets refresh and load-more
 * calls. Before a feed is swapped out, its list and position are saved in fields and handed back
 * through arguments and preferences when it returns. A Handler runs the polls, play reports and
 * upgrade checks, and EventBus FeedItem events drive the message badge, top-bar fades and patches
 * to the saved lists.
 */
package sg.zennetra.feed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import io.reactivex.functions.Consumer;

import java.util.List;

import joyo.musicvideo.showcommunity.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import sg.zennetra.AppConstants;
import sg.zennetra.JoyoApp;
import sg.zennetra.api.VideoUploader;
import sg.zennetra.camera.VideoProject;
import sg.zennetra.event.FeedItem;
import sg.zennetra.message.MsgActivity;
import sg.zennetra.model.Channel;
import sg.zennetra.model.TagList;
import sg.zennetra.pickmusic.PickMusicActivity;
import sg.zennetra.profile.ProfileFragment;
import sg.zennetra.theme.ThemeConfig;
import sg.zennetra.theme.ThemeManager;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;
import sg.zennetra.util.UpdateChecker;
import sg.zennetra.util.VideoPlayReporter;
import sg.zennetra.widget.JoyoTextView;
import sg.zennetra.wow.WowFragment;

/**
 * Home page
 */

public class FeedsContainerFragment extends Fragment implements
        Animation.AnimationListener, PullCallback {

    /**
     * Views bound by ButterKnife in onCreateView; none of them can be used before that call.
     */
    @BindView(R.id.btn_home)
    ImageView mBtnHome;
    @BindView(R.id.btn_personal)
    ImageView mBtnPersonal;
    @BindView(R.id.top_bar)
    LinearLayout mTopBar;
    @BindView(R.id.topbar_mask)
    View mTopbarMask;
    @BindView(R.id.tab_bar)
    LinearLayout mTabBar;
    @BindView(R.id.tab_bar_bg)
    TextView mTabBarBg;
    @BindView(R.id.tab_activity)
    JoyoTextView mTabActivity;
    @BindView(R.id.tab_feature)
    JoyoTextView mTabFeatured;
    @BindView(R.id.tab_follow)
    JoyoTextView mTabFollow;

    @BindView(R.id.iv_msg)
    ImageView mIvMsg;
    @BindView(R.id.iv_msg_new)
    ImageView mIvMsgNew;

    /**
     * Dot on the follow tab, shown by the follow poll while featured is selected and hidden each
     * time the follow page is shown.
     */
    @BindView(R.id.feed_follow_new)
    ImageView mFeedFollowNew;
    @BindView(R.id.tab_featured_box)
    LinearLayout mTabFeaturedBox;
    @BindView(R.id.tab_activity_box)
    LinearLayout mTabActivityBox;
    @BindView(R.id.tab_follow_box)
    LinearLayout mTabFollowBox;
    @BindView(R.id.fl_msg)
    FrameLayout mFlMsg;

    /**
     * Indicators under the follow, featured and activity labels; selectTab keeps exactly one of
     * them visible.
     */
    @BindView(R.id.index_0)
    ImageView mTabIndex0;
    @BindView(R.id.index_1)
    ImageView mTabIndex1;
    @BindView(R.id.index_2)
    ImageView mTabIndex2;

    /**
     * Hint above the add button, animated by showShotTip, startShotTipBounce and hideShotTip.
     */
    @BindView(R.id.ll_shot_tip)
    LinearLayout mShotTip;

    /**
     * Child pages are created lazily by ensureFragments and reused across switches; onDetach drops
     * the empty, featured and follow instances so they are rebuilt later.
     */
    EmptyFragment emptyFragment;
    FeedsFragment followFragment;
    FeedsFragment featuredFragment;
    WowFragment wowFragment;
    ProfileFragment profileFragment;
    /**
     * Target that onRefresh2 and onLoadMore forward to; it is reassigned after every replace
     * transaction and compared by identity with emptyFragment.
     */
    PullCallback currentFragment;

    // 6 = follow, 7 = featured, 4 = wow
    int tabType;
    /**
     * True only while the featured tab is selected; set by selectTab and read by handler messages
     * 100 and 102.
     */
    boolean isFeaturedTab;
    /**
     * True while the profile page fills the container; it changes how onAnimationEnd settles the
     * bars and blocks events 305 and 306 from showing the top bar.
     */
    boolean inPersonal;
    /**
     * Set when a follow poll reports new items while featured is shown; onSwitchToFollow clears it
     * and schedules a refresh.
     */
    boolean hasNewFeeds;

    Animation fadeInBarAnim;
    Animation fadeOutBarAnim;
    Animation fadeInTabAnim;
    Animation fadeOutTabAnim;

    int scrollY;

    /**
     * Saved position and items of the featured feed, where -1 means no saved position; stored when
     * featured is left and passed back in showFeaturePage.
     */
    int featureIndex;
    JsonArray featureList;

    /**
     * Saved position and items of the follow feed; while the index is -1, showFollowPage asks the
     * follow page to auto-load.
     */
    int followIndex;
    JsonArray followList;

    /**
     * Profile user taken when going back home, passed to the next profile page as its data
     * argument.
     */
    JsonObject profileData;

    /**
     * Wow items saved when wow is left and wrapped in a TagList for its next arguments; emptied
     * when returning home from profile on the wow tab.
     */
    List<Channel> tags;

    boolean userVisible;

    public boolean isUserVisible() {
        return userVisible;
    }

    public void setUserVisible(boolean userVisible) {
        this.userVisible = userVisible;
    }

    /**
     * Keeps userVisible in step with the hint the framework sets, reading it back through
     * getUserVisibleHint.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        userVisible = getUserVisibleHint();
    }

    /**
     * On the follow tab, an empty placeholder is swapped back to the real follow feed instead of
     * being refreshed; in every other case the call is forwarded to the current child, if there is
     * one.
     */
    @Override
    public void onRefresh2() {
        if (tabType == 6) {
            if (currentFragment instanceof EmptyFragment) {
                switchEmptyToFollow();
            } else {
                if (currentFragment != null)
                    currentFragment.onRefresh2();
            }
        } else {
            if (currentFragment != null)
                currentFragment.onRefresh2();
        }

    }

    @Override
    public void onLoadMore() {
        if (currentFragment != null)
            currentFragment.onLoadMore();
    }

    /**
     * Host listener told about page changes: onHide for follow and its placeholder, onRetry for
     * featured, onEmpty for wow, onShow on return home and onDestroy2 on entering profile.
     */
    FeedsLifecycle callback;

    public void setCallback(FeedsLifecycle callback) {
        this.callback = callback;
    }

    /**
     * True only when both references are set and the container holds the placeholder; before
     * ensureFragments has run it is false.
     */
    public boolean isInEmptyState() {
        boolean b = false;
        if (currentFragment != null && emptyFragment != null && currentFragment == emptyFragment) {
            b = true;
        }

        Tools.logWarn("FeedsContainerFragment", "isInEmpty " + b);
        return b;
    }

    /**
     * Giving both bars a click listener makes them take the taps, so touches on them do not reach
     * the feed beneath.
     */
    @OnClick({R.id.topbar, R.id.tabbar})
    void dummyClick() {

    }

    /**
     * Time of the last home button click, used to ignore rapid repeats
     */
    long lastHomeClickTime = 0L;

    /**
     * Handles all timed work, keyed by msg.what. Messages 100, 104 and the 203 chain reschedule
     * themselves; 101, 102, 103, 201 and 204 run once per post. The no-argument Handler binds to
     * the looper of the thread that builds the fragment, so handleMessage runs there.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 102: // refresh the follow list when it has new feeds
                    // Skipped if the user has since moved to profile or featured;
                    // refreshCurrentList refreshes whichever of follow or featured tabType names.
                    if (!inPersonal && !isFeaturedTab) {
                        refreshCurrentList();
                    }
                    break;
                case 100: // poll for new follow feeds
                    // The reply is handled in doOnNext. The dot and hasNewFeeds are set only while
                    // featured is selected, so a has_new reply on the follow or wow tab changes
                    // nothing.
                    JoyoApp.getApiService().followFeedNew(JoyoApp.userId).doOnNext(new Consumer<JsonObject>() {
                        @Override
                        public void accept(@NonNull JsonObject res) throws Exception {
                            Tools.logWarn("FeedsContainerFragment", "MSG_REFRESH_NEW: " + res.toString());
                            if (isFeaturedTab && res.getBoolean("has_new")) {
                                mFeedFollowNew.setVisibility(View.VISIBLE);
                                hasNewFeeds = true;
                            }
                        }
                    }).subscribe();
                    // The follow poll reschedules itself every 5 minutes. onResume removes 100
                    // before posting it, so there is always one chain. onStop removes 100.
                    messageHandler.sendMessageDelayed(messageHandler.obtainMessage(100), 5 * 60 * 1000);
                    break;
                case 101: // show the top bar again
                    // Posted by event 305 500 ms after that event already made the bar visible, so
                    // the bar ends visible even if a fade ended in between.
                    mTopBar.setVisibility(View.VISIBLE);
                    break;

                case 103: // delayed switch to the profile page
                    // Posted by hideTopBar(true) with a 1000 ms delay; hideTopBar removes any
                    // pending 103 first, so repeated calls open the profile once.
                    showProfilePage();
                    break;
                // This fires once, 1000 ms after onActivityCreated. It starts a 203 chain that
                // repeats every 30000 ms. onDestroyView removes every pending message.
                case 202: // first play report
                    VideoPlayReporter.checkToReportVideoPlay(true);
                    if (messageHandler != null)
                        messageHandler.sendMessageDelayed(
                                messageHandler.obtainMessage(203),
                                30000);
                    break;
                case 203: // periodic play report
                    VideoPlayReporter.checkToReportVideoPlay(false);
                    if (messageHandler != null)
                        messageHandler.sendMessageDelayed(
                                messageHandler.obtainMessage(203),
                                30000);
                    break;
                case 201: // check for an upgrade
                    Tools.logWarn("UUU", "MSG_CHECK_UPGRADE");
                    // Posted by checkUpgrade 5000 ms after the first resume that finds no forced
                    // update stored.
                    new UpdateChecker(getActivity()).checkUpgrade();
                    break;
                case 204: // report app show time
                    // Posted 10000 ms after every onResume. onStop does not remove it; only
                    // onDestroyView clears it.
                    EventReporter.getInstance().reportAppShowTime();
                    break;
                case 104: // poll for new private messages
                    Tools.logWarn("FeedsContainerFragment", "new_msg...");
                    // Each reply becomes a FeedItem of type 307 whose show flag copies new_msg,
                    // posted on the bus; this fragment's onBusEvent then shows or hides the badge.
                    JoyoApp.getApiService().hasNewMessage().doOnNext(new Consumer<JsonObject>() {
                        @Override
                        public void accept(@NonNull JsonObject po) throws Exception {
                            Tools.logWarn("FeedsContainerFragment", "MSG_MESSAGE_NEW: " + po.toString());
                            JsonObject json = new JsonObject();
                            json.put("show", po.getBoolean("new_msg"));
                            EventBus.getDefault().post(new FeedItem(307, json));
                        }
                    }).subscribe();
                    // Repeats every 120000 ms (two minutes). onResume removes 104 before its first
                    // post at 1000 ms, and onStop removes it.
                    messageHandler.sendMessageDelayed(
                            messageHandler.obtainMessage(104), 120000);
                    break;
            }
        }
    };

    /**
     * Index 0 is follow, 1 featured and 2 activity. It shows the matching indicator, hides the
     * other two, colours that label white and the rest dark_white, and sets isFeaturedTab only for
     * 1. It restyles the bar only: tabType and the child page are left to the show methods, and
     * any other index changes nothing.
     */
    void selectTab(int index) {
        switch (index) {
            case 0:
                isFeaturedTab = false;
                mTabIndex0.setVisibility(View.VISIBLE);
                mTabIndex1.setVisibility(View.INVISIBLE);
                mTabIndex2.setVisibility(View.INVISIBLE);
                mTabFollow.setTextColor(getResources().getColor(R.color.white));
                mTabFeatured.setTextColor(getResources().getColor(R.color.dark_white));
                mTabActivity.setTextColor(getResources().getColor(R.color.dark_white));
                break;
            case 1:
                isFeaturedTab = true;
                mTabIndex0.setVisibility(View.INVISIBLE);
                mTabIndex1.setVisibility(View.VISIBLE);
                mTabIndex2.setVisibility(View.INVISIBLE);
                mTabFollow.setTextColor(getResources().getColor(R.color.dark_white));
                mTabFeatured.setTextColor(getResources().getColor(R.color.white));
                mTabActivity.setTextColor(getResources().getColor(R.color.dark_white));
                break;
            case 2:
                isFeaturedTab = false;
                mTabIndex0.setVisibility(View.INVISIBLE);
                mTabIndex1.setVisibility(View.INVISIBLE);
                mTabIndex2.setVisibility(View.VISIBLE);
                mTabFollow.setTextColor(getResources().getColor(R.color.dark_white));
                mTabFeatured.setTextColor(getResources().getColor(R.color.dark_white));
                mTabActivity.setTextColor(getResources().getColor(R.color.white));
                break;
        }
    }

    //关注
    @OnClick(R.id.tab_follow_btn)
    void onSwitchToFollow() {
        // onLoadMore reaches the outgoing child before showFollowPage replaces it and sets tabType
        // to 6.
        selectTab(0);
        onLoadMore();
        showFollowPage();
        // New items reported by the poll lead to a refresh 500 ms after the follow page is shown,
        // through message 102.
        if (hasNewFeeds) {
            hasNewFeeds = false;
            messageHandler.sendMessageDelayed(
                    messageHandler.obtainMessage(102), 500);
        }
    }

    //为你精选
    @OnClick(R.id.tab_featured_btn)
    void onSwitchToFeatured() {
        selectTab(1);
        onLoadMore();
        showFeaturePage();
    }

    //动动
    @OnClick(R.id.tab_activity_btn)
    void onSwitchToActivity() {
        selectTab(2);
        onLoadMore();
        showWowPage();
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Sets the final visibility once a view animation ends. On home pages each fade leaves its own
     * view visible or hidden; on profile, any ending animation forces the top bar invisible and
     * the tab bar background visible.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        Tools.logWarn("EVT", "onAnimationEnd " + animation);
        if (!inPersonal) {
            if (animation == fadeOutBarAnim) {
                mTopBar.setVisibility(View.INVISIBLE);
            } else if (animation == fadeInBarAnim) {
                mTopBar.setVisibility(View.VISIBLE);
            } else if (animation == fadeOutTabAnim) {
                mTabBarBg.setVisibility(View.GONE);
            } else if (animation == fadeInTabAnim) {
                mTabBarBg.setVisibility(View.VISIBLE);
            }
        } else {
            mTopBar.setVisibility(View.INVISIBLE);
            mTabBarBg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * The show set plays once and then starts the bounce loop, and the hide set plays on tap; the
     * fields let hideShotTip stop the bounce.
     */
    AnimatorSet showShotTipAnimator;
    AnimatorSet hideShotTipAnimator;
    AnimatorSet shotTipBounceSet;

    /**
     * Until the hint has been tapped once, a tap only plays the hide animation; that animation
     * records shot_tip_clicked and opens capture when it ends. Later taps open capture directly.
     */
    @OnClick(R.id.btn_add)
    void onClickShot() {
        if (!JoyoApp.getPreferences().getBoolean("shot_tip_clicked", false)) {
            hideShotTip(true);
        } else {
            openShotCapture();
        }

    }

    /**
     * Reports the pick-music entry for the current tab, then shows a toast instead while an export
     * task is running. When showDraftDialog returns true the music picker is not opened here.
     */
    void openShotCapture() {
        if (tabType == 7) {
            EventReporter.getInstance().reportExplorePickMusic();
        } else if (tabType == 6) {
            EventReporter.getInstance().reportFollowPickMusic();
        } else if (tabType == 4) {
            EventReporter.getInstance().reportWowPickMusic();
        }
        if (VideoUploader.getInstance().hasExportingTask()) {
            Toast.makeText(getActivity(), R.string.KS_UPLOAD_UNFINISHED_TIP, Toast.LENGTH_SHORT)
                    .show();
        } else {
            if (!VideoProject.showDraftDialog(getActivity())) {
                startActivity(new Intent(getActivity(), PickMusicActivity.class));
                getActivity().overridePendingTransition(R.anim.slide_in_from_bottom, 0);
            }
        }

    }

    /**
     * From profile, restores the home look and shows the saved tab again. On home, a tap refreshes
     * the current feed and plays the button spin, unless it comes within 2000 ms of the previous
     * tap.
     */
    @OnClick(R.id.tab_home)
    void onSwitchToHome() {
        if (inPersonal) {
            hideShotTip(false);
            inPersonal = false;
            mTopBar.setVisibility(View.VISIBLE);
            mTopBar.clearAnimation();
            // inPersonal is already false here, so when this fade ends onAnimationEnd sets the
            // background GONE.
            mTabBarBg.startAnimation(fadeOutTabAnim);
            mBtnHome.setImageResource(R.drawable.btn_home);
            mBtnHome.setSelected(true);
            mBtnPersonal.setImageResource(R.drawable.btn_personal);
            mBtnPersonal.setSelected(false);
            showTabContent();
            if (callback != null)
                callback.onShow();

        } else {
            //防止快速点击
            long curTime = System.currentTimeMillis();
            // Every tap moves lastHomeClickTime, even an ignored one. A tap 1500 ms after a
            // refresh is ignored, and a tap 1900 ms after that is ignored too, though it comes
            // 3400 ms after the refresh.
            if (curTime - lastHomeClickTime > 2000) {
                if (tabType == 7) {
                    featuredFragment.refresh(true);
                } else if (tabType == 6) {
                    followFragment.refresh(true);
                } else if (tabType == 4) {
                    wowFragment.onRefresh();
                }
                playHomeBounce();
            }
            lastHomeClickTime = curTime;
        }
    }

    /**
     * Rebuilt on every playHomeBounce call, so each tap gets its own pair of sets.
     */
    AnimatorSet homeBounceSet;
    AnimatorSet homeBounceReturnSet;

    /**
     * Shrinks the home button to 0.8 over 133 ms. When that ends it shows the loading image and
     * plays the return set: scale back to 1.0 in 10 ms, then 1800 degrees (five turns) of rotation
     * over 500 ms. A cancel of either stage, or the end of the return, puts back the selected home
     * image.
     */
    void playHomeBounce() {
        homeBounceSet = new AnimatorSet();
        homeBounceReturnSet = new AnimatorSet();
        AccelerateInterpolator interpolator = new AccelerateInterpolator();
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(mBtnHome, "scaleX", 1.0f, 0.8f);
        scaleX.setInterpolator(interpolator);
        scaleX.setDuration(133);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(mBtnHome, "scaleY", 1.0f, 0.8f);
        scaleY.setInterpolator(interpolator);
        scaleY.setDuration(133);

        ObjectAnimator scaleX2 = ObjectAnimator.ofFloat(mBtnHome, "scaleX", 0.8f, 1.0f);
        scaleX2.setInterpolator(interpolator);
        scaleX2.setDuration(5 + 5);
        ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(mBtnHome, "scaleY", 0.8f, 1.0f);
        scaleY2.setInterpolator(interpolator);
        scaleY2.setDuration(5 + 5);

        ObjectAnimator rotation = ObjectAnimator.ofFloat(mBtnHome, "rotation", 0f, 1800f);
        rotation.setInterpolator(interpolator);
        rotation.setDuration(300 + 200);

        homeBounceSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (mBtnHome != null) {
                    mBtnHome.setImageResource(R.drawable.tabbar_btn_home_white_selected);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mBtnHome != null) {
                    mBtnHome.setImageResource(R.drawable.tabbar_loading_white);
                    if (homeBounceReturnSet != null) {
                        // The return set is built only once the shrink has ended, so its animators
                        // follow the shrink instead of running beside it.
                        homeBounceReturnSet.play(scaleX2).with(scaleY2).before(rotation);
                        homeBounceReturnSet.start();
                    }
                }
            }
        });

        homeBounceReturnSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                if (mBtnHome != null) {
                    mBtnHome.setImageResource(R.drawable.tabbar_btn_home_white_selected);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mBtnHome != null) {
                    mBtnHome.setImageResource(R.drawable.tabbar_btn_home_white_selected);
                }
            }
        });

        homeBounceSet.play(scaleX).with(scaleY);
        homeBounceSet.start();
    }

    /**
     * The first tap reports the profile click for the current tab and opens profile at once. A tap
     * while already on profile asks it to expand and reload its tabs.
     */
    @OnClick(R.id.tab_personal)
    void onSwitchToPersonal() {
        if (!inPersonal) {
            if (tabType == 7) {
                EventReporter.getInstance().reportExploreClickProfile();
            } else if (tabType == 6) {
                EventReporter.getInstance().reportFollowClickProfile();
            } else if (tabType == 4) {
                EventReporter.getInstance().reportWowClickProfile();
            }
            // false skips the 1000 ms delay of message 103 and shows the profile page now.
            hideTopBar(false);
            if (callback != null)
                callback.onDestroy2();

        } else {
            // double clicked
            if (profileFragment != null) {
                profileFragment.expandAndReloadTabs();
            }
        }
    }

    //私信
    @OnClick(R.id.iv_msg)
    void toMsgs() {
        // The current tab's source tag travels with the intent as from_type; the new-message badge
        // is hidden as soon as the screen is opened.
        Intent intent = new Intent(getActivity(), MsgActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("from_type", AppConstants.getSourceTag(tabType));
        intent.putExtras(bundle);
        startActivity(intent);
        if (mIvMsgNew.getVisibility() == View.VISIBLE) {
            mIvMsgNew.setVisibility(View.GONE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onDestroyView unregisters, so onViewCreated registers again when a new view is made;
        // both places register here only through this pair.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Loads the four fades with this fragment as listener so onAnimationEnd can settle
        // visibility. The tab bar background starts GONE and shows only on profile.
        View view = inflater.inflate(R.layout.frag_feeds_container, container, false);
        ButterKnife.bind(this, view);
        applyLayoutSizes();
        fadeInBarAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
        fadeInBarAnim.setAnimationListener(this);
        fadeInTabAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in2);
        fadeInTabAnim.setAnimationListener(this);
        fadeOutBarAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out);
        fadeOutBarAnim.setAnimationListener(this);
        fadeOutTabAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out2);
        fadeOutTabAnim.setAnimationListener(this);

        // init ui
        mTabBarBg.setVisibility(View.GONE);
        return view;

    }

    /**
     * Scales fixed pixel sizes by screen width over 720. On a 1080-pixel-wide screen the ratio is
     * 1.5, giving 51 px tab text and a 60 px left margin; for the vi language they are 48 px and
     * 33 px.
     */
    private void applyLayoutSizes() {
        mFeedFollowNew.setVisibility(View.INVISIBLE);
        float ratioBase = getScreenScale();
        float textSize = 34 * ratioBase;
        int leftMargin = (int) (40 * ratioBase);

        //for 越南
        if (TextUtils.equals(AppConstants.language, "vi")) {
            textSize = 32 * ratioBase;
            leftMargin = (int) (22 * ratioBase);
        }
        mTabFollow.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mTabFeatured.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mTabActivity.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // One LayoutParams object is shared by both boxes, so a later change to it affects both.
        LinearLayout.LayoutParams linearLayout = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        linearLayout.leftMargin = leftMargin;
        mTabFeaturedBox.setLayoutParams(linearLayout);
        mTabActivityBox.setLayoutParams(linearLayout);

        // set msg pos
        RelativeLayout.LayoutParams flLayoutParams = (RelativeLayout.LayoutParams) mFlMsg.getLayoutParams();
        flLayoutParams.rightMargin = (int) (10 * ratioBase);

        // set msg size
        FrameLayout.LayoutParams rlLayoutParams = (FrameLayout.LayoutParams) mIvMsg.getLayoutParams();
        rlLayoutParams.width = (int) (68 * ratioBase);
        rlLayoutParams.height = (int) (68 * ratioBase);

        // set msg_new size
        FrameLayout.LayoutParams relativeLayout = (FrameLayout.LayoutParams) mIvMsgNew.getLayoutParams();
        // When a theme is active at the current time, it supplies the message icons and a badge of
        // 20 units placed 2 units from the right and 6 px from the top. Otherwise the badge is 16
        // units, 4 units from the right. Units are scaled by the width ratio; the 6 px top margin
        // is not.
        ThemeManager themeManager = ThemeManager.getInstance();
        ThemeConfig config = themeManager.getConfigAt(System
                .currentTimeMillis());
        if (config != null) {
            mIvMsg.setBackgroundResource(config.msgBgResId);
            mIvMsgNew.setImageResource(config.newMsgImageResId);
            relativeLayout.rightMargin = (int) (2 * ratioBase);
            relativeLayout.topMargin = 6;
            relativeLayout.width = (int) (20 * ratioBase);
            relativeLayout.height = (int) (20 * ratioBase);
        } else {
            relativeLayout.rightMargin = (int) (4 * ratioBase);
            relativeLayout.width = (int) (16 * ratioBase);
            relativeLayout.height = (int) (16 * ratioBase);
        }


    }

    /**
     * Ratio of screen width to a 720-pixel design width: 720 gives 1.0, 1440 gives 2.0.
     */
    private float getScreenScale() {
        Tools.logWarn("xxx", AppConstants.getScreenWidth(getActivity()) + "---" + getResources().getDisplayMetrics().densityDpi);
        return AppConstants.getScreenWidth(getActivity()) / 720F;
    }


    /**
     * Each new view resets both saved positions to -1 and both lists to empty, and shows featured,
     * whatever tabType held before. ensureFragments reuses any child instances that survived.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Tools.logWarn("FeedsContainerFragment", "onViewCreated " + this);
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
        ensureFragments();

        featureIndex = -1;
        featureList = new JsonArray();

        followIndex = -1;
        followList = new JsonArray();

        // init ui
        selectTab(1);

        inPersonal = false;
        isFeaturedTab = true;
        mTopBar.setVisibility(View.VISIBLE);
        mBtnHome.setSelected(true);
        mBtnPersonal.setSelected(false);
        tabType = 7;
        // The first page is added; every later switch in this class uses replace on the same
        // container.
        getChildFragmentManager()
                .beginTransaction()
                .add(R.id.box, featuredFragment)
                .commit();
        currentFragment = featuredFragment;

    }

    /**
     * Creates only the missing children, with default arguments, so callers can run it before
     * touching any child. Follow starts with auto_load true and featured with false, both at index
     * -1.
     */
    void ensureFragments() {

        Tools.logWarn("FeedsContainerFragment", "check frags: " + followFragment);

        if (emptyFragment == null) {
            emptyFragment = new EmptyFragment();
        }
        if (followFragment == null) {
            followFragment = new FeedsFragment();
            Bundle followArgs = new Bundle();
            followArgs.putInt("type", 6);
            followArgs.putLong("user_id", JoyoApp.userId);
            followArgs.putBoolean("auto_load", true);
            followArgs.putInt("index", -1);
            followFragment.setArguments(followArgs);
        }

        if (featuredFragment == null) {
            featuredFragment = new FeedsFragment();
            Bundle featureArgs = new Bundle();
            featureArgs.putInt("type", 7);
            featureArgs.putLong("user_id", JoyoApp.userId);
            featureArgs.putBoolean("auto_load", false);
            featureArgs.putInt("index", -1);
            featuredFragment.setArguments(featureArgs);
        }

        if (wowFragment == null) {
            wowFragment = new WowFragment();
            Bundle args = new Bundle();
            args.putInt("type", 4);
            args.putInt("scrollY", scrollY);
            // tags may still be null here on first creation.
            args.putSerializable("tags", new TagList(tags));
            args.putString("from", "home");
            wowFragment.setArguments(args);
        }

        if (profileFragment == null) {
            profileFragment = new ProfileFragment();
            Bundle args = new Bundle();
            args.putBoolean("action", false);
            args.putLong("user_id", JoyoApp.userId);
            args.putString("enter_type", "click");
            profileFragment.setArguments(args);
        }


    }

    /**
     * Saves the profile user for the next visit, then shows the tab named by tabType again,
     * rebuilt from the list and index that showProfilePage saved. On wow, the saved items are
     * emptied first, so wow is rebuilt with an empty tag list.
     */
    public void showTabContent() {
        if (profileFragment != null) {
            profileData = profileFragment.getUser();
            Tools.logWarn("FeedsContainerFragment", "save profile " + profileData);
        }

        if (tabType == 6) {
            showFollowPage();
        } else if (tabType == 7) {
            showFeaturePage();
        } else if (tabType == 4) {
            if (tags != null) {
                tags.clear();
            }
            showWowPage();
        }

        if (mFlMsg.getVisibility() != View.VISIBLE)
            mFlMsg.setVisibility(View.VISIBLE);
        if (mTopbarMask != null)
            mTopbarMask.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the top bar at once, then opens profile either 1000 ms later through message 103 (b
     * true) or directly.
     */
    public void hideTopBar(boolean b) {
        if (mTopBar != null) {
            mTopBar.clearAnimation();
            mTopBar.setVisibility(View.GONE);
        }

        if (b) {
            messageHandler.removeMessages(103);
            messageHandler.sendMessageDelayed(
                    messageHandler.obtainMessage(103), 1000);
        } else {
            showProfilePage();
        }
    }

    /**
     * inPersonal is set before the tab-background fade starts, so onAnimationEnd keeps that
     * background visible. The current feed's list and position are saved before profile replaces
     * it. Any exception is printed, and the switch stops partway.
     */
    public void showProfilePage() {
        try {
            showShotTip();
            if (mFlMsg.getVisibility() == View.VISIBLE)
                mFlMsg.setVisibility(View.GONE);
            inPersonal = true;
            mTabBarBg.setVisibility(View.VISIBLE);
            mTabBarBg.startAnimation(fadeInTabAnim);
            mBtnHome.setImageResource(R.drawable.btn_home_black);
            mBtnHome.setSelected(false);
            mBtnPersonal.setImageResource(R.drawable.btn_personal_black);
            mBtnPersonal.setSelected(true);
            mBtnHome.setSelected(false);
            mBtnPersonal.setSelected(true);
            ensureFragments();

            if (tabType == 6) {
                followList = followFragment.getData();
                followIndex = followFragment.getIndex();
                Tools.logWarn("FeedsContainerFragment", "follow save index=" + followIndex + " " + followList.size());
            } else if (tabType == 7) {
                featureList = featuredFragment.getData();
                featureIndex = featuredFragment.getIndex();
                Tools.logWarn("FeedsContainerFragment", "feature save index=" + featureIndex + " " + featureList.size());
            } else if (tabType == 4) {
                tags = wowFragment.getItems();
                Tools.logWarn("FeedsContainerFragment", "wow save tag size:" + tags.size());
            }

            // New arguments are built on each visit; the profile user saved on the way home goes
            // in as data.
            Bundle profileArgs = new Bundle();
            profileArgs.putBoolean("action", false);
            profileArgs.putLong("user_id", JoyoApp.userId);
            profileArgs.putString("enter_type", "click");

            if (profileData != null) {
                Tools.logWarn("FeedsContainerFragment", "reset profile data");
                profileArgs.putString("data", profileData.toString());
            }

            profileFragment.setArguments(profileArgs);

            // 个人中心 遮罩
            if (mTopbarMask != null)
                mTopbarMask.setVisibility(View.GONE);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.box, profileFragment)
                    .commit();
            currentFragment = profileFragment;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls onEmpty first. It returns early only when tabType is 4 and profile is showing,
     * refreshing wow in place. Otherwise it rebuilds wow from the saved tags and scrollY and swaps
     * it in. Unlike the follow and featured switches, it saves nothing of the outgoing feed.
     */
    public void showWowPage() {

        if (callback != null)
            callback.onEmpty();

        if (tabType == 4 && (inPersonal || tabType != 4)) {
            if (wowFragment != null) {
                wowFragment.onRefresh();
            }
            return;
        }
        ensureFragments();
        try {
            tabType = 4;
            Bundle args = new Bundle();
            args.putInt("type", tabType);
            args.putInt("scrollY", scrollY);
            args.putSerializable("tags", new TagList(tags));
            args.putString("from", "home");
            wowFragment.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.box, wowFragment)
                    .commit();
            currentFragment = wowFragment;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns early only when follow is already the tab and profile is showing. Otherwise it saves
     * the outgoing featured or wow state, stores the follow list in preferences under
     * follow_video_list and passes followIndex. With index 3 the page reopens at item 3 without
     * loading; with -1, auto_load is true and it loads fresh.
     */
    public void showFollowPage() {
        if (callback != null)
            callback.onHide();

        if (tabType == 6 && inPersonal) {
            return;
        }
        mFeedFollowNew.setVisibility(View.INVISIBLE);
        ensureFragments();

        try {
            if (tabType == 7) {
                featureList = featuredFragment.getData();
                featureIndex = featuredFragment.getIndex();
                Tools.logWarn("FeedsContainerFragment", "save index=" + featureIndex + " " + featureList.size());
            } else if (tabType == 4) {
                tags = wowFragment.getItems();
                Tools.logWarn("FeedsContainerFragment", "wow save tag size:" + tags.size());
            }
            tabType = 6;
            Bundle followArgs = new Bundle();
            followArgs.putInt("type", 6);
            followArgs.putLong("user_id", JoyoApp.userId);
            followArgs.putBoolean("auto_load", followIndex < 0);
            followArgs.putInt("index", followIndex);
            JoyoApp.getPreferences().putJsonArray("follow_video_list", followList);
            followArgs.putString("data_key", "follow_video_list");
            followFragment.setArguments(followArgs);

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.box, followFragment)
                    .commit();
            currentFragment = followFragment;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Mirrors showFollowPage for featured, but auto_load is always false, so the page depends on
     * the list stored under feature_video_list and on featureIndex.
     */
    public void showFeaturePage() {
        if (callback != null)
            callback.onRetry();

        if (tabType == 7 && inPersonal) {
            return;
        }
        ensureFragments();
        try {
            if (tabType == 6) {
                followList = followFragment.getData();
                followIndex = followFragment.getIndex();
                Tools.logWarn("FeedsContainerFragment", "save index=" + followIndex + " " + followList.size());
            } else if (tabType == 4) {
                tags = wowFragment.getItems();
                Tools.logWarn("FeedsContainerFragment", "wow save tag size:" + tags.size());
            }
            tabType = 7;
            Bundle featureArgs = new Bundle();
            featureArgs.putInt("type", 7);
            featureArgs.putLong("user_id", JoyoApp.userId);
            featureArgs.putBoolean("auto_load", false);
            featureArgs.putInt("index", featureIndex);
            JoyoApp.getPreferences().putJsonArray("feature_video_list", featureList);
            featureArgs.putString("data_key", "feature_video_list");
            featuredFragment.setArguments(featureArgs);

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.box, featuredFragment)
                    .commit();
            currentFragment = featuredFragment;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only on the follow tab. It shows the placeholder with tag as its url argument, clears
     * the follow page's data and calls onHide; calls on other tabs are ignored.
     */
    public void switchFollowToEmpty(String tag) {
        Tools.logWarn("FeedsContainerFragment", "switchFollowToEmpty " + tag);
        if (tabType == 6) {
            ensureFragments();
            Bundle args = new Bundle();
            args.putString("url", tag);
            emptyFragment.setArguments(args);
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.box, emptyFragment)
                    .commit();
            currentFragment = emptyFragment;
            Tools.logWarn("FeedsContainerFragment", "switch to empty done");

            if (followFragment != null) {
                followFragment.setData(new JsonArray());
            }

            if (callback != null)
                callback.onHide();
        }
    }

    /**
     * Acts only on the follow tab. It puts follow back with new auto-loading arguments at index
     * -1, so any saved position is dropped.
     */
    public void switchEmptyToFollow() {
        Tools.logWarn("FeedsContainerFragment", "switchEmptyToFollow");
        if (tabType == 6) {
            Bundle args = new Bundle();
            args.putInt("type", 6);
            args.putLong("user_id", JoyoApp.userId);
            args.putBoolean("auto_load", true);
            args.putInt("index", -1);
            if (featuredFragment != null) {
                followFragment.setArguments(args);
            }
            Tools.logWarn("FeedsContainerFragment", "do switch to follow");
            try {
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.box, followFragment)
                        .commit();
                currentFragment = followFragment;
                if (callback != null)
                    callback.onHide();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Tools.logWarn("FeedsContainerFragment", "onPause " + this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Starts the play-report chain 1000 ms later and resets the one-time upgrade check for the
        // next onResume.
        super.onActivityCreated(savedInstanceState);
        Tools.logWarn("FeedsContainerFragment", "onActivityCreated " + this);

        if (messageHandler != null)
            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(202),
                    1000);
        upgradeChecked = false;
    }

    /**
     * Makes checkUpgrade post message 201 at most once after each onActivityCreated.
     */
    boolean upgradeChecked;

    /**
     * Every resume restarts the follow poll (first run after five minutes) and the message poll
     * (after 1000 ms). Pending copies are removed first, so each poll stays a single chain; 204 is
     * posted without removal.
     */
    @Override
    public void onResume() {
        super.onResume();
        Tools.logWarn("FeedsContainerFragment", "onResume " + this);
        messageHandler.removeMessages(100);
        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(100),
                5 * 60 * 1000);
        messageHandler.removeMessages(104);
        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(104),
                1000);
        messageHandler.sendMessageDelayed(messageHandler.obtainMessage(204),
                10000);
        checkUpgrade();
    }

    /**
     * Stops both polls when the fragment stops. Play reports and other queued messages stay until
     * onDestroyView.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (messageHandler != null) {
            Tools.logWarn("FeedsContainerFragment", "remove Messages :new_msg");
            messageHandler.removeMessages(104);
            messageHandler.removeMessages(100);
        }
    }

    /**
     * A stored upgrade_info with a non-empty ver and force_update true runs the checker at once,
     * on every resume. Otherwise the check is put off 5000 ms through message 201, and only on the
     * first resume after onActivityCreated. An error while reading the stored object also leads to
     * the delayed path.
     */
    void checkUpgrade() {
        JsonObject upgradeInfo = JoyoApp.getPreferences().getJsonObject("upgrade_info");
        if (upgradeInfo != null) {
            try {
                String ver = upgradeInfo.getStringOrEmpty("ver");
                if (!TextUtils.isEmpty(ver) && upgradeInfo.getBoolean("force_update")) {
                    new UpdateChecker(getActivity()).checkUpgrade();
                    upgradeChecked = true;
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (!upgradeChecked)
            messageHandler.sendMessageDelayed(messageHandler.obtainMessage(201),
                    5000);
        upgradeChecked = true;
    }

    /**
     * Any tabType other than 6, wow included, refreshes the featured feed.
     */
    public void refreshCurrentList() {
        Tools.logWarn("FeedsContainerFragment", "onRefresh");
        if (tabType == 6) {
            followFragment.onRefresh();
        } else {
            featuredFragment.onRefresh();
        }
    }

    /**
     * Drops three child references so ensureFragments builds new ones later; the wow and profile
     * instances are kept.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        Tools.logWarn("FeedsContainerFragment", "onDetach");
        try {
            emptyFragment = null;
            featuredFragment = null;
            followFragment = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Tools.logWarn("FeedsContainerFragment", "onConfigurationChanged");
    }

    /**
     * Clears every pending handler message, which ends the 203 chain and any queued polls, and
     * stops bus delivery while there is no view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        messageHandler.removeCallbacksAndMessages(null);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs on the main thread, so it can change views directly. Type 307 sets the badge, 303 and
     * 304 fade the top bar out and in, and 305 and 306 make it visible unless profile is showing
     * (305 again after 500 ms). 103 and 105 report follow changes, and 104 a changed video.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(FeedItem feedItem) {
        Tools.logWarn("EVT", "onBusEvent type=" + feedItem.type + " data="
                + feedItem.data.toString());
        switch (feedItem.type) {
            case 307: // new notification state
                if (feedItem.data != null) {
                    boolean isShow = feedItem.data.getBoolean("show");
                    if (isShow) {
                        Tools.logWarn("FeedsContainerFragment", "new notification comming ...");

                        if (mIvMsgNew.getVisibility() != View.VISIBLE)
                            mIvMsgNew.setVisibility(View.VISIBLE);
                    } else {
                        Tools.logWarn("FeedsContainerFragment", "new notification has been readed ...");
                        if (mIvMsgNew.getVisibility() != View.GONE)
                            mIvMsgNew.setVisibility(View.GONE);
                    }
                }
                break;
            case 303: // hide the top bar
                Tools.logWarn("EVT", "mTopBar.startAnimation(mFadeOutAnim)");
                mTopBar.startAnimation(fadeOutBarAnim);
                break;
            case 304: // show the top bar

                mTopBar.startAnimation(fadeInBarAnim);
                break;
            case 305:

                if (!inPersonal) {
                    mTopBar.clearAnimation();
                    mTopBar.setVisibility(View.VISIBLE);
                    messageHandler.sendMessageDelayed(
                            messageHandler.obtainMessage(101), 500);
                }

                break;
            case 306:
                if (!inPersonal) {
                    mTopBar.clearAnimation();
                    mTopBar.setVisibility(View.VISIBLE);
                }
                break;
            case 103: // follow state changed
            case 105:
                // On the follow tab, a follow change reloads the feed or replaces the placeholder.
                // On other tabs the saved follow position is dropped, so the next visit
                // auto-loads.
                if (tabType == 6) {
                    if (currentFragment == emptyFragment)
                        switchEmptyToFollow();
                    else {
                        followFragment.loadData(true);
                    }
                } else {
                    followIndex = -1;
                }

                break;
            case 104: // a video item changed

                // Replaces the item with the same video_id in both saved lists, so a feed rebuilt
                // from them shows the change.
                Tools.replaceJsonItemByKey(followList, feedItem.data, "video_id");
                Tools.replaceJsonItemByKey(featureList, feedItem.data, "video_id");

                break;
        }
    }

    /**
     * Moves the hint up 20 px over 460 ms, then back down over 420 ms once the rise has ended. The
     * set restarts from its own end listener until it is cancelled; hideShotTip removes the
     * listeners before ending it, so the restart does not fire.
     */
    void startShotTipBounce() {
        shotTipBounceSet = new AnimatorSet();
        ObjectAnimator translationUp = ObjectAnimator.ofFloat(mShotTip, "translationY", 0, -20);
        translationUp.setInterpolator(new LinearInterpolator());
        translationUp.setDuration(100 + 360);
        ObjectAnimator translationDown = ObjectAnimator.ofFloat(mShotTip, "translationY", -20, 0);
        translationDown.setInterpolator(new LinearInterpolator());
        translationDown.setDuration(100 + 320);
        shotTipBounceSet.play(translationDown).after(125).after(translationUp);
        shotTipBounceSet.addListener(new AnimatorListenerAdapter() {
            // Reset at each start, so a cancel stops only the current run of the loop.
            private boolean cancelled;

            @Override
            public void onAnimationStart(Animator animation) {
                cancelled = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // loop the bounce until cancelled
                if (!cancelled) {
                    animation.start();
                }
            }
        });
        shotTipBounceSet.start();
    }

    /**
     * Shown only to users who have never tapped the hint and whose user_post count is below 1. It
     * pops in over 333 ms after a 167 ms delay, growing from zero scale and sliding 58 px down
     * into place, then hands over to the bounce loop.
     */
    void showShotTip() {
        long postCount = JoyoApp.getPreferences().getLong("user_post", 0L);
        if (!JoyoApp.getPreferences().getBoolean("shot_tip_clicked", false)
                && postCount < 1) {
            showShotTipAnimator = new AnimatorSet();
            ObjectAnimator translation = ObjectAnimator.ofFloat(mShotTip, "translationY",
                    new float[]{-58.0f, 0.0f});
            translation.setInterpolator(new LinearInterpolator());
            ObjectAnimator alpha = ObjectAnimator.ofFloat(mShotTip, "alpha", new float[]{0.0f, 1.0f});
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(mShotTip, "scaleX",
                    new float[]{0.0f, 1.0f});
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(mShotTip, "scaleY",
                    new float[]{0.0f, 1.0f});
            showShotTipAnimator.setDuration(100 + 200 + 33);// 333ms
            showShotTipAnimator.play(translation).with(scaleX).with(scaleY).with(alpha).after(167);
            showShotTipAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    if (mShotTip != null) {
                        mShotTip.setVisibility(View.VISIBLE);
                        mShotTip.setAlpha(0.0f);
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (showShotTipAnimator != null) {
                        showShotTipAnimator.removeAllListeners();
                        showShotTipAnimator.end();
                        showShotTipAnimator.cancel();
                    }
                    startShotTipBounce();
                }
            });
            showShotTipAnimator.start();
        }
    }

    /**
     * Always stops the bounce. With click, it shrinks the hint and slides it 58 px down over 333
     * ms after a 167 ms delay, then records the tap and opens capture; without click it simply
     * hides the hint.
     */
    void hideShotTip(boolean click) {
        if (shotTipBounceSet != null) {
            shotTipBounceSet.removeAllListeners();
            shotTipBounceSet.end();
            shotTipBounceSet.cancel();
        }

        if (click) {
            hideShotTipAnimator = new AnimatorSet();
            ObjectAnimator translationDown = ObjectAnimator.ofFloat(mShotTip, "translationY",
                    new float[]{0.0f, 58.0f});
            translationDown.setInterpolator(new LinearInterpolator());
            ObjectAnimator scaleX = ObjectAnimator.ofFloat(mShotTip, "scaleX",
                    new float[]{1.0f, 0.0f});
            ObjectAnimator scaleY = ObjectAnimator.ofFloat(mShotTip, "scaleY",
                    new float[]{1.0f, 0.0f});
            hideShotTipAnimator.setDuration(100 + 200 + 33).setStartDelay(167);
            hideShotTipAnimator.play(translationDown).with(scaleX).with(scaleY);
            hideShotTipAnimator.start();
            hideShotTipAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (hideShotTipAnimator != null) {
                        hideShotTipAnimator.removeAllListeners();
                        hideShotTipAnimator.end();
                        hideShotTipAnimator.cancel();
                    }

                    // Stored only once the hide animation ends, so later taps on the add button go
                    // straight to openShotCapture.
                    JoyoApp.getPreferences().putBoolean("shot_tip_clicked", true);

                    openShotCapture();
                }
            });
        } else if (mShotTip != null) {
            mShotTip.setVisibility(View.GONE);
        }
    }

}

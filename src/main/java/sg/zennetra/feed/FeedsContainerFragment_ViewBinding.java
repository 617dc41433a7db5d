/*
 * Binds a FeedsContainerFragment to its layout. The constructor looks up each id in source, stores
 * the typed views in the fragment's fields and attaches debounced click listeners that call the
 * fragment's handlers. Nine views get listeners, and each is also kept in a private field so
 * unbind can detach it later; the top bar and the tab bar both route to dummyClick. unbind nulls
 * every fragment field and listener and may run only once.
 */
package sg.zennetra.feed;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.widget.JoyoTextView;

public class FeedsContainerFragment_ViewBinding implements Unbinder {
	/**
	 * Cleared at the start of unbind; a null value means the bindings were already released.
	 */
	private FeedsContainerFragment target;

	/**
	 * Each holds a view that received a click listener, kept apart from the fragment's fields so
	 * the listener can still be removed after those fields are nulled.
	 */
	private View viewIvMsg;
	private View viewTopBar;
	private View viewTabFollowBtn;
	private View viewTabFeaturedBtn;
	private View viewTabActivityBtn;
	private View viewTabBar;
	private View viewTabHome;
	private View viewTabPersonal;
	private View viewBtnAdd;

	@UiThread
	public FeedsContainerFragment_ViewBinding(final FeedsContainerFragment target, View source) {
		this.target = target;

		View view;
		// A view that is both a field and a click target is found once, then cast to the field
		// type with castView, so the same View object is stored and wired.
		view = Utils.findRequiredView(source, R.id.iv_msg, "field 'mIvMsg' and method 'toMsgs'");
		target.mIvMsg = Utils.castView(view, R.id.iv_msg, "field 'mIvMsg'", ImageView.class);
		viewIvMsg = view;
		// DebouncingOnClickListener drops clicks that arrive before it re-enables itself, so a
		// fast double tap calls the handler once.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.toMsgs();
			}
		});
		target.mIvMsgNew = Utils.findRequiredViewAsType(source, R.id.iv_msg_new, "field 'mIvMsgNew'", ImageView.class);
		target.mFlMsg = Utils.findRequiredViewAsType(source, R.id.fl_msg, "field 'mFlMsg'", FrameLayout.class);
		// Setting a click listener makes the top bar clickable, so touches on it are consumed by
		// this view and passed to dummyClick.
		view = Utils.findRequiredView(source, R.id.topbar, "field 'mTopBar' and method 'dummyClick'");
		target.mTopBar = Utils.castView(view, R.id.topbar, "field 'mTopBar'", LinearLayout.class);
		viewTopBar = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.dummyClick();
			}
		});
		// The mask is bound as a plain View, with no cast and no listener.
		target.mTopbarMask = Utils.findRequiredView(source, R.id.mask_layer, "field 'mTopbarMask'");

		//followTabView
		view = Utils.findRequiredView(source, R.id.tab_follow_btn, "field 'mTabFollowBox' and method 'onSwitchToFollow'");
		// The three feed tabs follow one pattern: the LinearLayout box is the click target and
		// calls onSwitchToFollow, onSwitchToFeatured or onSwitchToActivity.
		target.mTabFollowBox = Utils.castView(view, R.id.tab_follow_btn, "field 'mTabFollowBox'", LinearLayout.class);

		viewTabFollowBtn = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onSwitchToFollow();
			}
		});
		view = Utils.findRequiredView(source, R.id.tab_featured_btn, "field 'mTabFeaturedBox' and method 'onSwitchToFeatured'");
		target.mTabFeaturedBox = Utils.castView(view, R.id.tab_featured_btn, "field 'mTabFeaturedBox'", LinearLayout.class);

		viewTabFeaturedBtn = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onSwitchToFeatured();
			}
		});
		view = Utils.findRequiredView(source, R.id.tab_activity_btn, "field 'mTabActivityBox' and method 'onSwitchToActivity'");
		target.mTabActivityBox = Utils.castView(view, R.id.tab_activity_btn, "field 'mTabActivityBox'", LinearLayout.class);
		viewTabActivityBtn = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onSwitchToActivity();
			}
		});

		//tabBarView
		view = Utils.findRequiredView(source, R.id.tabbar, "field 'mTabBar' and method 'dummyClick'");
		// Like the top bar, the tab bar is wired to dummyClick.
		target.mTabBar = Utils.castView(view, R.id.tabbar, "field 'mTabBar'", LinearLayout.class);
		viewTabBar = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.dummyClick();
			}
		});

		// These views are only assigned, with no listeners, so unbind simply nulls them.
		target.mTabBarBg = Utils.findRequiredViewAsType(source, R.id.tabbar_bg, "field 'mTabBarBg'", TextView.class);
		target.mTabFollow = Utils.findRequiredViewAsType(source, R.id.tab_follow, "field 'mTabFollow'", JoyoTextView.class);
		target.mTabFeatured = Utils.findRequiredViewAsType(source, R.id.tab_featured, "field 'mTabFeatured'", JoyoTextView.class);
		target.mTabActivity = Utils.findRequiredViewAsType(source, R.id.tab_activity, "field 'mTabActivity'", JoyoTextView.class);
		target.mFeedFollowNew = Utils.findRequiredViewAsType(source, R.id.follow_new, "field 'mFeedFollowNew'", ImageView.class);
		target.mTabIndex0 = Utils.findRequiredViewAsType(source, R.id.tab_index0, "field 'mTabIndex0'", ImageView.class);
		target.mTabIndex1 = Utils.findRequiredViewAsType(source, R.id.tab_index1, "field 'mTabIndex1'", ImageView.class);
		target.mTabIndex2 = Utils.findRequiredViewAsType(source, R.id.tab_index2, "field 'mTabIndex2'", ImageView.class);
		target.mShotTip = Utils.findRequiredViewAsType(source, R.id.shot_tip, "field 'mShotTip'", LinearLayout.class);

		//homeTabView
		view = Utils.findRequiredView(source, R.id.tab_home, "field 'mBtnHome' and method 'onSwitchToHome'");
		// Home and personal are ImageViews that switch sections through onSwitchToHome and
		// onSwitchToPersonal.
		target.mBtnHome = Utils.castView(view, R.id.tab_home, "field 'mBtnHome'", ImageView.class);
		viewTabHome = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onSwitchToHome();
			}
		});

		//personalTabView
		view = Utils.findRequiredView(source, R.id.tab_personal, "field 'mBtnPersonal' and method 'onSwitchToPersonal'");
		target.mBtnPersonal = Utils.castView(view, R.id.tab_personal, "field 'mBtnPersonal'", ImageView.class);
		viewTabPersonal = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onSwitchToPersonal();
			}
		});
		// The add button has no fragment field; it is kept only in viewBtnAdd so its listener can
		// be removed, and its clicks call onClickShot.
		view = Utils.findRequiredView(source, R.id.btn_add, "method 'onClickShot'");
		viewBtnAdd = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClickShot();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		// Reading target and then nulling the field makes a second unbind throw instead of
		// clearing twice.
		FeedsContainerFragment target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		// Every field the constructor assigned is nulled, so the fragment holds no views after
		// unbind.
		target.mIvMsg = null;
		target.mIvMsgNew = null;
		target.mFlMsg = null;
		target.mTopBar = null;
		target.mTopbarMask = null;
		target.mTabFollowBox = null;
		target.mTabFeaturedBox = null;
		target.mTabActivityBox = null;
		target.mTabBar = null;
		target.mTabBarBg = null;
		target.mTabFollow = null;
		target.mTabFeatured = null;
		target.mTabActivity = null;
		target.mFeedFollowNew = null;
		target.mTabIndex0 = null;
		target.mTabIndex1 = null;
		target.mTabIndex2 = null;
		target.mShotTip = null;
		target.mBtnHome = null;
		target.mBtnPersonal = null;

		// Detaching the listeners drops the stored views' references to the fragment held by the
		// anonymous listeners.
		viewIvMsg.setOnClickListener(null);
		viewIvMsg = null;
		viewTopBar.setOnClickListener(null);
		viewTopBar = null;
		viewTabFollowBtn.setOnClickListener(null);
		viewTabFollowBtn = null;
		viewTabFeaturedBtn.setOnClickListener(null);
		viewTabFeaturedBtn = null;
		viewTabActivityBtn.setOnClickListener(null);
		viewTabActivityBtn = null;
		viewTabBar.setOnClickListener(null);
		viewTabBar = null;
		viewTabHome.setOnClickListener(null);
		viewTabHome = null;
		viewTabPersonal.setOnClickListener(null);
		viewTabPersonal = null;
		viewBtnAdd.setOnClickListener(null);
		viewBtnAdd = null;
	}
}

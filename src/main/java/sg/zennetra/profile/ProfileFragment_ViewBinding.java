/*
 * Connects a ProfileFragment to its layout. The constructor looks up each required view by id,
 * casts it into the matching fragment field, and attaches click listeners that call the fragment's
 * follow, settings, following, fans and share-panel methods. The seven private View fields keep
 * the clickable views so unbind can detach their listeners after it has nulled the fragment's
 * fields. unbind may run only once per binding; a second call throws.
 */
package sg.zennetra.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.share.ShareLineView;
import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoTextView;

public class ProfileFragment_ViewBinding implements Unbinder {
  private ProfileFragment target;

  /**
   * Held so unbind can remove the listeners; following, fans and close_option have no fragment
   * field, so these are their only references in this binding.
   */
  private View followBoxView;
  private View followBox1View;
  private View settingView;
  private View setting1View;
  private View followingView;
  private View fansView;
  private View closeOptionView;

  @UiThread
  public ProfileFragment_ViewBinding(final ProfileFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup throws if the id is missing from source or the view has the wrong type, naming
    // the field in the message.
    target.mCoordinatorLayout = Utils.findRequiredViewAsType(source, R.id.box, "field 'mCoordinatorLayout'", CoordinatorLayout.class);
    target.mAppBarLayout = Utils.findRequiredViewAsType(source, R.id.appbar, "field 'mAppBarLayout'", AppBarLayout.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPager.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mCollapsing = Utils.findRequiredViewAsType(source, R.id.collapsing, "field 'mCollapsing'", CollapsingToolbarLayout.class);
    target.mHeadView = Utils.findRequiredViewAsType(source, R.id.head, "field 'mHeadView'", LinearLayout.class);
    target.mSharePanel = Utils.findRequiredViewAsType(source, R.id.share_panel, "field 'mSharePanel'", ViewGroup.class);
    target.mShareLine = Utils.findRequiredViewAsType(source, R.id.share_box, "field 'mShareLine'", ShareLineView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_layout, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mNameText = Utils.findRequiredViewAsType(source, R.id.name, "field 'mNameText'", JoyoTextView.class);
    target.mIdText = Utils.findRequiredViewAsType(source, R.id.user_id, "field 'mIdText'", JoyoTextView.class);
    target.mUidText = Utils.findRequiredViewAsType(source, R.id.uid, "field 'mUidText'", JoyoTextView.class);
    target.mDescText = Utils.findRequiredViewAsType(source, R.id.desc, "field 'mDescText'", JoyoTextView.class);
    target.mFollowText = Utils.findRequiredViewAsType(source, R.id.following_num, "field 'mFollowText'", JoyoTextView.class);
    target.mFanText = Utils.findRequiredViewAsType(source, R.id.fans_num, "field 'mFanText'", JoyoTextView.class);
    target.mLikeText = Utils.findRequiredViewAsType(source, R.id.likes_num, "field 'mLikeText'", JoyoTextView.class);
    target.mFanTipsText = Utils.findRequiredViewAsType(source, R.id.fans_num_tips, "field 'mFanTipsText'", JoyoTextView.class);
    target.mLikeTipsText = Utils.findRequiredViewAsType(source, R.id.likes_num_tips, "field 'mLikeTipsText'", JoyoTextView.class);
    target.mIconImage = Utils.findRequiredViewAsType(source, R.id.icon, "field 'mIconImage'", JoyoDraweeView.class);
    // The view is fetched once, cast for the field, and reused as the click target, so the field
    // and the listener refer to the same widget.
    view = Utils.findRequiredView(source, R.id.box_follow, "field 'mBoxFollow' and method 'doFollow'");
    target.mBoxFollow = Utils.castView(view, R.id.box_follow, "field 'mBoxFollow'", LinearLayout.class);
    followBoxView = view;
    // Taps that arrive before the main thread re-enables the listener are ignored, so a quick
    // double tap calls doFollow once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doFollow();
      }
    });
    // mBtnFollow gets no listener here; its clicks are handled only through box_follow.
    target.mBtnFollow = Utils.findRequiredViewAsType(source, R.id.btn_follow, "field 'mBtnFollow'", JoyoTextView.class);
    // The second follow box calls the same doFollow, so both boxes act as one follow control.
    view = Utils.findRequiredView(source, R.id.box_follow1, "field 'mBoxFollow1' and method 'doFollow'");
    target.mBoxFollow1 = Utils.castView(view, R.id.box_follow1, "field 'mBoxFollow1'", LinearLayout.class);
    followBox1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.doFollow();
      }
    });
    target.mBtnFollow1 = Utils.findRequiredViewAsType(source, R.id.btn_follow1, "field 'mBtnFollow1'", JoyoTextView.class);
    view = Utils.findRequiredView(source, R.id.btn_setting, "field 'mBtnSetting' and method 'toSetting'");
    target.mBtnSetting = Utils.castView(view, R.id.btn_setting, "field 'mBtnSetting'", ImageView.class);
    settingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toSetting();
      }
    });
    // Like the follow boxes, both setting buttons route to toSetting.
    view = Utils.findRequiredView(source, R.id.btn_setting1, "field 'mBtnSetting1' and method 'toSetting'");
    target.mBtnSetting1 = Utils.castView(view, R.id.btn_setting1, "field 'mBtnSetting1'", ImageView.class);
    setting1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toSetting();
      }
    });
    // From here on only methods are bound; these views get listeners but no fragment field.
    view = Utils.findRequiredView(source, R.id.following, "method 'toFollowing'");
    followingView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toFollowing();
      }
    });
    view = Utils.findRequiredView(source, R.id.fans, "method 'toFans'");
    fansView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toFans();
      }
    });
    view = Utils.findRequiredView(source, R.id.close_option, "method 'hideSharePanel'");
    closeOptionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.hideSharePanel();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // target is read and cleared first, so a repeated unbind throws rather than touching an
    // already cleared fragment.
    ProfileFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the fragment's references to the layout views.
    target.mCoordinatorLayout = null;
    target.mAppBarLayout = null;
    target.mTabLayout = null;
    target.mViewPager = null;
    target.mToolbar = null;
    target.mCollapsing = null;
    target.mHeadView = null;
    target.mSharePanel = null;
    target.mShareLine = null;
    target.mSwipeRefreshLayout = null;
    target.mNameText = null;
    target.mIdText = null;
    target.mUidText = null;
    target.mDescText = null;
    target.mFollowText = null;
    target.mFanText = null;
    target.mLikeText = null;
    target.mFanTipsText = null;
    target.mLikeTipsText = null;
    target.mIconImage = null;
    target.mBoxFollow = null;
    target.mBtnFollow = null;
    target.mBoxFollow1 = null;
    target.mBtnFollow1 = null;
    target.mBtnSetting = null;
    target.mBtnSetting1 = null;

    // Each anonymous listener holds the fragment, so removing them cuts each view's link back to
    // it.
    followBoxView.setOnClickListener(null);
    followBoxView = null;
    followBox1View.setOnClickListener(null);
    followBox1View = null;
    settingView.setOnClickListener(null);
    settingView = null;
    setting1View.setOnClickListener(null);
    setting1View = null;
    followingView.setOnClickListener(null);
    followingView = null;
    fansView.setOnClickListener(null);
    fansView = null;
    closeOptionView.setOnClickListener(null);
    closeOptionView = null;
  }
}

/*
 * Connects a SettingActivity's annotated fields and handlers to views in its layout, and later
 * detaches them. The constructor finds each view by id and casts the ones stored into fields. It
 * gives each clickable view a debouncing click listener that calls the matching handler, and the
 * version label also gets a long-click listener. Views with listeners are remembered here so that
 * unbind can remove them, and unbind may run only once.
 */
package sg.zennetra;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.widget.JoyoTextView;

public class SettingActivity_ViewBinding implements Unbinder {
  /**
   * Set by the constructor and cleared by unbind; a null value marks bindings that were already
   * released.
   */
  private SettingActivity target;

  private View versionNameView;
  private View termView;
  private View privacyView;
  private View feedbackView;
  private View cacheView;
  private View logoutView;
  private View videoView;

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target, View source) {
    this.target = target;

    View view;
    // Each findRequired call throws if the id is missing or the view has a different type, and the
    // quoted text names the field or method in that error.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mToolbarTitle = Utils.findRequiredViewAsType(source, R.id.toolbar_title, "field 'mToolbarTitle'", JoyoTextView.class);
    target.mCacheSizeText = Utils.findRequiredViewAsType(source, R.id.cache_size, "field 'mCacheSizeText'", JoyoTextView.class);
    // version_name serves one field and two handlers, so it is fetched once and then cast for the
    // field.
    view = Utils.findRequiredView(source, R.id.version_name, "field 'mVersionName', method 'onDebugClick', and method 'openDebug'");
    target.mVersionName = Utils.castView(view, R.id.version_name, "field 'mVersionName'", JoyoTextView.class);
    versionNameView = view;
    // The debouncing listener drops a second click that arrives before the previous click has been
    // released, so only taps spaced beyond that reach onDebugClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onDebugClick();
      }
    });
    // The long-click result comes straight from openDebug, which returns true, so the press is
    // consumed and no click follows it.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        return target.openDebug();
      }
    });
    target.mVideoModeText = Utils.findRequiredViewAsType(source, R.id.mode, "field 'mVideoModeText'", JoyoTextView.class);
    view = Utils.findRequiredView(source, R.id.term, "method 'toTerm'");
    termView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toTerm();
      }
    });
    view = Utils.findRequiredView(source, R.id.privacy, "method 'toPrivacy'");
    privacyView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toPrivacy();
      }
    });
    view = Utils.findRequiredView(source, R.id.feedback, "method 'toFeedback'");
    feedbackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toFeedback();
      }
    });
    view = Utils.findRequiredView(source, R.id.cache, "method 'toClearCache'");
    cacheView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toClearCache();
      }
    });
    view = Utils.findRequiredView(source, R.id.logout, "method 'onLogout'");
    logoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onLogout();
      }
    });
    // The video row opens the quality picker through mobileVideo.
    view = Utils.findRequiredView(source, R.id.video, "method 'mobileVideo'");
    videoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.mobileVideo();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first so that a second unbind fails at the check above.
    this.target = null;

    target.mToolbar = null;
    target.mToolbarTitle = null;
    target.mCacheSizeText = null;
    target.mVersionName = null;
    target.mVideoModeText = null;

    // Both listeners on the version label are removed, because each anonymous listener holds the
    // activity.
    versionNameView.setOnClickListener(null);
    versionNameView.setOnLongClickListener(null);
    versionNameView = null;
    termView.setOnClickListener(null);
    termView = null;
    privacyView.setOnClickListener(null);
    privacyView = null;
    feedbackView.setOnClickListener(null);
    feedbackView = null;
    cacheView.setOnClickListener(null);
    cacheView = null;
    logoutView.setOnClickListener(null);
    logoutView = null;
    videoView.setOnClickListener(null);
    videoView = null;
  }
}

/*
 * Binds TagActivity's toolbar, pager, tabs, title and description fields to views by id and type,
 * throwing if any is missing or of the wrong class. Clicks on btn_shoot go to toShot through a
 * debouncing listener. The shoot view is kept so unbind can remove its listener after nulling the
 * five fields, and a second unbind throws IllegalStateException.
 */
package sg.zennetra.tag;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.widget.JoyoTextView;

public class TagActivity_ViewBinding implements Unbinder {
  private TagActivity target;

  /**
   * Kept only so unbind can detach the click listener, because the activity has no field for this
   * view.
   */
  private View viewShoot;

  @UiThread
  public TagActivity_ViewBinding(final TagActivity target, View source) {
    this.target = target;

    View view;
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.pager, "field 'mViewPager'", ViewPager.class);
    target.mTabLayout = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mTabLayout'", TabLayout.class);
    // The act_tag layout must contain the title id, or binding throws.
    target.mTitleText = Utils.findRequiredViewAsType(source, R.id.title, "field 'mTitleText'", JoyoTextView.class);
    target.mDescText = Utils.findRequiredViewAsType(source, R.id.desc, "field 'mDescText'", JoyoTextView.class);
    view = Utils.findRequiredView(source, R.id.btn_shoot, "method 'toShot'");
    viewShoot = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.toShot();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    TagActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mViewPager = null;
    target.mTabLayout = null;
    target.mTitleText = null;
    target.mDescText = null;

    // Removing the listener releases the handler, which holds the activity through target.
    viewShoot.setOnClickListener(null);
    viewShoot = null;
  }
}

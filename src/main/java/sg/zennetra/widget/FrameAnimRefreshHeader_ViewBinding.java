/*
 * Binds the img view of FrameAnimRefreshHeader from a source view and clears that field on unbind.
 */
package sg.zennetra.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

public class FrameAnimRefreshHeader_ViewBinding implements Unbinder {
  private FrameAnimRefreshHeader target;

  @UiThread
  public FrameAnimRefreshHeader_ViewBinding(FrameAnimRefreshHeader target, View source) {
    this.target = target;

    target.mImage = Utils.findRequiredViewAsType(source, R.id.img, "field 'mImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FrameAnimRefreshHeader target = this.target;
    // A second unbind throws, because target is set to null the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImage = null;
  }
}

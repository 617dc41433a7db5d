/*
 * ButterKnife binding for ShareItemView: the constructor finds the icon and title views by id and
 * writes them into the view's fields, and unbind clears them again.
 */
package sg.zennetra.share;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.widget.JoyoTextView;

public class ShareItemView_ViewBinding implements Unbinder {
  private ShareItemView target;

  @UiThread
  public ShareItemView_ViewBinding(ShareItemView target, View source) {
    this.target = target;

    target.mIcon = Utils.findRequiredViewAsType(source, R.id.share_icon, "field 'mIcon'", ImageView.class);
    target.mText = Utils.findRequiredViewAsType(source, R.id.share_title, "field 'mText'", JoyoTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ShareItemView target = this.target;
    // A second unbind throws, because target is set to null the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mIcon = null;
    target.mText = null;
  }
}

/*
 * Binds WelcomeFragment's three view fields to views in its inflated view by id and type, throwing
 * if any view is absent or of the wrong class. unbind nulls those fields and may run only once per
 * binding.
 */
package sg.zennetra.splash;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.widget.JoyoTextView;

public class WelcomeFragment_ViewBinding implements Unbinder {
  private WelcomeFragment target;

  @UiThread
  public WelcomeFragment_ViewBinding(WelcomeFragment target, View source) {
    this.target = target;

    target.mBgView = Utils.findRequiredViewAsType(source, R.id.bg, "field 'mBgView'", ImageView.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.img, "field 'mImageView'", ImageView.class);
    target.mTimerText = Utils.findRequiredViewAsType(source, R.id.timer, "field 'mTimerText'", JoyoTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    WelcomeFragment target = this.target;
    // A cleared target marks the binding as spent, so a repeated call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mBgView = null;
    target.mImageView = null;
    target.mTimerText = null;
  }
}

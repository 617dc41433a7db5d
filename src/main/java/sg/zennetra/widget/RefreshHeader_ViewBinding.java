/*
 * Binds RefreshHeader's mImage to the R.id.img view found under the source view, and unbind clears
 * it again. A second unbind throws IllegalStateException because target is already null.
 */
package sg.zennetra.widget;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

public class RefreshHeader_ViewBinding implements Unbinder {
  private RefreshHeader target;

  @UiThread
  public RefreshHeader_ViewBinding(RefreshHeader target, View source) {
    this.target = target;

    target.mImage = Utils.findRequiredViewAsType(source, R.id.img, "field 'mImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RefreshHeader target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target before the field is what makes a repeat call hit the check above.
    this.target = null;

    target.mImage = null;
  }
}

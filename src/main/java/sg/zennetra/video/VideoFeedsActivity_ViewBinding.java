/*
 * Binds the four annotated views of VideoFeedsActivity from a source view and clears them again on
 * unbind.
 */
package sg.zennetra.video;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.widget.JoyoEditText;

public class VideoFeedsActivity_ViewBinding implements Unbinder {
  private VideoFeedsActivity target;

  /**
   * Each lookup finds a view by id and checks its type. The field label names the field in the
   * error raised when a view is missing.
   */
  @UiThread
  public VideoFeedsActivity_ViewBinding(VideoFeedsActivity target, View source) {
    this.target = target;

    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mRootBox = Utils.findRequiredViewAsType(source, R.id.root_box, "field 'mRootBox'", RelativeLayout.class);
    target.mInputBar = Utils.findRequiredViewAsType(source, R.id.input_bar, "field 'mInputBar'", LinearLayout.class);
    target.mEdit = Utils.findRequiredViewAsType(source, R.id.edit, "field 'mEdit'", JoyoEditText.class);
  }

  /**
   * unbind can run only once. A second call throws IllegalStateException, because target has
   * already been set to null.
   */
  @Override
  @CallSuper
  public void unbind() {
    VideoFeedsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mRootBox = null;
    target.mInputBar = null;
    target.mEdit = null;
  }
}

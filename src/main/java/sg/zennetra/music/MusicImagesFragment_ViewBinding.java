/*
 * Connects MusicImagesFragment's two view fields to the views with ids list and empty_img, and
 * clears them again on unbind. A missing view, or one of the wrong type, fails during
 * construction.
 */
package sg.zennetra.music;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

public class MusicImagesFragment_ViewBinding implements Unbinder {
  private MusicImagesFragment target;

  @UiThread
  public MusicImagesFragment_ViewBinding(MusicImagesFragment target, View source) {
    this.target = target;

    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyImage = Utils.findRequiredViewAsType(source, R.id.empty_img, "field 'mEmptyImage'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MusicImagesFragment target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mEmptyImage = null;
  }
}

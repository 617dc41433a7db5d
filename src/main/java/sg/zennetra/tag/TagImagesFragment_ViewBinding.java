/*
 * Binds TagImagesFragment's list and empty-state image from its layout and nulls them on unbind; a
 * second call to unbind throws.
 */
package sg.zennetra.tag;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

public class TagImagesFragment_ViewBinding implements Unbinder {
  private TagImagesFragment target;
  
  @UiThread
  public TagImagesFragment_ViewBinding(TagImagesFragment target, View source) {
    this.target = target;
    // Both views are required: if the layout lacks either id, binding throws before the fragment
    // uses the fields.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mEmptyImage = Utils.findRequiredViewAsType(source, R.id.empty_img, "field 'mEmptyImage'", ImageView.class);
  }
  
  @Override
  @CallSuper
  public void unbind() {
    TagImagesFragment tagImagesFragment = this.target;
    if (tagImagesFragment != null) {
      this.target = null;
      tagImagesFragment.mRecyclerView = null;
      tagImagesFragment.mEmptyImage = null;
      return;
    } 
    throw new IllegalStateException("Bindings already cleared.");
  }
}

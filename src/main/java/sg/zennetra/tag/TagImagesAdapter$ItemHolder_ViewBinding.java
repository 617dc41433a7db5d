/*
 * Wires the row views of a TagImagesAdapter.ItemHolder to that holder. The constructor finds each
 * required view in the row, stores it on the holder's fields, and attaches debounced click
 * listeners: a cover tap calls toVideos and an avatar tap calls toProfile. The two clickable views
 * are also kept here so that unbind can detach their listeners. unbind nulls every field it set,
 * and a second call to unbind throws.
 */
package sg.zennetra.tag;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import joyo.musicvideo.showcommunity.R;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoTextView;

public class TagImagesAdapter$ItemHolder_ViewBinding implements Unbinder {
  private TagImagesAdapter.ItemHolder target;
  
  /**
   * Kept only so that unbind can remove the click listener from the cover view.
   */
  private View imageView;
  
  private View userImageView;
  
  @UiThread
  public TagImagesAdapter$ItemHolder_ViewBinding(TagImagesAdapter.ItemHolder target, View source) {
    this.target = target;
    // findRequiredView throws if the row layout has no view with this id; the description string
    // names the field and method in that error.
    View view = Utils.findRequiredView(source, R.id.image, "field 'image' and method 'toVideos'");
    target.image = Utils.castView(view, R.id.image, "field 'image'", JoyoDraweeView.class);
    this.imageView = view;
    // DebouncingOnClickListener drops extra clicks that arrive before the first one is handled, so
    // a quick double tap calls toVideos once.
    view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.toVideos();
          }
        });
    view = Utils.findRequiredView(source, joyo.musicvideo.showcommunity.R.id.user_image, "field 'userImage' and method 'toProfile'");
    target.userImage = Utils.castView(view, joyo.musicvideo.showcommunity.R.id.user_image, "field 'userImage'", JoyoDraweeView.class);
    this.userImageView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.toProfile();
          }
        });
    // The badge and info views get no click handlers, so no reference to them is kept for unbind.
    target.no = Utils.findRequiredViewAsType(source, joyo.musicvideo.showcommunity.R.id.no, "field 'no'", ImageView.class);
    target.infoImage = Utils.findRequiredViewAsType(source, joyo.musicvideo.showcommunity.R.id.info_icon, "field 'infoImage'", ImageView.class);
    target.infoText = Utils.findRequiredViewAsType(source, joyo.musicvideo.showcommunity.R.id.info_text, "field 'infoText'", JoyoTextView.class);
  }
  
  @Override
  @CallSuper
  public void unbind() {
    // target also serves as the bound flag: it is non-null until the first unbind.
    TagImagesAdapter.ItemHolder itemHolder = this.target;
    if (itemHolder != null) {
      this.target = null;
      itemHolder.image = null;
      itemHolder.userImage = null;
      itemHolder.no = null;
      itemHolder.infoImage = null;
      itemHolder.infoText = null;
      this.imageView.setOnClickListener(null);
      this.imageView = null;
      this.userImageView.setOnClickListener(null);
      this.userImageView = null;
      return;
    } 
    throw new IllegalStateException("Bindings already cleared.");
  }
}

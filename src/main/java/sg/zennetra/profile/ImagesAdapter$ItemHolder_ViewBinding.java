/*
 * Binds an ImagesAdapter.ItemHolder to the views of one inflated item layout and later undoes that
 * binding. The constructor looks up each required view by id and stores it in the holder's fields.
 * It also attaches a click listener to the image view that calls the holder's clickVideo. unbind
 * clears those fields and the listener, and it may run only once after construction.
 */
package sg.zennetra.profile;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import joyo.musicvideo.showcommunity.R;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoTextView;

public class ImagesAdapter$ItemHolder_ViewBinding implements Unbinder {
  private ImagesAdapter.ItemHolder target;

  /**
   * Kept apart from target.image so unbind can still detach the click listener after the holder's
   * fields are nulled.
   */
  private View imageView;

  @UiThread
  public ImagesAdapter$ItemHolder_ViewBinding(final ImagesAdapter.ItemHolder target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.image, "field 'image' and method 'clickVideo'");
    target.image = Utils.castView(view, R.id.image, "field 'image'", JoyoDraweeView.class);
    imageView = view;
    // DebouncingOnClickListener ignores clicks that arrive too soon after one it has just handled,
    // so a quick double tap calls clickVideo once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickVideo();
      }
    });
    target.progress = Utils.findRequiredViewAsType(source, joyo.musicvideo.showcommunity.R.id.progress, "field 'progress'", ProgressBar.class);
    target.infoBox = Utils.findRequiredViewAsType(source, R.id.info, "field 'infoBox'", LinearLayout.class);
    target.infoImage = Utils.findRequiredViewAsType(source, joyo.musicvideo.showcommunity.R.id.info_icon, "field 'infoImage'", ImageView.class);
    target.infoText = Utils.findRequiredViewAsType(source, joyo.musicvideo.showcommunity.R.id.info_text, "field 'infoText'", JoyoTextView.class);
    target.uploadLayer = Utils.findRequiredView(source, joyo.musicvideo.showcommunity.R.id.upload_layer, "field 'uploadLayer'");
    target.resultImg = Utils.findRequiredViewAsType(source, joyo.musicvideo.showcommunity.R.id.result_icon, "field 'resultImg'", ImageView.class);
    target.resultText = Utils.findRequiredViewAsType(source, joyo.musicvideo.showcommunity.R.id.result_txt, "field 'resultText'", TextView.class);
    target.percentText = Utils.findRequiredViewAsType(source, joyo.musicvideo.showcommunity.R.id.percent, "field 'percentText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ImagesAdapter.ItemHolder target = this.target;
    // Clearing target first makes a second unbind fail here instead of touching the views again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.progress = null;
    target.infoBox = null;
    target.infoImage = null;
    target.infoText = null;
    target.uploadLayer = null;
    target.resultImg = null;
    target.resultText = null;
    target.percentText = null;

    imageView.setOnClickListener(null);
    imageView = null;
  }
}

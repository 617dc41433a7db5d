/*
 * Wires one comment row's views into a CommentsAdapter.ItemHolder: it finds each view by id,
 * stores the icon, name, text and time views in the holder's fields, and routes taps to the
 * holder. The icon and name call toUser, while the text and the whole row container call
 * selectOnComment. The constructor must run before the holder's fields are read, and unbind undoes
 * every field and listener it set.
 */
package sg.zennetra.comment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoTextView;

public class CommentsAdapter$ItemHolder_ViewBinding implements Unbinder {
  private CommentsAdapter.ItemHolder target;

  /**
   * Kept only so unbind can remove the click listeners attached here; the time view gets no
   * listener and so is not kept.
   */
  private View iconView;
  private View nameView;
  private View textView;
  private View containerView;

  @UiThread
  public CommentsAdapter$ItemHolder_ViewBinding(final CommentsAdapter.ItemHolder target,
      View source) {
    this.target = target;

    View view;
    // findRequiredView fails with an exception quoting this description if the layout lacks the
    // id; the debouncing listener drops a tap that follows another too closely.
    view = Utils.findRequiredView(source, R.id.comment_icon, "field 'image' and method 'toUser'");
    target.image = Utils.castView(view, R.id.comment_icon, "field 'image'", JoyoDraweeView.class);
    iconView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toUser();
      }
    });
    view = Utils.findRequiredView(source, R.id.comment_name, "field 'name' and method 'toUser'");
    target.name = Utils.castView(view, R.id.comment_name, "field 'name'", JoyoTextView.class);
    nameView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.toUser();
      }
    });
    view = Utils.findRequiredView(source, R.id.comment_text, "field 'text' and method 'selectOnComment'");
    target.text = Utils.castView(view, R.id.comment_text, "field 'text'", JoyoTextView.class);
    textView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectOnComment();
      }
    });
    target.time = Utils.findRequiredViewAsType(source, R.id.time, "field 'time'", JoyoTextView.class);
    // The row container feeds no field, only the selectOnComment click.
    view = Utils.findRequiredView(source, R.id.item_container, "method 'selectOnComment'");
    containerView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.selectOnComment();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    CommentsAdapter.ItemHolder target = this.target;
    // A second unbind throws, because target is cleared on the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.image = null;
    target.name = null;
    target.text = null;
    target.time = null;

    iconView.setOnClickListener(null);
    iconView = null;
    nameView.setOnClickListener(null);
    nameView = null;
    textView.setOnClickListener(null);
    textView = null;
    containerView.setOnClickListener(null);
    containerView = null;
  }
}

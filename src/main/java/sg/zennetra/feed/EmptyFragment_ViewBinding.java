/*
 * Connects an EmptyFragment to its layout. The constructor looks up the player and find button by
 * id, stores the player in the fragment and routes debounced clicks to onFindFriends. unbind
 * reverses this, and a second call throws IllegalStateException.
 */
package sg.zennetra.feed;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.player.VideoPlayerView;

public class EmptyFragment_ViewBinding implements Unbinder {
  private EmptyFragment target;

  private View viewBtnFind;

  @UiThread
  public EmptyFragment_ViewBinding(final EmptyFragment target, View source) {
    this.target = target;

    View view;
    // Both lookups throw if the id is absent or the view has another type; the quoted text names
    // the field or method in that error.
    target.mPlayerView = Utils.findRequiredViewAsType(source, R.id.player, "field 'mPlayerView'", VideoPlayerView.class);
    view = Utils.findRequiredView(source, R.id.btn_find, "method 'onFindFriends'");
    viewBtnFind = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onFindFriends();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EmptyFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPlayerView = null;

    viewBtnFind.setOnClickListener(null);
    viewBtnFind = null;
  }
}

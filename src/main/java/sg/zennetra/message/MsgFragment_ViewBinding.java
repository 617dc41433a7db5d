/*
 * Connects the fragment's five view fields to views found by id in the inflated layout, and clears
 * them on unbind. The constructor throws if a required view is missing or has the wrong type, so
 * the layout must contain all five ids.
 */
package sg.zennetra.message;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.scwang.smartrefresh.layout.SmartRefreshLayout;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.widget.JoyoTextView;

public class MsgFragment_ViewBinding implements Unbinder {
  private MsgFragment target;

  @UiThread
  public MsgFragment_ViewBinding(MsgFragment target, View source) {
    this.target = target;

    target.mRvList = Utils.findRequiredViewAsType(source, R.id.rv_list, "field 'mRvList'", RecyclerView.class);
    target.mRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh, "field 'mRefreshLayout'", SmartRefreshLayout.class);
    target.mIvErr = Utils.findRequiredViewAsType(source, R.id.iv_err, "field 'mIvErr'", ImageView.class);
    target.mErrorView = Utils.findRequiredViewAsType(source, R.id.errorView, "field 'mErrorView'", JoyoTextView.class);
    target.mError = Utils.findRequiredViewAsType(source, R.id.error, "field 'mError'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MsgFragment target = this.target;
    // A second unbind throws because the first one set the target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields stops the fragment from holding views after its view is destroyed.
    target.mRvList = null;
    target.mRefreshLayout = null;
    target.mIvErr = null;
    target.mErrorView = null;
    target.mError = null;
  }
}

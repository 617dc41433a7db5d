/*
 * Copies views from a fragment's layout into FeedsFragment fields and connects click handlers on
 * four views to the fragment's methods, then undoes both in unbind. The constructor looks up each
 * required view by id and casts it to the field's type; the description string names the field or
 * method that needs the view. Views that receive listeners are also kept in this object, because
 * unbind must detach those listeners after the fragment fields have been nulled. unbind may run
 * only once per binding; a second call throws.
 */
package sg.zennetra.feed;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.widget.JoyoTextView;
import sg.zennetra.widget.RecyclerViewPager;
import sg.zennetra.widget.RefreshHeader;

public class FeedsFragment_ViewBinding implements Unbinder {

    /**
     * Set by the constructor and cleared at the end of unbind, so null means the bindings are
     * already released.
     */
    private FeedsFragment target;
    /**
     * Kept only so unbind can detach listeners; the two HD buttons have no fragment field at all.
     */
    private View errorClickable;
    private View newClickable;
    private View hdCloseButton;
    private View hdSwitchButton;

    @UiThread
    public FeedsFragment_ViewBinding(final FeedsFragment target, View view) {
        this.target = target;
        target.mRecyclerView = Utils.findRequiredViewAsType(view, R.id.swipe_target, "field 'mRecyclerView'", RecyclerViewPager.class);
        target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(view, R.id.contentView, "field 'mSwipeRefreshLayout'", SwipeToLoadLayout.class);
        target.mRefreshHeader = Utils.findRequiredViewAsType(view, R.id.loadingView, "field 'mRefreshHeader'", RefreshHeader.class);
        // Looked up once as a plain View and then cast, because the same view is both the
        // mErrorView field and the source of onError clicks.
        View errorView = Utils.findRequiredView(view, R.id.error, "field 'mErrorView' and method 'onError'");
        target.mErrorView = Utils.castView(errorView, R.id.error, "field 'mErrorView'", LinearLayout.class);
        errorClickable = errorView;
        // Butter Knife's debouncing listener filters rapid repeat clicks before doClick runs, so
        // onError is not fired twice by a double tap.
        errorView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onError();
            }
        });
        target.mErrorText = Utils.findRequiredViewAsType(view, R.id.errorView, "field 'mErrorText'", JoyoTextView.class);
        View newView = Utils.findRequiredView(view, R.id.btn_new, "field 'mNewView' and method 'onNew'");
        target.mNewView = Utils.castView(newView, R.id.btn_new, "field 'mNewView'", LinearLayout.class);
        newClickable = newView;
        newView.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onNew();
            }
        });
        target.mVideoHDBox = Utils.findRequiredViewAsType(view, R.id.tip_video_hd, "field 'mVideoHDBox'", RelativeLayout.class);
        // Bound only for its click; the fragment holds no reference to this button.
        hdCloseButton = Utils.findRequiredView(view, R.id.video_hd_close, "method 'closeVideoHd'");
        hdCloseButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.closeVideoHd();
            }
        });
        hdSwitchButton = Utils.findRequiredView(view, R.id.video_hd_switch, "method 'switchToHD'");
        hdSwitchButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.switchToHD();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        FeedsFragment target = this.target;
        // Guards against unbinding twice; by then the listener fields below are already null and
        // would throw on use.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");

        target.mRecyclerView = null;
        target.mSwipeRefreshLayout = null;
        target.mRefreshHeader = null;
        target.mErrorView = null;
        target.mErrorText = null;
        target.mNewView = null;
        target.mVideoHDBox = null;

        // The anonymous listeners capture the fragment, so detaching them stops the views from
        // keeping the fragment reachable after unbind.
        errorClickable.setOnClickListener(null);
        errorClickable = null;
        newClickable.setOnClickListener(null);
        newClickable = null;
        hdCloseButton.setOnClickListener(null);
        hdCloseButton = null;
        hdSwitchButton.setOnClickListener(null);
        hdSwitchButton = null;

        // Cleared last, so a second unbind call trips the guard above.
        this.target = null;
    }
}

/*
 * Connects WowFragment's view fields to views in the inflated layout by id and routes clicks on
 * the error view to onError. The constructor performs all lookups at bind time; unbind sets each
 * field back to null and removes the click listener, and a second unbind throws.
 */
package sg.zennetra.wow;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.widget.JoyoTextView;
import sg.zennetra.widget.RefreshHeader;

public class WowFragment_ViewBinding implements Unbinder {

    private WowFragment target;

    private View errorView;


    @UiThread
    public WowFragment_ViewBinding(final WowFragment target, View source) {
        this.target = target;

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.swipe_target, "field 'mRecyclerView'", RecyclerView.class);
        target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.contentView, "field 'mSwipeRefreshLayout'", SwipeToLoadLayout.class);
        target.mRefreshHeader = Utils.findRequiredViewAsType(source, R.id.loadingView, "field 'mRefreshHeader'", RefreshHeader.class);

        View view;
        // The same view is both a field and a click target; it is kept in errorView so unbind can
        // remove the listener.
        view = Utils.findRequiredView(source, R.id.error, "field 'mErrorView' and method 'onError'");
        target.mErrorView = Utils.castView(view, R.id.error, "field 'mErrorView'", LinearLayout.class);
        errorView = view;
        // The debouncing listener drops clicks that come right after an earlier one.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onError();
            }
        });

        target.mErrorText = Utils.findRequiredViewAsType(source, R.id.errorView, "field 'mErrorText'", JoyoTextView.class);
    }

    @Override @CallSuper
    public void unbind() {
        WowFragment target = this.target;
        // Throws on a second unbind, so the fragment must unbind only once per binding.
        if (target == null)
            throw new IllegalStateException("Bindings already cleared.");

        this.target = null;

        target.mRecyclerView = null;
        target.mSwipeRefreshLayout = null;
        target.mRefreshHeader = null;
        target.mErrorView = null;
        target.mErrorText = null;

        errorView.setOnClickListener(null);
        errorView = null;
    }
}

// Stands in for SmartRefreshLayout 1.0.3 (com.scwang.smartrefresh.layout.api.RefreshFooter).
package com.scwang.smartrefresh.layout.api;

import android.support.annotation.NonNull;
import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;

/**
 * A footer view placed below the content, told when loading starts, ends and changes state.
 */
public interface RefreshFooter {
    @NonNull
    View getView();

    void onStartAnimator(RefreshLayout layout, int height, int extendHeight);

    /** Loading has ended; returns how long (ms) to wait before the footer slides away. */
    int onFinish(RefreshLayout layout, boolean success);

    void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState);
}

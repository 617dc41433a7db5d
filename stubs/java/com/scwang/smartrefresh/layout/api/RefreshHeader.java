// Stands in for SmartRefreshLayout 1.0.3 (com.scwang.smartrefresh.layout.api.RefreshHeader).
package com.scwang.smartrefresh.layout.api;

import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.view.View;

import com.scwang.smartrefresh.layout.constant.RefreshState;
import com.scwang.smartrefresh.layout.constant.SpinnerStyle;

/**
 * A header view placed above the content, told of every stage of a pull-down refresh.
 */
public interface RefreshHeader {
    @NonNull
    View getView();

    SpinnerStyle getSpinnerStyle();

    void setPrimaryColors(@ColorInt int... colors);

    /** Once the header is measured: its height and the farthest it can be pulled. */
    void onInitialized(RefreshKernel kernel, int height, int extendHeight);

    boolean isSupportHorizontalDrag();

    void onHorizontalDrag(float percentX, int offsetX, int offsetMax);

    /** While a finger pulls: percent is offset / height. */
    void onPullingDown(float percent, int offset, int headerHeight, int extendHeight);

    /** While the layout moves by itself after the finger lifted. */
    void onReleasing(float percent, int offset, int headerHeight, int extendHeight);

    /** Refreshing has started. */
    void onStartAnimator(RefreshLayout layout, int height, int extendHeight);

    /** Refreshing has ended; returns how long (ms) to wait before the header slides away. */
    int onFinish(RefreshLayout layout, boolean success);

    void onStateChanged(RefreshLayout refreshLayout, RefreshState oldState, RefreshState newState);
}

// Stands in for SmartRefreshLayout 1.0.3 (com.scwang.smartrefresh.layout.constant.RefreshState).
package com.scwang.smartrefresh.layout.constant;

/**
 * The stages a SmartRefreshLayout goes through.
 */
public enum RefreshState {
    None, PullDownToRefresh, PullToUpLoad, ReleaseToRefresh, ReleaseToLoad, Refreshing, Loading,
    RefreshFinish, LoadFinish
}

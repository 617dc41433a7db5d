// Stands in for SwipeToLoadLayout 1.0.4 (com.aspsine.swipetoloadlayout.OnRefreshListener).
package com.aspsine.swipetoloadlayout;

public interface OnRefreshListener {
    void onRefresh();
}

// Stands in for SwipeToLoadLayout 1.0.4 (com.aspsine.swipetoloadlayout.SwipeRefreshTrigger).
package com.aspsine.swipetoloadlayout;

/**
 * Implemented by a refresh header: told when refreshing starts.
 */
public interface SwipeRefreshTrigger {
    void onRefresh();
}

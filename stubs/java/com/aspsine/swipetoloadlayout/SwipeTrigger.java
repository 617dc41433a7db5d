// Stands in for SwipeToLoadLayout 1.0.4 (com.aspsine.swipetoloadlayout.SwipeTrigger).
package com.aspsine.swipetoloadlayout;

/**
 * Implemented by a header: told of each stage of a swipe.
 */
public interface SwipeTrigger {
    /** A swipe (by finger or by setRefreshing(true)) is starting from rest. */
    void onPrepare();

    /**
     * The header moved to y pixels; isComplete while it returns after refreshing completed,
     * automatic while setRefreshing(true) moves it.
     */
    void onMove(int y, boolean isComplete, boolean automatic);

    /** The finger let go past the refresh trigger offset. */
    void onRelease();

    /** Refreshing ended (setRefreshing(false)); the header returns next. */
    void onComplete();

    /** The header is back at rest. */
    void onReset();
}

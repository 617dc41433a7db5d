/*
 * Attaches a SnapHelper so that a scroll settles on one child. Each time scrolling goes idle, the
 * view the helper reports as snapped is mapped to its adapter position and passed to
 * setCurrentPage. scrollToPosition reports its target the same way. currentPage starts at 0, and
 * listeners hear (from, to) only when the page actually changes.
 */
package sg.zennetra.widget;

import android.content.Context;
import android.support.v7.widget.LinearSnapHelper;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView of full-size pages: a scroll always settles on one page, and the listeners hear
 * of each change of the settled page (by a drag or fling, or by scrollToPosition).
 */
public class RecyclerViewPager extends RecyclerView {

    public interface OnPageChangeListener {
        void onPageChanged(int from, int to);
    }

    private final List<OnPageChangeListener> listeners = new ArrayList<>();
    private SnapHelper snapHelper;
    private int currentPage;

    public RecyclerViewPager(Context context) {
        this(context, null);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The default is LinearSnapHelper, so a fling may cross several pages.
        setSinglePageFling(false);
    }

    /** With true a fling moves at most one page; with false it may pass several. */
    public void setSinglePageFling(boolean singlePageFling) {
        // The old helper is detached first, because a RecyclerView accepts only one fling listener
        // and attaching a second one throws.
        if (snapHelper != null) {
            snapHelper.attachToRecyclerView(null);
        }
        snapHelper = singlePageFling ? new PagerSnapHelper() : new LinearSnapHelper();
        snapHelper.attachToRecyclerView(this);
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void scrollToPosition(int position) {
        super.scrollToPosition(position);
        setCurrentPage(position);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        // findSnapView needs a layout manager, so idle events that come before one is set are
        // ignored.
        if (state == SCROLL_STATE_IDLE && getLayoutManager() != null) {
            View snapView = snapHelper.findSnapView(getLayoutManager());
            if (snapView != null) {
                setCurrentPage(getChildAdapterPosition(snapView));
            }
        }
    }

    private void setCurrentPage(int page) {
        // If currentPage is 0 and the scroll settles on 0, nothing is sent; settling on 3 sends
        // (0, 3). NO_POSITION, from a view with no adapter position, is dropped.
        if (page == NO_POSITION || page == currentPage) {
            return;
        }
        int from = currentPage;
        currentPage = page;
        // Iterating over a copy lets a listener add listeners during its callback without a
        // ConcurrentModificationException.
        for (OnPageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageChanged(from, page);
        }
    }
}

package sg.zennetra.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Finds the first attached child, in child order, whose on-screen bounds cover the RecyclerView's
 * horizontal or vertical midline. The find methods return that view and the position methods
 * return its adapter position.
 */
public class RecyclerViewUtils {
  public static View findCenterHorizontalChild(RecyclerView mRecyclerView) {
    int visibleChildCount = mRecyclerView.getChildCount();

    if (visibleChildCount > 0) {
      View item;
      for (int i = 0; i < visibleChildCount; i++) {
        item = mRecyclerView.getChildAt(i);
        if (isHorizontallyCentered(mRecyclerView, item)) {
          return item;
        }
      }
    }

    return null;
  }

  /**
   * When no child covers the center, the result is the attached child count rather than an adapter
   * position, and 0 when there are no children.
   */
  public static int getCenterHorizontalPosition(RecyclerView mRecyclerView) {
    int visibleChildCount = mRecyclerView.getChildCount();

    if (visibleChildCount > 0) {
      View item;
      for (int i = 0; i < visibleChildCount; i++) {
        item = mRecyclerView.getChildAt(i);
        if (isHorizontallyCentered(mRecyclerView, item)) {
          return mRecyclerView.getChildAdapterPosition(item);
        }
      }
      return visibleChildCount;
    }
    return visibleChildCount;
  }

  public static View findCenterVerticalChild(RecyclerView mRecyclerView) {
    int visibleChildCount = mRecyclerView.getChildCount();

    if (visibleChildCount > 0) {
      View item;
      for (int i = 0; i < visibleChildCount; i++) {
        item = mRecyclerView.getChildAt(i);
        if (isVerticallyCentered(mRecyclerView, item)) {
          return item;
        }
      }
    }
    return null;
  }

  /**
   * Same fallback as the horizontal version: the child count comes back when nothing covers the
   * vertical center.
   */
  public static int getCenterVerticalPosition(RecyclerView mRecyclerView) {
    int visibleChildCount = mRecyclerView.getChildCount();

    if (visibleChildCount > 0) {
      View item;
      for (int i = 0; i < visibleChildCount; i++) {
        item = mRecyclerView.getChildAt(i);
        if (isVerticallyCentered(mRecyclerView, item)) {
          return mRecyclerView.getChildAdapterPosition(item);
        }
      }
      return visibleChildCount;
    }
    return visibleChildCount;
  }

  /**
   * Parent and child are both measured in screen coordinates, so they share one space. A child
   * matches when its left edge is at or before the midline and its right edge at or after it,
   * edges inclusive. E.g. a parent at x=0 with width 1080 gives centerX 540, and a child spanning
   * 500 to 700 matches. Two neighbours meeting exactly at 540 both match, so the loop's first one
   * wins.
   */
  public static boolean isHorizontallyCentered(RecyclerView parent, View child) {
    int itemCount = parent.getChildCount();
    boolean intoView = false;

    int[] parentLocation = new int[2];
    int[] itemLocation = new int[2];
    parent.getLocationOnScreen(parentLocation);

    int centerX = parentLocation[0] + parent.getWidth() / 2;

    if (itemCount > 0) {
      child.getLocationOnScreen(itemLocation);
      if (itemLocation[0] <= centerX && itemLocation[0] + child.getWidth() >= centerX)
        intoView = true;
    }
    return intoView;
  }

  public static boolean isVerticallyCentered(RecyclerView parent, View child) {
    int itemCount = parent.getChildCount();
    boolean intoView = false;

    int[] parentLocation = new int[2];
    int[] itemLocation = new int[2];
    parent.getLocationOnScreen(parentLocation);

    int centerY = parentLocation[1] + parent.getHeight() / 2;

    if (itemCount > 0) {
      child.getLocationOnScreen(itemLocation);
      if (itemLocation[1] <= centerY && itemLocation[1] + child.getHeight() >= centerY)
        intoView = true;
    }
    return intoView;
  }
}

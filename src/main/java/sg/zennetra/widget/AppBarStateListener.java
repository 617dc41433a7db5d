/*
 * Maps each app bar offset to expanded, collapsed or idle, and calls onStateChanged only when that
 * differs from the last state seen, so subclasses get transitions rather than every scroll step.
 */
package sg.zennetra.widget;

import android.support.design.widget.AppBarLayout;

/**
 * An {@link AppBarStateListener} to know when the {@link AppBarLayout} is expanded, collapsed or in
 * an idle state.
 */
public abstract class AppBarStateListener implements AppBarLayout.OnOffsetChangedListener {

  private State state;

  public enum State {
    EXPANDED, COLLAPSED, IDLE
  }

  /**
   * Starting as IDLE means a first offset in mid-range fires no callback.
   */
  public AppBarStateListener() {
    state = State.IDLE;
  }

  @Override
  public final void onOffsetChanged(AppBarLayout appBarLayout, int i) {
    if (i == 0) {
      if (state != State.EXPANDED) {
        onStateChanged(appBarLayout, State.EXPANDED);
      }
      state = State.EXPANDED;
    } else if (Math.abs(i) >= appBarLayout.getTotalScrollRange()) {
      if (state != State.COLLAPSED) {
        onStateChanged(appBarLayout, State.COLLAPSED);
      }
      state = State.COLLAPSED;
    } else {
      if (state != State.IDLE) {
        onStateChanged(appBarLayout, State.IDLE);
      }
      state = State.IDLE;
    }
  }

  public abstract void onStateChanged(AppBarLayout appBarLayout, State state);
}

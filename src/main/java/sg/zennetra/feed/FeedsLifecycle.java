/*
 * Five no-argument lifecycle callbacks that a feed screen implements.
 */
package sg.zennetra.feed;

public interface FeedsLifecycle {

    void onShow();

    void onHide();

    void onRetry();

    void onEmpty();

    void onDestroy2();

}

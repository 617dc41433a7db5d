package sg.zennetra.feed;

/**
 * Callbacks for refreshing a list and for loading its next page.
 */
public interface PullCallback {

    void onRefresh2();

    void onLoadMore();

}

/*
 * Shows channels in a two-column vertical grid and acts as the Mosby load-content-error view for
 * WowPresenter. The list is seeded from the optional "tags" argument, refreshed by
 * pull-to-refresh, by the error view, or on resume when empty, and extended when scrolling stops
 * at the bottom. A refresh response replaces the list through setTags and a next-page response
 * appends through addTags. The loading flag lets only one request run at a time: it is set in
 * loadData and cleared by showContent, addTags or showError. Enter and leave events with the stay
 * time in seconds are reported from onResume and onStop.
 */
package sg.zennetra.wow;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.hannesdorfmann.mosby3.mvp.lce.MvpLceFragment;

import java.util.ArrayList;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.AppConstants;
import sg.zennetra.feed.PullCallback;
import sg.zennetra.model.Channel;
import sg.zennetra.model.TagList;
import sg.zennetra.tag.TagActivity;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.LogEvent;
import sg.zennetra.util.PageName;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.JoyoTextView;
import sg.zennetra.widget.RefreshHeader;

public class WowFragment extends MvpLceFragment<SwipeToLoadLayout, List<Channel>, WowView, WowPresenter>
        implements RecyclerView.OnChildAttachStateChangeListener, OnRefreshListener, PullCallback, WowView {

    @BindView(R.id.swipe_target)
    RecyclerView mRecyclerView;

    @BindView(R.id.contentView)
    SwipeToLoadLayout mSwipeRefreshLayout;

    @BindView(R.id.loadingView)
    RefreshHeader mRefreshHeader;

    @BindView(R.id.error)
    LinearLayout mErrorView;

    @BindView(R.id.errorView)
    JoyoTextView mErrorText;

    private Unbinder unbinder;
    private WowAdapter wowAdapter;
    private StaggeredGridLayoutManager layoutManager;

    /**
     * Set when a request starts and cleared by addTags, showContent or the error callback; while it is set,
     * further load calls are ignored.
     */
    private boolean loading = false;

    /**
     * A public no-argument constructor lets the system recreate the fragment.
     */
    public WowFragment() {

    }

    /**
     * The generic LCE data callback is treated as a full replacement.
     */
    @Override
    public void setData(List<Channel> data) {
        setTags(data);
    }

    @Override
    public WowPresenter createPresenter() {
        return newPresenter();
    }

    @Override
    public void onRefresh2() {

    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Tools.logWarn("WowFragment", "onCreateView " + this);
        View rootView = inflater.inflate(R.layout.frag_wow, container, false);
        return rootView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Tools.logWarn("WowFragment", "onViewCreated " + this);

        unbinder = ButterKnife.bind(this, view);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Sizes the list to the full screen width and height.
        LinearLayout.LayoutParams rvLayoutParams = new LinearLayout.LayoutParams(
                AppConstants.getScreenWidth(getActivity()), AppConstants.getScreenHeight(getActivity()));
        mRecyclerView.setLayoutParams(rvLayoutParams);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        // With 2 columns, 2px spacing and no outer edge, column 0 gets left 0, right 2 - 1 * 2 / 2
        // = 1 and column 1 gets left 1 * 2 / 2 = 1, right 0, which makes a 2px gap; every row
        // after the first gets a 2px top.
        mRecyclerView.addItemDecoration(new GridSpacingItemDecoration(2, 2, false));
        layoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        mRecyclerView.addOnScrollListener(
                new RecyclerView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        // load the next page once scrolling stops at the bottom
                        if (newState == RecyclerView.SCROLL_STATE_IDLE &&
                                !recyclerView.canScrollVertically(1)) {

                            loadData(false);
                        }
                    }

                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }
                }
        );
        mRecyclerView.addOnChildAttachStateChangeListener(this);

        List<Channel> items = new ArrayList<Channel>();
        // Without a "tags" argument the adapter starts empty, and onResume then starts a refresh.
        if (getArguments() != null) {
            TagList tags = (TagList) getArguments().getSerializable("tags");
            if (tags.tags != null) {
                items = tags.tags;
            }
        }


        wowAdapter = new WowAdapter(getActivity(), items, R.layout.item_wow);

        wowAdapter.setOnItemClickListener(new org.byteam.superadapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int viewType, int position) {
                // Guards against stale positions, for example while the list is being replaced.
                if (position >= 0 && position < wowAdapter.getCount()) {
                    Channel tag = wowAdapter.getItem(position);
                    openTagPage(tag);
                    EventReporter.getInstance().reportClickTagList(tag.name, position);
                }
            }
        });

        mRecyclerView.setAdapter(wowAdapter);
    }

    /**
     * Passes the tag's name and description and marks the source as "wow" for TagActivity.
     */
    private void openTagPage(Channel tag) {
        Intent i = new Intent(getActivity(), TagActivity.class);
        i.putExtra("name", tag.name);
        i.putExtra("desc", tag.desc);
        i.putExtra("from", "wow");
        startActivity(i);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Sets the bound view fields back to null; code that runs later must tolerate null views.
        unbinder.unbind();
    }

    @Override
    public void onStop() {
        Tools.logWarn("WowFragment", "onStop " + this);
        super.onStop();
        // Sends the time since the last onResume as the stay length.
        trackLeave();
    }

    public List<Channel> getItems() {
        // Returns an empty list before onViewCreated has created the adapter.
        return wowAdapter == null ? new ArrayList<>() : wowAdapter.getData();
    }

    @Override
    protected String getErrorMessage(Throwable e, boolean pullToRefresh) {
        return null;
    }

    public WowPresenter newPresenter() {
        return new WowPresenter();
    }

    @Override
    public void addTags(List<Channel> data) {
        Tools.logWarn("WowFragment", "addData before size=" + wowAdapter.getItemCount());
        // Cleared first so that a next-page load can start again even when the page is empty.
        loading = false;
        if (data.size() > 0) {
            wowAdapter.appendItems(data);

        } else {
            // An empty page leaves the list as it is and only shows a toast.
            Toast.makeText(getActivity(), R.string.KS_REFRESH_NO_DATA, Toast.LENGTH_SHORT).show();
        }
        Tools.logWarn("WowFragment", "addData after size=" + wowAdapter.getItemCount());
    }

    @Override
    public void setTags(List<Channel> data) {
        Tools.logWarn("WowFragment", this + " setData before size=" + wowAdapter.getItemCount() + " data size=" + data.size());
        // An empty refresh result keeps the current items instead of clearing them.
        if (data != null && data.size() != 0) {
            wowAdapter.setData(data);
            // Returns to the top after a refresh so the new first items are visible.
            mRecyclerView.smoothScrollToPosition(0);
        }

        Tools.logWarn("WowFragment", this + " setData after size=" + wowAdapter.getItemCount());

        if (wowAdapter.getCount() == 0)
            showEmptyView();
    }

    @Override
    public void showContent() {
        super.showContent();
        // Clears the flag so scrolling or refreshing can start the next request.
        loading = false;
        // Any exception here is only printed, e.g. a NullPointerException when the views were
        // already cleared by unbind.
        try {
            mErrorView.setVisibility(View.GONE);
            mErrorText.setVisibility(View.GONE);
            mSwipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Tools.logWarn("WowFragment", "showContent MSG_LOAD_START");
    }

    /**
     * Tapping the error view runs the same path as a pull-to-refresh.
     */
    @OnClick(R.id.error)
    void onError() {
        onRefresh();
    }

    @Override
    public void showError(Throwable e, boolean pullToRefresh) {
        Tools.logWarn("WowFragment", "showError");
        loading = false;
        try {
            mRefreshHeader.onComplete();
            mSwipeRefreshLayout.setRefreshing(false);
            // The error view appears only when there is nothing to show; with items present a
            // failure only stops the spinner.
            if (wowAdapter.getCount() == 0) {
                mErrorView.setVisibility(View.VISIBLE);
                mErrorText.setVisibility(View.VISIBLE);
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    @Override
    public void showLoading(boolean pullToRefresh) {
        try {
            mErrorView.setVisibility(View.GONE);
            mErrorText.setVisibility(View.GONE);
            mRefreshHeader.startReleaseAnimation(pullToRefresh);
            // True shows the pull-to-refresh spinner; false, for a next-page load, sets it off.
            mSwipeRefreshLayout.setRefreshing(pullToRefresh);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadData(boolean pullToRefresh) {
        Tools.logWarn("WowFragment", "loadData " + this + " " + pullToRefresh);
        // Requests are ignored while one is running; the flag is set after the presenter is called
        // and is cleared by the response or error callbacks.
        if(!loading) {
            showLoading(pullToRefresh);
            ((WowPresenter) presenter).loadTags(pullToRefresh);
            loading = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void showEmptyView() {

    }

    @Override
    public void onRefresh() {
        Tools.logWarn("WowFragment", "onRefresh ");
        // Does nothing before the view is bound or after it is destroyed.
        if (mRecyclerView != null) {
            loadData(true);
            mRecyclerView.scrollToPosition(0);
        }
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
    }


    @Override
    public void onPause() {
        super.onPause();
        Tools.logWarn("WowFragment", "onPause " + this);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Tools.logWarn("WowFragment", "onActivityCreated " + this);
    }

    /**
     * Stays 0 until the first onResume calls trackEnter.
     */
    private long enterTime = 0;

    protected void trackEnter() {
        enterTime = System.currentTimeMillis();
        PageName pageName = PageName.WOW;
        EventReporter.getInstance().report(pageName, LogEvent.ENTER);
    }

    protected void trackLeave() {
        PageName pageName = PageName.WOW;
        // Key and value are added as alternating strings.
        List<String> pairs = new ArrayList<String>(2);
        pairs.add("stay_length");
        // Whole seconds, truncated; e.g. enter at 10000 ms and leave at 75500 ms gives (75500 -
        // 10000) / 1000 = 65.
        pairs.add(String.valueOf((System.currentTimeMillis() - enterTime) / 1000));
        EventReporter.getInstance().report(pageName, LogEvent.LEAVE, pairs.toArray(new String[0]));
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty list on every resume triggers a refresh request.
        if (wowAdapter.getItemCount() == 0)
            onRefresh();
        else if (wowAdapter.getItemCount() > 0) {
        }
        // Rebinds the visible cells, so their show events are reported again.
        wowAdapter.notifyDataSetChanged();
        trackEnter();
    }

    /**
     * Nothing is written to outState, so after recreation the list comes from the "tags" argument
     * or a new refresh.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Tools.logWarn("WowFragment", "onSaveInstanceState");
    }

}

/*
 * Full-screen video feed that pages one item at a time: it loads JSON items through its presenter,
 * shows them in a paging RecyclerView, and starts or pauses the video view at the current page.
 * The index field is the shared cursor: page changes, bus events and removals move it, and
 * onRefresh2 and onLoadMore act on the view at that position. Playback starts go through the
 * handler's MSG_LOAD_START message, so quick page flips collapse into one start, and MSG_LOAD_MORE
 * fetches the next batch once the last loaded page is reached. The loading flag lets only one
 * presenter request run at a time and is cleared by showFeeds, showContent and showError. onCreate
 * reads the arguments that onViewCreated needs to build the adapter, and onDestroyView undoes the
 * bus, receiver and handler registrations.
 */
package sg.zennetra.feed;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.hannesdorfmann.mosby3.mvp.lce.MvpLceFragment;
import com.lib.json.JsonArray;
import com.lib.json.JsonObject;
import com.velbeno.utility.network.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import joyo.musicvideo.showcommunity.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sg.zennetra.AppConstants;
import sg.zennetra.Home;
import sg.zennetra.JoyoApp;
import sg.zennetra.cache.PrefetchService;
import sg.zennetra.event.MusicItem;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.LogEvent;
import sg.zennetra.util.PageName;
import sg.zennetra.util.Tools;
import sg.zennetra.video.VideoBoxView;
import sg.zennetra.video.VideoFeedsActivity;
import sg.zennetra.video.VideoMarker;
import sg.zennetra.widget.JoyoTextView;
import sg.zennetra.widget.RecyclerViewPager;
import sg.zennetra.widget.RefreshHeader;

public class FeedsFragment extends MvpLceFragment<SwipeToLoadLayout, JsonArray, FeedsView, FeedsPresenter> implements RecyclerView.OnChildAttachStateChangeListener, OnRefreshListener, FeedsView, PullCallback, VideoMarker, RecyclerViewPager.OnPageChangeListener {
    @BindView(R.id.swipe_refresh_layout)
    SwipeToLoadLayout mSwipeRefreshLayout;
    @BindView(R.id.swipe_target)
    RecyclerViewPager mRecyclerView;
    /**
     * Error footer: showError makes it visible, while showLoading and showContent hide it.
     */
    @BindView(R.id.load_more_list_view_footer)
    LinearLayout mErrorView;
    @BindView(R.id.text)
    JoyoTextView mErrorText;
    /**
     * Shown when a type 7 feed reaches page 20; clicking it hides it and reloads from the top.
     */
    @BindView(R.id.new_record)
    LinearLayout mNewView;

    @BindView(R.id.refresh_header)
    RefreshHeader mRefreshHeader;
    /**
     * HD suggestion box shown by showHdTipIfNeeded; both of its buttons set video_hd_tip_shown, so
     * it does not come back.
     */
    @BindView(R.id.video_hd_tip_layout)
    RelativeLayout mVideoHDBox;

    FeedsAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Feed kind from the arguments; it goes to the presenter and adapter, and the values 5, 6, 7
     * and 8 switch behaviour below: 6 selects the FOLLOW page for tracking, 7 records items in
     * IgnoredFeeds and shows mNewView, and 5 and 8 hold back loading more until 24 items are
     * present.
     */
    int type;
    long userId;
    long musicId;
    long musicType;
    String tagName;
    /**
     * Defaults to true; when true, onViewCreated starts a pull-to-refresh load straight away.
     */
    boolean autoLoad;
    /**
     * Adapter position of the page on screen; it is set to 0 by setData, range-checked by
     * setIndex, and moved by onPageChanged and by removal events.
     */
    int index;
    private BufferReceiver receiver;

    /**
     * Set by onLoadMore and cleared by onRefresh2; while it is true, any page view that attaches
     * restarts playback.
     */
    boolean paused;
    boolean loading;
    private Unbinder unbinder;
    /**
     * Initial item list, taken from the arguments in onCreate and handed to the adapter in
     * onViewCreated; it is re-read from the adapter after a removal.
     */
    JsonArray data;
    /**
     * Reset to false in each onViewCreated; when it is true at onResume, the feed refreshes and
     * scrolls to the top.
     */
    boolean forceRefresh;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment, so both
     * messages run there; onDestroyView drops any that are still pending.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_MORE:
                    loadData(false);
                    break;
                case MSG_LOAD_START:
                    // getContext is null once the fragment is detached, so a delayed start that
                    // arrives late does nothing.
                    if (getContext() != null) {
                        Tools.logWarn("FeedsFragment", "MSG_LOAD_START index " + index);
                        onRefresh2();
                    }
                    break;
            }
        }
    };

    @Override
    protected String getErrorMessage(Throwable e, boolean pullToRefresh) {
        // No text is supplied to the LCE base class; showError sets the error views itself.
        return null;
    }

    @Override
    public FeedsPresenter createPresenter() {
        // type must already be read from the arguments when this runs, or the presenter gets 0.
        return new FeedsPresenter(type);
    }

    @Override
    public void showFeeds(JsonArray data) {
        Tools.logWarn("FeedsFragment", "addData before size=" + adapter.getItemCount());
        loading = false;
        if (data.size() > 0) {
            int start = adapter.getItemCount();
            adapter.appendData(data);
            if (type == 7) {
                IgnoredFeeds.getInstance().addFeedsFromJson(data);
            }
            adapter.notifyItemRangeInserted(start, data.size());
        } else {
            Toast.makeText(getActivity(), R.string.KS_REFRESH_NO_DATA, Toast.LENGTH_SHORT).show();
        }

        Tools.logWarn("FeedsFragment", "addData after size=" + adapter.getItemCount());
    }

    @Override
    public void showContent() {
        super.showContent();
        loading = false;
        try {
            Tools.logWarn("FeedsFragment", "showContent " + index);
            mErrorView.setVisibility(View.GONE);
            mErrorText.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
            mSwipeRefreshLayout.setRefreshing(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnClick(R.id.load_more_load_fail_view)
    void onError() {
        onRefresh();
    }

    @OnClick(R.id.new_record)
    void onNew() {
        if (mNewView != null) {
            mNewView.setVisibility(View.GONE);
        }
        loadData(true);
    }

    @OnClick(R.id.video_hd_tip_close)
    void closeVideoHd() {
        JoyoApp.getPreferences().putBoolean("video_hd_tip_shown", true);
        if (mVideoHDBox != null) {
            mVideoHDBox.setVisibility(View.GONE);
        }
    }

    @OnClick(R.id.video_hd_tip_set)
    void switchToHD() {
        JoyoApp.getPreferences().putBoolean("mobile_video_hd", true);
        JoyoApp.getPreferences().putBoolean("video_hd_tip_shown", true);
        if (mVideoHDBox != null) {
            mVideoHDBox.setVisibility(View.GONE);
        }
        handler.removeMessages(MSG_LOAD_START);
        handler.sendMessageDelayed(handler.obtainMessage(MSG_LOAD_START), 50);
        EventReporter.getInstance().reportClickSwitchHdTips();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        EventBus.getDefault().unregister(this);
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Set by trackEnter; trackLeave reports whole seconds since then, e.g. 125400 ms gives "125".
     */
    long startTime = 0;
    protected void trackEnter() {
        startTime = System.currentTimeMillis();
        PageName page = PageName.EXPLORE;
        // Only type 6 is tracked as FOLLOW; every other type counts as EXPLORE.
        if (type == 6) {
            page = PageName.FOLLOW;
        }
        EventReporter.getInstance().report(page,
                LogEvent.ENTER);
    }

    protected void trackLeave() {
        PageName page = PageName.EXPLORE;
        if (type == 6) {
            page = PageName.FOLLOW;
        }
        // Name and value are passed as consecutive entries of one array.
        List<String> params = new ArrayList<String>(2);
        params.add("stay_length");
        params.add(String.valueOf((System.currentTimeMillis() - startTime)/1000));
        EventReporter.getInstance().report(page,
                LogEvent.LEAVE, params.toArray(new String[0]));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tools.logWarn("FeedsFragment", "onCreateView " + this);
        return inflater.inflate(R.layout.frag_feeds, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Tools.logWarn("FeedsFragment", "onViewCreated " + this);
        unbinder = ButterKnife.bind(this, view);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        forceRefresh = false;

        // The pager is exactly one screen wide and tall, so each page fills the display.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                AppConstants.getScreenWidth(getActivity()), AppConstants.getScreenHeight(getActivity()));

        mRecyclerView.setLayoutParams(params);
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mRecyclerView.addOnPageChangeListener(this);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLongClickable(true);
        mRecyclerView.setSinglePageFling(true);
        // Drives onChildViewAttachedToWindow, which starts playback on the first page and after a
        // pause.
        mRecyclerView.addOnChildAttachStateChangeListener(this);

        adapter = new FeedsAdapter(getActivity(), type, tagName);
        adapter.setData(data);
        adapter.setNetPauseListener(this);
        mRecyclerView.setAdapter(adapter);

        // Must come after setAdapter because setIndex checks the item count; an index from the
        // arguments that lies outside data is ignored.
        setIndex(index);
        if (autoLoad) {
            loadData(true);
        }
        paused = false;
        loading = false;
        if (type == 7) {
            mRefreshHeader.arm();
        }
        // onCreate already registers, but onDestroyView unregisters, and a recreated view does not
        // run onCreate again; the check avoids a second registration, which EventBus rejects.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public JsonArray getData() {
        // Reads the adapter's live list, not the data field.
        return adapter.getItems();
    }

    @Override
    public void setData(JsonArray data) {
        Tools.logWarn("FeedsFragment", this + " setData before size=" + adapter.getItemCount() + " data size=" + data.size());
        index = 0;
        adapter.resetData(data);
        if (type == 7) {
            IgnoredFeeds.getInstance().addFeedsFromJson(data);
        }
        Tools.logWarn("FeedsFragment", this + " setData after size=" + adapter.getItemCount());
    }

    public int getIndex() {
        return index;
    }

    /**
     * Redraws every page from the adapter's current list.
     */
    public void notifyDataChanged() {
        adapter.notifyDataSetChanged();
    }

    public void setIndex(int index) {
        // An out-of-range index is ignored entirely, e.g. 5 with 3 items leaves both index and
        // scroll unchanged.
        if (index >= 0 && index < adapter.getItemCount()) {
            this.index = index;
            mRecyclerView.scrollToPosition(index);
        }
    }

    @Override
    public void loadData(boolean pullToRefresh) {
        Tools.logWarn("FeedsFragment", "loadData " + this + " " + pullToRefresh);

        if (mNewView != null && pullToRefresh) {
            mNewView.setVisibility(View.GONE);
        }

        if (!loading) {
            showLoading(pullToRefresh);

            presenter.loadData(userId, musicId, musicType, tagName, pullToRefresh);

            loading = true;
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Argument keys are read once here; an absent "index" gives 0 and an absent "auto_load"
        // gives true.
        type = getArguments().getInt("type");
        userId = getArguments().getLong("user_id", 0);
        musicId = getArguments().getLong("music_id", 0);
        musicType = getArguments().getLong("music_type", 0);
        tagName = getArguments().getString("tag_name");
        autoLoad = getArguments().getBoolean("auto_load", true);

        index = getArguments().getInt("index");

        Tools.logWarn("FeedsFragment", "type=" + type + " userId=" + userId + " musicId=" + musicId + " tagName=" + tagName);

        // A list can be passed in through preferences under data_key; the entry is removed after
        // reading, so it is used only once.
        String key = getArguments().getString("data_key", "");
        if (!TextUtils.isEmpty(key)) {
            data = JoyoApp.getPreferences().getJsonArray(key);
            JoyoApp.getPreferences().remove(key);
        }

        // Guarantees a non-null list for the adapter when no key was given or nothing was stored.
        if (data == null) {
            data = new JsonArray();
        }

        Tools.logWarn("FeedsFragment", "onCreate " + this + " type=" + type + " index=" + index + " data size=" + data.size());
        EventBus.getDefault().register(this);
    }

    public void setUserId(long userId) {
        // Besides storing the id, once the view exists it pauses the current video and starts a
        // pull-to-refresh load; before that, only the id is kept.
        Tools.logWarn("FeedsFragment", "onRefresh " + this);
        if (this.userId != userId) {
            this.userId = userId;
        }
        if (mRecyclerView != null) {
            onLoadMore();
            loadData(true);
        }
    }

    public void refresh(boolean isFollow) {
        // isFollow also jumps to the first page and pauses again after the reload request.
        onRefresh();
        if (isFollow) {
            if (mRecyclerView != null) {
                mRecyclerView.scrollToPosition(0);
            }
            onLoadMore();
        }
    }

    @Override
    public void onRefresh() {
        IgnoredFeeds.getInstance().uploadIgnoreFeeds();
        setUserId(userId);
        EventReporter.getInstance().reportPullDownRefresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        Tools.logWarn("FeedsFragment", "onPause " + this);
        setUserVisibleHint(false);
        onLoadMore();
        trackLeave();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Tools.logWarn("FeedsFragment", "onActivityCreated " + this);
        // Registration needs the activity, which is available from this point.
        registerReceiver();
    }

    public void setForceRefresh(boolean forceRefresh) {
        this.forceRefresh = forceRefresh;
    }

    @Override
    public void onResume() {
        super.onResume();
        trackEnter();
        lastPageTime = -1;
        Tools.logWarn("FeedsFragment", "onResume " + this + " count " + adapter.getItemCount() + " mPaused " + paused + " mForceRefresh " + forceRefresh);
        if (adapter.getItemCount() == 0 || forceRefresh) {
            refresh(forceRefresh);
        }
        setUserVisibleHint(true);
        adapter.notifyDataSetChanged();
    }

    public void scrollTo(int index) {
        // Checks only the upper bound of the item count.
        if (index < adapter.getItemCount()) {
            mRecyclerView.scrollToPosition(index);
        }
    }

    private static final int MSG_LOAD_START = 101;
    private static final int MSG_LOAD_MORE = 100;
    /**
     * Time of the last page change that scheduled a start; -1 after onResume and 0 before the
     * first change.
     */
    long lastPageTime;
    @Override
    public void onPageChanged(int from, int to) {
        Tools.logWarn("FeedsFragment", "OnPageChanged form=" + from + " to=" + to + " count=" + adapter.getItemCount());
        if (from == to) {
            return;
        }

        index = to;
        Tools.logWarn("FeedsFragment", "OnPageChanged MSG_LOAD_START");
        // While a request is running, no start is scheduled and lastPageTime stays unchanged.
        if (!loading) {
            long currentTime = System.currentTimeMillis();
            Tools.logWarn("4444", "time=" + (currentTime - lastPageTime));
            // debounce quick page flips before starting playback
            if (lastPageTime > 0 && (currentTime - lastPageTime <= 500L)) {
                handler.removeMessages(MSG_LOAD_START);
                handler.sendMessageDelayed(handler.obtainMessage(MSG_LOAD_START), 500);
            } else {
                Tools.logWarn("FeedsFragment", "MSG_LOAD_START start");
                handler.removeMessages(MSG_LOAD_START);
                handler.sendMessage(handler.obtainMessage(MSG_LOAD_START));
            }
            lastPageTime = currentTime;
        }

        // True only on the last page: with 10 items, page 9 gives 1 and loads more, while page 8
        // gives 2 and does not.
        if (adapter.getItemCount() - to < 2) {
            Tools.logWarn("FeedsFragment", "load more");
            boolean ok = true;
            // For types 5 and 8, a list under 24 items loads nothing more, e.g. reaching the end
            // of 20 items sends no request.
            if ((type == 5 || type == 8) && adapter.getItemCount() < 24) {
                ok = false;
            }
            if (ok) {
                // Repeated messages are absorbed by loadData, which ignores calls while loading is
                // true.
                handler.sendMessageDelayed(handler.obtainMessage(MSG_LOAD_MORE), 500);
            }
        }

        if (to == 20 && type == 7) {
            if (mNewView != null) {
                mNewView.setVisibility(View.VISIBLE);
            }
        }

        // index was just set to to, so the host activity receives the item now on screen.
        JsonObject vo = adapter.getItem(index);
        if (vo != null) {
            Activity activity = getActivity();
            if (activity instanceof VideoFeedsActivity) {
                ((VideoFeedsActivity) activity).setVideoInfo(vo);
            }
        }
    }

    @Override
    public void showEmptyMessage(String msg) {
        ((FeedsContainerFragment) getParentFragment()).switchFollowToEmpty(msg);
    }

    @Override
    public void showError(Throwable e, boolean pullToRefresh) {
        Tools.logWarn("FeedsFragment", "showError");
        loading = false;
        try {
            mRefreshHeader.onComplete();
            mSwipeRefreshLayout.setRefreshing(false);
            mErrorView.setVisibility(View.VISIBLE);
            mErrorText.setVisibility(View.VISIBLE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void showLoading(boolean pullToRefresh) {
        try {
            mErrorView.setVisibility(View.GONE);
            mErrorText.setVisibility(View.GONE);
            mRefreshHeader.startReleaseAnimation(pullToRefresh);
            mSwipeRefreshLayout.setRefreshing(pullToRefresh);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(MusicItem musicItem) {
        Tools.logWarn("FeedsFragment", "Feed " + this + " onBusEvent type=" + musicItem.type + " data=" + musicItem.data.toString());
        switch (musicItem.type) {
            case 203:
                Tools.logWarn("FeedsFragment", "EVT TYPE_VIDEO_SKIP");
                // Moves to the next page only if one exists; on the last page nothing happens.
                if (index + 1 > 0 && index + 1 < adapter.getItemCount()) {
                    mRecyclerView.scrollToPosition(index + 1);
                }
                break;
            case 204:
                Tools.logWarn("FeedsFragment", "EVT TYPE_VIDEO_PREFETCH");
                prefetchNextVideo();
                break;
            case 103:
                // follow state changed on a profile
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    JsonObject vo = adapter.getItem(i);
                    // Every item by the same user is updated, since the loop does not stop at the
                    // first match; following is stored as 1 or 0.
                    if (vo.getLongOrZero("user_id") ==
                            musicItem.data.getJsonObject("profile").getLongOrZero("user_id")) {
                        vo.put("following", musicItem.data.getBoolean("following") ? 1L : 0L);
                        adapter.replaceAt(i, vo);
                        adapter.notifyItemChanged(i);
                    }
                }
                break;
            case 105:
                // follow state changed for a user
                for (int i = 0; i < adapter.getItemCount(); i++) {
                    JsonObject vo = adapter.getItem(i);
                    // Same update as above, but the user id sits at the top level of the event
                    // data instead of under "profile".
                    if (vo.getLongOrZero("user_id") ==
                            musicItem.data.getLongOrZero("user_id")) {
                        vo.put("following", musicItem.data.getBoolean("following") ? 1L : 0L);
                        adapter.replaceAt(i, vo);
                        adapter.notifyItemChanged(i);
                    }
                }
                break;
            case 201:
                // video removed
                int index2 = adapter.indexOfId("video_id", musicItem.data.getLongOrZero("video_id"));
                Tools.logWarn("EVT", this + "remove video id=" + musicItem.data.getLongOrZero("video_id") + " index=" + index2);
                if (adapter.getItemCount() == 1 && index2 >= 0) { // only one left
                    Tools.logWarn("FeedsFragment", "only one left");
                    Activity activity = getActivity();
                    // When the last item goes and the host is not Home, the screen is closed.
                    if (!(activity instanceof Home)) {
                        activity.finish();
                    }
                    adapter.removeAt(index2);
                    adapter.notifyDataSetChanged();
                } else { // remove and jump to next
                    if (adapter.getItemCount() > 1) {
                        // e.g. with 5 items, removing position 2 keeps the cursor at 2, where the
                        // next video now sits, while removing position 4, the last one, moves it
                        // back to 3.
                        if (index2 >= 0 && index2 < adapter.getItemCount() - 1) {
                            Tools.logWarn("EVT", "remove before " + adapter.getItemCount());
                            adapter.removeAt(index2);
                            mRecyclerView.scrollToPosition(index2);
                            Tools.logWarn("FeedsFragment", "scroll to=" + index2);
                            adapter.notifyDataSetChanged();
                            index = index2; // new vid now at index2
                            Tools.logWarn("EVT", "remove after " + adapter.getItemCount());
                        } else if (index2 >= 0) {
                            adapter.removeAt(index2);
                            // replay last video
                            mRecyclerView.scrollToPosition(index2 - 1);
                            adapter.notifyDataSetChanged();
                            index = index2 - 1;
                        }
                    }
                }
                // Keeps the data field in line with the list the adapter now holds.
                data = adapter.getItems();
                Tools.logWarn("FeedsFragment", "now count=" + adapter.getItemCount());
                // Plays whatever now sits at index, replacing any pending start.
                if (adapter.getItemCount() > 0 && index >= 0) {
                    Tools.logWarn("FeedsFragment", "now mIndex=" + index);
                    handler.removeMessages(MSG_LOAD_START);
                    handler.sendMessage(handler.obtainMessage(MSG_LOAD_START));
                }
                break;
            case 104:
                // video updated
                index2 = adapter.indexOfId("video_id", musicItem.data.getLongOrZero("video_id"));
                Tools.logWarn("EVT", this + "update video id=" + musicItem.data.getLongOrZero("video_id") + " index=" + index2);
                // The matching item is swapped for the event data; an id that is missing or out of
                // range is ignored.
                if (index2 >= 0 && index2 < adapter.getItemCount()) {
                    adapter.replaceAt(index2, musicItem.data);
                }
                break;
        }
    }

    @Override
    public void onRefresh2() {
        Tools.logWarn("FeedsFragment", "startVideo index=" + index);
        paused = false;
        boolean userVisible = true;
        FeedsContainerFragment parent = (FeedsContainerFragment) getParentFragment();
        if (parent != null) {
            userVisible = parent.isUserVisible();
        }
        // findViewByPosition returns null for a position that is not laid out; each page view is
        // cast to VideoBoxView.
        VideoBoxView boxView = (VideoBoxView) layoutManager.findViewByPosition(index);
        if (boxView != null && userVisible) {
            Tools.logWarn("FeedsFragment", "find view start");
            boxView.startVideo();
            int nextIndex = index + 1;

            if (nextIndex < adapter.getItemCount()) {
                try {
                    String firstUrl = Tools.getFirstUrl(adapter.getItem(nextIndex).getJsonArray("cover_urls"));
                    Tools.logWarn("FeedsFragment", "prefetchImage index=" + nextIndex + " url=" + firstUrl);
                    PrefetchService.prefetchImage(getActivity(),
                            firstUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The HD tip check runs whether or not playback started.
        showHdTipIfNeeded();
    }

    void showHdTipIfNeeded() {
        // All four must hold: tip never dismissed, network type not "WIFI", network available, and
        // mobile HD still off.
        if (!JoyoApp.getPreferences().getBoolean("video_hd_tip_shown", false)
                && !TextUtils.equals("WIFI", DeviceUtils.getNetworkType(getContext()))
                && DeviceUtils.isNetworkAvailable(getContext())
                && !JoyoApp.getPreferences().getBoolean("mobile_video_hd", false)) {
            mVideoHDBox.setVisibility(View.VISIBLE);
            EventReporter.getInstance().reportShowSwitchHdTips();
        }
    }

    @Override
    public void onLoadMore() {
        Tools.logWarn("FeedsFragment", "pauseVideo index=" + index);
        paused = true;
        try {
            VideoBoxView boxView = (VideoBoxView) layoutManager.findViewByPosition(index);
            if (boxView != null) {
                boxView.pausePlayback();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Tools.logWarn("FeedsFragment", "onSaveInstanceState");
    }

    @Override
    public void onChildViewAttachedToWindow(View child) {
        // This local index is the attached view's position and hides the field, which is read as
        // this.index below.
        int index = mRecyclerView.getChildAdapterPosition(child);
        Tools.logWarn("FeedsFragment", "onChildViewAttachedToWindow index=" + index
                + " view=" + child + " paused=" + paused);
        Tools.logWarn("FeedsFragment", "user visible " + getUserVisibleHint());
        // Parsed as ((first page attached while the cursor is 0) or paused) and visible, so the
        // initial display starts the first video, and after a pause any attaching view resumes the
        // one at the cursor.
        if ((index == 0 && this.index == 0 || paused)
                && getUserVisibleHint()) {
            onRefresh2();
        }
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
        Tools.logWarn("FeedsFragment", "onChildViewDetachedFromWindow index=" + mRecyclerView.getChildAdapterPosition(view) + " view=" + view);
    }

    private void registerReceiver() {
        // Screen-off pauses playback, and the buffered broadcast prefetches the next video;
        // onDestroyView unregisters the receiver.
        receiver = new BufferReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("sg.zennetra.ACTION_BUFFERED");
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        getActivity().registerReceiver(receiver, filter);
    }

    /**
     * Dispatches on the action of each broadcast; any other action is only logged.
     */
    private class BufferReceiver extends BroadcastReceiver {
        private String lastAction = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            // 控制各种响应逻辑
            lastAction = intent.getAction();
            Tools.logWarn("FeedsFragment", "onReceive " + lastAction);
            if (Intent.ACTION_SCREEN_OFF.equals(lastAction)) {
                onLoadMore();
            } else if ("sg.zennetra.ACTION_BUFFERED".equals(lastAction)) {
                Tools.logWarn("FeedsFragment", "ACTION_BUFFERED");
                prefetchNextVideo();
            }
        }
    }

    void prefetchNextVideo() {
        // Prefetches the video after the current page, using the original-quality URL list on
        // Wi-Fi or when mobile HD is on and the standard list otherwise; the first URL is passed
        // through applyRegionHost, and any exception is printed and ignored.
        try {
            // Requires a next item, so nothing is fetched on the last page.
            if (index + 1 > 0 && index + 1 < adapter.getItemCount()) {
                JsonObject vo = adapter.getItem(index + 1);
                if (vo != null) {
                    boolean useHD = JoyoApp.getPreferences().getBoolean("mobile_video_hd", false);
                    boolean wifi = TextUtils.equals("WIFI", DeviceUtils.getNetworkType(getContext()));
                    JsonArray urls = null;
                    if (wifi || useHD) {
                        urls = vo.getJsonArray("main_origin_mv_urls");
                    } else {
                        urls = vo.getJsonArray("main_mv_urls");
                    }
                    String url = Tools.getFirstUrl(urls);
                    url = Tools.applyRegionHost(url);
                    Tools.logWarn("FeedsFragment", "prefetchVideo " + url);
                    PrefetchService.prefetchVideo(getActivity(), url);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

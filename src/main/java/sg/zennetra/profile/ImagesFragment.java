/*
 * Shows one user's video feed as a three-column grid in a Mosby MvpFragment backed by
 * FeedsPresenter, and receives data through the FeedsView methods showFeeds and appendFeeds.
 * onViewCreated binds views, reads user_id and type from the arguments, creates the ImagesAdapter,
 * registers it with VideoUploader for the viewer's own posted feed and registers this fragment
 * with EventBus; onDestroyView undoes both. Loading starts in onResume when the list is empty and
 * again from the scroll listener near the end. The isRefreshing and isLoadingMore flags block
 * repeat requests until showFeeds or appendFeeds clears them. For the viewer's own posted feed,
 * showFeeds merges local upload rows into the server list, and MusicItem bus events patch rows
 * after likes, removals and follow changes.
 */
package sg.zennetra.profile;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.hannesdorfmann.mosby3.mvp.MvpFragment;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import joyo.musicvideo.showcommunity.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import sg.zennetra.AppConstants;
import sg.zennetra.JoyoApp;
import sg.zennetra.api.VideoUploader;
import sg.zennetra.event.MusicItem;
import sg.zennetra.util.Tools;

public class ImagesFragment extends MvpFragment<FeedsView, FeedsPresenter> implements FeedsView {

    @BindView(R.id.empty_info) View empty_info;
    @BindView(R.id.list) RecyclerView mRecyclerView;

    ImagesAdapter adapter;
    long userId;
    int type;
    Unbinder unbinder;
    /**
     * isRefreshing blocks refresh and isLoadingMore blocks the scroll-triggered load; showFeeds
     * and appendFeeds reset both.
     */
    boolean isRefreshing, isLoadingMore;
    /**
     * True only while adapter is registered as a VideoUploader listener.
     */
    boolean uploadListenerAdded;

    /**
     * Returns 0 before onViewCreated has created the adapter.
     */
    public int getAdapterItemCount() {
        return adapter != null ? adapter.getItemCount() : 0;
    }

    @Override
    public int getFeedType() {
        return type;
    }

    public void setUserId(long userId) { this.userId = userId; }

    /**
     * Vertical scroll offset of the list in pixels; 0 means it is at the top (or not laid out).
     */
    public int getScrollPosition() {
        return mRecyclerView == null ? 0 : mRecyclerView.computeVerticalScrollOffset();
    }

    @Override
    public FeedsPresenter createPresenter() {
        return createImagesPresenter();
    }

    public FeedsPresenter createImagesPresenter() {
        return new FeedsPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        Tools.logWarn("ImagesFragment", "onCreateView "+this);
        View root = inflater.inflate(R.layout.frag_images, container, false);
        return root;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Removes the listener only if onViewCreated added it.
        if (uploadListenerAdded) {
            VideoUploader.getInstance().removeListener(adapter);
            uploadListenerAdded = false;
        }

        // Pairs with the register at the end of onViewCreated; EventBus rejects a second
        // registration of the same subscriber, so a recreated view needs this.
        EventBus.getDefault().unregister(this);

        // Runs after the unregister, so no bus handler reaches the view fields once they are
        // cleared.
        unbinder.unbind();
    }

    /**
     * Runs on the main thread because of ThreadMode.MAIN, so it can change the adapter directly;
     * each case finds rows by comparing ids taken from e.data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(MusicItem e) {
        Tools.logWarn("IMAGE_EVT", "Image "+this+" onBusEvent type="+e.type+" data="+e.data.getLongOrZero("video_id"));
        switch (e.type) {
            // video liked state changed
            case 104:
                // In the viewer's own liked feed (type 8), an unlike removes the row, and a like
                // for a video not yet listed inserts it at the top. In any other feed a matching
                // row is replaced by e.data; a negative index means the video is not listed.
                boolean liked = (e.data.getLongOrZero("liked")==1);
                int index = adapter.indexOfId("video_id", e.data.getLongOrZero("video_id"));
                Tools.logWarn("5555", "liked="+liked+" index="+index);
                if (index >= 0 && index < adapter.getItemCount()) {
                    // 8: feed of liked videos
                    if (userId == JoyoApp.userId && (this.type == 8)) {
                        if (!liked) {
                            Tools.logWarn("5555", "remove");
                            adapter.removeItem(index);
                            updateEmptyState();
                        }
                    } else {
                        Tools.logWarn("5555", "replace");
                        adapter.setItem(index, e.data);
                    }
                }
                if (index < 0 && userId == JoyoApp.userId && (this.type == 8) && liked) {
                    Tools.logWarn("5555", "add");
                    adapter.insertItem(0, e.data);
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                }
                break;
            // video removed
            case 201:
                Tools.logWarn("ImagesFragment", "TYPE_VIDEO_REMOVE");
                // Only the owner's posted feed reacts: the upload task for the video is dropped,
                // then its row, and the empty view is refreshed once no rows are left; any
                // exception is printed and ignored.
                if (type == 5 && userId == JoyoApp.userId) {
                    try {
                        if (e.data != null) {
                            VideoUploader.getInstance().removeTaskByVideoId(e.data.getLongOrZero("video_id"));
                            int in = adapter.indexOfId("video_id", e.data.getLongOrZero("video_id"));
                            if (in >= 0 && in < adapter.getItemCount()) {
                                adapter.removeItem(in);
                            }
                            if (adapter.getItemCount() == 0) {
                                updateEmptyState();
                            }
                        }
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
                break;
            // following state changed, user id inside "profile"
            case 103:
                // Sets following to 1 or 0 on every row by that user without asking the adapter to
                // redraw.
                for (int i=0; i<adapter.getItemCount(); i++) {
                    JsonObject d = adapter.getItem(i);
                    if (d.getLongOrZero("user_id") == e.data.getJsonObject("profile").getLongOrZero("user_id")) {
                        d.put("following", e.data.getBoolean("following") ? 1l : 0l);
                    }
                }
                break;
            // following state changed, user id at top level
            case 105:
                for (int i=0; i<adapter.getItemCount(); i++) {
                    JsonObject d = adapter.getItem(i);
                    if (d.getLongOrZero("user_id") == e.data.getLongOrZero("user_id")) {
                        d.put("following", e.data.getBoolean("following") ? 1l : 0l);
                    }
                }
                break;
        }
    }

    /**
     * Last visible adapter position, updated on every scroll and read when the scroll state
     * changes.
     */
    private int lastVisiblePosition;

    @Override
    public void onViewCreated(final View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        Tools.logWarn("ImagesFragment", "onViewCreated "+this);
        unbinder = ButterKnife.bind(this, view);

        // Defaults are user 0 and type 5 when the arguments lack them; getArguments must not be
        // null.
        userId = getArguments().getLong("user_id", 0);
        type = getArguments().getInt("type", 5);
        adapter = new ImagesAdapter(getActivity(), type, userId);
        // Only the viewer's own posted feed follows upload tasks, which matches updateState acting
        // on type 5 alone.
        if (userId == JoyoApp.userId && type == 5) {
            VideoUploader.getInstance().addListener(adapter);
            uploadListenerAdded = true;
        }
        // GridLayoutManager extends LinearLayoutManager, which is why onScrolled can cast to it.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(adapter);
        // With no item animator, the frequent notifyItemChanged calls during uploads redraw rows
        // in place without a change animation.
        mRecyclerView.setItemAnimator(null);

        isRefreshing = false;
        isLoadingMore = false;
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Asks for the next page once the last visible position is within 9 of the end,
                // e.g. 30 rows with position 21 visible gives 30 >= 30. The flag stops further
                // requests until new data arrives.
                if (!isLoadingMore && (lastVisiblePosition+9 >= adapter.getItemCount())) {
                    getPresenter().loadFeeds(userId, false);
                    isLoadingMore = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
        EventBus.getDefault().register(this);
    }

    /**
     * Skips while a refresh is pending. A different userId clears the list first so the old user's
     * rows are not shown during loading, then loadFeeds is called with true, whereas the scroll
     * load passes false.
     */
    public void refresh(long userId) {
        Tools.logWarn("ImagesFragment", "onRefresh " + userId + " mUserId="+this.userId);
        if (isRefreshing) {
            return;
        }

        isRefreshing = true;
        if (userId != this.userId) {
            this.userId = userId;
            adapter.setUserId(userId);
            adapter.setDataSource(new JsonArray());
            adapter.notifyDataSetChanged();
        }
        getPresenter().loadFeeds(this.userId, true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Loads only when the list is empty, so coming back to the screen keeps the rows already
        // shown.
        if (adapter.getItemCount() == 0) {
            refresh(userId);
        }
    }

    /*
       * 1、new 比 local多
       *   a. 时间差大于五分钟，用net的覆盖
       *   b. 时间差小于五分钟，local的thumnail覆盖net的，继续用local的
       * 2、local比new多
       *   则继续用local的thumbnail
       */
    JsonArray mergeVideoLists(JsonArray local, JsonArray net) {
        // Walks local from its last index down and net from its first index up, emitting one row
        // per step. A local row with video_id 0, or with an id larger than the net row's id, goes
        // out first, and a net row with a larger id goes out alone. Equal ids emit one net row: as
        // it is with the upload task removed when its timestamp is older than the threshold,
        // otherwise carrying the local cover and video urls. E.g. local [7, 0] and net [9, 7] give
        // [0, 9, 7].
        JsonArray out = new JsonArray();

        int ln = local.size(), nn = net.size();
        Tools.logWarn("QQQ", "ln="+ln+" nn="+nn);
        int k = ln - 1, q = 0;
        Tools.logWarn("QQQ", "k="+k+" q="+q);
        while(k>=0 && q<nn) {
            Tools.logWarn("QQQ", "in k="+k+" q="+q);

            JsonObject localD = local.getJsonObjectAt(k);
            long localId = localD.getLongOrZero("video_id");

            JsonObject netD = net.getJsonObjectAt(q);
            long netId = netD.getLongOrZero("video_id");

            Tools.logWarn("QQQ", "localVideoId="+localId);
            Tools.logWarn("QQQ", "netVideoId="+netId);

            if (localId != 0 && localId <= netId) {
                // 远端的包含了本地的，用远端的覆盖
                if (localId == netId) {
                    // 远端的video_id和本地的一样，比较发布时间
                    long timeDiff = System.currentTimeMillis()-netD.getLongOrZero("timestamp");
                    // The threshold is 30 seconds in debug mode and 5 minutes otherwise, against
                    // current time minus the net row's timestamp.
                    long timeThreshold;
                    if (AppConstants.debugMode) {
                        timeThreshold = 30 * 1000;
                    } else {
                        timeThreshold = 5 * 60 * 1000;
                    }
                    if (timeDiff > timeThreshold) {
                        // 时间差大于5分钟，用远端的覆盖
                        out.add(netD);
                        Tools.logWarn("QQQ", "222 addNet"+netD.toString());
                        VideoUploader.getInstance().removeTaskByVideoId(localId);
                    } else {
                        // 时间差小于5分钟，继续用自己的
                        Tools.logWarn("QQQ", "333 local "+localD.toString());
                        Tools.logWarn("QQQ", "333 net "+netD.toString());
                        JsonArray originUrls = localD.getJsonArray("main_origin_mv_urls");
                        JsonArray urls = localD.getJsonArray("main_mv_urls");
                        JsonArray coverUrls = localD.getJsonArray("cover_thumbnail_urls");
                        Tools.logWarn("QQQ", "333 originUrls="+originUrls.toString());
                        Tools.logWarn("QQQ", "333 urls="+urls.toString());
                        Tools.logWarn("QQQ", "333 coverUrls="+coverUrls.toString());
                        netD.put("cover_thumbnail_urls", coverUrls);
                        netD.put("main_origin_mv_urls", originUrls);
                        netD.put("main_mv_urls", urls);
                        Tools.logWarn("QQQ", "333 replace with local url "+netD.toString());
                        Tools.logWarn("QQQ", "333 net "+netD.toString());
                        out.add(netD);
                    }
                    q++;
                    k--;

                } else {
                    out.add(netD);
                    Tools.logWarn("QQQ", "444 addNet"+netD.toString());
                    q++;
                }
            } else {
                // 用本地的
                out.add(localD);
                Tools.logWarn("QQQ", "111 addLocal "+localD.toString());
                k--;
            }
            Tools.logWarn("QQQ", "in next k="+k+" q="+q);
        }
        Tools.logWarn("QQQ", "out k="+k+" q="+q);
        // 假如本地的还有剩（*说明*时间在远端返回的第一个之前，直接append到尾部）
        for(;k>=0;k--) {
            out.add(local.getJsonObjectAt(k));
        }
        // 假如远端的还有剩（*说明*时间在远端返回的最后一个之后，直接append到尾部）
        for(;q<nn;q++) {
            out.add(net.getJsonObjectAt(q));
        }

        return out;
    }

    @Override
    public void showFeeds(JsonArray data)
    {
        // Clearing both flags first lets refresh and the scroll loader request again.
        isRefreshing = false;
        isLoadingMore = false;
        if (type == 5) {
            // 是用户主页的
            if (userId == JoyoApp.userId) {
                // 是当前用户的主页，则需要merge数据

                // 先读取本地数据是否有，如果有则先合并数据
                JsonArray local = getPresenter().loadLocalData(userId);
                // Merging runs only when the presenter returns local rows for this user; otherwise
                // the server list is shown as it is.
                if (local.size() > 0) {
                    Tools.logWarn("ImagesFragment", "merged data.size="+data.size());
                    JsonArray allData = mergeVideoLists(local, data);
                    Tools.logWarn("ImagesFragment", "merged data.size="+allData.size());
                    adapter.setDataSource(allData);
                } else {
                    Tools.logWarn("ImagesFragment", "set data="+data.size());
                    adapter.setDataSource(data);
                }

            } else {
                Tools.logWarn("ImagesFragment", "set data="+data.size());
                adapter.setDataSource(data);
            }
        } else {
            Tools.logWarn("ImagesFragment", "set data="+data.size());
            adapter.setDataSource(data);
        }
        // The whole list is redrawn because the data source object was replaced.
        adapter.notifyDataSetChanged();
        updateEmptyState();
    }

    @Override
    public void appendFeeds(JsonArray data)
    {
        isLoadingMore = false;
        isRefreshing = false;
        // A null or empty page adds nothing, but the flags above are already cleared and the empty
        // view is still updated, so the next scroll can ask again.
        if (data != null && data.size() > 0) {
            adapter.appendData(data);
            adapter.notifyDataSetChanged();
        }
        updateEmptyState();
    }



    /**
     * Shows empty_info in place of the list when there are no rows, and the list otherwise.
     */
    void updateEmptyState() {
        if (adapter.getItemCount() > 0) {
            empty_info.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
        } else {
            empty_info.setVisibility(View.VISIBLE);
            mRecyclerView.setVisibility(View.GONE);
        }
    }
}

/*
 * Shows a three-column grid of feeds for one piece of music and fills it page by page.
 * onViewCreated reads the music id, music type and feed type from the arguments, builds the
 * adapter and asks MusicImagesPresenter for the first page through refresh. Scrolling near the end
 * asks for the next page. The presenter answers through setFeeds or appendFeeds, and both clear
 * the refreshing and loadingMore flags so the next request can go out. Bus events arrive on the
 * main thread and patch items already in the grid in place.
 */
package sg.zennetra.music;

import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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

import sg.zennetra.event.MusicItem;
import sg.zennetra.util.Tools;

/**
 * Display a list of feeds
 */
public class MusicImagesFragment
        extends MvpFragment<MusicImagesView, MusicImagesPresenter>
        implements MusicImagesView {

    /**
     * Filled by ButterKnife.bind in onViewCreated and set back to null by unbinder.unbind in
     * onDestroyView.
     */
    @BindView(R.id.list)
    RecyclerView mRecyclerView;
    @BindView(R.id.empty_img)
    ImageView mEmptyImage;

    Unbinder unbinder;
    MusicImagesAdapter adapter;
    long musicId;
    long musicType;
    /**
     * Stops a second full reload while one is pending; only setFeeds or appendFeeds clear it.
     */
    boolean refreshing;
    /**
     * Set before the next page is requested, so scroll-state changes during that load send no
     * further requests.
     */
    boolean loadingMore;
    /**
     * Taken from the "type" argument, or 100 when it is absent; the presenter reads it through
     * getFeedType to choose the feed endpoint.
     */
    int fType;
    /**
     * Updated on every scroll and read when the scroll state changes.
     */
    private int lastVisiblePosition;


    @Override
    public MusicImagesPresenter createPresenter() {
        return newPresenter();
    }

    @Override
    public int getFeedType() {
        return fType;
    }

    public MusicImagesPresenter newPresenter() {
        return new MusicImagesPresenter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Tools.logWarn("ImagesFragment", "onCreateView " + this);
        return inflater.inflate(R.layout.frag_music_images, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
        // Pairs with the register call in onViewCreated, so a fragment whose view is gone stops
        // receiving MusicItem events.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBusEvent(MusicItem e) {
        Tools.logWarn("EVT_IMAGE", "MUSIC " + this + " onBusEvent type=" + e.type + " data=" + e.data.toString());
        switch (e.type) {
            case 103: {
                // Every item whose user_id matches the user_id inside the event's profile object
                // gets following stored as 1 or 0, and is written back so its row redraws.
                for (int pos = 0; pos < adapter.getItemCount(); pos++) {
                    JsonObject feed = adapter.getItem(pos);
                    if (feed.getLongOrZero("user_id") == e.data.getJsonObject("profile").getLongOrZero("user_id")) {
                        feed.put("following", e.data.getBoolean("following") ? 1l : 0l);
                        adapter.setItem(pos, feed);
                    }
                }

                break;
            }
            case 104: {
                // Replaces the one item with the same video_id by the event payload; the range
                // check skips the update when no item matches.
                int position = adapter.indexOfId("video_id", e.data.getLongOrZero("video_id"));
                if (position >= 0 && position < adapter.getItemCount()) {
                    adapter.setItem(position, e.data);
                }
                break;
            }
            case 105: {
                for (int pos = 0; pos < adapter.getItemCount(); pos++) {
                    JsonObject feed = adapter.getItem(pos);
                    // Same update as above, but here the user id is read from the top level of the
                    // event data, not from a nested profile.
                    if (feed.getLongOrZero("user_id") == e.data.getLongOrZero("user_id")) {
                        feed.put("following", e.data.getBoolean("following") ? 1l : 0l);
                        adapter.setItem(pos, feed);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Tools.logWarn("ImagesFragment", "onViewCreated " + this);

        unbinder = ButterKnife.bind(this, view);
        musicId = getArguments().getLong("music_id", 0);
        musicType = getArguments().getLong("music_type", 0);
        fType = getArguments().getInt("type", 100);
        adapter = new MusicImagesAdapter(getActivity(), fType, musicId, musicType);

        // GridLayoutManager extends LinearLayoutManager, which is why onScrolled can cast the
        // layout manager to LinearLayoutManager.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(adapter);
        refreshing = false;
        loadingMore = false;
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loads more once the last visible index is within nine of the end: with 24 items,
                // index 15 gives 15 + 9 = 24 >= 24 and triggers a load, while index 14 does not.
                if (!loadingMore && lastVisiblePosition + 9 >= adapter.getItemCount()) {
                    loadingMore = true;
                    getPresenter().loadFeeds(musicId, musicType, false);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });

        // Registered only after the adapter exists, because every event handler reads it.
        EventBus.getDefault().register(this);

        // Passes the same id, so nothing is cleared, but the presenter still starts again from an
        // empty page cursor.
        refresh(musicId);
    }

    /**
     * A call made while a refresh is pending is ignored. A different id drops the old items before
     * the first-page request.
     */
    public void refresh(long newMusicId) {
        Tools.logWarn("ImagesFragment", "onRefresh " + newMusicId);
        if (!refreshing) {
            refreshing = true;

            if (newMusicId != musicId) {
                musicId = newMusicId;
                // Reset feeds
                adapter.setItems(new JsonArray());
                adapter.notifyDataSetChanged();
            }
            getPresenter().loadFeeds(musicId, musicType, true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setFeeds(JsonArray feeds) {
        refreshing = false;
        loadingMore = false;
        adapter.setItems(feeds);
        adapter.notifyDataSetChanged();
        // The empty image is shown only when a full replacement leaves no items; appendFeeds never
        // changes it.
        if (adapter.getItemCount() == 0)
            mEmptyImage.setVisibility(View.VISIBLE);
        else mEmptyImage.setVisibility(View.GONE);
    }

    @Override
    public void appendFeeds(JsonArray feeds) {
        refreshing = false;
        loadingMore = false;
        adapter.appendItems(feeds);
        adapter.notifyDataSetChanged();
    }
}

/*
 * Hosts a three-column grid of a tag's videos and drives paging through TagImagesPresenter.
 * onViewCreated binds the views, reads the tag name and type from the arguments, builds the
 * adapter, registers for bus events and starts the first load; onDestroyView undoes the binding
 * and the registration. The refreshing and loadingMore flags each let only one request of their
 * kind run at a time. showFeeds and appendFeeds clear both flags, and the presenter calls one of
 * them on success or on failure. Bus events update items in place when a follow state or a video
 * changes elsewhere.
 */
package sg.zennetra.tag;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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

public class TagImagesFragment extends MvpFragment<TagImagesView, TagImagesPresenter>
        implements TagImagesView {
  @BindView(R.id.list)
  RecyclerView mRecyclerView;

  @BindView(R.id.empty_img)
  ImageView mEmptyImage;

  String tagName;
  TagImagesAdapter adapter;
  int type;
  Unbinder unbinder;

  /**
   * True while a first-page load is pending; refresh ignores calls until it clears.
   */
  boolean refreshing;
  /**
   * Refreshed on every scroll from the layout manager and read when the scroll state changes.
   */
  private int lastVisiblePosition;
  /**
   * True while a next-page load is pending; the scroll listener sends no further page request
   * until it clears.
   */
  boolean loadingMore;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Tools.logWarn("TagImagesFragment", "onCreateView " + this);
    View v = inflater.inflate(R.layout.frag_tag_images, container, false);
    return v;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Releases the view bindings and the bus registration made in onViewCreated, so each new view
    // gets a fresh pair.
    unbinder.unbind();
    EventBus.getDefault().unregister(this);
  }

  /**
   * MAIN delivery makes the adapter updates below run on the UI thread.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onBusEvent(final MusicItem event) {
    Tools.logWarn("EVT_IMAGE", "Tag " + this + " onBusEvent type=" + event.type + " data=" + event.data.toString());
    switch (event.type) {
      // Follow change carrying a profile object: every item by that user, not just the first, gets
      // "following" set to 1 or 0.
      case 103:
        for (int i = 0; i < adapter.getItemCount(); i++) {
          JsonObject item = adapter.getItem(i);
          if (item.getLongOrZero("user_id") == event.data.getJsonObject("profile").getLongOrZero("user_id")) {
            item.put("following", (long) (event.data.getBoolean("following") ? 1 : 0));
            adapter.setItem(i, item);
          }

        }
        break;
      // A changed video replaces the item with the same video_id; an index outside the list leaves
      // the grid unchanged.
      case 104:
        int index = adapter.indexOfId("video_id", event.data.getLongOrZero("video_id"));
        if (index >= 0 && index < adapter.getItemCount()) {
          adapter.setItem(index, event.data);
        }
        break;
      // The same follow update as type 103, but the user_id is read directly from the event data.
      case 105:
        for (int i = 0; i < adapter.getItemCount(); i++) {
          JsonObject item = adapter.getItem(i);
          if (item.getLongOrZero("user_id") == event.data.getLongOrZero("user_id")) {
            item.put("following", (long) (event.data.getBoolean("following") ? 1 : 0));
            adapter.setItem(i, item);
          }
        }
        break;
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Tools.logWarn("TagImagesFragment", "onViewCreated " + this);
    unbinder = ButterKnife.bind(this, view);
    tagName = getArguments().getString("tag_name");
    Tools.logWarn("TagImagesFragment", "onViewCreated tagName=" + tagName);
    // Type 5 is used when the arguments give none; the presenter reads it through getType.
    type = getArguments().getInt("type", 5);
    adapter = new TagImagesAdapter(getActivity(), type, tagName);
    // GridLayoutManager extends LinearLayoutManager, so the cast in onScrolled holds.
    mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3, GridLayoutManager.VERTICAL, false));
    mRecyclerView.setAdapter(adapter);
    refreshing = false;
    loadingMore = false;
    mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
        // Load the next page once the last visible item is within 9 of the end.
        if(!loadingMore && lastVisiblePosition + 9 >= adapter.getItemCount()) {
          // With 24 items loaded, a last visible position of 15 or more triggers this. loadingMore
          // is cleared when feeds arrive or the request fails, so one page request runs at a time.
          getPresenter().loadFeeds(tagName, false);
          loadingMore = true;
        }
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        final LinearLayoutManager layoutManager1 = (LinearLayoutManager) recyclerView.getLayoutManager();
        // This returns -1 when no item is visible, so with 8 or fewer items -1 + 9 >= count still
        // triggers a page load.
        lastVisiblePosition = layoutManager1.findLastVisibleItemPosition();
      }
    });
    // Registered after the adapter exists, because every bus handler reads the adapter.
    EventBus.getDefault().register(this);
    // this.tagName already equals the argument here, so refresh keeps the empty list and only
    // loads the first page.
    refresh(tagName);
  }

  @NonNull
  @Override
  public TagImagesPresenter createPresenter() {
    // Mosby calls createPresenter to get the presenter it attaches to this view.
    return newPresenter();
  }

  @Override
  public int getType() {
    // Read by the presenter to choose popular feeds (102) or recent feeds.
    return type;
  }


  @NonNull
  public TagImagesPresenter newPresenter() {
    return new TagImagesPresenter();
  }

  public void refresh(String tagName) {
    Tools.logWarn("TagImagesFragment", "onRefresh " + tagName);
    // refreshing is cleared when feeds arrive or the request fails, so further calls are ignored
    // until then.
    if (!refreshing) {
      refreshing = true;
      // A new non-empty tag clears the grid at once, so the old tag's items do not show while the
      // load runs; an empty or unchanged name keeps the current items.
      if(!TextUtils.isEmpty(tagName) && !TextUtils.equals(tagName, this.tagName)) {
        this.tagName = tagName;
        adapter.setItems(new JsonArray());
        adapter.notifyDataSetChanged();
      }
      // Passing true makes the presenter reset its cursor and deliver the result through
      // showFeeds.
      getPresenter().loadFeeds(this.tagName, true);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void showFeeds(JsonArray feeds) {
    refreshing = false;
    loadingMore = false;
    adapter.setItems(feeds);
    adapter.notifyDataSetChanged();
    // The empty-state image is updated only on a full page replace; appendFeeds leaves it as is.
    if (adapter.getItemCount() == 0) {
      mEmptyImage.setVisibility(View.VISIBLE);
    } else {
      mEmptyImage.setVisibility(View.GONE);
    }

  }

  @Override
  public void appendFeeds(JsonArray feeds) {
    refreshing = false;
    loadingMore = false;
    // On a failed request the presenter calls this with an empty array, so the items stay as they
    // are while both flags clear.
    adapter.addItems(feeds);
    adapter.notifyDataSetChanged();
  }
}

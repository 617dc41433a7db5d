/*
 * A RecyclerView adapter over a JSON array of video items, where every row is a full-screen
 * VideoBoxView. The feed type and tag string from the constructor are applied to every row. An
 * optional VideoMarker set through setNetPauseListener is passed to each bound row. setData and
 * resetData replace the list, and appendData merges items while skipping any whose video_id is
 * already present. setItem and removeItem route to replaceAt and removeAt.
 */
package sg.zennetra.feed;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.AppConstants;
import sg.zennetra.adapter.JsonArrayRecyclerViewAdapter;
import sg.zennetra.util.Tools;
import sg.zennetra.video.VideoBoxView;
import sg.zennetra.video.VideoMarker;

public class FeedsAdapter extends JsonArrayRecyclerViewAdapter {

	private Context context;
	/**
	 * Feed type passed to every VideoBoxView through setType; it is separate from the viewType
	 * argument of onCreateViewHolder, which is not read.
	 */
	int viewType;
	String tagValue;
	  /**
	   * When null, bound rows are given no net-pause listener.
	   */
	  VideoMarker netPauseListener;

	@Override
	public JsonArrayRecyclerViewAdapter setItem(int position, JsonObject item) {
		return replaceAt(position, item);
	}

	@Override
	public JsonArrayRecyclerViewAdapter removeItem(int position) {
		return removeAt(position);
	}

	public void setNetPauseListener(VideoMarker netPauseListener) {
		this.netPauseListener = netPauseListener;
	}

	public FeedsAdapter(Context c, int feedType, String strTag) {
		this.context = c;
		this.viewType = feedType;
		this.tagValue = strTag;
	}

	public void setData(JsonArray data) {
		Tools.logWarn("FeedsAdapter", this + " setData " + data.size());
		clear();
		addAll(data);
		Tools.logWarn("FeedsAdapter", this + " data set size="+getItemCount());
	}

	public void resetData(JsonArray data) {
		Tools.logWarn("FeedsAdapter", this + " setData " + data.size());
		clear();
		addAll(data);
		Tools.logWarn("FeedsAdapter", this + " data set size="+getItemCount());
	}

	/**
	 * On an empty list all of data is added unchecked, so duplicates inside data itself are kept.
	 * Otherwise an item is added only if indexOfItem finds no equal video_id. Example: ids 5,7
	 * plus incoming 7,9 give 5,7,9. No change notification is sent here.
	 */
	public void appendData(JsonArray data) {
		if (items.size() == 0) {
			addAll(data);
		}
		else {
			for (int i = 0; i < data.size(); i++) {
				JsonObject pair = data.getJsonObjectAt(i);
				if (indexOfItem(pair) == -1) {
					items.add(pair);
				}
			}
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		VideoBoxView view = new VideoBoxView(context);
		view.setType(this.viewType);
		// Every row is sized to the whole screen from AppConstants, so the list shows one video
		// per screen.
		view.setLayoutParams(new LinearLayout.LayoutParams(
				AppConstants.getScreenWidth(context), AppConstants.getScreenHeight(context)));
		return new VideoViewHolder(view);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Tools.logWarn("FeedsAdapter", this + " onBindViewHolder type=" + viewType + " " + position);
		JsonObject pair = getItem(position);
		if (pair!=null){
			VideoBoxView video = (VideoBoxView) ((VideoViewHolder) holder).itemView;
			// The plain tag holds the adapter position and the view_tag_tag slot holds this
			// adapter's tag string, so code holding only the view can read both.
			video.setTag(position);
			video.setTag(R.id.view_tag_tag, tagValue);
			video.setData(pair);
			if (netPauseListener!=null){
				video.setOnNetPauseListener(netPauseListener);
			}
		}
	}

	@Override
	public int indexOfItem(JsonObject video) {
		// Linear scan that compares the long values getLongOrZero reads for video_id and returns
		// the first matching index, or -1.
		int index = -1;
		for (int i = 0; i < items.size(); i++) {
			if (video.getLongOrZero("video_id") == items.getJsonObjectAt(i).getLongOrZero("video_id")) {
				index = i;
				break;
			}
		}

		return index;
	}

	class VideoViewHolder extends RecyclerView.ViewHolder {
		public VideoViewHolder(View itemView) {
			super(itemView);
		}
	}

	public FeedsAdapter replaceAt(int position, JsonObject item) {
		Tools.logWarn("EVT", "set old=" + items.getJsonObjectAt(position).toString());
		// Replaces in place and sends no change notification.
		items.set(position, item);
		Tools.logWarn("EVT", "new=" + items.getJsonObjectAt(position).toString());
		return this;
	}

	public FeedsAdapter removeAt(int position) {
		Tools.logWarn("EVT", "remove " + position);
		items.remove(position);
		// Removing the first row triggers a full refresh, and a later row an animated single-item
		// removal at that position.
		if (position == 0) {
			notifyDataSetChanged();
		}
		else if (position > 0){
			notifyItemRemoved(position);
		}
		return this;
	}
}

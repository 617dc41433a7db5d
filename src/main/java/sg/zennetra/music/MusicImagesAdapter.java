/*
 * Feeds a RecyclerView grid from a JsonArray of video items tied to one track. Each cell shows a
 * cover sized from the grid width and the uploader's avatar. In a list of type 100 the first three
 * cells get rank badges, and every bind reports an impression. Taps open the uploader's profile,
 * or store the whole list in preferences under a per-track key and open a video feed at the tapped
 * position.
 */
package sg.zennetra.music;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.AppConstants;
import sg.zennetra.JoyoApp;
import sg.zennetra.adapter.JsonArrayRecyclerViewAdapter;
import sg.zennetra.profile.ProfileActivity;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;
import sg.zennetra.video.VideoFeedsActivity;
import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoTextView;

public class MusicImagesAdapter extends JsonArrayRecyclerViewAdapter {
	private Context context;

	private static final int imageWidth = AppConstants.getGridItemWidth();
	/**
	 * Height keeps a 246:323 ratio with integer truncation; for example, a width of 360 gives
	 * 360*323/246 = 472.
	 */
	private static final int imageHeight = imageWidth * 323 / 246;

	/**
	 * List kind passed in by the caller. 100 enables rank badges; the value is also sent to
	 * VideoFeedsActivity and mapped to a source tag for reports.
	 */
	int type;

	long musicId;
	long musicType;

	/**
	 * 音乐视频页面用户图片Adapter
     */
	public MusicImagesAdapter(Context context, int type, long musicId, long musicType) {
		this.context = context;
		items = new JsonArray();
		this.type = type;
		this.musicId = musicId;
		this.musicType = musicType;
	}

	/**
	 * Takes the given array as it is; appendItems then adds into that same array.
	 */
	public void setItems(JsonArray jsonItems) {
		items = jsonItems;
	}

	public void appendItems(JsonArray jsonItems) {
		items.addAll(jsonItems);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_music_image, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		Tools.logWarn("MusicImagesAdapter", "onBindViewHolder " + holder + " " + position);
		final ItemHolder itemHolder = (ItemHolder) holder;
		// New params on each bind give every cell the same fixed size, whatever the layout set.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(imageWidth, imageHeight);
		itemHolder.image.setLayoutParams(layoutParams);

		final JsonObject image = items.getJsonObjectAt(position);
		itemHolder.image.setImageURI(Uri.parse(Tools.getFirstUrl(image.getJsonArray("cover_thumbnail_urls"))));
		itemHolder.userImage.setImageURI(Uri.parse(Tools.getFirstUrl(image.getJsonArray("headurls"))));

		// The badge is hidden otherwise because holders are reused, and a badge from a top row
		// would show on a lower one.
		if (position < 3 && type == 100) {
			//The top three popular items show a rank badge
			itemHolder.no.setVisibility(View.VISIBLE);
			switch (position) {
				case 0:
					itemHolder.no.setImageResource(R.drawable.tag_one);
					break;
				case 1:
					itemHolder.no.setImageResource(R.drawable.tag_two);
					break;
				case 2:
					itemHolder.no.setImageResource(R.drawable.tag_three);
					break;
			}
		} else {
			itemHolder.no.setVisibility(View.GONE);
		}
		// Reported on every bind, so scrolling a cell back into view reports it again.
		EventReporter.getInstance().reportMusicShowVideo(image.getLongOrZero("video_id"), image.getLongOrZero("user_id"), position, getTagText(image));
	}

	/**
	 * 获取标签（第一个标签前无"#"）
     */
	public String getTagText(JsonObject image) {
		// Joins each tag's "tag" value with "#" between them; for example, tags a, b and c give
		// "a#b#c". A missing or empty array gives "", and an entry without "tag" adds an empty
		// string.
		StringBuffer tagBuff = new StringBuffer();
		JsonArray tags = image.getJsonArray("tags");
		if (tags != null && tags.size() > 0) {
			final int length = tags.size();
			for (int i=0;i<length;i++) {
				if (i == 0) {
					tagBuff.append(((JsonObject) tags.get(i)).getStringOrEmpty("tag"));
				} else {
					tagBuff.append("#").append(((JsonObject) tags.get(i)).getStringOrEmpty("tag"));
				}
			}
		}
		return tagBuff.toString();
	}

	/**
	 * 用户图片回收监听
	 */
	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		Tools.logWarn("MusicImagesAdapter", "onViewRecycled() called with: holder = [" + holder + "]");
	}

	@Override
	public int getItemCount() {
		// Returns 0 when items is null, for example after setItems(null).
		return items != null ? items.size() : 0;
	}

	/**
	 * An inner class, so its click handlers read the adapter's items, context, type and musicId.
	 */
	class ItemHolder extends RecyclerView.ViewHolder {
		@BindView(R.id.image)
		JoyoDraweeView image;
		@BindView(R.id.user_image)
		JoyoDraweeView userImage;
		@BindView(R.id.no)
		ImageView no;
		@BindView(R.id.info_icon)
		ImageView infoImage;
		@BindView(R.id.info_text)
		JoyoTextView infoText;

		public ItemHolder(View view) {
			super(view);
			ButterKnife.bind(this, view);
		}

		@OnClick(R.id.user_image)
		void toProfile() {
			// getAdapterPosition is -1 while the holder has no bound position, and the range check
			// also skips a position beyond the current list.
			int position = getAdapterPosition();
			if (position < 0 || position >= getItemCount()) {
				return;
			}
			new JsonObject().put("music_id", musicId);
			final JsonObject item = items.getJsonObjectAt(position);
			EventReporter.getInstance().reportMusicClickAvatar(AppConstants.getSourceTag(type), item.getLongOrZero("video_id"), item.getLongOrZero("user_id"), position, getTagText(item), musicId);
			Intent intent = new Intent(context, ProfileActivity.class);
			// Sends the uploader's id, "action" true and the "from" source to ProfileActivity.
			intent.putExtra("user_id", item.getLongOrZero("user_id"));
			intent.putExtra("action", true);
			//上报用户profile页的内容来源(音乐视频mediakit --music_image)
			intent.putExtra("from", "music_image");
			context.startActivity(intent);
		}

		@OnClick(R.id.image)
		void toVideos() {
			int position = getAdapterPosition();
			if (position < 0 || position >= getItemCount()) {
				return;
			}
			new JsonObject().put("music_id", musicId);
			final JsonObject item = items.getJsonObjectAt(position);

			EventReporter.getInstance().reportMusicPlayVideo(AppConstants.getSourceTag(type), item.getLongOrZero("video_id"), item.getLongOrZero("user_id"), position, getTagText(item), musicId);
			Intent intent = new Intent(context, VideoFeedsActivity.class);
			intent.putExtra("type", type);
			intent.putExtra("music_id", musicId);
			intent.putExtra("music_type", musicType);

			// One key per track; for example, musicId 12 and type 4 give "video_music_list_12_4".
			// The whole list is stored there and the tapped position is passed, so the feed can
			// start at that item.
			String dataKey = String.format("video_music_list_%d_%d", musicId, musicType);
			JoyoApp.getPreferences().putJsonArray(dataKey, items);
			intent.putExtra("data_key", dataKey);
			intent.putExtra("position", position);
			context.startActivity(intent);
		}
	}

}

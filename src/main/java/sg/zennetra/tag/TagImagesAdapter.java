/*
 * Shows a tag's videos as RecyclerView grid cells, each with a cover thumbnail and the poster's
 * avatar, sized from the shared grid width, with rank badges when the type is 102. The items are a
 * JsonArray of feed objects that setItems replaces and addItems extends, and every bind reports an
 * impression. The inner ItemHolder handles taps. A cover tap caches the whole list in the app
 * preferences and opens VideoFeedsActivity at that position; an avatar tap opens ProfileActivity
 * for the poster. Both taps first report an event with the item's video, user and music ids.
 */
package sg.zennetra.tag;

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
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;
import sg.zennetra.profile.ProfileActivity;
import sg.zennetra.video.VideoFeedsActivity;
import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoTextView;

public class TagImagesAdapter extends JsonArrayRecyclerViewAdapter {
    /**
     * Each cell is one grid column wide, and imageHeight is derived from this width.
     */
    private static final int imageWidth = AppConstants.getGridItemWidth();
    // Cover images use a fixed 246:323 aspect ratio.
    private static final int imageHeight = imageWidth * 323 / 246;
    private Context context;
    /**
     * Feed type: 102 turns on rank badges in onBindViewHolder, and the type is also sent in click
     * reports and to VideoFeedsActivity.
     */
    int type;
    /**
     * Tag name used in event reports and in the cache key for the feed screen.
     */
    String tagName;

    public TagImagesAdapter(Context context, int type, String tagName) {
        this.context = context;
        // Starts empty so that getItemCount and addItems work before the first page arrives.
        this.items = new JsonArray();
        this.type = type;
        this.tagName = tagName;
    }

    // The first item may be a demo entry flagged with "demo".
    public boolean hasDemo()
    {
        // Returns false when the list is null or empty, or when no object can be read at index 0.
        boolean hasDemo = false;
        if(items != null && items.size() != 0) {
            JsonObject jsonObject = items.getJsonObjectAt(0);
            if (jsonObject != null) {
                hasDemo = jsonObject.getBoolean("demo");
            }
        }
        return hasDemo;
    }

    public void setItems(JsonArray items) {
        // Stores the given array itself; the fragment calls notifyDataSetChanged afterwards.
        this.items = items;
    }

    public void addItems(JsonArray items) {
        // Appends in place, so a later page follows the items already shown.
        this.items.addAll(items);
    }

    @Override
    @SuppressWarnings("WrongConstant")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(context).inflate(R.layout.item_music_image, parent, false);
        return new ItemHolder(v);
    }

    @SuppressWarnings("WrongConstant")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        Tools.logWarn("TagImagesAdapter", "onBindViewHolder " + holder + " " + position );
        ItemHolder itemHolder = (ItemHolder) holder;
        int width = imageWidth;
        int height = imageHeight;
        // The size is set again on every bind, so each recycled cell gets the fixed cover size.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        itemHolder.image.setLayoutParams(layoutParams);

        JsonObject item = items.getJsonObjectAt(position);
        // Each image view shows the first URL from the item's cover list or avatar list.
        itemHolder.image.setImageURI(Uri.parse(Tools.getFirstUrl(item.getJsonArray("cover_thumbnail_urls"))));
        itemHolder.userImage.setImageURI(Uri.parse(Tools.getFirstUrl(item.getJsonArray("headurls"))));

        // Type 102 shows rank badges on the top items, shifted by one when a demo item leads.
        if (type == 102) {
            // Without a demo item, positions 0, 1 and 2 get badges one, two and three. With a demo
            // item, position 0 gets the demo badge and positions 1 to 3 get one to three.
            if(!hasDemo())
            {
                if (position < 3) {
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
                    // Holders are recycled, so the badge must be hidden explicitly; a holder that
                    // showed "one" at position 0 would otherwise keep it when rebound at position
                    // 10.
                    itemHolder.no.setVisibility(View.GONE);
                }
            }
            else
            {
                if (position < 4) {
                    itemHolder.no.setVisibility(View.VISIBLE);
                    switch (position) {
                        case 0:
                            itemHolder.no.setImageResource(R.drawable.tag_demo);
                            break;
                        case 1:
                            itemHolder.no.setImageResource(R.drawable.tag_one);
                            break;
                        case 2:
                            itemHolder.no.setImageResource(R.drawable.tag_two);
                            break;
                        case 3:
                            itemHolder.no.setImageResource(R.drawable.tag_three);
                            break;
                    }
                } else {
                    itemHolder.no.setVisibility(View.GONE);
                }
            }
        }
        // Every bind reports an impression, so scrolling back over a cell reports it again.
        EventReporter.getInstance().reportTagShowVideo(item.getLongOrZero("video_id"), item.getLongOrZero("user_id"), position, tagName);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Only logs; the holder holds nothing that needs releasing here.
        Tools.logWarn("TagImagesAdapter", "onViewRecycled() called with: " + "holder = [" + holder + "]");
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * A non-static inner class, so click handlers can read the adapter's items, type, tagName and
     * context.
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

        public ItemHolder(View v) {
            super(v);
            ButterKnife.bind(this, v);
        }

        @OnClick(R.id.image)
        void toVideos() {
            // getAdapterPosition returns -1 while the holder has no valid position, such as during
            // removal; the range check ignores those taps.
            int position = getAdapterPosition();
            if (position >= 0 && position < getItemCount()) {
                JsonObject item = items.getJsonObjectAt(position);
                long musicId = getMusicId(item);
                EventReporter.getInstance().reportTagPlayVideo(AppConstants.getSourceTag(type), item.getLongOrZero("video_id"),
                        item.getLongOrZero("user_id"), position, TagImagesAdapter.this.tagName, musicId);

                Intent intent = new Intent(context, VideoFeedsActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("tag_name", TagImagesAdapter.this.tagName);
                // The feed list is handed over through the app-wide cache under this key.
                String key = String.format("video_tag_list_%s", tagName);
                // The current list is stored under a per-tag key, so the feed screen can read the
                // same items and start at this position. A later tap on the same tag overwrites
                // it.
                JoyoApp.getPreferences().putJsonArray(key, items);
                intent.putExtra("data_key", key);
                intent.putExtra("position", position);
                context.startActivity(intent);
            }
        }

        long getMusicId(JsonObject item) {
            // Stays -1 when the item has no "music" object or that object has no "id".
            long musicId = -1;
            JsonObject jsonObject = item.getJsonObject("music");
            if(jsonObject != null && jsonObject.containsKey("id"))
                musicId = jsonObject.getLongOrZero("id");
            return musicId;
        }

        @OnClick({R.id.user_image})
        void toProfile() {
            int position = getAdapterPosition();
            if (position >= 0 && position < getItemCount()) {
                JsonObject item = items.getJsonObjectAt(position);
                long musicId = getMusicId(item);
                EventReporter.getInstance().reportTagClickAvatar(AppConstants.getSourceTag(type), item.getLongOrZero("video_id"), item.getLongOrZero("user_id"), position, tagName, musicId);

                Intent intent = new Intent(context, ProfileActivity.class);
                // The poster's id is passed as a long; it is 0 when the item has no "user_id".
                intent.putExtra("user_id", item.getLongOrZero("user_id"));
                intent.putExtra("action", true);
                intent.putExtra("from", "tag_image");
                context.startActivity(intent);
            }
        }
    }
}

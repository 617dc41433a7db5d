/*
 * Shows a list of comment JSON objects in a RecyclerView, one ItemHolder per comment, filling
 * name, text, relative time and avatar from fixed keys. A tap maps the row's current adapter
 * position back into the same comments array. The avatar or name opens the author's
 * ProfileActivity and then notifies the optional DataChangeListener, while the text or row posts a
 * VideoItem on the default EventBus. The context must be an Activity, since binding casts it to
 * one.
 */
package sg.zennetra.comment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.event.VideoItem;
import sg.zennetra.profile.ProfileActivity;
import sg.zennetra.util.Tools;
import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoTextView;

public class CommentsAdapter extends RecyclerView.Adapter {
    private Context context;
    private JsonArray comments;
    long videoId;

    CommentPopWindow.DataChangeListener listener;

    public void setListener(CommentPopWindow.DataChangeListener listener) {
        this.listener = listener;
    }

    public CommentsAdapter(Context context, long videoId) {
        this.context = context;
        comments = new JsonArray();
        this.videoId = videoId;
    }

    /**
     * Appends without calling any notify method, so the new rows appear only after the adapter is
     * notified.
     */
    public void addComments(JsonArray news) {
        comments.addAll(news);
    }

    /**
     * index must lie between 0 and the current size; notifyItemInserted animates just that one row
     * in.
     */
    public void insertComment(int index, JsonObject comment) {
        comments.add(index, comment);
        notifyItemInserted(index);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Tools.logWarn("CommentsAdapter", "onBindViewHolder " + holder + " " + position);
        ItemHolder itemHolder = (ItemHolder) holder;
        JsonObject data = comments.getJsonObjectAt(position);
        itemHolder.name.setText(data.getStringOrEmpty("author_name"));
        // at_user_info is passed to Tools.setCommentText together with the content.
        Tools.setCommentText(itemHolder.text, data.getStringOrEmpty("content"), data.getJsonObject("at_user_info"), (Activity) context);
        itemHolder.time.setText(Tools.formatTimeAgo(data.getLongOrZero("timestamp")));
        // Only the first entry of headurls supplies the avatar; without the key the image is not
        // set here.
        if (data.containsKey("headurls")) {
            itemHolder.image.setImageURI(Uri.parse(data.getJsonArray("headurls").getJsonObjectAt(0).getStringOrEmpty("url")));
        } else {
            Log.e("CommentsAdapter", "onBindViewHolder: cant find icon of user " + data);
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    /**
     * Inner rather than static, so the click handlers can read the adapter's comments, context and
     * listener.
     */
    class ItemHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.comment_icon)
        JoyoDraweeView image;
        @BindView(R.id.comment_name)
        JoyoTextView name;
        @BindView(R.id.comment_text)
        JoyoTextView text;
        @BindView(R.id.time)
        JoyoTextView time;

        public ItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);
        }

        @OnClick({R.id.comment_icon, R.id.comment_name})
        void toUser() {
            // getAdapterPosition reflects pending inserts, so it still indexes the right comment
            // after insertComment shifts rows.
            int position = getAdapterPosition();
            JsonObject data = comments.getJsonObjectAt(position);
            Intent intent = new Intent(context, ProfileActivity.class);
            // author_id falls back to 0 when absent.
            intent.putExtra("user_id", data.getLongOrZero("author_id"));
            intent.putExtra("action", true);
            intent.putExtra("from", "comment");
            context.startActivity(intent);
            if (listener != null) {
                listener.onDataChanged();
            }
        }

        @OnClick({R.id.comment_text, R.id.item_container})
        void selectOnComment() {
            Tools.logWarn("CommentsAdapter", "selectOnComment() called");
            int position = getAdapterPosition();
            JsonObject data = comments.getJsonObjectAt(position);
            // The comment object travels in the event with the fixed code 400.
            VideoItem videoItem = new VideoItem(400, data);
            org.greenrobot.eventbus.EventBus.getDefault().post(videoItem);
        }
    }
}

/*
 * Supplies rows of video JSON objects to a RecyclerView. ItemHolder draws each row as a fixed-size
 * thumbnail with either an upload overlay or a count bar. The adapter also listens to
 * VideoUploader tasks: onTaskAdded puts a new local row at the top, and the state and progress
 * callbacks go through updateState. updateState finds the row by task_id, writes upload_state and
 * upload_progress into it and redraws that row. ItemHolder reads the adapter's context, type,
 * userId and item list; bind chooses local or remote display from the row's upload_state, and a
 * tap on a finished row saves the remote rows to preferences and opens VideoFeedsActivity.
 */
package sg.zennetra.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import java.util.ListIterator;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.AppConstants;
import sg.zennetra.JoyoApp;
import sg.zennetra.adapter.JsonArrayRecyclerViewAdapter;
import sg.zennetra.api.VideoUploader;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.Tools;
import sg.zennetra.video.VideoFeedsActivity;
import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoTextView;

public class ImagesAdapter extends JsonArrayRecyclerViewAdapter implements VideoUploader.TaskListener
{
    /**
     * Both sizes are computed once when the class loads. The height keeps the 246:323 ratio using
     * integer division after the multiply, e.g. a width of 360 gives 360 * 323 / 246 = 472.
     */
    private static final int imageWidth = AppConstants.getGridItemWidth();
    // width:height=246:323
    private static final int imageHeight = imageWidth * 323 / 246;

    private Context context;
    /**
     * Feed kind; the code treats 5 as the feed of posted videos, the only type for which
     * updateState applies changes and showCounts fills in a value.
     */
    int type;
    /**
     * Owner of the shown feed, compared with JoyoApp.userId to choose view or like counts and
     * passed on to the video screen and event reports.
     */
    long userId;

    public ImagesAdapter(Context ctx, int type, long userId)
    {
        this.context = ctx;
        // Starts with an empty list so getItemCount is 0 before any data arrives.
        this.items = new JsonArray();
        this.type = type;
        this.userId = userId;
    }

    public void setUserId(long newUserId) { this.userId = newUserId; }

    /**
     * Replaces the list reference without notifying; ImagesFragment calls notifyDataSetChanged
     * after each call.
     */
    public void setDataSource(JsonArray data)
    {
        items = data;
    }

    /**
     * Adds at the end without notifying, so the caller must call notifyDataSetChanged.
     */
    public void appendData(JsonArray data)
    {
        items.addAll(data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_profile, parent, false);
        ImagesAdapter.ItemHolder holder = new ImagesAdapter.ItemHolder(itemView);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        Tools.logWarn("ImagesAdapter", "onBindViewHolder "+holder+" "+position);
        ImagesAdapter.ItemHolder itemHolder = (ImagesAdapter.ItemHolder) holder;
        // A null row makes bind log and return, leaving the holder's views as they were.
        itemHolder.bind(items.getJsonObjectAt(position));
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    @Override
    public void onTaskAdded(VideoUploader.Task task)
    {
        // A null conversion adds nothing; otherwise the row goes to index 0 and the whole list is
        // redrawn, since every existing row's index grows by one.
        JsonObject j = Tools.uploadTaskToJson(task);
        Tools.logWarn("ImagesAdapter", "onNewTaskAdded() called with: j = [" + j + "]");
        if (j != null) {
            items.add(0, j);
            notifyDataSetChanged();
        }
    }

    /**
     * Looks the row up by a linear scan comparing task_id with the task's id, so updates for tasks
     * with no row are logged and dropped. The index i found by the scan is the one
     * notifyItemChanged redraws. Feeds of any type other than 5 ignore every update.
     */
    private void updateState(VideoUploader.Task task, JsonObject uploadedResult)
    {
        // 5: feed of posted videos
        if (type == 5) {
            int i = 0;
            JsonObject data = null;
            for (; i < items.size(); i++) {
                JsonObject d = (JsonObject) items.get(i);
                if (TextUtils.equals(d.getStringOrEmpty("task_id"), task.getTaskId())) {
                    data = d;
                    break;
                }
            }
            if (data == null) {
                Log.e("ImagesAdapter", "updateState: cant find task in mDataSource task=" + task);
                return;
            }
            // The state name is written before branching, so bind sees it on the next redraw; for
            // states other than the three handled below no redraw is requested.
            data.put("upload_state", task.getState().name());
            Tools.logWarn("ImagesAdapter", "updateState() called with: state = [" + task.getState() + "], i = [" + i + "] mDataSource.size=" + items.size());
            if (task.getState() == VideoUploader.State.SUCCESS) {
                // uploadedResult receives the old row's cover_thumbnail_urls before that row is
                // replaced by a new object from Tools.uploadTaskToJson(task).
                uploadedResult.put("cover_thumbnail_urls", data.getJsonArray("cover_thumbnail_urls"));
                items.set(i, Tools.uploadTaskToJson(task));
                notifyItemChanged(i);
            } else if (task.getState() == VideoUploader.State.FAILED) {
                notifyItemChanged(i);
            } else if (task.getState() == VideoUploader.State.UPLOADING || task.getState() == VideoUploader.State.EXPORTING) {
                // Stored as a long because bind reads it with getLongOrZero and adds a percent
                // sign, e.g. 42 is shown as 42%.
                data.put("upload_progress", (long)task.getProgress());
                notifyItemChanged(i);
            }
        } else {
            Log.e("ImagesAdapter", "updateState: mType is not FEED_TYPE_POST");
        }
    }

    /**
     * All three task callbacks go through updateState; only this one passes a result object, the
     * other two pass null.
     */
    @Override
    public void onTaskUploaded(VideoUploader.Task task, JsonObject videoResult)
    {
        updateState(task, videoResult);
    }

    @Override
    public void onTaskStateChanged(VideoUploader.Task task)
    {
        updateState(task, null);
    }

    @Override
    public void onTaskProgress(VideoUploader.Task task)
    {
        updateState(task, null);
    }


    /**
     * Non-static inner class, so it reads the adapter's context, type, userId and items directly;
     * data holds the row last given to bind and is what a tap acts on.
     */
    class ItemHolder extends RecyclerView.ViewHolder {

        JsonObject data;

        @BindView(R.id.image) JoyoDraweeView image;
        @BindView(R.id.progress) ProgressBar progress;
        @BindView(R.id.info) LinearLayout infoBox;
        @BindView(R.id.info_icon) ImageView infoImage;
        @BindView(R.id.info_text) JoyoTextView infoText;

        @BindView(R.id.upload_layer) View uploadLayer;
        @BindView(R.id.result_icon) ImageView resultImg;
        @BindView(R.id.result_txt) TextView resultText;
        @BindView(R.id.percent) TextView percentText;

        /**
         * Rows with a non-empty upload_state are local uploads. FAILED retries the task by its
         * task_id, and any state other than SUCCESS ignores the tap. Only SUCCESS or an empty
         * state goes on to open the player.
         */
        @OnClick(R.id.image) void clickVideo() {
            if (data == null) {
                Log.e("ImagesAdapter", "toVideos: data is null");
                return;
            }

            Tools.logWarn("ImagesAdapter", "clickVideo: select " + data);

            // 点击上传中，上传失败的item要特殊处理
            String uploadState = data.getStringOrEmpty("upload_state");
            if (!TextUtils.isEmpty(uploadState)) {
                if (VideoUploader.State.FAILED.name().equals(uploadState)) {
                    // 上传失败，重新上传
                    VideoUploader.getInstance().retryTask(data.getStringOrEmpty("task_id"));
                    return;
                }

                if (!VideoUploader.State.SUCCESS.name().equals(uploadState)) {
                    // 正在上传的视频 先不让播放
                    return;
                }
            }

            // Position in the full list, which still includes the local rows excluded below.
            int position = getAdapterPosition();

            Intent i = new Intent(context, VideoFeedsActivity.class);
            i.putExtra("type", type);
            i.putExtra("user_id", userId);

            JsonArray remoteData = new JsonArray();
            // Null rows and rows without a video_id, which are local uploads, are left out so the
            // player gets only remote videos.
            ListIterator it = items.listIterator();
            while (it.hasNext()) {
                JsonObject item = (JsonObject) it.next();
                if (item == null) {
                    continue;
                }

                // 排除本地待上传的item
                if (item.getLongOrZero("video_id") == 0) {
                    continue;
                }
                remoteData.add(item);
            }

            // Subtracts the number of excluded rows from the tapped position, e.g. 5 rows with 2
            // excluded and a tap at position 4 gives 4 - (5 - 3) = 2.
            position -= (items.size() - remoteData.size());
            Log.d("ImagesAdapter", "toVideos() new position =" + position);

            // The remote list is stored in preferences under a key built from owner and feed type,
            // e.g. user 42 and type 5 give video_user_list_42_5; the intent carries only the key
            // and the adjusted position.
            String key = String.format("video_user_list_%d_%d", userId, type);
            JoyoApp.getPreferences().putJsonArray(key, remoteData);
            i.putExtra("data_key", key);
            i.putExtra("position", position);

            context.startActivity(i);

            //report
            EventReporter.getInstance().reportProfilePlayVideo(userId,
                    data.getLongOrZero("video_id"),
                    data.getLongOrZero("user_id"), position);
        }

        /**
         * ButterKnife.bind must run first because it fills the fields used here. Every holder gets
         * the same image and overlay size from the static grid dimensions. The info bar spans that
         * width at the bottom, with the image_info_height dimension as its height.
         */
        public ItemHolder(View itemView) {
            super(itemView);
            ButterKnife.bind(this, itemView);

            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
                    imageWidth, imageHeight);
            image.setLayoutParams(fl);
            uploadLayer.setLayoutParams(fl);

            int infoBarHeight = (int)itemView.getContext().getResources().getDimension(R.dimen.image_info_height);
            fl = new FrameLayout.LayoutParams(imageWidth, infoBarHeight);
            fl.gravity = Gravity.BOTTOM;
            infoBox.setLayoutParams(fl);
        }

        void bind(JsonObject d) {
            if (d == null) {
                Log.w("ImagesAdapter", "setData: d is null");
                return;
            }

            // Kept so clickVideo and the delayed success callback act on the row bound last.
            data = d;
            String uploadState = data.getStringOrEmpty("upload_state");

            //1、先判断是否是本地数据
            if (!TextUtils.isEmpty(uploadState)) {
                Tools.logWarn("ImagesAdapter", "setData() called with: d = [" + d.getStringOrEmpty("upload_state") + "]");

                // A non-empty upload_state marks a local row, whose thumbnail comes from
                // local_thumbnail and whose overlay reflects that state.
                String url = data.getStringOrEmpty("local_thumbnail");
                image.setImageURI(Uri.parse(url));
                //2、状态:

                //判断是否是上传中即:
                if (VideoUploader.State.UPLOADING.name().equals(uploadState) || VideoUploader.State.EXPORTING.name().equals(uploadState) || VideoUploader.State.IDLE.name().equals(uploadState)) {
                    // IDLE, EXPORTING and UPLOADING share the in-progress look: a white-tinted
                    // spinner and percent text over the thumbnail, with the count bar hidden.
                    progress.getIndeterminateDrawable().setColorFilter(0xffffffff,
                            PorterDuff.Mode.MULTIPLY);
                    progress.setVisibility(View.VISIBLE);
                    resultImg.setVisibility(View.INVISIBLE);
                    percentText.setVisibility(View.VISIBLE);
                    resultText.setText(R.string.KS_UPLOADING);
                    uploadLayer.setVisibility(View.VISIBLE);
                    infoImage.setVisibility(View.INVISIBLE);
                    infoText.setVisibility(View.INVISIBLE);

                    // Without this key the percent text is cleared, so a recycled view shows no
                    // stale value.
                    if (data.containsKey("upload_progress")) {
                        long progressValue = data.getLongOrZero("upload_progress");
                        percentText.setText(progressValue + "%");
                    } else {
                        percentText.setText("");
                    }
                    //判断失败
                } else if (VideoUploader.State.FAILED.name().equals(uploadState)) {
                    // FAILED shows the refresh icon and re-upload text; a tap then retries the
                    // task through clickVideo.
                    progress.setVisibility(View.INVISIBLE);
                    resultImg.setVisibility(View.VISIBLE);
                    uploadLayer.setVisibility(View.VISIBLE);

                    percentText.setVisibility(View.INVISIBLE);
                    resultImg.setBackgroundResource(R.drawable.home_icon_refresh_normal);
                    resultText.setText(R.string.KS_REUPLOAD);

                    infoImage.setVisibility(View.INVISIBLE);
                    infoText.setVisibility(View.INVISIBLE);
                    //判断成功
                } else if (VideoUploader.State.SUCCESS.name().equals(uploadState)) {
                    // SUCCESS shows the success icon and text over the thumbnail until the delayed
                    // hide below.
                    progress.setVisibility(View.INVISIBLE);
                    resultImg.setVisibility(View.VISIBLE);

                    percentText.setVisibility(View.INVISIBLE);
                    resultImg.setBackgroundResource(R.drawable.profile_btn_successful_normal);
                    resultText.setText(R.string.KS_SUCCESSFUL);

                    // Clears upload_state in the shared row object itself, not only in the view.
                    data.put("upload_state", null);
                    // Two seconds after success the overlay is hidden and zero counts are shown.
                    // The null check covers a holder whose views were unbound in the meantime, and
                    // nothing happens if the holder was rebound to another row.
                    final JsonObject boundData = data;
                    uploadLayer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (uploadLayer != null && data == boundData) {
                                uploadLayer.setVisibility(View.INVISIBLE);
                                showCounts(0, 0);
                            }
                        }
                    }, 2 * 1000);
                }
                //3、数据请求回来
            } else {
                // 从云端获取
                JsonArray thumbs = data.getJsonArray("cover_thumbnail_urls");
                // Remote rows show the url of the first entry in cover_thumbnail_urls, hide the
                // upload overlay and fill the count bar.
                String thumb = thumbs.getJsonObjectAt(0).getStringOrEmpty("url");
                Tools.logWarn("ImagesAdapter", "set thumbnail url= " + thumb);
                image.setImageURI(Uri.parse(thumb));
                uploadLayer.setVisibility(View.INVISIBLE);

                // report profile show video
                EventReporter.getInstance().reportProfileShowVideo(userId,
                        data.getLongOrZero("video_id"),
                        data.getLongOrZero("user_id"), getAdapterPosition());

                showCounts(data.getLongOrZero("view_count"),
                        data.getLongOrZero("like_count"));
            }
        }

        /**
         * Makes the count bar visible for every type but sets its icon and text only for type 5.
         * When userId equals JoyoApp.userId the bar shows view counts, otherwise like counts, both
         * formatted by Tools.formatBytesDecimal. For other types the bar keeps whatever icon and
         * text it already had.
         */
        private void showCounts(long viewCount, long likeCount) {
            infoImage.setVisibility(View.VISIBLE);
            infoText.setVisibility(View.VISIBLE);
            if (type == 5) {
                if (userId == JoyoApp.userId) {
                    infoImage.setImageResource(R.drawable.profile_icon_visit);
                    infoText.setText(String.valueOf(Tools.formatBytesDecimal(viewCount)));
                } else {
                    infoImage.setImageResource(R.drawable.profile_icon_like);
                    infoText.setText(String.valueOf(Tools.formatBytesDecimal(likeCount)));
                }
            }
        }
    }
}

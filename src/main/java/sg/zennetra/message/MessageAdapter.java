/*
 * Renders message-center items with one of three layouts: official, follow and video.
 * offerMultiItemViewType maps each item to view type 0, 1 or 2 and its layout; onBind sends the
 * row to the matching bind method and then sets the unread indicator from item.r. Follow and video
 * rows open the sender's profile from the avatar; follow rows also toggle following through the
 * API and announce the result with FollowEvents. Official rows show a video cover, an arrow or
 * neither, chosen by sysMsgType. The context must be an Activity, because each bind method casts
 * it to one for the comment-text helper.
 */
package sg.zennetra.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ImageView;

import io.reactivex.functions.Consumer;

import java.util.List;

import joyo.musicvideo.showcommunity.R;

import org.byteam.superadapter.IMulItemViewType;
import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

import com.lib.json.JsonObject;

import sg.zennetra.JoyoApp;
import sg.zennetra.util.EventReporter;
import sg.zennetra.util.FollowEvents;
import sg.zennetra.util.Tools;
import sg.zennetra.profile.ProfileActivity;
import sg.zennetra.widget.JoyoDraweeView;
import sg.zennetra.widget.JoyoTextView;

public class MessageAdapter extends SuperAdapter<MessageItem> {

    /**
     * Used to start ProfileActivity and cast to Activity while binding; a non-Activity context
     * fails with ClassCastException on the first bind.
     */
    public Context context;

    public MessageAdapter(Context context, List<MessageItem> items, IMulItemViewType<MessageItem> multiItemViewType) {
        super(context, items, multiItemViewType);
        this.context = context;
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, final int layoutPosition, final MessageItem item) {
        // The numbers match getItemViewType below; any other type gets only the indicator update.
        switch (viewType) {
            case 0:
                bindOfficialMsg(holder, layoutPosition, item);
                break;
            case 1:
                bindFollowMsg(holder, layoutPosition, item);
                break;
            case 2:
                bindVideoMsg(holder, layoutPosition, item);
                break;
        }
        // Both branches set visibility because rows are recycled; otherwise a reused row would
        // keep the previous item's indicator.
        if (item.r) {
            holder.setVisibility(R.id.indicator, View.GONE);
        } else {
            holder.setVisibility(R.id.indicator, View.VISIBLE);
        }


    }

    @Override
    public void setData(List<MessageItem> list) {
        super.setData(list);
        // Asks the RecyclerView to redraw every row after the list is replaced.
        notifyDataSetChanged();
    }

    private void bindFollowMsg(SuperViewHolder holder, int layoutPosition, final MessageItem item) {
        JoyoDraweeView iconView = (JoyoDraweeView) holder.getView(R.id.iv_icon);
        iconView.setImageURI(item.getHeadUrl());
        // The avatar tap reports the click, then opens the sender's profile with action true and
        // from "message_center".
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.getInstance().reportClickAvatarMessage(item.userId, item.id, item.msgType, item.sysMsgType);
                Intent intent = new Intent(MessageAdapter.this.context, ProfileActivity.class);
                intent.putExtra("user_id", item.userId);
                intent.putExtra("action", true);
                intent.putExtra("from", "message_center");
                MessageAdapter.this.context.startActivity(intent);
            }
        });

        //描述内容
        JoyoTextView content = (JoyoTextView) holder.getView(R.id.tv_content);
        // A null userInfos becomes an empty JsonObject; otherwise a new JsonObject is built from
        // it before the text is formatted.
        Tools.setCommentTextForMsgCenter(content, item.msgContent, item.userInfos == null ? new JsonObject() : new JsonObject(item.userInfos), (Activity) context, "message_center");

        //时间
        holder.setText(R.id.time, Tools.formatTimeAgo(item.time));

        final ImageView followView = (ImageView) holder.getView(R.id.iv_follow);
        // Following shows the "following" background with the check icon; not following shows the
        // follow background and the follow icon.
        followView.setBackgroundResource(item.following ? R.drawable.message_btn_following_normal : R.drawable.message_btn_follow_normal);
        followView.setImageResource(item.following ? R.drawable.message_icon_sure_normal : R.drawable.message_icon_follow);
        Tools.logWarn("MessageAdapter", layoutPosition + ": " + item.id + "--" + item.following);
        followView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventReporter.getInstance().reportMessageFollow(!item.following, item.id, item.msgType, item.sysMsgType, item.userId);
                // The pressed look is shown at once, before any response; the request code is 2
                // when item.following is set and 1 otherwise.
                followView.setImageResource(R.drawable.message_icon_sure_w);
                followView.setBackgroundResource(item.following ? R.drawable.message_btn_following_pressed : R.drawable.message_btn_follow_pressed);
                // The callbacks read the tag back when the response arrives; it holds the item
                // clicked last on this button view.
                followView.setTag(item);
                JoyoApp.getApiService().userFollow(item.userId, item.following ? 2 :
                        1)
                        .doOnNext(new Consumer<JsonObject>() {
                            @Override
                            public void accept(@NonNull JsonObject json) throws Exception {
                                MessageItem info = (MessageItem) followView.getTag();
                                if (info != null) {
                                    // item.following is not changed here; the event carries the
                                    // toggled state, and the error callback posts the unchanged one.
                                    FollowEvents.postFollowEvents(item.userId, !info.following);
                                }
                            }
                        })
                        .doOnError(new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                MessageItem info = (MessageItem) followView.getTag();
                                if (info != null) {
                                    // On failure, the event carries the current, unchanged
                                    // following state for the same user.
                                    FollowEvents.postFollowEvents(item.userId, info.following);
                                }

                            }
                        })
                        .subscribe();
            }
        });

    }

    /**
     * Same avatar tap and text as a follow row, plus the video thumbnail; these rows have no
     * follow button.
     */
    private void bindVideoMsg(SuperViewHolder holder, int layoutPosition, final MessageItem item) {
        JoyoDraweeView iconView = (JoyoDraweeView) holder.getView(R.id.iv_icon);
        iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventReporter.getInstance().reportClickAvatarMessage(item.userId, item.id, item.msgType, item.sysMsgType);
                Intent intent = new Intent(MessageAdapter.this.context, ProfileActivity.class);
                intent.putExtra("user_id", item.userId);
                intent.putExtra("action", true);
                intent.putExtra("from", "message_center");
                MessageAdapter.this.context.startActivity(intent);
            }
        });
        iconView.setImageURI(item.getHeadUrl());

        //描述内容
        JoyoTextView content = (JoyoTextView) holder.getView(R.id.tv_content);
        Tools.setCommentTextForMsgCenter(content, item.msgContent, item.userInfos == null ? new JsonObject() : new JsonObject(item.userInfos), (Activity) context, "message_center");

        //时间
        holder.setText(R.id.time, Tools.formatTimeAgo(item.time));

        JoyoDraweeView videoCover = (JoyoDraweeView) holder.getView(R.id.iv_video_cover);
        videoCover.setImageURI(item.getThumbnailUrl());
    }

    /**
     * Official rows show a title, text and time, then a cover or an arrow chosen by sysMsgType.
     */
    private void bindOfficialMsg(SuperViewHolder holder, int layoutPosition, final MessageItem item) {
        //标题
        holder.setText(R.id.tv_title, item.msgTitle);

        //描述内容
        JoyoTextView content = (JoyoTextView) holder.getView(R.id.tv_content);
        Tools.setCommentTextForMsgCenter(content, item.msgContent, item.userInfos == null ? new JsonObject() : new JsonObject(item.userInfos), (Activity) context, "message_center");

        //时间
        holder.setText(R.id.time, Tools.formatTimeAgo(item.time));


        JoyoDraweeView videoCover = (JoyoDraweeView) holder.getView(R.id.iv_video_cover);
        ImageView arrowView = (ImageView) holder.getView(R.id.iv_arrow);

        //根据sysMsgType来隐藏和展示箭头和封面
        if ("sys_tag".equals(item.sysMsgType) || "sys_music".equals(item.sysMsgType) || "sys_offical_notice".equals(item.sysMsgType)) {
            hideView(videoCover);
            showView(arrowView);

        } else if ("sys_video".equals(item.sysMsgType) || "sys_offical_user_video_featured".equals(item.sysMsgType) || "sys_offical_user_video_top".equals(item.sysMsgType)) {
            hideView(arrowView);
            showView(videoCover);
            videoCover.setImageURI(item.getThumbnailUrl());
        } else {
            hideView(videoCover);
            hideView(arrowView);
        }
    }

    /**
     * Ignores null despite the annotation and calls setVisibility only when the state actually
     * changes; hideView below does the same for GONE.
     */
    public static void showView(@NonNull View view) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
    }

    public static void hideView(@NonNull View view) {
        if (view == null) {
            return;
        }
        if (view.getVisibility() != View.GONE) {
            view.setVisibility(View.GONE);
        }
    }

    @Override
    protected IMulItemViewType<MessageItem> offerMultiItemViewType() {
        return new IMulItemViewType<MessageItem>() {
            @Override
            public int getViewTypeCount() {
                return 3;
            }

            @Override
            public int getItemViewType(int position, MessageItem item) {
                // Null items, and items that match none of the three checks, fall back to the
                // official layout.
                if (item == null) {
                    return 0;
                }
                if (item.isOfficalMsg()) {
                    return 0;
                } else if (item.isFollowMsg()) {
                    return 1;
                } else if (item.isVideoMsg()) {
                    return 2;
                }
                return 0;
            }

            @Override
            public int getLayoutId(int viewType) {
                // 0 gives the official layout, 1 the follow layout and any other value the video
                // layout.
                return viewType == 0 ? R.layout.item_msg_official :
                        (viewType == 1 ? R.layout.item_msg_follow : R.layout.item_msg_video);
            }
        };
    }
}

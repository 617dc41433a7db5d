/*
 * One message-center entry: Gson fills the fields from a JSON object, mapping snake_case keys
 * through SerializedName. The helper methods read the first image URL from each image list, sort
 * the entry by msgType, and decide whether an entry can be tapped. getIntentByMessage uses these
 * helpers and the scheme prefix to build the Intent that a tap should start. That Intent either
 * opens a web page inside the app or goes out as ACTION_VIEW. The method returns null when no
 * activity on the device can handle the result.
 */
package sg.zennetra.message;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.lib.json.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import sg.zennetra.Home;
import sg.zennetra.JoyoApp;
import sg.zennetra.WebActivity;
import sg.zennetra.model.BaseModel;
import sg.zennetra.model.CoverUrl;
import sg.zennetra.util.Tools;

public class MessageItem extends BaseModel {
    public long id;
    @SerializedName("msg_time")
    public long time;
    @SerializedName("user_id")
    public long userId;
    @SerializedName("video_id")
    public long videoId;
    public String pushMsgId;
    @SerializedName("msg_type")
    public String msgType;
    @SerializedName("sys_msg_type")
    public String sysMsgType;
    @SerializedName("sys_task_id")
    public String sysTaskId;
    @SerializedName("user_name")
    public String userName;
    public List<CoverUrl> thumbnail;
    public List<CoverUrl> headurls;
    public boolean following;
    public boolean r;
    @SerializedName("msg_title")
    public String msgTitle;
    @SerializedName("msg_content")
    public String msgContent;
    public String url;
    public String scheme;
    @SerializedName("user_infos")
    public HashMap<String, String> userInfos;
    @SerializedName("new_url")
    public String newUrl;
    @SerializedName("user_sid")
    public String sid;

    /**
     * Returns only the first avatar's URL. It returns an empty string, not null, when the list is
     * null, empty or starts with a null entry.
     */
    public String getHeadUrl() {
        if (headurls != null && !headurls.isEmpty() && headurls.get(0) != null)
            return headurls.get(0).getUrl();
        else
            return "";
    }

    /**
     * Works like getHeadUrl but for the preview image list, with the same empty-string fallback.
     */
    public String getThumbnailUrl() {
        if (thumbnail != null && !thumbnail.isEmpty() && thumbnail.get(0) != null)
            return thumbnail.get(0).getUrl();
        else
            return "";
    }

    /**
     * Two items are equal when they are the same object or have the same id, and every other field
     * is ignored. The fragment's mergeMessages depends on this, through contains, to drop a
     * repeated message when pages are appended.
     */
    @Override
    public boolean equals(Object object) {
        if(object == null)
            return false;
        if(!(object instanceof MessageItem))
            return false;
        if(this == object || id == ((MessageItem)object).id)
            return true;
        return false;
    }

    public boolean isOfficalMsg() {
        return "joyo".equals(msgType);
    }

    public boolean isFollowMsg() {
        return "new_follower".equals(msgType);
    }

    /**
     * Six msgType values count as video messages. getIntentByMessage tests this group before the
     * follow and official groups, so a video message always takes the video branch.
     */
    public boolean isVideoMsg() {
        return ("post_mention".equals(msgType) || "comment_mention".equals(msgType) || "reply_comment".equals(msgType)
                || "video_commented".equals(msgType) || "video_liked".equals(msgType) || "new_video".equals(msgType));
    }

    public boolean isVideoLikedMsg() {
        return "video_liked".equals(msgType);
    }

    public boolean isVideoCommentedMsg() {
        return "video_commented".equals(msgType);
    }

    /**
     * Returns false for a null item and for the four official system subtypes listed here. Every
     * other item, whether official or not, can be tapped.
     */
    public static boolean clickable(MessageItem item) {
        return item != null && (item == null ||
                (!"sys_offical_letter".equals(item.sysMsgType) &&
                        !"sys_offical_user_reco".equals(item.sysMsgType) &&
                        !"sys_offical_res_banned".equals(item.sysMsgType) &&
                        !"sys_offical_user_banned".equals(item.sysMsgType)));
    }

    /**
     * The result depends on the message category and the scheme prefix. Video messages are tested
     * first, then follow messages, then official ones. When no branch replaces the first intent,
     * for example a follow message whose scheme matches none of its three prefixes, the Home
     * intent is kept and still gets the common extras.
     */
    static public Intent getIntentByMessage(Context context, MessageItem item, String fromView) {
        if (item == null)
            return null;
        Intent intent = new Intent(context, Home.class);
        String mScheme = item.scheme;
        // An empty scheme ends the method before any category check, so such messages never open
        // anything.
        if (TextUtils.isEmpty(mScheme)) {
            return null;
        }
        // The raw scheme becomes the view data, and the system chooses the handler.
        if (item.isVideoMsg()) {
            Tools.logWarn("xxxx", "isVideoMsg...");
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(mScheme));
        } else if (item.isFollowMsg()) {
            if (mScheme.startsWith("joyo://app")) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mScheme));
            } else if (mScheme.startsWith("joyo://inner-link")) {
                try {
                    intent = new Intent(context, WebActivity.class);
                    String urlM = Tools.getQueryParam(mScheme, "url");
                    String urlDecodedM = URLDecoder.decode(urlM, "utf-8");
                    intent.putExtra("url", urlDecodedM);
                    JsonObject args = new JsonObject();
                    args.put("user_id", String.valueOf(JoyoApp.userId));
                    intent.putExtra("args", args.toString());
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (mScheme.startsWith("http://")) {
                intent = new Intent(context, WebActivity.class);
                intent.putExtra("url", mScheme);
                intent.putExtra("title", item.msgTitle);
            }
        } else if (item.isOfficalMsg()) {
            // Official subtypes that clickable rejects get no intent at all.
            if (!MessageItem.clickable(item))
                return null;
            // Notice messages ignore the scheme prefix and always open the decoded "url" parameter
            // in WebActivity.
            if ("sys_offical_notice".equals(item.sysMsgType)) {
                try {
                    String url = Tools.getQueryParam(mScheme, "url");
                    String urlDecoded = URLDecoder.decode(url, "utf-8");
                    intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", urlDecoded);
                    intent.putExtra("title", item.msgTitle);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return null;
                }
            } else if (!TextUtils.isEmpty(mScheme)) {
                if (mScheme.startsWith("joyo://app")) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(mScheme));
                } else if (mScheme.startsWith("joyo://inner-link")) {
                    try {
                        intent = new Intent(context, WebActivity.class);
                        String urlM = Tools.getQueryParam(mScheme, "url");
                        String urlDecodedM = URLDecoder.decode(urlM, "utf-8");
                        intent.putExtra("url", urlDecodedM);
                        JsonObject args = new JsonObject();
                        args.put("user_id", String.valueOf(JoyoApp.userId));
                        intent.putExtra("args", args.toString());
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return null;
                    }
                } else if (mScheme.startsWith("http://")) {
                    intent = new Intent(context, WebActivity.class);
                    intent.putExtra("url", mScheme);
                    intent.putExtra("title", item.msgTitle);
                } else if (mScheme.startsWith("joyo://outer-link")) {
                    try {
                        String url = Tools.getQueryParam(mScheme, "url");
                        String urlDecoded = URLDecoder.decode(url, "utf-8");
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(urlDecoded));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
            }
        }

        // Every intent that reaches this point gets these extras, including the Home fallback. The
        // "from" extra records the screen that started it, and "splash" is set to false.
        intent.putExtra("from", fromView);
        intent.putExtra("push_msg_id", item.pushMsgId);
        intent.putExtra("splash", false);
        intent.putExtra("type", item.msgType);
        // resolveActivity returns null when nothing can handle the intent. Returning null then
        // lets the caller skip startActivity.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            Tools.logWarn("Message:", "intent= " + intent.toString() + "  has no resolve activity");
            return null;
        } else
            Tools.logWarn("Message:", "intent= " + intent.toString());
        return intent;
    }

}

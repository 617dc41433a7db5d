/*
 * A row of share buttons for one video. bind stores the video details in fields and rebuilds the
 * row, adding one ShareItemView per index in shareIndexes that is not in hiddenShares. onClick
 * later reads those fields, sends the share through ShareManager according to the clicked button's
 * tag, and then tells the listener. hiddenShares and hideText are read only while bind builds the
 * row, so changes to them take effect on the next bind.
 */
package sg.zennetra.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.util.Tools;

public class ShareLineView extends LinearLayout implements View.OnClickListener{

    /**
     * Indexes into ShareItems.shareItems; contains compares boxed Integer values, and null means
     * nothing is hidden.
     */
    private List<Integer> hiddenShares;
    String userName;
    String caption;
    long videoId;
    long userId;
    int duration;
    String videoUrl;
    String coverUrl;



    public ShareLineView(Context context) {
        this(context, null);
    }

    public ShareLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setHideShares(List<Integer> hides) {
        hiddenShares = hides;
    }

    boolean hideText;

    public void bind(String userName, int duration, String videoUrl, String caption, String coverUrl, long videoId, long userId, int[] shareIndexes) {
        this.userName = userName;
        this.videoId = videoId;
        this.duration = duration;
        this.userId = userId;
        this.videoUrl = videoUrl;
        this.caption = caption;
        this.coverUrl = coverUrl;

        // Clearing first lets bind be called again without duplicating buttons.
        this.removeAllViews();
        for (int i=0;i< shareIndexes.length;i++) {
            int index = shareIndexes[i];
            if (hiddenShares != null && hiddenShares.contains(index)) {//如果包含则不显示
                continue;
            }
            ShareItemView v = new ShareItemView(getContext());

            // Each entry is read as id, icon and title text. For example shareIndexes {3, 1} with
            // hiddenShares [1] adds only the button for entry 3.
            int[] items = ShareItems.shareItems[shareIndexes[i]];
            v.setItem(items[0], items[1], items[2]);

            this.addView(v);
            //隐藏文字
            if (hideText) {
                v.hideText();
            }

            v.setOnClickListener(this);
        }
    }

    public interface ShareClickListener {
        void onShare(int shareType);
    }

    ShareClickListener shareClickListener;
    public void setOnShareClickListener(ShareClickListener listener) {
        shareClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // The tag is the id given to setItem; a view without one does nothing and the listener is
        // not called.
        Integer shareType = (Integer) v.getTag();
        Tools.logWarn("SSS", "onClick " + shareType);
        if (shareType == null) {
            return;
        }

        // An id with no case here shares nothing but still reaches the listener below.
        switch (shareType) {
            case R.id.share_to_facebook:
                ShareManager.shareToFacebook(getContext(), videoId, userId);
                break;
            case R.id.share_to_youtube:
                ShareManager.shareToYoutube(getContext(), videoUrl, coverUrl, userName, duration, userId);
                break;
            case R.id.share_to_instagram:
                ShareManager.shareToInstagram(getContext(), videoUrl, userName, duration, userId);
                break;
            case R.id.share_to_whatsapp:
                ShareManager.shareToWhatsApp(getContext(), videoId, userId);
                break;
            case R.id.share_to_line:
                ShareManager.shareToLine(getContext(), videoId, userId);
                break;
            case R.id.share_to_messenger:

                ShareManager.shareToMessenger(getContext(), videoId, userId);
                break;
            case R.id.share_to_twitter:
                // Both callers of bind pass the cover URL in its caption slot (and the caption in
                // coverUrl), so caption holds the thumbnail URL here.
                ShareManager.shareToTwitter(getContext(), videoUrl, caption, videoId, userId);
                break;
        }

        //通知外面分享按钮被单击了
        if (shareClickListener != null) {
            shareClickListener.onShare(shareType);
        }
    }
}

/*
 * One share button: a LinearLayout that inflates view_share_item into itself, binds its icon and
 * title with ButterKnife, and holds the share id as its tag.
 */
package sg.zennetra.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import joyo.musicvideo.showcommunity.R;

import sg.zennetra.widget.JoyoTextView;

public class ShareItemView extends LinearLayout {

    @BindView(R.id.share_icon)
    ImageView mIcon;

    @BindView(R.id.share_title)
    JoyoTextView mText;


    public ShareItemView(Context context) {
        this(context, null, 0);
    }

    public ShareItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Inflating with attach set to true must come before bind, so the icon and title views
        // exist when their fields are looked up.
        LayoutInflater.from(getContext()).inflate(R.layout.view_share_item, this, true);
        ButterKnife.bind(this);

    }


    /**
     * The id goes into the tag, where ShareLineView.onClick reads it back to pick the share
     * target.
     */
    public void setItem(int id, int icon, int text) {
        setTag(new Integer(id));
        mIcon.setImageResource(icon);
        mText.setText(text);
    }

    public void hideText() {
        mText.setVisibility(GONE);
    }
}

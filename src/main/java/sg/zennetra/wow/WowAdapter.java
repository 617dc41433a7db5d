/*
 * Binds channel entries into fixed-size grid cells, each showing the first cover image, the name,
 * and a mask sized like the image, and reports a show event per bind. Cell size is computed once,
 * when the class loads, from the screen width. New pages are merged into the current list so that
 * entries already shown are not added again.
 */
package sg.zennetra.wow;

import android.content.Context;
import joyo.musicvideo.showcommunity.R;
import android.widget.FrameLayout;

import java.util.List;

import org.byteam.superadapter.SuperAdapter;
import org.byteam.superadapter.SuperViewHolder;

import sg.zennetra.AppConstants;
import sg.zennetra.JoyoApp;
import sg.zennetra.model.Channel;
import sg.zennetra.util.EventReporter;
import sg.zennetra.widget.JoyoDraweeView;

public class WowAdapter extends SuperAdapter<Channel> {

    /**
     * Computed once when the class loads, so later changes in screen width are not picked up.
     */
    private static final int itemWidth = computeItemWidth();
    /**
     * Fixed 359:478 aspect ratio; e.g. width 539 gives 539 * 478 / 359 = 717 after integer
     * division.
     */
    private static final int itemHeight = itemWidth * 478 / 359;

    public Context context;

    public WowAdapter(Context context, List<Channel> items, int layoutResId) {
        super(context, items, layoutResId);
        this.context = context;
    }


    public static int computeItemWidth() {
        int fullItemWidth = AppConstants.getScreenWidth(JoyoApp.getInstance());
        // Two columns share the width minus the 2px gap set by the fragment's spacing decoration;
        // e.g. 1080 gives (1080 - 2) / 2 = 539.
        return (fullItemWidth - 2) / 2;
    }

    @Override
    public void onBind(SuperViewHolder holder, int viewType, final int position, Channel item) {

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(itemWidth, itemHeight);
        JoyoDraweeView img = (JoyoDraweeView) holder.getView(R.id.image);
        img.setLayoutParams(layoutParams);
        // With no cover, an empty URI is passed, so the view gets no usable image source.
        String imgUrl = item.cover_urls == null
                || item.cover_urls.size() == 0 ? "" : item.cover_urls.get(0).getUrl();
        img.setImageURI(imgUrl);
        holder.setText(joyo.musicvideo.showcommunity.R.id.info_text, item.name);
        // The mask gets the same size as the image so it exactly covers it.
        holder.getView(joyo.musicvideo.showcommunity.R.id.mask_layer).setLayoutParams(layoutParams);

        // Runs on every bind, so an item scrolled back into view is reported again.
        EventReporter.getInstance().reportShowTagList(item.name, position);

    }

    @Override
    public void setData(List<Channel> items) {
        super.setData(items);
        notifyDataSetChanged();
    }


    public void appendItems(List<Channel> newItems) {
        // When both lists are non-empty, the adapter's own list is changed in place.
        List<Channel> items = mergeUnique(getData(), newItems);
        setData(items);
        notifyDataSetChanged();
    }


    public List<Channel> mergeUnique(List<Channel> origin, List<Channel> newList) {
        if (newList == null || newList.size() == 0)
            return origin;

        if (origin == null || origin.size() == 0) {
            // Returned unchanged, so duplicates inside newList are kept in this case only.
            return newList;
        }

        for (Channel feed : newList) {
            // Relies on Channel equality; because origin grows inside the loop, repeats within
            // newList are dropped too.
            if (!origin.contains(feed)) {
                origin.add(feed);
            }
        }
        return origin;
    }
}

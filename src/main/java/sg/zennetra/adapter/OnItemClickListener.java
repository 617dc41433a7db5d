package sg.zennetra.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * interface for recycle view onclick callback
 */

public interface OnItemClickListener<VH extends RecyclerView.ViewHolder> {

    /**
     * position is the adapter position captured when the row was bound.
     */
    void onItemClick(View v, int position, VH holder);
}

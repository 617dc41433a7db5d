/*
 * Abstract RecyclerView adapter base, typed by item and view holder, that holds a private
 * ArrayList of items.
 */
package sg.zennetra.adapter;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class GenericRecyclerViewAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private List<T> items = new ArrayList<>();  // store items list

}

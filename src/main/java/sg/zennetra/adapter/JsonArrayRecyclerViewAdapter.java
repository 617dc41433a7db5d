/*
 * Keeps a RecyclerView's rows in a JsonArray of JsonObject items and pairs each change to that
 * array with the matching notify call, so the list redraws only what changed. The row position
 * doubles as the item id. Binding installs a click handler that forwards to the listener.
 * Subclasses create the view holders and read the protected items field. A subclass that overrides
 * onBindViewHolder must call super to keep the click handling.
 */
package sg.zennetra.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

import sg.zennetra.util.Tools;

/**
 * Adapter that keeps all of its items in a JsonArray.
 */
public abstract class JsonArrayRecyclerViewAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * Receives row clicks; while it is null, clicks are ignored.
     */
    private OnItemClickListener<VH> listener; // save "onitemclicklisener interface" value
    protected JsonArray items = new JsonArray(); // store items

    public JsonArray getItems() {
        return items;
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so an item's id shifts whenever rows are inserted or removed
        // before it.
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Nullable
    public JsonObject getItem(int position) {

        // Returns null instead of throwing for an empty array or an out-of-range position; with
        // three items, position 3 or -1 gives null.
        return items != null && items.size() > 0 && position >= 0 && position < items.size()? items.getJsonObjectAt(position) : null;

    }

    @Override
    public void onBindViewHolder(final VH holder, final int position) {
        if (null != holder.itemView) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Passes the position captured when the row was bound, not one looked up
                        // at click time.
                        listener.onItemClick(v, position, holder);
                    }
                }
            });
        }
    }

    // need to know the exact position of a item in the recycle view items
    public int indexOfItem(JsonObject item) {
        return items.indexOf(item);
    }

    /**
     * Linear scan that returns the index of the first item whose long value under idKey equals id,
     * or -1 when none matches.
     */
    public int indexOfId(String idKey, long id) {
        int index = -1;

        for (int i = 0; i < items.size(); i++) {
            JsonObject tmp = items.getJsonObjectAt(i);
            long v = tmp.getLongOrZero(idKey);
            // Logs once for every element compared, so long lists produce many log lines.
            Tools.logWarn("TTT", "indexOfId key="+idKey+" id="+id+" i="+i+" v="+v);
            if (v == id) {
                index = i;
                break;
            }
        }

        Tools.logWarn("EVT_IMAGE", "indexOfId key="+idKey+" id="+id+" ret="+index);
        return index;
    }

    /**
     * Replaces one item, redraws only that row, and returns this so calls can be chained.
     */
    public JsonArrayRecyclerViewAdapter<VH> setItem(int position, @NonNull JsonObject value) {
        items.set(position, value);

        notifyItemChanged((position));

        return this;
    }

    public JsonArrayRecyclerViewAdapter<VH> addAll(@NonNull JsonArray values) {

        // Ends up as the old size, so new rows go after the last one: five items plus three values
        // gives notifyItemRangeInserted(5, 3).
        int lastPosition = 0;

        if (items.size() > 0) {
            lastPosition = items.size();
        }

        items.addAll(values);

        if (lastPosition >= 0) {
            notifyItemRangeInserted(lastPosition, values.size());
        }


        return this;
    }

    public JsonArrayRecyclerViewAdapter<VH> insertItem(int position, @NonNull JsonObject value) {

        items.add(position, value);
        notifyItemInserted((position));

        return this;
    }

    /**
     * A removal at position 0 redraws the whole list, while any later position animates a
     * single-row removal.
     */
    public JsonArrayRecyclerViewAdapter<VH> removeItem(int position) {
        items.remove(position);
        if (position == 0) {
            notifyDataSetChanged();
        }else if (position > 0) {
            notifyItemRemoved(position);
        }

        return this;
    }

    // remove Items
    protected void clear() {
        // Sends no notification, so the caller must notify the adapter before the view reads the
        // emptied array.
        items.clear();
    }
}

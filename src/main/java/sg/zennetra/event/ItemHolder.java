/*
 * Plain holder that pairs a view-type number with its JsonObject data; both fields are public and
 * mutable.
 */
package sg.zennetra.event;

import com.lib.json.JsonObject;

public class ItemHolder {
    public int type;
    public JsonObject data;

    public ItemHolder(int viewType, JsonObject data) {
        this.type = viewType;
        this.data = data;
    }
}

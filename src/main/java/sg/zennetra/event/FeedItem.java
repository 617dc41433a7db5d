/*
 * Marks an ItemHolder as a FeedItem and adds no fields or behaviour.
 */
package sg.zennetra.event;

import com.lib.json.JsonObject;

public class FeedItem extends ItemHolder {
    public FeedItem(int viewType, JsonObject data) {
        super(viewType, data);
    }
}

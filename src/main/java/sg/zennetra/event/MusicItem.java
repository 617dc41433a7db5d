/*
 * Marks an ItemHolder as a MusicItem and adds no fields or behaviour.
 */
package sg.zennetra.event;

import com.lib.json.JsonObject;

public class MusicItem extends ItemHolder {
    public MusicItem(int viewType, JsonObject data) {
        super(viewType, data);
    }
}

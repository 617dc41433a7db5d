/*
 * Marks an ItemHolder as a VideoItem and adds no fields or behaviour.
 */
package sg.zennetra.event;

import com.lib.json.JsonObject;

public class VideoItem extends ItemHolder{
    public VideoItem(int viewType, JsonObject data) {
        super(viewType, data);
    }
}

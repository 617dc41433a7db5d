/*
 * Marks an ItemHolder as a TagItem and adds no fields or behaviour.
 */
package sg.zennetra.event;

import com.lib.json.JsonObject;

public class TagItem extends ItemHolder{
    public TagItem(int viewType, JsonObject data) {
        super(viewType, data);
    }
}

/*
 * Marks an ItemHolder as a UserItem and adds no fields or behaviour.
 */
package sg.zennetra.event;

import com.lib.json.JsonObject;

public class UserItem extends ItemHolder{
    public UserItem(int viewType, JsonObject data) {
        super(viewType, data);
    }
}

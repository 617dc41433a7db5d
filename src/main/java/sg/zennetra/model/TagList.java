/*
 * Wraps a list of channels; the given list is stored as is, not copied.
 */
package sg.zennetra.model;

import java.util.List;

public class TagList extends BaseModel {
    public List<Channel> tags;

    public TagList(List<Channel> list) {
        tags = list;
    }
}

/*
 * Channel or tag record mapped by Gson: JSON key tag fills name and description fills desc; the
 * other fields keep their own names.
 */
package sg.zennetra.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import sg.zennetra.util.JsonUtils;

public class Channel extends BaseModel {
    @SerializedName("tag")
    public String name = "";
    public List<CoverUrl> cover_urls;
    @SerializedName("description")
    public String desc;
    public static final String FROM_SEARCH = "search";
    public String from;

    public Channel() {
        super();
    }

    public Channel(String name, String from) {
        this.name = name;
        this.from = from;
    }

    @Override
    public String toString() {
        return JsonUtils.toJson(this);
    }

}

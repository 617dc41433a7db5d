package sg.zennetra.pickmusic;

import java.util.List;

/**
 * Json object model for a music channel of /rest/music/channel (parsed with Gson).
 */
public class MusicChannelModel {
    public long id;
    public String name;
    public List<FileUrl> cover_urls;
    public List<FileUrl> image;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The first cover url, else the first image url, else "". */
    public String getDefaultCoverUrl() {
        if (cover_urls != null && !cover_urls.isEmpty() && cover_urls.get(0).url != null) {
            return cover_urls.get(0).url;
        }
        if (image != null && !image.isEmpty() && image.get(0).url != null) {
            return image.get(0).url;
        }
        return "";
    }
}

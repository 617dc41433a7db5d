/*
 * Holds one music entry as parsed from server JSON by Gson and derives values from it. These are
 * the duration in milliseconds or as mm:ss text, the first URL of each file list, and the beat
 * times in seconds. getBeats parses the beat strings once and caches the array, which toJson also
 * writes out once it is set.
 */
package sg.zennetra.pickmusic;

import android.util.Log;

import com.google.gson.Gson;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Json object model for music details.
 * Be careful it should be compatible with json string returned from server.
 */
public class MusicDetailModel {
    private static final String TAG = MusicDetailModel.class.getName();

    public Long id;
    public String artist;
    public String name;
    public String avatarUrl;
    public String lrcUrl;
    public List<FileUrl> image = null;
    public List<String> beats = null;
    public List<FileUrl> urls = null;
    public List<FileUrl> head_urls;
    public List<Tag> tags = null;// music tag list
    public Integer type;
    private double[] arrayBeats;
    /**
     * Length in whole seconds, or null when the JSON does not include it.
     */
    private Integer duration;
    public String lang;
    public Integer chorus = null;
    public List<String> zones = null;

    public int getDuration() {
        // Converts seconds to milliseconds; a missing duration gives 0.
        return duration == null ? 0 : duration * 1000;
    }

    public String getHeadUrl() {
        return (null == head_urls || head_urls.isEmpty() ? null : head_urls.get(0).url);
    }

    public String getCoverImageUrl() {
        return (null == image || image.isEmpty() ? null : image.get(0).url);
    }

    public double[] getBeats() {
        // After the first parse the cached array is returned. When beats is null or empty, nothing
        // is cached and null is returned on every call.
        if (arrayBeats != null) return arrayBeats;

        double[] res = null;
        if (beats != null && !beats.isEmpty()) {
            List<Double> list = new LinkedList<>();
            for (String m : beats) {
                String s = m.trim();
                // One leading zero is dropped, so "00:181" becomes "0:181" and then 0.181 seconds.
                if (!s.isEmpty() && s.charAt(0) == '0') s = s.substring(1);
                // "03:929" becomes "3.929" seconds
                s = s.replace(':', '.');
                double seg = 0;
                try {
                    seg = Double.valueOf(s);
                } catch (NumberFormatException e) {
                    Log.e(TAG, "got a wrong format of beats=[" + s + "] musicId=" + id, e);
                    // Entries that fail to parse are logged and skipped, so the array can be
                    // shorter than beats.
                    continue;
                }
                list.add(seg);
            }
            arrayBeats = new double[list.size()];
            for (int i = 0; i < arrayBeats.length; ++i) arrayBeats[i] = list.get(i);
            res = arrayBeats;
        }

        return res;
    }

    public String getFileUrl() {
        return (null == urls || urls.isEmpty() ? null : urls.get(0).url);
    }

    public String getDurationStr() {
        // For example, 125 seconds gives 2 and 5, formatted as "02:05"; a missing duration gives
        // "00:00".
        int seconds = duration == null ? 0 : duration;
        int min = seconds / 60;
        int sec = seconds % 60;
        return String.format("%02d:%02d", min, sec);
    }

    public String getArtist() {
        return artist;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return "music " + id + " [" + name + "] " + getCoverImageUrl() + " " + getFileUrl();
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Builds a fixed sample entry with one file URL, one cover URL, six beats and a 30-second
     * duration.
     */
    public static MusicDetailModel getFakeOne() {
        MusicDetailModel res = new MusicDetailModel();
        res.id = 103l;
        FileUrl url = new FileUrl();
        url.url = "http://ak-test.res.media.example/s3_music_6974ce5ac660610b44d9b9fed0ff9548.m4a";
        res.urls = new LinkedList<>();
        res.urls.add(url);

        res.beats = Arrays.asList("00:181","03:929","07:680","11:431","15:173","22:672");

        res.image = new LinkedList<>();
        url = new FileUrl();
        url.url = "http://ak-test.res.media.example/s3_musicCover_6974ce5ac660610b44d9b9fed0ff9548.jpg";
        res.image.add(url);

        res.duration = 30;
        res.name = "balbalbala";
        return res;
    }
}

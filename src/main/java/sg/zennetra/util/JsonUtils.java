/*
 * Serializes objects to JSON with one shared Gson that writes dates as yyyy-MM-dd HH:mm:ss; the
 * holder class creates it on first use.
 */
package sg.zennetra.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtils {

    private static class GsonHolder {
        private static Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
    }

    private static Gson getGson() {
        return GsonHolder.gson;
    }

    public static String toJson(Object obj) {
        return getGson().toJson(obj);
    }

}

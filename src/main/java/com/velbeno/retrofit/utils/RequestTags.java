package com.velbeno.retrofit.utils;

import java.util.HashMap;

import okhttp3.Request;

/**
 * Named values carried by an OkHttp request.
 */
public class RequestTags {

    private static class Tags extends HashMap<String, Object> {
    }

    /** Returns a copy of request that carries value (may be null) under key. */
    public static Request attach(Request request, String key, Object value) {
        Tags tags = new Tags();
        Tags old = request.tag(Tags.class);
        if (old != null) {
            tags.putAll(old);
        }
        tags.put(key, value);
        return request.newBuilder().tag(Tags.class, tags).build();
    }

    /** Returns the value request carries under key, or null. */
    @SuppressWarnings("unchecked")
    public static <T> T get(Request request, String key) {
        Tags tags = request.tag(Tags.class);
        return tags == null ? null : (T) tags.get(key);
    }
}

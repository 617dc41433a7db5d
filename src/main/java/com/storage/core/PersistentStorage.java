package com.storage.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One app-wide persistent key-value store, kept in a SharedPreferences file. Values keep their
 * types: String, Long, Integer and Boolean values are read back as such.
 */
public class PersistentStorage {

    private static volatile SharedPreferences prefs;

    /** Sets up the store; call {@link Builder#build()} on the result before using it. */
    public static Builder init(Context context) {
        return new Builder(context.getApplicationContext());
    }

    public static class Builder {
        private final Context context;
        private StorageOption option = new StorageOption();

        Builder(Context context) {
            this.context = context;
        }

        public Builder setOption(StorageOption option) {
            this.option = option;
            return this;
        }

        public void build() {
            prefs = context.getSharedPreferences(option.name, Context.MODE_PRIVATE);
        }
    }

    /** Stores value under key; null removes the key. */
    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            throw new IllegalArgumentException("unsupported value type " + value.getClass());
        }
        editor.apply();
    }

    /** The value stored under key, or null. */
    public static Object get(String key) {
        return prefs.getAll().get(key);
    }

    public static boolean contains(String key) {
        return prefs.contains(key);
    }

    public static void delete(String key) {
        prefs.edit().remove(key).apply();
    }

    public static void deleteAll() {
        prefs.edit().clear().apply();
    }
}

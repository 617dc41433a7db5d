/*
 * Stores values through the static PersistentStorage API and adds optional expiry on top. A put
 * may also write a companion entry under "_expire:<key>" that holds an absolute wall-clock
 * deadline in milliseconds. Each typed getter first asks isExpired, which reads that companion
 * entry, and only then fetches and casts the stored value. It returns a default when the item is
 * expired, missing, of another type, or unreadable. JSON values are stored as their JSON text and
 * parsed back on read. Apart from clear, methods print and swallow failures rather than throw
 * them.
 */
package com.lib.cache;

import android.content.Context;

import com.storage.core.PersistentStorage;
import com.storage.core.StorageOption;
import com.lib.json.Json;
import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

/**
 * Persistent key value store that can have items expired
 */

public class ExpiringKeyValueStore implements KeyValueStore {

  private String cacheName;
  /**
   * A value of zero or less turns off the default expiry: the put methods write no expire entry,
   * and only putBooleanExpiring gives an item one.
   */
  private long defaultExpireMillis;
  /**
   * The companion key is built by formatting the item key into this pattern; for example, key
   * "token" gives "_expire:token".
   */
  private static String expireKeyFormat = "_expire:%s";

  /**
   * Create a new key value store that never expires
   * 
   * @param context
   * @param cacheName
   */
  public ExpiringKeyValueStore(Context context, String cacheName) {
    // A value of -1 fails every defaultExpireMillis > 0 check, so the put methods write no expire
    // entry.
    this(context, cacheName, -1);
  }

  /**
   * Create a new key value store that expires after defaultExpireMillis
   * 
   * @param context
   * @param cacheName
   * @param defaultExpireMillis
   */
  public ExpiringKeyValueStore(Context context, String cacheName, long defaultExpireMillis) {
    this.cacheName = cacheName;
    this.defaultExpireMillis = defaultExpireMillis;

    try {
      // A failure to initialize storage is only printed; the instance is still constructed, and
      // later calls still go straight to PersistentStorage.
      PersistentStorage.init(context).setOption(new StorageOption()).build();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public boolean contains(String key) {
    try {
      // Checks raw presence only, so an item past its deadline still reports true here because the
      // expire entry is not read.
      return PersistentStorage.contains(key);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  @Override
  public void remove(String key) {
    try {
      PersistentStorage.delete(key);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void clear() {
    PersistentStorage.deleteAll();
  }

  @Override
  public void putBoolean(String key, boolean value) {
    try {
      PersistentStorage.put(key, value);
      // The deadline is the current time plus the default; for example, defaultExpireMillis 60000
      // at time 1000 stores 61000 under the expire key. Each later put of the same key moves the
      // deadline forward.
      if (defaultExpireMillis > 0) {
        PersistentStorage.put(String.format(expireKeyFormat, key), System.currentTimeMillis()
            + defaultExpireMillis);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void putInt(String key, int value) {
    try {
      PersistentStorage.put(key, value);
      if (defaultExpireMillis > 0) {
        PersistentStorage.put(String.format(expireKeyFormat, key), System.currentTimeMillis()
            + defaultExpireMillis);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void putLong(String key, long value) {
    try {
      PersistentStorage.put(key, value);
      if (defaultExpireMillis > 0) {
        PersistentStorage.put(String.format(expireKeyFormat, key), System.currentTimeMillis()
            + defaultExpireMillis);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void putString(String key, String value) {
    try {
      PersistentStorage.put(key, value);
      if (defaultExpireMillis > 0) {
        PersistentStorage.put(String.format(expireKeyFormat, key), System.currentTimeMillis()
            + defaultExpireMillis);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void putJsonObject(String key, JsonObject value) {
    try {
      // The value is stored as JSON text, because JsonObject.toString renders JSON, and
      // getJsonObject parses it back. A null value throws NullPointerException here; the exception
      // is caught, so nothing is stored.
      PersistentStorage.put(key, value.toString());
      if (defaultExpireMillis > 0) {
        PersistentStorage.put(String.format(expireKeyFormat, key), System.currentTimeMillis()
            + defaultExpireMillis);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  @Override
  public void putJsonArray(String key, JsonArray value) {
    try {
      PersistentStorage.put(key, value.toString());
      if (defaultExpireMillis > 0) {
        PersistentStorage.put(String.format(expireKeyFormat, key), System.currentTimeMillis()
            + defaultExpireMillis);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /*
   * Stores the value together with its own expiry time
   */
  @Override
  public void putBooleanExpiring(String key, boolean value, long expireMillis) {
    try {
      PersistentStorage.put(key, value);
      // This expire entry is written regardless of defaultExpireMillis, so the item expires even
      // in a store built without a default. A zero or negative expireMillis gives a deadline that
      // reads treat as expired once the current millisecond has passed.
      PersistentStorage.put(String.format(expireKeyFormat, key), System.currentTimeMillis()
          + expireMillis);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private boolean isExpired(String key) {
    // The expire entry is consulted whenever one was written, by default or per item.
    try {
      String expireKey = String.format(expireKeyFormat, key);

      if (PersistentStorage.contains(expireKey)) {
        // The deadline is read back as a Long because it was stored as a long sum. Any failure
        // here falls to the catch, and the item then counts as not expired.
        long expireTime = (Long) PersistentStorage.get(expireKey);

        // The comparison is strictly greater, so an item is still valid in the exact millisecond
        // of its deadline. With deadline 61000, a read at 61000 returns the value and a read at
        // 61001 returns the default.
        return (System.currentTimeMillis() > expireTime);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    // When there is no expire entry, the item never expires.
    return false;
  }

  @Override
  public boolean getBooleanOrFalse(String key) {
    return getBoolean(key, false);
  }

  @Override
  public long getLongOrZero(String key) {
    return getLong(key, 0);
  }

  @Override
  public String getStringOrNull(String key) {
    return getString(key, null);
  }

  @Override
  public JsonObject getJsonObject(String key) {
    if (!isExpired(key)) {
      try {
        String jsonString = (String) PersistentStorage.get(key);

        if (jsonString != null) {
          // A stored array, or any text that parses to something other than an object, fails this
          // cast; the exception is caught and null is returned.
          return (JsonObject) Json.parse(jsonString);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return null;
  }

  @Override
  public JsonArray getJsonArray(String key) {
    if (!isExpired(key)) {
      try {
        String jsonString = (String) PersistentStorage.get(key);

        if (jsonString != null) {
          return (JsonArray) Json.parse(jsonString);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return null;
  }

  @Override
  public boolean getBoolean(String key, boolean defaultValue) {
    if (!isExpired(key)) {
      try {
        // If the stored object is not a Boolean, the cast throws ClassCastException. That
        // exception is caught, so the default comes back instead of an error.
        Boolean valueObj = (Boolean) PersistentStorage.get(key);

        if (valueObj != null) {
          return valueObj;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return defaultValue;
  }

  @Override
  public int getInt(String key, int defaultValue) {
    if (!isExpired(key)) {
      try {
        // Only an Integer object satisfies this cast; a stored object of any other type lands in
        // the catch and yields defaultValue.
        Integer valueObj = (Integer) PersistentStorage.get(key);

        if (valueObj != null) {
          return valueObj;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return defaultValue;
  }

  @Override
  public long getLong(String key, long defaultValue) {
    if (!isExpired(key)) {
      try {
        Long valueObj = (Long) PersistentStorage.get(key);

        if (valueObj != null) {
          return valueObj;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return defaultValue;
  }

  @Override
  public String getString(String key, String defaultValue) {
    if (!isExpired(key)) {
      try {
        // Empty strings are returned as stored; only null or a non-String object falls back to
        // defaultValue.
        String valueObj = (String) PersistentStorage.get(key);

        if (valueObj != null) {
          return valueObj;
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return defaultValue;
  }
}

package com.lib.cache;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

/**
 * Persistent key value store interface - allows getting and setting of key values
**/

public interface KeyValueStore {

  /**
   * Returns true if the given key exists in the store
   *
   * @param key
   * @return True if the key exists in the store
   */
  public boolean contains(String key);

  /**
   * Removes the given key and value from the store
   *
   * @param key String key to remove
   */
  public void remove(String key);


  /**
   * Clears all keys/values in this store
   */
  public void clear();

  /**
   * Stores the key value
   *
   * @param key String key
   * @param value Boolean value
   */
  public void putBoolean(String key, boolean value);

  /**
   * Stores the key value
   *
   * @param key String key
   * @param value Int Value
   */
  public void putInt(String key, int value);

  /**
   * Stores the key value
   *
   * @param key String key
   * @param value Long value
   */
  public void putLong(String key, long value);

  /**
   * Stores the key value
   *
   * @param key String key
   * @param value String value
   */
  public void putString(String key, String value);

  /**
   * Stores the key value
   *
   * @param key String key
   * @param value JsonObject value
   */
  public void putJsonObject(String key, JsonObject value);

  /**
   * Stores the key value
   *
   * @param key String key
   * @param value JsonArray value
   */
  public void putJsonArray(String key, JsonArray value);

  /**
   * Stores the key value
   *
   * @param key String key
   * @param value Boolean value
   * @param expireMillis Milliseconds before the value expires
   */
  public void putBooleanExpiring(String key, boolean value, long expireMillis);


  /**
   * Returns the boolean value with the given key
   *
   * @param key The key to retrieve the boolean from
   * @param defaultValue The default value to return if the key isn't found
   */
  public boolean getBoolean(String key, boolean defaultValue);

  /**
   * Return the boolean value with the given key
   *
   * Returns false if the key isn't found
   */
  public boolean getBooleanOrFalse(String key);

  /**
   * Return the long value with the given key
   *
   * Returns 0 if the key isn't found
   */
  public long getLongOrZero(String key);

  /**
   * Return the string value with the given key
   *
   * Returns null if the key isn't found
   */
  public String getStringOrNull(String key);

  /**
   * Return the JsonObject value with the given key
   *
   * Returns null if the key isn't found
   */
  public JsonObject getJsonObject(String key);

  /**
   * Return the JsonArray value with the given key
   *
   * Returns null if the key isn't found
   */
  public JsonArray getJsonArray(String key);

  /**
   * Returns the int value with the given key
   *
   * @param key The key to retrieve the integer from
   * @param defaultValue The default value to return if the key isn't found
   */
  public int getInt(String key, int defaultValue);


  /**
   * Returns the long value with the given key
   *
   * @param key The key to retrieve the long from
   * @param defaultValue The default value to return if the key isn't found
   */
  public long getLong(String key, long defaultValue);

  /**
   * Returns the String value with the given key
   *
   * @param key The key to retrieve the string from
   * @param defaultValue The default value to return if the key isn't found
   */
  public String getString(String key, String defaultValue);

}

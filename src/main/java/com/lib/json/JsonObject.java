/*
 * A JSON object that is itself a HashMap. writeMap renders it as JSON, passing each value through
 * Json.writeValue, and typed getters read it back by casting or converting the stored values.
 * toString returns the JSON text, which is what ExpiringKeyValueStore.putJsonObject persists.
 * Members are written in HashMap iteration order, so key order in the output is not stable.
 */
package com.lib.json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JsonObject extends HashMap implements JsonSerializable, JsonStreamable, Map {

  /**
   * Creates a {@code JsonObject} with no name/value mappings.
   */
  public JsonObject(){
    super();
  }

  /**
   * Creates a new {@code JsonObject} by copying all name/value mappings from
   * the given map.
   *
   * @param copyFrom
   *            a map whose keys are of type {@link String} and whose values are
   *            of supported types.
   */
  public JsonObject(Map copyFrom) {
    super(copyFrom);
  }

  public static void writeMap(Map map, Writer writer) throws IOException {
    if (map == null) {
      writer.write("null");
    } else {
      boolean first = true;
      Iterator it = map.entrySet().iterator();
      writer.write('{');

      while (it.hasNext()) {
        if (first) {
          first = false;
        } else {
          writer.write(',');
        }

        Map.Entry entry = (Map.Entry) it.next();
        writer.write('\"');
        // Keys pass through String.valueOf before escaping, so a non-String key such as 7 is
        // written as "7" and a null key as "null".
        writer.write(escapeString(String.valueOf(entry.getKey())));
        writer.write('\"');
        writer.write(':');
        Json.writeValue(entry.getValue(), writer);
      }

      writer.write('}');
    }
  }

  @Override
  public void writeTo(Writer writer) throws IOException {
    writeMap(this, writer);
  }

  public static String mapToString(Map map) {
    StringWriter writer = new StringWriter();
    try {
      writeMap(map, writer);
      return writer.toString();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  public String toJsonString() {
    return mapToString(this);
  }

  @Override
  public String toString() {
    return toJsonString();
  }

  public static String escapeString(String s) {
    return Json.escape(s);
  }

  public int getInt(String key) {
    Object value = get(key);

    // The value must be a Long. intValue keeps only the low 32 bits, so 4294967297L reads as 1.
    return (value != null ? ((Long) value).intValue() : 0);
  }

  public long getLong(String key, long defaultValue) {
    Object value = get(key);

    if (value != null) {
      if (value instanceof String) {
        // Numeric strings are accepted; for example, "42" gives 42, while a non-numeric string
        // throws NumberFormatException.
        return Long.valueOf((String)value);
      } else {
        return (Long) value;
      }
    } else {
      return defaultValue;
    }
  }

  public long getLongOrZero(String key) {
    return getLong(key,0);
  }

  public double getDouble(String key) {
    Object value = get(key);

    // Only a Double is accepted; a Long value such as 3 throws ClassCastException instead of being
    // converted.
    return (value != null ? (Double) value : 0);
  }

  public boolean getBoolean(String key) {
    Object value = get(key);

    return (value != null ? (Boolean) value : false);
  }


  public String getStringOrEmpty(String key) {
    return getString(key,"");
  }


  public String getString(String key, String defaultValue) {
    Object value = get(key);
    String string = null;

    if (value != null) {
      if (value instanceof Long) {
        string = ((Long) value).toString();
      } else if (value instanceof Double) {
        string = ((Double) value).toString();
      } else if (value instanceof String) {
        string = (String) value;
      }
    }

    // Values of other types, such as Boolean, and empty strings both yield defaultValue, so
    // getStringOrEmpty never returns null.
    return (string == null || string.length() == 0) ? defaultValue : string;
  }


  public JsonArray getJsonArray(String key) {
    Object value = get(key);

    return (JsonArray) value;
  }


  public JsonObject getJsonObject(String key) {
    JsonObject value = null;

    try {
      value = (JsonObject) get(key);

      if (value == null) {
        value = new JsonObject();
      }
    } catch (ClassCastException e) {
      // This method never returns null: a missing key or a non-object value gives a new empty
      // JsonObject. That object is not put into this map, so changes made to it are not kept.
      value = new JsonObject();
    }

    return value;
  }
}

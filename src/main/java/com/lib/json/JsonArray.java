/*
 * A JSON array that is itself an ArrayList, together with static writers that turn collections and
 * each primitive or object array type into JSON array text on a Writer. Elements go through
 * Json.writeValue, which calls back into these writers or into JsonObject.writeMap for nested
 * containers. Nesting is therefore handled by mutual recursion between the classes. toString and
 * toJsonString both render through collectionToString into a StringWriter, and this produces the
 * text that ExpiringKeyValueStore.putJsonArray stores. The getters cast elements directly, so
 * their results depend on what was placed in the list.
 */
package com.lib.json;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class JsonArray extends ArrayList implements JsonSerializable, JsonStreamable {

  public static void writeCollection(Collection collection, Writer writer) throws IOException {
    if (collection == null) {
      writer.write("null");
    } else {
      // The first flag puts a comma before every element except the first; for example, the
      // elements 1, null and "a" give [1,null,"a"].
      boolean first = true;
      Iterator it = collection.iterator();
      writer.write('[');

      while (it.hasNext()) {
        if (first) {
          first = false;
        } else {
          writer.write(',');
        }

        Object o = it.next();
        if ( o == null) {
          writer.write("null");
        } else {
          Json.writeValue(o, writer);
        }
      }

      writer.write(']');
    }
  }

  @Override
  public void writeTo(Writer writer) throws IOException {
    writeCollection(this,writer);
  }

  public static String collectionToString(Collection collection) {
    StringWriter writer = new StringWriter();
    try {
      writeCollection(collection,writer);
      return writer.toString();
    } catch (IOException e){
      // The checked IOException is wrapped in a RuntimeException, so callers such as toJsonString
      // need not declare it.
      throw new RuntimeException(e);
    }
  }

  public static void writeBytes(byte[] bytes, Writer writer) throws IOException {
    if (bytes == null) {
      writer.write("null");
    } else {
      // An empty array is handled separately so that the code below can always write element 0
      // before the comma-prefixed rest.
      if (bytes.length == 0) {
        writer.write("[]");
      } else {
        writer.write("[");
        // Java bytes are signed, so a byte holding 0xFF is written as -1.
        writer.write(String.valueOf(bytes[0]));

        for (int i = 1; i < bytes.length; i++) {
          writer.write(",");
          writer.write(String.valueOf(bytes[i]));
        }

        writer.write("]");
      }
    }
  }

  public static void writeShorts(short[] shorts, Writer writer) throws IOException {
    if (shorts == null) {
      writer.write("null");
    } else {
      if (shorts.length == 0) {
        writer.write("[]");
      } else {
        writer.write("[");
        writer.write(String.valueOf(shorts[0]));

        for (int i = 1; i < shorts.length; i++) {
          writer.write(",");
          writer.write(String.valueOf(shorts[i]));
        }

        writer.write("]");
      }
    }
  }

  public static void writeInts(int[] ints, Writer writer) throws IOException {
    if (ints == null) {
      writer.write("null");
    } else {
      if (ints.length == 0) {
        writer.write("[]");
      } else {
        writer.write("[");
        writer.write(String.valueOf(ints[0]));

        for (int i = 1; i < ints.length; i++) {
          writer.write(",");
          writer.write(String.valueOf(ints[i]));
        }

        writer.write("]");
      }
    }
  }

  public static void writeLongs(long[] longs, Writer writer) throws IOException {
    if (longs == null) {
      writer.write("null");
    } else {
      if (longs.length == 0) {
        writer.write("[]");
      } else {
        writer.write("[");
        writer.write(String.valueOf(longs[0]));

        for (int i = 1; i < longs.length; i++) {
          writer.write(",");
          writer.write(String.valueOf(longs[i]));
        }

        writer.write("]");
      }
    }
  }

  public static void writeFloats(float[] floats, Writer writer) throws IOException {
    if (floats == null) {
      writer.write("null");
    } else {
      if (floats.length == 0) {
        writer.write("[]");
      } else {
        writer.write("[");
        // NaN and infinities have no JSON form and are written as null, which matches
        // Json.writeValue for boxed values; for example, {1.5f, NaN} gives [1.5,null].
        writer.write(Float.isNaN(floats[0]) || Float.isInfinite(floats[0]) ? "null" : String.valueOf(floats[0]));

        for (int i = 1; i < floats.length; i++) {
          writer.write(",");
          writer.write(Float.isNaN(floats[i]) || Float.isInfinite(floats[i]) ? "null" : String.valueOf(floats[i]));
        }

        writer.write("]");
      }
    }
  }

  public static void writeDoubles(double[] doubles, Writer writer) throws IOException {
    if (doubles == null) {
      writer.write("null");
    } else {
      if (doubles.length == 0) {
        writer.write("[]");
      } else {
        writer.write("[");
        // Same rule as writeFloats: {2.0, Infinity} becomes [2.0,null].
        writer.write(Double.isNaN(doubles[0]) || Double.isInfinite(doubles[0]) ? "null" : String.valueOf(doubles[0]));

        for (int i = 1; i < doubles.length; i++) {
          writer.write(",");
          writer.write(Double.isNaN(doubles[i]) || Double.isInfinite(doubles[i]) ? "null" : String.valueOf(doubles[i]));
        }

        writer.write("]");
      }
    }
  }

  public static void writeBooleans(boolean[] booleans, Writer writer) throws IOException {
    if (booleans == null) {
      writer.write("null");
    } else {
      if (booleans.length == 0) {
        writer.write("[]");
      } else {
        writer.write("[");
        writer.write(String.valueOf(booleans[0]));

        for (int i = 1; i < booleans.length; i++) {
          writer.write(",");
          writer.write(String.valueOf(booleans[i]));
        }

        writer.write("]");
      }
    }
  }

  public static void writeChars(char[] chars, Writer writer) throws IOException {
    if (chars == null) {
      writer.write("null");
    } else {
      if (chars.length == 0) {
        writer.write("[]");
      } else {
        writer.write("[");
        // Each char becomes a one-character JSON string escaped by Json.writeValue; for example,
        // {'a', '"'} gives ["a","\""].
        Json.writeValue(String.valueOf(chars[0]), writer);

        for (int i = 1; i < chars.length; i++) {
          writer.write(",");
          Json.writeValue(String.valueOf(chars[i]), writer);
        }

        writer.write("]");
      }
    }
  }

  public static void writeObjects(Object[] objects, Writer writer) throws IOException {
    if (objects == null) {
      writer.write("null");
    } else {
      if (objects.length == 0) {
        writer.write("[]");
      } else {
        writer.write("[");
        // Elements may be of any type, including null and nested arrays, because Json.writeValue
        // dispatches on each one.
        Json.writeValue(objects[0],writer);

        for (int i = 1; i < objects.length; i++) {
          writer.write(",");
          Json.writeValue(objects[i],writer);
        }

        writer.write("]");
      }
    }
  }

  @Override
  public String toJsonString() {
    return collectionToString(this);
  }

  @Override
  public String toString() {
    // Returns JSON text instead of ArrayList's default list text, so string concatenation and
    // storage see valid JSON.
    return toJsonString();
  }


  public long getLongAt(int index) {
    Object value = get(index);

    // A null element reads as 0, while an element that is not a Long, such as an Integer or a
    // Double, throws ClassCastException.
    return (value != null ? (Long) value : 0);
  }


  public JsonObject getJsonObjectAt(int index) {
    // An index outside the list throws IndexOutOfBoundsException from get. A non-object element
    // throws ClassCastException, and a null element is returned as null.
    return (JsonObject)get(index);
  }
}

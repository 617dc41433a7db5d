package com.lib.json;

import com.lib.json.parser.JsonParser;
import com.lib.json.parser.ParseException;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

public class Json {

  public static Object parse(String jsonString) throws ParseException {
    return new JsonParser().parse(jsonString);
  }


  //-- SERIALIZATION

  /**
   * Convert a object to JSON and write it to the provided writer.
   * 
   * General Rules:
   * 
   * 1. null is written as a null string 2. Number and Boolean instances
   * simply have .toString() called; JsonStreamable instances write
   * themselves and JsonSerializable instances provide their JSON string.
   * 3. JsonObject and JsonArray are written as JSON map segments and JSON
   * array segments respectively. 4. Any instances derived from the
   * java.util.Map and java.util.Collection classes will also be written as
   * JsonObject and JsonArray respectively. 5. Any Java array is also written
   * as a JsonArray when possible.
   * 
   * For all other classes, this method will call the classes toString()
   * method.
   */
  public static void writeValue(Object value, Writer writer) throws IOException {
    if (value == null) {
      writer.write("null");
    } else if (value instanceof String) {
      writer.write('\"');
      writer.write(escape((String) value));
      writer.write('\"');
    } else if (value instanceof Double) {
      if (((Double) value).isInfinite() || ((Double) value).isNaN()) {
        writer.write("null");
      } else {
        writer.write(value.toString());
      }
    } else if (value instanceof Float) {
      if (((Float) value).isInfinite() || ((Float) value).isNaN()) {
        writer.write("null");
      } else {
        writer.write(value.toString());
      }
    } else if (value instanceof Number) {
      writer.write(value.toString());
    } else if (value instanceof Boolean) {
      writer.write(value.toString());
    } else if (value instanceof JsonStreamable) {
      ((JsonStreamable) value).writeTo(writer);
    } else if (value instanceof JsonSerializable) {
      writer.write(((JsonSerializable) value).toJsonString());
    } else if (value instanceof Map) {
      JsonObject.writeMap((Map) value,writer);
    } else if (value instanceof Collection) {
      JsonArray.writeCollection((Collection) value, writer);
    } else if (value instanceof byte[]) {
      JsonArray.writeBytes((byte[]) value, writer);
    } else if (value instanceof short[]) {
      JsonArray.writeShorts((short[]) value, writer);
    } else if (value instanceof int[]) {
      JsonArray.writeInts((int[]) value, writer);
    } else if (value instanceof long[]) {
      JsonArray.writeLongs((long[]) value, writer);
    } else if (value instanceof float[]) {
      JsonArray.writeFloats((float[]) value, writer);
    } else if (value instanceof double[]) {
      JsonArray.writeDoubles((double[]) value, writer);
    } else if (value instanceof boolean[]) {
      JsonArray.writeBooleans((boolean[]) value, writer);
    } else if (value instanceof char[]) {
      JsonArray.writeChars((char[]) value, writer);
    } else if (value instanceof Object[]) {
      JsonArray.writeObjects((Object[]) value, writer);
    } else {

      /*
       * Unrecognized types We just use toString() to output these to the
       * stream.
       */
      writer.write(value.toString());

    }
  }

  public static String escape(String s) {
    if (s == null) {
      return null;
    }

    // Escape the string if required and write to a string buffer
    StringBuffer buffer = new StringBuffer();
    appendEscaped(s, buffer);

    return buffer.toString();
  }

  static void appendEscaped(String s, StringBuffer sb) {
    int length = s.length();

    for (int i = 0; i < length; i++) {
      char c = s.charAt(i);
      switch (c) {
      case '"':
        sb.append("\\\"");
        break;
      case '\\':
        sb.append("\\\\");
        break;
      case '\b':
        sb.append("\\b");
        break;
      case '\f':
        sb.append("\\f");
        break;
      case '\n':
        sb.append("\\n");
        break;
      case '\r':
        sb.append("\\r");
        break;
      case '\t':
        sb.append("\\t");
        break;
      case '/':
        sb.append("\\/");
        break;
      default:
        if ((c >= '\u0000' && c <= '\u001F') || (c >= '\u007F' && c <= '\u009F') || (c >= '\u2000' && c <= '\u20FF')) {
          String hex = Integer.toHexString(c);
          sb.append("\\u");
          for (int k = 0; k < 4 - hex.length(); k++) {
            sb.append('0');
          }
          sb.append(hex.toUpperCase());
        } else {
          sb.append(c);
        }
      }
    }
  }

}

package com.lib.json;

import java.io.IOException;
import java.io.Writer;

/**
 * To hook into default com.lib.json.Json serialization
 *
 * If an object being serialized implements this interface, this method is called and
 * it is expected to write the JSON representation of the object to the writer.
 */

public interface JsonStreamable {

  /**
   * Json.writeValue checks this before JsonSerializable, so a class implementing both is written
   * through this method.
   */
  public void writeTo(Writer writer) throws IOException;

}

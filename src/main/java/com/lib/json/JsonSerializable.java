package com.lib.json;

/**
 * Json.writeValue writes the returned string unquoted, so it must already be valid JSON.
 */
public interface JsonSerializable {

  /**
   * To hook into the default serialization and provide a custom representation
   * of a object return the desired JSON string.
   */
	public String toJsonString();
	
}

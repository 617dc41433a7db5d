package com.lib.json.parser;

/**
 * Thrown by {@link JsonParser#parse(String)} when the text is not valid JSON; the message names the
 * position of the first character that could not be read.
 */
public class ParseException extends Exception {
    public ParseException(String message, int position) {
        super(message + " at position " + position);
    }
}

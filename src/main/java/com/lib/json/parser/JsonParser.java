/*
 * Parses JSON text by recursive descent over one shared cursor: parse resets text and pos, then
 * readValue looks at the first non-space character and hands off to the matching reader. Each
 * reader consumes its token and leaves pos just past it. readObject and readArray call readValue
 * again for each nested value. Because text and pos are instance fields, calls on one instance
 * must not overlap. Every error is a ParseException that carries the value of pos where reading
 * stopped.
 */
package com.lib.json.parser;

import com.lib.json.JsonArray;
import com.lib.json.JsonObject;

/**
 * Reads JSON text into the values {@link com.lib.json.JsonObject}'s readers expect: objects become
 * JsonObject, arrays JsonArray, integers Long, other numbers Double, then String, Boolean or null.
 * Text after the first value, other than white space, is an error.
 */
public class JsonParser {
    /**
     * The text being read; set by parse and only read by the helpers.
     */
    private String text;
    /**
     * Index of the next unread character; every reader advances it and error messages report it.
     */
    private int pos;

    public Object parse(String json) throws ParseException {
        if (json == null) {
            throw new ParseException("no text", 0);
        }
        // Resetting both fields here lets one instance parse several texts in turn.
        text = json;
        pos = 0;
        Object value = readValue();
        // Only white space may follow the value: for "1 2", readValue stops at index 1, skipSpace
        // moves to 2, and 2 < 3 throws "unexpected text at position 2".
        skipSpace();
        if (pos < text.length()) {
            throw new ParseException("unexpected text", pos);
        }
        return value;
    }

    private Object readValue() throws ParseException {
        skipSpace();
        if (pos >= text.length()) {
            throw new ParseException("unexpected end", pos);
        }
        char c = text.charAt(pos);
        // Only the first character picks the reader, so a 't' that does not start "true" fails
        // later in readWord, not here.
        switch (c) {
            case '{':
                return readObject();
            case '[':
                return readArray();
            case '"':
                return readString();
            case 't':
                return readWord("true", Boolean.TRUE);
            case 'f':
                return readWord("false", Boolean.FALSE);
            case 'n':
                return readWord("null", null);
            default:
                // A number must start with '-' or a digit, so "+1" or ".5" reaches the error
                // below.
                if (c == '-' || (c >= '0' && c <= '9')) {
                    return readNumber();
                }
                throw new ParseException("unexpected character '" + c + "'", pos);
        }
    }

    private JsonObject readObject() throws ParseException {
        JsonObject object = new JsonObject();
        // Steps over the '{' that readValue saw.
        pos++;
        skipSpace();
        // peek returns 0 at the end of text, so "{" alone does not match here and fails below as
        // "expected a key".
        if (peek() == '}') {
            pos++;
            return object;
        }
        while (true) {
            skipSpace();
            // Keys must be strings; this check also rejects a trailing comma, as in {"a":1,}.
            if (peek() != '"') {
                throw new ParseException("expected a key", pos);
            }
            String key = readString();
            skipSpace();
            expect(':');
            object.put(key, readValue());
            skipSpace();
            // A comma loops back for another key; anything else must be the closing brace.
            if (peek() == ',') {
                pos++;
            } else {
                expect('}');
                return object;
            }
        }
    }

    private JsonArray readArray() throws ParseException {
        JsonArray array = new JsonArray();
        pos++;
        skipSpace();
        if (peek() == ']') {
            pos++;
            return array;
        }
        while (true) {
            // After a comma another value is required, so "[1,]" fails in readValue on the ']'.
            array.add(readValue());
            skipSpace();
            if (peek() == ',') {
                pos++;
            } else {
                expect(']');
                return array;
            }
        }
    }

    private String readString() throws ParseException {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            // The post-increment leaves pos past the character just read, including the closing
            // quote.
            char c = text.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            // A backslash as the last character leaves the loop and reports an unterminated
            // string.
            if (pos >= text.length()) {
                break;
            }
            char e = text.charAt(pos++);
            switch (e) {
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'u':
                    if (pos + 4 > text.length()) {
                        throw new ParseException("bad unicode escape", pos);
                    }
                    try {
                        sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    } catch (NumberFormatException ex) {
                        throw new ParseException("bad unicode escape", pos);
                    }
                    pos += 4;
                    break;
                // Any other escaped character is kept as itself, which gives the right result for
                // \", \\ and \/.
                default:
                    sb.append(e);
            }
        }
        // Reached only when the text ends before a closing quote.
        throw new ParseException("unterminated string", pos);
    }

    private Object readNumber() throws ParseException {
        int start = pos;
        boolean decimal = false;
        // Collects the run of digits, signs, '.', 'e' and 'E', and leaves the checking to valueOf:
        // "12" gives Long 12, "1.5e3" gives Double 1500.0, and "1-2" or a value past Long range
        // throws "bad number".
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (c == '.' || c == 'e' || c == 'E') {
                decimal = true;
            } else if (!(c == '-' || c == '+' || (c >= '0' && c <= '9'))) {
                break;
            }
            pos++;
        }
        String number = text.substring(start, pos);
        try {
            return decimal ? (Object) Double.valueOf(number) : (Object) Long.valueOf(number);
        } catch (NumberFormatException e) {
            throw new ParseException("bad number " + number, start);
        }
    }

    private Object readWord(String word, Object value) throws ParseException {
        // Matches the whole word at pos. "nul" fails here; in "trueX" the X is left for the caller
        // to reject.
        if (!text.startsWith(word, pos)) {
            throw new ParseException("unexpected word", pos);
        }
        pos += word.length();
        return value;
    }

    private void expect(char c) throws ParseException {
        if (peek() != c) {
            throw new ParseException("expected '" + c + "'", pos);
        }
        pos++;
    }

    private char peek() {
        // 0 stands for end of text, so callers can compare without a bounds check.
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private void skipSpace() {
        // Character.isWhitespace accepts more characters than the four that JSON defines.
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
    }
}

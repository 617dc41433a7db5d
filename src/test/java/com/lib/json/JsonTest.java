/*
 * Checks Json.parse together with the JsonObject and JsonArray readers. The tests cover typed
 * getters on a reply shaped like a server response, a round trip through toJsonString, and a
 * ParseException for malformed text.
 */
package com.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lib.json.parser.ParseException;

import org.junit.Test;

public class JsonTest {

    @Test
    public void parsesServerReplyIntoTheTypesTheReadersExpect() throws Exception {
        JsonObject rsp = (JsonObject) Json.parse("{\"result\":1,\"pcursor\":\"no_more\",\"has_new\":true,"
                + "\"score\":1.5,\"feeds\":[{\"video_id\":101,\"video_caption\":\"hi \\\"#dance\\\" \\u00e9\\n\","
                + "\"music\":null}]}");
        // The same value 1 can be read as an int and also as the string "1".
        assertEquals(1, rsp.getInt("result"));
        assertEquals("1", rsp.getString("result", null));
        assertTrue(rsp.getBoolean("has_new"));
        assertEquals(1.5, rsp.getDouble("score"), 0);
        JsonObject feed = rsp.getJsonArray("feeds").getJsonObjectAt(0);
        assertEquals(101L, feed.getLongOrZero("video_id"));
        assertEquals("hi \"#dance\" \u00e9\n", feed.getStringOrEmpty("video_caption"));
        // A key with a null value is still present, and get returns null for it.
        assertTrue(feed.containsKey("music"));
        assertNull(feed.get("music"));
    }

    @Test
    public void writtenTextParsesBackToTheSameValues() throws Exception {
        JsonObject o = new JsonObject();
        o.put("name", "a/b\t\"c\"");
        o.put("n", -42L);
        JsonArray a = new JsonArray();
        a.add(Boolean.FALSE);
        a.add(2.25);
        a.add(new JsonObject());
        o.put("list", a);
        // Equality compares the whole tree, so the escaped string, -42 and 2.25 must all survive
        // being written out and parsed back.
        assertEquals(o, Json.parse(o.toJsonString()));
    }

    @Test
    public void rejectsBrokenText() {
        // The inputs are an unclosed object, a missing colon, a trailing comma, trailing text, an
        // unterminated string, a cut-off literal, empty input and an unquoted key.
        for (String bad : new String[]{"{\"a\":1", "{\"a\" 1}", "[1,]", "{\"a\":1} x", "\"open", "tru", "", "{a:1}"}) {
            try {
                Json.parse(bad);
                // This is reached only when parse returns normally for bad input.
                fail("parsed " + bad);
            } catch (ParseException expected) {
            }
        }
    }
}

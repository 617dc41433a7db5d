package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's backend: one parsed request. Parameters come from the query string, the
 * Cookie header and the body (form-encoded or multipart). Multipart text parts may arrive
 * JSON-quoted and are unquoted; file parts (those with a filename) are kept as bytes.
 */
public final class Req {
    private final Map<String, String> query = new HashMap<>();
    private final Map<String, String> cookies = new HashMap<>();
    private final Map<String, String> body = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    Req(HttpExchange ex) throws IOException {
        parseForm(ex.getRequestURI().getRawQuery(), query);
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            for (String c : cookie.split(";")) {
                int eq = c.indexOf('=');
                if (eq > 0) cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
            }
        }
        byte[] data = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            parseMultipart(data, type.replaceAll("(?i).*boundary=\"?([^\";]+)\"?.*", "$1"));
        } else {
            parseForm(new String(data, StandardCharsets.UTF_8), body);
        }
    }

    private static void parseForm(String s, Map<String, String> out) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] data, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < data.length && data[start] == '-' && data[start + 1] == '-') break;
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(data, delim, start);
            if (headEnd < 0 || next < 0) break;
            String head = new String(data, start, headEnd - start, StandardCharsets.UTF_8);
            int end = next - 2; // the CRLF before the delimiter
            byte[] content = java.util.Arrays.copyOfRange(data, headEnd + 4, Math.max(headEnd + 4, end));
            String name = head.replaceAll("(?is).*\\bname=\"([^\"]*)\".*", "$1");
            if (name.startsWith("__") || head.matches("(?is).*\\bfilename=.*")) {
                files.put(name, content);
            } else {
                String v = new String(content, StandardCharsets.UTF_8);
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    try {
                        v = (String) Json.parse(v);
                    } catch (RuntimeException e) {
                        v = v.substring(1, v.length() - 1);
                    }
                }
                body.put(name, v);
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = from; i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A parameter from the body, else the query string, else a cookie; null when absent. */
    public String get(String name) {
        String v = body.get(name);
        if (v == null) v = query.get(name);
        return v != null ? v : cookies.get(name);
    }

    /** A parameter as a long, or def when absent or not a number. */
    public long num(String name, long def) {
        try {
            return Long.parseLong(get(name).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    /**
     * The current user: the request's user_id parameter (query string first, then body, then
     * cookie; the app sends it among its common params), 0 when absent.
     */
    public long me() {
        String v = query.get("user_id");
        if (v == null) v = body.get("user_id");
        if (v == null) v = cookies.get("user_id");
        try {
            return Long.parseLong(v.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The file part's bytes, or null. */
    public byte[] file(String name) {
        return files.get(name);
    }
}

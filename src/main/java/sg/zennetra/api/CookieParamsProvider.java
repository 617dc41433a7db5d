package sg.zennetra.api;

import com.lib.json.JsonObject;
import com.velbeno.router.RouteType;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import sg.zennetra.util.Tools;

/**
 * Builds the common API params (Tools.addCommonParams) as a query string.
 */
public class CookieParamsProvider {

    /**
     * Returns the common params as "k=v&k=v". Every route type gets the same params; with encode
     * the values are URL-encoded (UTF-8).
     */
    public static String buildCookie(RouteType routeType, boolean encode) {
        JsonObject params = Tools.addCommonParams(null);
        StringBuilder sb = new StringBuilder();
        for (Object o : params.entrySet()) {
            Map.Entry entry = (Map.Entry) o;
            String value = entry.getValue() == null ? "" : String.valueOf(entry.getValue());
            if (encode) {
                try {
                    value = URLEncoder.encode(value, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(entry.getKey()).append('=').append(value);
        }
        return sb.toString();
    }
}

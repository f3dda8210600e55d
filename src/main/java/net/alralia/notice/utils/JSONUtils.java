/*
 * Wraps org.json parsing so that malformed text returns null instead of throwing, which means
 * callers must check the result for null.
 */
package net.alralia.notice.utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {

    public static final JSONObject newJSONObject(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            // Any exception while parsing ends here and falls through to the null return.
            Trace.Error("LOG", e.toString());
        }
        return null;
    }

    public static final JSONArray newJSONArray(String text) {
        try {
            return new JSONArray(text);
        } catch (Exception e) {
            Trace.Error("LOG", e.toString());
        }
        return null;
    }
}

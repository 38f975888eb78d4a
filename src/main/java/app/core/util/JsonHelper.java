package app.core.util;

import org.json.JSONException;
import org.json.JSONObject;

/** JSON helpers. */
public final class JsonHelper {
    private JsonHelper() {
    }

    /** Puts the value under the key unless it is null (a null leaves the key out). */
    public static void setValue(JSONObject json, String key, Object value) {
        if (value == null) return;
        try {
            json.put(key, value);
        } catch (JSONException e) {
            app.util.Logger2.e("OM.JsonHelper", e.getMessage());
        }
    }
}

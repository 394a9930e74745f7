/*
 * Reads an optional string from JSON, giving null when the key is absent, holds JSON null, is
 * empty or is the text "null".
 */
package happy.mom.android.models;

import org.json.JSONObject;

public final class TrackerTypesKt {

    static final String optNullableString(JSONObject json, String key) {
        if (!json.has(key)) {
            return null;
        } else if (json.isNull(key)) {
            return null;
        } else {
            String value = json.optString(key);
            return value.length() > 0 && !value.equals("null") ? value : null;
        }
    }
}

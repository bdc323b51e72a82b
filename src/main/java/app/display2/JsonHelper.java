/*
 * Holds static JSON helpers used by DisplayPage: reading buttons, and converting flat string maps
 * to and from JSON objects.
 */
package app.display2;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class JsonHelper {

    @NonNull
    public static ButtonConfig parseButtons(@NonNull JSONObject jsonObject) throws JSONException {
        // -- parse buttons
        if (jsonObject.has("buttons")) {
            // A config that fails to parse is raised as a JSONException, which ends DisplayPage's
            // parsing of every later field.
            final ButtonConfig parsed = ButtonConfig.fromJson(jsonObject.get("buttons"));
            if (parsed == null) {
                throw new JSONException("buttons FAILED");
            }
            return parsed;
        } else {
            // no buttons in json -- assign empty (but ready to use instance)
            return new ButtonConfig();
        }
    }

    @NonNull
    public static Map<String,String> parseStringMap(@NonNull JSONObject jsonObject) {
        final Map<String, String> map = new HashMap<>();

        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String next = it.next();
            // Non-string values are stored as their text form, so nested objects become JSON text.
            map.put(next, jsonObject.optString(next));
        }

        return map;
    }

    @NonNull
    public static JSONObject toJsonObject(@NonNull Map<String,String> stringMap) throws JSONException {
        final JSONObject json = new JSONObject();
        final Iterator<Map.Entry<String, String>> it = stringMap.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<String, String> next = it.next();
            json.put(next.getKey(), next.getValue());
        }
        return json;
    }

    @NonNull
    public static Map<String,String> optStringMap(@NonNull JSONObject json, @NonNull String key,
                                          @NonNull Map<String, String> defaultValue) {
        // When the key is absent or not an object, the caller's own default map is returned, not a
        // copy.
        JSONObject jsonObj = json.optJSONObject(key);
        if (jsonObj != null) {
            return parseStringMap(jsonObj);
        }
        return defaultValue;
    }
}

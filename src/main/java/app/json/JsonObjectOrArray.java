/*
 * Holds parsed JSON text as either an object or an array, so callers can parse without knowing the
 * top-level shape in advance. parse looks at the first non-whitespace character to choose the
 * wrapper, and returns null when the text is not valid JSON of that shape. The getters then return
 * null for whichever side is absent.
 */
package app.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.PrefixLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectOrArray {
    @Nullable private final JsonObjectWrapper objectWrapper;
    @Nullable private final JsonArrayWrapper arrayWrapper;
    @NonNull private static final PrefixLogger LOG = new PrefixLogger("JsonObjectOrArray");

    /**
     * Each constructor fills one side and sets the other to null, so the getters return a value
     * for only the side that was passed in.
     */
    public JsonObjectOrArray(@NonNull final JsonObjectWrapper _objectWrapper) {
        this.objectWrapper = _objectWrapper;
        this.arrayWrapper = null;
    }

    public JsonObjectOrArray(@NonNull final JsonArrayWrapper _arrayWrapper) {
        this.arrayWrapper = _arrayWrapper;
        this.objectWrapper = null;
    }

    @Nullable
    public static JsonObjectOrArray parse(@NonNull final String s) {
        // Any text not starting with '[' goes to JSONObject, so a bare scalar such as "42" or
        // malformed text throws JSONException and yields null instead of an exception.
        try {
            // a '[' after optional leading whitespace means the text is an array
            if (s.matches("(?s)^\\s*?\\[.*"))
                return new JsonObjectOrArray(new JsonArrayWrapper(new JSONArray(s)));
            else
                return new JsonObjectOrArray(new JsonObjectWrapper(new JSONObject(s)));
        } catch (final JSONException e) {
            LOG.error("fromStream JSONException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    @Nullable
    public JSONArray getJsonArray() {
        return (this.arrayWrapper != null) ? this.arrayWrapper.getArray() : null;
    }

    @Nullable
    public JSONObject getJsonObject() {
        return (this.objectWrapper != null) ? this.objectWrapper.getJsonObject() : null;
    }

    @Nullable
    public JsonArrayWrapper getArrayWrapper() {
        return this.arrayWrapper;
    }

    @Nullable
    public JsonObjectWrapper getObjectWrapper() {
        return this.objectWrapper;
    }

    @NonNull
    @Override
    public String toString() {
        // The object side is checked first, and an empty string is returned when neither wrapper
        // is set.
        if (this.objectWrapper != null) return this.objectWrapper.toString();
        if (this.arrayWrapper != null) return this.arrayWrapper.toString();
        PrefixLogger.logStatic();
        return "";
    }
}

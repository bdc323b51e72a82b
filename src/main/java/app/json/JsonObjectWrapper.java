package app.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.units.TimeInstant;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wraps a JSONObject.
 */
@SuppressWarnings("WeakerAccess")
public class JsonObjectWrapper {

    public static class ValueException extends Exception {

        public ValueException(@NonNull final String reason) {
            super(reason);
        }
    }

    /**
     * The object is held by reference. putValue and removeValue change the instance passed to the
     * constructor, and getJson returns that same instance.
     */
    @NonNull
    private final JSONObject json;

    public JsonObjectWrapper(@NonNull JSONObject json) {
        this.json = json;
    }

    public JsonObjectWrapper() {
        json = new JSONObject();
    }

    /**
     * Get a boolean from a JSONObject, where the default value is null.
     *
     * @param key String
     * @return the value, or null
     */
    public @Nullable Boolean optBoolean(@NonNull final String key) {
        // The opt* methods read one literal key. The get* methods use the JsonHelper path lookup,
        // where a colon separates levels and an empty string counts as missing.
        return JsonHelper.optBoolean(json, key);
    }

    public boolean optBooleanOr(@NonNull final String key,
                                boolean defaultValue) {
        // Unlike JsonHelper.optBooleanOr, JSON null and other types fall back to the default
        // without logging.
        Boolean value = optBoolean(key);
        return value != null ? value : defaultValue;
    }

    /**
     * Get a double from a JSONObject, where the default value is specified.
     *
     * @param key String
     * @param defaultValue returned if value not found
     * @return the value, or specified default
     */
    public double optDoubleOr(@NonNull final String key,
                              double defaultValue) {
        Double value = optDouble(key);
        return value != null ? value : defaultValue;
    }

    public @Nullable Double optDouble(@NonNull final String key) {
        // Numeric strings are converted too, through JsonHelper.toNumber.
        Number value = JsonHelper.optNumber(json, key);
        return (value != null) ? value.doubleValue() : null;
    }

    /**
     * Get an int from a JSONObject, where the default value is specified. This handles
     * situations where in an array an object has a missing or null value for the a key.
     *
     * @param key String
     * @param defaultValue default defaultValue if value not found or is null
     * @return an int
     */
    public int optIntOr(final String key,
                        final int defaultValue) {
        // Fractions are dropped: 2.9 gives 2.
        Integer value = optInteger(key);
        return (value != null) ? value : defaultValue;
    }

    /**
     * Get a int from a JSONObject, where the default value is null.
     *
     * @param key String
     * @return the value, or null
     */
    public @Nullable Integer optInteger(@NonNull final String key) {
        Number value = JsonHelper.optNumber(json, key);
        return (value != null) ? value.intValue() : null;
    }

    public @NonNull
    JSONObject getJson() {
        return json;
    }

    public @Nullable String optString(@NonNull final String key) {
        return JsonHelper.optString(json, key);
    }

    public @NonNull String optStringOr(@NonNull final String key,
                                  @NonNull final String defaultValue) {
        String value = optString(key);
        return value != null ? value : defaultValue;
    }

    public boolean putValue(@NonNull final String key,
                            @NonNull final Object value) {
        // Returns true when the key was absent or its previous value is not equal to the new one.
        // Also returns false on JSONException.
        return JsonHelper.putValue(json, key, value);
    }

    public @Nullable Boolean getBoolean(@NonNull final String key) {
        return JsonHelper.getBoolean(json, key);
    }

    public boolean getBooleanOr(@NonNull final String key,
                                boolean defaultValue) {
        return JsonHelper.getBooleanOr(json, key, defaultValue);
    }

    public double getDoubleOr(@NonNull final String key,
                              double defaultValue) {
        return JsonHelper.getDoubleOr(json, key, defaultValue);
    }

    public @Nullable Double getDouble(final String key) {
        return JsonHelper.getDouble(json, key);
    }

    public int getIntOr(final String key,
                        final int defaultValue) {
        return JsonHelper.getIntOr(json, key, defaultValue);
    }

    /**
     * Returns a string representation of the wrapped object.
     */
    @NonNull
    @Override
    public String toString() {
        return "JsonObject [" + json + "]";
    }

    /**
     * Get an integer from a JSONObject, where the default value is null.
     *
     * @param key String
     * @return the value, or null
     */
    public @Nullable Integer getInteger(@NonNull final String key) {
        return JsonHelper.getInteger(json, key);
    }

    /**
     * Get a JSONArray from a JSONObject, where the default value is null.
     *
     * @param key String
     * @return the value, or null
     */
    public @Nullable JSONArray getJsonArray(@NonNull final String key) {
        return JsonHelper.getJsonArray(json, key);
    }

    /**
     * Get a JSONObject from a JSONObject, where the default value is null.
     *
     * @param key String
     * @return the value, or null
     */
    /**
     * The wrapped object itself, so changes through it show in this wrapper.
     */
    public @NonNull JSONObject getJsonObject() {
        return json;
    }

    public @Nullable JSONObject getJsonObject(@NonNull final String key) {
        return JsonHelper.getJsonObject(json, key);
    }

    public @Nullable JsonArrayWrapper getJsonArrayWrapper(@NonNull final String key) {
        return JsonHelper.getJsonArrayWrapper(json, key);
    }

    public  @Nullable JsonObjectWrapper getJsonObjectWrapper(@NonNull final String key) {
        return JsonHelper.getJsonObjectWrapper(json, key);
    }

    /**
     * Get a long from a JSONObject, where the default value is specified.
     *
     * @param key String
     * @param defaultValue return if value not found
     * @return the value, or specified default
     */
    public long getLongOr(@NonNull final String key,
                          long defaultValue) {
        return JsonHelper.getLongOr(json, key, defaultValue);

    }

    /**
     * Get a long from a JSONObject, where the default value is null.
     *
     * @param key String
     * @return the value, or null
     */
    public @Nullable Long getLong(@NonNull final String key) {
        return JsonHelper.getLong(json, key);
    }

    /**
     * Get a number from a JSONObject, where the default value is null.
     *
     * @param key String
     * @return the value, or null
     */
    public @Nullable Number getNumber(@NonNull final String key) {
        return JsonHelper.getNumber(json, key);
    }

    /**
     * Get a number from a JSONObject, where the default value is specified.
     *
     * @param key String
     * @return the value, or specified default
     */
    public @NonNull
    Number getNumberOr(@NonNull final String key,
                       @NonNull final Number defaultValue) {
        return JsonHelper.getNumberOr(json, key, defaultValue);
    }

    /**
     * Get a string from a JSON object, where the default value is null.
     *
     * @param key String
     * @return a STring, or null if the value is missing or not a string
     */
    public @Nullable String getString(@NonNull final String key) {
        return JsonHelper.getString(json, key);
    }

    /**
     * Get a string from a JSON object, where the default value is specified.
     *
     * @param key String
     * @return a String, or specified default if the value is missing or not a string
     */
    public @NonNull
    String getStringOr(@NonNull final String key,
                       @NonNull final String defaultValue) {
        return JsonHelper.getStringOr(json, key, defaultValue);
    }

    public @Nullable TimeInstant getTimeInstant(@NonNull final String key) {
        // Null when the value is missing, is not a string, or does not match the layout
        // JsonHelper.parseDate expects.
        Date date = JsonHelper.getDate(json, key);
        return (date != null) ? TimeInstant.fromDate(date) : null;
    }

    public @Nullable Object removeValue(@NonNull final String key) {
        // Path-aware. The removed value is returned, but an empty string or JSON null is removed
        // and reported as null.
        return JsonHelper.removeValue(json, key);
    }
}

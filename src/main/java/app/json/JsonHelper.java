package app.json;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.log.LogFormat;
import app.log.PrefixLogger;
import app.util2.TypeConverter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static accessors for org.json trees and streaming readers. Methods named get* take a
 * colon-delimited path and treat a missing key, JSON null, a type mismatch and an empty string
 * alike as null. Methods named opt* read one literal key and keep empty strings.
 */
@SuppressWarnings("WeakerAccess")
public class JsonHelper {

    @NonNull
    private static final String TAG = "JsonHelper";

    @NonNull
    private static final PrefixLogger LOG = new PrefixLogger(TAG);

    /**
     * This instance is shared by all threads. SimpleDateFormat keeps parse state, so every use
     * goes through a synchronized block on it. The Z pattern letter accepts offsets without a
     * colon, such as +0000.
     */
    @NonNull
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

    /**
     * Get an integer from a JSONObject, where the default value is null.
     *
     * @param json JSONObject
     * @param key String
     * @return the value, or null
     */
    public static @Nullable Integer getInteger(@NonNull final JSONObject json,
                                         @NonNull final String key) {
        // intValue drops any fraction: 2.9 gives 2 and -2.9 gives -2.
        Number number = getNumber(json, key);
        return (number != null) ? number.intValue() : null;
    }

    /**
     * Get a JSONArray from a JSONObject, where the default value is null.
     *
     * @param json JSONObject
     * @param key String
     * @return the value, or null
     */
    public static @Nullable JSONArray getJsonArray(@NonNull final JSONObject json,
                                             @NonNull final String key) {
        // A value of another type at the path gives null rather than an exception.
        final Object object = getValue(json, key);
        if (object instanceof JSONArray) {
            return (JSONArray) object;
        }
        return null;
    }

    /**
     * Get a JSONObject from a JSONObject, where the default value is null.
     *
     * @param json JSONObject
     * @param key String
     * @return the value, or null
     */
    public static @Nullable JSONObject getJsonObject(@NonNull final JSONObject json,
                                               @NonNull final String key) {
        final Object object = getValue(json, key);
        if (object instanceof JSONObject) {
            return (JSONObject) object;
        }
        return null;
    }

    /**
     * Get a wrapped JSONArray from a JSONObject, where the default value is null.
     *
     * @param json JSONObject
     * @param key String
     * @return the value, or null
     */
    public static @Nullable JsonArrayWrapper getJsonArrayWrapper(@NonNull final JSONObject json,
                                                           @NonNull final String key) {
        JSONArray jsonArray = getJsonArray(json, key);
        return (jsonArray != null) ? new JsonArrayWrapper(jsonArray) : null;
    }

    /**
     * Get a wrapped JSONObject from a JSONObject, where the default value is null.
     *
     * @param json JSONObject
     * @param key String
     * @return the value, or null
     */
    public static @Nullable JsonObjectWrapper getJsonObjectWrapper(@NonNull final JSONObject json,
                                                             @NonNull final String key) {
        JSONObject jsonObject = getJsonObject(json, key);
        return (jsonObject != null) ? new JsonObjectWrapper(jsonObject) : null;
    }

    /**
     * Get a long from a JSONObject, where the default value is specified.
     *
     * @param json JSONObject
     * @param key String
     * @param defaultValue long
     * @return the value, or specified default
     */
    public static long getLongOr(@NonNull final JSONObject json,
                                 @NonNull final String key,
                                 long defaultValue) {
        // Numeric strings are accepted too, because getNumber goes through toNumber.
        Number value = getNumber(json, key);
        return value != null ? value.longValue() : defaultValue;
    }

    /**
     * Get a long from a JSONObject, where the default value is null.
     *
     * @param json JSONObject
     * @param key String
     * @return the value, or null
     */
    public static @Nullable Long getLong(@NonNull final JSONObject json,
                                   @NonNull final String key) {
        Number value = getNumber(json, key);
        return (value != null) ? value.longValue() : null;
    }

    /**
     * Get a number from a JSONObject, where the default value is null.
     *
     * @param json JSONObject
     * @param key String
     * @return the value, or null
     */
    public static @Nullable Number getNumber(@NonNull final JSONObject json,
                                       @NonNull final String key) {
        Object value = getValue(json, key);
        return toNumber(value);
    }

    /**
     * Get a number from a JSONObject, where the default value is specified.
     *
     * @param json JSONObject
     * @param key String
     * @return the value, or specified default
     */
    public static @NonNull Number getNumberOr(@NonNull final JSONObject json,
                                         @NonNull final String key,
                                         @NonNull final Number defaultValue) {
        Number value = getNumber(json, key);
        return value != null ? value : defaultValue;
    }

    /**
     * Get a string from a JSON object, where the default value is null.
     *
     * @param json JSONObject
     * @param key String
     * @return a STring, or null if the value is missing or not a string
     */
    public static @Nullable String getString(@NonNull final JSONObject json,
                                       @NonNull final String key) {
        Object object = getValue(json, key);
        // Numbers are not converted, so a numeric value yields null here. An empty string has
        // already come back from getValue as null.
        return (object instanceof String) ? (String) object : null;
    }

    /**
     * Get a string from a JSON object, where the default value is specified.
     *
     * @param json JSONObject
     * @param key String
     * @return a String, or specified default if the value is missing or not a string
     */
    public static @NonNull String getStringOr(@NonNull final JSONObject json,
                                         @NonNull final String key,
                                         @NonNull final String defaultValue) {
        String value = getString(json, key);
        return (value != null) ? value : defaultValue;
    }

    public static boolean readBooleanOr(@NonNull final JsonReader reader,
                                        boolean defaultValue) throws IOException {
        // Any other token, including NULL, an object or an array, is consumed by skipValue. This
        // keeps the reader on the next name or element, so a caller's loop can go on. The other
        // read* methods follow the same rule.
        JsonToken token = reader.peek();
        if (token != JsonToken.BOOLEAN) {
            reader.skipValue();
            return defaultValue;
        }
        return reader.nextBoolean();
    }

    public static double readDoubleOr(@NonNull final JsonReader reader,
                                      double defaultValue) throws IOException {
        JsonToken token = reader.peek();
        if (token != JsonToken.NUMBER) {
            reader.skipValue();
            return defaultValue;
        }
        return reader.nextDouble();
    }

    /**
     * Returns null instead of a default, and the mismatched value is still consumed.
     */
    public static @Nullable Double readDouble(@NonNull final JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token != JsonToken.NUMBER) {
            reader.skipValue();
            return null;
        }
        return reader.nextDouble();
    }

    public static @Nullable Date readDate(@NonNull final JsonReader reader) throws IOException {
        // A string that fails to parse also yields null. The token has been consumed either way.
        String string = readString(reader);
        return (string != null) ? parseDate(string) : null;
    }

    public static int readIntOr(@NonNull final JsonReader reader,
                                int defaultValue) throws IOException {
        JsonToken token = reader.peek();
        if (token != JsonToken.NUMBER) {
            reader.skipValue();
            return defaultValue;
        }
        // Only the token type is checked here. nextInt throws NumberFormatException when the
        // number has a fraction or does not fit in an int.
        return reader.nextInt();
    }

    public static @Nullable Integer readInt(@NonNull final JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        if (token != JsonToken.NUMBER) {
            reader.skipValue();
            return null;
        }
        return reader.nextInt();
    }

    public static long readLongOr(@NonNull final JsonReader reader,
                                  long defaultValue) throws IOException {
        JsonToken token = reader.peek();
        if (token != JsonToken.NUMBER) {
            reader.skipValue();
            return defaultValue;
        }
        return reader.nextLong();
    }

    public static @Nullable String readString(@NonNull final JsonReader reader) throws IOException {
        JsonToken token = reader.peek();
        // Number tokens are accepted too and returned through nextString as text.
        if (token == JsonToken.STRING || token == JsonToken.NUMBER) {
            return reader.nextString();
        }
        reader.skipValue();
        return null;
    }

    /**
     * Remove a value from a JSON object using a path (can be nested).
     *
     * @param json JSONObject
     * @param key String
     * @return the value, or null
     */
    public static @Nullable Object removeValue(@NonNull final JSONObject json,
                                         @NonNull final String key) {
        return queryValue(json, key, true);
    }

    /**
     * Convert a JSON value which might be a Boolean or an Integer into Boolean, or null.
     *
     * @param value Object
     * @return Boolean, or null if the value is not a boolean or an integer
     */
    public static @Nullable Boolean toBoolean(@Nullable final Object value) {
        // Only Boolean and Integer convert. Any positive Integer is true, while 0 and negatives
        // are false. A Long, a Double or a string such as "true" gives null.
        if (isNull(value)) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Integer) {
            return (((Integer) value) > 0);
        }
        return null;
    }

    /**
     * Parse a ISO8601Date using SimpleDateFormat.
     *
     * @param iso8601Date date
     * @return date, or null
     */
    public static @Nullable Date parseDate(@NonNull final String iso8601Date) {
        // Expects exactly yyyy-MM-ddTHH:mm:ss followed by Z or a signed hh:mm offset. The
        // date-time part fills indices 0 to 18 and the sign sits at 19. Z first becomes +00:00.
        // Then the character at index 22, the colon of the offset, is cut so the pattern's Z
        // letter accepts it: +00:00 becomes +0000. Fractional seconds shift the colon, so the cut
        // hits another character and parsing fails. Strings shorter than 23 characters throw. Both
        // cases are caught and return null.
        try {
            String string = iso8601Date.replace("Z", "+00:00");
            string = string.substring(0, 22) + string.substring(23);
            synchronized (DATE_FORMAT) {
                return DATE_FORMAT.parse(string);
            }
        } catch (Exception e) {
            LOG.error("queryISO8601Date Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Convert a JSON value to a Number, or null.
     *
     * @param value Object
     * @return Number, or null if the value is not a number
     */
    public static @Nullable Number toNumber(@Nullable final Object value) {
        if (isNull(value)) {
            return null;
        }
        // Numeric strings are accepted as well; TypeConverter.parseNumber decides what counts as
        // numeric.
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof String) {
            return TypeConverter.parseNumber((String) value);
        }
        return null;
    }

    public static boolean writeArrayToFile(@NonNull final JSONArray jsonArray,
                                           @NonNull final File file) {
        return writeToFileInternal(jsonArray, file);
    }

    public static boolean writeObjectToFile(@NonNull final JSONObject jsonObject,
                                            @NonNull final File file) {
        return writeToFileInternal(jsonObject, file);
    }

    @SuppressWarnings("UnusedReturnValue")
    private static boolean writeToFileInternal(@NonNull final Object object,
                                               @NonNull final File file) {
        // Any type other than JSONArray or JSONObject throws before the file is opened, so the
        // file is neither created nor deleted. After an IOException or JSONException, the partly
        // written file is deleted.
        boolean success = false;
        if ((object instanceof JSONArray) || (object instanceof JSONObject)) {
            JsonWriter writer = null;
            try {
                final FileWriter fileWriter = new FileWriter(file);
                final BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                writer = new JsonWriter(bufferedWriter);
                writeValue(writer, null, object);
                success = true;
            } catch (IOException e) {
                LOG.error("writeToFileInternal IOException", e);
                e.printStackTrace();
            } catch (JSONException e) {
                LOG.error("writeToFileInternal JSONException", e);
                e.printStackTrace();
            } finally {
                // Closing the JsonWriter flushes buffered output and closes the BufferedWriter and
                // FileWriter beneath it. If the FileWriter constructor threw, writer is still null
                // and there is nothing to close.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        LOG.error("writeToFileInternal (close)", e);
                        e.printStackTrace();
                        success = false;
                    }
                }
            }
        } else {
            throw new IllegalArgumentException(object.getClass().getSimpleName());
        }
        if (!success) {
            boolean deleted = file.delete();
            LOG.infoOrError(deleted, "writeToFileInternal delete", LogFormat.okOrFailed(deleted));
        }
        return success;
    }

    public static @Nullable JSONArray arrayFromStream(@Nullable final java.io.InputStream stream) {
        @Nullable final String string = StreamHelper.readStream(stream);
        if (string == null) {
            LOG.error("fromStream StreamHelper.fromStream() return null");
            return null;
        }
        try {
            return new JSONArray(string);
        } catch (JSONException e) {
            LOG.error("fromStream JSONException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static boolean writeToGzipFile(@NonNull final Object object, @NonNull final File file) {
        // Serialises with toString and writes the text as UTF-8 inside a gzip stream. The writer
        // is closed in the try before true is returned, and that close writes the gzip trailer;
        // the close in the finally block then has no effect. Unlike writeToFileInternal, a wrong
        // type returns false instead of throwing, and a failed write leaves the file in place.
        if ((object instanceof JSONArray) || (object instanceof JSONObject)) {
            Writer writer = null;
            try {
                FileOutputStream fileWriter = new FileOutputStream(file);
                GZIPOutputStream bufferedWriter;
                try {
                    bufferedWriter = new GZIPOutputStream(fileWriter);
                } catch (IOException e) {
                    fileWriter.close();
                    throw e;
                }
                writer = new OutputStreamWriter(bufferedWriter, StandardCharsets.UTF_8);
                writer.write(object.toString());
                writer.close();
                return true;
            } catch (UnsupportedEncodingException e) {
                LOG.error("writeToGZipFile UnsupportedEncodingException", e.getMessage());
                e.printStackTrace();
                return false;
            } catch (FileNotFoundException e) {
                LOG.error("writeToGZipFile FileNotFoundException", e.getMessage());
                e.printStackTrace();
                return false;
            } catch (IOException e) {
                LOG.error("writeToGZipFile IOException", e.getMessage());
                e.printStackTrace();
                return false;
            } finally {
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        LOG.error("writeToGZipFile IOException (close)", e);
                        e.printStackTrace();
                    }
                }
            }
        }
        LOG.error("writeToFile not a JSONArray or JSONObject");
        return false;
    }

    /**
     * Get a Boolean from a JSONObject, where if the result is null the default value is returned.
     *
     * @param json JSONObject
     * @param key String
     * @param defaultValue to return if key does not exist
     * @return the value, or specified default if key does not exists
     */
    public static boolean optBooleanOr(@NonNull final JSONObject json,
                                       @NonNull final String key,
                                       boolean defaultValue) {
        // Reads the literal key without path splitting. A stored JSON null is not Java null here.
        // It reaches the unexpected-type log just like a string or a double would, and the default
        // is returned.
        Object value = json.opt(key);
        if (value != null) {
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
            if (value instanceof Integer) {
                return (((Integer) value) > 0);
            }
            String details = "Unexpected type for " + key + " " + value.getClass().getSimpleName();
            LOG.errorWithStackTrace(details);
        }
        return defaultValue;
    }

    /**
     * Recursively writes a JSONObject or JSONArray tree. key is null for the top-level value and
     * for array elements; otherwise the name is written first. JSONObject.NULL and any unsupported
     * type are written as JSON null.
     */
    private static void writeValue(@NonNull final JsonWriter writer,
                                   @Nullable final String key,
                                   @NonNull final Object value) throws IOException, JSONException {
        if (key != null) {
            writer.name(key);
        }
        if (value instanceof JSONObject) {
            final JSONObject object = (JSONObject) value;
            writer.beginObject();
            Iterator<String> iterator = object.keys();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    final String itemKey = iterator.next();
                    final Object itemValue = object.get(itemKey);
                    if (itemValue != null) {
                        writeValue(writer, itemKey, itemValue);
                    }
                }
            }
            writer.endObject();
        } else if (value instanceof JSONArray) {
            final JSONArray array = (JSONArray) value;
            writer.beginArray();
            int size = array.length();
            for (int i = 0; i < size; i++) {
                final Object item = array.get(i);
                if (item != null) {
                    writeValue(writer, null, item);
                }
            }
            writer.endArray();
        } else if (value instanceof String) {
            writer.value((String) value);
        } else if (value instanceof Integer) {
            writer.value((Integer) value);
        } else if (value instanceof Number) {
            writer.value((Number) value);
        } else if (value instanceof Boolean) {
            writer.value((Boolean) value);
        } else {
            writer.nullValue();
        }
    }

    public static @Nullable JSONObject copyObject(@NonNull final JSONObject original) {
        try {
            // Round-trips through text, so the copy shares no nested objects or arrays with
            // original. Returns null if the text does not parse back.
            return new JSONObject(original.toString());
        } catch (Exception e) {
            LOG.error("copy Exception", e);
            e.printStackTrace();
            return null;
        }
    }

    public static @Nullable JSONObject objectFromFile(@NonNull final File file) {
        try {
            return objectFromStream(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            LOG.error("fromStream FileNotFoundException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    public static @Nullable JSONObject objectFromStream(@Nullable final InputStream stream) {
        @Nullable final String string = StreamHelper.readStream(stream);
        if (string == null) {
            LOG.error("fromStream StreamHelper.fromStream() return null");
            return null;
        }
        try {
            return new JSONObject(string);
        } catch (JSONException e) {
            LOG.error("fromStream JSONException", e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get an item of a JSONArray.
     *
     * @param json JSONArray
     * @param index int
     * @return the item, or null
     */
    public static @Nullable Object getItem(@NonNull final JSONArray json,
                                     final int index) {
        try {
            // An index out of range, or a null element, makes get throw JSONException, which is
            // reported as null.
            return json.get(index);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get an item of a JSONArray as a JSONObject.
     *
     * @param json JSONArray
     * @param index int
     * @return JSONObject, or null
     */
    public static @Nullable JSONObject getObjectItem(@NonNull final JSONArray json,
                                               final int index) {
        try {
            return json.getJSONObject(index);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Get an item of a JSONArray as a wrapped JSONObject.
     *
     * @param json JSONArray
     * @param index int
     * @return JsonObjectWrapper, or null
     */
    public static @Nullable JsonObjectWrapper getWrappedObjectItem(@NonNull final JSONArray json,
                                                             final int index) {
        Object object = getItem(json, index);
        if (object instanceof JSONObject) {
            return new JsonObjectWrapper((JSONObject) object);
        }
        return null;
    }

    public static boolean isNotNull(@Nullable final Object object) {
        return !isNull(object);
    }

    public static boolean isNull(@Nullable final Object object) {
        // JSONObject.NULL is the sentinel org.json stores for JSON null. It is not Java null, so
        // both are checked.
        if (object == null || JSONObject.NULL.equals(object)) {
            return true;
        }
        return false;
    }

    public static @Nullable JsonObjectOrArray readDocument(@Nullable final InputStream stream) {
        @Nullable final String string = StreamHelper.readStream(stream);
        if (string == null) {
            LOG.error("fromStream StreamHelper.fromStream() return null");
            return null;
        }
        return JsonObjectOrArray.parse(string);
    }

    /**
     * Parse a string as a JSONObject.
     *
     * @param string to parse
     * @return object or null
     */
    public static @Nullable JSONObject parseObject(@NonNull final String string) {
        try {
            return new JSONObject(string);
        } catch (JSONException ignored) {
            return null;
        }
    }

    public static @NonNull
    String readName(@NonNull final JsonReader reader) throws JSONException {
        try {
            // An IOException from the reader is rethrown as JSONException, so callers handle a
            // single exception type.
            String name = reader.nextName();
            if (name != null) {
                return name;
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new JSONException(e.getMessage());
        }
        throw new JSONException("No name");
    }

    public static @Nullable Boolean optBoolean(@NonNull final JSONObject json,
                                         @NonNull final String key) {
        Object value = json.opt(key);
        return toBoolean(value);
    }

    public static @Nullable Number optNumber(@NonNull final JSONObject json,
                                       @NonNull final String key) {
        Object value = json.opt(key);
        return toNumber(value);
    }

    public static @Nullable String optString(@NonNull final JSONObject json,
                                       @NonNull final String key) {
        Object value = json.opt(key);
        // Unlike getString, the key is not split on colons and an empty string is returned as is.
        if (isNull(value)) {
            return null;
        }
        if (!(value instanceof String)) {
            return null;
        }
        return (String) value;
    }

    public static @NonNull String optStringOr(@NonNull final JSONObject json,
                                         @NonNull final String key,
                                         @NonNull final String defaultValue) {
        String value = optString(json, key);
        return value != null ? value : defaultValue;
    }

    /**
     * Set a value into a JSON object.
     *
     * @param json JSONObject
     * @param key String
     * @param value to set
     * @return boolean value was changed
     */
    @SuppressWarnings("UnusedReturnValue")
    public static boolean putValue(@NonNull final JSONObject json,
                                   @NonNull final String key,
                                   @NonNull final Object value) {
        try {
            // A key that was absent before counts as a change. put throws JSONException for a
            // non-finite double such as NaN, and that case is reported as unchanged.
            Object previous = json.opt(key);
            json.put(key, value);
            return (previous == null) || !previous.equals(value);
        } catch (JSONException e) {
            LOG.error("put JSONException", e);
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Get a value from a JSON object using a path (can be nested), where the default value is null.
     *
     * @param json JSONObject
     * @param key String
     * @return the value, or null
     */
    public static @Nullable Object getValue(@NonNull final JSONObject json,
                                      @NonNull final String key) {
        return queryValue(json, key, false);
    }

    /**
     * Query for a value (multi-level) in a JSONObject
     *
     * @param json JSONObject
     * @param key String
     * @param remove boolean
     * @return the value, or null
     */
    private static @Nullable Object queryValue(@NonNull final JSONObject json,
                                         @NonNull final String key,
                                         boolean remove) {
        try {
            // key is a colon-delimited path. Object steps use the segment as a name, and array
            // steps parse it as an index. For {"items":[{},{"name":"a"}]}, "items:1:name" yields
            // "a". A missing name or index throws JSONException and a non-numeric index throws
            // NumberFormatException. Both end as null, but only the latter is logged.
            final String[] keys = key.split(":");
            Object object = json;
            for (int i = 0; i < keys.length; i++) {
                final boolean end = i == (keys.length - 1);
                String key2 = keys[i];
                if (object instanceof JSONObject) {
                    JSONObject jsonObject = (JSONObject) object;
                    object = jsonObject.get(key2);
                    // The value is read before removal, so the removed value is what comes back.
                    // Only the last segment is removed; the containers along the path stay.
                    if (end && remove) {
                        jsonObject.remove(key2);
                    }
                } else if (object instanceof JSONArray) {
                    final int index = Integer.parseInt(key2);
                    JSONArray jsonArray = (JSONArray) object;
                    object = jsonArray.get(index);
                    if (end && remove) {
                        jsonArray.remove(index);
                    }
                } else {
                    return null;
                }
            }
            // An empty string and JSON null are both reported as absent, so each get*Or falls back
            // to its default for them. When removing, the entry is already gone even though null
            // is returned.
            if (object instanceof String && object.toString().isEmpty()) {
                return null;
            }
            if (JSONObject.NULL.equals(object)) {
                return null;
            }
            return object;
        } catch (JSONException ignored) {
            return null;
        } catch (Exception e) {
            LOG.verbose("query", key, "FAILED", e);
            return null;
        }
    }

    /**
     * Get a value from a JSONObject (can be nested).
     *
     * @param json JSONObject
     * @param key String, where multiple levels are colon delimited
     * @return the value, or null
     */
    public static @Nullable Boolean getBoolean(@NonNull final JSONObject json,
                                         @NonNull final String key) {
        Object value = getValue(json, key);
        return toBoolean(value);
    }

    /**
     * Get a value from a JSONObject (can be nested).
     *
     * @param json JSONObject
     * @param key String, where multiple levels are colon delimited
     * @param defaultValue returned if value not found
     * @return the value, or defaultValue
     */
    public static boolean getBooleanOr(@NonNull final JSONObject json,
                                       @NonNull final String key,
                                       boolean defaultValue) {
        Boolean value = getBoolean(json, key);
        return value != null ? value : defaultValue;
    }

    /**
     * Get a value from a JSONObject (can be nested).
     *
     * @param json JSONObject
     * @param key String, where multiple levels are colon delimited
     * @param defaultValue return if value not found
     * @return the value, or defaultValue
     */
    public static double getDoubleOr(@NonNull final JSONObject json,
                                     @NonNull final String key,
                                     double defaultValue) {
        Double value = getDouble(json, key);
        return value != null ? value : defaultValue;
    }

    /**
     * Get a Double from a JSONObject, where the default value is null.
     *
     * @param json JSONObject
     * @param key String, where multiple levels are colon delimited
     * @return the value, or null
     */
    public static @Nullable Double getDouble(@NonNull final JSONObject json,
                                       @NonNull final String key) {
        Number value = getNumber(json, key);
        return value != null ? value.doubleValue() : null;
    }

    /**
     * Get a date from a JSONObject, where the default value is null.
     *
     * @param json JSONObject
     * @param key String, where multiple levels are colon delimited
     * @return the value, or null
     */
    public static @Nullable Date getDate(@NonNull final JSONObject json,
                                   @NonNull final String key) {
        Object value = getValue(json, key);
        // Only string values are parsed; a numeric timestamp gives null.
        if (value instanceof String) {
            return parseDate((String) value);
        }
        return null;
    }

    /**
     * Get an integer from a JSONObject, where the default value is specified. This handles
     * situations where in an array an object has a missing or null value for the a key.
     *
     * @param json JSONObject
     * @param key String, where multiple levels are colon delimited
     * @param defaultValue defaultValue returned if value not found
     * @return an integer
     */
    public static int getIntOr(@NonNull final JSONObject json,
                               @NonNull final String key,
                               int defaultValue) {
        // Fractions are dropped by intValue, as in getInteger.
        Number value = getNumber(json, key);
        return (value != null) ? value.intValue() : defaultValue;
    }
}

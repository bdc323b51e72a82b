/*
 * Base for display items that can be read from and written to JSON and encoded to bytes for a
 * given display version. Each item carries a numeric binary key, a string key and a category.
 * Subclasses call super.populateFromJson and super.toJson so the shared "key" field is handled
 * here, and they supply encode themselves.
 */
package app.display2;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class DisplayItem {
    private int binaryKey;
    @NonNull
    private String key = "";
    private int category = 0;

    public final int getBinaryKey() {
        return binaryKey;
    }

    @NonNull
    public String getKey() {
        return key;
    }

    public final int getCategory() {
        return category;
    }

    /**
     * Only "key" is read, and a missing key becomes the empty string; binaryKey and category come
     * only from their setters.
     */
    public void populateFromJson(@NonNull JSONObject jsonObject) {
        key = jsonObject.optString("key", "");
    }

    public abstract byte[] encode(int displayVersion) throws Exception;

    public final void setBinaryKey(int binKey) {
        binaryKey = binKey;
    }

    public final void setKey(@NonNull String key) {
        this.key = key;
    }

    public final void setCategory(int category) {
        this.category = category;
    }

    public JSONObject toJson() {
        try {
            final JSONObject json = new JSONObject();
            json.put("key", key);
            return json;
        } catch (JSONException e) {
            // A JSONException here is not expected, so it is rethrown as an unchecked error rather
            // than returned as null.
            throw new AssertionError("fromJson " + e.getMessage());
        }
    }
}

/*
 * Wraps an org.json array so that callers read items as object wrappers through JsonHelper, while
 * still reaching the raw array and its length.
 */
package app.json;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;

public class JsonArrayWrapper {

    @NonNull
    private final JSONArray array;

    public JsonArrayWrapper(@NonNull JSONArray array) {
        this.array = array;
    }

    @Nullable
    public JsonObjectWrapper getItem(int i) {
        // Delegates to JsonHelper for the lookup and wrapping; the result may be null.
        return JsonHelper.getWrappedObjectItem(array, i);
    }

    @NonNull
    public JSONArray getArray() {
        return array;
    }

    public int size() {
        return array.length();
    }

    @NonNull
    @Override
    public String toString() {
        return "JsonArray [" + array + "]";
    }
}

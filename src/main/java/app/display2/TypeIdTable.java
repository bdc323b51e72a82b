package app.display2;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Ids that the display firmware itself gives to element and string keys. The app knows none of
 * them, so every key gets a running id from DisplayConfig.
 */
class TypeIdTable {

    private static final Map<String, Integer> IDS = new HashMap<>();

    private TypeIdTable() {} // do not construct

    /**
     * @return the built-in id of the key, or 0 when it has none
     */
    static int lookup(@Nullable String key) {
        Integer id = key == null ? null : IDS.get(key);
        return id == null ? 0 : id;
    }
}

/*
 * Keeps a static two-way lookup between numeric field ids and their names, holding only
 * WATTS_OFFSET (1000). nameOf(1000L) gives "WATTS_OFFSET", and an unknown or null id gives "".
 */
package app.device;

import java.util.HashMap;
import java.util.Map;

public class FieldNameMap
{
    public static final long WATTS_OFFSET   = 1000;
    public static final long DEFAULT_ID     = Constants.INVALID;

    private static final Map<Long, String> NAMES_BY_ID;

    static {
        NAMES_BY_ID = new HashMap<Long, String>();
        NAMES_BY_ID.put(WATTS_OFFSET, "WATTS_OFFSET");
    }

    public static String nameOf(Long id) {
        if(NAMES_BY_ID.containsKey(id)) {
            return NAMES_BY_ID.get(id);
        } else {
            return "";
        }
    }

    /**
     * Linear scan over the entries, comparing names with equals; an unmatched or null name returns
     * DEFAULT_ID, boxed as a Long.
     */
    public static Long idOf(String name) {
        for (Map.Entry<Long, String> entry : NAMES_BY_ID.entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        return DEFAULT_ID;
    }
}

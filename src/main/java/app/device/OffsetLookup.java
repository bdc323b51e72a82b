/*
 * Maps the single offset constant to its name and back through a static map filled once. nameOf
 * returns an empty string for any other value, and valueOf returns DEFAULT_OFFSET for any other
 * name.
 */
package app.device;

import java.util.HashMap;
import java.util.Map;

public class OffsetLookup {
  public final static long BPM_OFFSET = 100L;

  public final static long DEFAULT_OFFSET = Constants.INVALID_LONG;

  private static final Map<Long, String> OFFSET_NAMES;

  static {
    Map <Long,String>tempNames = new HashMap<>();
    tempNames.put(BPM_OFFSET, "BPM_OFFSET");
    OFFSET_NAMES = tempNames;
  }

  /**
   For accessing name of Offset
   */
  public static String nameOf(Long value) {
    if (OFFSET_NAMES.containsKey(value)) {
      return OFFSET_NAMES.get(value);
    } else {
      return "";
    }
  }

  /**
   For accessing Offset by name
   */
  public static Long valueOf(String name) {
    // Linear scan with exact, case-sensitive matching; a null name falls through to
    // DEFAULT_OFFSET.
    for (Map.Entry<Long, String> entry : OFFSET_NAMES.entrySet()) {
      if (entry.getValue().equals(name)) {
        return entry.getKey();
      }
    }
    return DEFAULT_OFFSET;
  }
}

/*
 * Maps two flag constants to their names and back through a static map that is filled once when
 * the class loads. nameOf returns an empty string for an unknown value, and valueOf returns
 * DEFAULT_FLAG for an unknown name.
 */
package app.device;

import java.util.HashMap;
import java.util.Map;

public class FlagLookup {
  public final static int MASK = 0x3FFF;
  public final static int RIGHT = 0x8000;

  public final static int DEFAULT_FLAG = Constants.INVALID_INT;

  private static final Map<Integer, String> FLAG_NAMES;

  static {
    Map <Integer,String>tempNames = new HashMap<>();
    tempNames.put(MASK, "MASK");
    tempNames.put(RIGHT, "RIGHT");
    FLAG_NAMES = tempNames;
  }

  /**
   For accessing name of Flag
   */
  public static String nameOf(Integer value) {
    // A null or unlisted value is not a key in the map, so it gets the empty string.
    if (FLAG_NAMES.containsKey(value)) {
      return FLAG_NAMES.get(value);
    } else {
      return "";
    }
  }

  /**
   For accessing Flag by name
   */
  public static Integer valueOf(String name) {
    // Linear scan with exact, case-sensitive matching; a null name matches nothing.
    for (Map.Entry<Integer, String> entry : FLAG_NAMES.entrySet()) {
      if (entry.getValue().equals(name)) {
        return entry.getKey();
      }
    }
    return DEFAULT_FLAG;
  }
}

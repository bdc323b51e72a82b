/*
 * Names reserved integer readings and converts between them and their labels. CALCULATING is the
 * only entry in the label map.
 */
package app.device;

import java.util.HashMap;
import java.util.Map;

public class SpecialValues
{
  public static final int CALCULATING = 65534;

  public static final int DEFAULT_VALUE = Constants.INVALID_INT_VALUE;

  private static final Map<Integer, String> labels = new HashMap<Integer, String>();
  static
  {
    labels.put(CALCULATING, "CALCULATING");
  }

  /**
   * Returns "CALCULATING" for 65534. Every ordinary reading has no entry and returns an empty
   * string.
   */
  public static String getLabel(Integer specialValue)
  {
    if (labels.containsKey(specialValue))
    {
      return labels.get(specialValue);
    }

    return "";
  }

  public static Integer getValue(String label)
  {
    for (Map.Entry<Integer, String> entry : labels.entrySet())
    {
      if (entry.getValue().equals(label))
      {
        return entry.getKey();
      }
    }

    // An unknown label returns DEFAULT_VALUE rather than null.
    return DEFAULT_VALUE;
  }
}

/*
 * Maps single-bit language flags to upper-case names and back. Each constant takes its own bit of
 * the low byte. Both lookups, however, match one exact flag, not a combination. A static block
 * fills the shared name map once, when the class loads. Misses fall back to an empty string for
 * names and to UNKNOWN_LANGUAGE for flags.
 */
package app.device;

import java.util.HashMap;
import java.util.Map;

public class EuropeanLanguages
{
  public static final short DUTCH = 0x01;
  public static final short FINNISH = 0x02;
  public static final short GREEK = 0x04;
  public static final short HUNGARIAN = 0x08;
  public static final short NORWEGIAN = 0x10;
  public static final short POLISH = 0x20;
  public static final short PORTUGUESE = 0x40;
  /**
   * 0x80 is 128, which fits in a short, so this flag stays positive.
   */
  public static final short SLOVAKIAN = (short)0x80;

  public static final short UNKNOWN_LANGUAGE = Constants.INVALID_SHORT_VALUE;

  private static final Map<Short, String> names = new HashMap<Short, String>();
  static
  {
    names.put(DUTCH, "DUTCH");
    names.put(FINNISH, "FINNISH");
    names.put(GREEK, "GREEK");
    names.put(HUNGARIAN, "HUNGARIAN");
    names.put(NORWEGIAN, "NORWEGIAN");
    names.put(POLISH, "POLISH");
    names.put(PORTUGUESE, "PORTUGUESE");
    names.put(SLOVAKIAN, "SLOVAKIAN");
  }

  public static String getLanguageName(Short languageFlag)
  {
    // A combined value such as 0x03 (DUTCH and FINNISH) is not a key, so it returns an empty
    // string.
    if (names.containsKey(languageFlag))
    {
      return names.get(languageFlag);
    }
    
    return "";
  }
  
  public static Short getLanguageFlag(String languageName)
  {
    // Linear scan comparing names case-sensitively: "dutch" or a null name matches nothing and
    // gives UNKNOWN_LANGUAGE.
    for (Map.Entry<Short, String> entry : names.entrySet())
    {
      if (entry.getValue().equals(languageName))
      {
        return entry.getKey();
      }
    }
    
    return UNKNOWN_LANGUAGE;
  }
}

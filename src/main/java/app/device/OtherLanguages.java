/*
 * Converts between one-bit flags for a second group of languages and their upper-case names. The
 * map is filled once in a static block. Lookups need an exact single flag or an exact name.
 * Anything else returns an empty string or UNKNOWN_LANGUAGE.
 */
package app.device;

import java.util.HashMap;
import java.util.Map;

public class OtherLanguages
{
  public static final short SLOVENIAN = 0x01;
  public static final short SWEDISH = 0x02;
  public static final short RUSSIAN = 0x04;
  public static final short TURKISH = 0x08;
  public static final short LATVIAN = 0x10;
  public static final short UKRAINIAN = 0x20;
  public static final short ARABIC = 0x40;
  /**
   * 0x80 fits a short as positive 128, so FARSI is the highest of the eight bits.
   */
  public static final short FARSI = (short)0x80;

  public static final short UNKNOWN_LANGUAGE = Constants.INVALID_SHORT_VALUE;

  private static final Map<Short, String> names = new HashMap<Short, String>();
  static
  {
    names.put(SLOVENIAN, "SLOVENIAN");
    names.put(SWEDISH, "SWEDISH");
    names.put(RUSSIAN, "RUSSIAN");
    names.put(TURKISH, "TURKISH");
    names.put(LATVIAN, "LATVIAN");
    names.put(UKRAINIAN, "UKRAINIAN");
    names.put(ARABIC, "ARABIC");
    names.put(FARSI, "FARSI");
  }

  public static String getLanguageName(Short languageFlag)
  {
    // A mix of bits such as 0x06 (SWEDISH and RUSSIAN) has no entry here and gives an empty
    // string.
    if (names.containsKey(languageFlag))
    {
      return names.get(languageFlag);
    }
    
    return "";
  }
  
  public static Short getLanguageFlag(String languageName)
  {
    // Scans the entries in map order; the match is exact and case-sensitive, and a null name falls
    // through to UNKNOWN_LANGUAGE.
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

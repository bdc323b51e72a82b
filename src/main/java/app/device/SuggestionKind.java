/*
 * Lists suggestion kinds by short code. fromCode searches values() in turn and returns INVALID for
 * any unmatched code.
 */
package app.device;

public enum SuggestionKind
{
  STARRED((short) 0),

  SUGGESTED((short) 1),

  INVALID((short) 255);

  protected short code;

  private SuggestionKind( short code )
  {
    this.code = code;
  }

  public static SuggestionKind fromCode( Short code )
  {
    for (SuggestionKind suggestionKind : SuggestionKind.values())
    {
      // Unboxing the Short means a null code throws NullPointerException instead of returning
      // INVALID.
      if (code == suggestionKind.code)
      {
        return suggestionKind;
      }
    }
    return INVALID;
  }

  public static String nameOf( SuggestionKind suggestionKind )
  {
    return suggestionKind.name();
  }

  public short getCode()
  {
    return code;
  }
}

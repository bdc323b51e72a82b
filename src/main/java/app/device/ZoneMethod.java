package app.device;

/** Represents the possible ZoneMethod values */
public enum ZoneMethod {
  CUSTOM((short) 0),
  PERCENT_FTP((short) 1),
  INVALID((short) 255);

  /** The value that the device uses to represent this enumerated item */
  protected short code;

  private ZoneMethod(short code) {
    this.code = code;
  }

  /**
   * The value is unboxed, so null throws NullPointerException. Codes with no match return INVALID.
   */
  public static ZoneMethod fromCode(final Short value) {
    for (ZoneMethod t : values())
      if (value == t.code)
        return t;

    return INVALID;
  }

  public static String nameOf(ZoneMethod type) {
    return type.name();
  }

  public short getCode() {
    return code;
  }
}

package app.device;

/** Represents the possible ActivityTrigger values */
public enum ActivityTrigger {
  ACTIVITY_END((short) 0),
  MANUAL((short) 1),
  AUTO_MULTI_SPORT((short) 2),
  FITNESS_EQUIPMENT((short) 3),
  INVALID((short) 255);

  /** The value that the device uses to represent this enumerated item */
  protected short code;

  private ActivityTrigger(short code) {
    this.code = code;
  }

  /**
   * The value is unboxed for the comparison, so null throws NullPointerException. Any code other
   * than 0 to 3 maps to INVALID.
   */
  public static ActivityTrigger fromCode(final Short value) {
    for (ActivityTrigger t : values())
      if (value == t.code)
        return t;

    return INVALID;
  }

  public static String nameOf(ActivityTrigger type) {
    return type.name();
  }

  public short getCode() {
    return code;
  }
}

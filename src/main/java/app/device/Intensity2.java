package app.device;

/** Represents the possible Intensity values */
public enum Intensity2 {
  NONE((short) 0),
  SLOW((short) 1),
  MEDIUM((short) 2),
  FAST((short) 3),
  INVALID((short) 255);

  /** The value that the device uses to represent this enumerated item */
  protected short code;

  private Intensity2(short code) {
    this.code = code;
  }

  /**
   * The value is unboxed, so a null argument throws NullPointerException. Codes other than 0 to 3
   * fall back to INVALID.
   */
  public static Intensity2 fromCode(final Short value) {
    for (Intensity2 t : values())
      if (value == t.code)
        return t;

    return INVALID;
  }

  public static String nameOf(Intensity2 type) {
    return type.name();
  }

  public short getCode() {
    return code;
  }
}

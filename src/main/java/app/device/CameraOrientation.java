package app.device;

/** Represents the possible CameraOrientation values */
public enum CameraOrientation {
  /**
   * Codes are step numbers, not degrees: code 2 means CAMERA_ORIENTATION_180.
   */
  CAMERA_ORIENTATION_0((short) 0),
  CAMERA_ORIENTATION_90((short) 1),
  CAMERA_ORIENTATION_180((short) 2),
  CAMERA_ORIENTATION_270((short) 3),
  INVALID((short) 255);

  /** The value that the device uses to represent this enumerated item */
  protected short code;

  private CameraOrientation(short code) {
    this.code = code;
  }

  /**
   * The value is unboxed, so null throws NullPointerException. Unknown codes return INVALID.
   */
  public static CameraOrientation fromCode(final Short value) {
    for (CameraOrientation t : values())
      if (value == t.code)
        return t;

    return INVALID;
  }

  public static String nameOf(CameraOrientation type) {
    return type.name();
  }

  public short getCode() {
    return code;
  }
}

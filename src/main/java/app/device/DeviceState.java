package app.device;

public enum DeviceState
{
  /**
   * Device is ready for use.
   */
  READY((short) 0),

  /**
   * Device is in use.
   */
  IN_USE((short) 1),

  /**
   * Device is paused.
   */
  PAUSED((short) 2),

  /**
   * Indeterminate state
   */
  UNKNOWN((short) 3),

  INVALID((short) 255);

  protected short code;

  private DeviceState( short code )
  {
    this.code = code;
  }

  /**
   * Scans every state; an unmatched code returns INVALID, and a null code throws
   * NullPointerException on unboxing.
   */
  public static DeviceState fromCode( Short code )
  {
    for (DeviceState state : DeviceState.values())
    {
      if (code == state.code)
      {
        return state;
      }
    }
    return INVALID;
  }

  public static String nameOf( DeviceState state )
  {
    return state.name();
  }

  public short getCode()
  {
    return code;
  }
}

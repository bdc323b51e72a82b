/*
 * Lists sensor kinds, each with a short code. fromCode walks values() for the matching code and
 * returns INVALID when none matches.
 */
package app.device;

public enum SensorType
{
  /**
   * Accelerometer
   */
  ACCELEROMETER((short) 0),

  /**
   * Gyroscope
   */
  GYROSCOPE((short) 1),

  /**
   * Compass
   */
  COMPASS((short) 2),

  INVALID((short) 255);

  protected short code;

  private SensorType( short code )
  {
    this.code = code;
  }

  public static SensorType fromCode( Short code )
  {
    for (SensorType sensorType : SensorType.values())
    {
      // The Short argument is unboxed here, so null throws NullPointerException. A code such as 7
      // matches nothing and yields INVALID.
      if (code == sensorType.code)
      {
        return sensorType;
      }
    }
    return INVALID;
  }

  public static String nameOf( SensorType sensorType )
  {
    return sensorType.name();
  }

  public short getCode()
  {
    return code;
  }
}

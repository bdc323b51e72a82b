/*
 * Exposes a device's application id, manufacturer id and status code, read from a DeveloperData
 * source and a StatusData source given at construction. Each getter turns a boxed, possibly null
 * value from its source into a UUID or a primitive, using a fixed fallback when the source has
 * nothing.
 */
package app.device;

import java.nio.ByteBuffer;
import java.util.UUID;

public class DeviceIdentity 
{
  private final DeveloperData source;
  private final StatusData statusSource;

  DeviceIdentity(DeveloperData source, StatusData statusSource)
  {
    this.source = source;
    this.statusSource = statusSource;
  }

  public UUID getUuid()
  {
    Byte[] bytes = source.getApplicationId();
    // A UUID needs exactly 16 bytes for its two 64-bit halves, so any other length, or no id at
    // all, yields null.
    if (bytes == null || bytes.length != 16)
    {
      return null;
    }
    byte[] source = new byte[bytes.length];
    for (byte i = 0; i < bytes.length; i ++)
    {
      if (bytes[i] != null)
      {
        source[i] = bytes[i];
      }
      else
      {
        // A missing byte is filled with 0xFF so that a partly unknown id still produces a UUID.
        source[i] = (byte) 0xFF;
      }
    }
    ByteBuffer bb = ByteBuffer.wrap(source);
    return new UUID(bb.getLong(), bb.getLong()); //first the most significant bits
  }

  public long getManufacturerId()
  {
    Long value = source.getManufacturerId();
    if (value == null)
    {
      return 65535L;
    }
    return value;
  }

  public short getStatusCode()
  {
    Short value = statusSource.getStatus();
    if (value == null)
    {
      return 255;
    }
    return value;
  }
}

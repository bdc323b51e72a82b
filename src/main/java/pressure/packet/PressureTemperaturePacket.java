package pressure.packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.codec.ByteReader;
import app.packet.Packet;

public class PressureTemperaturePacket extends Packet {

  private final @Nullable Double pressure;
  private final @Nullable Double temperature;

  /**
   * For building a packet from already decoded values with timestamps; either value may be null.
   */
  public PressureTemperaturePacket(long time, long microSeconds, Double p, Double t) {
    super(144, time, microSeconds);
    pressure = p;
    temperature = t;
  }

  /** @return a string representation of the object. */
  @Override
  public @NonNull String toString() {
    return "DWE_Packet [" + "pressure=" + pressure + ", temperature=" + temperature + ']';
  }

  public @Nullable Double getPressure() {
    return pressure;
  }

  public @Nullable Double getTemperature() {
    return temperature;
  }

  /**
   * Parse the contents of the buffer relative to its contents and fields in this object, such that
   * we can read DWE packets.
   *
   * @param reader ByteReader providing the packet bytes
   */
  public PressureTemperaturePacket(@NonNull final ByteReader reader) {
    super(144);

    // Bit 0 flags pressure and bit 1 temperature; other bits are ignored. Present fields follow in
    // that order, so pressure must be read first.
    final int flags = reader.readUnsignedByte();
    final boolean includesPressure = (flags & (1 << 0)) > 0;
    final boolean includesTemp = (flags & (1 << 1)) > 0;

    if (includesPressure) {
      // Unsigned 24-bit hundredths, e.g. raw 101325 gives 1013.25.
      pressure = ((double) reader.readUnsignedInt24()) / 100.0;
    } else {
      pressure = null;
    }

    if (includesTemp) {
      // Note temperature is signed
      final int uCentiCelsius = reader.readUnsignedShort();
      int centiCelsius = uCentiCelsius;

      // Raw values up to 32767 stay positive (327.67). Larger ones have 65536 subtracted, e.g. raw
      // 65436 becomes -100, i.e. -1.00.
      if (centiCelsius > 32767) {
        centiCelsius -= 65536;
      }

      temperature = ((double) centiCelsius) / 100.0;
    } else {
      temperature = null;
    }
  }
}
